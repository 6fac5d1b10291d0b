/*
 * Plain mutable holder with public fields and no methods; whoever shares an instance reads and
 * writes these values directly.
 */
package jp.evvetro.android.wifi;

/**
 * State of the periodic Wi-Fi scan: the low (idle) and high (near a registered Wi-Fi) intervals in
 * seconds, the interval in use, and whether the scan alarm is running.
 */
public final class WifiScanState {
    public int lowScanInterval;
    public int highScanInterval;
    public int scanInterval;
    public boolean running;
}
