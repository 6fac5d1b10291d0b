package jp.evvetro.android.geoarea;

import v.d_2;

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
        d_2.n("geoAreaSessionID");
        throw null;
    }

    public final void setGeoAreaSessionId(String geoAreaSessionId) {
        d_2.g(geoAreaSessionId, "<set-?>");
        this.geoAreaSessionId = geoAreaSessionId;
    }
}
