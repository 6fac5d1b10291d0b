/*
 * Entry points for starting, resuming and stopping the SDK and its beacon, geo-area and Wi-Fi
 * scanning, for sending tags and notification clicks, and for handling a tapped notification.
 * Persisted flags in PermissionFlags (service started, remote stop, per-feature permission and
 * started flags) gate nearly every call and are re-set as work succeeds. Callers return at once;
 * the real work is posted to the main, network, beacon, Wi-Fi, geo-area or log-create handler
 * thread. Results reach listeners as numeric codes, mostly through the static
 * ManagerListenerDispatcher. Start and resume must succeed, setting the service-start flag, before
 * sendTagInfo, sendAppNoticeClick or lookupBssid will do anything.
 */
package jp.evvetro.android.control

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.ArrayList
import java.util.regex.Pattern
import jp.evvetro.android.PPNotificationListener
import jp.evvetro.android.PPSDKClickUserAppNotificationListener
import jp.evvetro.android.PPSDKManagerListener
import jp.evvetro.android.PPTagInf
import jp.evvetro.android.beacon.ContentClickTracking
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.beacon.LogSendNetworkManager
import jp.evvetro.android.beacon.WifiServiceStartRequest
import jp.evvetro.android.config.PPSDKConfig
import jp.evvetro.android.errorcause.ClickFailureDispatcher
import jp.evvetro.android.errorcause.ManagerListenerDispatcher
import jp.evvetro.android.errorcause.NotificationDispatcher
import jp.evvetro.android.store.NoticeRepository
import jp.evvetro.android.store.WifiLocationRepository
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.logger.PPLogger
import jp.evvetro.android.network.PPNetworkManager
import jp.evvetro.android.request.TokenRequest
import jp.evvetro.android.notification.NotificationHelper
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.tasks.AppConfigManager
import jp.evvetro.android.tasks.BatchTaskManager
import jp.evvetro.android.tasks.HandlerThreads
import jp.evvetro.android.tasks.PPFcmManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.GeoAreaUtils
import jp.evvetro.android.util.LocationHelper
import jp.evvetro.android.util.NetworkUtils
import jp.evvetro.android.util.PhoneNumberValidator
import jp.evvetro.android.util.ResponseUtil
import jp.evvetro.android.util.SyncTasks
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.util.WakeLockManager
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.CommonDataStore
import jp.evvetro.android.notification.store.NotificationStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.ProfilePrefs
import jp.evvetro.android.wifi.WifiManagerWrapper

/**
 * PassPortSDKの制御クラス。
 *
 */
class SdkController private constructor() {

	companion object {
		/** 保持しているActivity */
		@JvmField
		var currentActivity: Activity? = null
		/** 結果リスナー */
		@JvmField
		var resultListener: ManagerListenerDispatcher? = null

		/**
		 * Created eagerly. Because the constructor is private, getInstance always returns this one
		 * object.
		 */
		private val instance = SdkController()

		/**
		 * SDKを有効にできるかどうかを返す。
		 *
		 * @return `true`: SDK有効可
		 */
		@JvmStatic
		fun isSdkEnabled(): Boolean {
			// Any exception from the OS version check is treated as "not supported". refreshTasks
			// and refreshSchedule call this first and do nothing when it returns false.
			try {
				// OSのバージョンチェック
				return SystemInfo.isOsVersionSupported()
			} catch (e: Exception) {
				e.message
				return false
			}
		}
		/**
		 * SDKを再開する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun resumeSdk(context: Context, resultListener: ManagerListenerDispatcher) {
			// The paused flag is cleared and the location-area source is updated synchronously, on
			// the caller's thread. Everything from the handler post onward runs later. Failure
			// codes go to ManagerListenerDispatcher's static notifier, not to the resultListener
			// argument.
			PermissionFlags.setPausedFlag(context, false)
			AppMeta.isSdkDevelop(context)
			updateLocationArea(context)
			// 位置情報権限を利用するSDKのフラグを有効化
			PermissionFlags.setStartPermissionsPpsdkFlag(context, true)
			// If any step in this block throws, the exception is only printed, and no success or
			// failure callback is made.
			HandlerThreads.postMainThread {
				try {
					val loggerController = LoggerController.getInstance()
					context.toString()
					// 接続性確認
					if (!NetworkUtils.isNetworkConnected(context)) {
						ManagerListenerDispatcher.notifyServiceStartFailure(1002)
						return@postMainThread
					}

					// バージョン変更時の再設定
					SystemInfo.resetOnVersionChange(context)
					//認証処理
					var remoteStop = false
					val tokenResp = TokenRequest(context).requestToken(false)
					// When parseResponse returns null, errorGroup becomes 0 and falls into the
					// else branch. For example, an unparsable response takes the path null → 0 →
					// 1003, and nothing after the when runs.
					val parsed = ResponseUtil.parseResponse(tokenResp)
					val errorGroup = parsed?.first ?: 0 //取得失敗
					when (errorGroup) {
						// 2000 is the normal authenticated case. The credentials are stored first,
						// so the logger, sync, location and S3 steps that follow run with them in
						// place.
						2000 -> {
							ResponseUtil.storeCredentials(context, parsed!!.second)
							// リモートSTOPフラグをクリア
							if (PermissionFlags.isRemoteStopPpsdkFlag(context)) {
								PermissionFlags.setRemoteStopPpsdkFlag(context, false)
								// The batch manager instance is dropped while a remote stop is
								// being lifted, so the obtain call at the end of the block builds
								// a fresh one.
								BatchTaskManager.setInstance(null)
								RemoteStopHandler.stopAll(context)
							}
							// SDK起動フラグ
							PermissionFlags.setServiceStartFlag(context, true)
							// ロガー開始
							LoggerController.stopLoggerReflectively(context)
							// The logger is stopped before it is started, so a resume restarts the
							// logger rather than starting a second one alongside it.
							LoggerController.startLogger(context)
							// 同期
							SyncTasks.syncAll(context, false)
							// 定時起動をスケジュール
							LoggerController.checkPeriodic(context)
							// 位置情報監視
							LocationHelper.startLocationUpdates(context)
							// S3ファイルの同期
							val manager = PPS3Manager.getInstance(context)
							manager.runSync()
						}

						// 9999 is a remote stop. The credentials are still stored and the stop
						// flags applied, but the service-start flag is not set and the logger is
						// not started. The flow still continues to the success notification below.
						9999 -> {
							ResponseUtil.storeCredentials(context, parsed!!.second)
							RemoteStopHandler.applyStopFlags(context, true)
							remoteStop = true
						}

						else -> {
							//通信失敗
							ManagerListenerDispatcher.notifyServiceStartFailure(1003)
							return@postMainThread
						}
					}
					// The stored app config is deleted when the remote-stop outcome disagrees with
					// the persisted stopped state. For example, a 2000 result with isStopped true
					// gives false != true, so the config is cleared. A 9999 result with isStopped
					// true leaves it alone.
					if (remoteStop != AppConfigPrefs.isStopped(context)) {
						val manager = PPS3Manager.getInstance(context)
						manager.clearAppConfig()// ファイルを削除
					}
					// AppConfigの日次リセットチェック
					AppConfigManager.obtain(context).resetDailyIfDue()

					// onServiceStart
					ManagerListenerDispatcher.notifyServiceStartSuccess()

					// Obtained last, after the flags and credentials are settled, so the batch
					// manager is created against the final state.
					BatchTaskManager.obtain(context)
				} catch (e: Exception) {
					e.printStackTrace()
					e.message
				}
			}
		}
		/**
		 * 位置情報の権限があれば位置情報エリアのデータソースを有効化する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun updateLocationArea(context: Context) {
			// Nothing happens unless the app config enables the "vl_area" log key.
			if (!AppConfigPrefs.isLogKeyEnabled(context, "vl_area")) {
				return
			}
			try {
				val logger = PPLogger.getInstance(context)
				//	位置情報の権限チェック
				if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0 &&
					ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") != 0
				) {
					return
				}
				// The data source is written only when it is currently off, so repeated calls do
				// not rewrite it.
				if (!logger.getDataSource("vl_area")) {
					logger.setDataSource("vl_area", true)
				}
			} catch (e:Exception) {
				e.message
			}
		}
		/**
		 * SDKの各機能を開始できるようにする。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun initialize(context: Context) {
			// ビーコン・ジオエリア・Wifiの開始はこのフラグが立っている場合のみ行う
			PermissionFlags.setStartPermissionsPpsdkFlag(context, true)
		}
		/**
		 * SDKを停止する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun stopSdk(context: Context) {
			// The stop block runs on the main thread. The FCM token deletion further down is
			// scheduled separately, outside the try, so it is queued even if this block fails, and
			// it is not ordered against it.
			HandlerThreads.postMainThread{
			try {
				val loggerController = LoggerController.getInstance()
				// 開いているコネクションをすべて終了
				val pp = PPNetworkManager.getInstance(context)
				// Connections are shut down before scanners are stopped and data is synced.
				PPNetworkManager.shutdown()
				// beaconが起動中なら停止
				if (PermissionFlags.isBeaconStartFlag(context)) {
					BluetoothController.stop(context)
				}
				// geoareaが起動中なら停止
				if (PermissionFlags.isGeoareaStartFlag(context)) {
					LocationController.stop(context)
				}
				// wifiが起動中なら停止
				if (PermissionFlags.isWifiStartFlag(context)) {
					WifiController.stopWifi(context)
				}
				// fcmトークンを初期化
				CommonDataStore.setFcmRegistrationId(context, null)
				// 同期
				SyncTasks.syncAll(context, true)

				// ロガー停止
				LoggerController.stopLogger(context)
				// The batch manager is obtained and the schedule started after the logger stops.
				// The instance is then discarded further down, so the next start or resume obtains
				// a new one.
				BatchTaskManager.obtain(context)
				PPScheduleManager.getInstance(context).start()

				// SDKの起動フラグをOFF
				PermissionFlags.setServiceStartFlag(context, false)
				// 位置情報停止
				LocationHelper.stopLocationUpdates(context)
				// インスタンスを破棄
				BatchTaskManager.setInstance(null)
				// WakeLock クリア
				WakeLockManager.clearLocks()
			} catch (e: Exception) {
				e.message
			}
		}
			// The token is deleted on the network thread unless app metadata opts out of FCM. The
			// locally stored registration id is cleared unconditionally above in either case.
			if (!AppMeta.isDisuseFcm(context)) {
				// FCMトークンをバックグラウンドで削除
				val tokenDeleter = TokenDeleter(context)
				HandlerThreads.postNetworkThread(tokenDeleter)
			}
		}
		/**
		 * SDKを開始する。
		 *
		 * @param context コンテキスト
		 * @param auth_key APP ID
		 * @param resultListener 結果リスナー
		 * @param isResume `true`: 認証済みの再開
		 */
		@JvmStatic
		fun startSdk(context: Context, auth_key: String?, resultListener: PPSDKManagerListener?, isResume: Boolean) {
			// With isResume true, authentication, the app-id and connectivity checks and the
			// listener callbacks are all skipped, and only the local start steps run. With false,
			// the full authenticated start mirrors resumeSdk, but first stores the app id.
			HandlerThreads.postMainThread{
				try {
					if (isResume) {
						// すでに認証済みなので認証処理をスキップ
						val loggerController = LoggerController.getInstance()
						// SDKの起動フラグをON
						PermissionFlags.setServiceStartFlag(context, true)
						// ロガー開始
						LoggerController.stopLoggerReflectively(context)
						LoggerController.startLogger(context)
						// 同期
						SyncTasks.syncAll(context, false)
						// 定時起動をスケジュール
						LoggerController.checkPeriodic(context)
						// 位置情報監視
						LocationHelper.startLocationUpdates(context)

						BatchTaskManager.obtain(context)
					}else{
						val loggerController = LoggerController.getInstance()
						// On the non-resume path, a null auth_key or resultListener throws here.
						// The outer catch only prints it, so no callback is made.
						val appId = auth_key!!
						val listener = resultListener!!
						// マネージャリスナをセット
						ManagerListenerDispatcher(listener)
						// APP ID入力チェック
						if (TextUtils.isEmpty(appId)) {
							// An empty app id is reported as 1001, before connectivity is checked
							// (1002).
							ManagerListenerDispatcher.notifyServiceStartFailure(1001)
							return@postMainThread
						}

						// 接続性確認
						if (!NetworkUtils.isNetworkConnected(context)) {
							ManagerListenerDispatcher.notifyServiceStartFailure(1002)
							return@postMainThread
						}

						// APP IDを保存
						val cfg = PPSDKConfig.getInstance(context)
						// The app id is saved in both the config singleton and the common data
						// store before the token request, so it persists even if authentication
						// then fails.
						cfg.appAuthKey = appId
						CommonDataStore.setCommonData(cfg.context, "app_auth_key", appId)
						// バージョン変更時の再設定
						SystemInfo.resetOnVersionChange(context)
						//認証処理
						var remoteStop = false
						val tokenResp = TokenRequest(context).requestToken(false)
						val parsed = ResponseUtil.parseResponse(tokenResp)
						// Same result mapping as resumeSdk: a null parse result becomes 0 and is
						// reported as 1003.
						val errorGroup = parsed?.first ?: 0 //取得失敗
						when (errorGroup) {
							2000 -> {
								ResponseUtil.storeCredentials(context, parsed!!.second)
								// リモートSTOPフラグをクリア
								if (PermissionFlags.isRemoteStopPpsdkFlag(context)) {
									PermissionFlags.setRemoteStopPpsdkFlag(context, false)
									BatchTaskManager.setInstance(null)
									RemoteStopHandler.stopAll(context)
								}
								// SDK起動フラグ
								PermissionFlags.setServiceStartFlag(context, true)
								// ロガー開始
								LoggerController.stopLoggerReflectively(context)
								LoggerController.startLogger(context)
								// 同期
								SyncTasks.syncAll(context, false)
								// 定時起動をスケジュール
								LoggerController.checkPeriodic(context)
								// 位置情報監視
								LocationHelper.startLocationUpdates(context)
								// S3ファイルの同期
								val manager = PPS3Manager.getInstance(context)
								manager.runSync()
							}

							// Remote stop is handled exactly as in resumeSdk, including the
							// success callback that follows.
							9999 -> {
								ResponseUtil.storeCredentials(context, parsed!!.second)
								RemoteStopHandler.applyStopFlags(context, true)
								remoteStop = true
							}

							else -> {
								ManagerListenerDispatcher.notifyServiceStartFailure(1003)
								return@postMainThread
							}
						}
						// The app config is cleared when the remote-stop outcome differs from the
						// persisted stopped flag, as in resumeSdk.
						if (remoteStop != AppConfigPrefs.isStopped(context)) {
							val manager = PPS3Manager.getInstance(context)
							manager.clearAppConfig()
						}
						// AppConfigの日次リセットチェック
						AppConfigManager.obtain(context).resetDailyIfDue()

						// onServiceStart
						ManagerListenerDispatcher.notifyServiceStartSuccess()

						BatchTaskManager.obtain(context)
					}
				} catch (e: Exception) {
					e.printStackTrace()
					e.message
				}
			}
		}
		/**
		 * Deletes the FCM token on the thread it is posted to. Tasks.await blocks until the
		 * deletion task finishes, and the stored registration id is cleared again only after that
		 * completes.
		 */
		private class TokenDeleter(private val context: Context) : Runnable {
			override fun run() {
				try {
					val fcm = PPFcmManager.obtain(context)
					try {
						val app = PPFirebaseAppManager.getInstance().getOrInitApp(fcm.context)
						// The FirebaseMessaging component is fetched from the app instance
						// returned by getOrInitApp, rather than through the default getInstance.
						val messaging = app.get(FirebaseMessaging::class.java) as FirebaseMessaging
						val task: Task<Void?> = messaging.deleteToken()
						// Tasks.await must not run on the main thread, which is why stopSdk posts
						// this runnable to the network thread. A failed task surfaces as an
						// exception, caught by the outer catch.
						Tasks.await(task)
						CommonDataStore.setFcmRegistrationId(fcm.context, null)
					} catch (e: IOException) {
						e.message
					}
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * タグ情報を送信する。
		 *
		 * @param context コンテキスト
		 * @param ppTagInf タグ情報
		 * @param ppNotificationListener 通知リスナー
		 */
		@JvmStatic
		fun sendTagInfo(context: Context, ppTagInf: PPTagInf, ppNotificationListener: PPNotificationListener) {
			// isServiceStartFlag
			// SDKが一度も起動されていない
			if (!PermissionFlags.isServiceStartFlag(context)) {
				// The precondition checks run synchronously in this order: 1007 not started, 1008
				// remote stop, 1009 notifications inactive. The first failing check wins.
				ppNotificationListener.onFailureNotice(1007)
				return
			}
			// isRemoteStopPpsdkFlag
			// リモートストップ中
			if (PermissionFlags.isRemoteStopPpsdkFlag(context)) {
				ppNotificationListener.onFailureNotice(1008)
				return
			}
			// isActiveNotification
			// noticeがfalse
			if (!ProfilePrefs.isActiveNotification(context)) {
				ppNotificationListener.onFailureNotice(1009)
				return
			}
			// A wake lock is held while the tag is sent and is released in the finally block even
			// when sending throws. If acquisition itself throws, null is passed to the release
			// call.
			HandlerThreads.postNetworkThread{
				var wakeLock: PowerManager.WakeLock? = null
				try {
					// WakeLock 取得
					wakeLock = WakeLockManager.acquireWakeLock(context, SdkController::class.java)
					val tagSender = TagSender.getInstance()
					ppTagInf.tagId
					// TagSender.sender is a static field replaced on every call, so the results of
					// this send go to the listener most recently assigned.
					TagSender.sender = NotificationDispatcher(ppNotificationListener)
					if (context != null && ppTagInf != null) {
						TagSender.sendTag(context, ppTagInf, false)
					} else {
						TagSender.reportError(1001)
					}
				} catch (e: Exception) {
					e.message
				} finally {
					WakeLockManager.releaseWakeLock(SdkController::class.java, wakeLock)
				}
			}
		}
		/**
		 * アプリの通知を開封したことを送信する。
		 * @param context コンテキスト
		 * @param noticeId 通知メッセージID
		 * @param callback 結果リスナー
		 */
		@JvmStatic
		fun sendAppNoticeClick(context: Context, noticeId: String, callback: PPSDKClickUserAppNotificationListener) {
			// IDのチェック
			if (!PhoneNumberValidator.isValidPhoneNumber(noticeId)) {
				ClickFailureDispatcher.notifyFailure(1001, callback)
				return
			}

			//起動状態
			if (!PermissionFlags.isServiceStartFlag(context) || PermissionFlags.isRemoteStopPpsdkFlag(context)) {
				// 1007 covers both "never started" and "remotely stopped".
				ClickFailureDispatcher.notifyFailure(1007, callback)
				return
			}

			HandlerThreads.postNetworkThread{
				try {
					val clickRequest = ContentClickTracking(context, noticeId)
					// The send count passed along comes from the profile settings. The notice
					// counter below is incremented only if this call does not throw.
					EventSender.sendEvent(context, "CLICK", ProfilePrefs.getSendClickCount(context), clickRequest)
					// 送信履歴更新
					NoticeRepository.incrementNoticeCount(context, noticeId)
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * BSSIDをもとにwifi情報を取得し、タグを送信する。
		 *
		 * @param context コンテキスト
		 * @param bssid BSSID
		 * @param listener 結果リスナー
		 */
		@JvmStatic
		fun lookupBssid(context: Context, bssid: String, listener: PPSDKManagerListener) {
			// When the SDK is not started, Wi-Fi is not running, or either remote stop is active,
			// the call returns silently, with no listener callback.
			if (!PermissionFlags.isServiceStartFlag(context) || !PermissionFlags.isWifiStartFlag(context)) {
				return
			}
			if (PermissionFlags.isRemoteStopPpsdkFlag(context) || PermissionFlags.isRemoteStopWifiFlag(context)) {
				return
			}
			HandlerThreads.postNetworkThread{

				try {
					val tagSender = TagSender.getInstance()
					// The listener is registered on the network thread, so the 1005 and 1006
					// failures below are delivered to it.
					ManagerListenerDispatcher(listener)
					if (TextUtils.isEmpty(bssid)) {
						ManagerListenerDispatcher.notifyServiceStartFailure(1005)
						return@postNetworkThread
					}
					// BSSIDの形式チェック
					if (!Pattern.compile("([0-9a-fA-F]{2}[:|\u00a5-]){5}[0-9a-fA-F]{2}").matcher(bssid).matches()) {
						ManagerListenerDispatcher.notifyServiceStartFailure(1005)
						return@postNetworkThread
					}
					// Wrapped in a one-element list because the repository lookup takes a list of
					// BSSIDs.
					val bssids = ArrayList<String>()
					bssids.add(bssid)
					val wifiMap = WifiLocationRepository.findByBssids(context, bssids)
					// No stored Wi-Fi location for the BSSID is reported as 1006.
					if (wifiMap == null || wifiMap.isEmpty()) {
						ManagerListenerDispatcher.notifyServiceStartFailure(1006)
						return@postNetworkThread
					}
					// Tags are sent for every entry whose bssid equals the input exactly, so case
					// must match. An entry without tags stops the loop with 1006.
					for (entry in wifiMap.entries) {
						val value = entry.value
						if (value.description == bssid) {
							val tags = value.details
							if (tags == null || tags.isEmpty()) {
								ManagerListenerDispatcher.notifyServiceStartFailure(1006)
								return@postNetworkThread
							}
							// Success produces no callback here. If no entry's description equals
							// the input, nothing is sent and no failure is reported.
							TagSender.sendTags(context, tags)
						}
					}
				} catch (e: Exception) {
					e.message
				}
			}

		}

		/**
		 * アプリの通知起動要素を処理する。
		 */
		@JvmStatic
		fun handleNotificationOpen(context: Context, intent: Intent) {
			AppMeta.isSdkDevelop(context)
			// The method does nothing below Android 12 (API level S).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
				return
			}

			// 同じ通知からの重複処理を防ぐためにIDを保持
			val lastNoticeClickActionId = NotificationStore.getLastNoticeClickActionId(context)
			val noticeClickActionId = intent.getStringExtra("notification_action_id")
			// 重複チェック（IDが異なる場合のみ処理）
			if (lastNoticeClickActionId == noticeClickActionId) {
				return
			}

			// The id is stored before any processing, so a failure later in this method still
			// marks the action as handled.
			NotificationStore.setLastNoticeClickActionId(context, noticeClickActionId)

			val url = intent.getStringExtra("notification_url")
			// A missing receiver extra yields -1, which is then sent and counted as the string
			// "-1".
			val noticeId = intent.getLongExtra("notification_receiver", -1L)
			val noticeTitle = intent.getStringExtra("notification_title")
			val noticeMessage = intent.getStringExtra("notification_message")

			// The URL is opened only when the app has not configured custom notification opening.
			// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. Any failure,
			// such as no activity matching the URI, is reported through EventSender rather than
			// thrown.
			if (!AppMeta.isCustomOpenNotification(context) && !TextUtils.isEmpty(url)) {
				try {
			        val uri = Uri.parse(url)
			        val intentUri = Intent(Intent.ACTION_VIEW, uri)
			        intentUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			        context.startActivity(intentUri)
				} catch (e: Exception) {
	                EventSender.reportError(context, ExceptionWrapper.wrap(e))
				}
			}
			// 通知開封アクションを送信
			val uuid = noticeId
			// The open action is sent synchronously on the caller's thread, whether or not opening
			// the URL worked, with the last three arguments left null.
			NotificationHelper.sendNoticeAction(
                context,
                "OPEN_NOTIFICATION",
                uuid.toString(),
				noticeTitle,
				noticeMessage,
				url,
				null,
				null,
				null
			)

			// The click event and the per-notice counter update run on the log-create thread,
			// keyed by the same noticeId string.
			HandlerThreads.postLogCreate{
				try {
	                EventSender.sendClick(context
	                    , noticeId.toString()
						, noticeTitle
						, noticeMessage)
					// 送信履歴更新
					NoticeRepository.incrementNoticeCount(context, noticeId.toString())
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * ビーコンスキャンを開始する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun refreshTasks(context: Context) {
			// Starts Bluetooth beacon scanning. It checks, in order: OS support, the SDK and
			// beacon permission flags, the geo-area detection limit, both remote-stop flags, and
			// the beacon-started flag. Any failed check returns silently.
			if (!isSdkEnabled()) return
			if (!PermissionFlags.isStartPermissionsPpsdkFlag(context) || !PermissionFlags.isStartPermissionsBeaconFlag(context)) {
				//権限が取られてない
				return
			}

			// ジオエリアが起動中なら起動しない
			if (AppConfigManager.obtain(context).isGeoAreaDetectLimitReached()) {
				return
			}

			if (PermissionFlags.isRemoteStopPpsdkFlag(context) || PermissionFlags.isRemoteStopBeaconFlag(context)) {

				return
			}
			// This check prevents a second start while beacons are already flagged as running.
			if (PermissionFlags.isBeaconStartFlag(context)) {
				return
			}
			HandlerThreads.postBeaconThread{
				try {
					BluetoothController.start(context)
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * ビーコンスキャンを停止する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun refreshSchedule(context: Context) {
			// Stops Bluetooth scanning on the beacon thread, but only when the beacon-started flag
			// is set.
			if (!isSdkEnabled()) return
			if (!PermissionFlags.isBeaconStartFlag(context)) {
				return
			}
			HandlerThreads.postBeaconThread{
				try {
					BluetoothController.stop(context)
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * Wifiスキャンを開始する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun startWifiService(context: Context) {
			// The caller-thread checks mirror refreshTasks for Wi-Fi: permission flags, remote
			// stops, then the started flag.
			if (!PermissionFlags.isStartPermissionsPpsdkFlag(context) || !PermissionFlags.isStartPermissionsWifiFlag(context)) {
				return
			}
			if (PermissionFlags.isRemoteStopPpsdkFlag(context) || PermissionFlags.isRemoteStopWifiFlag(context)) {
				return
			}
			if (PermissionFlags.isWifiStartFlag(context)) {
				return
			}

			HandlerThreads.postWifiThread{
				try {
					val controller = WifiController.getInstance()
					// The started flag is checked again on the Wi-Fi thread, so two queued calls
					// cannot both start scanning.
					if (!PermissionFlags.isWifiStartFlag(context)) {
						try {
							// A missing Wi-Fi permission is tolerated, and startup continues.
							WifiController.checkWifiPermissions(context)
						} catch (e: SecurityException) {
							// 権限がなくても処理を続行
						}

						val manager = PPS3Manager.getInstance(context)
						// Configs and the Wi-Fi list are loaded before the wrapper is initialized
						// and started.
						manager.loadConfigs(false)
						manager.syncWifiList()

						val wifiManager = WifiManagerWrapper.getInstance()
						wifiManager.initialize(context)
						// This relies on initialize having set scanState; a null throws and is
						// swallowed below.
						wifiManager.scanState!!.running = true

						// The start result alone decides the Wi-Fi started flag. A failure in the
						// event sending below is caught separately, so it does not prevent the
						// flag from being enabled.
						val isStarted = WifiManagerWrapper.start(context, null)
						if (isStarted) {
							try {
								// The start event is always inserted, but it is sent immediately
								// only when shouldSendWithKey allows it for the profile's
								// interval.
								EventSender.insertEvent(
		                            "servicestart_wifi",
			                        WifiServiceStartRequest(context.applicationContext).buildUrl()
			                        , context)

			                    val interval = ProfilePrefs.getSendWifiStartInterval(context)
	                                if (EventSender.shouldSendWithKey(
		                                    context,
		                                    "servicestart_wifi",
								            interval.toLong()
		                                    , null
	                                    )) {
							        LogSendNetworkManager.sendRequest(LogSendNetworkManager.getInstance(context)
	                                    , "servicestart_wifi")

	                            }
							} catch (e: Exception) {
								e.message
							}

							PermissionFlags.enableWifiStartFlag(context)
						} else {
							PermissionFlags.disableWifiStartFlag(context)
						}
					}
				} catch (e: Exception) {
					e.message
				}
			}

		}
		/**
		 * Wifiスキャンを停止する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun startServiceTask(context: Context) {
			// Stops Wi-Fi scanning on the Wi-Fi thread, but only when the Wi-Fi started flag is
			// set.
			if (!PermissionFlags.isWifiStartFlag(context)) {
				return
			}
			HandlerThreads.postWifiThread{
				try {
					WifiController.stopWifi(context)
				} catch (e: Exception) {
					e.message
				}
			}
		}
		/**
		 * ジオエリアスキャンを開始する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun startBeacons(context: Context) {
			// Starts geo-area monitoring through LocationController when GeoAreaUtils allows it.
			// Exceptions are printed and swallowed.
			if (!GeoAreaUtils.canMonitorGeoAreas(context)) {
				return
			}
			HandlerThreads.postGeoAreaThread{
				try {
					LocationController.start(context)
				} catch (e: Exception) {
					e.printStackTrace()
					e.message
				}
			}

		}
		/**
		 * ジオエリアスキャンを停止する。
		 *
		 * @param context コンテキスト
		 */
		@JvmStatic
		fun startBeaconScan(context: Context) {
			// Stops geo-area monitoring on the geo-area thread, but only when the geo-area started
			// flag is set.
			if (!PermissionFlags.isGeoareaStartFlag(context)) {
				return
			}
			HandlerThreads.postGeoAreaThread{
				try {
					LocationController.stop(context)
				} catch (e: Exception) {
					e.message
				}
			}

		}
		/**
		 * 内部に保持しているU_IDを取得する。
		 *
		 * @param context コンテキスト
		 * @return uuid
		 */
		@JvmStatic
		fun getAppId(context: Context): String? {
			// Returns the stored UUID from CommonDataStore, not the app auth key that startSdk
			// saves under "app_auth_key".
			return CommonDataStore.getUuid(context)
		}
		/**
		 * インスタンスを取得する。
		 *
		 * @return PPSdkController
		 */
		@JvmStatic
		fun getInstance(): SdkController {
			// Always the single eagerly created instance.
			return instance
		}
	}

}
