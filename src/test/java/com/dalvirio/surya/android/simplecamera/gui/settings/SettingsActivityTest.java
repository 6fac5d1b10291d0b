/*
 * Drives the settings screen through its list rows and checks what each row does: switches that
 * save preferences, the geotag permission flow, the widget icon dialog, rows that start other
 * activities, rows that open web pages, info rows and the purchase banner. open builds the
 * activity and finds the fragment; position, row and click then look rows up by SettingRow.id in
 * fragment.rows, so open must come first. Each action is followed by idling the main looper, so
 * posted work, dialogs and started activities exist before the asserts.
 */
package com.dalvirio.surya.android.simplecamera.gui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.IABActivity;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;
import com.dalvirio.surya.android.simplecamera.widget.WidgetCameraProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.billing.WebFragment;
import app.callbacks.CallbackDispatcher;
import app.prefs.AdPreferences;
import app.ui.RemoteConfigManager;
import entries.SettingRow;

/**
 * HostAppWidgetManager is registered so that an update by provider reaches the widget created in
 * the widget icon test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(shadows = HostAppWidgetManager.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity activity;
    private SettingsActivityFragment fragment;

    /**
     * Also used to reopen the screen within a test, replacing both fields with the new activity
     * and fragment.
     */
    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        fragment = (SettingsActivityFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search by SettingRow.id; -1 means the row is not in the list, which the banner test
     * uses to show the purchase row is gone.
     */
    private int position(int id) {
        for (int i = 0; i < fragment.rows.size(); i++) {
            if (fragment.rows.get(i).id == id) return i;
        }
        return -1;
    }

    /**
     * Builds a fresh view from the adapter with no view to reuse, so it reflects the saved state;
     * clicking one returned view and checking another call's view proves the change was stored.
     */
    private View row(int id) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(position(id), null, list);
    }

    /**
     * The position doubles as the item id; returns the next started activity, or null when the row
     * opens a dialog instead.
     */
    private Intent click(int id) {
        ListView list = fragment.getListView();
        list.performItemClick(null, position(id), position(id));
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void switchRowsSaveVibrationAndZoomBarType() {
        open();
        // Row 8 starts checked, so vibration is on until its switch is clicked.
        assertTrue(((Switch) row(8).findViewById(R.id.section_switch)).isChecked());
        ((Switch) row(8).findViewById(R.id.section_switch)).performClick();
        assertFalse(AdPreferences.isVibrationEnabled(app));
        ((Switch) row(9).findViewById(R.id.section_switch)).performClick();
        // Row 9 stores the zoom bar type as 1 when switched on and 0 when switched off again.
        assertEquals(1, AdPreferences.getZoomBarType(app));
        assertTrue(((Switch) row(9).findViewById(R.id.section_switch)).isChecked());
        ((Switch) row(9).findViewById(R.id.section_switch)).performClick();
        assertEquals(0, AdPreferences.getZoomBarType(app));
    }

    @Test
    public void geotagAsksFineLocationAndIsOnOnceGranted() {
        open();
        ((Switch) row(13).findViewById(R.id.section_switch)).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Granted in the host first so the permission check after the result sees it; then the
        // result is delivered as the system would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(AdPreferences.isGeotagEnabled(app));
        assertTrue(((Switch) row(13).findViewById(R.id.section_switch)).isChecked());
    }

    @Test
    public void geotagDenialTurnsItOffAndOffersTheAppSettings() {
        open();
        ((Switch) row(13).findViewById(R.id.section_switch)).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        // A denial leaves both the preference and the rebuilt switch off, and shows a dialog whose
        // positive button opens this app's details settings.
        assertFalse(AdPreferences.isGeotagEnabled(app));
        assertFalse(((Switch) row(13).findViewById(R.id.section_switch)).isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void widgetIconChoiceIsSavedShownAndSetOnTheWidget() {
        // The widget exists before the screen opens, so saving the icon has a widget of
        // WidgetCameraProvider to update.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetCameraProvider.class, R.layout.widgetlayout);
        open();
        assertNull(click(11));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Index 0 is checked as the current icon before any choice; choosing index 2 and
        // confirming saves 2 and shows its name on row 11.
        assertEquals(0, choices.getCheckedItemPosition());
        choices.performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, AdPreferences.getWidgetIconIndex(app));
        assertEquals("Red", ((TextView) row(11).findViewById(R.id.rightDetailTextView)).getText().toString());
        ImageView icon = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(R.id.image_view);
        // The widget's image view was set from the chosen icon's drawable resource.
        assertEquals(R.drawable.widget_capture14, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonRowsOpenPurchaseShareFeedbackAndAppList() {
        open();
        // Row 12 starts the purchase activity; rows 1 and 2 start choosers wrapping a plain text
        // share and a mail intent, and row 3 opens the developer's store page.
        assertEquals(IABActivity.class.getName(), click(12).getComponent().getClassName());
        Intent share = click(1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", shared.getType());
        assertEquals(activity.getString(R.string.msg_share_to_friends), shared.getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = click(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is passed as the failure message so a mismatch shows the whole text of version,
        // OS level and device lines.
        assertTrue(body, body.contains("\napp_version : 1.0\nOS : Android-" + Build.VERSION.SDK_INT + "\ndevice : " + Build.MODEL));
        assertEquals("https://play.google.com/store/apps/dev?id=DEVELOPER_ID", click(3).getDataString());
    }

    @Test
    public void pageRowsShowTheirPagesInAWebFragmentAndBackReturns() throws Exception {
        open();
        // Rows 14, 4, 5 and 6 in the same order as their expected pages; each click puts a
        // WebFragment in android.R.id.content loading that page, and back removes it before the
        // next row.
        int[] ids = {14, 4, 5, 6};
        String[] urls = {"file:///android_asset/tos.html", "file:///android_asset/library_notices.html",
                "https://camera-app.example/homepage/privacypolicy.html", "https://camera-app.example/"};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            Fragment page = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
            assertTrue(page instanceof WebFragment);
            assertEquals(urls[i], shadowOf((WebView) page.getView()).getLastLoadedUrl());
            activity.onBackPressed();
            idle();
        }
        // The two local pages must exist among the app's assets, since their rows load them from
        // there.
        assertNotNull(app.getAssets().open("tos.html"));
        assertNotNull(app.getAssets().open("library_notices.html"));
    }

    @Test
    public void infoRowsShowVersionAndRemoteMessage() {
        open();
        int version = 0;
        while (fragment.rows.get(version).rowType != 3) version++;
        ListView list = fragment.getListView();
        View versionRow = list.getAdapter().getView(version, null, list);
        assertEquals("1.0", ((TextView) versionRow.findViewById(R.id.rightDetailTextView)).getText().toString());
        // The last row has rowType 1 and its detail is the remote config "message" value.
        SettingRow last = fragment.rows.get(fragment.rows.size() - 1);
        assertEquals(1, last.rowType);
        assertEquals(RemoteConfigManager.Holder.INSTANCE.remoteConfig.getString("message"), last.detail);
    }

    @Test
    public void bannerShowsWhileUnpaidAndHidesWhenBoughtAndBackReturnsToTheCamera() {
        open();
        View ads = activity.findViewById(R.id.adContainer);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(((android.view.ViewGroup) ads).getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // Reporting a completed purchase hides the ad container at once; reopening the screen then
        // builds the list without row 12.
        new CallbackDispatcher(activity).onComplete(true);
        assertEquals(View.GONE, ads.getVisibility());
        open();
        assertEquals(-1, position(12));
        // Back from settings starts the camera activity rather than only finishing.
        activity.onBackPressed();
        idle();
        assertEquals(ActivityCamera2.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
