/*
 * Records location fixes in tn_location and later reads or deletes the rows whose created value is
 * below a cutoff. Each method builds its own LocationDbHelper, runs a single statement and closes
 * everything in finally. A class-wide lock keeps inserts, reads and deletes from overlapping.
 * Failures are reported through EventSender.reportError rather than thrown, and a failed read
 * returns null instead of a list.
 */
package jp.evvetro.android.logger.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;

public final class LocationStore {
    public static final LocationStore INSTANCE = new LocationStore();
    private static final Object lock = new Object();

    /**
     * Mutable holder for one tn_location row; id is the autoincrement key assigned on insert, and
     * created is read back with getLong.
     */
    public static final class LocationRecord {
        public double accuracy;
        public long created;
        public long id;
        public double latitude;
        public double longitude;
        public String provider;

        @Override
        public final String toString() {
            // Example output: "id:3 latitude:35.0 longitude:139.0 accuracy:10.0 provider:gps
            // created:1000".
            StringBuilder sb = new StringBuilder();
            sb.append("id:");
            sb.append(this.id);
            sb.append(" latitude:");
            sb.append(this.latitude);
            sb.append(" longitude:");
            sb.append(this.longitude);
            sb.append(" accuracy:");
            sb.append(this.accuracy);
            sb.append(" provider:");
            sb.append(this.provider);
            sb.append(" created:");
            sb.append(this.created);
            String result = sb.toString();
            return result;
        }
    }

    private LocationStore() {
    }

    public static void saveLocation(Context context, double latitude, double longitude, double accuracy, String provider, long created) {
        // A null provider drops the fix silently, without touching the database or reporting an
        // error.
        if (provider == null) {
            return;
        }
        synchronized (lock) {
            LocationDbHelper locationDbHelper = null;
            try {
                locationDbHelper = new LocationDbHelper(context);
                // No id is supplied, so the autoincrement key never collides and each call that
                // gets here inserts a new row despite OR REPLACE.
                locationDbHelper.getWritableDatabase().execSQL(" INSERT OR REPLACE INTO tn_location(latitude,longitude,accuracy,provider,created) VALUES (?,?,?,?,?)", new Object[]{Double.valueOf(latitude), Double.valueOf(longitude), Double.valueOf(accuracy), provider, Long.valueOf(created)});
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
            } finally {
                try {
                    if (locationDbHelper != null) {
                        locationDbHelper.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static List<LocationRecord> loadLocationsBefore(Context context, long before) {
        synchronized (lock) {
            Cursor cursor = null;
            LocationDbHelper locationDbHelper = null;
            try {
                locationDbHelper = new LocationDbHelper(context);
                // The cutoff is bound as a string because rawQuery accepts only String selection
                // arguments.
                cursor = locationDbHelper.getReadableDatabase().rawQuery(" SELECT id,latitude,longitude,accuracy,provider,created FROM tn_location WHERE created < ?", new String[]{String.valueOf(before)});
                List<LocationRecord> list = new ArrayList<>();
                // Column indices are looked up once, before the loop, and reused for every row.
                int idIndex = cursor.getColumnIndex("id");
                int latitudeIndex = cursor.getColumnIndex("latitude");
                int longitudeIndex = cursor.getColumnIndex("longitude");
                int accuracyIndex = cursor.getColumnIndex("accuracy");
                int providerIndex = cursor.getColumnIndex("provider");
                int createdIndex = cursor.getColumnIndex("created");
                if (cursor.moveToFirst()) {
                    do {
                        LocationRecord locationRecord = new LocationRecord();
                        locationRecord.id = cursor.getLong(idIndex);
                        locationRecord.latitude = cursor.getDouble(latitudeIndex);
                        locationRecord.longitude = cursor.getDouble(longitudeIndex);
                        locationRecord.accuracy = cursor.getDouble(accuracyIndex);
                        locationRecord.provider = cursor.getString(providerIndex);
                        locationRecord.created = cursor.getLong(createdIndex);
                        list.add(locationRecord);
                    } while (cursor.moveToNext());
                }
                // An empty list means no rows matched; null means the query failed.
                return list;
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
                return null;
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (locationDbHelper != null) {
                        locationDbHelper.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public static void deleteLocationsBefore(Context context, long before) {
        synchronized (lock) {
            LocationDbHelper locationDbHelper = null;
            try {
                locationDbHelper = new LocationDbHelper(context);
                // Uses the same created < before condition as loadLocationsBefore, so the same
                // cutoff removes the rows that call returned, along with any matching rows
                // inserted since.
                locationDbHelper.getWritableDatabase().execSQL(" DELETE FROM tn_location WHERE created < ?", new String[]{String.valueOf(before)});
            } catch (Exception e) {
                EventSender.reportError(context, ExceptionWrapper.wrap(e));
            } finally {
                try {
                    if (locationDbHelper != null) {
                        locationDbHelper.close();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
