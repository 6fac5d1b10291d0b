/*
 * Builds and shows local push notifications and broadcasts notification events inside the app's
 * own package. showNotification drops data that lacks a title or message, then does its work on
 * the notification handler thread under a wake lock. There it checks the tag, logs the notice in
 * development builds, posts the notification unless custom push handling is set in the app
 * metadata, broadcasts the event through sendNoticeAction and sends an impression.
 * buildNotification fills the NotificationCompat builder and picks icons through hasDrawable. The
 * channel id it sets on Android 8.0 and later must match the channel that showNotification creates
 * before notifying.
 */
package jp.evvetro.android.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import java.util.UUID
import jp.evvetro.android.PPSettingsManager
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.tasks.HandlerThreads
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.DateUtils2
import jp.evvetro.android.util.PhoneNumberValidator
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.util.WakeLockManager
import jp.evvetro.android.notification.store.PrefsHelper
import jp.evvetro.android.notification.store.ProfilePrefs
import androidx.core.app.NotificationCompat

object NotificationHelper{
    
    /**
     * When isSdkDevelop is true, the title gets a "(PP2)" prefix, and pushData.title must then be
     * non-null because of the !! operator.
     */
    @JvmStatic
    fun buildNotification(context: Context, pendingIntent: PendingIntent, pushData: NotificationData): Notification {
        
        // The single-argument builder sets no channel id, so one is set below on Android 8.0 and
        // later.
        @Suppress("DEPRECATION")
        val mBuilder = NotificationCompat.Builder(context)
        mBuilder.setTicker(pushData.title)
        mBuilder.setContentTitle(if (AppMeta.isSdkDevelop(context)) "(PP2)" + pushData.title!! else pushData.title)
        mBuilder.setContentText(pushData.message)
        val sdkVersion = Build.VERSION.SDK_INT
        mBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        mBuilder.setContentIntent(pendingIntent)

        var smallIconId = ProfilePrefs.getPrefs(context).getInt(ProfilePrefs.PrefKey.PP_NOTIFICATION_SMALL_ICON.name, 0)
        // A stored small icon id that resolves to no drawable, including the default 0, falls back
        // to the app icon, while an unresolved large icon is simply left out.
        if (!hasDrawable(context, smallIconId))
            smallIconId = SystemInfo.getAppIconResId(context)
        mBuilder.setSmallIcon(smallIconId)

        val largeIconId = ProfilePrefs.getPrefs(context).getInt(ProfilePrefs.PrefKey.PP_NOTIFICATION_LARGE_ICON.name, 0)
        if (hasDrawable(context, largeIconId))
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, largeIconId))

        mBuilder.setAutoCancel(true)
        if (sdkVersion >= Build.VERSION_CODES.O) {
            val channel = "jp.evvetro.android.NotificationChannelId"
            mBuilder.setChannelId(channel)
        }

        return mBuilder.build()
    }

    
    /**
     * setPackage limits the broadcast to this app's package. The start date, end date and extra
     * data are added only when non-null, so receivers find them absent rather than null.
     */
    @JvmStatic
    fun sendNoticeAction(context: Context, actionType: String, noticeId: String, title: String?, message: String?, url: String?, startDate: String?, endDate: String?, extraData: String?) {
        val intent = Intent("jp.evvetro.android.notification.PP_NOTIFICATION_ACTION")
        val pkgName = context.packageName
        intent.setPackage(pkgName)
        intent.putExtra("notification_action_type", actionType)
        intent.putExtra("notification_id", noticeId)
        intent.putExtra("notification_title", title)
        intent.putExtra("notification_message", message)
        intent.putExtra("notification_url", url)

        if (startDate != null) {
            intent.putExtra("notification_start_date", startDate)
        }
        if (endDate != null) {
            intent.putExtra("notification_end_date", endDate)
        }
        if (extraData != null) {
            intent.putExtra("notification_extra_data", extraData)
        }
        context.sendBroadcast(intent)
    }

    @SuppressLint("UnspecifiedImmutableFlag", "InlinedApi")
    @JvmStatic
    fun showNotification(context: Context, data: NotificationData?, appId: String?, token: String?, reqType: String?) {
        if (data == null) {
            return
        }
        // Data missing a title or a message is dropped before any thread work or wake lock.
        if (TextUtils.isEmpty(data.title) || TextUtils.isEmpty(data.message)) {
            return
        }

        val r = Runnable {
            var wakeId: PowerManager.WakeLock? = null
            try {
                // The wake lock is held while the runnable works and is released in finally on
                // every path, including the early returns.
                wakeId = WakeLockManager.acquireWakeLock(context, NotificationHelper::class.java)
                if (!PhoneNumberValidator.isValidPhoneNumber(data.tag)) {
                    return@Runnable
                }

                // The tag must pass the phone number check and parse as a Long. Otherwise the
                // runnable returns without notifying, broadcasting or sending an impression.
                val receiverId = data.tag.toLongOrNull() ?: return@Runnable

                // 開発用ビルドでは表示内容をSharedPreferencesに追記
                if (AppMeta.isSdkDevelop(context)) {
                    val dt = DateUtils2.formatMillis(System.currentTimeMillis(),"yyyy/MM/dd HH:mm:ss.SSS")
                    var log = "【(PP) 表示時刻】 $dt\n"
                    log += "noticeId:${data.tag}\n"
                    log += "title:${data.title}\n"
                    log += "message:${data.message}\n"
                    log += "url:${data.imageUrl}\n\n"
                    // New entries go after the existing log, which starts as an empty string when
                    // none is stored.
                    val lxxx = PrefsHelper.getPrefString(context, "dummy_pref_data", "dummy_notify_log") ?: ""
                    log = lxxx + log
                    PrefsHelper.setPrefString(context, "dummy_pref_data", "dummy_notify_log", log)
                }

                AppMeta.initialize(context)
                val metaCache = AppMeta.metaCache
                val notificationValue = if (metaCache != null && metaCache.containsKey("PP_CUSTOM_PUSH_NOTIFICATION")) {
                    // A metadata value that is not a Boolean throws here, and the catch below then
                    // ends the runnable, so the broadcast and impression are skipped too.
                    metaCache["PP_CUSTOM_PUSH_NOTIFICATION"] as Boolean
                } else {
                    false
                }
                // When custom push is true, no notification is posted, but the broadcast and
                // impression below still run.
                if (!notificationValue) {
                    val pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // PP_NOTICE_CLICK を受け取る Activity を起動。
                        val clickBroadIntent = Intent("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK")
                        clickBroadIntent.putExtra("notification_action_id", UUID.randomUUID().toString())
                        clickBroadIntent.putExtra("notification_receiver", receiverId)
                        clickBroadIntent.putExtra("notification_url", data.imageUrl)
                        clickBroadIntent.putExtra("notification_title", data.title)
                        clickBroadIntent.putExtra("notification_message", data.message)
                        // On Android 12 and later, the click opens an Activity through an
                        // immutable one-shot PendingIntent, while earlier versions start
                        // PPNotificationService. In both cases, receiverId truncated to Int is the
                        // request code.
                        PendingIntent.getActivity(context, receiverId.toInt(), clickBroadIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE)
                    } else {
                        val clickServiceIntent = Intent(context.applicationContext, PPNotificationService::class.java)
                        clickServiceIntent.putExtra("notification_receiver", receiverId)
                        clickServiceIntent.putExtra("notification_url", data.imageUrl)
                        clickServiceIntent.putExtra("notification_title", data.title)
                        clickServiceIntent.putExtra("notification_message", data.message)
                        PendingIntent.getService(context, receiverId.toInt(), clickServiceIntent, PendingIntent.FLAG_ONE_SHOT)
                    }

                    val nofication = buildNotification(context, pendingIntent, data)
                    val mNotificationManager = context
                        .getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Android8.0対応の場合、NotificationChannelのセットが必須
                        val name = PPSettingsManager.getNotificationChannelName(context)
                        // Creating a channel whose id already exists only updates its name, so
                        // this call on every notification keeps the user's channel settings.
                        val channel = NotificationChannel(
                                "jp.evvetro.android.NotificationChannelId",
                                name,
                                NotificationManager.IMPORTANCE_DEFAULT
                        )
                        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        mNotificationManager.createNotificationChannel(channel)
                    }

                    // The notification id is receiverId as Int plus 777777, so 12 gives 777789,
                    // and a later notice with the same tag replaces this one.
                    mNotificationManager.notify(
                            receiverId.toInt() + 777777,
                            nofication)

                }

                // 受信通知をブロードキャスト
                sendNoticeAction(
                        context,
                        "PUSH_NOTIFICATION",
                        receiverId.toString(),
                        data.title,
                        data.message,
                        data.imageUrl,
                        data.iconUrl,
                        data.sound,
                        data.category
                )

                // インプレッションログの送信
                if (!data.silent) {
                    // Silent data goes through sendImpressionWithPersist instead of
                    // sendImpression, and both calls pass the source "local".
                    EventSender.sendImpression(context, data.tag, data.title, data.message, "local", appId, token, reqType)
                }
                else {
                    EventSender.sendImpressionWithPersist(context, data.tag, data.title, data.message, "local", appId, token, reqType)
                }
            } catch (e: Exception) {
                e.message
            } finally {
                WakeLockManager.releaseWakeLock(NotificationHelper::class.java, wakeId)
            }
        }

        HandlerThreads.setAppContext(context)
        // The work runs on the notification thread, so showNotification returns before anything is
        // shown.
        HandlerThreads.postNotificationThread(r)
    }

    
    /**
     * getDrawable throws for an id with no drawable, such as 0, and that exception maps to false.
     */
    private fun hasDrawable(context: Context, iconId: Int): Boolean {
        return try {
            context.resources.getDrawable(iconId, null)
            true
        } catch (e: Exception) {
            e.message
            false
        }

    }

}
