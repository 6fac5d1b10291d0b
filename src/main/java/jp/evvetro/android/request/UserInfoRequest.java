/*
 * Fetches the user's geo-area tags and member groups, either by HTTP POST (`fetchUserInfo`) or as
 * an FCM upstream message (`requestViaFcm`). Both paths build the JSON body first. If the last
 * fetch is recent enough, both return a map rebuilt from the "pref_user_info_data" preferences
 * instead of sending anything. `parseResponse` turns a reply with status_code 2000 into string
 * arrays keyed "home", "work", "other" and "member_group_id", and writes the raw values plus a
 * fetch timestamp back to those preferences, which `loadCachedUserInfo` reads. The FCM path
 * returns null after registering the sent message as a pending request on `PPFcmManager` and
 * starting its timer.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.network.PPNetworkManager;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.notification.NotificationData;
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager;
import jp.evvetro.android.tasks.PPFcmManager;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.NotificationStore;
import jp.evvetro.android.notification.store.PrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoRequest extends BaseRequest {

    public static final Companion companion = new Companion((byte) 0);

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    public UserInfoRequest(Context context) {
        super(context);
    }

    @Override
    public final void prepareUrl() {
        // Without an app key the URL stays unset, and `fetchUserInfo` still passes `getUrl()` to
        // the client.
        if (appKey == null) {
            return;
        }
        UrlBuilder urlBuilder = UrlBuilder.instance;
        setUrl(UrlBuilder.getApiUrl("getuserinfo"));
        getUrl();
    }

    @Override
    public final void buildBody() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("os", "android");
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            jSONObject.put("app", SystemInfo.getAppPackageName(ContextHolder.requireContext()));
            jSONObject.put("app_key", appKey);
            PPSDKConfig.Companion sdkConfig = PPSDKConfig.Companion;
            jSONObject.put("uuid", PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
            // Every call appends one payload, and both request paths call `buildBody`, so one
            // instance reused for several requests accumulates entries. `requestViaFcm` sends only
            // the first one.
            String jSONObject2 = jSONObject.toString();
            payloads.add(jSONObject2);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage());
        }
    }

    @Override
    public final void send() {
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));
        StringBuilder sb = new StringBuilder();
        sb.append(headers);
        sb.toString();
    }

    /**
     * Returns null unless status_code is 2000. An empty or null `str` leaves the flattened map
     * empty, which takes the failure branch; the missing "message" then throws, and the outer
     * catch reports it.
     */
    public static HashMap<String, String[]> parseResponse(String str) {
        HashMap<String, String[]> hashMap = null;
        HashMap<String, String> hashMap2 = new HashMap<>();
        try {
            if (!TextUtils.isEmpty(str)) {
                JSONObject jSONObject = new JSONObject(str);
                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                hashMap2 = JsonUtils.toStringMap(jSONObject);
            }
            // A missing or non-numeric status_code leaves `i` at 0, which takes the failure
            // branch.
            int i = 0;
            if (!TextUtils.isEmpty(hashMap2.get("status_code"))) {
                try {
                    String str2 = hashMap2.get("status_code");
                    if (str2 != null) {
                        i = Integer.parseInt(str2);
                    } else {
                        throw new NullPointerException();
                    }
                } catch (NumberFormatException unused) {
                }
            }
            // The failure branch leaves `hashMap` null. A missing "message" throws a
            // `NullPointerException`, which is reported by the outer catch.
            if (2000 != i) {
                String str3 = hashMap2.get("status_code");
                String str4 = hashMap2.get("message");
                if (str4 == null) {
                    throw new NullPointerException();
                }
            } else {
                hashMap = new HashMap<>();
                try {
                    // The value is the text of a JSON object. For example,
                    // {"home":["1","2"],"other":null} yields home=["1","2"] and no "other" key,
                    // because `isNull` is true for JSON null.
                    if (hashMap2.get("poi_geoareatag_id") != null) {
                        String str5 = hashMap2.get("poi_geoareatag_id");
                        if (str5 != null) {
                            JSONObject jSONObject2 = new JSONObject(str5);
                            if (!jSONObject2.isNull("home")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray = jSONObject2.getJSONArray("home");
                                hashMap.put("home", JsonUtils.toStringArray(jSONArray));
                            }
                            if (!jSONObject2.isNull("work")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray2 = jSONObject2.getJSONArray("work");
                                hashMap.put("work", JsonUtils.toStringArray(jSONArray2));
                            }
                            if (!jSONObject2.isNull("other")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray3 = jSONObject2.getJSONArray("other");
                                hashMap.put("other", JsonUtils.toStringArray(jSONArray3));
                            }
                        } else {
                            throw new NullPointerException();
                        }
                    }
                    if (hashMap2.get("member_group_id") != null) {
                        // The stored member_group_id value must itself be JSON array text, such as
                        // ["10","11"].
                        JSONArray jSONArray4 = new JSONArray(hashMap2.get("member_group_id"));
                        JsonUtils jsonUtils = JsonUtils.INSTANCE;
                        hashMap.put("member_group_id", JsonUtils.toStringArray(jSONArray4));
                    }
                    PrefsHelper prefsHelper = PrefsHelper.INSTANCE;
                    // The preferences are written only after both parses succeed. A
                    // `JSONException` above skips these writes but still returns whatever entries
                    // were already added. The timestamp written here is what `loadCachedUserInfo`
                    // measures freshness against.
                    PrefsHelper.INSTANCE.setPrefString(ContextHolder.requireContext(), "pref_user_info_data", "poi_geoareatag_id", hashMap2.get("poi_geoareatag_id"));
                    PrefsHelper.INSTANCE.setPrefString(ContextHolder.requireContext(), "pref_user_info_data", "member_group_id", hashMap2.get("member_group_id"));
                    PrefsHelper.INSTANCE.setPrefString(ContextHolder.requireContext(), "pref_user_info_data", "last_user_info_get_time", Long.toString(System.currentTimeMillis()));
                } catch (JSONException unused2) {
                }
            }
        } catch (JSONException unused3) {
        } catch (Exception e) {
            // Other exceptions are reported. The method still returns `hashMap` as it stands,
            // which is non-null if the failure happened after status 2000 was confirmed.
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
        }
        return hashMap;
    }

    // Reuses the stored user info when it was fetched less than five minutes ago
    private final HashMap<String, String[]> loadCachedUserInfo() {
        try {
            PrefsHelper prefsHelper = PrefsHelper.INSTANCE;
            String lastGetTime = PrefsHelper.INSTANCE.getPrefString(ContextHolder.requireContext(), "pref_user_info_data", "last_user_info_get_time");
            // A missing timestamp means nothing was ever stored successfully, so the method
            // returns null.
            if (!TextUtils.isEmpty(lastGetTime)) {
                long fetchTime = 0;
                try {
                    if (lastGetTime != null) {
                        fetchTime = Long.parseLong(lastGetTime);
                    } else {
                        throw new NullPointerException();
                    }
                } catch (NumberFormatException unused) {
                }
                // An unparseable timestamp leaves `fetchTime` at 0, so the elapsed value is the
                // whole epoch time and the cache counts as stale.
                long currentTimeMillis = System.currentTimeMillis() - fetchTime;
                // The accepted window is 1 to 299999 ms. A fetch 120000 ms ago is reused, while an
                // elapsed value of 0 or less, for example after the clock moved back, returns
                // null.
                if (1 <= currentTimeMillis && 300000 > currentTimeMillis) {
                    HashMap<String, String[]> hashMap = new HashMap<>();
                    // Rebuilds the same map shape `parseResponse` produces, from the raw strings
                    // it stored.
                    if (PrefsHelper.INSTANCE.getPrefString(ContextHolder.requireContext(), "pref_user_info_data", "poi_geoareatag_id") != null) {
                        String poiJson = PrefsHelper.INSTANCE.getPrefString(ContextHolder.requireContext(), "pref_user_info_data", "poi_geoareatag_id");
                        if (poiJson != null) {
                            JSONObject jSONObject = new JSONObject(poiJson);
                            if (!jSONObject.isNull("home")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray = jSONObject.getJSONArray("home");
                                hashMap.put("home", JsonUtils.toStringArray(jSONArray));
                            }
                            if (!jSONObject.isNull("work")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray2 = jSONObject.getJSONArray("work");
                                hashMap.put("work", JsonUtils.toStringArray(jSONArray2));
                            }
                            if (!jSONObject.isNull("other")) {
                                JsonUtils jsonUtils = JsonUtils.INSTANCE;
                                JSONArray jSONArray3 = jSONObject.getJSONArray("other");
                                hashMap.put("other", JsonUtils.toStringArray(jSONArray3));
                            }
                        } else {
                            throw new NullPointerException();
                        }
                    }
                    if (PrefsHelper.INSTANCE.getPrefString(ContextHolder.requireContext(), "pref_user_info_data", "member_group_id") != null) {
                        JsonUtils jsonUtils = JsonUtils.INSTANCE;
                        JSONArray jSONArray4 = new JSONArray(PrefsHelper.INSTANCE.getPrefString(ContextHolder.requireContext(), "pref_user_info_data", "member_group_id"));
                        hashMap.put("member_group_id", JsonUtils.toStringArray(jSONArray4));
                    }
                    // Returns a non-null map even if both stored values are absent, and callers
                    // treat any non-null result as a cache hit.
                    return hashMap;
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure while reading or parsing the stored values returns null, so callers go
            // on to a fresh request.
            new StringBuilder().append(e.getMessage());
            return null;
        }
    }

    // Sends the request as an FCM upstream message and registers it as pending
    public final HashMap<String, String[]> requestViaFcm(List<NotificationData> notificationList, PPTagInf ppTagInf) {
        // Only the body is built here; `prepareUrl` and `send` are not called because no HTTP call
        // is made on this path.
        buildBody();
        try {
            HashMap<String, String[]> cached = loadCachedUserInfo();
            if (cached != null) {
                return cached;
            }
            if (payloads.size() > 0) {
                String str = payloads.get(0);
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    PPFcmManager fcmManager = PPFcmManager.Companion.obtain(ContextHolder.requireContext());
                    Date date = new Date();
                    PPFirebaseAppManager.Companion firebaseCompanion = PPFirebaseAppManager.Companion;
                    // The Firebase app is initialised with the manager's context before
                    // `FirebaseMessaging.getInstance()` is used.
                    PPFirebaseAppManager.Companion.getInstance().initApp(fcmManager.getContext());
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    String messageId = PPFcmManager.Companion.newMessageId();
                    String senderId = PPFcmManager.senderId;
                    // The body travels under "request_params" with type "userInfo", addressed to
                    // the manager's sender id. `setTtl` takes seconds, so the message lives for 10
                    // seconds.
                    RemoteMessage build = new RemoteMessage.Builder(senderId).setMessageId(messageId).addData("request_params", jSONObject.toString()).addData("request_type", "userInfo").setTtl(10).build();
                    messaging.send(build);
                    NotificationStore notificationStore = NotificationStore.INSTANCE;
                    // The same message id links this stored record with the pending-request entry
                    // added below.
                    NotificationStore.recordRequest(fcmManager.getContext(), messageId, jSONObject, "userInfo", senderId);
                    // The pending entry, keyed by message id, holds the caller's notification list
                    // and tag info, the send time, the built message and a send count starting at
                    // 0. The timer is started only after the entry is in place.
                    Map<String, Object> hashMap = new HashMap<>();
                    hashMap.put("notificationList", notificationList);
                    hashMap.put("tagInfo", ppTagInf);
                    hashMap.put("timestamp", date);
                    hashMap.put("requestMessage", build);
                    hashMap.put("sendCount", 0);
                    ((Map) fcmManager.getPendingRequests()).put(messageId, hashMap);
                    fcmManager.startTimer();
                } catch (Exception e) {
                    // A failure while sending or registering the message is swallowed without an
                    // `EventSender` report, and null is still returned.
                    new StringBuilder().append(e.getMessage());
                }
            }
            // Null is returned whenever there was no cached data, whether or not the message went
            // out, so callers cannot tell the two apart from the return value.
            return null;
        } catch (Exception e2) {
            new StringBuilder().append(e2.getMessage());
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e2));
            return null;
        }
    }

    /**
     * `prepareUrl`, `buildBody` and `send` run before the cache check, so headers and payloads
     * grow even when cached data is returned.
     */
    public final HashMap<String, String[]> fetchUserInfo() {
        prepareUrl();
        buildBody();
        send();
        try {
            HashMap<String, String[]> cached = loadCachedUserInfo();
            if (cached != null) {
                return cached;
            }
            PPNetworkManager client = BaseRequest.apiClient;
            String str = null;
            if (client != null) {
                str = client.sendRequest(null, payloads, getUrl(), null);
            }
            // A null reply, whether from a missing client or from the client itself, becomes an
            // exception that is reported, and null is returned.
            if (str == null) {
                throw new NullPointerException();
            }
            // The result is null for any reply whose status_code is not 2000.
            return parseResponse(str);
        } catch (Exception e) {
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return null;
        }
    }
}
