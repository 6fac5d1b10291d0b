/*
 * Builds a device registration request and posts it to the server. `prepareUrl` sets the target
 * URL, but only when `appKey` is non-null. `buildBody` serializes device, app, push-token, member
 * and segment data into one JSON string and appends it to the inherited `payloads` list. `send`
 * adds a form-urlencoded Content-Type header to the inherited `headers`. `register` runs those
 * three steps in that order, posts the payloads through the shared `apiClient`, and on a reply
 * that parses as JSON stores the current time in `CommonDataStore` and returns true.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.Date;
import java.util.Map;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.network.PPNetworkManager;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.CommonDataStore;
import jp.evvetro.android.notification.store.ProfilePrefs;
import jp.evvetro.android.notification.store.UserSegments;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceRegistrationRequest extends BaseRequest {
    public DeviceRegistrationRequest(Context context) {
        super(context);
    }

    @Override
    public final void prepareUrl() {
        // Without an app key the URL is left unset, yet `register` still continues and passes
        // `getUrl()` to the client.
        if (appKey == null) {
            return;
        }
        UrlBuilder urlBuilder = UrlBuilder.instance;
        setUrl(UrlBuilder.getUserInputUrl());
        getUrl();
    }

    @Override
    public final void buildBody() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("os", "android");
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            jSONObject.put("app_id", SystemInfo.getAppPackageName(ContextHolder.requireContext()));
            PPSDKConfig.Companion sdkConfig = PPSDKConfig.Companion;
            jSONObject.put("uuid", PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
            jSONObject.put("time_zone", SystemInfo.getUtcOffset());
            jSONObject.put("sdk_ver", String.valueOf(PPSDKConfig.getDefaultValue()));
            jSONObject.put("pp_ver", "2");
            CommonDataStore commonDataStore = CommonDataStore.INSTANCE;
            // An empty or missing FCM registration id is sent as JSON null instead of an empty
            // string.
            jSONObject.put("device_token", TextUtils.isEmpty(CommonDataStore.INSTANCE.getFcmRegistrationId(ContextHolder.requireContext())) ? JSONObject.NULL : CommonDataStore.INSTANCE.getFcmRegistrationId(ContextHolder.requireContext()));
            ProfilePrefs profilePrefs = ProfilePrefs.INSTANCE;
            jSONObject.put("member_id", ProfilePrefs.getAppValue(ContextHolder.requireContext()));
            UserSegments userSegments = UserSegments.INSTANCE;
            Map<String, String> segments = UserSegments.getSegments(ContextHolder.requireContext());
            JSONObject jSONObject2 = new JSONObject();
            // Each segment value is wrapped in a one-element array; for example, the segment
            // gender=f becomes "gender":["f"] inside the "Preset" object.
            for (Map.Entry<String, String> entry : segments.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                JSONArray jSONArray = new JSONArray();
                jSONArray.put(value);
                jSONObject2.put(key, jSONArray);
            }
            jSONObject.put("Preset", jSONObject2);
            jSONObject.put("push_type", "fcm");
            String jSONObject3 = jSONObject.toString();
            // The add is the last step, so any exception while reading stored values or building
            // the JSON leaves `payloads` unchanged. Each call appends one more entry.
            payloads.add(jSONObject3);
        } catch (Exception e) {
            new StringBuilder().append(e.getMessage());
        }
    }

    @Override
    public final void send() {
        // One header entry is appended on every call.
        headers.add(new Pair<>("Content-Type", "application/x-www-form-urlencoded"));
        StringBuilder sb = new StringBuilder();
        sb.append(headers);
        sb.toString();
    }

    /**
     * Returns true only when a non-empty reply parses as a JSON object and its "status_code" entry
     * can be read as a String. The value of "status_code" itself does not affect the result.
     */
    public final boolean register() {
        prepareUrl();
        buildBody();
        send();
        boolean z = false;
        try {
            PPNetworkManager client = BaseRequest.apiClient;
            // A null `apiClient` yields a null reply, so the method returns false without sending
            // anything.
            String sendRequest = client != null ? client.sendRequest(null, payloads, getUrl(), null) : null;
            if (!TextUtils.isEmpty(sendRequest)) {
                ProfilePrefs profilePrefs = ProfilePrefs.INSTANCE;
                ProfilePrefs.isActiveNotification(ContextHolder.requireContext());
                if (sendRequest == null) {
                    throw new NullPointerException();
                }
                JSONObject jSONObject = new JSONObject(sendRequest);
                String statusCode = (String) JsonUtils.INSTANCE.flatten(jSONObject).get("status_code");
                z = true;
                CommonDataStore commonDataStore = CommonDataStore.INSTANCE;
                Context context = ContextHolder.requireContext();
                DateUtils2 dateUtils = DateUtils2.INSTANCE;
                // The registration time is stored only on the success path, after `z` is set.
                CommonDataStore.setRequestUserInput(context, DateUtils2.getTimeMillis(new Date()));
            }
        } catch (JSONException e) {
        } catch (Exception e2) {
            // Malformed JSON in the reply only yields false. Every other exception, including a
            // failed String cast of "status_code", is reported through `EventSender` and also
            // yields false.
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e2));
        }
        return z;
    }
}
