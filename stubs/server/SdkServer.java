/*
 * Stands in for the servers the SDK (jp.evvetro.android) calls, see network/UrlBuilder: the vendor's
 * API host (gettoken, ppbeaconauth, getuserinfo), the push-notice host (device registration), the log
 * host and the S3 bucket. Each host is served under a path named after it
 * (http://127.0.0.1:<port>/<host>/...), which is what UrlBuilder builds when the manifest meta-data
 * PP_SERVER_URL holds url(). Replies come from the files in data/ (each says what it stands in for).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkServer {
    private static final String API = "api.sdkvendor.example";
    private static final String PUSH = "ppasns.sdkvendor.example";
    private static final String LOG = "r.sdkvendor.example";
    private static final String S3 = ".s3.amazonaws.com";
    private static final String BUCKET = "manager-v2-s3";
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter EXPIRATION = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter S3_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter LOCAL_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");

    private final HttpServer http;
    private final Path data;
    private final SecureRandom random = new SecureRandom();
    /** Credentials issued by gettoken, by access key id: secret, session token, expiry (ms), app key. */
    private final Map<String, String[]> credentials = new ConcurrentHashMap<>();
    /** Device registrations as sent, by uuid. */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    /** Log uploads as sent, in order. */
    private final List<String> logs = new CopyOnWriteArrayList<>();

    private SdkServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0: a free port the OS picks) with stubs/server/data found from the working directory up. */
    public static SdkServer start(int port) throws IOException {
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null && !Files.isDirectory(dir.resolve("stubs/server/data"))) {
            dir = dir.getParent();
        }
        if (dir == null) {
            throw new FileNotFoundException("stubs/server/data");
        }
        return start(port, dir.resolve("stubs/server/data"));
    }

    public static SdkServer start(int port, Path data) throws IOException {
        return new SdkServer(port, data);
    }

    /** The value for the manifest meta-data PP_SERVER_URL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<String> logs() {
        return logs;
    }

    public JSONObject device(String uuid) {
        return devices.get(uuid);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            boolean post = "POST".equals(ex.getRequestMethod());
            if (!post && host.endsWith(S3)) {
                s3(ex, host.substring(0, host.length() - S3.length()), rest);
            } else if (post && API.equals(host) && "/api/gettoken/".equals(rest)) {
                getToken(ex, body(ex));
            } else if (post && API.equals(host) && "/api/ppbeaconauth".equals(rest)) {
                beaconAuth(ex, body(ex));
            } else if (post && API.equals(host) && "/api/getuserinfo".equals(rest)) {
                userInfo(ex, body(ex));
            } else if (post && PUSH.equals(host) && "/asns/user/input".equals(rest)) {
                register(ex, body(ex));
            } else if (post && LOG.equals(host) && "/ppm2_log/".equals(rest)) {
                logs.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else {
                refuse(ex, 404, "no such endpoint");
            }
        } catch (Exception e) {
            refuse(ex, 400, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // POST api/gettoken/ {"os","app","app_key","uuid"}: temporary S3 credentials for a known app
    private void getToken(HttpExchange ex, JSONObject req) throws Exception {
        JSONObject app = app(req.optString("app"), req.optString("app_key"));
        if (app == null) {
            refuse(ex, 403, "unknown app");
            return;
        }
        String id = String.format("ASIA%016X", random.nextLong());
        String key = secret(30);
        String token = secret(96);
        long expiry = System.currentTimeMillis() + app.getLong("credential_seconds") * 1000L;
        credentials.put(id, new String[]{key, token, Long.toString(expiry), app.getString("app_key")});
        reply(ex, new JSONObject().put("status_code", app.optBoolean("stop") ? 9999 : 2000)
                .put("access_key_id", id).put("secret_access_key", key).put("session_token", token)
                .put("expiration", EXPIRATION.format(Instant.ofEpochMilli(expiry))));
    }

    // POST asns/user/input {"app_id","uuid","device_token","member_id",...}: kept by uuid
    private void register(HttpExchange ex, JSONObject req) throws Exception {
        if (app(req.optString("app_id"), null) == null) {
            refuse(ex, 403, "unknown app");
            return;
        }
        devices.put(req.getString("uuid"), req);
        reply(ex, new JSONObject().put("status_code", 2000));
    }

    // POST api/getuserinfo {"app","app_key","uuid"}: POI tags and groups of the device's member id
    private void userInfo(HttpExchange ex, JSONObject req) throws Exception {
        if (app(req.optString("app"), req.optString("app_key")) == null) {
            refuse(ex, 403, "unknown app");
            return;
        }
        JSONObject device = devices.get(req.optString("uuid"));
        String member = device == null || device.isNull("member_id") ? null : device.getString("member_id");
        JSONObject user = member == null ? null : json(data.resolve("users.json")).getJSONObject("members").optJSONObject(member);
        if (user == null) {
            user = new JSONObject().put("member_group_id", new JSONArray()).put("poi_geoareatag_id",
                    new JSONObject().put("home", JSONObject.NULL).put("work", JSONObject.NULL).put("other", JSONObject.NULL));
        }
        reply(ex, new JSONObject().put("status_code", 2000)
                .put("poi_geoareatag_id", user.get("poi_geoareatag_id")).put("member_group_id", user.get("member_group_id")));
    }

    // POST api/ppbeaconauth {"app","app_key","uuid","encrypted_packet"}: the PP beacon whose beaconkey begins the packet
    private void beaconAuth(HttpExchange ex, JSONObject req) throws Exception {
        JSONObject app = app(req.optString("app"), req.optString("app_key"));
        if (app == null) {
            refuse(ex, 403, "unknown app");
            return;
        }
        StringBuilder packet = new StringBuilder();
        for (byte b : Base64.getDecoder().decode(req.getString("encrypted_packet"))) {
            packet.append(String.format("%02X", b));
        }
        Path list = data.resolve("s3/" + BUCKET + "/manager_v2/app_key/" + app.getString("app_key") + "/beacon/ppbeacon_list.json");
        JSONArray beacons = Files.exists(list) ? json(list).getJSONArray("data") : new JSONArray();
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject b = beacons.getJSONObject(i);
            String key = b.getString("beaconkey").toUpperCase();
            if (!key.isEmpty() && packet.indexOf(key) == 0) {
                reply(ex, new JSONObject().put("status_code", 2000).put("product_no", b.getString("product_no"))
                        .put("beaconkey", b.getString("beaconkey")).put("hashkey", b.getString("hashkey"))
                        .put("beacon_date", b.getString("beacon_date")).put("server_date", LOCAL_DATE.format(Instant.now())));
                return;
            }
        }
        refuse(ex, 404, "unknown beacon");
    }

    // GET <bucket>.s3.amazonaws.com/?list-type=2&prefix=... (ListObjectsV2) or /<key>
    private void s3(HttpExchange ex, String bucket, String rest) throws Exception {
        Path root = data.resolve("s3").resolve(bucket).normalize();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String target = "/".equals(rest) ? query.getOrDefault("prefix", "") : rest.substring(1);
        String denied = !Files.isDirectory(root) ? "NoSuchBucket" : s3Refusal(ex, target);
        if (denied != null) {
            // Every refusal but NoSuchBucket goes out as 403, while S3 answers ExpiredToken and
            // InvalidToken with 400.
            s3Error(ex, "NoSuchBucket".equals(denied) ? 404 : 403, denied);
        } else if ("/".equals(rest) && "2".equals(query.get("list-type"))) {
            list(ex, bucket, root, query);
        } else {
            Path file = root.resolve(target.endsWith(".json.gz") ? target.substring(0, target.length() - 3) : target).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                s3Error(ex, 404, "NoSuchKey");
                return;
            }
            // No ETag header is sent, unlike S3, which returns one with every object.
            ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
            reply(ex, 200, "application/octet-stream", object(file, target));
        }
    }

    // Signed requests need credentials gettoken issued, unexpired, for the app key in the path; unsigned ones read freely
    private String s3Refusal(HttpExchange ex, String target) {
        // Only the access key id in the Credential part is matched: the SigV4 signature is never
        // verified, and a request without x-amz-security-token passes. S3 rejects a bad signature
        // with SignatureDoesNotMatch, and it also rejects a temporary key sent without its session
        // token.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Credentials sent in a presigned URL's query string are never read, so such a request
        // counts as unsigned here, while S3 checks them.
        if (auth == null) {
            return null;
        }
        Matcher m = CREDENTIAL.matcher(auth);
        String[] issued = m.find() ? credentials.get(m.group(1)) : null;
        String token = ex.getRequestHeaders().getFirst("x-amz-security-token");
        if (issued == null) {
            return "InvalidAccessKeyId";
        } else if (Long.parseLong(issued[2]) < System.currentTimeMillis()) {
            return "ExpiredToken";
        } else if (token != null && !token.equals(issued[1])) {
            return "InvalidToken";
        }
        return target.contains("app_key/" + issued[3] + "/") ? null : "AccessDenied";
    }

    private void list(HttpExchange ex, String bucket, Path root, Map<String, String> query) throws Exception {
        TreeMap<String, Path> keys = new TreeMap<>();
        try (Stream<Path> files = Files.walk(root)) {
            files.filter(Files::isRegularFile).forEach(f -> {
                String key = root.relativize(f).toString().replace('\\', '/');
                keys.put(key.endsWith(".json") ? key + ".gz" : key, f);
            });
        }
        // Only prefix, max-keys, start-after and continuation-token are read. A delimiter is
        // ignored, so no CommonPrefixes come back as they would from S3.
        String prefix = query.getOrDefault("prefix", "");
        int max = Math.min(1000, Integer.parseInt(query.getOrDefault("max-keys", "1000")));
        String token = query.get("continuation-token");
        String after = token != null ? new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8) : query.getOrDefault("start-after", "");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
        xml.append("<Name>").append(bucket).append("</Name><Prefix>").append(xml(prefix)).append("</Prefix>");
        int count = 0;
        String last = after;
        String next = null;
        for (Map.Entry<String, Path> e : keys.tailMap(after, false).entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                continue;
            }
            if (count == max) {
                next = Base64.getUrlEncoder().withoutPadding().encodeToString(last.getBytes(StandardCharsets.UTF_8));
                break;
            }
            count++;
            last = e.getKey();
            // Entries carry no ETag, which S3 puts in every Contents element.
            xml.append("<Contents><Key>").append(xml(e.getKey())).append("</Key><LastModified>")
                    .append(S3_DATE.format(Files.getLastModifiedTime(e.getValue()).toInstant())).append("</LastModified><Size>")
                    .append(object(e.getValue(), e.getKey()).length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        xml.append("<KeyCount>").append(count).append("</KeyCount><MaxKeys>").append(max).append("</MaxKeys>");
        if (token != null) {
            xml.append("<ContinuationToken>").append(xml(token)).append("</ContinuationToken>");
        }
        xml.append("<IsTruncated>").append(next != null).append("</IsTruncated>");
        if (next != null) {
            xml.append("<NextContinuationToken>").append(next).append("</NextContinuationToken>");
        }
        reply(ex, 200, "application/xml", xml.append("</ListBucketResult>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // A .json.gz key is its plain .json file gzipped now; any other key is the file as it is
    private static byte[] object(Path file, String key) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        if (!key.endsWith(".json.gz")) {
            return bytes;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    /** The app in apps.json with this package and app key (any key when appKey is null), or null. */
    private JSONObject app(String pkg, String appKey) throws Exception {
        JSONArray apps = json(data.resolve("apps.json")).getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (app.getString("app").equals(pkg) && (appKey == null || app.getString("app_key").equals(appKey))) {
                return app;
            }
        }
        return null;
    }

    private String secret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    private static JSONObject json(Path file) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // A refusal is a non-2xx status, which the SDK reads as {"status_code": <status>, "message": ...}
    private static void refuse(HttpExchange ex, int status, String message) throws IOException {
        reply(ex, status, "application/json", ("{\"status_code\":" + status + ",\"message\":" + JSONObject.quote(message) + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void s3Error(HttpExchange ex, int status, String code) throws IOException {
        reply(ex, status, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code
                + "</Code><Message>" + code + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, JSONObject json) throws IOException {
        reply(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Date", HTTP_DATE.format(Instant.now()));
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
