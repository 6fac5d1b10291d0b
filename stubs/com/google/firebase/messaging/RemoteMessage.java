// Stand-in for Firebase Cloud Messaging's RemoteMessage (no registry serves Firebase): the sender
// and data of one message. Upstream messages go nowhere here, so the addressee, id and time to live
// a sender gives are not kept.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    private RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private String from;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setMessageId(String messageId) {
            return this;
        }

        public Builder setTtl(int ttl) {
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(from, data);
        }
    }
}
