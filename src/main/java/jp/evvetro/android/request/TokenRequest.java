/*
 * Obtains temporary storage credentials from the token API and stores them. fetchToken calls
 * requestToken, which returns a made-up status-2000 response when the stored credentials are
 * complete and expire at least a day from now. Otherwise prepareUrl sets the gettoken endpoint,
 * buildBody appends a JSON body to payloads, and the shared apiClient sends it. ResponseUtil
 * parses the reply, and credentials are stored when the status is 2000 or 9999.
 */
package jp.evvetro.android.request;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.network.PPNetworkManager;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.ResponseUtil;
import jp.evvetro.android.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;


public final class TokenRequest extends BaseRequest {
    public static final Companion COMPANION = new Companion((byte) 0);

    public TokenRequest(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter((Object) context, "context");
    }

    // Response used while the stored credentials are still valid
    private static String createSuccessResponse() {
        // The made-up response carries only status_code and no credential fields.
        JSONObject jSONObject = new JSONObject();
        try {
            // If put fails, the error is swallowed and the result is "{}".
            jSONObject.put("status_code", 2000);
        } catch (Exception e) {
            e.getMessage();
        }
        String jSONObject2 = jSONObject.toString();
        Intrinsics.checkNotNullExpressionValue(jSONObject2, "json.toString()");
        return jSONObject2;
    }

    // Credentials must stay valid for at least one more day
    private static boolean isCredentialValidForNextDay() {
        PPSDKConfig.Companion companion = PPSDKConfig.Companion;
        PPSDKConfig config = PPSDKConfig.Companion.getInstance(ContextHolder.requireContext());
        // If any one of the three credential parts is empty, a new token must be fetched.
        if (TextUtils.isEmpty(config.getAccessKeyId()) || TextUtils.isEmpty(config.getSecretAccessKey())
                || TextUtils.isEmpty(config.getSessionToken())) {
            return false;
        }
        String expiration = config.getExpiration();
        long now = 0L;
        long expirationTime;
        try {
            DateUtils2 dateUtils = DateUtils2.INSTANCE;
            // If the expiration cannot be parsed it becomes 0, which fails the check below and
            // forces a fetch.
            expirationTime = DateUtils2.INSTANCE.parseUtcMillis(expiration, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        } catch (Exception e) {
            e.getMessage();
            expirationTime = 0L;
        }
        try {
            DateUtils2 dateUtils = DateUtils2.INSTANCE;
            // If reading the clock fails, now stays 0, so any expiration more than a day after the
            // epoch passes.
            now = DateUtils2.INSTANCE.getNowMillis("UTC");
        } catch (Exception e2) {
            e2.getMessage();
        }
        DateUtils2 dateUtils = DateUtils2.INSTANCE;
        Intrinsics.checkNotNullParameter("[PPAppAuthRequest] S3認証 有効期限: "
                + DateUtils2.INSTANCE.formatMillis(expirationTime, "yyyy/MM/dd HH:mm:ss"), "message");
        Intrinsics.checkNotNullParameter("[PPAppAuthRequest] 現在時刻 : "
                + DateUtils2.INSTANCE.formatMillis(now, "yyyy/MM/dd HH:mm:ss"), "message");
        // Example: an expiration 48 hours ahead gives 172800000, which is at least 86400000, so
        // the credentials count as valid; 23 hours ahead forces a fetch.
        if (expirationTime - now >= 86400000L) {
            return true;
        }
        return false;
    }

    public final String requestToken(boolean allowCached) {
        // With allowCached false, the network is always used.
        if (allowCached && TokenRequest.isCredentialValidForNextDay()) {
            return TokenRequest.createSuccessResponse();
        }
        prepareUrl();
        buildBody();
        String response = null;
        try {
            PPNetworkManager client = BaseRequest.apiClient;
            if (client != null) {
                // No headers are sent; the request carries only the payload body.
                response = client.sendRequest(null, payloads, getUrl(), null);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        // Null when the client is missing or the request threw.
        return response;
    }

    @Override
    public final void buildBody() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("os", "android");
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            jSONObject.put("app", SystemInfo.getAppPackageName(ContextHolder.requireContext()));
            jSONObject.put("app_key", appKey);
            PPSDKConfig.Companion companion = PPSDKConfig.Companion;
            // The device id is sent as uuid.
            jSONObject.put("uuid", PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
            String jSONObject2 = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(jSONObject2, "json.toString()");
            // Each call adds another body; the payloads list is not cleared here.
            payloads.add(jSONObject2);
        } catch (JSONException e) {
            e.getMessage();
        } catch (Exception e2) {
            e2.getMessage();
        }
    }

    @Override
    public final void prepareUrl() {
        UrlBuilder urlBuilder = UrlBuilder.instance;
        setUrl(UrlBuilder.getApiUrl("gettoken/"));
    }

    @Override
    public final void send() {
    }

    public final boolean fetchToken() {
        ResponseUtil responseUtil = ResponseUtil.instance;
        Pair response = ResponseUtil.parseResponse(requestToken(true));
        // A reply that cannot be parsed, including a null response, gives false.
        if (response == null) {
            return false;
        }
        boolean z = true;
        Integer num = (Integer) response.first;
        // Status 2000 or 9999 stores the returned credentials and gives true; any other status, or
        // none, gives false.
        if (num == null || 2000 != num.intValue()) {
            if (num == null || 9999 != num.intValue()) {
                z = false;
            } else {
                ResponseUtil.storeCredentials(ContextHolder.requireContext(), (HashMap) response.second);
            }
            return z;
        }
        ResponseUtil.storeCredentials(ContextHolder.requireContext(), (HashMap) response.second);
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte ignored) {
            this();
        }
    }
}
