package unnamed;

import android.content.Context;
import android.net.Uri;

import java.io.File;

// The app's content provider (see the manifest): androidx's FileProvider, which serves the files
// of res/xml/file_paths for reading. a(context, authority).b(file) gives a file's content URI.
public class FileProvider extends androidx.core.content.FileProvider {
  public static Paths a(Context context, String authority) {
    return new Paths(context, authority);
  }

  public static final class Paths {
    public final Context context;
    public final String authority;

    Paths(Context context, String authority) {
      this.context = context;
      this.authority = authority;
    }

    public Uri b(File file) {
      return getUriForFile(context, authority, file);
    }
  }
}
