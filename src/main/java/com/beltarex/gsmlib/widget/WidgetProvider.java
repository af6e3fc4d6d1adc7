/*
 * Home-screen widget receiver that reports widget lifecycle events to Analytics. On update it
 * attaches a click broadcast aimed back at this same class. When that broadcast arrives, it opens
 * MonitoringBaseActivity. The widget's data fields are filled elsewhere, by WidgetUpdater.
 */
package com.beltarex.gsmlib.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.beltarex.gsmlib.ui.activities.MonitoringBaseActivity;
import com.beltarex.gsmlib.util.Analytics;
import com.beltarex.gsmsignalmonitoringpro.R;

public class WidgetProvider extends AppWidgetProvider {
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        Analytics.sendEvent("Widget", "WidgetDeleted", null);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Analytics.sendEvent("Widget", "WidgetEnabled", null);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        Analytics.sendEvent("Widget", "WidgetDisabled", null);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        //обработчик на нажатие
        Intent intentClick = new Intent(context, this.getClass());
        // The custom action is what onReceive matches, so both places must use the same string.
        intentClick.setAction("action_click");
        // Request code 0 with the same intent gives the same PendingIntent as the one
        // WidgetUpdater builds, so both installs of the click handler agree.
        PendingIntent pIntentClick = PendingIntent.getBroadcast(context, 0, intentClick, 0);
        widget.setOnClickPendingIntent(R.id.widget, pIntentClick);

        // Only the click handler is set here, and one RemoteViews is shared by every widget id.
        appWidgetManager.updateAppWidget(appWidgetIds, widget);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so standard widget broadcasts are still dispatched to onUpdate,
        // onEnabled and the other callbacks.
        super.onReceive(context, intent);

        if ("action_click".equals(intent.getAction())) {
            Analytics.sendEvent("Clicks", "WidgetOnClick", null);

            Intent openApp = new Intent(context, MonitoringBaseActivity.class);
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP removes
            // any activities stacked above an existing MonitoringBaseActivity.
            openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(openApp);
        }
    }
}
