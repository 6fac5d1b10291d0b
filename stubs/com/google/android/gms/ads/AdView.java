// Stand-in for Google Mobile Ads' AdView (no registry serves the Ads SDK); see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
