/*
 * Holds the SDK's authoring-API credentials and resolves a persistent device UUID, behind one
 * process-wide instance guarded by the shared lock. Each credential getter returns the in-memory
 * field when set and otherwise reads the matching key from CommonDataStore. The device UUID is
 * resolved in init: a valid UUID already in CommonDataStore wins, then a valid one in a
 * per-package text file on external storage, else a new random UUID. Whichever is chosen is
 * written back to the other store(s), so both copies agree afterward. getDeviceId reruns that
 * resolution whenever the cached id is null.
 */
package jp.evvetro.android.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import java.util.UUID
import jp.evvetro.android.notification.store.CommonDataStore
import jp.evvetro.android.util.LocalFileStore
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.validation.Validator
import jp.evvetro.android.validation.result.ValidationResult

class PPSDKConfig private constructor(
        /**
         * SDK内部で使用する Application Context
         */
        @JvmField var context: Context) {
    /**
     * オーサリングAPIアプリキー
     */
    @JvmField
    var appAuthKey: String? = null

    /**
     * オーサリングAPI AccessKeyId
     */
    @JvmField
    var accessKeyId: String? = null

    /**
     * オーサリングAPI SessionToken
     */
    @JvmField
    var sessionToken: String? = null

    /**
     * オーサリングAPI SecretAccessKey
     */
    @JvmField
    var secretAccessKey: String? = null

    /**
     * オーサリングAPI Expiration
     */
    @JvmField
    var expiration: String? = null

    /**
     * Device UUID
     */
    private var deviceId: String? = null

    /**
     * Runs the UUID resolution during construction, so deviceId is normally set before getInstance
     * returns.
     */
    init {

        init()
    }

    /**
     * UUID を外部ファイルに書き込みます。
     *
     * @param uuid 書き込む UUID
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun writeToFile(uuid: String) {
        // The file is written only when both the write and the read external-storage permissions
        // are held; otherwise the call does nothing.
        val manifestWrite = SystemInfo.hasPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (manifestWrite && SystemInfo.hasPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val dirPath = LocalFileStore.getExternalDirPath("/EvveTro/")
            if (TextUtils.isEmpty(dirPath)) {
                return
            }

            // The name is the app package plus a fixed suffix, e.g. package "com.sample.app" gives
            // "com.sample.app_ppsdk.txt", so each host app keeps its own file in the shared
            // directory.
            val fileName = SystemInfo.getAppPackageName(context) + "_ppsdk.txt"
            LocalFileStore.writeLine(fileName, dirPath!!, uuid, false)
        }
    }

    /**
     * UUID を外部ファイルから取得します。
     *
     * @return UUID が取得できない場合は null を返却します。
     */
    @SuppressLint("ObsoleteSdkInt")
    private fun readFromFile(): String? {
        val manifestWrite = SystemInfo.hasPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (manifestWrite && SystemInfo.hasPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
            val dirPath = LocalFileStore.getExternalDirPath("/EvveTro/")
            if (TextUtils.isEmpty(dirPath)) {
                return null
            }

            val fileName = SystemInfo.getAppPackageName(context) + "_ppsdk.txt"
            val lines = LocalFileStore.readLines(fileName, dirPath!!)
            // Only the first line is used; a missing file, an empty list or an empty first line
            // all give null.
            return if (lines == null || lines.isEmpty() || TextUtils.isEmpty(lines[0])) {
                null
            } else lines[0]
        }

        return null
    }

    /**
     * オーサリングAPIアプリキーを取得します。
     *
     * @return オーサリングAPIアプリキー。取得できない場合は null を返却します。
     */
    fun getAppAuthKey(): String? {
        synchronized(lock) {
            // An in-memory value set on the field takes precedence; the persisted value is only
            // consulted while the field is null.
            return appAuthKey ?: CommonDataStore.getCommonData(context, "app_auth_key")
        }
    }

    /**
     * オーサリングAPI AccessKeyId を取得します。
     *
     * @return オーサリングAPIAccessKeyが取得できない場合は null を返却します。
     */
    fun getAccessKeyId(): String? {
        synchronized(lock) {
            return accessKeyId ?: CommonDataStore.getCommonData(context, "access_key_id")
        }
    }

    /**
     * オーサリングAPI SessionToken を取得します。
     *
     * @return オーサリングAPISessionToken が取得できない場合は null を返却します。
     */
    fun getSessionToken(): String? {
        synchronized(lock) {
            return sessionToken ?: CommonDataStore.getCommonData(context, "session_token")
        }
    }

    /**
     * オーサリングAPI SecretAccessKey を取得します。
     *
     * @return オーサリングAPISecretAccessKey が取得できない場合は null を返却します。
     */
    fun getSecretAccessKey(): String? {
        synchronized(lock) {
            return secretAccessKey ?: CommonDataStore.getCommonData(context, "secret_access_key")
        }
    }

    /**
     * オーサリングAPI Expiration を取得します。
     *
     * @return オーサリングAPIExpiration が取得できない場合は null を返却します。
     */
    fun getExpiration(): String? {
        synchronized(lock) {
            return expiration ?: CommonDataStore.getCommonData(context, "expiration")
        }
    }

    /**
     * Device UUID を取得します。
     *
     * @return Device UUID が取得できない場合は null を返却します。
     */
    fun getDeviceId(): String? {
        synchronized(lock) {
            // Retries the full resolution when no id is held, which can also regenerate and
            // persist a new UUID.
            if (this.deviceId == null) {
                init()
            }
            return this.deviceId

        }
    }

    /**
     * 保存済み・外部ファイルの UUID を検証して Device UUID を決定します。どちらも無い場合は生成して保存します。
     */
    private fun init() {
        // One ValidationResult is shared by both validation calls below.
        val vr = ValidationResult()
        val validator = Validator()

        var uuid: String? = null
        // An exception from the store read or the check is printed and resolution continues with
        // uuid as it stood when the exception was thrown.
        try {
            uuid = CommonDataStore.getUuid(context)
            // バリデーションチェック
            if (uuid == null || !Validator.validate(context, vr, uuid)) {
                uuid = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        var extUuid: String? = readFromFile()
        // バリデーションチェック
        if (extUuid == null || !Validator.validate(context, vr, extUuid)) {
            extUuid = null
        }
        // The stored UUID wins over the external file; choosing it rewrites the file, choosing the
        // file copies it into the store, and generating a new one writes both.
        if (!TextUtils.isEmpty(uuid)) {
            deviceId = uuid
            writeToFile(uuid!!)
        } else if (!TextUtils.isEmpty(extUuid)) {
            deviceId = extUuid
            CommonDataStore.setUuid(context, extUuid!!)
        } else {
            val generateUuid = generateUuid()
            deviceId = generateUuid
            writeToFile(generateUuid)
            CommonDataStore.setUuid(context, generateUuid)
        }
    }

    companion object {
        /**
         * シングルトンインスタンス。未設定の場合は null です。
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: PPSDKConfig? = null
        /**
         * Parsed once when the companion is initialized; getDefaultValue returns this same Integer
         * every time.
         */
        private val defaultValue = Integer.valueOf("12700")
        @JvmField
        val lock = Any()

        /**
         * シングルトンインスタンスを取得します。
         *
         * @param context [Context]
         * @return [PPSDKConfig]
         */
        fun getInstance(context: Context): PPSDKConfig {
            synchronized(lock) {
                if (this.instance == null) {
                    instance = PPSDKConfig(context.applicationContext)
                } else {
                    // Later callers replace the held context with their own application context
                    // instead of creating a new instance.
                    this.instance!!.context = context.applicationContext
                }

                return this.instance!!

            }
        }

        /**
         * SDKのバージョン値を返します。
         */
        @JvmStatic
        fun getDefaultValue(): Int {
            return defaultValue
        }

        /**
         * ランダムに UUID を生成します。
         *
         * @return 生成した UUID の文字列
         */
        private fun generateUuid(): String {
            // Produces the standard 36-character hyphenated form of a random UUID.
            return UUID.randomUUID().toString()
        }
    }
}
