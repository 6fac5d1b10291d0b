/*
 * Lets an update sent by provider ComponentName reach the RemoteViews of every widget the test
 * created for that provider, so a widget's view can be checked after the app updates by provider.
 */
package com.dalvirio.surya.android.simplecamera.gui.settings;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The host's widget manager: an update by provider reaches every widget of that provider, as on a device. */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Looks up every widget id of the provider and updates them all with the same views; when
        // the provider has no widgets the id list is empty and nothing changes.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
