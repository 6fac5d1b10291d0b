/*
 * Shows Camera2Fragment inside the container of the widget layout. The fragment is added only on
 * first creation, because on recreation the saved state is non-null and the fragment manager
 * restores the fragment itself.
 */
package com.dalvirio.surya.android.simplecamera.widget;

import android.app.Activity;
import android.os.Bundle;

import com.dalvirio.surya.android.simplecamera.R;

import app.camera.Camera2Fragment;

/**
 * カメラウィジェットからカメラを起動するためのアクティビティです。
 */
public class WidgetActivity extends Activity {
	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.widgetactivity);
		if (savedInstanceState == null) {
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.container, new Camera2Fragment()).commit();
		}
	}
	
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
}
