package com.lanredex.container;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// The progress callback that downloadApk takes; passes each percentage on to onProgress.
public final class ProgressListener extends Lambda<Unit> implements Function1<Integer, Unit> {
  public final Function1<Integer, Unit> onProgress;

  public ProgressListener(Function1<Integer, Unit> onProgress) {
    super(1);
    this.onProgress = onProgress;
  }

  @Override public Unit invoke(Integer percent) {
    return onProgress.invoke(percent);
  }
}
