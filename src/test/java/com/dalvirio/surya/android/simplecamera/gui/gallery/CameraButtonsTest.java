package com.dalvirio.surya.android.simplecamera.gui.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** The camera screen's gallery and settings buttons open their screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraButtonsTest {
    @Test
    public void galleryButtonOpensTheGalleryForResult1001AndSettingsButtonTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HostMediaStore.install();
        HostMediaStore.addPhoto(app, "a.jpg", 1700000000L);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityCamera2 camera = Robolectric.buildActivity(ActivityCamera2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, camera.findViewById(R.id.button_mygallery).getVisibility());
        camera.findViewById(R.id.button_mygallery).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(ActivityMyGallery.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals(1001, gallery.requestCode);

        camera.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }
}
