/*
 * Dialog result handler that keeps the fragment that starts the map and the point to show;
 * Positive and any other result do nothing.
 */
package app.map;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import app.billing.AlertFragment;

/**
 * Answer of the photo-details dialog: its second button ("show map", reported as Negative) opens a
 * map at the photo's position (x latitude, y longitude).
 */
public final class ShowMapListener implements AlertFragment.OnResultListener {
    public final Fragment fragment;
    public final PointF latlon;

    public ShowMapListener(Fragment fragment, PointF latlon) {
        this.fragment = fragment;
        this.latlon = latlon;
    }

    @Override
    public void onResult(AlertFragment.ButtonResult result) {
        if (result == AlertFragment.ButtonResult.Negative) {
            // PointF floats print as decimals, so (35.5, 139.7) gives geo:35.5,139.7?q=35.5,139.7.
            // If no app handles geo URIs, startActivity throws ActivityNotFoundException.
            String point = latlon.x + "," + latlon.y;
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + point)));
        }
    }
}
