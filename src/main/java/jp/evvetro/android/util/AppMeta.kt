package jp.evvetro.android.util

import android.content.Context
import android.content.pm.PackageManager

/**
 * AppMeta
 *
 * アプリのメタ情報を管理するクラス
 *     AndroidManifest.xmlに設定されている動作フラグを保持し、各種処理の動作変更に使用する。
 *
 */

object AppMeta {

    /**
     * Keys are meta-data names. Values are Boolean, except PP_MAX_COUNT_TRY_SEND_CONVERSION, which
     * is Int.
     */
    @JvmField
    var metaCache : HashMap<String, Any>? = null

    /**
     * Loads the manifest meta-data once into metaCache. Later calls return at once while the map
     * is non-null.
     */
    fun initialize(context: Context) {
        if (metaCache != null) {
            return
        }

        try {
            MemoryLogger.logMemoryUsage("[PPAppMeta]" + "[initializeMeta]")

            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // With no meta-data, metaCache stays null, so every later call reads the manifest
            // again.
            if (appInfo.metaData == null) {
                return
            }

            // The map is assigned before it is filled. An exception after this point keeps a
            // partly filled map, and it is not reloaded.
            metaCache = HashMap()

            // boolean:アプリのメタ情報を取得する
            val metaPPBoolKeys = arrayOf(
                "PP_SANDBOX",
                "PP_DISUSE_FCM_FLAG",
                "PP_S3_AUTH_DISUSE_FLAG",
                "PP_SDK_DEVELOP_FLAG",
                "PP_DISUSE_LOGGER_FLAG",

                "PP_CONVERSION_SANDBOX",
                "PP_CUSTOM_OPEN_NOTIFICATION",
                "PP_CUSTOM_PUSH_NOTIFICATION",
                "PP_DEBUG_ERROR_CAUSE_NOTIFICATION",
                "PP_DEBUG_GEO_AREA_KEY",
                "PP_DEBUG_SEND_LOG_HISTORY_KEY",
                "PP_NO_STORAGE_PERMISSION_FLAG")
            // Bundle.getBoolean gives false for an absent key, so every listed key is always
            // stored, as false unless the manifest declares it.
            for (key in metaPPBoolKeys) {
                metaCache!![key] = appInfo.metaData.getBoolean(key)
            }

            // int：アプリのメタ情報を取得する
            if (appInfo.metaData.containsKey("PP_MAX_COUNT_TRY_SEND_CONVERSION")) {
                // The int entry is stored only when the manifest declares it, so readers must
                // handle its absence.
                metaCache!!["PP_MAX_COUNT_TRY_SEND_CONVERSION"] = appInfo.metaData.getInt("PP_MAX_COUNT_TRY_SEND_CONVERSION")
            }

            MemoryLogger.logMemoryUsage("[PPAppMeta]" + "[initializeMeta] 問題箇所の処理前.")
            metaCache!!.toString()
            MemoryLogger.logMemoryUsage("[PPAppMeta]" + "[initializeMeta] 問題箇所の処理後.")

        } catch (e: PackageManager.NameNotFoundException) {
            e.message
        } catch (e: NullPointerException) {
            e.message
        } catch (e: Exception) {
            e.message
        }
    }

    fun isSandbox(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        // This is false whenever metaCache is null, that is, when the manifest had no meta-data or
        // the lookup failed.
        return if (metaCache != null && metaCache!!.containsKey("PP_SANDBOX")) {
            metaCache!!["PP_SANDBOX"] as Boolean
        } else {
            false
        }
    }

    fun isDisuseFcm(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_DISUSE_FCM_FLAG")) {
            metaCache!!["PP_DISUSE_FCM_FLAG"] as Boolean
        } else {
            false
        }
    }

    fun isS3AuthDisuse(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_S3_AUTH_DISUSE_FLAG")) {
            metaCache!!["PP_S3_AUTH_DISUSE_FLAG"] as Boolean
        } else {
            false
        }
    }

    @JvmStatic
    fun isSdkDevelop(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_SDK_DEVELOP_FLAG")) {
            metaCache!!["PP_SDK_DEVELOP_FLAG"] as Boolean
        } else {
            false
        }
    }

    fun isCustomOpenNotification(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_CUSTOM_OPEN_NOTIFICATION")) {
            metaCache!!["PP_CUSTOM_OPEN_NOTIFICATION"] as Boolean
        } else {
            false
        }
    }

    @JvmStatic
    fun isDebugGeoArea(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_DEBUG_GEO_AREA_KEY")) {
            metaCache!!["PP_DEBUG_GEO_AREA_KEY"] as Boolean
        } else {
            false
        }
    }

    fun isDebugSendLogHistory(ctx: Context): Boolean {
        AppMeta.initialize(ctx)

        return if (metaCache != null && metaCache!!.containsKey("PP_DEBUG_SEND_LOG_HISTORY_KEY")) {
            metaCache!!["PP_DEBUG_SEND_LOG_HISTORY_KEY"] as Boolean
        } else {
            false
        }
    }
}
