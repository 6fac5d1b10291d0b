/*
 * Handles server replies in two steps. parseResponse turns a JSON body into a string map plus a
 * numeric status code. storeCredentials takes such a map and, when it holds a full set of four
 * credential fields, writes them into the shared PPSDKConfig and its persisted common data.
 * Credentials are stored only as a complete set, so a map missing any of the four keys changes
 * nothing.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

import org.json.JSONObject;

import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.notification.store.CommonDataStore;

/**
 * Util class for handling server responses
 */
public final class ResponseUtil {

    public static final ResponseUtil instance = new ResponseUtil();

    private ResponseUtil() {
    }

    /**
     * レスポンスデータをパースしてMapにする。また、ステータスコードをMapが持っている場合、返り値のPairに設定する
     * @param response
     * @return Pair<ステータスコード、レスポンスデータ(json)> ステータスコードが含まれない場合、ステータスコードは0を返す
     */
    public static Pair<Integer, HashMap<String, String>> parseResponse(String response) {
        HashMap<String, String> responseMap;
        Pair<Integer, HashMap<String, String>> responsePair = null;
        try {
            responseMap = new HashMap<String, String>();
            // An empty or null body skips JSON parsing and yields an empty map with status 0.
            if (!TextUtils.isEmpty(response)) {
                JSONObject responseJson = new JSONObject(response);
                responseMap = JsonUtils.INSTANCE.flatten(responseJson);
            }

            int statusCode;
            // A value of "200" gives 200, while a missing or empty value gives 0, and so does
            // non-numeric text such as "ok".
            if (!TextUtils.isEmpty(responseMap.get("status_code"))) {
                try {
                    statusCode = Integer.parseInt(responseMap.get("status_code"));
                } catch (NumberFormatException nfe) {
                    statusCode = 0;
                }
            } else {
                statusCode = 0;
            }

            responseMap.toString();

            responsePair = new Pair<Integer, HashMap<String, String>>(statusCode, responseMap);
        } catch (Exception ex) {
            ex.getMessage();
        }

        return responsePair;
    }

    /**
     * 取得した認証情報データを保存する
     * @param context
     * @param responseMap
     */
    public static void storeCredentials(Context context, HashMap<String, String> responseMap) {
        if (responseMap == null) {
            return;
        }

        String accessKeyId = null;
        String secretAccessKey = null;
        String sessionToken = null;
        String expiration = null;
        // All four keys must be present; otherwise every local stays null and the check further
        // down skips storing.
        if (responseMap.containsKey("access_key_id")
                && responseMap.containsKey("secret_access_key")
                && responseMap.containsKey("session_token")
                && responseMap.containsKey("expiration")) {

            accessKeyId = responseMap.get("access_key_id");
            // A key that is present but mapped to null throws NullPointerException instead of
            // being treated as missing.
            if (accessKeyId == null) {
                throw new NullPointerException();
            }
            secretAccessKey = responseMap.get("secret_access_key");
            if (secretAccessKey == null) {
                throw new NullPointerException();
            }
            sessionToken = responseMap.get("session_token");
            if (sessionToken == null) {
                throw new NullPointerException();
            }
            expiration = responseMap.get("expiration");
            if (expiration == null) {
                throw new NullPointerException();
            }

        }

        if (accessKeyId != null && secretAccessKey != null
                && sessionToken != null && expiration != null) {

            // Each value goes both to the in-memory config and to CommonDataStore, under the same
            // key name it had in the response.
            PPSDKConfig storedConfig = PPSDKConfig.Companion.getInstance(context);
            // Each field and its persisted value are updated under PPSDKConfig.lock, so code holding
            // the same lock never sees old and new credentials mixed.
            synchronized(PPSDKConfig.lock){
                storedConfig.accessKeyId = accessKeyId;
                CommonDataStore.setCommonData(storedConfig.context, "access_key_id", accessKeyId);
                storedConfig.secretAccessKey = secretAccessKey;
                CommonDataStore.setCommonData(storedConfig.context, "secret_access_key", secretAccessKey);
                storedConfig.sessionToken = sessionToken;
                CommonDataStore.setCommonData(storedConfig.context, "session_token", sessionToken);
                storedConfig.expiration = expiration;
                CommonDataStore.setCommonData(storedConfig.context, "expiration", expiration);
            }

        }
    }
}
