/*
 * Bluetooth helpers: a scan filter for one fixed service UUID, and a conversion of a UUID into
 * bytes.
 */
package jp.evvetro.android.util;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanFilter;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.UUID;

public final class BluetoothUtil {

    public static final BluetoothUtil instance = new BluetoothUtil();

    private static final ParcelUuid serviceUuid = ParcelUuid.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    private BluetoothUtil() {
    }


    /**
     * Create filter for API21 or above (android.bluetooth.le.ScanFilter)
     * @return
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ScanFilter createScanFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // Scans that use this filter report only devices advertising the service in serviceUuid.
        builder.setServiceUuid(serviceUuid);
        ScanFilter filter = builder.build();
        return filter;
    }

    /**
     * UUIDからByte配列への変換
     * @param uuid UUID
     * @return Byte[uuid]
     */
    public static byte[] uuidToBytes(UUID uuid) {

        String uuidString = uuid.toString();
        uuidString = uuidString.replaceAll("-","");

        // A UUID's text form has 36 characters, and removing the four hyphens leaves 32 hex
        // digits, so the array holds 16 bytes in the order they appear in the text.
        int size = uuidString.length()/2;
        byte[] byteArray = new byte[size];
        for(int i=0; i<size; i++) {
            // Each pair of digits forms one byte: "9f" gives (9<<4)+15 = 159, which the cast
            // stores as -97.
            byteArray[i] = (byte) (
                    (Character.digit(uuidString.charAt(i*2), 16)<<4) +
                            Character.digit(uuidString.charAt(2*i+1), 16)
            );
        }
        return byteArray;
    }
}
