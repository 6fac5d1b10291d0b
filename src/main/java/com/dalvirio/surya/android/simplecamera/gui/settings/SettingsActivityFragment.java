/*
 * Builds the settings list as SettingRow objects and hands it to SettingsAdapter. It then reacts
 * to taps by row id: a widget-icon choice dialog, share and feedback-mail choosers, the purchase
 * activity, and web pages pushed onto the back stack. Location permission results arrive through
 * PermissionHelper2, and the permission callback writes the geotag preference and refreshes the
 * list. The rows are built once per view creation in onViewCreated, and onListItemClick indexes
 * that same list by position, so both must stay in step with what the adapter shows.
 */
package com.dalvirio.surya.android.simplecamera.gui.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.logging.CallerPosition;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.dalvirio.surya.android.simplecamera.R;
import com.dalvirio.surya.android.simplecamera.gui.IABActivity;

import app.callbacks.CallbackDispatcher;
import app.billing.AlertFragment;
import app.billing.DebugLog;
import app.billing.WebFragment;
import app.base.BaseActivity;
import app.dialogs.PermissionDialogListener;
import entries.SettingRow;
import app.logging.ErrorLogger;
import app.prefs.AdPreferences;
import app.ui.PermissionHelper2;
import app.ui.RemoteConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SettingsActivityFragment extends ListFragment  implements SettingsAdapter.SettingsHost {

	public static final int initialFlag = 0;

	/**
	 * On denial, geotag is turned off and the adapter is notified so the switch redraws as off;
	 * only when the user ticked "never ask again" is the go-to-settings dialog shown.
	 */
	public final PermissionHelper2.PermissionCallback permissionCallback = new PermissionHelper2.PermissionCallback() {
		@Override
		public void onPermissionResult(String permission, boolean neverAskAgainChecked) {
			AdPreferences.setGeotagEnabled(getContext(), false);
			((SettingsAdapter)getListAdapter()).notifyDataSetChanged();
			if (neverAskAgainChecked) {
				final AlertFragment dialog = AlertFragment.newInstance(
						AlertFragment.ButtonType.TwoButtons,
						getString(R.string.permission_denied),
						getString(R.string.permission_settings),
						null, null, null, true
				);
				dialog.listener = new PermissionDialogListener((BaseActivity) requireActivity());
				dialog.show(getChildFragmentManager());
			}
		}

		@Override
		public void onPermissionGranted(String permission) {
			// Granting only stores the preference and does not refresh the list.
			AdPreferences.setGeotagEnabled(getContext(), true);
		}
	};
	/**
	 * Assigned in onViewCreated; onRequestPermissionsResult dereferences it, so results are
	 * expected only after the view exists.
	 */
	public PermissionHelper2 permissionHelper = null;
	/**
	 * The same list instance is passed to the adapter, so positions here and in the adapter refer
	 * to the same rows.
	 */
	public List<SettingRow> rows = null;

	public SettingsActivityFragment() {}

	// onCreateView
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}	// onCreateView

	// onViewCreated
	@Override
	public void onViewCreated(
			final View view,	// 子View構築の土台となるView
			final Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Request code 8194 lets the helper pick out its own results when they are forwarded in
		// onRequestPermissionsResult.
		permissionHelper = new PermissionHelper2(this, Manifest.permission.ACCESS_FINE_LOCATION, 8194, permissionCallback);

		// リストビュー
		// 行の種類: 1 = グループタイトル, 2 = ボタン, 3 = 情報, 4 = スイッチ
		rows = new ArrayList<>();
		SettingRow settingRow;

		// 設定
		settingRow = new SettingRow(1);
		settingRow.detail = getString(R.string.setting_settings);
		rows.add(settingRow);

		// バイブレータを使用する
		settingRow = new SettingRow(4, 8);
		settingRow.title = getString(R.string.setting_vibration);
		rows.add(settingRow);

		// ズームレバーのタイプ設定
		settingRow = new SettingRow(4, 9);
		settingRow.title = getString(R.string.setting_zoombar_type);
		rows.add(settingRow);

		// GeoTag
		settingRow = new SettingRow(4, 13);
		settingRow.title = getString(R.string.setting_geotag);
		settingRow.detail = getString(R.string.setting_geotag_detail);
		rows.add(settingRow);

		// ウィジェット
		settingRow = new SettingRow(1);
		settingRow.detail = getString(R.string.setting_widget);
		rows.add(settingRow);

		// ウィジェットのアイコン
		settingRow = new SettingRow(2, 11);
		settingRow.title = getString(R.string.setting_widget_color);
		// The stored index picks the display name from the array, e.g. index 1 shows the second
		// entry; the adapter re-reads it at draw time, so a new choice appears without rebuilding
		// the rows.
		int currentIndex = AdPreferences.getWidgetIconIndex(getContext());
		final String[] strings = getResources().getStringArray(R.array.widgetIconNames);
		settingRow.value = strings[currentIndex];
		rows.add(settingRow);

		// 広告を非表示にする
		settingRow = new SettingRow(1);
		// A group-title row whose detail is two blank lines serves only as vertical spacing.
		settingRow.detail = "\n\n";
		rows.add(settingRow);	// ダミー

		// The purchase row is added only while the "remove_ads" flag is unset; because rows are
		// built once, it stays until the view is recreated.
		if (!AdPreferences.getBoolean(getContext(), "remove_ads")) {
			settingRow = new SettingRow(2, 12);
			settingRow.title = getString(R.string.setting_purchase1);
			rows.add(settingRow);
		}

		settingRow = new SettingRow(1);
		settingRow.detail = "\n\n";
		rows.add(settingRow);	// ダミー

		// 共有、アプリ一覧
		settingRow = new SettingRow(2, 1);
		settingRow.title = getString(R.string.setting_share_to_friends);
		rows.add(settingRow);

		settingRow = new SettingRow(2, 3);
		settingRow.title = getString(R.string.setting_applist1);
		rows.add(settingRow);

		// お問い合わせ
		settingRow = new SettingRow(1);
		settingRow.detail = getString(R.string.setting_contact);
		rows.add(settingRow);

		// 不具合報告、ご要望など
		settingRow = new SettingRow(2, 2);
		settingRow.title = getString(R.string.setting_feedback1);
		rows.add(settingRow);

		// アプリ情報
		settingRow = new SettingRow(1);
		settingRow.detail = getString(R.string.setting_appinfo);
		rows.add(settingRow);

		// バージョン
		settingRow = new SettingRow(3);
		settingRow.title = getString(R.string.setting_app_ver);
		// バージョン名の取得と設定
		final Context context = requireContext();
		// If the package lookup fails, the version row shows an empty string.
		String appVer = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVer = packageInfo.versionName;
		} catch (final PackageManager.NameNotFoundException ignored) {}

		settingRow.value = appVer;
		rows.add(settingRow);

		// 利用規約
		settingRow = new SettingRow(2, 14);
		settingRow.title = getString(R.string.setting_tos);
		rows.add(settingRow);

		// オープンソースライセンス
		settingRow = new SettingRow(2, 4);
		settingRow.title = getString(R.string.setting_osl1);
		rows.add(settingRow);

		// プライバシーポリシー
		settingRow = new SettingRow(2, 5);
		settingRow.title = getString(R.string.setting_privacy_policy);
		rows.add(settingRow);

		// 作者
		settingRow = new SettingRow(2, 6);
		settingRow.title = getString(R.string.setting_developer1);
		settingRow.value = getString(R.string.setting_developer2);
		rows.add(settingRow);


		settingRow = new SettingRow(1);
		final String msg = RemoteConfigManager.Holder.INSTANCE.remoteConfig.getString("message");
		// The remote text may contain a literal backslash-n; replacing it turns "a\\nb" into two
		// lines in the detail text.
		settingRow.detail = msg.replace("\\n", "\n");
		rows.add(settingRow);

		// 設定
		setListAdapter(new SettingsAdapter(getActivity(), rows, this));
		// Without dividers, the coloured group-title rows are the only separation between
		// sections.
		getListView().setDivider(null);
	}	// onViewCreated

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	// onListItemClick
	@Override
	public void onListItemClick(final ListView l,   // list view
								final View v,       // クリックされたアイテム
								final int position, // アイテムの位置
								final long id)     // クリックされたアイテムのID
	{
		// Only button rows are enabled in the adapter, so the ids reaching this switch are those
		// of rows created with type 2; other ids fall to the default case.
		final SettingRow row = rows.get(position);

		final int rowId = row.id;

		switch (rowId) {
			// ウィジェットのアイコン
			case 11: {
				// widgetのアイコンを選択
				final int currentIndex = AdPreferences.getWidgetIconIndex(getContext());
				final String[] strings = getResources().getStringArray(R.array.widgetIconNames);
				//DialogFragmentをつくります。
				final String title = getString(R.string.widgetIconTitle);
				// The dialog is configured through its argument bundle: the choice list and the
				// current index preselect the stored icon, and the CallbackDispatcher around this
				// fragment receives the outcome.
				final AlertFragment dialog = new AlertFragment();
				final Bundle args = new Bundle();
				args.putInt("alertType", 3);
				args.putString("title", title);
				args.putString("msg", null);
				args.putStringArray("choices", strings);
				args.putInt("selected_index", currentIndex);
				args.putString("positive", null);
				args.putString("negative", null);
				args.putBoolean("cancelable", true);
				dialog.setArguments(args);
				dialog.host = new CallbackDispatcher(this);
				dialog.show(getChildFragmentManager());
				break;
			}

			case 1:
				{	// 共有
					// The share intent is sent from the host activity through a chooser, so the
					// user picks the target app.
					final Activity activ = requireActivity();
					final String subject = getString(R.string.app_name);
					final String message = getString(R.string.msg_share_to_friends);
					final String chooser = getString(R.string.msg_choose_client);
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, message);
					activ.startActivity(Intent.createChooser(intent, chooser));
				}	// 共有
				break;

			case 12:
				{	// 広告削除の購入
					final Intent intent = new Intent(getContext(), IABActivity.class);
					startActivity(intent);
				}	// 広告削除の購入
				break;

			case 2 :	{	// 不具合などお知らせ
				// With version name "2.0" and SDK 33, the body ends "app_version : 2.0\nOS :
				// Android-33\ndevice : <model>\npurchase : false\n"; a failed package lookup
				// leaves the version blank.
				final StringBuilder builder = new StringBuilder().append(getString(R.string.mail_body))
						.append("app_version : ");
				final Context context = requireContext();
				String versionName;
				try {
					versionName = context.getPackageManager()
							.getPackageInfo(context.getPackageName(), 0).versionName;
				} catch (final PackageManager.NameNotFoundException e) {
					versionName = "";
				}
				final String message = builder.append(versionName).append("\nOS : Android-")
						.append(Build.VERSION.SDK_INT).append("\ndevice : ").append(Build.MODEL)
						.append("\npurchase : ").append(AdPreferences.getBoolean(getContext(), "remove_ads")).append("\n")
						.toString();
				final Activity activ = requireActivity();
				final String subject = getString(R.string.mail_subject);
				final String chooser = getString(R.string.msg_choose_client);
				final Intent intent = new Intent(Intent.ACTION_SEND);
				if (!TextUtils.isEmpty("feedback@mail.example")) {
					intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
				}
				intent.putExtra(Intent.EXTRA_TEXT, message);
				intent.putExtra(Intent.EXTRA_SUBJECT, subject);
				// The message/rfc822 type steers the chooser toward mail clients; subject, body
				// and recipient travel as extras.
				intent.setType("message/rfc822");
				activ.startActivity(Intent.createChooser(intent, chooser));
			}	// 不具合などお知らせ
			break;

			case 14: {
				// 利用規約を表示
				showWebPage("file:///android_asset/tos.html");
				break;
			}

			case 4: {
				showWebPage("file:///android_asset/library_notices.html");
				break;
			}

			case 5: {
				final String privacyPolicyUrl = "https://camera-app.example/homepage/privacypolicy.html";
				showWebPage(privacyPolicyUrl);
				break;
			}

			// 作者紹介ページ
			case 6:
			{
				String url = "https://camera-app.example/";
				// Locale.equals needs both language and country to match, so only ja_JP picks the
				// Japanese page; plain "ja" gets the default one.
				if (Locale.getDefault().equals(Locale.JAPAN)) url = "https://camera-app.example/index_jp.html";
				showWebPage(url);
				break;
			}

			case 3: {
				// If no app can open the store link, the exception is caught and logged with the
				// caller position taken from stack frame 3, so the tap simply does nothing
				// visible.
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=DEVELOPER_ID"));
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					final String msg = e.getLocalizedMessage();
					Objects.requireNonNull(msg);
					ErrorLogger.log(CallerPosition.format(Thread.currentThread().getStackTrace()[3], new StringBuilder(), ':', ':'),
							' ', msg, DebugLog.tag);
				}
				break;
			}

			default:
				break;
		}
	}	// onListItemClick

	/**
	 * Replaces the activity's content container with a WebFragment whose "url" argument is the
	 * given asset or web address. It uses the fragment manager that owns this fragment, not a
	 * child manager. Because the transaction is added to the back stack,
	 * SettingsActivity.onBackPressed sees a positive entry count and pops the page before leaving.
	 */
	public final void showWebPage(final String fn_str) {

		final FragmentManager fm = getFragmentManager();
		final FragmentTransaction trans = fm.beginTransaction();

		// FragmentTransaction.TRANSIT_FRAGMENT_OPEN
		trans.setTransition(4097);

		final Fragment f = new WebFragment();

		final Bundle args = new Bundle();
		args.putString("url", fn_str);
		f.setArguments(args);

		trans.replace(android.R.id.content, f, null);
		// addToBackStack(null)
		trans.addToBackStack(null);
		trans.commit();
	}	// showWebPage
}
