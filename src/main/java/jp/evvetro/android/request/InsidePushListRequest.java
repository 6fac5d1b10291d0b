/*
 * Fetches the condition list for one inside push from an S3 path built from appKey and
 * insidePushId, and turns a response whose status code is 2000 into a Payload.
 * requestInsidePushList runs prepareUrl, then, unless S3 auth is disabled, the token check and
 * signed headers, then the HTTP call through apiClient. parseInsidePush parses tags, then geo-area
 * data with the tag map, and packs the push id, created value and parsed entries into the Payload.
 * Any other status or a caught exception yields null.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import jp.evvetro.android.data.entity.Route;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.model.Payload;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.GeoAreaUtils;

/**
 * インサイドプッシュデータのリスト取得クラス
 */
public final class InsidePushListRequest extends BaseRequest {

    /**
     * Set once by the constructor; it is used both as a URL path segment and as the Payload key.
     */
    private final String insidePushId;

    /**
     * コンストラクタ
     */
    public InsidePushListRequest(Context context, String mInsidePushId) {
        super(context);
        insidePushId = mInsidePushId;
    }

    /**
     * インサイドプッシュ送信データのリクエスト
     *
     */
    public final Payload requestInsidePushList() {
        Payload payload = null;

        try {
            prepareUrl();
            if (!AppMeta.INSTANCE.isS3AuthDisuse(ContextHolder.requireContext())) {
                // A token is fetched only when the credential is not valid; if that also fails
                // null is returned before any request.
                if (!isCredentialValid() && !new TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    return null;
                }
                send();
            }

            Map<String, String> responseMap = null;

            String responseString = null;
            if (apiClient != null) {
                // No modified-time key is passed here, unlike the geo-area list request.
                responseString = apiClient.sendRequest(headers, null, getUrl(), null);
            }

            // responseが空だった時
            if (TextUtils.isEmpty(responseString)) {
                // With an empty map status_code is absent, statusCode stays 0 and null is
                // returned.
                responseMap = new HashMap<>();
            } else {
                JSONObject json = new JSONObject(responseString);
                responseMap = JsonUtils.INSTANCE.flatten(json);
            }

            int statusCode = 0;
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

            // Only 2000 yields a Payload; other or non-numeric codes return null without an error
            // report.
            if (2000 == statusCode) {
                payload = parseInsidePush(responseMap);
            }

        } catch (ParseException e) {
            e.getMessage();
        } catch (JSONException e) {
            e.getMessage();
        } catch (NullPointerException e) {
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
        }

        return payload;
    }

    /**
     * リクエストURLを準備
     *
     */
    @Override
    public final void prepareUrl() {
        if (appKey == null) {
            return;
        }
        // Example with appKey K, push id P and deviceId D: prefix + bucket +
        // ".s3.amazonaws.com/manager_v2_push/app_key/K/inside_push/P/inside_condition_list.json.gz?uuid=D".
        StringBuilder builder = new StringBuilder(UrlBuilder.getHostPrefix());
        builder.append(UrlBuilder.getBucketName());
        builder.append(".s3.amazonaws.com/");
        builder.append("manager_v2_push/");
        builder.append("app_key");
        builder.append("/");
        builder.append(appKey).append("/").append("inside_push").append("/");
        builder.append(insidePushId).append("/").append("inside_condition_list.json.gz").append("?uuid=");
        setUrl(builder.append(deviceId).toString());

        getUrl();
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
        // Signing uses the URL set by prepareUrl, so prepareUrl must run first.
        addSignedHeaders(getUrl(), deviceId);
    }

    /**
     * インサイドプッシュデータのパース
     *
     */
    private Payload parseInsidePush(Map<String, String> responseMap) {
        Payload payload = null;
        try {
            List<Route> geoareaList = null;
            Object obj0 = responseMap.get("tags");
            HashMap<String, String> tagMap = null;
            if (obj0 != null) {
                String tagsJson = (String) obj0;
                tagMap = GeoAreaUtils.parseTagMap(tagsJson);
            }
            Object obj2 = responseMap.get("data");
            // data is parsed only when tags were present, because parseGeoAreas takes the tag map;
            // otherwise entries stays null.
            if (obj2 != null && tagMap != null) {
                String dataJson = (String) obj2;
                geoareaList = GeoAreaUtils.parseGeoAreas(dataJson, tagMap);
            }
            // The Payload is built even when tags or data are missing, so entries may be null and
            // value holds the raw created string.
            payload = new Payload();
            payload.key = insidePushId;
            payload.value = responseMap.get("created");
            payload.entries = geoareaList;
        } catch (Exception e) {
            // A parsing exception returns null, which requestInsidePushList passes on unchanged.
            e.getMessage();
        }
        return payload;
    }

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
