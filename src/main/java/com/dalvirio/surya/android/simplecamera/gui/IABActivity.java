/*
 * Shows a one-row screen about the ad-removal purchase, with a button that starts it. onResume
 * makes sure the shared IabManager exists and queries the "remove_ads" SKU on it. onClick reads
 * the SkuDetails the manager holds, checks them, and fills a c_2 parameter object. It then
 * requests a buy intent from the BillingClientImpl directly and starts ProxyBillingActivity with
 * it, or posts a non-zero result to the main thread through ErrorReportLambda or CloseLambda. The
 * Callback put on the manager logs a failure, shows it to the user and resets the button from the
 * stored purchase flag.
 */
package com.dalvirio.surya.android.simplecamera.gui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.logging.CallerPosition;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.internal.play_billing.zza;
import com.dalvirio.surya.android.simplecamera.R;

import app.billing.DebugLog;
import app.billing.IabManager;
import app.base.BaseActivity;
import app.billing.CloseLambda;
import app.billing.ErrorReportLambda;
import app.callbacks.CallbackDispatcher;
import app.prefs.AdPreferences;
import app.ui.MediaScanner;

import androidx.appcompat.app.ActionBar;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import w1.c_2;
import w1.k_2;
import w1.p_2;
import w1.s_2;

/**
 * An activity to show In-App Billing menu.
 */
public class IABActivity extends BaseActivity
		implements View.OnClickListener {

	//region Inner-Types
	/** Class to store IAB item */
	public static class IabItem {

		//region Fields
		public String title;
		public String description;
		public int iconRes;
		//endregion

		//region Public
		/**
		 * Constructor
		 */
		public IabItem (String title, String description, int icon) {
			this.title = title;
			this.description = description;
			this.iconRes = icon;
		}
		//endregion Public

	}

	/** Class to render IAB items */
	public static class IabRowAdapter extends ArrayAdapter<IabItem> {

		//region Fields
		public LayoutInflater inflater;
		//endregion Fields

		//region Public
		public IabRowAdapter (Context context) {
			// Resource id 0 is passed because getView below is overridden and inflates iab_rows
			// itself, so the adapter's default layout is not used for rows.
			super(context, 0);
			inflater = LayoutInflater.from(context);
		}
		//endregion Public

		//region Override
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row from the ListView is reused, and a new one is inflated only when none
			// is given; attachToRoot is false because the ListView adds the row itself.
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.iab_rows, parent, false);
			}

			IabItem item = getItem(position);
			// A null item leaves a recycled row's old texts and icon in place.
			if (item != null) {
				((TextView)view.findViewById(R.id.titleLabel)).setText(item.title);
				((TextView)view.findViewById(R.id.descriptionLabel)).setText(item.description);
				((ImageView)view.findViewById(R.id.iconImageView)).setImageResource(item.iconRes);
			}
			return view;
		}

		/**
		 * Returning false for every position makes the rows display-only, so tapping one does
		 * nothing.
		 */
		@Override
		public boolean isEnabled(int position) {
			// only check box, but disable to select
			return false;
		}
		//endregion Override
	}
	/** The purchase callback of this screen: a failure is logged and shown, and the button refreshed. */
	public static class Callback implements IabManager.ActivityCallback {
		/**
		 * Kept so that an error can show its message on, and reset the button of, the screen that
		 * started the purchase.
		 */
		public final IABActivity activity;

		public Callback(IABActivity activity) {
			this.activity = activity;
		}

		public void onError(int status, String msg) {
			String text = "onPurchaseFailure:" + msg;
			// The stack frame at the fixed index 3 is formatted as the logged position, so which
			// method it names depends on the call depth below onError.
			String caller = CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':');
			Log.w(DebugLog.tag, caller + " " + text);

			MediaScanner.showMessage(activity, msg);
			// Re-reads the stored purchase flag so the button matches it after the failure.
			updatePurchaseButton(activity);
		}
	}
	//endregion Inner-Types

	//region Fields
	public static final int DEFAULT_STATE = 0;
	/**
	 * Assigned in onCreate; onClick compares the clicked view with it and updatePurchaseButton
	 * writes to it, so both need onCreate to have run.
	 */
	public Button purchaseButton;
	//endregion Fields

	//region Override
	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set up the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Enable the Up button
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			// Set BackgroundDrawable
			Drawable background = new ColorDrawable(getResources().getColor(R.color.actionbar_colorPrimary));
			actionBar.setBackgroundDrawable(background);
			// DEFAULT_STATE is 0, so the action bar is drawn with no elevation.
			actionBar.setElevation(DEFAULT_STATE);
		}

		// Must come before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.activity_iab);

		// set click
		purchaseButton = (Button)findViewById(R.id.purchaseButton);
		purchaseButton.setOnClickListener(this);
		// The list holds a single item that describes the ad-removal purchase.
		IabRowAdapter adapter = new IabRowAdapter(getApplicationContext());
		adapter.add(new IabItem(getString(R.string.iab_ads_title), getString(R.string.iab_ads_desc), R.drawable.ic_ok100));
		((ListView)findViewById(R.id.listview)).setAdapter(adapter);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the Up button is handled here, and it closes this screen; every other item goes to
		// the superclass.
		switch(item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		// Clicks from any other view are ignored.
		if (view == purchaseButton) {
			// start purchase!
			if (IabManager.instance == null) {
				// The process-wide manager is created on first use, here or in onResume, whichever
				// runs first.
				IabManager.instance = new IabManager();
			}
			IabManager manager = IabManager.instance;
			IabManager.ActivityCallback purchaseCB = new Callback(IABActivity.this);

			SkuDetails skuDetails = manager.skuDetails;
			// Without loaded SkuDetails the click does nothing, and the button keeps its current
			// text and state.
			if (skuDetails == null) {
				return;
			}
			// Stored on the shared manager and also handed to the error and close tasks at the end
			// of this method.
			manager.activityCallback = purchaseCB;

			// build the billing flow parameters
			ArrayList<SkuDetails> skuList = new ArrayList<>();
			skuList.add(skuDetails);
			if (skuList.isEmpty()) {
				throw new IllegalArgumentException("SkuDetails must be provided.");
			}
			int size = skuList.size();
			for (int i = 0; i < size; i++) {
				if (skuList.get(i) == null) {
					throw new IllegalArgumentException("SKU cannot be null.");
				}
			}
			// With more than one SKU, each must share the first one's b() value and c() value,
			// unless either side's b() is "play_pass_subs".
			if (skuList.size() > 1) {
				SkuDetails first = skuList.get(0);
				String firstType = first.b();
				int typeCount = skuList.size();
				for (int i = 0; i < typeCount; i++) {
					SkuDetails other = skuList.get(i);
					if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
							&& !firstType.equals(other.b())) {
						throw new IllegalArgumentException("SKUs should have the same type.");
					}
				}
				String firstPackage = first.c();
				int packageCount = skuList.size();
				for (int i = 0; i < packageCount; i++) {
					SkuDetails other = skuList.get(i);
					if (!firstType.equals("play_pass_subs") && !other.b().equals("play_pass_subs")
							&& !firstPackage.equals(other.c())) {
						throw new IllegalArgumentException("All SKUs must have the same package name.");
					}
				}
			}
			c_2 params = new c_2();
			// params.a is true when the first SKU's c() string is non-empty, and it then counts as
			// an extra parameter below; a c() of "" gives false.
			params.a = !skuList.get(0).c().isEmpty();
			params.b = null;
			params.d = null;
			params.c = null;
			params.e = 0;
			params.f = skuList;
			params.g = false;

			// launch the billing flow
			BillingClient billingClient = manager.billingClient;
			BillingClientImpl client = (BillingClientImpl) billingClient;
			BillingResult result;
			// Each failure path stores a BillingResult, passes it to client.c and breaks out of a
			// labeled block, so result is assigned before the reporting code below on every path.
			launch: {
				// When client.a() is false, the flow stops with k_2.l before any buy intent is
				// requested.
				if (!client.a()) {
					result = k_2.l;
					client.c(result);
					break launch;
				}
				ArrayList<SkuDetails> skus = new ArrayList<>();
				skus.addAll(params.f);
				SkuDetails details = skus.get(0);
				String type = details.b();
				// Any of g, b, d, e or a being set counts as an extra parameter; with params as
				// built above, this equals params.a.
				boolean hasExtraParams = params.g || params.b != null || params.d != null || params.e != 0 || params.a;
				// Checked in order: a "subs" type needs client.h, extra parameters need client.j,
				// and more than one SKU needs client.o; the first check that fails decides the
				// result.
				if (type.equals("subs") && !client.h) {
					zza.zzk("BillingClient", "Current client doesn't support subscriptions.");
					result = k_2.n;
					client.c(result);
					break launch;
				}
				if (hasExtraParams && !client.j) {
					zza.zzk("BillingClient", "Current client doesn't support extra params for buy intent.");
					result = k_2.g;
					client.c(result);
					break launch;
				}
				if (skus.size() > 1 && !client.o) {
					zza.zzk("BillingClient", "Current client doesn't support multi-item purchases.");
					result = k_2.o;
					client.c(result);
					break launch;
				}
				// Joins the String form of each SKU with ", " for the log, so two SKUs X and Y
				// give "X, Y".
				String skusText = "";
				for (int i = 0; i < skus.size(); i++) {
					String prefix = String.valueOf(skusText);
					String item = String.valueOf(skus.get(i));
					skusText = new StringBuilder(prefix.length() + item.length()).append(prefix).append(item).toString();
					if (i < skus.size() - 1) {
						skusText = String.valueOf(skusText).concat(", ");
					}
				}
				zza.zzj("BillingClient",
						new StringBuilder(String.valueOf(skusText).length() + 41 + type.length())
						.append("Constructing buy intent for ").append(skusText)
						.append(", item type: ").append(type).toString());
				// Leaving buy early skips the success result at its end and keeps the failure
				// result already stored.
				buy: {
					Future<?> future;
					// With client.j set, a Bundle of per-SKU extras is built and sent through s_2;
					// otherwise p_2 is submitted with only the details and type.
					if (client.j) {
						Bundle bundle = zza.zze(params, client.k, client.p, client.b);
						ArrayList<String> detailsTokens = new ArrayList<>();
						ArrayList<String> offerIdTokens = new ArrayList<>();
						ArrayList<String> offerIds = new ArrayList<>();
						ArrayList<Integer> offerTypes = new ArrayList<>();
						ArrayList<String> serializedDocids = new ArrayList<>();
						int skuCount = skus.size();
						boolean hasOfferIdToken = false;
						boolean hasOfferId = false;
						boolean hasOfferType = false;
						boolean hasSerializedDocid = false;
						// Every list except detailsTokens gets one entry per SKU, empty or zero
						// when the value is absent, so their indexes line up with skus; each has*
						// flag records whether any entry is set.
						for (int i = 0; i < skuCount; i++) {
							SkuDetails sku = skus.get(i);
							if (!sku.b.optString("skuDetailsToken").isEmpty()) {
								detailsTokens.add(sku.b.optString("skuDetailsToken"));
							}
							String originalJson = sku.a;
							String offerIdToken = "";
							// The offer token is read from sku.a parsed afresh, not from sku.b,
							// and a parse failure leaves it as an empty string.
							try {
								offerIdToken = new JSONObject(originalJson).optString("offer_id_token");
							} catch (JSONException ex) {
								// keep an empty token
							}
							String offerId = sku.b.optString("offer_id");
							int offerType = sku.b.optInt("offer_type");
							String serializedDocid = sku.b.optString("serializedDocid");
							offerIdTokens.add(offerIdToken);
							hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
							offerIds.add(offerId);
							hasOfferId |= !TextUtils.isEmpty(offerId);
							offerTypes.add(Integer.valueOf(offerType));
							hasOfferType |= offerType != 0;
							hasSerializedDocid |= !TextUtils.isEmpty(serializedDocid);
							serializedDocids.add(serializedDocid);
						}
						if (!detailsTokens.isEmpty()) {
							bundle.putStringArrayList("skuDetailsTokens", detailsTokens);
						}
						// An offer token is rejected with k_2.h when client.m is false, and the
						// buy block is left before any request is sent.
						if (hasOfferIdToken) {
							if (!client.m) {
								result = k_2.h;
								client.c(result);
								break buy;
							}
							bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
						}
						if (hasOfferId) {
							bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
						}
						if (hasOfferType) {
							bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
						}
						if (hasSerializedDocid) {
							bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocids);
						}
						boolean hasPackageName;
						// A non-empty c() value of the first SKU is sent as skuPackageName and
						// also makes API version 15 possible below.
						if (!TextUtils.isEmpty(details.c())) {
							bundle.putString("skuPackageName", details.c());
							hasPackageName = true;
						} else {
							hasPackageName = false;
						}
						if (!TextUtils.isEmpty(null)) {
							bundle.putString("accountName", null);
						}
						// Each SKU after the first is listed in additionalSkus by its a() value,
						// with its b() value at the same index in additionalSkuTypes.
						if (skus.size() > 1) {
							ArrayList<String> additionalSkus = new ArrayList<>(skus.size() - 1);
							ArrayList<String> additionalSkuTypes = new ArrayList<>(skus.size() - 1);
							for (int i = 1; i < skus.size(); i++) {
								additionalSkus.add(skus.get(i).a());
								additionalSkuTypes.add(skus.get(i).b());
							}
							bundle.putStringArrayList("additionalSkus", additionalSkus);
							bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
						}
						// The proxy package comes from the Intent that opened this activity; its
						// versionName is added, or "package not found" when the PackageManager
						// does not know the package.
						if (!TextUtils.isEmpty(getIntent().getStringExtra("PROXY_PACKAGE"))) {
							String proxyPackage = getIntent().getStringExtra("PROXY_PACKAGE");
							bundle.putString("proxyPackage", proxyPackage);
							try {
								bundle.putString("proxyPackageVersion",
										client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
							} catch (PackageManager.NameNotFoundException ex) {
								bundle.putString("proxyPackageVersion", "package not found");
							}
						}
						// The version is 15 when client.n is set and a package name was added,
						// else 9 when client.k is set, else 7 or 6 depending on params.g; with
						// params.g false here, a client that has neither n nor k gets 6.
						int apiVersion;
						if (client.n && hasPackageName) {
							apiVersion = 15;
						} else if (client.k) {
							apiVersion = 9;
						} else {
							apiVersion = params.g ? 7 : 6;
						}
						future = client.e(new s_2(client, apiVersion, details, type, params, bundle), 5000L, null, client.c);
					} else {
						future = client.e(new p_2(client, details, type), 5000L, null, client.c);
					}
					try {
						// Blocks for up to 5000 ms on the request, and onClick runs on the UI
						// thread, so the screen waits with it.
						Bundle buyBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
						int responseCode = zza.zza(buyBundle, "BillingClient");
						zza.zzh(buyBundle, "BillingClient");
						// A non-zero response code from the returned Bundle is wrapped in a
						// BillingResult and ends the buy block without starting any activity.
						if (responseCode != 0) {
							zza.zzk("BillingClient",
									new StringBuilder(52)
									.append("Unable to buy item, Error response code: ").append(responseCode)
									.toString());
							result = BillingResult.newBuilder().setResponseCode(responseCode).build();
							client.c(result);
							break buy;
						}
						// On success, the PendingIntent under BUY_INTENT is passed to
						// ProxyBillingActivity, which is started from this activity.
						Intent intent = new Intent(this, ProxyBillingActivity.class);
						intent.putExtra("BUY_INTENT", (PendingIntent) buyBundle.getParcelable("BUY_INTENT"));
						startActivity(intent);
					} catch (TimeoutException | CancellationException ex) {
						zza.zzk("BillingClient",
								new StringBuilder(String.valueOf(skusText).length() + 68)
								.append("Time out while launching billing flow: ; for sku: ").append(skusText)
								.append("; try to reconnect").toString());
						result = k_2.m;
						client.c(result);
						break launch;
					} catch (Exception ex) {
						zza.zzk("BillingClient",
								new StringBuilder(String.valueOf(skusText).length() + 69)
								.append("Exception while launching billing flow: ; for sku: ").append(skusText)
								.append("; try to reconnect").toString());
						result = k_2.l;
						client.c(result);
						break launch;
					}
					result = k_2.k;
				}
			}

			// report failures on the main thread
			int responseCode = result.getResponseCode();
			// Code 0 reports nothing, 1 runs CloseLambda, and any other code runs
			// ErrorReportLambda with the manager.
			if (responseCode != 0) {
				if (responseCode != 1) {
					ErrorReportLambda task = new ErrorReportLambda(purchaseCB, responseCode, manager);
					// The task runs inline when already on the main thread and is otherwise posted
					// to a main-looper Handler; called from onClick, it takes the inline branch.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						task.invoke();
					} else {
						new Handler(Looper.getMainLooper()).post(() -> task.invoke());
					}
				} else {
					CloseLambda task = new CloseLambda(purchaseCB);
					if (Looper.myLooper() == Looper.getMainLooper()) {
						task.invoke();
					} else {
						new Handler(Looper.getMainLooper()).post(() -> task.invoke());
					}
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();

		// Created here as well, since the screen can resume before any click has happened.
		if (IabManager.instance == null) {
			IabManager.instance = new IabManager();
		}
		// Runs on every resume, so coming back from the billing screen queries the SKU again.
		IabManager manager = IabManager.instance;
		// refresh the button once the purchase state is known
		manager.querySkuDetails("remove_ads", new CallbackDispatcher(this));
	}
	//endregion Override

	//region Static
	public static void updatePurchaseButton(IABActivity app) {
		Context context = app.getApplicationContext();
		// When the flag for "remove_ads" is set, the button shows iab_purchased and is disabled;
		// otherwise it shows iab_purchase and is enabled.
		boolean consumed = AdPreferences.isPurchased(context, "remove_ads");
		if (consumed) {
			app.purchaseButton.setText(R.string.iab_purchased);
			app.purchaseButton.setEnabled(false);
		} else {
			app.purchaseButton.setText(R.string.iab_purchase);
			app.purchaseButton.setEnabled(true);
		}
	}
	//endregion Static
}
