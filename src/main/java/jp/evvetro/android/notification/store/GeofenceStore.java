/*
 * Persists geofence state in the pp_geo_data preference file through PrefsHelper: an existence
 * flag, a registered-geofence list and a monitoring list, with each list held as one JSON array
 * string. Readers parse the stored string and return an empty array when it is empty or
 * unparsable. The two remove methods read the monitoring list, drop the entries whose geo_id
 * matches the input, and save the rest through saveCircleMonitoringList. That method in turn keeps
 * only the entries whose numeric geo_id passes SpotStore.exists. Exceptions inside the try blocks
 * end the method without being rethrown.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jp.evvetro.android.store.SpotStore;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeofenceStore {

    public static final GeofenceStore INSTANCE = new GeofenceStore();

    private GeofenceStore() {
    }

    public static boolean isGeofenceExist(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return PrefsHelper.getPrefBoolean(
                context,
                "pp_geo_data",
                "pp_geofence_exist");
    }

    public static void setGeofenceExist(Context context, boolean exist) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.setPrefBoolean(
                context,
                "pp_geo_data",
                "pp_geofence_exist",
                exist);
    }

    /**
     * Removes both stored lists but leaves the pp_geofence_exist flag untouched, so a caller that
     * also needs the flag reset must call setGeofenceExist separately.
     */
    public static void clearGeofenceData(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.removePref(
                context,
                "pp_geo_data",
                "pp_registered_geofence_list");
        PrefsHelper.removePref(
                context,
                "pp_geo_data",
                "pp_circle_geo_left_monitoring_list");
    }

    /**
     * Removes only the registered list and leaves the monitoring list in place. Any exception from
     * the removal is caught and not rethrown.
     */
    public static void clearRegisteredGeofences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            PrefsHelper.removePref(
                    context,
                    "pp_geo_data",
                    "pp_registered_geofence_list");
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
    }

    /**
     * A missing or empty string yields an empty array. A string that is not a JSON array does too,
     * because the catch leaves the initial empty array in place.
     */
    public static JSONArray getRegisteredGeofences(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        JSONArray jsonArray = new JSONArray();
        try {
            String prefValue = PrefsHelper.getPrefString(
                    context,
                    "pp_geo_data",
                    "pp_registered_geofence_list");
            if (!TextUtils.isEmpty(prefValue)) {
                jsonArray = new JSONArray(prefValue);
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
        return jsonArray;
    }

    /**
     * Matching is by exact string equality on geo_id, checked against every id in geoIds. Example:
     * stored geo_ids 1, 2 and 3 with geoIds ["2"] leave 1 and 3; the lengths 2 and 3 differ, so
     * the shorter list is saved. With no match, nothing is written.
     */
    public static void removeMonitoredGeoIds(Context context, List<String> geoIds) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // A null geoIds throws here and is caught, so it behaves like an empty list and
            // nothing is written.
            if (geoIds.isEmpty()) {
                return;
            }
            geoIds.toString();
            JSONArray monitoringList = getCircleMonitoringList(context);
            if (monitoringList.length() == 0) {
                return;
            }
            JSONArray remainingList = new JSONArray();
            int length = monitoringList.length();
            for (int index = 0; index < length; index++) {
                // An element that is not an object, or that lacks geo_id, throws and aborts the
                // whole pass before any save.
                JSONObject monitoringGeoObj = monitoringList.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(
                        monitoringGeoObj, "monitoringList.getJSONObject(i)");
                String monitoringGeoId = monitoringGeoObj.getString("geo_id");
                Intrinsics.checkNotNullExpressionValue(
                        monitoringGeoId, "monitoringGeoObj.getStri…nts.PREF_JSON_KEY_GEO_ID)");
                boolean shouldRemove = false;
                Iterator<String> iterator = geoIds.iterator();
                while (iterator.hasNext()) {
                    String geoId = iterator.next();
                    if (Intrinsics.areEqual(monitoringGeoId, geoId)) {
                        shouldRemove = true;
                        break;
                    }
                }
                if (!shouldRemove) {
                    remainingList.put(monitoringGeoObj);
                }
            }
            if (remainingList.length() != monitoringList.length()) {
                saveCircleMonitoringList(context, remainingList);
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
    }

    /**
     * Applies the same filter as removeMonitoredGeoIds, but takes the ids from the geo_id field of
     * each object in geoJsonArray. A null array or a malformed element throws inside the loop, and
     * the stored list stays as it was.
     */
    public static void removeMonitoredGeos(Context context, JSONArray geoJsonArray) {
        try {
            Objects.toString(geoJsonArray);
            JSONArray monitoringList = getCircleMonitoringList(context);
            if (monitoringList.length() == 0) {
                return;
            }
            JSONArray remainingList = new JSONArray();
            int length = monitoringList.length();
            for (int i = 0; i < length; i++) {
                JSONObject monitoringGeoObj = monitoringList.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(
                        monitoringGeoObj, "monitoringList.getJSONObject(i)");
                String monitoringGeoId = monitoringGeoObj.getString("geo_id");
                Intrinsics.checkNotNullExpressionValue(
                        monitoringGeoId, "monitoringGeoObj.getStri…nts.PREF_JSON_KEY_GEO_ID)");
                int length2 = geoJsonArray.length();
                boolean shouldRemove = false;
                for (int j = 0; j < length2; j++) {
                    JSONObject geoDataObj = geoJsonArray.getJSONObject(j);
                    String geoId = geoDataObj.getString("geo_id");
                    Intrinsics.checkNotNullExpressionValue(
                            geoId, "jsonArray.getJSONObject(…nts.PREF_JSON_KEY_GEO_ID)");
                    if (Intrinsics.areEqual(monitoringGeoId, geoId)) {
                        shouldRemove = true;
                        break;
                    }
                }
                if (!shouldRemove) {
                    remainingList.put(monitoringGeoObj);
                }
            }
            // Saving only on a length change means that, when nothing was removed, both the write
            // and the SpotStore filtering in saveCircleMonitoringList are skipped.
            if (remainingList.length() != monitoringList.length()) {
                saveCircleMonitoringList(context, remainingList);
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
    }

    /**
     * Parses the same way as getRegisteredGeofences: an empty or unparsable stored string gives an
     * empty array.
     */
    public static JSONArray getCircleMonitoringList(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        JSONArray jsonArray = new JSONArray();
        try {
            String listJson = PrefsHelper.getPrefString(
                    context,
                    "pp_geo_data",
                    "pp_circle_geo_left_monitoring_list");
            if (!TextUtils.isEmpty(listJson)) {
                jsonArray = new JSONArray(listJson);
            }
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
        return jsonArray;
    }

    /**
     * Rebuilds the list before storing it: each entry's geo_id string is parsed as an Integer, and
     * the entry is kept only when SpotStore.exists returns true for it. A non-numeric geo_id or a
     * non-object element throws, so nothing is written at all. A null array returns without
     * writing.
     */
    public static void saveCircleMonitoringList(Context context, JSONArray jsonArray) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (jsonArray == null) {
            return;
        }
        try {
            jsonArray.toString(3);
            JSONArray validatedList = new JSONArray();
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject geoInfo = jsonArray.getJSONObject(i);
                Intrinsics.checkNotNullExpressionValue(geoInfo, "jsonArray.getJSONObject(i)");
                Integer geoId = Integer.valueOf(geoInfo.getString("geo_id"));
                Intrinsics.checkNotNullExpressionValue(
                        geoId, "Integer.valueOf(geoInfo.…ts.PREF_JSON_KEY_GEO_ID))");
                if (SpotStore.exists(context, geoId.intValue())) {
                    validatedList.put(geoInfo);
                }
            }
            validatedList.toString(3);
            // The filtered array is stored in compact form and replaces the previous list even
            // when every entry was dropped, in which case an empty array is stored.
            PrefsHelper.setPrefString(
                    context,
                    "pp_geo_data",
                    "pp_circle_geo_left_monitoring_list",
                    validatedList.toString());
        } catch (Exception exception) {
            exception.getLocalizedMessage();
        }
    }
}
