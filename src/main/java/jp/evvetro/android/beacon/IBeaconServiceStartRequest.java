/*
 * Reports that the iBeacon service started. It uses the same "ibeacon_proximity" type as
 * IBeaconProximityRequest, but cp_proximity is fixed to "servicestart". Only a context is needed,
 * and appendParameters reads the OS release and device model from SystemInfo when it runs,
 * appending them after that marker.
 */
package jp.evvetro.android.beacon;

import android.content.Context;
import android.net.Uri;

import jp.evvetro.android.util.SystemInfo;

public final class IBeaconServiceStartRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);

    public IBeaconServiceStartRequest(Context context) {
        super(context);
    }

    @Override
    public final String getType() {
        return "ibeacon_proximity";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_proximity", "servicestart");
        Uri.Builder builder = this.uriBuilder;
        SystemInfo systemInfo = SystemInfo.INSTANCE;
        builder.appendQueryParameter("cp_os", SystemInfo.getAndroidRelease());
        Uri.Builder builder2 = this.uriBuilder;
        SystemInfo systemInfo2 = SystemInfo.INSTANCE;
        builder2.appendQueryParameter("cp_ter", SystemInfo.getDeviceModel());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
