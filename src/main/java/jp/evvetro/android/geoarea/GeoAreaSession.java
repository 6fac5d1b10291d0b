package jp.evvetro.android.geoarea;

import java.util.Date;

import jp.evvetro.android.util.DateUtils2;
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

    /**
     * Stamps the last update time (endTime) with now, in the stored session format. The session
     * file is not written.
     */
    public final void update() {
        this.endTime = DateUtils2.formatDate(new Date(), "yyyy/MM/dd HH:mm:ss.SSS");
    }
}
