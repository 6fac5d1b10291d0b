/*
 * Checks that the camera screen, once resumed, shows the newest media-store photo on its gallery
 * button. The fake store is installed and filled before the activity is built, and camera and
 * fine-location permissions are granted up front, since the activity requests fine location when
 * it is missing; idling the main looper then lets the thumbnail reach the button.
 */
package com.dalvirio.surya.android.simplecamera.gui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** On resume the camera screen's gallery button shows the newest photo in the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryThumbnailTest {
    @Test
    public void resumeShowsTheNewestPhotoOnTheGalleryButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostMediaStore.install();
        HostMediaStore.addPhoto(app, "a.jpg", 1700000000L);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ImageView gallery = camera.findViewById(R.id.button_mygallery);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        // The cast requires a BitmapDrawable, so a drawable of another kind fails with a
        // ClassCastException rather than an assertion.
        assertNotNull(((BitmapDrawable) gallery.getDrawable()).getBitmap());
    }
}
