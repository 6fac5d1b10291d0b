/*
 * Reacts to a switch row being toggled by writing the matching preference through AdPreferences,
 * chosen by row.id, and ignores rows with any other id. Geotag is handled asymmetrically.
 * Switching it off saves false at once, while switching it on only starts a location-permission
 * request, so the preference is not written here.
 */
package entries;

import android.content.Context;
import android.widget.CompoundButton;

import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsActivityFragment;
import com.dalvirio.surya.android.simplecamera.gui.settings.SettingsAdapter;

import app.prefs.AdPreferences;

/**
 * Saves a switch row: vibration (8), zoom bar type (9, on = 1) and geotag (13). Turning geotag on
 * asks for the location permission first; the fragment stores the answer.
 */
public final class SettingSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingsAdapter adapter;
    public final SettingRow row;

    public SettingSwitchListener(SettingsAdapter adapter, SettingRow row) {
        this.adapter = adapter;
        this.row = row;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        Context context = adapter.context;
        switch (row.id) {
            case 8:
                AdPreferences.setVibrationEnabled(context, isChecked);
                break;
            case 9:
                // The zoom bar type is stored as an int: checked gives 1 and unchecked gives 0.
                AdPreferences.setZoomBarType(context, isChecked ? 1 : 0);
                break;
            case 13:
                // adapter.host is cast to SettingsActivityFragment, so this row needs an adapter
                // hosted by that fragment, or switching geotag on throws ClassCastException.
                if (isChecked) {
                    ((SettingsActivityFragment) adapter.host).permissionHelper.requestLocationPermission();
                } else {
                    AdPreferences.setGeotagEnabled(context, false);
                }
                break;
            default:
                break;
        }
    }
}
