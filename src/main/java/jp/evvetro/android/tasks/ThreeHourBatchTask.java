package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.notification.store.BatchPrefs;
import jp.evvetro.android.util.LocationHelper;

/**
 * Runs every 10,800,000 ms (three hours). The default of 10,860,000 ms is three hours plus one
 * minute.
 */
public final class ThreeHourBatchTask extends ScheduledTask implements Serializable {

    private static final long serialVersionUID = 8531245739641223373L;

    public static final Companion Companion = new Companion((byte) 0);

    @Override
    public final String getName() {
        return "prepare.three.hour.batch.task";
    }

    @Override
    public final long getIntervalMillis(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return 10800000L;
    }

    @Override
    public final int execute(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The batch time is stamped before the work is posted, so it records the run even if that
        // work later fails.
        BatchPrefs.INSTANCE.setBatchTime(context, "batch.three.hour", new Date().getTime());
        Runnable threeHourBatchRunnable = new ThreeHourBatchRunnable(context);
        // The context is handed to the provider before the runnable is posted to the geo-area
        // thread.
        HandlerThreads.setAppContext(context);
        HandlerThreads.postGeoAreaThread(threeHourBatchRunnable);
        LocationHelper.scheduleLocationTask(context);
        return 0;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }

    @Override
    public final long getDefaultIntervalMillis() {
        return 10860000L;
    }
}
