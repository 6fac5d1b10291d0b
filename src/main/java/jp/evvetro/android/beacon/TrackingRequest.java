/*
 * Base for every tracking beacon: it collects query parameters in a Uri.Builder and turns them
 * into a query-only URI string. The constructor fetches the PPSDKConfig instance and appends the
 * shared parameters at once, including cp_type from the subclass's getType. buildUrl then calls
 * the subclass's appendParameters and encodes the result, so each subclass supplies only its type
 * and its own parameters.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.SdkInfo;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.util.UrlEncoding;
import jp.evvetro.android.notification.store.CommonDataStore;

public abstract class TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    /**
     * Public and mutable so subclasses append to it and may replace it, as NotificationTracking
     * does before appending the shared parameters again.
     */
    public Uri.Builder uriBuilder;
    public Context context;
    public PPSDKConfig storage;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }

        /**
         * Maps null to an empty string and returns any other string unchanged.
         */
        public static String orEmpty(String str) {
            return str == null ? "" : str;
        }
    }

    /**
     * Order matters: storage must be set before appendCommonParameters, which reads the device id
     * from it, and getType runs here before any subclass field is assigned.
     */
    public TrackingRequest(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.uriBuilder = new Uri.Builder();
        PPSDKConfig.Companion companion = PPSDKConfig.Companion;
        this.storage = PPSDKConfig.Companion.getInstance(this.context);
        appendCommonParameters();
    }

    public static String randomValue() {
        return String.valueOf(Math.random());
    }

    public abstract String getType();

    public abstract void appendParameters();

    /**
     * Returns the config default as text, or an empty string if a NumberFormatException is thrown
     * while reading it.
     */
    public static String getTccmParameter() {
        try {
            PPSDKConfig.Companion companion = PPSDKConfig.Companion;
            return String.valueOf(PPSDKConfig.getDefaultValue());
        } catch (NumberFormatException e) {
            e.getMessage();
            return "";
        }
    }

    public final String getAppKey() {
        CommonDataStore commonDataStore = CommonDataStore.INSTANCE;
        return CommonDataStore.INSTANCE.getCommonData(this.context, "app_auth_key");
    }

    public final String getAppName() {
        SystemInfo systemInfo = SystemInfo.INSTANCE;
        return SystemInfo.getAppPackageName(this.context);
    }

    /**
     * Current date as eight digits in yyyyMMdd order; getTime below gives six digits in HHmmss
     * order.
     */
    public static String getDate() {
        DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
        return DateUtils2.INSTANCE.formatNow("yyyyMMdd");
    }

    public static String getTime() {
        DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
        return DateUtils2.INSTANCE.formatNow("HHmmss");
    }

    /**
     * Each call appends the subclass parameters again, so it is meant to run once per instance; a
     * second call would repeat them. The built string is then passed through encodeSpecialChars.
     */
    public final String buildUrl() {
        appendParameters();
        UrlEncoding urlEncoding = UrlEncoding.INSTANCE;
        String uri = this.uriBuilder.build().toString();
        Intrinsics.checkNotNullExpressionValue(uri, "ub.build().toString()");
        return UrlEncoding.encodeSpecialChars(uri);
    }

    /**
     * rnd gets a new Math.random() value on every call, and cp_type is taken from getType at the
     * moment of the call.
     */
    public final void appendCommonParameters() {
        Uri.Builder builder = this.uriBuilder;
        SdkInfo sdkInfo = SdkInfo.INSTANCE;
        builder.appendQueryParameter("ver", SdkInfo.getSdkVersionName());
        this.uriBuilder.appendQueryParameter("rnd", String.valueOf(Math.random()));
        this.uriBuilder.appendQueryParameter("os", SdkInfo.getPlatformName());
        this.uriBuilder.appendQueryParameter("app_key", getAppKey());
        this.uriBuilder.appendQueryParameter("ckp", this.storage.getDeviceId());
        this.uriBuilder.appendQueryParameter("cp_app", getAppName());
        this.uriBuilder.appendQueryParameter("cp_time", getTime());
        this.uriBuilder.appendQueryParameter("cp_date", getDate());
        this.uriBuilder.appendQueryParameter("cp_type", getType());
    }
}
