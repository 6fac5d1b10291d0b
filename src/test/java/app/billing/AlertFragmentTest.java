/*
 * Robolectric tests for AlertFragment: each builds a fragment, shows it on a bare host activity,
 * clicks a dialog button and checks what the listener, host or started intent received.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.base.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertFragmentTest {
    public static class HostActivity extends BaseActivity {
    }

    /**
     * Shared by the listeners and host lambdas below, so assertions see the order in which results
     * arrived.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Showing only queues the dialog; idling the main looper lets it be created before the latest
     * dialog is read back.
     */
    private AlertDialog show(BaseActivity activity, AlertFragment fragment) {
        fragment.show(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void marketLinkOpensTheStorePageOnPositive() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        AlertFragment fragment = AlertFragment.newInstance(AlertFragment.ButtonType.OneButton, null, "update", null, null, null, false);
        // Replaces the default listener, so a positive click should build the store URI from the
        // given package name.
        fragment.listener = new MarketLinkListener("com.example.app", activity);
        show(activity, fragment).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=com.example.app", started.getDataString());
    }

    @Test
    public void twoButtonsReportPositiveAndNegative() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        // Each pass uses a fresh fragment on the same activity and appends to results, so the
        // expected list also checks the order of the two passes.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            AlertFragment fragment = AlertFragment.create(AlertFragment.ButtonType.TwoButtons, "t", "m", null, null, null, true);
            fragment.listener = result -> results.add(result.name());
            show(activity, fragment).getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("Positive", "Negative"), results);
    }

    @Test
    public void selectableDialogHandsThePickedIndexToItsHost() {
        BaseActivity activity = Robolectric.setupActivity(HostActivity.class);
        // Arguments are set by hand with the fragment's own keys, so this covers the path where no
        // factory method is used.
        AlertFragment fragment = new AlertFragment();
        Bundle args = new Bundle();
        args.putInt("alertType", AlertFragment.ButtonType.Selectable.ordinal());
        args.putStringArray("choices", new String[]{"a", "b", "c"});
        // Starts with index 1 selected; the item click below must replace it.
        args.putInt("selected_index", 1);
        args.putBoolean("cancelable", true);
        fragment.setArguments(args);
        fragment.host = (result, index) -> results.add(result.name() + " " + index);
        AlertDialog dialog = show(activity, fragment);
        ListView list = dialog.getListView();
        // Clicks position 2 with id 2; the adapter child at index 2 is the third choice.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2, not the initial 1, reaches the host, and the result goes to host rather than
        // listener.
        assertEquals(List.of("Positive 2"), results);
    }
}
