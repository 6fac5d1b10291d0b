// Stand-in for Google Mobile Ads' BaseAdView (no registry serves the Ads SDK): with no ad network
// here, a loaded banner is a plain grey placeholder of the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    public BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        // Neither ad size nor ad unit id is checked: the SDK throws IllegalStateException when
        // either is unset before loadAd, while this stub falls back to wrap_content height.
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        float density = getResources().getDisplayMetrics().density;
        int height = adSize == null ? LayoutParams.WRAP_CONTENT : (int) (adSize.getHeight() * density);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
