package unnamed;

public interface Function1<P, R> {
  R c(P p);
}
