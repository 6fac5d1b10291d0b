/*
 * Reads the stored value from UuidPrefs and returns it passed through
 * HexTextTransform.rotateLeadingHexDigit, or returns null when reading fails or nothing is stored.
 */
package jp.evvetro.android.logger.config;

import android.content.Context;
import android.text.TextUtils;

import jp.evvetro.android.logger.device.HexTextTransform;
import jp.evvetro.android.logger.storage.UuidPrefs;

public final class ConfigLoader {
    public static final ConfigLoader INSTANCE = new ConfigLoader();

    private ConfigLoader() {
    }

    public static String readDecodedValue(Context context) {
        UuidPrefs uuidPrefs = new UuidPrefs(context);
        String value;
        try {
            value = uuidPrefs.getUuid();
        } catch (Exception e) {
            return null;
        }
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return HexTextTransform.rotateLeadingHexDigit(value);
    }
}
