/*
 * start() writes the server URL into the app's meta-data, supplies devices and grants permissions,
 * all before the first activity is built, so that the activities find them when they start. It
 * then resolves the launcher activity and walks the chain of started activities: each is built,
 * the main looper is pumped for about two seconds while supplySurfaces hands surfaces to waiting
 * TextureViews, show renders and prints it, and the activity it started becomes the next one. show
 * draws the window and any shown dialog fragments into one bitmap, and print walks the view tree
 * for its words.
 */
package com.dalvirio.surya.android.simplecamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.dalvirio.surya.android.simplecamera.gui.high.CameraRig;

import server.SdkServer;

/**
 * Starts the app under Robolectric, its host here, as a launcher does: the app from its manifest, its MAIN/LAUNCHER
 * activity, then each activity that one starts. The host's part only: it supplies the devices the code asks for (a back
 * and a front camera, a location fix), grants the permissions a user grants, points the SDK at the stand-in server, saves
 * each screen as target/screens/N-Name.png and prints what each screen shows.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraRig.JpegImageReader.class, CameraRig.TemplateCameraDevice.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SdkServer server = SdkServer.start(0);
        try {
            // metaData is null when the manifest declares none, so a Bundle is made first; writing
            // into the package's mutable info lets later meta-data reads see the server URL.
            ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
            if (info.metaData == null) {
                info.metaData = new Bundle();
            }
            info.metaData.putString("PP_SERVER_URL", server.url());
            supplyDevices(app);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // get(0) throws when the app declares no launcher activity, and takes the first one
            // when it declares several.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            launcher.setClassName(app, found.get(0).activityInfo.name);
            Intent next = launcher;
            // At most five screens; the loop ends early when an activity starts no other.
            for (int screen = 1; next != null && screen <= 5; screen++) {
                // asSubclass throws if the started component is not an Activity.
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup() runs the activity through create, start, resume and becoming visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
                // Twenty rounds of idle plus 100 ms give background work about two seconds to post
                // results; surfaces are offered each round because TextureViews may be added or
                // given listeners later.
                for (int i = 0; i < 20; i++) {
                    ShadowLooper.idleMainLooper();
                    supplySurfaces(controller.get().getWindow().getDecorView());
                    Thread.sleep(100);
                }
                Activity activity = controller.get();
                show(screen, activity);
                // null when the activity started nothing, which ends the loop.
                next = shadowOf(activity).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** The host's devices: a back and a front camera, and a last known location. */
    private static void supplyDevices(Application app) {
        CameraRig.supplyCameras(app);
        LocationManager locations = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.6812);
        here.setLongitude(139.7671);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        // Sets the location manager's last known location and hands the fix to listeners already
        // registered.
        shadowOf(locations).simulateLocation(here);
    }

    /** The display's part, which Robolectric lacks: each TextureView that waits for one gets its surface. */
    private static void supplySurfaces(View view) {
        // Only a TextureView with a listener and no texture yet is served, so the repeated calls
        // from start() never hand one view a second texture or call its listener twice.
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null
                && ((TextureView) view).getSurfaceTexture() == null) {
            SurfaceTexture texture = new SurfaceTexture(0);
            ((TextureView) view).setSurfaceTexture(texture);
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                supplySurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Saves the screen, its open dialogs drawn on top, as a PNG and prints what it shows. */
    private static void show(int screen, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<DialogFragment> dialogs = new ArrayList<>();
        // Only a FragmentActivity has support fragments; of those, only dialog fragments whose
        // dialog exists are drawn and printed.
        for (Fragment fragment : activity instanceof FragmentActivity
                ? ((FragmentActivity) activity).getSupportFragmentManager().getFragments() : List.<Fragment>of()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                dialogs.add((DialogFragment) fragment);
            }
        }
        // A bitmap needs a positive size, so a root not laid out at 0×0 gives a 1×1 image instead
        // of failing.
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // a display shows black where the window leaves its pixels clear, as a preview with no frame yet does
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OVER);
        for (DialogFragment dialog : dialogs) {
            View view = dialog.getDialog().getWindow().getDecorView();
            // A translucent black scrim dims everything drawn so far; with two dialogs the first
            // is dimmed again under the second.
            canvas.drawColor(0x99000000);
            canvas.save();
            // Centres the dialog, e.g. an 800-wide dialog on a 1080-wide screen is shifted 140 px
            // right.
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            // Undoing the translation makes the next dialog centre from the canvas origin again.
            canvas.restore();
        }
        // The path is relative to the working directory; the screen number keeps files in order
        // and keeps a repeated activity from overwriting its earlier image.
        File file = new File("target/screens/" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen + ": " + activity.getClass().getName() + " (" + file.getPath() + ")");
        print(root, "  ");
        for (DialogFragment dialog : dialogs) {
            System.out.println("  dialog " + dialog.getClass().getSimpleName() + ":");
            print(dialog.getDialog().getWindow().getDecorView(), "    ");
        }
    }

    /** Texts and button words, pages in web views, and clickable views that show no word. */
    private static void print(View view, String indent) throws Exception {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            // The host draws no web page: an asset page's text is printed instead.
            String url = String.valueOf(shadowOf((WebView) view).getLastLoadedUrl());
            System.out.println(indent + name + ": " + url);
            if (url.startsWith("file:///android_asset/")) {
                String page = new String(view.getContext().getAssets().open(url.substring(22)).readAllBytes(), StandardCharsets.UTF_8);
                // Removes the head section (across lines) and every tag, then folds runs of
                // whitespace into single spaces.
                System.out.println(indent + "  " + page.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + name + ": " + ((TextView) view).getText());
        } else if (view.isClickable() && !(view instanceof ViewGroup)) {
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            // Only drawables loaded from a resource report a positive id, and only those are
            // named.
            int image = view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                    ? shadowOf(((android.widget.ImageView) view).getDrawable()).getCreatedFromResId() : 0;
            System.out.println(indent + name + " #" + id + ": " + (image > 0 ? "image " + view.getResources().getResourceEntryName(image) : "no word shown")
                    + (view.getContentDescription() == null ? "" : " [" + view.getContentDescription() + "]"));
        }
        // Children are printed at the same indent as their parent, so the listing stays flat.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
