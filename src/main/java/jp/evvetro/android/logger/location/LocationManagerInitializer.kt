/*
 * Builds a GPS operator from the shared manager's context, stores it on the manager and starts it,
 * swallowing exceptions.
 */
package jp.evvetro.android.logger.location

class LocationManagerInitializer(private val manager: PpLocationManager) : Runnable {
    override fun run() {
        try {
            // 位置情報の取得トリガー
            this.manager.operator = GpsLocationOperator(this.manager.context)
            this.manager.operator!!.startProcess()
        } catch (e: Exception) {
            e.message
        }
    }
}
