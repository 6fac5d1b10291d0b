// Stand-in for com.google.firebase.FirebaseOptions (firebase-common), which no registry here serves.
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;
    private final String projectId;
    private final String apiKey;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        this.applicationId = b.applicationId;
        this.projectId = b.projectId;
        this.apiKey = b.apiKey;
        this.gcmSenderId = b.gcmSenderId;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;
        private String projectId;
        private String apiKey;
        private String gcmSenderId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
