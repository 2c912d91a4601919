package unnamed;

import android.content.Context;

public class ContextCompat extends androidx.core.content.ContextCompat {
  public static int a(Context context, String permission) {
    return checkSelfPermission(context, permission);
  }
}
