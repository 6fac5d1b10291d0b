// Stand-in for Firebase components' Provider (no registry serves Firebase).
package com.google.firebase.inject;

public interface Provider<T> {
    T get();
}
