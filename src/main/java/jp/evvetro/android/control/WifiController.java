/*
 * Controls Wi-Fi scanning. stopWifi halts the WifiManagerWrapper scan and clears the Wi-Fi start
 * flag, and checkWifiPermissions throws SecurityException unless both Wi-Fi state permissions are
 * granted.
 */
package jp.evvetro.android.control;

import android.Manifest;
import android.content.Context;

import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.wifi.WifiManagerWrapper;

/**
 * WiFi-Scan終了処理
 */
public final class WifiController {
    public static final Companion Companion = new Companion();
    /**
     * Singleton instance
     */
    private static final WifiController INSTANCE = new WifiController();

    private WifiController() {
    }

    /**
     * getInstance
     *
     * @return WifiController
     */
    public static WifiController getInstance() {
        return INSTANCE;
    }

    /**
     * WiFi停止とWiFiフラグ削除を行います。
     *
     * @param context context
     */
    public static void stopWifi(Context context) {
        // The scan is stopped first and the stored start flag is disabled afterwards, so both are
        // off when the method returns.
        WifiManagerWrapper.getInstance().stop(context);

        PermissionFlags.INSTANCE.disableWifiStartFlag(context);
    }

    /**
     * WiFiの権限チェック
     *
     * @param context context
     * @throws SecurityException for wifi scan permission
     */
    public static void checkWifiPermissions(Context context) {
        // Both ACCESS_WIFI_STATE and CHANGE_WIFI_STATE are required; if either is missing, a
        // SecurityException with no message is thrown.
        if (!SystemInfo.INSTANCE.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE)
                || !SystemInfo.INSTANCE.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
            throw new SecurityException();
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
