package jp.evvetro.android.network.aws;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * AWS Signature Version 4 for one request, with the signature carried in the Authorization
 * header. computeSignature adds host, x-amz-date and (with temporary credentials)
 * x-amz-security-token to the caller's header map, which the caller then sends.
 */
public final class AwsSignedRequest {
    private final URL endpointUrl;
    private final String httpMethod;
    private final String serviceName;
    private final String regionName;

    public AwsSignedRequest(URL endpointUrl, String httpMethod, String serviceName, String regionName) {
        this.endpointUrl = endpointUrl;
        this.httpMethod = httpMethod;
        this.serviceName = serviceName;
        this.regionName = regionName;
    }

    /**
     * Returns the Authorization header value, or "" when signing fails.
     */
    public String computeSignature(Map<String, String> headers, Map<String, String> queryParameters, String bodyHash, String accessKeyId, String secretAccessKey, String sessionToken) {
        Date now = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        timeFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        dayFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
        String amzDate = timeFormat.format(now);
        String dateStamp = dayFormat.format(now);

        String host = endpointUrl.getHost();
        if (endpointUrl.getPort() > 0) {
            host = host + ":" + endpointUrl.getPort();
        }
        headers.put("host", host);
        headers.put("x-amz-date", amzDate);
        if (sessionToken != null && !sessionToken.isEmpty()) {
            headers.put("x-amz-security-token", sessionToken);
        }

        // Canonical headers: lower-case names, sorted, values trimmed
        TreeMap<String, String> sortedHeaders = new TreeMap<>();
        for (Map.Entry<String, String> e : headers.entrySet()) {
            sortedHeaders.put(e.getKey().toLowerCase(Locale.US), e.getValue().trim());
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        StringBuilder signedHeaders = new StringBuilder();
        for (Map.Entry<String, String> e : sortedHeaders.entrySet()) {
            canonicalHeaders.append(e.getKey()).append(':').append(e.getValue()).append('\n');
            if (signedHeaders.length() > 0) {
                signedHeaders.append(';');
            }
            signedHeaders.append(e.getKey());
        }

        // Canonical query: encoded names and values, sorted
        List<String> params = new ArrayList<>();
        if (queryParameters != null) {
            for (Map.Entry<String, String> e : queryParameters.entrySet()) {
                params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
            }
        }
        Collections.sort(params);
        String canonicalQuery = String.join("&", params);

        String path = endpointUrl.getPath();
        String canonicalUri = path == null || path.isEmpty() ? "/" : encode(path).replace("%2F", "/");

        String canonicalRequest = httpMethod + "\n" + canonicalUri + "\n" + canonicalQuery + "\n"
                + canonicalHeaders + "\n" + signedHeaders + "\n" + bodyHash;
        String scope = dateStamp + "/" + regionName + "/" + serviceName + "/aws4_request";
        try {
            String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                    + toHex(MessageDigest.getInstance("SHA-256").digest(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
            byte[] key = hmac(("AWS4" + secretAccessKey).getBytes(StandardCharsets.UTF_8), dateStamp);
            key = hmac(key, regionName);
            key = hmac(key, serviceName);
            key = hmac(key, "aws4_request");
            String signature = toHex(hmac(key, stringToSign));
            return "AWS4-HMAC-SHA256 Credential=" + accessKeyId + "/" + scope
                    + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature;
        } catch (Exception e) {
            e.getMessage();
            return "";
        }
    }

    /**
     * RFC 3986 percent-encoding, as SigV4 requires (space as %20, '~' kept).
     */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
