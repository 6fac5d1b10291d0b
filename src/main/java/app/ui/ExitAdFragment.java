/*
 * Dialog fragment that builds its banner in code. The AdView is created, given its unit and size,
 * and started loading, then placed in the layout's container. The two buttons get
 * FragmentClickListener codes 0 and 1.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.dalvirio.surya.android.simplecamera.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Shown when the user leaves the app: an ad with "exit" (finishes the activity) and "cancel"
 * (closes this dialog). Arguments: "debugging" (use the test ad unit) and "adUnitId".
 */
public class ExitAdFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_exit_ad, container, false);
        // requireArguments throws IllegalStateException when the fragment was created without
        // arguments.
        Bundle args = requireArguments();
        AdView adView = new AdView(requireContext());
        // With debugging set, the fixed unit string is used; otherwise a missing adUnitId argument
        // yields null.
        adView.setAdUnitId(args.getBoolean("debugging")
                ? "ca-app-pub-3940256099942544/6300978111" : args.getString("adUnitId"));
        // AdSize takes dp, so 300 by 250 is the medium-rectangle size.
        adView.setAdSize(new AdSize(300, 250));
        adView.loadAd(new AdRequest.Builder().build());
        ((FrameLayout) view.findViewById(R.id.adContainer)).addView(adView);
        view.findViewById(R.id.exitButton).setOnClickListener(new FragmentClickListener(this, 0));
        view.findViewById(R.id.cancelButton).setOnClickListener(new FragmentClickListener(this, 1));
        return view;
    }
}
