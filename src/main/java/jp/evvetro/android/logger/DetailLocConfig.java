/*
 * Reads one stored setting, the detail location parameter, from the "tccm_logs.cfg" preference
 * store through SharedPrefs; the result may be null, so callers must handle an absent value.
 */
package jp.evvetro.android.logger;

import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class DetailLocConfig {
    public static final DetailLocConfig INSTANCE = new DetailLocConfig();

    private DetailLocConfig() {
    }

    @Nullable
    public static String getDetailLocParam(@NotNull Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return SharedPrefs.getString(context, "tccm_logs.cfg", "vl_detail_loc_param");
    }
}
