/*
 * Downloads a geo-area list JSON from an S3 file URL, flattens it into string key/value pairs and,
 * when the status code is 2000 and the created time differs from the stored one, replaces the
 * locally stored geo areas. requestGeoAreaList drives the sequence: prepareUrl builds the URL,
 * then, unless S3 auth is disabled, a token is ensured and send adds signed headers before
 * apiClient fetches the body. storeGeoAreaList parses tags and then data, drops sessions and
 * monitored geofences for stored ids missing from the new list, saves the list and keeps two
 * modified-time keys in step. The created time is recorded only after a successful store.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.store.SpotStore;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.geoarea.GeoAreaSessionStore;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.GeoAreaUtils;
import jp.evvetro.android.notification.store.GeofenceStore;
import jp.evvetro.android.notification.store.LogDataStore;

/**
 * ジオエリアリストのリクエストクラス
 */
public final class GeoAreaListRequest extends BaseRequest {

    /**
     * コンストラクタ
     */
    public GeoAreaListRequest(Context context) {
        super(context);
    }

    /**
     * ジオエリアリストのリクエストを送信
     *
     */
    public final boolean requestGeoAreaList() {
        boolean isSuccess = false;
        try {
            prepareUrl();
            if (!AppMeta.INSTANCE.isS3AuthDisuse(ContextHolder.requireContext())) {
                // A token is fetched only when the current credential is not valid; if both checks
                // fail the method returns false without sending anything.
                if (!isCredentialValid() && !new TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    return false;
                }
                // send must follow prepareUrl because the signed headers are computed from the URL
                // it set.
                send();
            }

            Map<String, String> responseMap = null;

            String responseString = null;

            if (apiClient != null) {
                // The same key is read and rewritten later by storeGeoAreaList through
                // LogDataStore modified times.
                responseString = apiClient.sendRequest(
                        headers, null, getUrl(), "geoarea_list_last_modified");
            }

            // responseが空だった時は空のMapのまま
            if (TextUtils.isEmpty(responseString)) {
                // An empty map has no status_code, so statusCode stays 0 and the else branch
                // throws NullPointerException, which is reported and yields false.
                responseMap = new HashMap<>();
            } else {
                JSONObject json = new JSONObject(responseString);
                responseMap = JsonUtils.INSTANCE.flatten(json);
            }

            int statusCode = 0;
            // Example: "2000" parses to 2000; "abc" keeps 0 and goes to the else branch.
            if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
                try {
                    Object obj0 = responseMap.get("status_code");
                    if (obj0 == null) {
                        throw new NullPointerException();
                    }
                    statusCode = Integer.parseInt((String) obj0);
                } catch (NumberFormatException e) {
                    // 数値でなければ0のまま
                }
            }

            // 2000 is the only status that leads to storing data.
            if (2000 == statusCode) {
                // ジオエリアリストデータ日時
                long lastCreated = LogDataStore.INSTANCE.getCreateTime(ContextHolder.requireContext(), "geoarea_list_created_date");
                long geoAreaListCreated = DateUtils2.INSTANCE.parseTimeMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss");
                // Equal timestamps return true without touching the store, so downloading the same
                // list again does nothing.
                if (lastCreated == geoAreaListCreated) {
                    // 同じデータなら更新不要
                    return true;
                }

                // created is written only after the store succeeds, so after a failed store the
                // next call sees a different timestamp and tries again.
                if (storeGeoAreaList(responseMap)) {
                    // データが格納できたらcreatedを更新
                    LogDataStore.INSTANCE.setCreateTime(ContextHolder.requireContext(), "geoarea_list_created_date",
                            DateUtils2.INSTANCE.parseTimeMillis(responseMap.get("created"), "yyyy-MM-dd HH:mm:ss"));
                    isSuccess = true;
                }
            } else {
                Object obj1 = responseMap.get("status_code");
                if (obj1 == null) {
                    throw new NullPointerException();
                }
                String code = (String) obj1;
            }

        } catch (ParseException e) {
            e.getMessage();
        } catch (JSONException e) {
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
            // NullPointerException and other exceptions are reported through EventSender, while
            // ParseException and JSONException are not; every path here leaves isSuccess false.
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
        }

        return isSuccess;
    }

    /**
     * リクエストURLを準備
     *
     */
    @Override
    public final void prepareUrl() {
        // Without appKey the URL is not set by this method.
        if (appKey == null) {
            return;
        }
        // deviceId is passed to the S3 file URL builder together with the folder and file name.
        setUrl(UrlBuilder.getS3FileUrl(appKey, "geoarea", "geoarea_list.json.gz", deviceId));
    }

    /**
     * リクエストボディを準備
     *
     */
    @Override
    public final void buildBody() {
    }

    /**
     * 送信
     *
     */
    @Override
    public final void send() {
        getUrl();
        // The headers are signed for the current URL and deviceId and then used by apiClient in
        // requestGeoAreaList.
        addSignedHeaders(getUrl(), deviceId);
    }

    /**
     * ジオエリアリストのデータを格納
     *
     */
    private static boolean storeGeoAreaList(Map<String, String> responseMap) {
        // 保存処理まで進まずに例外が起きた場合はfalse
        boolean isSaved = false;
        try {
            List<Route> geoareaList = null;

            HashMap<String, String> tagMap = null;
            Object obj0 = responseMap.get("tags");
            if (obj0 != null) {
                String tagsJson = (String) obj0;
                tagMap = GeoAreaUtils.parseTagMap(tagsJson);
            }

            Object obj1 = responseMap.get("data");
            // data is parsed only when tags were parsed too, because parseGeoAreas takes the tag
            // map.
            if (obj1 != null && tagMap != null) {
                String dataJson = (String) obj1;
                geoareaList = GeoAreaUtils.parseGeoAreas(dataJson, tagMap);
            }

            if (tagMap != null) {
                tagMap.clear();
            }

            // ジオエリア削除処理
            List<Integer> geoAreaIdList = SpotStore.INSTANCE.getIds(ContextHolder.requireContext());
            if (geoAreaIdList != null && geoAreaIdList.size() > 0) {
                ArrayList<String> removeTargetIdStrList = new ArrayList<>();

                // Each stored id is compared with stepCount of every new Route, and ids with no
                // match are collected as strings; example: stored [1, 2, 3] and new stepCounts [2,
                // 3] give ["1"].
                for (int i = 0, n = geoAreaIdList.size(); i < n; i++) {
                    int geoAreaId = geoAreaIdList.get(i);
                    boolean needRemove = true;

                    for (Route geoAreaData : geoareaList) {
                        if (geoAreaId == geoAreaData.stepCount) {
                            needRemove = false;
                            break;
                        }
                    }

                    if (needRemove) {
                        removeTargetIdStrList.add(String.valueOf(geoAreaId));
                    }
                }

                geoAreaIdList.clear();

                // For each removed id both the area session and the polygon session are deleted,
                // then the monitored geofence ids are dropped in one call.
                for (String areaId : removeTargetIdStrList) {
                    GeoAreaSessionStore.deleteGeoAreaSession(ContextHolder.requireContext(), areaId);
                    GeoAreaSessionStore.deletePolygonSession(ContextHolder.requireContext(), areaId);
                }

                GeofenceStore.removeMonitoredGeoIds(ContextHolder.requireContext(), removeTargetIdStrList);
            }

            // When the store has entries but lacks its tables, the method returns false before
            // saving and leaves both modified times untouched.
            if (SpotStore.INSTANCE.hasEntries(ContextHolder.requireContext())
                    && !SpotStore.INSTANCE.hasAllTables(ContextHolder.requireContext())) {
                return false;
            }
            // A non-empty list records the save result as geofence existence; an empty list counts
            // as saved and marks that no geofence exists.
            if (geoareaList.size() > 0) {
                isSaved = SpotStore.INSTANCE.saveAll(ContextHolder.requireContext(), geoareaList);
                GeofenceStore.setGeofenceExist(ContextHolder.requireContext(), isSaved);
            } else {
                isSaved = true;
                GeofenceStore.setGeofenceExist(ContextHolder.requireContext(), false);
            }
            //更新が失敗した場合は直前のDATEを格納
            if (isSaved) {
                // On success the current last-modified time becomes the DB save date, so both keys
                // hold the same value after either branch.
                LogDataStore.INSTANCE.setModifiedTime(ContextHolder.requireContext(),
                        "geoarea_list_db_save_date",
                        LogDataStore.INSTANCE.getModifiedTime(ContextHolder.requireContext(), "geoarea_list_last_modified"));
            } else {
                LogDataStore.INSTANCE.setModifiedTime(ContextHolder.requireContext(),
                        "geoarea_list_last_modified",
                        LogDataStore.INSTANCE.getModifiedTime(ContextHolder.requireContext(), "geoarea_list_db_save_date"));
            }

            geoareaList.clear();
        } catch (ParseException e) {
            e.getMessage();
        } catch (Exception e) {
            // Exceptions are swallowed, and isSaved keeps whatever value it had reached.
            e.getMessage();
        }

        return isSaved;
    }

    /**
     * Companion holds no state; its public byte constructor only delegates to the private one.
     */
    public static final Companion companion = new Companion((byte) 0);

    // コンパニオンオブジェクト
    public static final class Companion {

        public Companion(byte b) {
            this();
        }

        private Companion() {
        }
    }
}
