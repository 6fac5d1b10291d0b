/*
 * Gives host apps one singleton entry point to start and stop the SDK, forward FCM token and
 * message callbacks, relay permission results, and query or toggle beacon, Wi-Fi and geo-area
 * detection. Most public methods wrap their body in a try/catch for Exception and delegate to
 * SdkController, PermissionFlags, ProfilePrefs or CommonDataStore, so query methods fall back to
 * false or null when a call throws. onMessageReceived carries the main data path: it checks stored
 * flags and the sender, then shows a server push, schedules a geo-area check, or rebuilds a split
 * response. Split parts are gathered by message_id in PPFcmManager.pendingRequestIds and handed to
 * a TagResponseHandler on a HandlerThreads thread. Permission handling spans two calls:
 * serviceStartWithAppId(Activity) requests missing permissions with
 * PERMISSION_STORAGE_REQUEST_CODE and returns, and onRequestPermissionsResult may then ask for
 * background location with code 62303 before resumeSdk runs.
 */
package jp.evvetro.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import jp.evvetro.android.constants.ProjectNumberProvider
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.errorcause.ManagerListenerDispatcher
import jp.evvetro.android.notification.NotificationData
import jp.evvetro.android.notification.NotificationHelper
import jp.evvetro.android.notification.parser.NoticeParser
import jp.evvetro.android.tasks.HandlerThreads
import jp.evvetro.android.tasks.PPFcmManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.util.SyncTasks
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.notification.store.CommonDataStore
import jp.evvetro.android.notification.store.NotificationStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.ProfilePrefs

/**
 * PPSDKManager SDKの各種を呼び出すクラスです
 */
object PPSDKManager {
    /**
     * 許可リクエストコード(ストレージ)
     */
    const val PERMISSION_STORAGE_REQUEST_CODE: Int = 62302

    /**
     * 許可リクエストコード(位置情報)
     */
    const val PERMISSION_LOCATION_REQUEST_CODE: Int = 62301

    /**
     * FCMトークン更新時に呼び出されるメソッドです
     */
    @JvmStatic
    fun onTokenRefresh(context: Context) {
        // Any exception from obtaining the manager or syncing the device id is caught here, so a
        // token refresh never throws back into the caller.
        try {
            val ppFcmManager: PPFcmManager = PPFcmManager.obtain(context)
            // Uses the context held by the PPFcmManager obtained for the argument, as every FCM
            // entry point in this object does.
            SyncTasks.syncDeviceId(ppFcmManager.context)
        } catch (e: Exception) {
            e.message
        }
    }

    /**
     * FCM通知をサーバへ送るときに呼び出されるコールバックメソッド
     */
    @JvmStatic
    fun onMessageSent(s: String) {
    }

    /**
     * 軌線通知データがFCMから到達した時に呼び出されるコールバックメソッド
     */
    @JvmStatic
    fun onMessageReceived(context: Context, remoteMessage: RemoteMessage) {
        try {
            val ppFcmManager: PPFcmManager = PPFcmManager.obtain(context)
            val from: String? = remoteMessage.from
            // The response is recorded before any check below, so it is stored even when the SDK
            // is remotely stopped, not started, or the sender is rejected.
            NotificationStore.recordResponse(ppFcmManager.context, remoteMessage)

            PermissionFlags.isRemoteStopPpsdkFlag(ppFcmManager.context)
            PermissionFlags.isServiceStartFlag(ppFcmManager.context)

            // SDK遠隔停止
            // SDK起動許可
            if (PermissionFlags.isRemoteStopPpsdkFlag(ppFcmManager.context)
                || !PermissionFlags.isServiceStartFlag(ppFcmManager.context)
                || from == null || TextUtils.isEmpty(from)) {
                // Processing stops when the SDK is remotely stopped, the service-start flag is
                // off, or the message has no sender or an empty one.
                return
            }

            /* FCM送信元が承認されているかどうかを検査 */
            if (ProjectNumberProvider.getProjectNumber() != from && !from.startsWith(PPFcmManager.topicPrefix)) {
                // Only two senders pass: one equal to the configured project number, or a topic
                // name that starts with PPFcmManager.topicPrefix. Any other sender is ignored.
                return
            }

            /* FCMデータ部分のチェック */
            val requestTypes: Array<String> = arrayOf(
                "noticeList",
                "beaconAuth",
                "userInfo",
            )

            // An empty data map is treated like no data, so messages without a data payload end
            // here.
            val data: Map<String, String>? = if (remoteMessage.data.isEmpty()) {
                null
            } else {
                remoteMessage.data
            }
            if (data == null) {
                return
            }

            /* 以下、軌線通知データが送信された際のメイン処理 */

            // 受信種別
            val requestType: String? = data.get("request_type")
            // 受信閲覧用ID
            val messageId: String? = data.get("message_id")
            data.toString()

            // The split-response path further down needs both message_id and a request_type from
            // requestTypes. Every other message ends in this branch, including serverPush and
            // insidePush, which are not in that list; unknown types simply return.
            if (messageId == null || requestType == null || !requestTypes.contains(requestType)) {
                if ("serverPush" == requestType) {
                    val currentMillis: Long = System.currentTimeMillis()

                    data.get("pp2_asns_notice_id")
                    // pp2_asns_notice_id_<通知ID>
                    val value = "pp2_asns_notice_id_" + data.get("pp2_asns_notice_id")
                    // The dedup key is the prefix plus the notice id, so notice id 42 gives
                    // pp2_asns_notice_id_42. If shouldNotify returns false for that key and the
                    // current time, nothing is shown or marked.
                    if (!ppFcmManager.shouldNotify(value, currentMillis)) {
                        return
                    }

                    NoticeParser()
                    val serverPushContext: Context = ppFcmManager.context

                    // 通知が有効な場合のみ表示
                    if (ProfilePrefs.isActiveNotification(serverPushContext)) {
                        // A failure while parsing or showing is caught here, so execution still
                        // reaches markNotified below.
                        try {
                            data.toString()
                            if (
                                !data.isEmpty()
                                && data.containsKey("pp2_asns_notice_id")
                                && data.containsKey("title")
                                && data.containsKey("message")
                                && data.containsKey("url")
                            ) {
                                val noticeData: NotificationData? = NoticeParser.parse(data)
                                NotificationHelper.showNotification(serverPushContext, noticeData, "time", null, null)
                            }
                        } catch (e: Exception) {
                            e.message
                        }
                    }

                    // markNotified runs whenever shouldNotify passed, even when nothing was
                    // displayed because notifications were off or fields were missing. The key and
                    // its time are recorded in both cases.
                    ppFcmManager.markNotified(value, currentMillis)
                } else if ("insidePush" == requestType) {
                    val afterMillis: Long = System.currentTimeMillis()

                    PermissionFlags.isRemoteStopGeoareaFlag(ppFcmManager.context)
                    PermissionFlags.isGeoareaStartFlag(ppFcmManager.context)

                    // インサイドプッシュ拒否チェック
                    if (!PermissionFlags.isGeoareaStartFlag(ppFcmManager.context)
                        || PermissionFlags.isRemoteStopGeoareaFlag(ppFcmManager.context)) {
                        // Inside pushes require geo-area monitoring to be started and not remotely
                        // stopped.
                        return
                    }

                    PermissionFlags.isRemoteStopTimePushFlag(ppFcmManager.context)
                    ProfilePrefs.isActiveNotification(ppFcmManager.context)

                    // プッシュ通知拒否チェック
                    if (!ProfilePrefs.isActiveNotification(ppFcmManager.context)
                        || PermissionFlags.isRemoteStopTimePushFlag(ppFcmManager.context)) {
                        // They also require notifications to be active and time push not to be
                        // remotely stopped.
                        return
                    }

                    // ジオエリアプッシュID
                    val geoareaPushId: String? = data.get("pp2_asns_inside_push_id")
                    // プッシュID未送信
                    if (TextUtils.isEmpty(geoareaPushId)) {
                        // TextUtils.isEmpty covers both a missing and an empty
                        // pp2_asns_inside_push_id.
                        return
                    }

                    val key = "pp2_asns_inside_push_id_" + geoareaPushId
                    // Uses the same dedup as serverPush, under a separate key prefix. For example,
                    // push id 7 gives pp2_asns_inside_push_id_7.
                    if (!ppFcmManager.shouldNotify(key, afterMillis)) {
                        return
                    }

                    val checkTask: PPFcmManager.GeoAreaCheckTask = PPFcmManager.GeoAreaCheckTask(ppFcmManager, geoareaPushId)
                    // HandlerThreads is given the app context before the check task is posted to
                    // the geo-area thread.
                    HandlerThreads.setAppContext(ppFcmManager.context)
                    HandlerThreads.postGeoAreaThread(checkTask)

                    // The key is marked right after posting, not after the geo-area check
                    // finishes, so a repeat arriving meanwhile is judged against this time.
                    ppFcmManager.markNotified(key, afterMillis)
                }
                return
            }

            /* 以下、軌線通知の一時保持部分の処理
            ・分割されたレスポンスを分割数に合わせて一時保持する
            ・分割された全てのデータの収集が完了した場合、保持したデータを結合し、特定の送信先へリクエストを送る
            */

            // 分割総数
            val resTotalSumStr: String? = data.get("response_page")
            // response_page has the form total-index; for example, 3-2 means part 2 of 3. A value
            // that does not split into exactly two pieces ends processing.
            val splittedResponseTmp: Array<String>? = StringUtil.splitString(resTotalSumStr, "-")
            if (splittedResponseTmp == null || splittedResponseTmp.size != 2) {
                return
            }

            var resTotalSum: Int
            var resIndex: Int
            // A piece that is not numeric raises NumberFormatException and ends processing.
            try {
                resTotalSum = Integer.parseInt(splittedResponseTmp.get(0))
                resIndex = Integer.parseInt(splittedResponseTmp.get(1))
            } catch (e: NumberFormatException) {
                return
            }

            // 分割されたレスポンスデータ
            val resData: String? = data.get("response_data")
            // Collects the full response text, either the single part or all parts joined in index
            // order.
            val tmpBuffer: StringBuilder = StringBuilder()


            /* 分割されたレスポンスが1つの場合（マルチレスポンスではない） */
            if (resTotalSum == 1 && resIndex == 1) {
                tmpBuffer.append(resData)
            } else {
                /* 分割されたレスポンス（マルチレスポンス）の場合、分割されたレスポンスを保持する */
                val responseDataList: HashMap<Int, String>
                // Parts already received for this message_id are taken out of pendingRequestIds. A
                // first part starts a new map keyed by part index.
                if (!ppFcmManager.pendingRequestIds.containsKey(messageId)) {
                    // プロセス毎の同じ値のメッセージIDの選別、キャッシュ
                    responseDataList = HashMap<Int, String>()
                } else {
                    responseDataList = ppFcmManager.pendingRequestIds.get(messageId)!! as HashMap<Int, String>
                    ppFcmManager.pendingRequestIds.remove(messageId)
                }

                // 分割されたレスポンスを追加
                responseDataList.put(resIndex, resData!!)
                responseDataList.toString()

                // Until the map holds resTotalSum entries it is stored back and the method
                // returns. For example, with total 3 after parts 1 and 3 arrive, size 2 is not 3,
                // so it waits for part 2.
                if (resTotalSum != responseDataList.size) {
                    ppFcmManager.pendingRequestIds.put(messageId, responseDataList)
                    return
                }
                // Parts are appended by index from 1 up to the map size, so order follows the
                // index rather than arrival. An index outside that range is never read, and empty
                // or absent entries are skipped.
                var ii: Int = 0
                val count: Int = responseDataList.size
                while (ii < count) {
                    ++ii
                    val responseDataStr: String? = responseDataList.get(ii)
                    if (!TextUtils.isEmpty(responseDataStr)) {
                        tmpBuffer.append(responseDataStr)
                    }
                }
            }

            /* 以下、リクエストを特定の送信先へ送る（サーバと通信する）メッセージデータ部分の処理 */

            var responseHandler: HashMap<String, Any>? = null
            // A matching entry in pendingRequests supplies the handler map and is removed. When no
            // entry matches, responseHandler stays null and is passed on as null.
            if (ppFcmManager.pendingRequests.containsKey(messageId)) {
                responseHandler = ppFcmManager.pendingRequests.get(messageId)
                ppFcmManager.pendingRequests.remove(messageId)

                // 全ての受信処理が完了したらタイマーを止める
                if (ppFcmManager.pendingRequests.size == 0) {
                    // The timer is stopped only once the last pending request has been answered.
                    ppFcmManager.stopTimer()
                }
            }

            // ペイロードの内容をレスポンスにセットしてレスポンスの処理に移る
            responseHandler.toString()

            // The task receives the manager, the handler (possibly null), the request type and the
            // assembled text.
            val responseTask: PPFcmManager.TagResponseHandler = PPFcmManager.TagResponseHandler(ppFcmManager, responseHandler, requestType, tmpBuffer)

            // beaconAuth responses run on the beacon thread; noticeList and userInfo responses run
            // on the notification thread.
            if ("beaconAuth" == requestType) {
                /* 特定のデータ送信先へリクエストを送信するスレッド（イベント受信） */
                HandlerThreads.setAppContext(ppFcmManager.context)
                HandlerThreads.postBeaconThread(responseTask)
            } else {
                /* 特定のデータ送信先へリクエストを送信するスレッド（その他） */
                HandlerThreads.setAppContext(ppFcmManager.context)
                HandlerThreads.postNotificationThread(responseTask)
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * 送信したFCMに対するエラーのコールバックメソッド
     */
    @JvmStatic
    fun onSendError(s: String, e: Exception) {
        try {
            e.message
        } catch (e2: Exception) {
            e2.message
        }
    }

    /**
     * 削除されたFCMに対するコールバックメソッド
     */
    @JvmStatic
    fun onDeletedMessages() {
    }

    /**
     * 権限リクエストの結果を受け取るメソッドです。
     */
    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Depends on the activity and listener stored by serviceStartWithAppId(Activity). If
        // either is null, the result is ignored and the SDK is not resumed.
        try {
            SdkController.getInstance()
            SdkController.currentActivity.toString()
            SdkController.resultListener.toString()
            val activity: Activity? = SdkController.currentActivity
            if (activity == null) {
                return
            }
            val applicationContext: Context = activity.getApplicationContext()
            val cListener: ManagerListenerDispatcher? = SdkController.resultListener
            if (cListener == null) {
                return
            }
            // For the first request, a follow-up background-location request is made only when all
            // of these hold: the background setting is on, background location was not already
            // asked for in that first batch, and location permission is still lacking.
            if (requestCode == PERMISSION_STORAGE_REQUEST_CODE) {
                if (ProfilePrefs.isOpenLocationPermissionSetting(applicationContext)) {
                    if (!PermissionFlags.isBackgroundPermissionRequestFlag(applicationContext)) {
                        if (SystemInfo.isLocationPermissionLacking(applicationContext)) {
                            val locationPermissionList: MutableList<String> = java.util.ArrayList<String>()
                            // -1 equals PackageManager.PERMISSION_DENIED.
                            if (ContextCompat.checkSelfPermission(
                                    applicationContext,
                                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                                ) == -1
                            ) {
                                locationPermissionList.add("android.permission.ACCESS_BACKGROUND_LOCATION")
                            }
                            if (locationPermissionList.size > 0) {
                                val requests: Array<String> = locationPermissionList.toTypedArray<String>()
                                // The SDK resumes only after this second result arrives, through
                                // the 62303 branch below.
                                ActivityCompat.requestPermissions(activity, requests, 62303)
                                return
                            }
                        }
                    }
                }
                // Otherwise the SDK resumes whatever the grant results were.
                SdkController.resumeSdk(applicationContext, cListener)
            } else if (requestCode == 62303) {
                SdkController.resumeSdk(applicationContext, cListener)
            }
        } catch (e: java.lang.Exception) {
            e.message
        }

    }

    /**
     * ユーザのアプリ起動指定した認証キーをセットしてサービスを開始するメソッドです
     */
    @JvmStatic
    fun serviceStartWithAppId(activity: Activity, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        try {
            PPFcmManager.obtain(activity.getApplicationContext())

            /* SDKコントローラに呼び出し元と結果リスナーを設定 */
            SdkController.getInstance()
            // Stored so that onRequestPermissionsResult can find the activity and listener after
            // the system dialog returns.
            SdkController.currentActivity = activity
            SdkController.resultListener = ManagerListenerDispatcher(ppSDKManagerListener)
            val applicationContext: Context = activity.getApplicationContext()
            // The app id is persisted under app_auth_key before any permission work.
            CommonDataStore.setCommonData(applicationContext, "app_auth_key", appId)


            val apiVersion: Int = Build.VERSION.SDK_INT
            try {
                val requestList: MutableList<String> = java.util.ArrayList<String>()


                AppMeta.initialize(applicationContext)
                val metadata = AppMeta.metaCache

                var noStoragePermission = false

                // When PP_NO_STORAGE_PERMISSION_FLAG is present in the app metadata, it is cast to
                // Boolean. A non-Boolean value throws, the catch below takes it, all permission
                // requests are skipped, and the SDK resumes directly.
                if (metadata != null) {
                    if (metadata.containsKey("PP_NO_STORAGE_PERMISSION_FLAG")) {
                        noStoragePermission =
                            metadata.get("PP_NO_STORAGE_PERMISSION_FLAG") as Boolean
                    }
                }

                // 許可リクエストフラグ
                if (!noStoragePermission && (apiVersion < Build.VERSION_CODES.Q)) {
                    // 書き込み権限の確認
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        ) == -1
                    ) {
                        requestList.add("android.permission.WRITE_EXTERNAL_STORAGE")
                    }
                }

                // 位置情報利用が許可されているかチェック
                if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        "android.permission.ACCESS_FINE_LOCATION"
                    ) == -1
                ) {
                    requestList.add("android.permission.ACCESS_FINE_LOCATION")
                }

                // 位置情報利用が許可されているかチェック
                if (ContextCompat.checkSelfPermission(
                        applicationContext,
                        "android.permission.ACCESS_COARSE_LOCATION"
                    ) == -1
                ) {
                    requestList.add("android.permission.ACCESS_COARSE_LOCATION")
                }

                // バックグラウンド位置情報の許可をリクエストするかどうか
                val isRequestBackgroundPermission: Boolean = ProfilePrefs.isOpenLocationPermissionSetting(applicationContext)

                // Background location is considered only when the profile's background setting is
                // on and SystemInfo reports location permission as lacking.
                if (isRequestBackgroundPermission) {
                    if (SystemInfo.isLocationPermissionLacking(applicationContext)) {
                        // Below R, background location can join the same request as the foreground
                        // permissions.
                        if (apiVersion < Build.VERSION_CODES.R) {
                            if (ContextCompat.checkSelfPermission(
                                    applicationContext,
                                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                                ) == -1
                            ) {
                                requestList.add("android.permission.ACCESS_BACKGROUND_LOCATION")
                                // Setting this flag makes onRequestPermissionsResult skip its
                                // follow-up background request, because this batch already asked
                                // for it.
                                PermissionFlags.setBackgroundPermissionRequestFlag(applicationContext, true)
                            }
                        } else {
                            // On R and later, background location is added only when fine location
                            // is not in this batch. The platform does not grant background
                            // location together with foreground location on recent versions.
                            if (!requestList.contains("android.permission.ACCESS_FINE_LOCATION")) {
                                if (ContextCompat.checkSelfPermission(
                                        applicationContext,
                                        "android.permission.ACCESS_BACKGROUND_LOCATION"
                                    ) == -1
                                ) {
                                    requestList.add("android.permission.ACCESS_BACKGROUND_LOCATION")
                                    PermissionFlags.setBackgroundPermissionRequestFlag(applicationContext, true)
                                }
                            }
                        }
                    }
                }

                // BLUETOOTH_SCAN is requested only on S (API 31) and later.
                if (apiVersion >= Build.VERSION_CODES.S) {
                    if (ContextCompat.checkSelfPermission(
                            applicationContext,
                            ("android.permission.BLUETOOTH_SCAN")
                        ) == -1
                    ) {
                        requestList.add(("android.permission.BLUETOOTH_SCAN"))
                    }
                }

                // Persists the app's target SDK version, and whether the manifest requests
                // background location, for use elsewhere in the SDK.
                CommonDataStore.setTargetSdkVersion(
                    applicationContext,
                    SystemInfo.getTargetSdkVersion(applicationContext)
                )

                CommonDataStore.setBackgroundPermissionManifestExistFlag(
                    applicationContext,
                    SystemInfo.isPermissionRequested(
                        applicationContext,
                        "android.permission.ACCESS_BACKGROUND_LOCATION"
                    )
                )

                /* ユーザ許可情報の要求 */
                requestList.toString()

                // When anything is missing, the request is made and the method returns, so
                // resumeSdk waits for onRequestPermissionsResult. With an empty list, control
                // falls through to resumeSdk below.
                if (requestList.size > 0) {
                    /* 未許可の場合、許可を促す */
                    val permList: MutableList<String> = requestList
                    val requests: Array<String> = permList.toTypedArray<String>()
                    ActivityCompat.requestPermissions(activity, requests, PERMISSION_STORAGE_REQUEST_CODE)
                    return
                }
            } catch (e: java.lang.Exception) {
                e.message
            }

            try {
                /* SDKの各種を開始する */
                val resListener: ManagerListenerDispatcher = SdkController.resultListener ?: return

                SdkController.resumeSdk(applicationContext, resListener)
            } catch (e: java.lang.Exception) {
                e.message
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * 認証キーをセットしてサービスを開始するメソッドです(Context指定)
     */
    @JvmStatic
    fun serviceStartWithAppId(context: Context, appId: String, ppSDKManagerListener: PPSDKManagerListener) {
        // Unlike the Activity overload, this one requests no permissions. It sets the
        // service-start flag that onMessageReceived checks, and then calls startSdk.
        try {
            PPFcmManager.obtain(context.getApplicationContext())
            SdkController.getInstance()
            AppMeta.initialize(context)
            SdkController.initialize(context)
            PermissionFlags.setServiceStartFlag(context, true)
            SdkController.startSdk(context, appId, ppSDKManagerListener, false)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * サービスを停止するメソッドです
     */
    @JvmStatic
    fun serviceStop(context: Context) {
        try {
            SdkController.getInstance()
            // The flag is cleared before stopSdk, so FCM messages arriving afterwards return early
            // in onMessageReceived.
            PermissionFlags.setServiceStartFlag(context, false)
            SdkController.stopSdk(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ライブラリ内の通知状態を調べるメソッドです
     */
    @JvmStatic
    fun isActiveNotification(context: Context): Boolean {
        // Returns false when the profile lookup throws.
        var pushFlag = false
        try {
            pushFlag = ProfilePrefs.isActiveNotification(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return pushFlag
    }

    /**
     * ビーコン検知の有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun stopBeaconDetection(context: Context) {
        try {
            SdkController.getInstance()
            // Nothing changes unless the SDK is enabled; then the beacon flag is cleared and the
            // schedule is refreshed.
            if (SdkController.isSdkEnabled()) {
                PermissionFlags.setStartPermissionsBeaconFlag(context, false)
                SdkController.refreshSchedule(context)
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ビーコン検知の有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun startBeaconDetection(context: Context) {
        try {
            SdkController.getInstance()
            if (SdkController.isSdkEnabled()) {
                // Requires the SDK start-permission flag. The beacon flag is then set even when
                // the connectivity check below skips refreshTasks.
                if (PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
                    PermissionFlags.setStartPermissionsBeaconFlag(context, true)

                    val networkConnects: BooleanArray = SystemInfo.getConnectivityStates(context)
                    // refreshTasks runs only when the second entry returned by
                    // getConnectivityStates is true.
                    if (networkConnects[1]) {
                        SdkController.refreshTasks(context)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * Wifi検知の有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun stopWifiDetection(context: Context) {
        try {
            // On O (API 26) and later, both Wi-Fi toggles return without changing any flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // O以上
                return
            }
            SdkController.getInstance()
            PermissionFlags.setStartPermissionsWifiFlag(context, false)
            // The Wi-Fi flag is cleared before startServiceTask is called.
            SdkController.startServiceTask(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * Wifi検知の有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun startWifiDetection(context: Context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // O以上
                return
            }
            SdkController.getInstance()
            // Requires the SDK start-permission flag. startWifiService runs only when the third
            // connectivity entry is true, but the flag is set either way.
            if (PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
                PermissionFlags.setStartPermissionsWifiFlag(context, true)

                val networkConnects: BooleanArray = SystemInfo.getConnectivityStates(context)
                if (networkConnects[2]) {
                    SdkController.startWifiService(context)
                }
            }
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ジオエリアの有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun startGeofenceMonitoring(context: Context) {
        try {
            // Starting requires the SDK start-permission flag; stopping below has no such check.
            if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
                return
            }
            PermissionFlags.setStartPermissionsGeoareaFlag(context, true)

            SdkController.getInstance()
            SdkController.startBeacons(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ジオエリアの有効と無効を切り替えるメソッドです
     */
    @JvmStatic
    fun stopGeofenceMonitoring(context: Context) {
        try {
            SdkController.getInstance()
            PermissionFlags.setStartPermissionsGeoareaFlag(context, false)
            // The geo-area flag is cleared first, then startBeaconScan is called.
            SdkController.startBeaconScan(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ライブラリで使用するPP_UUIDを取得するメソッドです
     */
    @JvmStatic
    fun getPPUUID(context: Context): String? {
        var uuid: String? = null
        try {
            SdkController.getInstance()
            // Returns the value from SdkController.getAppId, or null if that call throws.
            uuid = SdkController.getAppId(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return uuid
    }

    /**
     * ユーザーのデバイストークンを取得するメソッドです
     */
    @JvmStatic
    fun getDeviceToken(context: Context): String? {
        var regId: String? = null
        try {
            // Returns the stored FCM registration id, or null if reading it throws.
            regId = CommonDataStore.getFcmRegistrationId(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return regId
    }

    /**
     * ビーコンのスキャンが実行中かを返すメソッドです
     */
    @JvmStatic
    fun isBeaconStarted(context: Context): Boolean {
        var activeFlag: Boolean = false
        try {
            // Read from PermissionFlags; false if reading throws. The same applies to the geo-area
            // and Wi-Fi checks below.
            activeFlag = PermissionFlags.isBeaconStartFlag(context)
        } catch (e: java.lang.Exception) {
            e. message
        }

        return activeFlag
    }

    /**
     * ジオエリアでの領域監視が実行中かを返すメソッドです
     */
    @JvmStatic
    fun isGeoAreaStarted(context: Context): Boolean {
        var activeFlag: Boolean = false
        try {
            activeFlag = PermissionFlags.isGeoareaStartFlag(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return activeFlag
    }

    /**
     * Wifiのスキャンが実行中かを返すメソッドです
     */
    @JvmStatic
    fun isWifiStarted(context: Context): Boolean {
        var activeFlag: Boolean = false
        try {
            activeFlag = PermissionFlags.isWifiStartFlag(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return activeFlag
    }

    /**
     * SDKのメインサービスが実行中かを返すメソッドです
     */
    @JvmStatic
    fun isServiceStarted(context: Context): Boolean {
        var activeFlag: Boolean = false
        try {
            // This is the flag that serviceStartWithAppId(Context) sets and serviceStop clears.
            activeFlag = PermissionFlags.isServiceStartFlag(context)
        } catch (e: java.lang.Exception) {
            e.message
        }
        return activeFlag
    }

    /**
     * 通知のクリック時に呼び出すメソッドです。ユーザはこのメソッドをノーティフィケーションがクリックされたときに呼び出し、データを渡す必要があります。
     * @param context
     * @param intent   通知クリック時のIntent
     */
    @JvmStatic
    fun onNoticeClick(context: Context, intent: Intent?): Boolean {
        var handled: Boolean = false

        try {
            if (intent != null) {
                intent.action
            }
            // A null intent is reported as not handled.
            if (intent == null) {
                return false
            }

            val action: String? = intent.action

            // Only the SDK's notice-click action is handled. Any other action returns false, so
            // the caller can treat the intent itself.
            if ("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK" == action) {
                // 通知クリック
                SdkController.getInstance()
                SdkController.handleNotificationOpen(context, intent)

                handled = true
            }
        } catch (e: java.lang.Exception) {
            e.message
        }

        return handled
    }

    /**
     * アプリ通知のクリックを伝えるメソッドです
     */
    @JvmStatic
    fun didClickUserAppNotification(context: Context, noticeId: String, listener: PPSDKClickUserAppNotificationListener) {
        try {
            SdkController.getInstance()
            // Delegates to SdkController. Exceptions are caught here, so this method never throws
            // to the caller; the same holds for the two methods below.
            SdkController.sendAppNoticeClick(context, noticeId, listener)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * ユーザーによって設定されたパラメータを送信する為に使用するメソッドです。
     */
    @JvmStatic
    fun sendTagNotification(context: Context, ppTagInf: PPTagInf, ppNotificationListener: PPNotificationListener) {
        try {
            SdkController.getInstance()
            // The tag info and listener are passed to SdkController.sendTagInfo unchanged.
            SdkController.sendTagInfo(context, ppTagInf, ppNotificationListener)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }

    /**
     * 指定したBSSIDのWifiに対する通知を呼び出すメソッドです。
     */
    @JvmStatic
    fun callNotificationForWifi(context: Context, bssid: String, listener: PPSDKManagerListener) {
        try {
            SdkController.getInstance()
            // The BSSID is passed to SdkController.lookupBssid unchanged.
            SdkController.lookupBssid(context, bssid, listener)
        } catch (e: java.lang.Exception) {
            e.message
        }
    }
}
