package unnamed;

import java.util.Objects;

public final class Intrinsics {
  public static boolean a(Object first, Object second) {
    return Objects.equals(first, second);
  }

  public static void c(Object value) {
    Objects.requireNonNull(value, "Required value was null.");
  }

  public static void d(Object value, String expression) {
    Objects.requireNonNull(value, expression + " must not be null");
  }

  public static void e(Object value, String parameter) {
    Objects.requireNonNull(value, "Parameter specified as non-null is null: " + parameter);
  }

  public static String i(String first, Object second) {
    return first + second;
  }
}
