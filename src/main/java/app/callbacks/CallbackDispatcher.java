/*
 * Routes many callback interfaces through one object. Each constructor records a numeric kind and
 * one target. Each interface method casts that target back to the type its kind implies, then
 * forwards to it or acts on it. The methods shared by several roles (then(Task), execute,
 * onComplete and apply) switch on kind. The rest assume one kind and cast without checking, so
 * calling a method on an instance built for another target throws ClassCastException. The roles
 * cover task continuations, store operations, purchase updates and product queries, ad banner
 * visibility, gallery title text, settings changes and a gzip JSON POST.
 */
package app.callbacks;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.FrameLayout;

import app.logging.CallerPosition;

import app.billing.AlertFragment;
import app.billing.DebugLog;
import app.billing.ErrorCodeLambda;
import app.billing.FinishLambda;
import app.billing.IabManager;
import app.billing.PurchaseSuccessLambda;
import app.ui.AddressLookupTask;
import app.ui.LicenseDialogFragment;
import app.ui.MediaImageHelper;
import app.ui.PermissionHelper;

import billingcore.BillingResults;
import billingcore.SkuEntry;
import billingcore.SkuQueryCall;
import store.TimeoutTask;

import charset.Encoding;

import kotlin.collections.CollectionsKt;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy;
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator;
import com.google.firebase.crashlytics.internal.common.Utils;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.ActivitySplash;
import com.dalvirio.surya.android.simplecamera.gui.IABActivity;
import com.dalvirio.surya.android.simplecamera.gui.gallery.ActivityMyGallery;
import com.dalvirio.surya.android.simplecamera.gui.gallery.GalleryDetailFragment;
import com.dalvirio.surya.android.simplecamera.gui.high.CameraFragment;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivity;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivityFragment;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsAdapter;
import com.dalvirio.surya.android.simplecamera.widget.WidgetCameraProvider;

import androidx.appcompat.app.ActionBar;
import app.base.BaseActivity;

import events.Outcome;
import events.OutcomeListener;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import logging.TransportLog;

import persistence.EventStore;
import persistence.MetricsStore;
import persistence.StoreCleaner;

import app.prefs.AdPreferences;

import app.product.ProductInfoListener;

import response.ParsedResponse;
import response.ResponseParser;


import sync.SyncGuard;

import transport.TransportTarget;

import work.ContextScheduler;
import work.SkuDetailsCallback;

/**
 * The constructors set kinds 0 to 3, 6 to 15 and 17 to 21. The kind decides which branch the
 * switch-based methods take for this instance.
 */
public final class CallbackDispatcher implements SyncGuard.GuardedAction, EventStore.Operation, Deferred.DeferredHandler, Continuation,
    SuccessContinuation, LicenseDialogFragment.LicenseCallback, IabManager.QueryCallback,
    AddressLookupTask.AddressCallback, PermissionHelper.LocationListener2,
    AlertFragment.Host, OutcomeListener, PurchasesUpdatedListener {

    /**
     * Final and set once per constructor, so an instance serves exactly one target role for its
     * whole life.
     */
    public final int kind;
    /**
     * Held as Object and cast at each use; the cast type must agree with kind or the cast fails at
     * call time.
     */
    public final Object target;

    /**
     * Kind 1: execute returns the result of cleanUp on this store.
     */
    public CallbackDispatcher(StoreCleaner storeCleaner) {
        this.kind = 1;
        this.target = storeCleaner;
    }

    /**
     * Kind 10: then(Task) reaches its default branch, which passes this task together with the
     * completed one to FirebaseRemoteConfig.h.
     */
    public CallbackDispatcher(Task task) {
        this.kind = 10;
        this.target = task;
    }

    /**
     * Kind 7: only handle(Provider) is meant for this role.
     */
    public CallbackDispatcher(CrashlyticsNativeComponentDeferredProxy crashlyticsNativeComponentDeferredProxy) {
        this.kind = 7;
        this.target = crashlyticsNativeComponentDeferredProxy;
    }

    /**
     * Kind 8: then(Task) forwards the completed task to SessionReportingCoordinator.a with this
     * coordinator.
     */
    public CallbackDispatcher(SessionReportingCoordinator sessionReportingCoordinator) {
        this.kind = 8;
        this.target = sessionReportingCoordinator;
    }

    /**
     * Kind 11: then(Object) hands the success value to ConfigFetchHandler.d as a ConfigContainer.
     */
    public CallbackDispatcher(ConfigFetchHandler.FetchResponse fetchResponse) {
        this.kind = 11;
        this.target = fetchResponse;
    }

    /**
     * Kind 12: onTosAgreed records the answer and then continues or closes the splash screen.
     */
    public CallbackDispatcher(ActivitySplash activitySplash) {
        this.kind = 12;
        this.target = activitySplash;
    }

    /**
     * Kind 13: onComplete stores the ad flag and starts a product detail query.
     */
    public CallbackDispatcher(IABActivity iabActivity) {
        this.kind = 13;
        this.target = iabActivity;
    }

    /**
     * Kind 14: onComplete stores the ad flag and shows or hides the gallery banner.
     */
    public CallbackDispatcher(ActivityMyGallery activityMyGallery) {
        this.kind = 14;
        this.target = activityMyGallery;
    }

    /**
     * Kind 15: updateSubtitle fills the action bar from the image at the fragment's position.
     */
    public CallbackDispatcher(GalleryDetailFragment galleryPageFragment) {
        this.kind = 15;
        this.target = galleryPageFragment;
    }

    /**
     * Kind 17: onLocationChanged passes fixes to the camera preview.
     */
    public CallbackDispatcher(CameraFragment cameraFragment) {
        this.kind = 17;
        this.target = cameraFragment;
    }

    /**
     * Kind 18: handled by the default branch of onComplete.
     */
    public CallbackDispatcher(SettingsActivity settingsActivity) {
        this.kind = 18;
        this.target = settingsActivity;
    }

    /**
     * Kind 19: onWidgetIconSelected saves the chosen widget icon.
     */
    public CallbackDispatcher(SettingsActivityFragment settingsActivityFragment) {
        this.kind = 19;
        this.target = settingsActivityFragment;
    }

    /**
     * Kind 20: onPurchasesUpdated reports purchase results to this manager.
     */
    public CallbackDispatcher(IabManager iabManager) {
        this.kind = 20;
        this.target = iabManager;
    }

    /**
     * Kind 0: apply performs one HTTP request for this backend.
     */
    public CallbackDispatcher(TransportBackend transportBackend) {
        this.kind = 0;
        this.target = transportBackend;
    }

    /**
     * Kind 21: onResult calls this function with TRUE.
     */
    public CallbackDispatcher(Function1 callback) {
        this.kind = 21;
        this.target = callback;
    }

    /**
     * Kind 6: apply groups cursor rows into this map.
     */
    public CallbackDispatcher(Map map) {
        this.kind = 6;
        this.target = map;
    }

    /**
     * Kind 9: then(Task) forwards the completed task and this latch to Utils.c.
     */
    public CallbackDispatcher(CountDownLatch countDownLatch) {
        this.kind = 9;
        this.target = countDownLatch;
    }

    /**
     * Kind 3: the default branch of execute schedules every stored target.
     */
    public CallbackDispatcher(ContextScheduler contextScheduler) {
        this.kind = 3;
        this.target = contextScheduler;
    }

    /**
     * Kind 2: execute returns loadMetrics from this store.
     */
    public CallbackDispatcher(MetricsStore metricsStore) {
        this.kind = 2;
        this.target = metricsStore;
    }

    @Override
    public Object then(Task task) {
        // Only kinds 8 and 9 have their own branches. Every other kind, not just 10, falls to
        // default and casts target to Task.
        switch (this.kind) {
            case 8:
                return SessionReportingCoordinator.a((SessionReportingCoordinator) this.target, task);
            case 9:
                return Utils.c((CountDownLatch) this.target, task);
            default:
                return FirebaseRemoteConfig.h((Task) this.target, task);
        }
    }

    @Override
    public void handle(Provider provider) {
        // Does not check kind, so it is valid only for an instance built with the kind 7
        // constructor.
        CrashlyticsNativeComponentDeferredProxy.a((CrashlyticsNativeComponentDeferredProxy) this.target, provider);
    }

    @Override
    public Object execute() {
        // Kinds 1 and 2 return their store's result. Any other kind is treated as the scheduler
        // case.
        switch (this.kind) {
            case 1:
                return ((StoreCleaner) this.target).cleanUp();
            case 2:
                return ((MetricsStore) this.target).loadMetrics();
            default:
                ContextScheduler contextScheduler = (ContextScheduler) this.target;
                // Every target returned by the store is passed to the scheduler with the same
                // argument 1. The branch then returns null, so the guarded action yields no value.
                for (TransportTarget transportTarget : contextScheduler.store.loadTargets()) {
                    contextScheduler.scheduler.schedule(transportTarget, 1);
                }
                return null;
        }
    }

    @Override
    public Task then(Object obj) {
        // Valid only for kind 11; the incoming success value must be a ConfigContainer or the cast
        // fails.
        return ConfigFetchHandler.d((ConfigFetchHandler.FetchResponse) this.target, (ConfigContainer) obj);
    }

    public void onTosAgreed(Boolean bool) {
        ActivitySplash activitySplash = (ActivitySplash) this.target;
        int i = ActivitySplash.defaultCode;
        Context applicationContext = activitySplash.getApplicationContext();
        // Unboxing here means a null Boolean throws NullPointerException before anything is
        // written.
        boolean booleanValue = bool;
        // The write holds the AdPreferences class lock, the same lock as the widget icon write
        // below. apply() saves asynchronously, and the answer is stored before the branch, so a
        // refusal is recorded even though the activity then finishes.
        synchronized (AdPreferences.class) {
            applicationContext.getApplicationContext().getSharedPreferences("static_preference", 0).edit()
                    .putBoolean("tos_agreed", booleanValue).apply();
        }
        if (bool) {
            activitySplash.checkPermissions();
        } else {
            activitySplash.finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        CameraFragment cameraFragment = (CameraFragment) this.target;
        // Only the location is handed to the preview view; the string looked up afterwards is not
        // used.
        cameraFragment.textureView.setLocation(location);
        cameraFragment.getString(R.string.msg_focusing);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResponse, List list) {
        IabManager iabManager = (IabManager) this.target;
        Intrinsics.checkNotNullParameter(iabManager, "this$0");
        Intrinsics.checkNotNullParameter(billingResponse, "billingResult");
        // In the billing library, code 0 is success and code 1 is user cancellation. A success
        // code with a null list skips both of the first branches and is reported through the error
        // branch with code 0.
        int i = billingResponse.getResponseCode();
        if (i == 0 && list != null) {
            for (Purchase purchase : (List<Purchase>) list) {
                // Only a paid purchase counts; a pending one waits for its PURCHASED update.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                String str = Intrinsics.stringPlus("mPurchaseListener 購入成功 -> ", String.join(", ", purchase.a()));
                Intrinsics.checkNotNullParameter(str, "text");
                if (DebugLog.debug) {
                    // A fixed index into the current stack picks the frame used as the log prefix.
                    // The frame it names depends on the call depth at this point.
                    String caller = CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':');
                    Log.i(DebugLog.tag, caller + " " + str);
                }
                // Each paid purchase is acknowledged before success is reported. The billing
                // library refunds purchases left unacknowledged.
                iabManager.acknowledgePurchase(purchase);
                PurchaseSuccessLambda purchaseSuccessLambda = new PurchaseSuccessLambda(iabManager, purchase);
                Intrinsics.checkNotNullParameter(purchaseSuccessLambda, "task");
                // Already on the main thread, the success callback runs at once. Otherwise it is
                // posted, so it runs after this method returns. Each purchase in the list gets its
                // own callback.
                if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                    purchaseSuccessLambda.invoke();
                } else {
                    new Handler(Looper.getMainLooper()).post(purchaseSuccessLambda::invoke);
                }
            }
        } else if (i == 1) {
            Intrinsics.checkNotNullParameter("mPurchaseListener 購入キャンセル", "text");
            if (DebugLog.debug) {
                String caller2 = CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':');
                Log.i(DebugLog.tag, caller2 + " mPurchaseListener 購入キャンセル");
            }
            // A cancelled flow finishes through the manager on the main thread, using the same
            // run-now-or-post rule as the success path.
            FinishLambda finishLambda = new FinishLambda(iabManager);
            Intrinsics.checkNotNullParameter(finishLambda, "task");
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                finishLambda.invoke();
            } else {
                new Handler(Looper.getMainLooper()).post(finishLambda::invoke);
            }
        } else {
            // Unlike the other two branches, this log is written at error level whether or not
            // debug logging is on.
            String str = Intrinsics.stringPlus("mPurchaseListener 他のエラー : ", i);
            Intrinsics.checkNotNullParameter(str, "text");
            String caller3 = CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':');
            Log.e(DebugLog.tag, caller3 + " " + str);
            // The response code is passed on, so the manager can react to the specific failure.
            ErrorCodeLambda errorCodeLambda = new ErrorCodeLambda(iabManager, i);
            Intrinsics.checkNotNullParameter(errorCodeLambda, "task");
            if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                errorCodeLambda.invoke();
            } else {
                new Handler(Looper.getMainLooper()).post(errorCodeLambda::invoke);
            }
        }
    }

    @Override
    public void onResult(Outcome outcome) {
        // Kind 21. The outcome must be non-null, but its content is ignored: any result invokes
        // the callback with TRUE, and a null callback is skipped.
        Function1 callback = (Function1) this.target;
        Intrinsics.checkNotNullParameter(outcome, "it");
        if (callback != null) {
            callback.invoke(Boolean.TRUE);
        }
    }

    public void updateSubtitle(String str) {
        GalleryDetailFragment galleryPageFragment = (GalleryDetailFragment) this.target;
        // The page position doubles as the row index into both image queries below.
        int i = galleryPageFragment.position;
        // A detached fragment, or an activity without an action bar, leaves the title unchanged.
        if (galleryPageFragment.getActivity() != null) {
            BaseActivity baseActivity = (BaseActivity) galleryPageFragment.getActivity();
            ActionBar titleBar = baseActivity.getSupportActionBar();
            if (titleBar != null) {
                MediaImageHelper dateHelper = galleryPageFragment.helper;
                // The page position is used as the row index into the full image query. A position
                // outside the cursor's row count leaves the text null.
                Cursor dateCursor = dateHelper.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                String str2 = null;
                String dateText;
                if (dateCursor == null) {
                    dateText = null;
                } else if (!dateCursor.moveToPosition(i)) {
                    dateCursor.close();
                    dateText = null;
                } else {
                    // date_added is stored in seconds, so it is multiplied to milliseconds. For
                    // example, 1,700,000,000 becomes 1,700,000,000,000 for the calendar and
                    // formatter.
                    long taken = dateCursor.getLong(dateCursor.getColumnIndexOrThrow("date_added")) * 1000L;
                    dateCursor.close();
                    Calendar takenCalendar = Calendar.getInstance();
                    takenCalendar.setTimeInMillis(taken);
                    Calendar nowCalendar = Calendar.getInstance();
                    // Images taken today show a localized word instead of a date.
                    if (DateUtils.isToday(taken)) {
                        dateText = dateHelper.activity.getApplicationContext().getString(R.string.today);
                    } else if (nowCalendar.get(1) == takenCalendar.get(1)) {
                        // Same year: the year is left out of the date
                        dateText = DateUtils.formatDateTime(dateHelper.activity.getApplicationContext(), taken, 524306);
                    } else {
                        // Images from other years use a separate flag set, one that keeps the
                        // year.
                        dateText = DateUtils.formatDateTime(dateHelper.activity.getApplicationContext(), taken, 524310);
                    }
                }
                MediaImageHelper mediaImageHelper = galleryPageFragment.helper;
                // A second query reads the same row again, producing the secondary text with its
                // own format flags.
                Cursor query = mediaImageHelper.resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (query != null) {
                    if (query.moveToPosition(i)) {
                        long j = query.getLong(query.getColumnIndexOrThrow("date_added")) * 1000L;
                        str2 = DateUtils.formatDateTime(mediaImageHelper.activity.getApplicationContext(), j, 9);
                    }
                    query.close();
                }
                // Without extra text, the date fills the title and the secondary text the
                // subtitle. With extra text, both date parts move into the title, joined by a
                // space, and the extra text becomes the subtitle.
                if (str == null) {
                    titleBar.setTitle(dateText);
                    titleBar.setSubtitle(str2);
                    return;
                }
                titleBar.setTitle(dateText + " " + str2);
                titleBar.setSubtitle(str);
            }
        }
    }

    @Override
    public void onWidgetIconSelected(AlertFragment.ButtonResult buttonResult, int i) {
        // Kind 19. The int argument is the chosen icon index, stored unchanged.
        SettingsActivityFragment settingsActivityFragment = (SettingsActivityFragment) this.target;
        int i2 = SettingsActivityFragment.initialFlag;
        // Only the first ButtonResult constant saves the choice. Any other result leaves
        // preferences and the widget untouched.
        if (buttonResult.ordinal() == 0) {
            Context context = settingsActivityFragment.getContext();
            synchronized (AdPreferences.class) {
                context.getApplicationContext().getSharedPreferences("static_preference", 0).edit()
                        .putInt("widget_icon_index", i).apply();
            }
            // The widget is redrawn first, then the settings list is refreshed so its row shows
            // the new icon index.
            WidgetCameraProvider.updateWidget(settingsActivityFragment.getContext());
            ((SettingsAdapter) settingsActivityFragment.getListAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onComplete(boolean z) {
        // Kinds 13 and 14 have their own branches. Kind 18, and any other kind, falls to the
        // settings-screen default.
        switch (this.kind) {
            case 13:
                IABActivity iabActivity = (IABActivity) this.target;
                int i = IABActivity.DEFAULT_STATE;
                // The flag is stored first, then details for the single product id are requested
                // and delivered to a ProductInfoListener for this activity.
                AdPreferences.setBoolean(iabActivity.getApplicationContext(), "remove_ads", z);
                // The shared manager is created on first use and reused on later calls.
                if (IabManager.instance == null) {
                    IabManager.instance = new IabManager();
                }
                IabManager iabManager = IabManager.instance;
                Intrinsics.checkNotNull(iabManager);
                ProductInfoListener removeAdsQueryListener = new ProductInfoListener(iabActivity);
                ArrayList skuIds = new ArrayList<>(CollectionsKt.listOf("remove_ads"));
                ArrayList skuList = new ArrayList<>(skuIds);
                BillingClient billingClient = iabManager.billingClient;
                // A manager whose billing client was never set up throws here. The throw null
                // after the call is not reached.
                if (billingClient == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("billingClient");
                    throw null;
                }
                SkuDetailsCallback skuDetailsCallback = new SkuDetailsCallback(iabManager, removeAdsQueryListener);
                BillingClientImpl client = (BillingClientImpl) billingClient;
                // A client that isn't ready answers the callback at once with NOT_READY and a null
                // list, without sending any query.
                if (!client.a()) {
                    skuDetailsCallback.onSkuDetailsResponse(BillingResults.NOT_READY, null);
                } else if (TextUtils.isEmpty("inapp")) {
                    zza.zzk("BillingClient", "Please fix the input params. SKU type can't be empty.");
                    skuDetailsCallback.onSkuDetailsResponse(BillingResults.INVALID_SKU_TYPE, null);
                } else {
                    ArrayList skuEntries = new ArrayList<>();
                    for (String sku : (ArrayList<String>) skuList) {
                        // An empty id aborts the whole request with IllegalArgumentException
                        // before anything is sent.
                        if (TextUtils.isEmpty(sku)) {
                            throw new IllegalArgumentException("SKU must be set.");
                        }
                        skuEntries.add(new SkuEntry(sku));
                    }
                    // The query runs with a 30000 ms timeout, and TimeoutTask answers the callback
                    // if time runs out. A null return means the call was not started, so the
                    // callback receives the result from client.d() instead.
                    if (client.e(new SkuQueryCall(client, "inapp", skuEntries, skuDetailsCallback), 30000L,
                            new TimeoutTask(skuDetailsCallback), client.b()) == null) {
                        skuDetailsCallback.onSkuDetailsResponse(client.d(), null);
                    }
                }
                return;
            case 14:
                ActivityMyGallery activityMyGallery = (ActivityMyGallery) this.target;
                int i2 = ActivityMyGallery.initialFlag;
                Objects.requireNonNull(activityMyGallery);
                // The flag is written and then read back through getBoolean, so the banner
                // decision follows the stored value.
                AdPreferences.setBoolean(activityMyGallery, "remove_ads", z);
                FrameLayout frameLayout = (FrameLayout) activityMyGallery.findViewById(R.id.adContainer);
                if (AdPreferences.getBoolean(activityMyGallery, "remove_ads")) {
                    frameLayout.setVisibility(8);
                } else {
                    activityMyGallery.adManager.showBanner(activityMyGallery, frameLayout);
                }
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.target;
                int i3 = SettingsActivity.initialFlag;
                AdPreferences.setBoolean(settingsActivity, "remove_ads", z);
                FrameLayout frameLayout2 = (FrameLayout) settingsActivity.findViewById(R.id.adContainer);
                // This branch decides directly from z rather than reading the preference back.
                if (z) {
                    frameLayout2.setVisibility(8);
                } else {
                    settingsActivity.bannerAds.showBanner(settingsActivity, frameLayout2);
                }
                return;
        }
    }

    @Override
    public Object apply(Object obj) {
        // Every throwable from either branch leaves through sneakyThrow, so checked IO and URL
        // errors reach the caller undeclared.
        try {
            switch (this.kind) {
                case 0:
                    TransportBackend transportBackend = (TransportBackend) this.target;
                    TransportBackend.HttpRequest request = (TransportBackend.HttpRequest) obj;
                    TransportLog.debug("CctTransportBackend", "Making request to: %s", request.url);
                    // Connect timeout is fixed at 30 seconds; the read timeout comes from the
                    // backend.
                    HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(transportBackend.readTimeout);
                    connection.setDoOutput(true);
                    // Redirects are not followed, so a redirect is returned to the caller with its
                    // target URL.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("User-Agent", String.format("datatransport/%s android/", "3.1.0"));
                    // The body is sent as gzip-compressed JSON, and a gzip response is accepted.
                    connection.setRequestProperty("Content-Encoding", "gzip");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept-Encoding", "gzip");
                    String apiKey = request.apiKey;
                    // The key header is sent only when the request carries a key.
                    if (apiKey != null) {
                        connection.setRequestProperty("X-Goog-Api-Key", apiKey);
                    }
                    // Closing the gzip stream at the end of this block finishes the compressed
                    // body before the status code is read.
                    try (OutputStream outputStream = connection.getOutputStream();
                         OutputStream stream = new GZIPOutputStream(outputStream)) {
                        transportBackend.dataEncoder.encode(request.requestBody,
                                new BufferedWriter(new OutputStreamWriter(stream)));
                    } catch (ConnectException | UnknownHostException e) {
                        TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e);
                        return new TransportBackend.HttpResponse(500, null, 0L);
                    } catch (EncodingException | IOException e) {
                        TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e);
                        return new TransportBackend.HttpResponse(400, null, 0L);
                    }
                    int responseCode = connection.getResponseCode();
                    TransportLog.info("CctTransportBackend", "Status Code: " + responseCode);
                    TransportLog.info("CctTransportBackend",
                            "Content-Type: " + connection.getHeaderField("Content-Type"));
                    TransportLog.info("CctTransportBackend",
                            "Content-Encoding: " + connection.getHeaderField("Content-Encoding"));
                    // 301, 302 and 307 go to the redirect return. 200 parses the body, and any
                    // other code is returned with no URL and a zero wait.
                    if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
                        if (responseCode != 200) {
                            return new TransportBackend.HttpResponse(responseCode, null, 0L);
                        }
                        try (InputStream inputStream = connection.getInputStream();
                             InputStream responseStream = "gzip".equals(connection.getHeaderField("Content-Encoding"))
                                     ? new GZIPInputStream(inputStream) : inputStream) {
                            // The wait before the next request is read from the parsed response
                            // body.
                            long nextRequestMillis = ((ParsedResponse) ResponseParser.parse(
                                    new BufferedReader(new InputStreamReader(responseStream)))).nextRequestMillis;
                            return new TransportBackend.HttpResponse(responseCode, null, nextRequestMillis);
                        }
                    }
                    String headerField = connection.getHeaderField("Location");
                    // A redirect without a Location header makes the URL constructor throw, which
                    // leaves through the catch below.
                    return new TransportBackend.HttpResponse(responseCode, new URL(headerField), 0L);
                default:
                    // Reached for kind 6 and any kind other than 0. Column 0 is the id key, and
                    // columns 1 and 2 form an entry. For example, rows (5,a,x), (5,b,y) and
                    // (7,c,z) give 5 mapped to entries a/x and b/y, and 7 to c/z.
                    Map<Long, Set<EventStore.MetadataEntry>> map = (Map) this.target;
                    Cursor cursor = (Cursor) obj;
                    Encoding encoding = EventStore.defaultEncoding;
                    while (cursor.moveToNext()) {
                        long j = cursor.getLong(0);
                        Set<EventStore.MetadataEntry> set = map.get(j);
                        // The map is filled in place, and a key's set is created only when its
                        // first row arrives.
                        if (set == null) {
                            set = new HashSet<>();
                            map.put(j, set);
                        }
                        set.add(new EventStore.MetadataEntry(cursor.getString(1), cursor.getString(2), null));
                    }
                    return null;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
