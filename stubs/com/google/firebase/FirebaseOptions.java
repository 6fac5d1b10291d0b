// Stand-in for Firebase's FirebaseOptions (no registry serves Firebase).
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String applicationId;
    private final String apiKey;
    private final String gcmSenderId;
    private final String projectId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
        gcmSenderId = builder.gcmSenderId;
        projectId = builder.projectId;
    }

    /** Options from the string resources the google-services plugin writes; absent ones stay null. */
    public static FirebaseOptions fromResource(Context context) {
        return new Builder().setApplicationId(string(context, "google_app_id"))
                .setApiKey(string(context, "google_api_key"))
                .setGcmSenderId(string(context, "gcm_defaultSenderId"))
                .setProjectId(string(context, "project_id")).build();
    }

    private static String string(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getProjectId() {
        return projectId;
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;
        private String projectId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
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

        public Builder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
