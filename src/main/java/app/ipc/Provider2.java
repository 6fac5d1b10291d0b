/*
 * Declares a single no-argument get() supplier, which DelegatingProvider implements.
 */
package app.ipc;

public interface Provider2<T> {
  T get();
}
