/*
 * Decides when remote config and list files must be fetched again, by comparing the file entries
 * known locally with the info last saved for each file type. runSync calls refreshConfigList,
 * which checks the network, loads the entries through loadConfigs and, once the update interval
 * has passed, requests the S3 list, reloads the entries and refetches the app config if it
 * changed. runSync then checks the permission flags and calls the beacon, geo and wifi sync
 * methods. Each of these reads the shared ConfigState that loadConfigs fills, so loadConfigs has
 * to run before any needs*Sync check.
 */
package jp.evvetro.android.manager

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.control.LocationController
import jp.evvetro.android.data.entity.Banner
import jp.evvetro.android.store.BeaconRepository
import jp.evvetro.android.store.FileDataRepository
import jp.evvetro.android.store.BeaconDataRepository
import jp.evvetro.android.store.SpotStore
import jp.evvetro.android.store.WifiLocationRepository
import jp.evvetro.android.network.UrlBuilder
import jp.evvetro.android.request.BeaconListRequest
import jp.evvetro.android.request.BeaconListRequest2
import jp.evvetro.android.request.ConfigRequest
import jp.evvetro.android.request.GeoAreaListRequest
import jp.evvetro.android.request.S3ListDataRequest
import jp.evvetro.android.request.WifiListRequest
import jp.evvetro.android.tasks.AppConfigManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.PermissionFlags

/**
 * Kept as one process-wide instance; the context it holds is swapped for the one passed to each
 * later getInstance call.
 */
class PPS3Manager private constructor(private var context: Context) {
    companion object {
        @SuppressLint("StaticFieldLeak") private var instance: PPS3Manager? = null

        /**
         * The first call creates the instance, and later calls only update its context. A null
         * context passed to updateContext keeps the old one.
         */
        fun getInstance(context: Context): PPS3Manager {
            if (instance == null) {
                instance = PPS3Manager(context)
            } else {
                updateContext(instance!!, context)
            }
            return instance as PPS3Manager
        }

        private fun updateContext(mgr: PPS3Manager, ctx: Context?) {
            if (ctx != null) { mgr.context = ctx }
        }
    }

    /**
     * requestTime is the millisecond time of the last successful S3 list request, 0 meaning none
     * in this process. lastCheckTime is when loadConfigs last finished, and updated is true when a
     * device-specific app config entry was found. The Banner fields hold the matched file
     * entities.
     */
    inner class ConfigState {
        var requestTime: Long = 0
        var updated: Boolean = false
        var lastCheckTime: Long = 0
        var appConfig: Banner? = null
        var beaconList: Banner? = null
        var ppBeaconList: Banner? = null
        var geoList: Banner? = null
        var wifiList: Banner? = null
    }

    private var config: ConfigState? = ConfigState()

    /**
     * With app key K and suffix "/wifi/wifi_list.json.gz", the result is
     * "manager_v2/app_key/K/wifi/wifi_list.json.gz", which loadConfigs matches against each
     * entity's imageUrl.
     */
    private fun buildPath(suffix: String?): String {
        val config = PPSDKConfig.getInstance(context)
        val appKey = config.getAppAuthKey()
        return "manager_v2/app_key/" + appKey + suffix
    }

    /**
     * Returns true when no info is stored for the type yet, or when imageUrl differs from the
     * stored label or linkUrl from the stored iconUrl. An empty type, a null entry or any
     * exception gives false, so a failed lookup never triggers a sync.
     */
    private fun isChanged(fileType: String?, local: Banner?): Boolean {
        return try {
            if (!TextUtils.isEmpty(fileType) && null != local) {
                val info = FileDataRepository.findFileInfo(context, fileType)
                if (info == null) { true } else {
                    local.imageUrl != info.label || local.linkUrl != info.iconUrl
                }
            } else { false }
        } catch (e: Exception) {
            e.localizedMessage
            false
        }
    }

    /**
     * Inserts a new record by type when none exists, otherwise overwrites the existing record at
     * its rank, so each type keeps one record.
     */
    private fun saveConfig(fileType: String?, local: Banner) {
        val file = FileDataRepository.findFileInfo(context, fileType)
        if (file == null) {
            FileDataRepository.saveFileEntityByType(context, fileType, local)
        } else {
            FileDataRepository.saveFileEntityAt(context, file.rank, local)
        }
    }

    /**
     * A sync is needed only when an entry was loaded, local beacon data already exists and the
     * entry differs from what was saved.
     */
    private fun needsBeaconSync(): Boolean {
        if (null == config!!.beaconList) return false
        if (!BeaconRepository.hasBeaconData(context)) return false
        return isChanged("beaconlist", config!!.beaconList)
    }

    private fun needsPpBeaconSync(): Boolean {
        if (null == config!!.ppBeaconList) return false
        if (!BeaconDataRepository.hasBeaconData(context)) return false
        return isChanged("ppbeaconlist", config!!.ppBeaconList)
    }

    private fun needsGeoSync(): Boolean {
        if (null == config!!.geoList) return false
        if (!SpotStore.hasEntries(context)) return false
        return isChanged("geolist", config!!.geoList)
    }

    private fun needsWifiSync(): Boolean {
        if (null == config!!.wifiList) return false
        if (!WifiLocationRepository.hasData(context)) return false
        return isChanged("wifilist", config!!.wifiList)
    }

    /**
     * Returns false when offline or still within the interval, and true otherwise, even if the
     * requests below fail. It is synchronized on the instance, so overlapping runs do not
     * interleave their request and save steps.
     */
    @Synchronized private fun refreshConfigList(): Boolean {
        var ret = true
        val connected = NetworkUtils.isNetworkConnected(context)
        if (!connected) {
            ret = false
        } else {
            loadConfigs(false)
            var needsUpdate = false
            val currentTimeMs = System.currentTimeMillis()
            val requestTimeMs = config!!.requestTime
            // When no request has been made in this process, the time persisted under BatchPrefs
            // is used instead.
            val timeMs = if (0L == requestTimeMs) BatchPrefs.getS3ListRequestTime(context) else requestTimeMs
            val intervalMs = AppConfigPrefs.getS3ListUpdateInterval(context)
            // The S3 list is not requested again while the last request is within the update interval
            val withinInterval = (0L != timeMs && currentTimeMs <= timeMs + intervalMs
                    && currentTimeMs >= timeMs)
            // With timeMs 1000 and an interval of 600, calls from 1000 to 1600 are skipped. A
            // clock set earlier than timeMs counts as outside the interval, so the list is
            // requested again.
            if (withinInterval) {
                ret = false
            } else {
                val request = S3ListDataRequest(context)
                val sdkConfig = PPSDKConfig.getInstance(context)
                val authKey = sdkConfig.getAppAuthKey()!!
                val url = UrlBuilder.getS3ListUrl(authKey, null)
                request.setUrl(url)
                // On success the time is stored both in memory and in prefs, and the entries are
                // reloaded with force set, which bypasses the five-minute throttle in loadConfigs.
                if (request.requestList(true)) {
                    config!!.requestTime = System.currentTimeMillis()
                    BatchPrefs.getPrefs(context).edit()
                            .putLong("pp_s3_list_request_time", config!!.requestTime)
                            .apply()
                    loadConfigs(true)
                }
                when {
                    // No app config entry means nothing to fetch. A stored status code of -1
                    // forces a fetch; otherwise the entry is compared with the saved info.
                    null == config!!.appConfig -> needsUpdate = false
                    -1 == AppConfigPrefs.getStatusCode(context) -> needsUpdate = true
                    else -> needsUpdate = isChanged("appconfig", config!!.appConfig)
                }
                if (needsUpdate) {
                    // In develop builds the entry's URLs are recorded and the raw config data is
                    // cleared before fetching; any failure there is ignored.
                    if (AppMeta.isSdkDevelop(context)) {
                        try {
                            AppConfigPrefs.saveConfigRequestInfo(context, config!!.appConfig!!.imageUrl, config!!.appConfig!!.linkUrl)
                            AppConfigPrefs.clearRawConfigData(context)
                        } catch (e: Exception) { e.message }
                    }
                    val manager = AppConfigManager.obtain(context)
                    // Whether the device-specific config file was matched decides if the request
                    // is made per device.
                    val updated = config!!.updated
                    val currentConfig = manager.buildConfig()
                    val configRequest = ConfigRequest(manager.context)
                    configRequest.perDevice = updated
                    val requested = configRequest.fetchConfig()
                    // The entry is saved only when both the fetch and applyConfig succeed.
                    // Otherwise the saved info stays stale, and the next run sees a change again.
                    if (requested && manager.applyConfig(currentConfig)) {
                        saveConfig("appconfig", config!!.appConfig!!)
                    }
                }
            }
        }
        return ret
    }

    fun runSync() {
        val isOK = refreshConfigList()
        if (!isOK) return
        // Nothing is synced when a remote stop is flagged or the service has not been started.
        if (PermissionFlags.isRemoteStopPpsdkFlag(context) || !PermissionFlags.isServiceStartFlag(context)) {
            return
        }
        if (PermissionFlags.isBeaconStartFlag(context)) {
            syncBeaconList()
            syncPpBeaconList()
        }
        if (PermissionFlags.isGeoareaStartFlag(context)) {
            syncGeoList()
        }
        if (PermissionFlags.isWifiStartFlag(context)) {
            syncWifiList()
        }
    }

    /**
     * Reloading is skipped within 300000 ms of the last load unless forceRefresh is set. With
     * lastCheck 10000, a call at 200000 is skipped and one at 320000 reloads. A freshly created
     * state is never throttled.
     */
    fun loadConfigs(forceRefresh: Boolean) {
        var systemConfig = false
        val nowMs = System.currentTimeMillis()
        val needsInit = null == config
        if (needsInit) { config = ConfigState() }
        val time = config!!.requestTime
        var throttled = false
        if (!needsInit) {
            val lastCheck = config!!.lastCheckTime
            val isSameTime = 0L != lastCheck
            if (isSameTime) {
                val future = lastCheck + 300000 // 5分
                throttled = nowMs <= future && nowMs >= lastCheck && !forceRefresh
            }
        }
        if (throttled) {
            return
        }
        try {
            // A null result leaves every entry and lastCheckTime unchanged, so the next call tries
            // again.
            val files = FileDataRepository.findAllFileEntities(context)
            if (null != files) {
                files.size
                val UPDATED_APP_CONFIG_PATH = buildPath(
                        "/" + PPSDKConfig.getInstance(context).getDeviceId() + "/app_config.json.gz")
                val APP_CONFIG_PATH = buildPath("/app_config.json.gz")
                val BEACONLIST_PATH = buildPath("/beacon/beacon_list.json.gz")
                val PPBEACONLIST_PATH = buildPath("/beacon/ppbeacon_list.json.gz")
                val GEOLIST_PATH = buildPath("/geoarea/geoarea_list.json.gz")
                val WIFILIST_PATH = buildPath("/wifi/wifi_list.json.gz")
                // All entries are cleared first, so a file that is no longer in the repository
                // does not keep its old entry.
                config!!.appConfig = null
                config!!.beaconList = null
                config!!.ppBeaconList = null
                config!!.geoList = null
                config!!.wifiList = null
                for (file in files) {
                    when {
                        // The device-specific config wins in either order. If it comes first,
                        // systemConfig blocks the generic one, and if it comes later, it
                        // overwrites it.
                        UPDATED_APP_CONFIG_PATH == file.imageUrl -> {
                            config!!.appConfig = file
                            systemConfig = true
                        }
                        APP_CONFIG_PATH == file.imageUrl -> {
                            if (!systemConfig) {
                                config!!.appConfig = file
                            }
                        }
                        BEACONLIST_PATH == file.imageUrl -> config!!.beaconList = file
                        PPBEACONLIST_PATH == file.imageUrl -> config!!.ppBeaconList = file
                        GEOLIST_PATH == file.imageUrl -> config!!.geoList = file
                        WIFILIST_PATH == file.imageUrl -> config!!.wifiList = file
                    }
                }
                config!!.updated = systemConfig
                config!!.appConfig?.linkUrl
                config!!.beaconList?.linkUrl
                config!!.ppBeaconList?.linkUrl
                config!!.geoList?.linkUrl
                config!!.wifiList?.linkUrl
                val updated = config!!.updated
                // This is set only after a full pass. Exceptions are swallowed, so a failed pass
                // is not throttled.
                config!!.lastCheckTime = nowMs
            }
        } catch (e: Exception) { e.message }
    }

    /**
     * Removing the saved appconfig info makes isChanged return true for a loaded app config entry,
     * so the next refresh fetches it again.
     */
    fun clearAppConfig() {
        val TYPE = "appconfig"
        val file = FileDataRepository.findFileInfo(context, TYPE)
        if (file != null) { FileDataRepository.deleteFileInfo(context, TYPE) }
    }

    /**
     * Returns true when no sync is needed, otherwise the request result. The entry is saved only
     * after success, so a failed request is retried on the next run.
     */
    fun syncBeaconList(): Boolean {
        val isOK = if (needsBeaconSync()) {
            val request = BeaconListRequest2(context)
            val response = request.updateBeaconList()
            val updated = response
            if (updated) { saveConfig("beaconlist", config!!.beaconList!!) }
            updated
        } else { true }
        return isOK
    }

    fun syncPpBeaconList(): Boolean {
        val isOK = if (needsPpBeaconSync()) {
            val request = BeaconListRequest(context)
            val response = request.execute()
            val updated = response
            if (updated) { saveConfig("ppbeaconlist", config!!.ppBeaconList!!) }
            updated
        } else { true }
        return isOK
    }

    fun syncGeoList(): Boolean {
        val isOK = if (needsGeoSync()) {
            val request = GeoAreaListRequest(context)
            val response = request.requestGeoAreaList()
            val updated = response
            // After a successful geo list update, the location is also sent through
            // LocationController.
            if (updated) {
                saveConfig("geolist", config!!.geoList!!)
                LocationController.getInstance()
                LocationController.sendLocation(context)
            }
            updated
        } else { true }
        return isOK
    }

    fun syncWifiList(): Boolean {
        val isOK = if (needsWifiSync()) {
            val request = WifiListRequest(context)
            // The result of isUpToDate alone decides whether the wifi entry is saved.
            val response = request.isUpToDate()
            val updated = response
            if (updated) { saveConfig("wifilist", config!!.wifiList!!) }
            updated
        } else { true }
        return isOK
    }
}
