// Stand-in for Google Play Billing 4.x internal BillingClientImpl, which no registry serves: the fields
// and methods that this project's inlined copies of startConnection, launchBillingFlow and the
// queries use. There is no Play store here, so binding fails (setup reports SERVICE_UNAVAILABLE, the
// unpaid answer) and a(), isReady(), stays false; the service object is set only when bound.
package com.android.billingclient.api;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.widget.n_2;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BillingClientImpl extends BillingClient {
    /** Connection state: 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public volatile int a;
    /** Library version sent with the bind intent. */
    public final String b;
    /** Handler of the main thread, where results are delivered. */
    public final Handler c = new Handler(Looper.getMainLooper());
    /** Broadcast manager of the purchases-updated receiver. */
    public final n_2 d;
    public final Context e;
    /** Service binder, set by the connection once bound. */
    public volatile Object f;
    public ServiceConnection g;
    /** Feature support reported by the service: subscriptions, extra params, API 9, offer id token, API 15, multi-item. */
    public boolean h;
    public boolean j;
    public boolean k;
    public boolean m;
    public boolean n;
    public boolean o;
    /** Pending purchases enabled. */
    public final boolean p;
    public final PurchasesUpdatedListener listener;
    private ExecutorService executor;

    public BillingClientImpl(String version, boolean enablePendingPurchases, Context context, PurchasesUpdatedListener listener) {
        this.b = version == null ? "4.0.0" : version;
        this.p = enablePendingPurchases;
        this.e = context.getApplicationContext();
        this.listener = listener;
        this.d = new n_2(this.e, listener);
    }

    @Override
    public boolean isReady() {
        return a();
    }

    public boolean a() {
        return a == 2 && f != null && g != null;
    }

    public Handler b() {
        return Looper.myLooper() == null ? c : new Handler(Looper.myLooper());
    }

    /** Reports a failed result to the purchases listener on the main thread and returns it. */
    public BillingResult c(BillingResult result) {
        if (Thread.interrupted()) {
            return result;
        }
        c.post(() -> listener.onPurchasesUpdated(result, null));
        return result;
    }

    /** The result for a request that could not be scheduled: disconnected or closed, else an error. */
    public BillingResult d() {
        return a == 0 || a == 3 ? BillingResult.newBuilder().setResponseCode(BillingResponseCode.SERVICE_DISCONNECTED).build()
                : BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build();
    }

    /** Runs the call on a worker thread; if it is not done after 95% of the timeout, cancels it and runs the timeout task. */
    public <T> Future<T> e(Callable<T> call, long timeoutMillis, Runnable onTimeout, Handler handler) {
        try {
            synchronized (this) {
                if (executor == null) {
                    executor = Executors.newCachedThreadPool();
                }
            }
            Future<T> future = executor.submit(call);
            handler.postDelayed(() -> {
                if (!future.isDone() && !future.isCancelled()) {
                    future.cancel(true);
                    if (onTimeout != null) {
                        onTimeout.run();
                    }
                }
            }, (long) (timeoutMillis * 0.95));
            return future;
        } catch (Exception ex) {
            return null;
        }
    }
}
