/*
 * Hosts one GalleryDetailFragment found by its TAG, so the options menu can reach the fragment
 * that onCreate added. Lifecycle calls are passed on to the banner's AdView when BannerAds holds
 * one, and each resume asks IabManager about the purchase again. It also supplies the fragment
 * with its GalleryListener.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalvirio.surya.android.simplecamera.R;
import com.google.android.gms.ads.BaseAdView;

import ads.BannerAds;
import app.base.BaseActivity;
import app.billing.IabManager;
import app.callbacks.CallbackDispatcher;
import app.factory.OtherResultFactory;

/**
 * The gallery screen: pages through the photos (GalleryDetailFragment, opened at the "position"
 * extra, else the first photo) above a banner ad that the "remove_ads" purchase hides.
 */
public class ActivityMyGallery extends BaseActivity implements GalleryDetailFragment.GalleryHost {

    public static final int initialFlag = 0;
    public final BannerAds adManager = new BannerAds();
    private final OtherResultFactory galleryListener = new OtherResultFactory();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_gallery);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            GalleryDetailFragment fragment = new GalleryDetailFragment();
            Bundle args = new Bundle();
            args.putInt("position", getIntent().getIntExtra("position", 0));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment, GalleryDetailFragment.Companion.getTAG()).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared IabManager is created on first use if nothing has set it earlier.
        if (IabManager.instance == null) IabManager.instance = new IabManager();
        // The purchase is queried again on each resume; the answer hides or shows the banner.
        IabManager.instance.querySkuDetails("remove_ads", new CallbackDispatcher(this));
    }

    @Override
    public void onPause() {
        BaseAdView adView = adManager.adView;
        if (adView != null) {
            // The banner is paused before the activity's own pause runs. adView is null when no
            // banner was set on adManager.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        BaseAdView adView = adManager.adView;
        if (adView != null) {
            // destroy releases the AdView's resources before the activity goes away.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gallery, menu);
        return true;
    }

    /** Details: the photo's EXIF dialog, after its address is looked up when the photo has a position. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        GalleryDetailFragment fragment = (GalleryDetailFragment) getSupportFragmentManager()
                .findFragmentByTag(GalleryDetailFragment.Companion.getTAG());
        // Other items, and the case where the fragment is not found, go to the default handling.
        if (item.getItemId() != R.id.action_details || fragment == null) {
            return super.onOptionsItemSelected(item);
        }
        PointF location = fragment.helper.getGpsLocation(fragment.position);
        // A photo without GPS data shows the dialog at once, with no address.
        if (location == null) {
            fragment.showDetails(null, null);
        } else {
            // LocationLoadTask is an inner class of the fragment, hence fragment.new. It gets the
            // latitude and longitude both as the PointF and as strings.
            fragment.new LocationLoadTask(this, location,
                    new String[]{String.valueOf(location.x), String.valueOf(location.y)}).execute();
        }
        return true;
    }

    @Override
    public GalleryDetailFragment.GalleryListener getGalleryListener() {
        // The same instance is returned on every call.
        return galleryListener;
    }
}
