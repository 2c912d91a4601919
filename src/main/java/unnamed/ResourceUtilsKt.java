package unnamed;

import java.io.Closeable;
import java.io.IOException;

public final class ResourceUtilsKt {
  // Closes resource; with a failure already under way, a failure to close is added to it.
  public static void a(Closeable resource, Throwable cause) throws IOException {
    if (cause == null) {
      resource.close();
      return;
    }
    try {
      resource.close();
    } catch (Throwable closeFailure) {
      cause.addSuppressed(closeFailure);
    }
  }
}
