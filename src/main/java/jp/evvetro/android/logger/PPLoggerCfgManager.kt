/*
 * Keeps the logger's settings as string maps backed by ConfigStore, with defaults built from
 * AppConfigPrefs and VisitLogTypes. The "sys" and "cfg" maps live in companion fields, and a
 * "userdata" map is loaded only when first read. getInstance hands out one shared manager and
 * rebuilds it when ErrorLogPrefs reports a reset or the shared maps are not loaded yet. Getters
 * read the cfg or sys map and fall back to the defaults map; setters update the in-memory map and
 * then write the same string through ConfigStore, all while holding SYNC_OBJ. Booleans are stored
 * as VALUE_TRUE/VALUE_FALSE and numbers via toString.
 */
package jp.evvetro.android.logger

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import jp.evvetro.android.constants.VisitLogTypes
import jp.evvetro.android.logger.database.ConfigStore
import jp.evvetro.android.logger.storage.ErrorLogPrefs
import jp.evvetro.android.notification.store.AppConfigPrefs

/**
 * プリファレンス管理
 *
 */
class PPLoggerCfgManager private constructor(context: Context) {

    /**
     * Defaults built by loadDefaultCfg: a "true"/"false" entry per visit log type, the interval
     * values and area_update. Getters use it when the cfg or sys map lacks a key.
     */
    private var mDefaultCfgHash: HashMap<String, String>? = null
    /**
     * getInstance replaces this with each caller's context, so later ConfigStore calls use the
     * most recent one.
     */
    private var mContext: Context
    /**
     * Stays null until getUserData or getUserDataHash loads it. Until then setUserData writes only
     * to ConfigStore, and the later lazy load picks those writes up.
     */
    private var mUserdataHash: HashMap<String, String>? = null

    init {
        this.mContext = context
        this.updateHash()
    }

    /**
     * 雑多ハッシュマップをプリファレンスファイルから読み出
     */
    private fun updateHash() {
        this.mDefaultCfgHash = loadDefaultCfg(mContext)
        // These assignments replace the companion maps shared by every caller, not per-instance
        // copies.
        sSysHash = ConfigStore.loadConfig(this.mContext, TYPE_SYS)
        sCfgHash = ConfigStore.loadConfig(this.mContext, TYPE_CFG)
    }

    /**
     * 認証キーの設定値を取得
     *
     */
    fun getAppAuthKey(): String {
        synchronized(SYNC_OBJ) {
            // A stored cfg value wins over the default. If neither map has the key, the `!!` on
            // the return throws NullPointerException.
            var kwValue: String? = sCfgHash!![KEY_APP_AUTH_KEY]
            if (kwValue == null) {
                kwValue = mDefaultCfgHash!![KEY_APP_AUTH_KEY]
            }
            return kwValue!!
        }
    }

    /**
     * 広域更新モードの設定値を取得
     *
     *
     */
    fun getCfgAreaUpdate(): Boolean {
        synchronized(SYNC_OBJ) {
            var kwValue: String? = sCfgHash!![KEY_AREA_UPDATE]
            if (kwValue == null) {
                if (mDefaultCfgHash != null) {
                    kwValue = mDefaultCfgHash!![KEY_AREA_UPDATE]
                }
            }
            // Only the exact string "true" counts as enabled, so "TRUE" or "1" read as false. A
            // key missing from both maps also gives false.
            return if (kwValue != null) (VALUE_TRUE == kwValue) else false
        }
    }

    /**
     * インターバルの設定値を取得
     *
     */
    fun getCfgInterval(key: String): Int {
        synchronized(SYNC_OBJ) {
            var kwValue: String? = sCfgHash!![key]
            if (kwValue == null) {
                // The defaults map holds the DEFAULT_INTERVAL_HASH keys, so those intervals
                // resolve even when nothing was saved.
                kwValue = mDefaultCfgHash!![key]
            }
            if (kwValue != null) {
                try {
                    //前後のスペースを除去する
                    var nMojiret = kwValue.length - 1
                    // First i moves forward past characters with code 32 or below. Once a visible
                    // character is found, nMojiret moves back from the end the same way. For "  15
                    // ", i stops at 2 and nMojiret at 3, giving "15".
                    var nValFlg = false
                    var i = 0
                    while (i <= nMojiret) {
                        // The index depends on the phase: the front cursor i while scanning for
                        // the start, the back cursor nMojiret once the start is found.
                        val ch = kwValue[if (!nValFlg) i else nMojiret].toInt()
                        if (!nValFlg) {
                            if (32 < ch) {
                                nValFlg = true
                            } else {
                                i++
                            }
                        } else {
                            if (32 < ch) {
                                break
                            }
                            nMojiret--
                        }
                    }
                    // For an empty or all-blank string, i ends past nMojiret, so this yields ""
                    // and toInt throws; the catch then leads to the 0 below.
                    kwValue = kwValue.subSequence(i, nMojiret + 1).toString()
                    // A value that is not numeric or is outside the Int range is caught and ends
                    // as 0. A Long above Int.MAX_VALUE saved through setCfgInterval therefore
                    // reads back as 0.
                    return kwValue.toInt()
                } catch (e: Exception) {
                    e.message
                }
            }
            return 0
        }
    }

    /**
     * ポイントモードの設定値を取得
     *
     *
     */
    fun getCfgPointMode(): Boolean {
        synchronized(SYNC_OBJ) {
            var kwValue: String? = sCfgHash!![KEY_POINT_MODE]
            if (kwValue == null) {
                if (mDefaultCfgHash != null) {
                    kwValue = mDefaultCfgHash!![KEY_POINT_MODE]
                }
            }
            // Unlike area update, point mode counts as on when no value exists anywhere. Any
            // stored value other than "true" still gives false.
            return if (kwValue != null) (VALUE_TRUE == kwValue) else true
        }
    }

    /**
     * ロングタイプデータの設定値を取得
     *
     */
    fun getLongTypeValue(key: String): Long {
        synchronized(SYNC_OBJ) {
            var nRetVal: Long = 0
            // Only the cfg map is read, with no default fallback, so a missing key or an
            // unparsable value returns 0. It uses the same trimming as getCfgInterval.
            val kwValue: String? = sCfgHash!![key]
            if (kwValue != null) {
                try {
                    //前後のスペースを除去する
                    var nMojiret = kwValue.length - 1
                    var nValFlg = false
                    var i = 0
                    while (i <= nMojiret) {
                        val ch = kwValue[if (!nValFlg) i else nMojiret].toInt()
                        if (!nValFlg) {
                            if (32 < ch) {
                                nValFlg = true
                            } else {
                                i++
                            }
                        } else {
                            if (32 < ch) {
                                break
                            }
                            nMojiret--
                        }
                    }
                    val strval = kwValue.subSequence(i, nMojiret + 1).toString()
                    return strval.toLong()
                } catch (e: Exception) {
                    e.message
                }
            }
            return nRetVal
        }
    }

    /**
     * 雑多データの設定値を取得
     *
     */
    fun getSysValue(key: String): Boolean {

        synchronized(SYNC_OBJ) {
            // The sys map wins; otherwise the per-data-source "true"/"false" defaults apply. An
            // unknown key gives false.
            var kwValue: String? = sSysHash!![key]
            if (kwValue == null) {
                kwValue = mDefaultCfgHash!![key]
            }
            return VALUE_TRUE == kwValue
        }
    }


    /**
     * ユーザーデータの設定値を取得
     *
     */
    fun getUserData(key: String): String? {

        synchronized(SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = ConfigStore.loadConfig(this.mContext, TYPE_USERDATA)
            }
            return mUserdataHash!![key]
        }
    }

    /**
     * ユーザーデータの設定値を取得
     *
     */
    fun getUserDataHash(): HashMap<String, String>? {
        synchronized(SYNC_OBJ) {
            if (mUserdataHash == null) {
                mUserdataHash = ConfigStore.loadConfig(this.mContext, TYPE_USERDATA)
            }
            // The caller gets a copy, so changing it does not alter the cached map.
            return HashMap(mUserdataHash!!)
        }
    }

    /**
     * 認証キーの設定値を設定
     *
     */
    fun setAppAuthKey(appAuthKey: String) {

        synchronized(SYNC_OBJ) {
            // Memory and storage change under the same lock, so no reader sees one without the
            // other.
            sCfgHash!![KEY_APP_AUTH_KEY] = appAuthKey
            ConfigStore.saveConfig(mContext, TYPE_CFG, KEY_APP_AUTH_KEY, appAuthKey)
        }
    }

    /**
     * 広域更新モードの設定値を設定
     *
     */
    fun setCfgAreaUpdate(areaUpdate: Boolean) {

        synchronized(SYNC_OBJ) {
            val strVal = if (areaUpdate) VALUE_TRUE else VALUE_FALSE
            sCfgHash!![KEY_AREA_UPDATE] = strVal
            ConfigStore.saveConfig(this.mContext, TYPE_CFG, KEY_AREA_UPDATE, strVal)
        }
    }

    /**
     * インターバルの設定値を設定
     *
     */
    fun setCfgInterval(key: String, nInterval: Long) {
        synchronized(SYNC_OBJ) {
            val value = nInterval.toString()
            // The value is kept as a Long string, although getCfgInterval parses it back with
            // toInt.
            sCfgHash!![key] = value
            ConfigStore.saveConfig(mContext, TYPE_CFG, key, value)
        }
    }

    /**
     * ポイントモードの設定値を設定
     *
     */
    fun setCfgPointMode(pointMode: Boolean) {
        synchronized(SYNC_OBJ) {
            val strVal = if (pointMode) VALUE_TRUE else VALUE_FALSE
            sCfgHash!![KEY_POINT_MODE] = strVal
            ConfigStore.saveConfig(this.mContext, TYPE_CFG, KEY_POINT_MODE, strVal)
        }
    }

    /**
     * ロングタイプデータの設定値を設定
     *
     */
    fun setLongTypeValue(key: String, nValue: Long) {
        synchronized(SYNC_OBJ) {
            //自身のメモリを更新
            val value = nValue.toString()
            sCfgHash!![key] = value
            ConfigStore.saveConfig(mContext, TYPE_CFG, key, value)
        }
    }

    /**
     * 雑多データの設定値を設定
     *
     */
    fun setSysValue(key: String, `val`: Boolean) {
        synchronized(SYNC_OBJ) {
            // Only the "vl_area" key needs a location permission. The exception is thrown before
            // either the map or the store is touched.
            if ("vl_area" == key) {
                //位置情報は権限が必要。
                if (!PermissionChecker.hasPermission(this.mContext, Manifest.permission.ACCESS_FINE_LOCATION) && !PermissionChecker.hasPermission(this.mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
                }
            }
            //自身のメモリを更新
            val strVal = if (`val`) VALUE_TRUE else VALUE_FALSE
            sSysHash!![key] = strVal
            ConfigStore.saveConfig(mContext, TYPE_SYS, key, strVal)
        }
    }

    /**
     * ユーザーデータの設定値を設定
     *
     */
    @Suppress("SENSELESS_COMPARISON")
    fun setUserData(key: String, value: String) {

        synchronized(SYNC_OBJ) {
            if (mUserdataHash != null) {
                mUserdataHash!![key] = value
            }
            ConfigStore.saveConfig(mContext, TYPE_USERDATA, key, value)
        }
    }

    companion object {
        /**
         * The single manager returned by getInstance, replaced on reset.
         */
        @SuppressLint("StaticFieldLeak")
        private var sManager: PPLoggerCfgManager? = null

        /**
         * Filled by updateHash and cleared on reset; every instance reads and writes these shared
         * maps.
         */
        private var sCfgHash: HashMap<String, String>? = null
        private var sSysHash: HashMap<String, String>? = null

        /**
         * Fallback values as strings. loadDefaultCfg passes each one to AppConfigPrefs as the
         * value to use when nothing is set there.
         */
        private val DEFAULT_INTERVAL_HASH: HashMap<String, String> = object : HashMap<String, String>() {
            private val serialVersionUID = 6103509116585902018L

            init {
                put("vl_user_interval", "1440") //ユーザー情報更新頻度 60*24 = 1440
                put("delete_cache_log_interval", "180") // キャッシュログ削除頻度
                put("cache_log_interval", "43200") //ログ保持期間
                put("send_log_interval", "180") //送信試行頻度 = 180 min
                put("vl_area_interval", "15") //領域更新頻度
                put("send_log_task_interval", "1440") // ログ送信間隔
            }
        }

        private const val TYPE_SYS = "sys"

        private const val TYPE_CFG = "cfg"

        private const val KEY_APP_AUTH_KEY = "app_auth_key"

        private const val KEY_AREA_UPDATE = "area_update"

        private const val KEY_POINT_MODE = "point_mode"

        const val KEY_LOGGER_ENABLE = "logger_enable"

        const val VALUE_TRUE = "true"

        const val VALUE_FALSE = "false"

        const val TYPE_USERDATA = "userdata"

        /**
         * One lock guards sManager, both shared maps and the userdata cache. JVM monitors are
         * reentrant, so resetIfAllGranted can take it again from inside getInstance.
         */
        private val SYNC_OBJ = Any()

        /**
         * PPLoggerCfgManager class のインスタンス生成
         *
         */
        fun getInstance(context: Context): PPLoggerCfgManager {
            synchronized(SYNC_OBJ) {
                // If reading the reset flag throws, the reset is treated as requested.
                val resetLogs = try {
                    ErrorLogPrefs(context).isVlLogReset()
                } catch (e: Exception) {
                    e.message
                    true
                }

                // On reset, stored per-type keys are deleted and the shared maps emptied. A new
                // manager then reloads them from ConfigStore and rebuilds the defaults.
                if (resetLogs) {
                    resetIfAllGranted(context)
                    if (sSysHash != null && sSysHash!!.size > 0) {
                        sSysHash!!.clear()
                    }
                    if (sCfgHash != null && sCfgHash!!.size > 0) {
                        sCfgHash!!.clear()
                    }
                    sManager = PPLoggerCfgManager(context)
                } else if (sCfgHash == null || sSysHash == null) {
                    sManager = PPLoggerCfgManager(context)
                }
                // Each branch above leaves sManager set. Otherwise the existing manager is reused
                // with only its context swapped.
                if (sManager == null) {
                    sManager = PPLoggerCfgManager(context)
                } else {
                    sManager!!.mContext = context
                }
                return sManager as PPLoggerCfgManager
            }
        }


        /**
         * データソースごとの有効設定をシステム設定ハッシュに反映
         *
         */
        @Suppress("UNUSED_VALUE", "SENSELESS_COMPARISON")
        private fun updateDataSources(context: Context, hash: HashMap<String, Boolean>, pSysHash: HashMap<String, String>) {
            // Each failed permission check throws, but the catch below absorbs it, so the per-type
            // values are written whatever the permissions are.
            try {
                //INTERNET 許可確認
                if (!PermissionChecker.hasPermission(context, Manifest.permission.INTERNET)) {
                    throw IllegalArgumentException("Permission INTERNET is not granted")
                }
                //RECEIVE_BOOT_COMPLETED 許可確認
                if (!PermissionChecker.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
                    throw IllegalArgumentException("Permission PERMISSION_RECEIVE_BOOT_COMPLETED is not granted")
                }
                //位置情報 許可確認
                val havePermission = hash["vl_area"]!!
                if (havePermission) {
                    if (!PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) && !PermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        throw IllegalArgumentException("Permission PERMISSION_ACCESS_COARSE_LOCATION or PERMISSION_ACCESS_FINE_LOCATION is not granted")
                    }
                }

            } catch (e: Exception) {
                e.message
            }

            val dKeyArray = VisitLogTypes.getVisitLogTypes()

            for (dKey in dKeyArray) {
                // Every listed type must be in hash, or `!!` throws out of this method.
                // loadDefaultCfg fills hash from the same getVisitLogTypes list and catches such a
                // throw.
                val blnVal = hash[dKey]!!
                pSysHash[dKey] = if (blnVal) VALUE_TRUE else VALUE_FALSE
            }

            "[PPLoggerCfgManager][updateDataSource] pSysHash:$pSysHash"
        }

        /**
         * 初期設定値ハッシュマップの読み込み
         *
         */
        fun loadDefaultCfg(context: Context): HashMap<String, String> {
            // Builds the defaults map. Each visit log type becomes "true"/"false" from
            // AppConfigPrefs, then the intervals are added, then area_update.
            val retVal = HashMap<String, String>()
            //データソースごとの有効設定を取得
            val hash = HashMap<String, Boolean>()
            val dKeyArray= VisitLogTypes.getVisitLogTypes()
            for (dKey in dKeyArray) {
                val blnVal: Boolean?
                blnVal = AppConfigPrefs.isLogKeyEnabled(context, dKey)
                hash[dKey] = blnVal
            }
           "[PPLoggerCfgManager][loadDefaultCfgFile]mAppSettingsHash:$hash"
            //データソースごとの有効設定を retVal に反映
            try {
                updateDataSources(context, hash, retVal)
            } catch (e: Exception) {
                e.message
            }

            //一定期間間隔のハッシュマップ
            for ((k,v) in DEFAULT_INTERVAL_HASH) {
                // v is the fallback passed to AppConfigPrefs. With no saved override,
                // "vl_area_interval" would come out as "15".
                val intervalMinutes = AppConfigPrefs.getIntervalOrDefault(context, k, v.toLong())
                retVal[k] = intervalMinutes.toString()
            }
            // Boolean.toString gives "true"/"false", which match VALUE_TRUE and VALUE_FALSE for
            // getCfgAreaUpdate.
            retVal[KEY_AREA_UPDATE] = AppConfigPrefs.isVlAreaUpdate(context).toString()

           "[PPLoggerCfgManager][loadDefaultCfgFile] $retVal"
            return retVal
        }

        // Resets the VL log state once the store reports success for every data source key
        private fun resetIfAllGranted(context: Context) {
            synchronized(SYNC_OBJ) {
                // Counts the types whose stored entry ConfigStore.deleteConfig reports as deleted.
                var grantedCount = 0
                val keys = VisitLogTypes.getVisitLogTypes()
                for (k in keys) {
                    if (ConfigStore.deleteConfig(context, k)) {
                        grantedCount++
                    }
                }
                // resetVlLog runs only when every deletion succeeded. With five types and four
                // successes it is not called.
                if (grantedCount == VisitLogTypes.getVisitLogTypes().size) {
                    try {
                        // A failure while clearing the reset state is absorbed, so getInstance
                        // still goes on to rebuild the manager.
                        ErrorLogPrefs(context).resetVlLog()
                    } catch (e: Exception) {
                        e.message
                    }
                }
            }
        }
    }
}
