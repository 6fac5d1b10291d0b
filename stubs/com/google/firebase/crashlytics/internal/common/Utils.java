// Stand-in for Firebase Crashlytics' common Utils (no registry serves Firebase): the static form of the
// awaitEvenIfOnMainThread continuation, which releases the latch.
package com.google.firebase.crashlytics.internal.common;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.CountDownLatch;

public final class Utils {
    private Utils() {
    }

    public static Object c(CountDownLatch latch, Task<?> task) {
        latch.countDown();
        return null;
    }
}
