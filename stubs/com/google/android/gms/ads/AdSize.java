// Stand-in for Google Mobile Ads' AdSize (no registry serves the Ads SDK). The anchored adaptive
// banner is the given width by a height of 50 dp (90 dp from 728 dp wide).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The height is fixed by width alone here; the SDK also derives it from the device's
        // screen size.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }
}
