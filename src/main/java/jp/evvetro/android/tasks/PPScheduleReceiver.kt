package jp.evvetro.android.tasks

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.os.Build
import android.os.PowerManager
import android.text.TextUtils
import com.google.android.gms.location.LocationResult
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.beacon.LogSendNetworkManager
import jp.evvetro.android.control.BluetoothController
import jp.evvetro.android.control.LocationController
import jp.evvetro.android.control.SdkController
import jp.evvetro.android.data.entity.Attachment
import jp.evvetro.android.store.SldRepository
import jp.evvetro.android.store.SpotStore
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.geoarea.GeoAreaStoreHolder
import jp.evvetro.android.geoarea.GeoLocationManager
import jp.evvetro.android.manager.PPS3Manager
import jp.evvetro.android.schedule.PPScheduleManager
import jp.evvetro.android.util.AppMeta
import jp.evvetro.android.util.GeoAreaUtils
import jp.evvetro.android.util.LocationHelper
import jp.evvetro.android.util.StringUtil
import jp.evvetro.android.util.SyncTasks
import jp.evvetro.android.util.SystemInfo
import jp.evvetro.android.util.WakeLockManager
import jp.evvetro.android.util.WifiUtil
import jp.evvetro.android.notification.store.AlarmPrefs
import jp.evvetro.android.notification.store.AppConfigPrefs
import jp.evvetro.android.notification.store.BatchPrefs
import jp.evvetro.android.notification.store.GeofenceStore
import jp.evvetro.android.notification.store.LogDataStore
import jp.evvetro.android.notification.store.PermissionFlags
import jp.evvetro.android.notification.store.SendLogJobStore
import jp.evvetro.android.wifi.WifiManagerWrapper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date
import java.util.Objects

/**
 * Routes system and alarm broadcasts to tasks posted on HandlerThreads. Nothing is thrown back to
 * the system: onReceive catches every Exception, and each task catches its own.
 */
class PPScheduleReceiver : BroadcastReceiver() {

	// ═════════════════════════════════════════════════════════════════
	//  onReceive — Main entry point
	// ═════════════════════════════════════════════════════════════════

	override fun onReceive(context: Context, intent: Intent) {

		try {

			// This gate stops every action when the PPSDK start flag is off. Several handlers
			// check the same flag again because they are also called from other handlers.
			if(!PermissionFlags.isStartPermissionsPpsdkFlag(context)){
				return
			}

			onReceiveActionExe(context, intent);

		}catch (exception: Exception){

			exception.message
		}
	}

	// ═════════════════════════════════════════════════════════════════
	//  onReceiveActionExe — System event router
	// ═════════════════════════════════════════════════════════════════

	private fun onReceiveActionExe(context: Context, intent: Intent) {

		// A broadcast with no action throws here, and onReceive's catch absorbs it, so no handler
		// runs.
		val action = intent.action!!

		// Boot completed
		if (Intent.ACTION_BOOT_COMPLETED == action) {
			bootCompletedRun(context)

		// Time set or locale changed
		} else if (Intent.ACTION_TIME_CHANGED == action || Intent.ACTION_LOCALE_CHANGED == action) {
			timeSetAndLocaleChangedActionRun(context)

		// App updated
		} else if (Intent.ACTION_MY_PACKAGE_REPLACED == action) {
			replacedPackageActionRun(context)

		// Location provider changed
		} else if (LocationManager.PROVIDERS_CHANGED_ACTION == action) {
			locationProviderChanged(context)

		// Schedule manager time update
		} else if ("jp.pp.android.schedulemanager.update.time" == action) {
			updateScheduleManagerRun(context)
			
		// Bluetooth state changed
		} else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
			// A missing extra gives -1, which is neither ON nor OFF. Intermediate states such as
			// turning on or off are ignored too.
			val bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
			if (bluetoothState == BluetoothAdapter.STATE_ON) {

				// When Bluetooth comes on, beacon detection is set up again. When it goes off,
				// only the SDK schedule is refreshed.
				setUpBeaconDetection(context)

            } else if (bluetoothState == BluetoothAdapter.STATE_OFF) {

				SdkController.refreshSchedule(context)
            }

		// Beacon periodic detection
		} else if ("beacon_detect_alarm" == action) {
			startBeaconDetectionRun(context)

		// Beacon interval detection
		} else if ("beacon_interval_alarm" == action) {
			startBeaconDetectIntervalRun(context)

		// Beacon departure check
		} else if ("beacon_depart_alarm" == action) {
			departBeaconRun(context)

		// WiFi detection alarm
		} else if ("jp.evvetro.android.wifi.receiver.ALARM_ACTION" == action) {
			wifiDetectionAction(context)

		// Detect counter reset
		} else if ("detect_reset_alarm" == action) {
			resetDetectCountAction(context)

		// Log send request
		} else if ("send_log_alarm" == action) {
			// If this extra is absent, the !! in sendLogAdjustmentAlarm throws on the receiver
			// thread before any task is posted. onReceive's catch swallows it.
			val logType = intent.getStringExtra("intent_key_send_log_type")
			sendLogAdjustmentAlarm(context, logType)

		// Batch job check
		} else if ("jp.pp.android.schedulemanager.batch.job.check" == action) {
			executeCheckBatchJob(context)

		// Location update
		} else if ("jp.pp.android.location.changed" == action) {
			locationChanged(context, intent)

		// S3 list periodic fetch
		} else if ("get_s3_list_alarm" == action) {
			executeS3ListPeriodicGetAction(context)

		// Push location update
		} else if ("jp.pp.android.inside.location.changed" == action) {
			insidePushLocationChanged(context, intent)

		} else {
			// Any action not matched above, including ones added to the manifest later, only
			// reruns the batch scheduler.
			otherAction(context)
		}
	}

	// ═════════════════════════════════════════════════════════════════
	//  Event Handlers
	// ═════════════════════════════════════════════════════════════════

	/**
	 * Executes on Boot complete.
	 *
	 * @param context
	 */
	private fun bootCompletedRun(context: Context) {

		// Start PPS
		if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
			return
		}

		// Update the batch task.
		executeBatchScheduler(context)

		// Reset the detect counter.
		resetDetectCountAction(context)

		// Get S3 list.
		executeS3ListPeriodicGetAction(context)

		// Confirm schedules for unregistered PPM logs.
		executeCheckBatchJob(context)

		// Beacon
		if (PermissionFlags.isBeaconStartFlag(context)) {

			// Departure Beacon
			if (SystemInfo.osVersionNumber >= 500) {
				// Departure handling runs only when getOsVersionNumber() reports 500 or more. The
				// same threshold gates the depart-alarm reset in timeSetAndLocaleChangedActionRun.
				departBeaconRun(context)
			}
		}

		// Re-register GeoArea
		if (PermissionFlags.isGeoareaStartFlag(context)) {

			// Geo areas are rebuilt from the stored geofences on the geo-area thread, not on the
			// receiver thread.
			val task = GeoAreaRegisterTask(context)

			HandlerThreads.setAppContext(context)

			HandlerThreads.postGeoAreaThread(task)
		}

		// This runs whenever the start flag is on, even if beacon or geo-area start is off.
		LocationHelper.scheduleLocationTask(context)
	}

	/**
	 * When package version is upgraded.
	 *
	 * @param context
	 */
	private fun replacedPackageActionRun(context: Context) {

		// Migrate saved data
		AppConfigPrefs.migrateLegacyKeys(context)

		// Start PPS
		if(!PermissionFlags.isStartPermissionsPpsdkFlag(context)){
			return
		}

		SystemInfo.resetOnVersionChange(context)

		// Check start-up flag
		updateStartPermissions(context)

		// Reset the time of Batch job for SDK function
		BatchPrefs.INSTANCE.resetFeedbackTime(context)

		// Schedule the batch job.
		BatchPrefs.setDoTime(context, 0L, false)
		updateBatchAlarm(context)

		SyncTasks.syncDeviceId(context)

		// Reset the detect counter.
		resetDetectCountAction(context)

		/*
		 * Move saved location logs into the database.
		 */
		try {

			// One Attachment is reused for every insert. Only its url is overwritten between rows.
			var att:Attachment = Attachment()
			var ary:JSONArray
			var obj:JSONObject

			// Migrate be-location logs
			val detailLocationStr = LogDataStore.getDetailToBeLocationHistory(context)
			// The stored string is cleared before it is parsed. If the JSON is malformed, the
			// history is dropped rather than kept for the next update.
			LogDataStore.clearDetailToBeLocationHistory(context)

			if (!TextUtils.isEmpty(detailLocationStr)) {

				// Each element becomes its own row as a one-element array. For example, [a,b] is
				// inserted as "[a]" and then "[b]".
				val jsonArray = JSONArray(detailLocationStr)
				jsonArray.length()

				for (i in 0 until jsonArray.length()) {

					ary = JSONArray()
					ary.put(jsonArray.get(i))
					att.url = ary.toString()

					SldRepository.insertSld(context, att)
				}

				// Both branches end with the detail history cleared. The else branch clears it
				// right after reading.
				LogDataStore.clearDetailLocationHistory(context)

			// Migrate detail location logs
			}else {

				val accessHistoryStr = LogDataStore.getDetailLocationHistory(context)
				LogDataStore.clearDetailLocationHistory(context)

				if (!TextUtils.isEmpty(accessHistoryStr)) {

					// Entries are separated by a pipe, and fields within an entry by an
					// underscore. For example, "1.5_2.5_10_1000" becomes
					// [{"lat":"1.5","lon":"2.5","hor_ac":"10","time":"1000"}], with every value
					// kept as a string.
					val arr = StringUtil.splitString(accessHistoryStr!!, "\\|")!!

					for (z in arr.indices) {

						obj = JSONObject()
						// An entry with fewer than four fields throws on the index. The catch
						// below then ends the migration, and rows inserted before it stay.
						val detail = StringUtil.splitString(arr[z]!!, "\\_")!!

						ary = JSONArray()
						obj.put("lat", detail[0])
						obj.put("lon", detail[1])
						obj.put("hor_ac", detail[2])
						obj.put("time", detail[3])
						ary.put(obj)

						att.url = ary.toString()

						SldRepository.insertSld(context, att)
					}
				}
			}
		} catch (e: Exception) {

			// A failure stops only the migration. The S3 list fetch and location scheduling below
			// still run.
			e.printStackTrace()
		}

		// Get S3 list.
		executeS3ListPeriodicGetAction(context)

		// Re-register location update
		LocationHelper.scheduleLocationTask(context)
	}

	/**
	 * When the time setting or location language is changed.
	 *
	 * @param context
	 */
	private fun timeSetAndLocaleChangedActionRun(context: Context) {

		// Start PPS
		if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
			return
		}

		// Update the batch task.
		executeBatchScheduler(context)

		// Schedule the batch job.
		updateBatchAlarm(context)

		// Departure Beacon
		if (PermissionFlags.isBeaconStartFlag(context)) {
			if (SystemInfo.osVersionNumber >= 500) {
				AlarmPrefs.setBeaconDepartAlarm(context, false)
			}
		}

		// Update Auto scan option
		setUpBeaconDetection(context)

		// Start WiFi detection
		updateWiFiDetect(context)

		// Reset the counter.
		resetDetectCountAction(context)

		// Get S3 list.
		executeS3ListPeriodicGetAction(context)

		// Confirm schedule of SDK failure logs.
		confirmSendAdjustmentLog(context)

		// Confirm schedule of PPM failure logs.
		executeCheckBatchJob(context)
	}

	/**
	 * Other alarm.
	 *
	 * @param context
	 */
	private fun otherAction(context: Context) {

		// Update the batch task.
		executeBatchScheduler(context)
	}

	/**
	 * Checks the start-up flags after a package update.
	 *
	 * @param context
	 */
	private fun updateStartPermissions(context: Context) {

		// The geofence update flag is set only when at least one spot is stored.
		if (PermissionFlags.isGeoareaStartFlag(context)) {
			if (SpotStore.count(context) > 0) {
				GeofenceStore.setGeofenceExist(context, true)
			}
		}

		// The service task is restarted only on API 26 and higher when Wi-Fi start is on.
		if (PermissionFlags.isWifiStartFlag(context) && Build.VERSION.SDK_INT >= 26) {

			SdkController.startServiceTask(context)
		}
	}

	/**
	 * Confirm send logs at regular intervals
	 */
	private fun confirmSendAdjustmentLog(context: Context) {

		val task = ScheduleEntryRefreshTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 * Run for executing relocation
	 */
	private fun locationChanged(context: Context, intent: Intent) {

		val task = LocationUpdateTask(context, intent)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postGeoAreaThread(task)
	}


	/**
	 * Run when the inside push location information has changed.
	 *
	 * @param context
	 */
	private fun insidePushLocationChanged(context: Context, intent: Intent) {

		val task = LocationChangedTask(context, intent)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postGeoAreaThread(task)
	}

	private fun executeS3ListPeriodicGetAction(context: Context) {

		// Start PPS
		if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
			return
		}

		val task = PeriodicJobTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	private fun resetDetectCountAction(context: Context) {

		// Start PPS
		if (!PermissionFlags.isStartPermissionsPpsdkFlag(context)) {
			return
		}

		val task = ResetScheduleTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 * PPMログが送信されていない時のためのアラームによるタスク
	 *
	 * @param context
	 */
	private fun executeCheckBatchJob(context: Context){

		val task = CheckBatchJobTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 * Batch Scheduler Task
	 *
	 * @param context
	 */
	private fun executeBatchScheduler(context: Context) {

		val task = BatchSchedulerTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 * Registers the batch processing time.
	 *
	 * @param context
	 */
	private fun updateBatchAlarm(context: Context) {

		val task = BatchAlarmTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 *  Location provider status change handler
	 *
	 * @param context
	 */
	private fun locationProviderChanged(context: Context) {

		val task = LocationProviderTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postGeoAreaThread(task)
	}

	/**
	 * Schedule manager update handler
	 *
	 * @param context
	 */
	private fun updateScheduleManagerRun(context: Context) {
		executeBatchScheduler(context)
	}

	/**
	 * Beacon departure event processor
	 *
	 * @param context
	 */
	private fun departBeaconRun(context: Context) {

		val task = DepartBeaconTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postBeaconThread(task)
	}

	/**
	 * Sets up Beacon detection.
	 *
	 * @param context The context in which the receiver is running.
	 */
	private fun setUpBeaconDetection(context: Context) {

		val task = BeaconSetupTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postBeaconThread(task)
	}

	/**
	 * Run when Beacon auto-scan is starting.
	 *
	 * @param context
	 */
	private fun startBeaconDetectionRun(context: Context) {

		val task = BeaconDetectTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postBeaconThread(task)
	}

	/**
	 * Run when Beacon interval scan is starting.
	 *
	 * @param context
	 */
	private fun startBeaconDetectIntervalRun(context: Context) {

		val task = BeaconDetectIntervalTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postBeaconThread(task)
	}

	/**
	 * Run when start sending logs
	 *
	 * @param context
	 */
	private fun sendLogAdjustmentAlarm(context: Context, logType: String?) {

		// A null log type throws here, before the task is created.
		val task = SendLogTask(context, logType!!)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postMainThread(task)
	}

	/**
	 * Executes WiFi detection by starting scanning.
	 *
	 * @param context The context in which the receiver is running.
	 */
	private fun updateWiFiDetect(context: Context) {

		val task = WifiDetectTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postWifiThread(task)
	}

	/**
	 *  Runs the WiFi detection alarm.
	 *
	 * @param context The context in which the receiver is running.
	 */
	private fun wifiDetectionAction(context: Context) {

		val task = WifiAlarmTask(context)

		HandlerThreads.setAppContext(context)

		HandlerThreads.postWifiThread(task)
	}

	// ═════════════════════════════════════════════════════════════════
	//  Private Runnable Tasks
	// ═════════════════════════════════════════════════════════════════

	/**
	 * 位置情報の自動更新イベントが送信された時に処理
	 */
	private class LocationChangedTask(
		private val context: Context,
		private val intent: Intent
	) : Runnable {
		override fun run() {

			// processed becomes true only after checkGeoAreas returns. The finally block uses it
			// to decide whether location updates stop.
			var processed = false
			var wakeLock: PowerManager.WakeLock? = null

			try {

				wakeLock = WakeLockManager.acquireWakeLock(context, LocationController::class.java)

				if(LocationResult.hasResult(intent)
				&& GeoLocationManager.getInstance().isRecentlyUpdated){

					val locationResult = LocationResult.extractResult(intent)
					val location = locationResult!!.getLastLocation()

					Objects.toString(location)
					// A result without a last location throws here. processed stays false, so
					// updates continue while isRecentlyUpdated() is still true.
					location!!.accuracy
					location!!.time

					if(LocationHelper.isLocationFresh(context, location)) {

						// This is cleared before the geo-area check, so it is already zero even if
						// checkGeoAreas throws.
						GeoLocationManager.getInstance().lastUpdateTime = 0L

						val locationCallback = GeoLocationManager.getInstance().locationCallback!!

						Objects.toString(locationCallback)

						// Verify the current location
						GeoAreaManager.checkGeoAreas(context, locationCallback, location)

						processed = true
					}
				}

			}catch(ex:NoClassDefFoundError){

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}catch(ex:Exception){

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}finally {

				// Stop location updates once processed or when no longer recently updated
				if(processed ||
					!GeoLocationManager.getInstance().isRecentlyUpdated){
					GeoLocationManager.getInstance().stopLocationUpdates(context)
				}

				WakeLockManager.releaseWakeLock(LocationController::class.java, wakeLock)
			}
		}
	}

	/**
	 * 位置情報のアップデートが送信された時に処理
	 */
	private class LocationUpdateTask(
		private val context: Context,
		private val intent: Intent
	) : Runnable {
		override fun run() {

			var wakeLock: PowerManager.WakeLock? = null

				try {

					if(!PermissionFlags.isRemoteStopPpsdkFlag(context)
						&& PermissionFlags.isServiceStartFlag(context)){

						if(LocationResult.hasResult(intent)) {


							// The wake lock is taken only when a result is present. In every other
							// path, wakeLock is still null when the finally block runs.
							wakeLock = WakeLockManager.acquireWakeLock(context, LocationController::class.java)

							val locationResult = LocationResult.extractResult(intent)
							val location = locationResult!!.lastLocation

							Objects.toString(location)
							Objects.toString(location)

							if(location != null) {

								var ppm2DataSave = AppConfigPrefs.isPpm2LocationEnabled(context)
								var toBeLocationSave = AppConfigPrefs.isToBeLocation(context)

								// Wi-Fi scan results and connection info are gathered only for
								// to-be-location saving. For PPM2-only saving, both are passed as
								// null.
								if(ppm2DataSave || toBeLocationSave) {

									var scanList:List<ScanResult?>? = null
									var wifiInfo:WifiInfo? = null

									if(toBeLocationSave){

										scanList = WifiUtil.getScanResults(context)
										wifiInfo = WifiUtil.getConnectionInfo(context)
									}

									// Send result location to server.
									LocationHelper.sendLocationWithWifi(context, location, scanList, wifiInfo)
								}
							}

							// This block runs even when location is null. onLocationChanged then
							// receives null, and pruneMonitoringAreas throws, which the catch reports.
							var geoAreaManager = GeoAreaStoreHolder.getInstance(context)

							var appContext = geoAreaManager.context

							if (appContext != null) {
								if (PermissionFlags.isStartPermissionsGeoareaFlag(appContext)) {

									if (!PermissionFlags.isRemoteStopGeoareaFlag(appContext)) {
										if (PermissionFlags.isGeoareaStartFlag(appContext)) {

											if (GeofenceStore.isGeofenceExist(appContext)) {

												// When the geo area is active, a beacon scan is
												// started instead of passing the location to the
												// geo-area store.
												if (AppConfigManager.obtain(appContext).isGeoAreaDetectLimitReached()) {

													if (PermissionFlags.isGeoareaStartFlag(appContext)) {

														SdkController.startBeaconScan(appContext)
													}
												}else{

													// Pass the changed location to the GeoArea store.
													geoAreaManager.onLocationChanged(location)
												}
											}
										}
									}
								}
							}
							GeoAreaUtils.pruneMonitoringAreas(context, location!!)
						}
					}
				}catch(ex:NoClassDefFoundError){

					ex.message
					EventSender.reportError(context, ExceptionWrapper.wrap(ex))
				}catch(ex:Exception){

					ex.message
					EventSender.reportError(context, ExceptionWrapper.wrap(ex))
				}finally {

					WakeLockManager.releaseWakeLock(LocationController::class.java, wakeLock)
				}
		}
	}

	/**
	 * ジオエリア情報を登録し直す
	 */
	private class GeoAreaRegisterTask(private val context: Context) : Runnable {
		override fun run() {

			val manager = GeoAreaStoreHolder.getInstance(context)

			try {

				var appContext =  manager.context

				if(appContext != null){

					if(AppMeta.isSdkDevelop(appContext)) {

						LogDataStore.setGeoAreaRegisterTime(appContext, System.currentTimeMillis())
					}

					var geofenceArray = GeofenceStore.getRegisteredGeofences(appContext)

					// An empty stored array leaves the current areas untouched. They are not
					// cleared.
					if (geofenceArray.length() != 0) {

						// The list is cleared first, so the rebuilt list comes only from the
						// stored array.
						manager.clearGeoAreas()

						for (i in 0 until geofenceArray.length()) {

							val geofenceObj = geofenceArray.getJSONObject(i)

							// geo_id is passed as the Location provider name, which is the only
							// string Location's constructor takes.
							val location = Location(geofenceObj.getString("geo_id"))
							location.setLatitude(geofenceObj.getDouble("lat"))
							location.setLongitude(geofenceObj.getDouble("lon"))

							val geoArea = GeoAreaStoreHolder.createCircleArea(location, geofenceObj.getInt("radius"))

							manager.addGeoArea(geoArea)
						}

						manager.saveGeoAreas(manager.geoAreaList, false)
					}
				}
			} catch (ex: Exception) {

				ex.message
			}
		}
	}

	/**
	 * Beacon検索の自動更新イベントが送信された時に処理
	 */
	private class DepartBeaconTask(private val context: Context): Runnable {
		override fun run() {
			try {
				// The depart alarm flag is cleared before any check, so it is reset even when
				// beacon start is off or remotely stopped.
				AlarmPrefs.setBeaconDepartAlarm(context, false)

				if (!PermissionFlags.isBeaconStartFlag(context)) {
					return
				}

				if (PermissionFlags.isRemoteStopBeaconFlag(context)) {

					BluetoothController.stop(context)
					return
				}

				BeaconTasks.scheduleDepartAlarm(context)

			} catch (e: NoClassDefFoundError) {

				e.message
				EventSender.reportError(context, ExceptionWrapper.wrap(e))
			} catch (e: Exception) {

				e.message
				EventSender.reportError(context, ExceptionWrapper.wrap(e))
			}
		}
	}

	/**
	 * 送信できなかったログをバッチ処理で送信する
	 */
	private class SendLogTask(private val context: Context, private val logType: String): Runnable {
		override fun run() {
			try {
				if (PermissionFlags.isRemoteStopPpsdkFlag(context)) {
					return
				}

				LogSendNetworkManager
					.sendRequest(LogSendNetworkManager.getInstance(context), logType)

				if (!TextUtils.isEmpty(logType)) {

					// "IMP" maps to 3588 and any other non-empty type to 3589. A null or empty
					// type removes no job.
					val jobId = if ("IMP" == logType) 3588 else 3589

					// The job is removed only if sendRequest returned without throwing. Otherwise,
					// the catch skips this line.
					SendLogJobStore.INSTANCE.removeJob(context, jobId)
				}

			} catch (ex: Exception) {

				ex.message
			}
		}
	}

	/**
	 * ログが送信されず有効期限を過ぎて送信できなかった時にアプリの起動などによるテータの再送信
	 */
	private class ScheduleEntryRefreshTask(private val context: Context): Runnable {
		override fun run() {
			try {

				val manager = SendLogManager.provider.getInstance(context)

				val jobList = SendLogJobStore.INSTANCE.getJobs(manager.context)

				val currentTime = System.currentTimeMillis()

				for (job in jobList) {

					val jobId = job.code
					val scheduleTime = job.timestamp
					val jobDataObject = job.text

					// Overdue jobs are sent now and their task is cancelled. Others are scheduled
					// again at their original time. Equal times count as not yet due, so a job
					// with time 1000 checked at 1000 is rescheduled.
					if (currentTime > scheduleTime) {

						LogSendNetworkManager
							.sendRequest(LogSendNetworkManager.getInstance(manager.context), jobDataObject)

						PPScheduleManager
							.getInstance(manager.context).cancelTask(jobId);

					} else {

						// A job that is not yet due and has no text throws here, which ends the
						// loop for the jobs after it.
						PPScheduleManager
							.getInstance(manager.context).scheduleLog(jobDataObject!!, scheduleTime)
					}
				}
			} catch (ex: Exception) {

				ex.message
			}
		}
	}

	/**
	 *  リセットのアラームを実行する
	 */
	private class ResetScheduleTask(private val context: Context) : Runnable {
		override fun run() {

			AppConfigManager.obtain(context).isScheduleActive()
		}
	}

	/**
	 * Do periodic job.
	 */
	private class PeriodicJobTask(private val context: Context): Runnable {
		override fun run() {

			var wakeLock: PowerManager.WakeLock? = null

			try {

				wakeLock = WakeLockManager.acquireWakeLock(context, PPS3Manager::class.java)

				val executor = PPS3Manager.getInstance(context)
				executor.runSync()

				val scheduler = PPScheduleManager.getInstance(context)
				scheduler.scheduleS3ListAlarm()

			} catch (ex: Exception) {

				ex.message
			}finally {

				WakeLockManager.releaseWakeLock(PPS3Manager::class.java, wakeLock)
			}
		}
	}

	/**
	 * 位置情報プロバイダが変更された時に処理
	 */
	private class LocationProviderTask(private val context: Context) : Runnable {
		override fun run() {

			var wakeLock: PowerManager.WakeLock? = null

			try {

				wakeLock = WakeLockManager.acquireWakeLock(context, LocationController::class.java)

				if(!PermissionFlags.isRemoteStopPpsdkFlag(context)
					&& PermissionFlags.isServiceStartFlag(context)) {

					if (LocationHelper.isLocationProviderEnabled(context)) {
						if (PermissionFlags.isGeoareaStartFlag(context)) {

							val location = LocationHelper.getBestLocation(context)

							GeoAreaManager.refreshLocation(context, location)
						}

						// Start location updates
						LocationHelper.startLocationUpdates(context)

					} else {

						if (PermissionFlags.isGeoareaStartFlag(context)) {
							GeoAreaUtils.pruneRegisteredGeoAreas(context)
							GeoAreaStoreHolder.getInstance(context).resetGeoAreas()
						}

						GeoAreaStoreHolder.getInstance(context).stopMonitoring()
					}
				}
			}catch(ex:NoClassDefFoundError){

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}catch(ex:Exception){

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}finally{

				WakeLockManager.releaseWakeLock(LocationController::class.java, wakeLock)
			}
		}
	}

	/**
	 * バッチ処理時間を登録する
	 */
	private class BatchAlarmTask(private val context: Context): Runnable {
		override fun run() {
			try {
				BatchTaskManager.recordBatchTimes(context, Date())
			} catch(ex: Exception){

				ex.message
			}
		}
	}

	/**
	 * バッチ処理を実行する
	 */
	private class BatchSchedulerTask(private val context: Context): Runnable {
		override fun run() {
			try{
				BatchTaskManager.obtain(context).runPendingTasks()
			} catch(ex: Exception){

				ex.message
			}
		}
	}

	/**
	 * ログが送信されているか確認する
	 */
	private class CheckBatchJobTask(private val context: Context): Runnable {
		override fun run() {
			try {
				PPScheduleManager.getInstance(context).checkAlarms()
			} catch (ex: Exception) {

				ex.message
			}
		}
	}

	/**
	 * Detecting WiFi as long as it's required.
	 */
	private class WifiDetectTask(private val context: Context): Runnable {
		override fun run() {
			try {

				// Without the Wi-Fi start permission flag, nothing is done, not even a service
				// restart.
				if(!PermissionFlags.isStartPermissionsWifiFlag(context)) {
					return
				}

				// Both "Wi-Fi not started" and "Wi-Fi remotely stopped" restart the service task
				// and skip scanning.
				if(!PermissionFlags.isWifiStartFlag(context)) {

					SdkController.startServiceTask(context)
					return
				}

				if (PermissionFlags.isRemoteStopWifiFlag(context)) {

					SdkController.startServiceTask(context)
					return
				}

				val manager = WifiManagerWrapper.getInstance()

				manager.updateScanState(context)

				// A null scan state after updateScanState throws here and is reported through
				// EventSender.
				var state = manager.scanState!!


				if (state.running) {
					// A null trigger is passed here, while the alarm path passes
					// "process_on_alarm_time_event", so processScan can tell the two apart.
					WifiManagerWrapper.processScan(context, null)
				}

			} catch (ex: Exception) {
				ex.printStackTrace()

				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}
		}
	}

	/**
	 * Perform the startup actions for the WiFi task.
	 */
	private class WifiAlarmTask(private val context: Context): Runnable {
		override fun run() {
			try {

				//If Remote Stop WiFi flag is true
				if (PermissionFlags.isRemoteStopWifiFlag(context)) {
					SdkController.startServiceTask(context)
					return
				}

				val manager = WifiManagerWrapper.getInstance()

				manager.updateScanState(context)

				val state = manager.scanState!!

				if (state.running) {
					WifiManagerWrapper.processScan(context, "process_on_alarm_time_event")
				}

			} catch (e: NoClassDefFoundError) {
				e.message
				EventSender.reportError(context, ExceptionWrapper.wrap(e))
			} catch (e: Exception) {
				e.message
				EventSender.reportError(context, ExceptionWrapper.wrap(e))
			}
		}
	}

	/**
	 * When the Beacon scan is started automatically.
	 */
	private class BeaconDetectTask(private val context: Context): Runnable {
		override fun run() {
			try {

				if(!PermissionFlags.isBeaconStartFlag(context)) {
					return
				}

				if(PermissionFlags.isRemoteStopBeaconFlag(context)){

					BluetoothController.stop(context)

					return
				}

				// Without the service start flag, the scheduled scan stops Bluetooth instead of
				// refreshing beacon tasks.
				if(PermissionFlags.isServiceStartFlag(context)) {

					BeaconTasks.checkSighting(context)

				}else{

					BluetoothController.stop(context)
				}

			} catch (ex: NoClassDefFoundError) {

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			} catch (ex: Exception) {

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}
		}
	}

	/**
	 * When the interval Beacon scan is started automatically.
	 */
	private class BeaconDetectIntervalTask(private val context: Context): Runnable {
		override fun run() {
			try {

				if(!PermissionFlags.isBeaconStartFlag(context)) {
					return
				}

				if(PermissionFlags.isRemoteStopBeaconFlag(context)){

					BluetoothController.stop(context)

					return
				}

				// This follows the same rule as BeaconDetectTask, but calls refreshSchedule
				// instead of refreshTasks.
				if(PermissionFlags.isServiceStartFlag(context)) {

					BeaconTasks.scheduleDetectAlarm(context)

				}else{

					BluetoothController.stop(context)
				}

			} catch (ex: NoClassDefFoundError) {

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			} catch (ex: Exception) {

				ex.message
				EventSender.reportError(context, ExceptionWrapper.wrap(ex))
			}
		}
	}

	/**
	 * Setup Beacon detection.
	 */
	private class BeaconSetupTask(private val context: Context): Runnable {
		override fun run() {
			try {

					if(!PermissionFlags.isBeaconStartFlag(context)) {
						return
					}

					if(PermissionFlags.isRemoteStopBeaconFlag(context)
						|| AppConfigManager.obtain(context).isBeaconDetectLimitReached()){

						BluetoothController.stop(context)

						return
					}

				val beaconController = BluetoothController.getInstance()

				// Scanner setup needs both the beacon start permission and an enabled adapter.
				// Otherwise, the task ends silently.
				if (PermissionFlags.isStartPermissionsBeaconFlag(context)
					&& BluetoothController.isEnabled()) {

					// Give up when the scanner cannot be used
					try {
						BluetoothController.checkPermissions(context)
					} catch (e: SecurityException) {
						// A SecurityException from initScanner ends the task without reporting,
						// unlike the other beacon tasks.
						return
					}

					// With the service start flag on, the location area is updated. Otherwise,
					// auto scan is started directly.
					if (PermissionFlags.isServiceStartFlag(context)) {

						BeaconTasks.isReady(context)

					}else {

						BluetoothController.start(context)
					}
				}

			} catch (e: Exception) {

				e.message
			}
		}
	}
}
