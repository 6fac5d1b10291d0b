/*
 * Sends Wi-Fi visit and tag-visit objects as broadcasts limited to the calling app's package,
 * under the WIFI and WIFI_TAG actions. Both builders are public and take the extra key from the
 * caller, and that key is how a receiver tells events apart.
 */
package jp.evvetro.android.errorcause;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;

public final class WifiBroadcaster {
    public static final WifiBroadcaster INSTANCE = new WifiBroadcaster();

    private WifiBroadcaster() {
    }

    public static void broadcastVisit(Context context, String extraKey, PPWifiVisit visit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.WIFI");
        intent.putExtra(extraKey, visit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void broadcastTagVisit(Context context, String extraKey, PPWifiTagVisit tagVisit) {
        Intent intent = new Intent();
        intent.setAction("jp.evvetro.android.WIFI_TAG");
        intent.putExtra(extraKey, tagVisit);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
