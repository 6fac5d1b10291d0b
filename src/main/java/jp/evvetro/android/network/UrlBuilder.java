package jp.evvetro.android.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.network.aws.AwsSignedRequest;

public final class UrlBuilder {
    public static final UrlBuilder instance = new UrlBuilder();

    private UrlBuilder() {
    }

    public static String getBucketName() {
        return "manager-v2-s3";
    }

    public static String getLogUrl() {
        return "https://r.sdkvendor.example/ppm2_log/";
    }

    public static String getApiUrl(String api) {
        String apiUrl = "https://api.sdkvendor.example/api/";
        return apiUrl + api;
    }

    public static String getS3ListUrl(String appAuthKey, String nextToken) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(getBucketName());
        builder.append(".s3");
        builder.append(".amazonaws.com/");
        builder.append("?prefix=");
        builder.append("manager_v2/");
        builder.append("app_key");
        builder.append("/");
        builder.append(appAuthKey);
        builder.append("/");
        builder.append("&list-type=");
        builder.append("2");
        // A null token means the first page; the token is only added when continuing a listing.
        if (nextToken != null) {
            builder.append("&continuation-token=");
            try {
                // The continuation token may contain characters that are reserved in a query, so
                // it is percent-encoded before being appended.
                String encode = URLEncoder.encode(nextToken, "UTF-8");
                builder.append(encode);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        builder.append("&max-keys=");
        builder.append("1000");
        String sb = builder.toString();
        return sb;
    }

    public static String getS3FileUrl(String appAuthKey, String dirName, String fileName, String ppuuid) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://");
        builder.append(getBucketName());
        builder.append(".s3");
        builder.append(".amazonaws.com/");
        builder.append("manager_v2/");
        builder.append("app_key");
        builder.append("/");
        builder.append(appAuthKey);
        builder.append("/");
        // A null dirName puts the file directly under the app key folder.
        if (dirName != null) {
            builder.append(dirName);
            builder.append("/");
        }
        builder.append(fileName);
        builder.append("?uuid=");
        builder.append(ppuuid);
        String sb = builder.toString();
        return sb;
    }

    /**
     * Returns only an object key path with no scheme or host. A non-empty push token selects the
     * manager_v2_push prefix and adds its own path segment; null and empty tokens are treated
     * alike.
     */
    public static String getNoticeListUrl(String appAuthKey, String tagDir, String tagId, String pushToken, String ppUuid) {
        StringBuilder sb = new StringBuilder();
        sb.append(!TextUtils.isEmpty(pushToken) ? "manager_v2_push/" : "manager_v2/");
        sb.append("app_key");
        sb.append("/");
        sb.append(appAuthKey);
        sb.append("/");
        sb.append("notice");
        sb.append("/");
        sb.append(tagDir);
        sb.append("/");
        sb.append(tagId);
        sb.append("/");
        if (!TextUtils.isEmpty(pushToken)) {
            sb.append(pushToken);
            sb.append("/");
        }
        sb.append("notice_list.json.gz");
        if (!TextUtils.isEmpty(ppUuid)) {
            sb.append("?uuid=");
            sb.append(ppUuid);
        }
        String sb3 = sb.toString();
        return sb3;
    }

    /**
     * The uuid is signed as a query parameter, matching the ?uuid= part built by getS3FileUrl and
     * getNoticeListUrl. Returns an empty string when endUrl is not a valid URL.
     */
    public static String requestWithUuid(String endUrl, Map<String, String> headers, String accessKeyId, String secretAccessKey, String sessionToken, String uuid) {
        URL url;

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("uuid", uuid);
        try {
            url = new URL(endUrl);
        } catch (MalformedURLException e) {
            e.getMessage();
            return "";
        }
        // The hash is the SHA-256 of an empty payload
        String a = new AwsSignedRequest(url, "GET", "s3", "ap-northeast-1").computeSignature(headers, hashMap, "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", accessKeyId, secretAccessKey, sessionToken);
        return a;
    }

    public static String requestS3List(String endUrl, Map<String, String> headers, String appAuthKey, String accessKeyId, String secretAccessKey, String sessionToken, String nextToken) {
        URL url;

        // The parameters built here must match the query string from getS3ListUrl for the
        // signature to verify.
        HashMap<String, String> hashMap = new HashMap<>();
        StringBuilder prefixStr = new StringBuilder();
        prefixStr.append("manager_v2/");
        prefixStr.append("app_key");
        prefixStr.append("/");
        prefixStr.append(appAuthKey);
        prefixStr.append("/");
        String prefixStrStr = prefixStr.toString();
        hashMap.put("prefix", prefixStrStr);
        hashMap.put("list-type", "2");
        if (!TextUtils.isEmpty(nextToken)) {
            try {
                String token = URLEncoder.encode(nextToken, "UTF-8");
                hashMap.put("continuation-token", token);
            } catch (Exception e) {
                e.getMessage();
            }
        }
        hashMap.put("max-keys", "1000");
        try {
            url = new URL(endUrl);
        } catch (MalformedURLException e) {
            e.getMessage();
            return "";
        }
        // The hash is the SHA-256 of an empty payload
        String a = new AwsSignedRequest(url, "GET", "s3", "ap-northeast-1")
                .computeSignature(headers, hashMap, "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", accessKeyId, secretAccessKey, sessionToken);
        return a;
    }

    public static String getUserInputUrl() {
        return "https://ppasns.sdkvendor.example/asns/user/input";
    }
}
