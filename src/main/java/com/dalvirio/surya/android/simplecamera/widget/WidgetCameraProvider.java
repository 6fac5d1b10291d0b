/*
 * Builds the home-screen widget: a single image that starts WidgetActivity when tapped, showing
 * the drawable chosen by an index from AdPreferences. onUpdate hands off to the static
 * updateWidget, which can also be called from elsewhere with just a Context. updateWidget pushes
 * the same views to every instance of this provider at once.
 */
package com.dalvirio.surya.android.simplecamera.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.dalvirio.surya.android.simplecamera.R;

import app.prefs.AdPreferences;

/**
 * カメラウィジェットです。
 * <p>
 * カメラウィジェットはホーム画面に配置され、カメラを起動するボタンの役割を果します。</p>
 */
public class WidgetCameraProvider extends AppWidgetProvider {
	
	/** 画像リソース */
	public static final int[] widgetImages = new int[] {
		  R.drawable.widget_capture21
		, R.drawable.widget_capture23
		, R.drawable.widget_capture14
	};

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.appwidget.AppWidgetProvider#onUpdate(android.content.Context ,
	 * android.appwidget.AppWidgetManager , int[])
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		
		// updateWidget targets the provider's ComponentName, so each pass updates all instances.
		// The loop repeats that full update once per id, and an empty id array updates nothing.
		for (final int appWidgetId : appWidgetIds) {
			updateWidget(context);
		}
	}

	/**
	 * カメラウィジェットを更新します。
	 * @param context コンテキスト
	 */
	public static void updateWidget(final Context context) {
		
		final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		final ComponentName componentName = new ComponentName(context, WidgetCameraProvider.class);

		// ウィジェットの見た目を設定
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout);

		// ウィジェットがクリックされた場合の動作を設定
		final Intent intent = new Intent(context, WidgetActivity.class);
		// The intent carries no extras and uses request code 0, so every tap starts WidgetActivity
		// the same way.
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_CLEAR_TOP);
		remoteViews.setOnClickPendingIntent(R.id.image_view, pendingIntent);

		// ウィジェットにリソースをセット
		final int index = AdPreferences.getWidgetIconIndex(context);
		// The stored index must be 0, 1 or 2. Any other value throws
		// ArrayIndexOutOfBoundsException, and the widget is not updated.
		remoteViews.setImageViewResource(R.id.image_view, widgetImages[index]);

		// ウィジェットを更新
		widgetManager.updateAppWidget(componentName, remoteViews);
	}
}
