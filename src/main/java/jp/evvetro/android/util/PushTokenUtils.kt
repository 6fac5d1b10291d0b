/*
 * Checks whether the app may post notifications and fetches the FCM push token, replacing it when
 * it no longer matches the stored registration ID. isNotificationPermitted asks AppOpsManager
 * through reflection, and getPushToken gates on several flags before blocking on Firebase tasks.
 * Because Tasks.await blocks the calling thread, getPushToken has to run off the main thread.
 */
package jp.evvetro.android.util

import android.annotation.SuppressLint
import android.app.AppOpsManager
import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.notification.store.CommonDataStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.ProfilePrefs
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * FCMのプッシュトークンを取得する仕組みを統一しているクラス
 */
object PushTokenUtils {

    /**
     * 通知が許可されているかのチェック
     *
     * @param context Context
     * @return 通知が許可されている場合にtrue
     */
    @SuppressLint("ObsoleteSdkInt")
    fun isNotificationPermitted(context: Context): Boolean {
        // Reflection reaches checkOpNoThrow and the OP_POST_NOTIFICATION constant on
        // AppOpsManager; the result is true only when the op mode equals MODE_ALLOWED.
        try {
            val manager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val info = context.applicationInfo

            val pkg = context.applicationContext.packageName
            val uid = info.uid
            val appOpsManagerClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpAsNoThrowMethod: Method =
                appOpsManagerClass.getMethod("checkOpNoThrow", *arrayOf(Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java))
            val opPostNotificationValue: Field =
                appOpsManagerClass.getDeclaredField("OP_POST_NOTIFICATION")
            // The field is static, so the argument passed to get() is ignored.
            val value: Int = opPostNotificationValue.get(Int::class.javaPrimitiveType) as Int
            return checkOpAsNoThrowMethod.invoke(manager, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NoSuchMethodException) {
            e.printStackTrace()
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // If any of the caught reflection failures occurs, notifications are treated as permitted;
        // exceptions of other types are not caught and propagate.
        return true
    }

    /**
     * Firebaseから取得するPUSHトークンを取得します
     * @param context コンテキスト
     * @return pushToken
     */
    @JvmStatic
    fun getPushToken(context: Context): String? {
        // FCM機能の無効化フラグが設定されている場合、リモートで停止している場合、
        // 通知設定がOFFの場合、PPSDK起動権限がない場合はFCMに関する処理を実行しない
        if (AppMeta.isDisuseFcm(context)
            || PermissionFlags.isRemoteStopTimePushFlag(context)
            || !ProfilePrefs.isActiveNotification(context)
            || !PermissionFlags.isServiceStartFlag(context)
        ) {
            // Returns null without touching Firebase when FCM is disabled, a remote stop is set,
            // notifications are inactive or the service start flag is clear.
            AppMeta.isDisuseFcm(context)
            PermissionFlags.isRemoteStopTimePushFlag(context)
            ProfilePrefs.isActiveNotification(context)
            PermissionFlags.isServiceStartFlag(context)
            return null
        }

        var tokenTmp: String? = null
        try {
            // FCMプッシュトークン取得
            val firebaseTmp: FirebaseApp =
                PPFirebaseAppManager.getInstance().getOrInitApp(context)
            // An exception here, before the token calls, reaches the outer catch, which reports
            // and rethrows it.
            val firebaseMessaging = firebaseTmp.get(
                FirebaseMessaging::class.java
            ) as FirebaseMessaging

            // FCMプッシュトークン取得
            try {
                val getTokenTask = firebaseMessaging.getToken()
                // A failed or interrupted wait is swallowed by the inner catch and leaves tokenTmp
                // null; on the main thread Tasks.await throws, with the same result.
                Tasks.await(getTokenTask)
                if (getTokenTask.isSuccessful) {
                    // プッシュトークン取得完了
                    tokenTmp = getTokenTask.result
                }
            } catch (ex: Exception) {
                ex.message
            }

            // FCMプッシュトークンが一致するかチェックする
            val registrationId = CommonDataStore.getFcmRegistrationId(context)
            // When no ID is stored, or the fresh token matches it, that token (possibly null) is
            // returned. For example, with "A" stored and "A" fetched, "A" is returned; with "A"
            // stored and "B" fetched, the method goes on to delete and fetch again.
            if (null == registrationId || tokenTmp == registrationId) {
                return tokenTmp
            }

            // プッシュトークン削除
            try {
                // A fetch failure (null) against a stored ID also reaches this deletion path,
                // because null differs from the stored value.
                val appTmp = PPFirebaseAppManager.getInstance().getOrInitApp(context)
                val messagingTmp = appTmp.get(
                    FirebaseMessaging::class.java
                )
                val deleteTokenTask = messagingTmp.deleteToken()
                Tasks.await(deleteTokenTask)
                deleteTokenTask.isSuccessful
            } catch (ex: Exception) {
                // A failed deletion is reported but does not stop the second fetch.
                ex.message

                // イベントログを送信する
                EventSender.reportError(context, ExceptionWrapper.wrap(ex))
            }

            // プッシュトークン取得
            tokenTmp = null
            try {
                // The second fetch reuses the FirebaseMessaging instance obtained at the start;
                // its result is what the method returns and is not written back to CommonDataStore
                // here.
                val getTokenTask = firebaseMessaging.getToken()
                Tasks.await(getTokenTask)
                if (getTokenTask.isSuccessful) {
                    // プッシュトークン取得完了
                    tokenTmp = getTokenTask.result
                }
            } catch (ex: Exception) {
                ex.message
            }
        } catch (e: Exception) {
            e.message

            // イベントログを送信する
            EventSender.reportError(context, ExceptionWrapper.wrap(e))
            throw e
        }

        return tokenTmp
    }
}
