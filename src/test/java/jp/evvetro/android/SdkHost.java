/*
 * Robolectric helper that resets the SDK's process-wide singletons, starts an SdkServer and points
 * the SDK at it. It then lets tests start the SDK and deliver its alarms, broadcasts and jobs by
 * hand. Build one per test before anything touches the SDK, since the constructor's reset must run
 * before any singleton is created, and stop it at the end to shut the server down. The static
 * await, settle and awaitBroadcast helpers idle the main looper with real sleeps in between, so
 * work on the SDK's own threads can finish while main-thread callbacks run.
 */
package jp.evvetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.evvetro.android.tasks.PPTaskScheduler;
import jp.evvetro.android.util.AppMeta;
import server.SdkServer;

/**
 * The host's part for the SDK's scheduled work under Robolectric: starts the stand-in server, points the SDK at it,
 * starts the SDK as the app does, and plays the system's scheduler (fires due alarms, runs pending jobs).
 */
public final class SdkHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public SdkServer server;
    /**
     * Answers from startSdk's listener: "ok" or "failed <code>".
     */
    public final List<String> started = new ArrayList<>();

    /** The SDK's process-wide singletons: a test is a new process, whose app, files and databases are new. */
    private static final String[] SINGLETONS = {"tasks.PPTaskScheduler", "tasks.BatchTaskManager", "tasks.SendLogManager",
            "tasks.AppConfigManager", "manager.PPS3Manager", "schedule.PPScheduleManager", "beacon.LogSendNetworkManager",
            "config.PPSDKConfig", "logger.PPLogger", "data.provider.ErrorLogDatabase", "data.provider.LocationDatabase",
            "data.provider.SendLogDatabase", "data.provider.S3ListDatabase", "data.provider.SessionDatabase",
            "beacon.schedule.BeaconDetectAlarmManager", "tasks.PPFcmManager", "tasks.HandlerThreads", "network.PPNetworkManager",
            "geoarea.GeoAreaStoreHolder", "geoarea.GeoLocationManager", "logger.location.PpLocationManager",
            "data.provider.GeoAreaDatabase", "data.provider.NotificationDatabase", "data.provider.PpBeaconDatabase",
            "data.provider.BeaconDatabase", "data.provider.WifiDatabase"};

    public SdkHost() throws Exception {
        // Each name gets the SDK package as prefix; a name that no longer exists makes
        // Class.forName throw, failing the constructor.
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("jp.evvetro.android." + name);
            for (Field field : type.getDeclaredFields()) {
                // Only static, non-final fields typed as the class itself or as an
                // SQLiteOpenHelper are set to null; finals and all other statics keep their
                // values.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && (field.getType() == type || SQLiteOpenHelper.class.isAssignableFrom(field.getType()))) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // The server must be running before its URL can go into the manifest metadata.
        server = SdkServer.start(0);
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("PP_SERVER_URL", server.url());
        // Cleared so the SDK rereads the metadata that now holds this URL.
        AppMeta.metaCache = null;
        // Every host grants location; startSdk can add more permissions.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the SDK as ActivityCamera2 does, with these permissions granted too, and waits for its answer. */
    public SdkHost startSdk(String... permissions) throws Exception {
        shadowOf(app).grantPermissions(permissions);
        PPSDKManager.serviceStartWithAppId(app, "YOUR_PPSDK_APP_ID", new PPSDKManagerListener() {
            public void onSuccessServiceStart() { started.add("ok"); }
            public void onFailureServiceStart(int code) { started.add("failed " + code); }
        });
        // Waits for either answer, so a failure answer also ends this wait.
        await(() -> !started.isEmpty());
        // after its answer the start registers the batch tasks (feedback, authentication, three-hour)
        await(() -> PPTaskScheduler.SchedulerCompanion.getInstance(app).getScheduleList().size() == 3);
        return this;
    }

    /**
     * Fires every alarm due by now (plus ahead ms), as the system's AlarmManager would: the alarm is dropped and its
     * broadcast delivered to the manifest receivers that take it. Returns the actions fired.
     */
    public List<String> fireAlarms(long ahead) throws Exception {
        AlarmManager manager = app.getSystemService(AlarmManager.class);
        List<String> fired = new ArrayList<>();
        // Iterates over a copy, because cancel removes entries from the scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(shadowOf(manager).getScheduledAlarms())) {
            // An alarm is due when its trigger time is at most now plus ahead: with ahead 60000,
            // an alarm set 30 s from now fires and one set 90 s from now does not.
            if (alarm.triggerAtTime <= System.currentTimeMillis() + ahead) {
                // Cancelled before delivery, so a receiver that schedules the same PendingIntent
                // again keeps its new alarm.
                manager.cancel(alarm.operation);
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                deliver(intent);
                fired.add(intent.getAction());
            }
        }
        // Runs whatever the receivers posted to the main looper before the actions are returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fired;
    }

    /** Delivers a broadcast to the manifest receivers whose filters take it (Robolectric registers none of them). */
    public void deliver(Intent intent) throws Exception {
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            // Each delivery builds a new receiver instance with its no-arg constructor and calls
            // it on the app context; the receivers are the manifest entries that
            // queryBroadcastReceivers matches.
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        }
    }

    /** The pending alarm whose broadcast has this action, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // Returns the first match in the scheduled list; when several alarms share an action, only
        // the first is returned.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    public JobInfo job(int id) {
        // Null when no job with this id is pending.
        return app.getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** Runs a pending job in its service, as JobScheduler would once its constraints are met. */
    public JobService runJob(int id) throws Exception {
        JobInfo job = job(id);
        Class<? extends JobService> type = Class.forName(job.getService().getClassName()).asSubclass(JobService.class);
        // create() runs the service's onCreate before onStartJob, as for a service the system
        // starts.
        JobService service = Robolectric.buildService(type).create().get();
        // Passes the job's own extras, with an empty transient-extras bundle and the remaining
        // parameters null or false.
        service.onStartJob(new JobParameters(null, null, id, job.getExtras(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        return service;
    }

    public boolean finished(JobService service) {
        // True once the service has called jobFinished.
        return shadowOf(service).getIsJobFinished();
    }

    /** Idles the main looper until the condition holds (15 s at most, else fails). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Up to 300 rounds of idling plus a 50 ms sleep; the condition is checked once more after
        // the loop, so one that turns true in the last round still passes.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }

    /** Idles the main looper for three seconds, while the SDK's threads finish what they were handed. */
    public static void settle() throws InterruptedException {
        // A fixed wait with no condition: 30 rounds of idling and a 100 ms sleep.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** Waits for the SDK's broadcast of this action and extra and returns the extra (the latest one). */
    @SuppressWarnings("unchecked")
    public static <T> T awaitBroadcast(Application app, String action, String extra) throws Exception {
        // A one-element array, so the lambda can store the extra it finds.
        Object[] found = {null};
        await(() -> {
            // a copy: the SDK's threads keep sending broadcasts while this reads them
            for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
                if (action.equals(intent.getAction()) && intent.hasExtra(extra)) {
                    // Later matches overwrite earlier ones, so the newest broadcast's extra is
                    // returned; a null extra value counts as not yet found.
                    found[0] = intent.getSerializableExtra(extra);
                }
            }
            return found[0] != null;
        });
        // Unchecked cast: a wrong T shows up as a ClassCastException where the caller uses the
        // result.
        return (T) found[0];
    }

    /** Starts the stand-in server again on its former port (after server.stop()). */
    public void restartServer() throws Exception {
        // Takes the digits after the last colon of the URL, so the URL must end with its port; a
        // URL ending in ":41234" restarts the server on port 41234.
        server = SdkServer.start(Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1)));
    }

    public void stop() {
        // Stops the server; call this once per host when the test ends.
        server.stop();
    }
}
