package jp.evvetro.android.config;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Utility class to retrieve storage space stats.
 */
public final class StorageStats {
    /** singleton instance */
    public static final StorageStats instance = new StorageStats();
    /**
     * singleton constructor.
     */
    private StorageStats() { }


    /**
     * Returns the StatFs of the data directory.
     */
    public static StatFs getStatFs() {
        // A new StatFs is built on every call, so its figures reflect the data partition at the
        // moment of the call.
        File dataDirectory = Environment.getDataDirectory();
        String abPath = dataDirectory.getAbsolutePath();
        return new StatFs(abPath);
    }
}
