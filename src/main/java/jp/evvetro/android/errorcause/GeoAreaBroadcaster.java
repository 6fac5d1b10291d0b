/*
 * Announces geo-area results to the host app as broadcasts under a single GEOAREA action, limited
 * to the app's own package. The three public methods null-check their arguments and differ only in
 * the extra key (at, left or inside). A receiver tells the events apart by that key.
 */
package jp.evvetro.android.errorcause;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPGeoAreaResult;
import kotlin.jvm.internal.Intrinsics;

public final class GeoAreaBroadcaster {
    public static final GeoAreaBroadcaster INSTANCE = new GeoAreaBroadcaster();

    private GeoAreaBroadcaster() {
    }

    /**
     * Creates a fresh Intent per call. setPackage keeps delivery inside the calling app.
     */
    private static void broadcastResult(Context context, String extraKey, PPGeoAreaResult result) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.GEOAREA");
        intent.putExtra(extraKey, result);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void notifyAt(Context context, PPGeoAreaResult geoAreaResult) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");
        String extraKey = "ppsdk_action_geo_area_at";
        broadcastResult(context, extraKey, geoAreaResult);
    }

    public static void notifyLeft(Context context, PPGeoAreaResult geoAreaResult) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");
        String extraKey = "ppsdk_action_geo_area_left";
        broadcastResult(context, extraKey, geoAreaResult);
    }

    public static void notifyInside(Context context, PPGeoAreaResult geoAreaResult) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");
        String extraKey = "ppsdk_action_geo_area_inside";
        broadcastResult(context, extraKey, geoAreaResult);
    }
}
