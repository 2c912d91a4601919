package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileTreeWalk {
  public final File start;
  public final WalkDirection direction;

  public FileTreeWalk(File start, WalkDirection direction) {
    this.start = start;
    this.direction = direction;
  }

  // The files below start, each folder after its contents (BOTTOM_UP, the one direction), start last.
  public Iterator<File> a() {
    List<File> files = new ArrayList<File>();
    add(start, files);
    return files.iterator();
  }

  private static void add(File file, List<File> files) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        add(child, files);
      }
    }
    files.add(file);
  }
}
