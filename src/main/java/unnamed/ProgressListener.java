package unnamed;

// The progress callback that downloadApk takes; passes each percentage on to onProgress.
public final class ProgressListener extends Lambda implements Function1<Integer, Unit> {
  public final Function1<Integer, Unit> onProgress;

  public ProgressListener(Function1<Integer, Unit> onProgress) {
    super(1);
    this.onProgress = onProgress;
  }

  @Override public Unit c(Integer percent) {
    return onProgress.c(percent);
  }
}
