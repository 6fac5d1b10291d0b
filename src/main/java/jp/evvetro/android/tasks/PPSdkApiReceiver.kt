/*
 * Receives broadcasts carrying detection results for beacons, beacon tags, Wi-Fi, Wi-Fi tags and
 * geo areas, plus error reports, and turns each one into a call on an overridable no-op callback.
 * onReceive filters by target package and action, then passes the extras bundle to one private act
 * method per action. Each act method walks the bundle's keys and picks the arrive, sighting,
 * depart, at, inside or left callback for every key it recognises. For tag arrivals and for
 * geo-area at and inside events, the payload is copied and the copy is linked into the payload's
 * tag objects before the callback sees it. Any exception raised during dispatch, including one
 * thrown by a subclass's override, ends processing of that broadcast and is discarded. The
 * receiver keeps no state between broadcasts.
 */
package jp.evvetro.android.tasks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import jp.evvetro.android.PPGeoAreaResult
import jp.evvetro.android.PPWifiTagVisit
import jp.evvetro.android.PPWifiVisit
import jp.evvetro.android.PPiBeaconTagVisit
import jp.evvetro.android.PPiBeaconVisit
import jp.evvetro.android.util.ParcelUtil

/**
 * iBeacon,Wi-Fi,Geofenceなどの検知を受信するためのレシーバです。このレシーバを継承し、AndroidManifest.xmlにレシーバを登録してご利用ください。
 * メソッドをオーバーライドすると検知を受信可能になります。
 * Broadcast Receiver to receive detection such as iBeacon, Wi-Fi, Geofence and so on.
 * To receive broadcasts, inherit this receiver, and add intent filter to your AndroidManifest.xml.
 * Provide each method's implementation, by overriding them.
 *
 */
abstract class PPSdkApiReceiver : BroadcastReceiver() {
    /**
     * iBeacon到着検知が行われた際に実行されます。<br/>
     * To receive iBeacon detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeacon到着したiBeacon情報です。
     */
    open fun onBeaconArrive(
        context: Context,
        visit: PPiBeaconVisit
    ) {
    }

    /**
     * iBeacon発見検知が行われた際に実行されます。<br/>
     * To receive iBeacon detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeacon発見したiBeacon情報です。
     */
    open fun onBeaconSighting(
        context: Context,
        visit: PPiBeaconVisit
    ) {
    }

    /**
     * iBeacon出発検知が行われた際に実行されます。<br/>
     * To receive iBeacon detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeacon出発したiBeacon情報です。
     */
    open fun onBeaconDepart(
        context: Context,
        visit: PPiBeaconVisit
    ) {
    }

    /**
     * iBeaconTag到着検知が行われた際に実行されます。<br/>
     * To receive iBeaconTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeaconTag到着したiBeaconTag情報です。
     */
    open fun onBeaconTagArrive(
        context: Context,
        visit: PPiBeaconTagVisit?
    ) {
    }

    /**
     * iBeaconTag発見検知が行われた際に実行されます。<br/>
     * To receive iBeaconTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeaconTag発見したiBeaconTag情報です。
     */
    open fun onBeaconTagSighting(
        context: Context,
        visit: PPiBeaconTagVisit
    ) {
    }

    /**
     * iBeaconTag出発検知が行われた際に実行されます。<br/>
     * To receive iBeaconTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit iBeaconTag出発したiBeaconTag情報です。
     */
    open fun onBeaconTagDepart(
        context: Context,
        visit: PPiBeaconTagVisit
    ) {
    }

    /**
     * Wi-Fi到着検知が行われた際に実行されます。<br/>
     * To receive Wi-Fi detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-Fi到着したWi-Fi情報です。
     */
    open fun onWifiArrive(
        context: Context,
        visit: PPWifiVisit
    ) {
    }

    /**
     * Wi-Fi発見検知が行われた際に実行されます。<br/>
     * To receive Wi-Fi detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-Fi発見したWi-Fi情報です。
     */
    open fun onWifiSighting(
        context: Context,
        visit: PPWifiVisit
    ) {
    }

    /**
     * Wi-Fi出発検知が行われた際に実行されます。<br/>
     * To receive Wi-Fi detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-Fi出発したWi-Fi情報です。
     */
    open fun onWifiDepart(
        context: Context,
        visit: PPWifiVisit
    ) {
    }

    /**
     * Wi-FiTag到着検知が行われた際に実行されます。<br/>
     * To receive Wi-FiTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-FiTag到着したWi-FiTag情報です。
     */
    open fun onWifiTagArrive(
        context: Context,
        visit: PPWifiTagVisit?
    ) {
    }

    /**
     * Wi-FiTag発見検知が行われた際に実行されます。<br/>
     * To receive Wi-FiTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-FiTag発見したWi-FiTag情報です。
     */
    open fun onWifiTagSighting(
        context: Context,
        visit: PPWifiTagVisit
    ) {
    }

    /**
     * Wi-FiTag出発検知が行われた際に実行されます。<br/>
     * To receive Wi-FiTag detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param visit Wi-FiTag出発したWi-FiTag情報です。
     */
    open fun onWifiTagDepart(
        context: Context,
        visit: PPWifiTagVisit
    ) {
    }

    /**
     * GeoArea内に滞在している場合に実行されます。<br/>
     * To receive GeoArea being-in-area detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param result [PPGeoAreaResult]情報です。
     */
    open fun onGeoAreaAt(
        context: Context,
        result: PPGeoAreaResult?
    ) {
    }

    /**
     * GeoAreaに入った際に実行されます。<br/>
     * To receive GeoArea inside-area detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param result [PPGeoAreaResult]情報です。
     */
    open fun onGeoAreaInside(
        context: Context,
        result: PPGeoAreaResult?
    ) {
    }

    /**
     * GeoAreaから出た際に実行されます。<br/>
     * To receive GeoArea leave-out-area detection, override this method.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param result [PPGeoAreaResult]情報です。
     */
    open fun onGeoAreaLeft(
        context: Context,
        result: PPGeoAreaResult?
    ) {
    }

    /**
     * To receive errors.<br/>
     *
     * @param context アプリケーションコンテキストです。
     * @param extras 詳細警告です。
     */
    open fun onErrorCause(
        context: Context,
        extras: Bundle
    ) {
    }

    /**
     * Implement each method's behaviour,by overriding them.<br/>
     * <br/>
     * 該当箇所のメソッドをオーバーライドし、処理を記述してください
     * <br/>
     * Broadcasts addressed to this package are dispatched to the callback matching their action.
     */
    override fun onReceive(
        context: Context?,
        intent: Intent?
    ) {
        // Both arguments are nullable in this signature. Without a context the package comparison
        // below cannot be made, so the broadcast is dropped.
        if (intent == null || context == null) {
            return;
        }
        // The try covers parsing and every callback. A missing extras bundle, a mistyped payload
        // or an exception thrown inside an override all end up in the catch below, and no callback
        // runs for the keys that follow.
        try {
            // Only broadcasts explicitly addressed to this app's own package are handled. An
            // implicit broadcast has a null package and is skipped, and so is one aimed at another
            // package.
            if (intent.getPackage() != null && context.getPackageName().equals(intent.getPackage())) {
                val action = intent.getAction();
                // TextUtils.isEmpty treats both null and "" as empty, so a broadcast without an
                // action returns before reaching the when.
                if (TextUtils.isEmpty(action)) {
                    return;
                }
                // Every recognised action requires extras, and getExtras returning null throws
                // into the outer catch. Unknown actions fall into the empty else and do nothing.
                when (action) {
                    "jp.evvetro.android.BEACON" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        actBeacon(context, extras)
                    }
                    "jp.evvetro.android.BEACON_TAG" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        actBeaconTag(context, extras)
                    }
                    "jp.evvetro.android.WIFI" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        actWifi(context, extras)
                    }
                    "jp.evvetro.android.WIFI_TAG" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        actWifiTag(context, extras)
                    }
                    "jp.evvetro.android.GEOAREA" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        actGeoArea(context, extras)
                    }
                    "jp.evvetro.android.ERROR_CAUSE" -> {
                        val extras = intent.getExtras() ?: throw NullPointerException()
                        // Error bundles are passed on whole without reading any key, so the
                        // override decides which entries it understands.
                        onErrorCause(context, extras)
                    }
                    else -> {
                    }
                }
            }
        } catch (e: Exception) {
            // Evaluating the message has no effect, so the caught exception is dropped without
            // logging and onReceive returns normally.
            e.message;

        }
    }

    /**
     * Maps the three beacon keys to their callbacks, one call per matching key.
     */
    private fun actBeacon(
        context: Context,
        bundle: Bundle
    ) {
        // Every key in the bundle is checked, so a bundle holding both an arrive and a depart
        // entry triggers both callbacks, in whatever order keySet returns them. Keys not listed
        // here are ignored.
        for (key in bundle.keySet()) {
            when (key) {
                "ppsdk_action_beacon_arrive" -> {
                    // The safe cast yields null both when the entry is missing and when it holds
                    // another type. Either case throws, which abandons this key and all later keys
                    // of the broadcast.
                    val data = bundle.get(key) as? PPiBeaconVisit?
                        ?: throw NullPointerException()
                    onBeaconArrive(context, data)
                }
                "ppsdk_action_beacon_visit" -> {
                    val data = bundle.get(key) as? PPiBeaconVisit?
                        ?: throw NullPointerException()
                    onBeaconSighting(context, data)
                }
                "ppsdk_action_beacon_depart" -> {
                    val data = bundle.get(key) as? PPiBeaconVisit?
                        ?: throw NullPointerException()
                    onBeaconDepart(context, data)
                }
            }
        }
    }

    /**
     * Same key walk as actBeacon, except that an arrival attaches a parent copy to its tag before
     * dispatch.
     */
    private fun actBeaconTag(
        context: Context,
        bundle: Bundle
    ) {
        for (key in bundle.keySet()) {
            when (key) {
                "ppsdk_action_beacon_tag_arrive" -> {
                    // Unlike sighting and depart, an arrival does not throw on a null or mistyped
                    // entry. onBeaconTagArrive receives null instead, which matches its nullable
                    // parameter.
                    val data = bundle.get(key) as? PPiBeaconTagVisit?
                    data?.getPPiBeaconTag()?.let {
                        try {
                            // deepCopy(data) is evaluated before setParentBeaconTagVisit runs, so
                            // the stored parent is a separate snapshot whose own tag has no parent
                            // set here. If copying or the cast fails, the stack trace is printed
                            // and the callback still receives data, without the parent being set
                            // here.
                            it.setParentBeaconTagVisit(ParcelUtil.deepCopy(data) as PPiBeaconTagVisit)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    onBeaconTagArrive(context, data)
                }
                "ppsdk_action_beacon_tag_visit" -> {
                    // Sighting and depart keep the stricter rule: a missing or mistyped entry
                    // throws into the catch in onReceive.
                    val data = bundle.get(key) as? PPiBeaconTagVisit?
                        ?: throw NullPointerException()
                    onBeaconTagSighting(context, data)
                }
                "ppsdk_action_beacon_tag_depart" -> {
                    val data = bundle.get(key) as? PPiBeaconTagVisit?
                        ?: throw NullPointerException()
                    onBeaconTagDepart(context, data)
                }
            }
        }
    }

    private fun actWifi(
        context: Context,
        bundle: Bundle
    ) {
        // Same key walk as actBeacon. Each of the three Wi-Fi keys maps to one callback, and a
        // missing or mistyped PPWifiVisit throws.
        for (key in bundle.keySet()) {
            when (key) {
                "ppsdk_action_wifi_arrive" -> {
                    val data = bundle.get(key) as? PPWifiVisit?
                        ?: throw NullPointerException()
                    onWifiArrive(context, data)
                }
                "ppsdk_action_wifi_visit" -> {
                    val data = bundle.get(key) as? PPWifiVisit?
                        ?: throw NullPointerException()
                    onWifiSighting(context, data)
                }
                "ppsdk_action_wifi_depart" -> {
                    val data = bundle.get(key) as? PPWifiVisit?
                        ?: throw NullPointerException()
                    onWifiDepart(context, data)
                }
            }
        }
    }

    private fun actWifiTag(
        context: Context,
        bundle: Bundle
    ) {
        for (key in bundle.keySet()) {
            when (key) {
                "ppsdk_action_wifi_tag_arrive" -> {
                    // Handled like a beacon tag arrival. A null data is passed on unchanged, and a
                    // non-null tag gets a deep copy of the visit as its parent, with copy failures
                    // printed and ignored.
                    val data = bundle.get(key) as? PPWifiTagVisit?
                    data?.getPpWifiTag()?.let {
                        try {
                            it.setParentWifiTagVisit(ParcelUtil.deepCopy(data) as PPWifiTagVisit)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    onWifiTagArrive(context, data)
                }
                "ppsdk_action_wifi_tag_visit" -> {
                    // As with beacon tags, only the arrival tolerates null, so a missing sighting
                    // or depart entry stops the broadcast.
                    val data = bundle.get(key) as? PPWifiTagVisit?
                        ?: throw NullPointerException()
                    onWifiTagSighting(context, data)
                }
                "ppsdk_action_wifi_tag_depart" -> {
                    val data = bundle.get(key) as? PPWifiTagVisit?
                        ?: throw NullPointerException()
                    onWifiTagDepart(context, data)
                }
            }
        }
    }

    private fun actGeoArea(
        context: Context,
        bundle: Bundle
    ) {
        for (key in bundle.keySet()) {
            // The cast runs for every key before the key is matched, so unrelated keys are cast
            // too and just produce null. None of the geo-area cases throws, so all three callbacks
            // may receive null.
            val result = bundle.get(key) as? PPGeoAreaResult?
            when (key) {
                "ppsdk_action_geo_area_at" -> {
                    // Only a result with a non-null ppGeoArea is linked. One copy is made by
                    // writing the result to a Parcel and reading it back through CREATOR, and that
                    // single copy becomes the parent of every tag in the area. Because the copy is
                    // built before any parent is set, its own tags carry no link set here.
                    result?.ppGeoArea?.let {
                        val copy = PPGeoAreaResult.CREATOR.createFromParcel(ParcelUtil.toParcel(result))
                        result.ppGeoArea.tags.forEach {
                            it.setParentGeoAreaResult(copy)
                        }
                    }
                    onGeoAreaAt(context, result)
                }
                "ppsdk_action_geo_area_left" -> {
                    // Left results are forwarded unchanged, with no copy made and no parent
                    // attached to their tags.
                    onGeoAreaLeft(context, result)
                }
                "ppsdk_action_geo_area_inside" -> {
                    // Same linking as the at case, so each tag reached from an inside callback
                    // also has a snapshot of its enclosing result as its parent.
                    result?.ppGeoArea?.let {
                        val copy = PPGeoAreaResult.CREATOR.createFromParcel(ParcelUtil.toParcel(result))
                        result.ppGeoArea.tags.forEach {
                            it.setParentGeoAreaResult(copy)
                        }
                    }
                    onGeoAreaInside(context, result)
                }
            }
        }
    }

}
