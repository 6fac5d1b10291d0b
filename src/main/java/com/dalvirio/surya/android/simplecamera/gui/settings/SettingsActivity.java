/*
 * Shows the settings screen, enables the action-bar Up button and ties the banner ad's pause and
 * destroy to the activity lifecycle. It also re-creates the shared IabManager if needed and
 * queries the "remove_ads" product on every resume. Up and Back both go through onBackPressed.
 * That method lets the dispatcher pop stacked fragments, such as the web pages the settings
 * fragment pushes, and otherwise also starts the camera activity.
 */
package com.dalvirio.surya.android.simplecamera.gui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.ads.BaseAdView;
import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.high.ActivityCamera2;

import ads.BannerAds;
import app.callbacks.CallbackDispatcher;
import app.base.BaseActivity;
import app.billing.IabManager;
import app.ui.ViewInsetsHelper;

public class SettingsActivity extends BaseActivity {

	public static final int initialFlag = 0;
	/**
	 * The ad view inside may be null, so onPause and onDestroy check it before touching it.
	 */
	public final BannerAds bannerAds = new BannerAds();

	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		// Display the Up button in the ActionBar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}	// onCreate

	// onDestroy
	@Override
	public void onDestroy() {
		final BaseAdView adView = bannerAds.adView;
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}	// onDestroy

	// onResume
	@Override
	public void onResume() {
		super.onResume();

		// Insets are reapplied to the root view on each resume, not just once in onCreate.
		ViewInsetsHelper.apply(this, findViewById(R.id.root));

		// アプリ内課金
		if (IabManager.instance == null) IabManager.instance = new IabManager();

		// The singleton is created lazily just above, so it is non-null from this point on; the
		// query result is delivered through a CallbackDispatcher that wraps this activity.
		final IabManager iabManager = IabManager.instance;
		iabManager.querySkuDetails("remove_ads", new CallbackDispatcher(this));
	}	// onResume

	// onPause
	@Override
	public void onPause() {
		final BaseAdView adView = bannerAds.adView;
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}	// onPause

	// onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		final int id = menuItem.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// The Up arrow is routed through the same back logic, so it pops a web page first when
			// one is stacked.
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}	// onOptionsItemSelected

	@Override
	public void onBackPressed() {
		// Fragments still on the back stack are popped first; otherwise return to the camera
		final int count = getSupportFragmentManager().getBackStackEntryCount();
		// When the count is positive, the dispatcher handles the press, which pops the top entry,
		// for example a WebFragment added by showWebPage.
		if (0 < count) {
			getOnBackPressedDispatcher().onBackPressed();
		}
		else {
			getOnBackPressedDispatcher().onBackPressed();
			// With nothing stacked, the dispatcher still handles the press and the camera activity
			// is then started explicitly, so Back from the settings root lands on the camera
			// screen.
			Intent intent = new Intent(getApplicationContext(), ActivityCamera2.class);
			startActivity(intent);
		}
	}	// onBackPressed

}	// class SettingsActivity
