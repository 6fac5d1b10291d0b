/*
 * Stores configuration strings in pp_logger_cfg, grouped by a type and keyed within it. Each
 * method opens its own ConfigDbHelper, runs one statement and closes the helper in a finally
 * block. All methods hold one shared lock, so calls from different threads run one at a time.
 * Errors are never thrown to the caller; they go to EventSender.reportError and appear as a null
 * or false result where the method returns one.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;

public final class ConfigStore {
    public static final ConfigStore INSTANCE = new ConfigStore();
    /**
     * Guards every method of this class; LocationStore has its own lock, so the two stores do not
     * block each other.
     */
    private static final Object lock = new Object();

    private ConfigStore() {
    }

    public static void saveConfig(Context context, String type, String key, String value) {
        synchronized (lock) {
            ConfigDbHelper configDbHelper = null;
            try {
                configDbHelper = new ConfigDbHelper(context);
                // The (type,key) primary key makes this an upsert: saving type "a", key "k" twice
                // leaves one row holding the latest value.
                configDbHelper.getWritableDatabase().execSQL(" INSERT OR REPLACE INTO pp_logger_cfg(type,key,value) VALUES (?,?,?)", new String[]{type, key, value});
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
            } finally {
                try {
                    if (configDbHelper != null) {
                        configDbHelper.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static HashMap<String, String> loadConfig(Context context, String type) {
        synchronized (lock) {
            ConfigDbHelper configDbHelper = null;
            Cursor cursor = null;
            try {
                configDbHelper = new ConfigDbHelper(context);
                cursor = configDbHelper.getReadableDatabase().rawQuery(" SELECT key,value FROM pp_logger_cfg WHERE  type = ?", new String[]{type});
                HashMap<String, String> hashMap = new HashMap<>();
                // When no rows match, the map is returned empty, unlike the null returned on
                // failure.
                if (cursor.moveToFirst()) {
                    do {
                        String key = cursor.getString(cursor.getColumnIndex("key"));
                        String value = cursor.getString(cursor.getColumnIndex("value"));
                        // Keys are unique within one type because of the primary key, so no map
                        // entry is overwritten here.
                        hashMap.put(key, value);
                    } while (cursor.moveToNext());
                }
                return hashMap;
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
                return null;
            } finally {
                try {
                    if (configDbHelper != null) {
                        configDbHelper.close();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean deleteConfig(Context context, String key) {
        synchronized (lock) {
            ConfigDbHelper configDbHelper = null;
            try {
                configDbHelper = new ConfigDbHelper(context);
                // Matches on key alone, so key "k" is removed under every type, not just one.
                configDbHelper.getWritableDatabase().execSQL(" DELETE FROM pp_logger_cfg WHERE key = ?", new String[]{key});
                return true;
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
                return false;
            } finally {
                try {
                    if (configDbHelper != null) {
                        configDbHelper.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
