package jp.evvetro.android.geoarea;

import kotlin.jvm.internal.Intrinsics;

public class GeoAreaSession {
    public String geoAreaId;
    public String geoAreaSessionId;
    public String startTime;
    public String endTime;

    /**
     * Throws instead of returning null when no id was set; read geoAreaSessionId directly to test
     * for null.
     */
    public final String getGeoAreaSessionId() {
        String str = this.geoAreaSessionId;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("geoAreaSessionID");
        throw null;
    }

    public final void setGeoAreaSessionId(String geoAreaSessionId) {
        Intrinsics.checkNotNullParameter(geoAreaSessionId, "<set-?>");
        this.geoAreaSessionId = geoAreaSessionId;
    }
}
