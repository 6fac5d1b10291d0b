/*
 * Drives the photo gallery screen against the fake media store and geocoder from this package,
 * checking the action bar's page count, date and address, double-tap zoom, the details dialog and
 * the hand-off to a map. Each test fixes the network state with network, adds photos with
 * HostMediaStore.addPhoto, and only then calls open, because the activity reads the store and
 * connectivity as it starts. setUp installs the store before any of that and makes AsyncTask work
 * run on the calling thread, so loaded results are in place once the main looper is idled.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.util.gui.MyViewPager;
import com.github.chrisbanes.photoview.PhotoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HostGeocoder.class)
public class ActivityMyGalleryTest {
    /**
     * The test application; system services, the cache directory and the content resolver all come
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        HostMediaStore.install();
        // Runs every AsyncTask body inline on the executing thread, so background loads finish
        // without a worker pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The active network gets a capabilities object with the Wi-Fi transport only when wifi is
     * true; with false it is reported with no transport at all.
     */
    private void network(boolean wifi) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (wifi) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * setup carries the activity through create, start and resume; idling the main looper
     * afterwards runs the work those steps posted.
     */
    private ActivityMyGallery open() {
        ActivityMyGallery gallery = Robolectric.buildActivity(ActivityMyGallery.class,
                new Intent(app, ActivityMyGallery.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    /**
     * A tap is a down and an up 50 ms later at (10, 10); the event times, not the wall clock,
     * decide whether two taps make a double tap.
     */
    private static void tap(PhotoView view, long at) {
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void pagesThroughThePhotosCountingThemAndZoomsOnDoubleTap() throws Exception {
        network(false);
        HostMediaStore.addPhoto(app, "a.jpg", 1700000000L);
        HostMediaStore.addPhoto(app, "b.jpg", 1700000100L);
        ActivityMyGallery gallery = open();
        ActionBar bar = gallery.getSupportActionBar();
        // The subtitle shows position over total; without a network this count is what it shows.
        assertEquals("1 / 2", bar.getSubtitle());

        MyViewPager pager = gallery.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 2", bar.getSubtitle());

        PhotoView page = (PhotoView) pager.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart make a double tap, zooming to the maximum scale; the next pair
        // starts 1000 ms later, so it counts as a fresh double tap and zooms back to the minimum.
        tap(page, now);
        tap(page, now + 150);
        assertEquals(page.getMaximumScale(), page.getScale(), 0.01f);
        tap(page, now + 1000);
        tap(page, now + 1150);
        assertEquals(page.getMinimumScale(), page.getScale(), 0.01f);

        // The home button finishes the activity.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void onANetworkTheTitleShowsTheDateAndTheSubtitleTheAddressOfTheExifPosition() throws Exception {
        network(true);
        HostGeocoder.lines = new String[]{"1 Harbour Street"};
        // EXIF positions are degrees, minutes, seconds as rationals: 33 + 51/60 = 33.85 with ref S
        // gives -33.85, and 151 + 12/60 = 151.2 with ref E stays positive, the values the geocoder
        // must be asked.
        HostMediaStore.addPhoto(app, "sydney.jpg", 1700000000L,
                ExifInterface.TAG_GPS_LATITUDE, "33/1,51/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "S",
                ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        ActionBar bar = open().getSupportActionBar();
        // With Wi-Fi the subtitle changes from the page count to the geocoded address, and the
        // title carries the photo's date from date_added.
        assertEquals("1 Harbour Street", bar.getSubtitle());
        assertTrue(bar.getTitle().toString().contains("2023"));
        assertEquals(-33.85, HostGeocoder.asked[0], 0.001);
        assertEquals(151.2, HostGeocoder.asked[1], 0.001);
    }

    @Test
    public void detailsShowTheExifAndShowMapOpensTheMapAtThePhoto() throws Exception {
        // Even with no network the details dialog shows the geocoded location, its address lines
        // joined by single spaces.
        network(false);
        HostGeocoder.lines = new String[]{"1 Harbour Street", "Sydney"};
        HostMediaStore.addPhoto(app, "IMG_1.jpg", 1700000000L,
                ExifInterface.TAG_GPS_LATITUDE, "33/1,51/1,0/1", ExifInterface.TAG_GPS_LATITUDE_REF, "S",
                ExifInterface.TAG_GPS_LONGITUDE, "151/1,12/1,0/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "E",
                ExifInterface.TAG_MAKE, "Maker", ExifInterface.TAG_MODEL, "Model 1",
                ExifInterface.TAG_F_NUMBER, "1.8", ExifInterface.TAG_APERTURE_VALUE, "170/100",
                ExifInterface.TAG_EXPOSURE_TIME, "2", ExifInterface.TAG_FLASH, "1");
        ActivityMyGallery gallery = open();
        shadowOf(gallery).clickMenuItem(R.id.action_details);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Every expected field ends with a newline: the title is the file name without its
        // extension, flash value 1 reads as on, the f-number gets an f/ prefix and exposure time 2
        // prints as 2.0 seconds.
        assertTrue(text, text.contains("Title: IMG_1\n"));
        assertTrue(text, text.contains("Location: 1 Harbour Street Sydney\n"));
        assertTrue(text, text.contains("Maker: Maker\n") && text.contains("Model: Model 1\n") && text.contains("Flash: FLASH ON\n"));
        assertTrue(text, text.contains("Aperture: f/1.8\n"));
        assertTrue(text, text.contains("Exposure time: 2.0 s\n"));

        // The negative button is the map action; it starts a view intent on a geo URI beginning
        // with the photo's latitude.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent map = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:-33.85"));
    }
}
