// Stand-in for Firebase Cloud Messaging's RemoteMessage (no registry serves Firebase): the
// addressee, id, time to live and data of one message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {
    private final String to;
    private final String from;
    private final String messageId;
    private final int ttl;
    private final Map<String, String> data;

    private RemoteMessage(String to, String from, String messageId, int ttl, Map<String, String> data) {
        this.to = to;
        this.from = from;
        this.messageId = messageId;
        this.ttl = ttl;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data));
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getTtl() {
        return ttl;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String to;
        private String from;
        private String messageId;
        private int ttl;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setFrom(String from) {
            this.from = from;
            return this;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, from, messageId, ttl, data);
        }
    }
}
