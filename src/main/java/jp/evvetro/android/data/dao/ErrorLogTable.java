/*
 * Stores error-log records in the error_log_data table and reads them back for sending.
 * insertEntry copies an ErrorLogEntity's fields into columns and goes through the inherited
 * insert, which also stamps the audit columns. selectAll turns every row back into an
 * ErrorLogEntity and builds its body as an encoded query string of the same values.
 * findIdByErrorMessage and count answer lookups on the same table. Each query method closes its
 * cursor in finally and rethrows any failure to the caller.
 */
package jp.evvetro.android.data.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import jp.evvetro.android.data.entity.ErrorLogEntity;
import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.util.UrlEncoding;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorLogTable extends SqliteTable {

    public ErrorLogTable(SQLiteDatabase sqLiteDatabase) {

        super(sqLiteDatabase, "error_log_data");
    }

    public final void insertEntry(ErrorLogEntity entity){

        ContentValues values = new ContentValues();

        // The two counters are read back with getInt and every other column with getString in
        // selectAll, so the column names here must stay in step with that method; _id is not put
        // here.
        values.put("_send_log_fault_count", entity.retryCount);
        values.put("_duplicate_log_count", entity.duplicateLogCount);

        values.put("_sdk_version", entity.sdkVersion);
        values.put("_random", entity.random);
        values.put("_app_key", entity.appKey);
        values.put("_pp_uuid", entity.ppUuid);
        values.put("_package_name", entity.packageName);
        values.put("_log_create_time", entity.logCreateTime);
        values.put("_log_create_date", entity.logCreateDate);
        values.put("_sdk_version_code", entity.sdkVersionCode);
        values.put("_location_state", entity.locationState);
        values.put("_sdk_push_state", entity.sdkPushState);
        values.put("_bluetooth_state", entity.bluetoothState);
        values.put("_wifi_state", entity.wifiState);
        values.put("_network_state", entity.networkState);
        values.put("_sdk_started", entity.sdkStarted);
        values.put("_beacon_started", entity.beaconStarted);
        values.put("_geo_started", entity.geoStarted);
        values.put("_wifi_started", entity.wifiStarted);
        values.put("_total_storage", entity.totalStorage);
        values.put("_free_storage", entity.freeStorage);
        values.put("_stack_trace", entity.stackTrace);
        values.put("_error_code", entity.errorCode);
        values.put("_error_name", entity.errorName);
        values.put("_error_message", entity.errorMessage);

        // The canonical class name becomes the _update_class audit value written by the inherited
        // insert.
        String className = ErrorLogTable.class.getCanonicalName();
        if(className == null) Intrinsics.throwNpe();
        
        insert(values, className);
    }

    /**
     * Returns the _id of a row whose _error_message equals errorMsg exactly, or -1 when no row
     * matches; with several matching rows, the first one the cursor returns wins.
     */
    public final int findIdByErrorMessage(String errorMsg){

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append(tableName);
        sb.append(" WHERE ");
        sb.append("_error_message");
        sb.append(" = ?;");

        Cursor cursor = null;

        try {

            String str = sb.toString();

            // The message is bound as an argument instead of being spliced into the SQL
            cursor = db.rawQuery(str, new String[]{errorMsg});

            // moveToFirst fails on an empty result, giving -1; otherwise the first row's _id is
            // read.
            return cursor.moveToFirst()
                    ? cursor.getCount() != 0 ? cursor.getInt(cursor.getColumnIndex("_id")) : -1
                    : -1;

        } catch (Exception e) {

            // The failure is not handled here; it propagates after the finally block closes the
            // cursor.
            e.getMessage();

            throw e;

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads every row as an ErrorLogEntity in cursor order, each with a send-ready body attached.
     */
    public final ArrayList<Message> selectAll() {

        StringBuilder sb = new StringBuilder()
                .append(selectAllQuery()).append(";");

        ArrayList<Message> list = new ArrayList<>();
        Cursor cursor = null;


        try {
            String str = sb.toString();

            cursor = rawQuery(str);

            // An empty table yields an empty list, not null.
            if (!cursor.moveToFirst()) return list;

            int count = cursor.getCount();
            if (count == 0) return null;

            // The loop reads exactly getCount() rows, advancing one row per pass; i tracks the
            // position because the moveToNext result is not checked.
            int i = 0;

            for(;;){

                if (i >= count){

                    return list;
                }

                ErrorLogEntity entity = new ErrorLogEntity();

                // rank holds the row's _id.
                entity.rank                     = cursor.getInt(cursor.getColumnIndex("_id"));
                entity.retryCount               = cursor.getInt(cursor.getColumnIndex("_send_log_fault_count"));
                entity.duplicateLogCount        = cursor.getInt(cursor.getColumnIndex("_duplicate_log_count"));

                entity.sdkVersion               = cursor.getString(cursor.getColumnIndex("_sdk_version"));
                entity.random                   = cursor.getString(cursor.getColumnIndex("_random"));
                entity.appKey                   = cursor.getString(cursor.getColumnIndex("_app_key"));
                entity.ppUuid                   = cursor.getString(cursor.getColumnIndex("_pp_uuid"));
                entity.packageName              = cursor.getString(cursor.getColumnIndex("_package_name"));
                entity.logCreateTime            = cursor.getString(cursor.getColumnIndex("_log_create_time"));
                entity.logCreateDate            = cursor.getString(cursor.getColumnIndex("_log_create_date"));
                entity.sdkVersionCode           = cursor.getString(cursor.getColumnIndex("_sdk_version_code"));
                entity.locationState            = cursor.getString(cursor.getColumnIndex("_location_state"));
                entity.sdkPushState             = cursor.getString(cursor.getColumnIndex("_sdk_push_state"));
                entity.bluetoothState           = cursor.getString(cursor.getColumnIndex("_bluetooth_state"));
                entity.wifiState                = cursor.getString(cursor.getColumnIndex("_wifi_state"));
                entity.networkState             = cursor.getString(cursor.getColumnIndex("_network_state"));
                entity.sdkStarted               = cursor.getString(cursor.getColumnIndex("_sdk_started"));
                entity.beaconStarted            = cursor.getString(cursor.getColumnIndex("_beacon_started"));
                entity.geoStarted               = cursor.getString(cursor.getColumnIndex("_geo_started"));
                entity.wifiStarted              = cursor.getString(cursor.getColumnIndex("_wifi_started"));
                entity.totalStorage             = cursor.getString(cursor.getColumnIndex("_total_storage"));
                entity.freeStorage              = cursor.getString(cursor.getColumnIndex("_free_storage"));
                entity.stackTrace               = cursor.getString(cursor.getColumnIndex("_stack_trace"));
                entity.errorCode                = cursor.getString(cursor.getColumnIndex("_error_code"));
                entity.errorName                = cursor.getString(cursor.getColumnIndex("_error_name"));
                entity.errorMessage             = cursor.getString(cursor.getColumnIndex("_error_message"));


                // The builder has no scheme, authority or path, so the built string holds only the
                // query part, with each value encoded by appendQueryParameter.
                Uri.Builder ub = null;

                try{

                    ub = new Uri.Builder();

                    ub.appendQueryParameter("ver", entity.sdkVersion);
                    ub.appendQueryParameter("rnd",    entity.random);
                    // os, text and act are not read from the table, so these parameters carry
                    // whatever a newly constructed ErrorLogEntity holds.
                    ub.appendQueryParameter("os",            entity.os);
                    ub.appendQueryParameter("app_key", entity.appKey);
                    ub.appendQueryParameter("ckp",           entity.ppUuid);
                    ub.appendQueryParameter("cp_app",   entity.packageName);
                    ub.appendQueryParameter("cp_time",    entity.logCreateTime);
                    ub.appendQueryParameter("cp_date",    entity.logCreateDate);
                    ub.appendQueryParameter("cp_type", entity.text);
                    ub.appendQueryParameter("cp_tccm", entity.sdkVersionCode);
                    ub.appendQueryParameter("cp_act",  entity.act);
                    ub.appendQueryParameter("cp_loc_pm",          entity.locationState);
                    ub.appendQueryParameter("cp_sdk_push_pm",      entity.sdkPushState);
                    ub.appendQueryParameter("cp_bl_pm",         entity.bluetoothState);
                    ub.appendQueryParameter("cp_wf_pm",          entity.wifiState);
                    ub.appendQueryParameter("sdk_started", entity.sdkStarted);
                    ub.appendQueryParameter("beacon_started", entity.beaconStarted);
                    ub.appendQueryParameter("geoarea_started", entity.geoStarted);
                    ub.appendQueryParameter("wifi_started", entity.wifiStarted);
                    ub.appendQueryParameter("network_state", entity.networkState);
                    ub.appendQueryParameter("total_storage_capacity", entity.totalStorage);
                    ub.appendQueryParameter("free_storage_capacity", entity.freeStorage);
                    ub.appendQueryParameter("stack_trace", entity.stackTrace);
                    ub.appendQueryParameter("error_code", entity.errorCode);
                    ub.appendQueryParameter("error_name", entity.errorName);
                    ub.appendQueryParameter("error_message", entity.errorMessage);
                    // The integer counter is sent as text; retryCount is stored but not sent.
                    ub.appendQueryParameter("duplicate_count", String.valueOf(entity.duplicateLogCount));

                    String uriBuilt = ub.build().toString();
                    // The result of encodeSpecialChars becomes the body for this entry.
                    entity.body = UrlEncoding.encodeSpecialChars(uriBuilt);



                }catch (Exception e){ e.getMessage(); }


                // Any failure while building the body is swallowed by the catch above, leaving
                // body unset. If body is then null, this throws a NullPointerException that the
                // outer catch rethrows, so one bad row ends the whole read and no list is
                // returned.
                if(entity.body == null) Intrinsics.throwNpe();

                list.add(entity);

                cursor.moveToNext();

                i++;
            }

        } catch (Exception e) {

            e.getMessage();

            throw e;

        } finally {

            if (cursor != null) cursor.close();
        }
    }

    /**
     * Counts rows by fetching every _id and returning the cursor's size, e.g. three stored errors
     * give 3 and an empty table gives 0.
     */
    public final int count() {

        StringBuilder sql = new StringBuilder()
                .append("SELECT ").append("_id").append(" FROM ").append(this.tableName);

        Cursor cursor = null;

        try {
            String sqlStr = sql.toString();

            cursor = rawQuery(sqlStr);

            return cursor.moveToFirst() ? cursor.getCount() : 0;

        } catch (Exception e) {

            e.getMessage();

            throw e;

        } finally {

            if (cursor != null) {

                cursor.close();
            }
        }
    }
}
