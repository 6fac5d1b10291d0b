/*
 * Announces beacon events to the host app as broadcasts limited to its own package. Each public
 * notify method checks its arguments for null, picks an extra key naming the event (visit, depart,
 * tag arrive, tag visit or tag depart), and passes it to one of two builders. Plain visits go out
 * under the BEACON action and tag visits under BEACON_TAG. A receiver tells events apart by which
 * extra key is present, not by the action alone.
 */
package jp.evvetro.android.errorcause;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import kotlin.jvm.internal.Intrinsics;

public final class BeaconBroadcaster {
    public static final BeaconBroadcaster INSTANCE = new BeaconBroadcaster();

    private BeaconBroadcaster() {
    }

    /**
     * Builds a fresh Intent on each call; setPackage restricts delivery to receivers in the
     * calling app's own package, so other apps do not get the visit. The visit travels as an
     * Intent extra, so its type must be one an Intent can carry.
     */
    public static void broadcastVisit(Context context, String extraKey, PPiBeaconVisit visit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.BEACON");
        intent.putExtra(extraKey, visit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Same steps as broadcastVisit but with the BEACON_TAG action; it is private, so tag events go
     * out only through the notify methods below.
     */
    private static void broadcastTagVisit(Context context, String extraKey, PPiBeaconTagVisit tagVisit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.BEACON_TAG");
        intent.putExtra(extraKey, tagVisit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void notifyVisit(Context context, PPiBeaconVisit visit) {
        // These checks throw at once on a null argument, before any Intent is built.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(visit, "visit");
        String extraKey = "ppsdk_action_beacon_visit";
        broadcastVisit(context, extraKey, visit);
    }

    public static void notifyTagArrive(Context context, PPiBeaconTagVisit tagVisit) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tagVisit, "tagVisit");
        String extraKey = "ppsdk_action_beacon_tag_arrive";
        broadcastTagVisit(context, extraKey, tagVisit);
    }

    /**
     * Depart reuses the BEACON action with a different key, so on that action only the extra key
     * separates a depart from a visit.
     */
    public static void notifyDepart(Context context, PPiBeaconVisit visit) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(visit, "visit");
        String extraKey = "ppsdk_action_beacon_depart";
        broadcastVisit(context, extraKey, visit);
    }

    public static void notifyTagVisit(Context context, PPiBeaconTagVisit tagVisit) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tagVisit, "tagVisit");
        String extraKey = "ppsdk_action_beacon_tag_visit";
        broadcastTagVisit(context, extraKey, tagVisit);
    }

    public static void notifyTagDepart(Context context, PPiBeaconTagVisit tagVisit) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(tagVisit, "tagVisit");
        String extraKey = "ppsdk_action_beacon_tag_depart";
        broadcastTagVisit(context, extraKey, tagVisit);
    }
}
