// Stand-in for Firebase's FirebaseOptions (no registry serves Firebase). With no Firebase backend
// here, only the application id, which callers compare, is kept.
package com.google.firebase;

import android.content.Context;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(Builder builder) {
        applicationId = builder.applicationId;
    }

    /** Options from the string resource the google-services plugin writes; absent, the id stays null. */
    public static FirebaseOptions fromResource(Context context) {
        int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
        return new Builder().setApplicationId(id == 0 ? null : context.getString(id)).build();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public static final class Builder {
        private String applicationId;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        /**
         * The key is dropped here. The public builder keeps it.
         */
        public Builder setApiKey(String apiKey) {
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public FirebaseOptions build() {
            // Nothing is checked here. The public build fails when the application id is empty.
            return new FirebaseOptions(this);
        }
    }
}
