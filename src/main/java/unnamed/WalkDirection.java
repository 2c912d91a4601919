package unnamed;

public enum WalkDirection {
  // each folder after its contents
  BOTTOM_UP
}
