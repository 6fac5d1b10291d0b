/*
 * Mutable cache record in which only key is fixed; the scan code updates rssi, lastSeenAt and
 * missCount in place.
 */
package jp.evvetro.android.wifi.visit;

import jp.evvetro.android.data.entity.Coupon;

/**
 * One Wi-Fi (keyed by its wifi id) seen by the scan: its stored record, last rssi, when it was
 * last seen and how many scans have missed it since.
 */
public final class WifiCacheEntry {
    public final String key;
    public Coupon coupon;
    public int rssi;
    public long lastSeenAt;
    public int missCount;

    /**
     * Leaves coupon null and every number at zero until a caller sets them.
     */
    public WifiCacheEntry(String key) {
        this.key = key;
    }

    public WifiCacheEntry(String key, Coupon coupon, int rssi) {
        this.key = key;
        this.coupon = coupon;
        this.rssi = rssi;
    }
}
