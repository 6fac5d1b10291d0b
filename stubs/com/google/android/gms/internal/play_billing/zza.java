// Stand-in for Google Play Billing 4.x internal helper zza (logging and bundle reading), which no registry serves.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.util.Log;

import w1.c_2;

public final class zza {
    private zza() {
    }

    /** Verbose log. */
    public static void zzj(String tag, String msg) {
        Log.v(tag, msg);
    }

    /** Warning log. */
    public static void zzk(String tag, String msg) {
        Log.w(tag, msg);
    }

    /** The base bundle of a buy intent with extra params. */
    public static Bundle zze(c_2 params, boolean apiV9, boolean enablePendingPurchases, String version) {
        Bundle bundle = new Bundle();
        bundle.putString("playBillingLibraryVersion", version);
        if (params.e != 0) {
            bundle.putInt("prorationMode", params.e);
        }
        if (params.b != null) {
            bundle.putString("accountId", params.b);
        }
        if (params.g) {
            bundle.putBoolean("vr", true);
        }
        if (apiV9 && enablePendingPurchases) {
            bundle.putBoolean("enablePendingPurchases", true);
        }
        return bundle;
    }

    /** The response code of a service bundle (6, ERROR, when there is none). */
    public static int zza(Bundle bundle, String tag) {
        if (bundle == null) {
            zzk(tag, "No bundle from the billing service");
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        return code instanceof Integer ? (Integer) code : code == null ? 0 : 6;
    }

    /** The debug message of a service bundle. */
    public static String zzh(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        Object msg = bundle.get("DEBUG_MESSAGE");
        return msg == null ? "" : msg.toString();
    }
}
