package com.dalvirio.surya.android.simplecamera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import android.graphics.SurfaceTexture;
import android.widget.ImageView;

import com.dalvirio.surya.android.simplecamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.camera.Camera2Fragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetCameraProviderTest.HomeScreen.class)
public class WidgetCameraProviderTest {
    /** The home screen's part: an update for the provider reaches each of its widgets, as the widget service does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private static void chooseIcon(Application app, int index) {
        app.getSharedPreferences("static_preference", 0).edit().putInt("widget_icon_index", index).commit();
    }

    @Test
    public void widgetShowsTheChosenIconAndItsTapOpensTheWidgetCamera() {
        Application app = RuntimeEnvironment.getApplication();
        chooseIcon(app, 2);
        ShadowAppWidgetManager widgets = Shadow.extract(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(WidgetCameraProvider.class, R.layout.widgetlayout);
        ImageView icon = widgets.getViewFor(id).findViewById(R.id.image_view);
        assertEquals(R.drawable.widget_capture14, shadowOf(icon.getDrawable()).getCreatedFromResId());

        chooseIcon(app, 0);
        WidgetCameraProvider.updateWidget(app);
        icon = widgets.getViewFor(id).findViewById(R.id.image_view);
        assertEquals(R.drawable.widget_capture21, shadowOf(icon.getDrawable()).getCreatedFromResId());

        icon.performClick();
        assertEquals(WidgetActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutCameraPermissionTheWidgetCameraFinishesAtOnce() {
        WidgetActivity activity = Robolectric.buildActivity(WidgetActivity.class).setup().get();
        Camera2Fragment fragment = (Camera2Fragment) activity.getFragmentManager().findFragmentById(R.id.container);
        fragment.surfaceTextureListener.onSurfaceTextureAvailable(new SurfaceTexture(0), 10, 1);
        assertTrue(activity.isFinishing());
    }
}
