/*
 * Builds the tracking request for a content click, sent with type call_notification and the fixed
 * action CLICK_APP. The base constructor appends the shared parameters, and buildUrl later runs
 * appendParameters to add the tccm value, the action and the content id as cp_nid.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class ContentClickTracking extends TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    public final String contentId;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }

    public ContentClickTracking(Context context, String contentId) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(contentId, "contentId");
        this.contentId = contentId;
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final String getType() {
        // Returns a constant, which matters because the base constructor calls this before
        // contentId is assigned.
        return "call_notification";
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_tccm", TrackingRequest.getTccmParameter());
        this.uriBuilder.appendQueryParameter("cp_act", "CLICK_APP");
        this.uriBuilder.appendQueryParameter("cp_nid", this.contentId);
    }
}
