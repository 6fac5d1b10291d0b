/*
 * Draws each SettingRow into a reusable list-row layout whose child views are cached in a
 * ViewHolder stored as the view tag. Each bind sets the title, hides or shows the bottom detail by
 * changing its height, and shows a right-hand value. For type-4 rows it also shows a switch whose
 * state is read from AdPreferences on every bind. The row type, mapped through RowTypes.toIndex,
 * decides the background colour and whether the row is clickable.
 */
package com.dalvirio.surya.android.simplecamera.gui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvirio.surya.android.simplecamera.R;

import java.util.List;

import entries.SettingRow;
import entries.SettingSwitchListener;
import app.prefs.AdPreferences;
import query.RowTypes;

public class SettingsAdapter extends BaseAdapter {

	public final Context context;
	public final LayoutInflater inflater;
	public final List<SettingRow> rows;

	/**
	 * The list is kept by reference, so the owner must call notifyDataSetChanged after changing
	 * it.
	 */
	public SettingsAdapter(
			final Context ctx,
			final List<SettingRow> rows,
			final SettingsHost host)
	{
		super();
		context = ctx;
		inflater = LayoutInflater.from(ctx);
		this.rows = rows;
		this.host = host;
	}

	// getCount
	@Override
	public int getCount() {
		return rows.size();
	}	// getCount

	@Override
	public Object getItem(final int position) {
		return rows.get(position);
	}	// getItem

	@Override
	public long getItemId(final int position) {
		// Ids are just positions, so they change if rows are inserted or removed.
		return position;
	}	// getItemId

	@Override
	public View getView(
			final int position,
			final View convertView,
			final ViewGroup parent) {

		View view;
		ViewHolder holder;

		// A new row is inflated and its child views are looked up once; recycled rows reuse the
		// holder from their tag.
		if (convertView == null) {
			view = inflater.inflate(R.layout.section_list_row, null);
			holder = new ViewHolder();

			holder.root = view.findViewById(R.id.root);
			holder.titleView = view.findViewById(R.id.titleTextView);
			holder.bottomDetailView = view.findViewById(R.id.bottomDetailTextView);
			holder.rightDetailView = view.findViewById(R.id.rightDetailTextView);
			holder.imageView = view.findViewById(R.id.imageView);
			holder.switchView = view.findViewById(R.id.section_switch);

			view.setTag(holder);
		}
		else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}


		// データの設定
		final SettingRow r_i = rows.get(position);

		holder.titleView.setText(r_i.title);
		// detailの設定
		if (null == r_i.detail) {
			// Both branches reset the height, because a recycled view may carry the collapsed or
			// expanded state of a different row.
			holder.bottomDetailView.getLayoutParams().height = 0;
		} else {
			holder.bottomDetailView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			holder.bottomDetailView.setText(r_i.detail);
		}

		//value
		String value;
		// The host must be a SettingsActivityFragment; any other SettingsHost would fail this
		// cast.
		final SettingsActivityFragment fragment = (SettingsActivityFragment) host;
		// For the widget-icon row, the value comes live from preferences, so a new choice shows
		// after a redraw; any other row falls back to its stored value.
		if (r_i.id == 11) {
			// ウィジェットのアイコン
			final int currentIndex = AdPreferences.getWidgetIconIndex(fragment.getContext());
			value = fragment.getResources().getStringArray(R.array.widgetIconNames)[currentIndex];
		} else {
			value = null;
		}
		if (null == value) value =  r_i.value;

		// 値の設定
		holder.rightDetailView.setText(value);
		holder.imageView.getLayoutParams().width = 0;
		holder.imageView.setImageDrawable(null);
		// The old listener is cleared before setChecked, so a recycled switch does not fire the
		// previous row's listener when its state is set in code.
		holder.switchView.setOnCheckedChangeListener(null);

		// Switchの設定
		if (r_i.rowType == 4) {
			holder.switchView.setVisibility(View.VISIBLE);
			// Switchの値を設定する
			final SettingsActivityFragment hostFragment = (SettingsActivityFragment) host;
			final boolean isChecked;
			switch (r_i.id) {
				case 8:	// バイブレータ
					isChecked = AdPreferences.isVibrationEnabled(hostFragment.getContext());
					break;

				case 9:	// ズームレバーのタイプ
					isChecked = AdPreferences.getZoomBarType(hostFragment.getContext()) == 1;
					break;

				case 13:	// GeoTag: 位置情報の権限がなければ無効にする
					// A non-zero result means the permission is not granted, so drawing this row
					// also forces the stored geotag flag off.
					if (ContextCompat.checkSelfPermission(hostFragment.requireContext(), "android.permission.ACCESS_FINE_LOCATION") != 0) {
						AdPreferences.setGeotagEnabled(hostFragment.getContext(), false);
					}
					isChecked = AdPreferences.isGeotagEnabled(hostFragment.getContext());
					break;

				default:
					// Only ids 8, 9 and 13 are valid for switch rows; any other id on a type-4 row
					// throws while the list is drawn.
					throw new IllegalArgumentException("unknown id:" + r_i.id);
			}

			holder.switchView.setChecked(isChecked);
			holder.switchView.setOnCheckedChangeListener(new SettingSwitchListener(this, r_i));
		}
		else {
			holder.switchView.setVisibility(View.GONE);
		}

		// Only group titles get a coloured background; the other three kinds are transparent.
		switch (RowTypes.toIndex(r_i.rowType)) {
		case 0: // GroupTitle
			holder.root.setBackgroundColor(context.getResources().getColor(R.color.listview_section_background));
			break;

		case 1: // ButtonCell
			holder.root.setBackgroundColor(0x00000000);
			break;

		case 2: // InfoCell
			holder.root.setBackgroundColor(0x00000000);
			break;

		case 3: // SwitchCell
			holder.root.setBackgroundColor(0x00000000);
			break;

		default:
			throw new IllegalStateException("unknown rowType");
		}
		// Layout params were changed in place above, so a new layout pass is requested for them to
		// take effect.
		holder.bottomDetailView.requestLayout();
		holder.rightDetailView.requestLayout();
		holder.root.requestLayout();

		return view;
	}	// getView

	// isEnabled
	@Override
	public boolean isEnabled(int position) {

		// ListView delivers clicks only for enabled positions, so button cells are the only rows
		// that reach onListItemClick.
		final SettingRow row = rows.get(position);
		switch (RowTypes.toIndex(row.rowType)) {
			case 0: // GroupTitle
				return false;

			case 1: // ButtonCell
				return true;

			case 2: // InfoCell
			case 3: // SwitchCell
				return false;
		}	// switch

		throw new IllegalStateException("unknown rowType");
	}	// isEnabled

	/**
	 * Carries no methods; getView relies on the host actually being SettingsActivityFragment.
	 */
	public interface SettingsHost {
	}

	public final SettingsHost host;

	public static class ViewHolder {
		public View root;
		public TextView titleView;
		public TextView bottomDetailView;
		public TextView rightDetailView;
		public ImageView imageView;
		public Switch switchView;
	}	// class ViewHolder
}	// class SettingsAdapter
