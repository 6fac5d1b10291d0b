/*
 * Drives periodic location-history sending and starts or stops PPLogger. checkPeriodic initializes
 * EventSender and compares the current time with the location-log creation time stored in
 * LogDataStore. Once the configured interval minus a fixed margin has passed, it stores a new
 * creation time and sends the history. The two stop paths differ: stopLogger calls PPLogger
 * directly, while stopLoggerReflectively looks classes up by name and also clears a logger start
 * flag on the push manager.
 */
package jp.evvetro.android.control;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.LogDataStore;

public final class LoggerController {
    public static final Companion Companion = new Companion((byte) 0);
    private static final LoggerController INSTANCE = new LoggerController();

    // Private constructor for singleton instantiation
    private LoggerController() {
    }

    // Provides access to the singleton instance of LoggerController
    public static final LoggerController getInstance() {
        return INSTANCE;
    }

    // Check and update location logs and send event data as needed
    public static void checkPeriodic(Context context) {
        EventSender sender = EventSender.INSTANCE;
        EventSender.initialize(context);

        // Calculate time difference since last log creation
        DateUtils2 dateUtils2 = DateUtils2.INSTANCE;
        long durationTime = DateUtils2.getTimeMillis(new Date());
        LogDataStore logDataStore = LogDataStore.INSTANCE;
        long createdTime = LogDataStore.INSTANCE.getLocationLogCreated(context);
        long diffTime = durationTime - createdTime;

        // If interval elapsed or clock adjusted backwards, update log created time and send
        AppConfigPrefs appConfigPrefs = AppConfigPrefs.INSTANCE;
        // Subtracting 300000 makes sending start early. With an interval of 3600000 the threshold
        // becomes 3300000, so a diffTime of 3400000 sends and 3200000 does not.
        long sendLogInterval = AppConfigPrefs.getSendLogInterval(context) - 300000L;
        if (diffTime >= sendLogInterval || diffTime < 0) {
            DateUtils2 dateUtils2a = DateUtils2.INSTANCE;
            createdTime = DateUtils2.getTimeMillis(new Date());
            LogDataStore logDataStore2 = LogDataStore.INSTANCE;
            // The new creation time is stored before sendLocationHistory runs, so if the send
            // throws, the next check still waits a full interval.
            LogDataStore.INSTANCE.setLocationLogCreated(context, createdTime);
            sender.sendLocationHistory(context);
        }
    }

    // Start PPLogger instance if available
    public static void startLogger(Context context) {
        try {
            PPLogger.Companion companion = PPLogger.Companion;
            PPLogger logger = PPLogger.Companion.getInstance(context);
            logger.start();
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught; any other exception from getInstance or start
            // reaches the caller.
            e.getLocalizedMessage();
        }
    }

    // Stop the logger dynamically via reflection and update flags
    public static void stopLoggerReflectively(Context context) {
        try {
            Class<?> loggerClass = Class.forName("jp.pplogger.android.PPLogger");
            Method methodGetLogger = loggerClass.getDeclaredMethod("getLogger", Context.class);
            // setAccessible lets getLogger be invoked even if it is not public. It is invoked with
            // a null receiver, so it must be static.
            methodGetLogger.setAccessible(true);

            Object loggerInstance = methodGetLogger.invoke(null, context);

            // stop is looked up with getMethod, so it must be public and may be inherited.
            Method methodStop = loggerClass.getMethod("stop", new Class[0]);
            methodStop.invoke(loggerInstance);

            Class<?> pushManagerClass = Class.forName("jp.pp.android.push.PPPushManager");
            Method methodSetFlag = pushManagerClass.getMethod("setPPLoggerStartFlag", Context.class, Boolean.TYPE);
            // If any earlier step throws, this flag update is skipped, so the push manager flag
            // only changes after the logger was stopped.
            methodSetFlag.invoke(null, context, false);

        } catch (ClassNotFoundException e) {
            e.getMessage();
        } catch (NoSuchMethodException e2) {
            e2.getMessage();
        } catch (IllegalAccessException e3) {
            e3.getMessage();
        } catch (IllegalArgumentException e4) {
            e4.getMessage();
        } catch (InvocationTargetException e5) {
            e5.getMessage();
        } catch (Exception e6) {
            // Exceptions thrown inside getLogger, stop or setPPLoggerStartFlag arrive wrapped in
            // InvocationTargetException and are dropped above. Only other exceptions reach this
            // report.
            EventSender.reportError(context, ExceptionWrapper.wrap(e6));
        }
    }

    // Stop PPLogger safely and handle exceptions
    public static void stopLogger(Context context) {
        try {
            PPLogger.Companion companion = PPLogger.Companion;
            PPLogger logger = PPLogger.Companion.getInstance(context);
            logger.stop();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    // Companion class
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte defaultConstructorMarker) {
            this();
        }
    }
}
