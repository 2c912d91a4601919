package unnamed;

// Base of MainActivity's function objects; arity is the number of arguments they take.
public abstract class Lambda {
  public final int arity;

  public Lambda(int arity) {
    this.arity = arity;
  }
}
