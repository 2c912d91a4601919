package unnamed;

public final class Unit {
  public static final Unit a = new Unit();

  private Unit() {
  }
}
