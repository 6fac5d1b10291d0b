package jp.evvetro.android.network.aws;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 for one request (the S3 GETs signed with the STS credentials).
 * computeSignature adds x-amz-date, x-amz-security-token and Host to the given headers and
 * returns the Authorization header value.
 */
public final class AwsSignedRequest {
    private final URL url;
    private final String method;
    private final String service;
    private final String region;

    public AwsSignedRequest(URL url, String method, String service, String region) {
        this.url = url;
        this.method = method;
        this.service = service;
        this.region = region;
    }

    public String computeSignature(Map<String, String> headers, Map<String, String> queryParameters, String bodyHash,
                                   String accessKeyId, String secretAccessKey, String sessionToken) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String amzDate = format.format(new Date());
            String dateStamp = amzDate.substring(0, 8);

            String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
            headers.put("x-amz-date", amzDate);
            if (sessionToken != null) {
                headers.put("x-amz-security-token", sessionToken);
            }
            headers.put("Host", host);

            TreeMap<String, String> canonicalHeaders = new TreeMap<>();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                canonicalHeaders.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().trim());
            }
            StringBuilder headerText = new StringBuilder();
            StringBuilder signedHeaders = new StringBuilder();
            for (Map.Entry<String, String> entry : canonicalHeaders.entrySet()) {
                headerText.append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
                if (signedHeaders.length() > 0) {
                    signedHeaders.append(';');
                }
                signedHeaders.append(entry.getKey());
            }

            TreeMap<String, String> canonicalQuery = new TreeMap<>();
            if (queryParameters != null) {
                for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                    String value = URLDecoder.decode(entry.getValue(), "UTF-8");
                    canonicalQuery.put(encode(entry.getKey()), encode(value));
                }
            }
            StringBuilder queryText = new StringBuilder();
            for (Map.Entry<String, String> entry : canonicalQuery.entrySet()) {
                if (queryText.length() > 0) {
                    queryText.append('&');
                }
                queryText.append(entry.getKey()).append('=').append(entry.getValue());
            }

            String path = url.getPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }
            String canonicalRequest = method + "\n" + path + "\n" + queryText + "\n" + headerText + "\n"
                    + signedHeaders + "\n" + bodyHash;

            String scope = dateStamp + "/" + region + "/" + service + "/aws4_request";
            String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + hex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

            byte[] key = hmac(("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8), dateStamp);
            key = hmac(key, region);
            key = hmac(key, service);
            key = hmac(key, "aws4_request");
            String signature = hex(hmac(key, stringToSign));

            return "AWS4-HMAC-SHA256 Credential=" + accessKeyId + "/" + scope + ", SignedHeaders=" + signedHeaders
                    + ", Signature=" + signature;
        } catch (Exception e) {
            e.getMessage();
            return "";
        }
    }

    /** RFC 3986 percent-encoding, as SigV4 requires. */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
