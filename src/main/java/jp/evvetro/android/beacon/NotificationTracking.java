/*
 * Builds the notification tracking request, typed call_notification when callNotification is true
 * and ibeacon_act otherwise. A true flag makes the constructor drop the builder filled by the base
 * constructor and append the shared parameters again. appendParameters then adds tccm, action and
 * content id, plus each optional text or detection field that is non-null.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.net.Uri;

public final class NotificationTracking extends TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    private final String title;
    private final String message;
    public final String contentId;
    private final String actionType;
    private boolean callNotification;
    private final String pushType;
    private final String detectKind;
    private final String detectTagId;
    private final String detectId;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }

    /**
     * Only context, contentId and actionType are checked; title, message, pushType and the three
     * detect values may be null and are then omitted from the URL.
     */
    public NotificationTracking(Context context, String contentId, String title, String message, String actionType, boolean callNotification, String pushType, String detectKind, String detectTagId, String detectId) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentId, "contentId");
        Intrinsics.checkNotNullParameter(actionType, "actionType");
        this.contentId = contentId;
        this.title = title;
        this.message = message;
        this.actionType = actionType;
        this.pushType = pushType;
        this.detectKind = detectKind;
        this.detectTagId = detectTagId;
        this.detectId = detectId;
        // The flag is assigned only when true; otherwise it keeps its default false, which is also
        // the value getType saw while the base constructor ran.
        if (callNotification) {
            this.callNotification = callNotification;
            // the super constructor already appended the common parameters with the other type
            this.uriBuilder = new Uri.Builder();
            // Re-appending after the flag is set puts cp_type=call_notification in the query,
            // along with fresh rnd, cp_time and cp_date values.
            appendCommonParameters();
        }
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final String getType() {
        return this.callNotification ? "call_notification" : "ibeacon_act";
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_tccm", TrackingRequest.getTccmParameter());
        this.uriBuilder.appendQueryParameter("cp_act", this.actionType);
        this.uriBuilder.appendQueryParameter("cp_nid", this.contentId);
        // A null value skips its parameter, but an empty string is still appended as an empty
        // value.
        String title = this.title;
        if (title != null) {
            this.uriBuilder.appendQueryParameter("cp_title", title);
        }
        String message = this.message;
        if (message != null) {
            this.uriBuilder.appendQueryParameter("cp_msg", message);
        }
        String pushType = this.pushType;
        if (pushType != null) {
            this.uriBuilder.appendQueryParameter("cp_push_type", pushType);
        }
        String detectKind = this.detectKind;
        if (detectKind != null) {
            this.uriBuilder.appendQueryParameter("detect_kind", detectKind);
        }
        String detectTagId = this.detectTagId;
        if (detectTagId != null) {
            this.uriBuilder.appendQueryParameter("detect_tag_id", detectTagId);
        }
        String detectId = this.detectId;
        if (detectId != null) {
            this.uriBuilder.appendQueryParameter("detect_id", detectId);
        }
        this.uriBuilder.build().toString();
    }
}
