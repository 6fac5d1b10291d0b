/*
 * Forwards get() to a settable delegate, and throws IllegalStateException until one is assigned.
 */
package app.ipc;

public final class DelegatingProvider<T> implements Provider2<T> {
  public Provider2<T> delegate;

  @Override
  public final T get() {
    Provider2<T> d = delegate;
    if (d == null)
      throw new IllegalStateException();

    return d.get();
  }
}
