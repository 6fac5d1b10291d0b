/*
 * Authenticates one scanned beacon advertisement with a server and turns the reply into an updated
 * stored contact record, or sends the same request upstream through Firebase messaging.
 * authenticate cuts a 20-byte slice from the raw packet, decrypts it, stores its Base64 form in
 * encodedPacket, then calls prepareUrl and buildBody to set the URL and append a JSON body to
 * payloads before posting it. parseResponse maps the reply. sendPacket builds the same JSON fields
 * but sends them as a RemoteMessage and registers it in the FCM manager's pending map before
 * starting its timer. buildBody reads encodedPacket, so it must run after the packet has been
 * encoded.
 */
package jp.evvetro.android.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.evvetro.android.beacon.scan.ScanDecoder;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.data.entity.Contact;
import jp.evvetro.android.store.BeaconDataRepository;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.network.PPNetworkManager;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.notification.fcm.PPFirebaseAppManager;
import jp.evvetro.android.tasks.PPFcmManager;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.NotificationStore;

import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconAuthRequest extends BaseRequest {
    public static final Companion companion = new Companion((byte) 0);
    /**
     * Holds the decrypted 20-byte slice as Base64 with flag 2 (Base64.NO_WRAP), so it has no line
     * breaks. It is written by authenticate and sendPacket and read when the JSON body is built.
     */
    private String encodedPacket;

    public BeaconAuthRequest(Context context) {
        super(context);
    }

    public final Contact authenticate(byte[] encryptedPackets) {
        // take the 20 bytes starting at offset 11
        byte[] packet = new byte[20];
        // The input needs at least 31 bytes, indices 11 through 30. A shorter array throws
        // ArrayIndexOutOfBoundsException here, outside any try block.
        for (int i = 0; i < 20; i++) {
            packet[i] = encryptedPackets[i + 11];
        }
        ScanDecoder scanDecoder = ScanDecoder.INSTANCE;
        // No result of decrypt is used, so encodedPacket reflects only what happens to the packet
        // array itself.
        ScanDecoder.decrypt(packet);
        this.encodedPacket = Base64.encodeToString(packet, 2);
        AppMeta appMeta = AppMeta.INSTANCE;
        // When this check is not switched off, a valid credential or a newly fetched token is
        // required, or null is returned before any request. send is empty in this class, so the
        // branch only acts as a gate.
        if (!AppMeta.INSTANCE.isS3AuthDisuse(ContextHolder.requireContext())) {
            if (BaseRequest.isCredentialValid() || new TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                send();
            } else {
                return null;
            }
        }
        // The URL comes first and the body second. With a null appKey the URL is left as it was,
        // but a body is still appended.
        prepareUrl();
        buildBody();
        try {
            String startMessage = "[PPPPBeaconAuthRequest][startApiRequest] サーバ処理開始【PPビーコン認証】 url: " + getUrl();
            PPNetworkManager networkManager = BaseRequest.apiClient;
            // Without an apiClient the response is null, and parseResponse then returns null.
            String response = networkManager != null ? networkManager.sendRequest(null, this.payloads, getUrl(), null) : null;
            String endMessage = "[PPPPBeaconAuthRequest][startApiRequest] サーバ処理終了【PPビーコン認証】response:" + response;
            return parseResponse(response);
        } catch (Exception e) {
            // Exceptions from the network call end up here and yield null. parseResponse catches
            // its own exceptions.
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return null;
        }
    }

    @Override
    public final void buildBody() {
        // Any failure is swallowed and leaves payloads unchanged. Each call appends one more body,
        // so repeated calls on one instance accumulate bodies.
        try {
            JSONObject json = new JSONObject();
            json.put("os", "android");
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            json.put("app", SystemInfo.getAppPackageName(ContextHolder.requireContext()));
            json.put("app_key", this.appKey);
            PPSDKConfig.Companion companion = PPSDKConfig.Companion;
            json.put("uuid", PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
            json.put("encrypted_packet", this.encodedPacket);
            String body = json.toString();
            this.payloads.add(body);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public final void prepareUrl() {
        if (this.appKey == null) {
            return;
        }
        UrlBuilder urlBuilder = UrlBuilder.instance;
        setUrl(UrlBuilder.getApiUrl("ppbeaconauth"));
        getUrl();
    }

    /**
     * Succeeds only when the flattened reply has status_code 2000. For example, "2000" proceeds,
     * while "abc" becomes 0 and returns null. An empty response leaves the map empty, so it also
     * returns null.
     */
    public final Contact parseResponse(String response) {
        Contact contact = null;
        JSONObject json;
        Contact parsed;
        try {
            HashMap<String, String> hashMap = new HashMap<>();
            if (!TextUtils.isEmpty(response)) {
                json = new JSONObject(response);
                hashMap = JsonUtils.INSTANCE.flatten(json);
            } else {
                json = null;
            }
            int statusCode = 0;
            if (!TextUtils.isEmpty(hashMap.get("status_code"))) {
                try {
                    Object obj = hashMap.get("status_code");
                    statusCode = Integer.parseInt((String) obj);
                } catch (NumberFormatException e) {
                    // an unreadable status code is treated as 0
                }
            }
            if (2000 != statusCode || json == null) {
                String statusCodeText = hashMap.get("status_code");
                return contact;
            }
            parsed = new Contact();
        } catch (JSONException e) {
            e.getMessage();
            return contact;
        } catch (NullPointerException e) {
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return contact;
        } catch (Exception e) {
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return contact;
        }
        try {
            // Fields are read from the top-level JSON and not from the flattened map. Each
            // getString throws JSONException if its key is missing.
            String string = json.getString("product_no");
            parsed.setName(string);
            String string2 = json.getString("beaconkey");
            parsed.setAddress(string2);
            String string3 = json.getString("hashkey");
            parsed.setZip(string3);
            String string4 = json.getString("beacon_date");
            parsed.setCountry(string4);
            String string5 = json.getString("server_date");
            parsed.setMemo(string5);
            BeaconDataRepository beaconDataRepository = BeaconDataRepository.instance;
            // The stored record is looked up by product_no. An unknown beacon returns null and
            // nothing is saved.
            Contact findBeaconData = BeaconDataRepository.findBeaconData(ContextHolder.requireContext(), parsed.name);
            if (findBeaconData == null) {
                return contact;
            }
            // The parsed record is saved first. Then only beacon_date and server_date are copied
            // into the found record, which keeps its other fields and is returned.
            BeaconDataRepository.saveBeaconData(ContextHolder.requireContext(), parsed);
            findBeaconData.setCountry(parsed.country);
            findBeaconData.setMemo(parsed.memo);
            return findBeaconData;
        } catch (JSONException e) {
            // A failure after parsing began returns the partly filled record instead of null. For
            // example, a missing hashkey gives a contact with only name and address set.
            contact = parsed;
            e.getMessage();
            return contact;
        } catch (NullPointerException e) {
            contact = parsed;
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return contact;
        } catch (Exception e) {
            contact = parsed;
            e.getMessage();
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return contact;
        }
    }

    @Override
    public final void send() {
    }

    public final void sendPacket(byte[] encryptedPackets, int rssi) {
        // take the 20 bytes starting at offset 11
        byte[] packet = new byte[20];
        for (int i = 0; i < 20; i++) {
            // The same rule applies as in authenticate: at least 31 input bytes, or an uncaught
            // index exception.
            packet[i] = encryptedPackets[i + 11];
        }
        ScanDecoder scanDecoder = ScanDecoder.INSTANCE;
        ScanDecoder.decrypt(packet);
        this.encodedPacket = Base64.encodeToString(packet, 2);
        try {
            JSONObject json = new JSONObject();
            // accumulate on a new object with distinct keys stores single values, the same as put
            // would.
            json.accumulate("os", "android");
            SystemInfo systemInfo = SystemInfo.INSTANCE;
            json.accumulate("app", SystemInfo.getAppPackageName(ContextHolder.requireContext()));
            json.accumulate("app_key", this.appKey);
            PPSDKConfig.Companion companion = PPSDKConfig.Companion;
            json.accumulate("uuid", PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
            json.accumulate("encrypted_packet", this.encodedPacket);
            PPFcmManager fcmManager = PPFcmManager.Companion.obtain(ContextHolder.requireContext());
            Date date = new Date();
            // The Firebase app is initialised before FirebaseMessaging.getInstance is called. The
            // message expires after a TTL of 10 seconds.
            PPFirebaseAppManager.Companion.getInstance().initApp(fcmManager.getContext());
            FirebaseMessaging instance = FirebaseMessaging.getInstance();
            String messageId = PPFcmManager.Companion.newMessageId();
            String senderId = PPFcmManager.senderId;
            RemoteMessage build = new RemoteMessage.Builder(senderId).setMessageId(messageId).addData("request_params", json.toString()).addData("request_type", "beaconAuth").setTtl(10).build();
            instance.send(build);
            NotificationStore notificationStore = NotificationStore.INSTANCE;
            // The request is recorded under the same messageId that keys the pending-request entry
            // below.
            NotificationStore.recordRequest(fcmManager.getContext(), messageId, json, "beaconAuth", senderId);
            // The pending entry carries rssi, the send time, the built message and a send count of
            // 0. It is registered before startTimer runs. If an exception occurs after
            // instance.send, the message has already gone out with no pending entry.
            HashMap hashMap = new HashMap();
            hashMap.put("rssi", Integer.valueOf(rssi));
            hashMap.put("timestamp", date);
            hashMap.put("requestMessage", build);
            hashMap.put("sendCount", Integer.valueOf(0));
            ((Map) fcmManager.getPendingRequests()).put(messageId, hashMap);
            fcmManager.startTimer();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Has no members. The byte constructor only delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
