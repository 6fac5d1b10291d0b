/*
 * Restarts the logger after system events and drives the periodic job check. Every broadcast first
 * needs the "logger_enable" system value from PPLoggerCfgManager; if reading it throws, the error
 * is reported through EventSender and the receiver returns. Boot, package replacement, time set
 * and timezone change schedule a restart through PPLoggerReceiverControl two minutes later, while
 * the logger's own action hands the work to PendingJobChecker on a new thread.
 */
package jp.evvetro.android.logger;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;

import java.util.Calendar;
import java.util.Locale;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;

public final class PPLoggerReceiver extends BroadcastReceiver {
    public static final Companion Companion = new Companion((byte) 0);
    /** 待ち時間-再送していないデータを送信(msec) */

    private static final long NEXT_DO_DELAY_TIME = 20000;

    /** 待ち時間-Task再開(msec) */
    private static final long TASK_RESTART_DELAY_TIME = 120000;

    @Override
    public void onReceive(@NotNull Context context, @NotNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // Logger有効チェック
        boolean isLoggerEnable = false;
        try {
            // A null pointer failure and any other exception are each reported and end the
            // broadcast; if reporting itself throws, that is caught as well, so nothing from these
            // steps escapes onReceive.
            isLoggerEnable = PPLoggerCfgManager.Companion.getInstance(context).getSysValue("logger_enable");
        } catch (@NotNull NullPointerException e1) {
            try {
                EventSender.reportError(context, ExceptionWrapper.wrap(e1));
                return;
            } catch (@NotNull Exception e2) {
                e2.getMessage();
                return;
            }
        } catch (@NotNull Exception e3) {
            try {
                EventSender.reportError(context, ExceptionWrapper.wrap(e3));
                return;
            } catch (@NotNull Exception e4) {
                e4.getMessage();
                return;
            }
        }
        if (!isLoggerEnable) {
            return;
        }

        try {
            if (Intrinsics.areEqual("android.intent.action.BOOT_COMPLETED", intent.getAction()) ||
                    Intrinsics.areEqual("android.intent.action.MY_PACKAGE_REPLACED", intent.getAction()) ||
                    Intrinsics.areEqual("android.intent.action.TIME_SET", intent.getAction()) ||
                    Intrinsics.areEqual("android.intent.action.TIMEZONE_CHANGED", intent.getAction())) {
                // 端末起動時およびアプリアップデート時・時刻変更・タイムゾーン変更
                // アプリ再開動作を実施します。
                StringBuilder message = new StringBuilder("[PPLoggerReceiver][onReceive] action:");
                String action = intent.getAction();
                // The action already matched one of the four strings above, so it is not null
                // here.
                if (action == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                String message2 = message.append(action).toString();
                Intrinsics.checkNotNullParameter(message2, "message");

                // getTimeInMillis is epoch milliseconds, so the locale does not change the trigger
                // time; a boot handled at time T asks for the restart at T + 120000, two minutes
                // later.
                Calendar now = Calendar.getInstance(Locale.ENGLISH);

                // タスクを指定時間後に登録
                PPLoggerReceiverControl.sendIntent(context, now.getTimeInMillis() + TASK_RESTART_DELAY_TIME);
                return;
            }

            if (Intrinsics.areEqual("jp.evvetro.android.logger.action.PP_LOGGER_ACTION", intent.getAction())) {
                // The check runs on its own thread so onReceive can return at once; actions other
                // than the five handled here are ignored.
                Thread t = new Thread(new PendingJobChecker(intent, context));
                t.start();
            }
        } catch (Exception e5) {
            e5.getMessage();
        }
        return;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
