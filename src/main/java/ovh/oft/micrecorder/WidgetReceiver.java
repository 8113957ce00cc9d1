/*
 * Turns recording-state broadcasts into widget changes: it builds one RemoteViews from the timer
 * extras and either the cancelling flag or the action string, then merges it into every widget
 * whose id is stored under appWidgetIds. The merge is a partial update, so views not set by a
 * broadcast keep their earlier state.
 */
package ovh.oft.micrecorder;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import ovh.oft.micrecorder.libs.CrashLogger;

public class WidgetReceiver extends BroadcastReceiver {

    /**
     * Unlike the provider's reader, this one doesn't skip empty pieces: "12;40" gives {12, 40},
     * but an empty stored string splits into one empty piece, parseInt throws, and the catch in
     * onReceive logs it without changing any widget.
     */
    private int[] loadAppWidgetIds(Context mContext) {
        int[] appWidgetIds;
        String widgetIdsStr = PreferenceManager.getDefaultSharedPreferences(mContext).getString("appWidgetIds", "");
        String[] widgetIdsArray = widgetIdsStr.split(";");

        appWidgetIds = new int[widgetIdsArray.length];
        for (int i = 0; i < widgetIdsArray.length; i++) {
            appWidgetIds[i] = Integer.parseInt(widgetIdsArray[i]);
        }

        return appWidgetIds;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("WidgetReceiver", "appWidgetIdsStr Intent : " + intent.getAction());
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

        // The timer changes only when both extras are present; timer must hold a whole number, and
        // a value above 0 shows timerTxt while 0 or less restores the placeholder and the open-app
        // button.
        if (intent.getStringExtra("timer") != null && intent.getStringExtra("timerTxt") != null) {
            if (Integer.parseInt(intent.getStringExtra("timer")) > 0) {
                views.setViewVisibility(R.id.widget_open_app, View.GONE);
                views.setViewVisibility(R.id.timer, View.VISIBLE);
                views.setTextViewText(R.id.timer, intent.getStringExtra("timerTxt"));
            } else {
                views.setTextViewText(R.id.timer, "- - : - -");
                views.setViewVisibility(R.id.timer, View.GONE);
                views.setViewVisibility(R.id.widget_open_app, View.VISIBLE);
            }
        }
        // The cancelling flag wins over any action: with cancelling true and action "pause", only
        // the cancel question branch runs.
        if (intent.hasExtra("cancelling") && intent.getBooleanExtra("cancelling", false)) {
            views.setViewVisibility(R.id.widget_cancel, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_record, View.GONE);
            views.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            views.setViewVisibility(R.id.widget_finish, View.VISIBLE);

            views.setViewVisibility(R.id.loading_message, View.GONE);
            views.setViewVisibility(R.id.recorder, View.GONE);
            views.setViewVisibility(R.id.cancel_popup, View.VISIBLE);
        } else if (intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("update")) {
            views.setViewVisibility(R.id.widget_cancel, View.VISIBLE);
            views.setViewVisibility(R.id.cancel_popup, View.GONE);
            views.setViewVisibility(R.id.loading_message, View.GONE);
            views.setViewVisibility(R.id.recorder, View.VISIBLE);

            views.setViewVisibility(R.id.widget_record, View.GONE);
            views.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            views.setViewVisibility(R.id.widget_finish, View.VISIBLE);
        } else if (intent.getStringExtra("action") != null && intent.getStringExtra("action").equals("pause")) {
            views.setViewVisibility(R.id.cancel_popup, View.GONE);
            views.setViewVisibility(R.id.loading_message, View.GONE);
            views.setViewVisibility(R.id.recorder, View.VISIBLE);

            views.setViewVisibility(R.id.widget_pause, View.GONE);
            views.setViewVisibility(R.id.widget_cancel, View.VISIBLE);
            views.setViewVisibility(R.id.widget_record, View.VISIBLE);
            views.setViewVisibility(R.id.widget_finish, View.VISIBLE);
        } else if (intent.getStringExtra("action") != null && (intent.getStringExtra("action").equals("finish") || intent.getStringExtra("action").equals("cancelled"))) {
            views.setTextViewText(R.id.timer, "- - : - -");
            views.setViewVisibility(R.id.timer, View.GONE);

            views.setViewVisibility(R.id.cancel_popup, View.GONE);
            views.setViewVisibility(R.id.loading_message, View.GONE);
            views.setViewVisibility(R.id.recorder, View.VISIBLE);

            views.setViewVisibility(R.id.widget_open_app, View.VISIBLE);
            views.setViewVisibility(R.id.widget_finish, View.GONE);
            views.setViewVisibility(R.id.widget_cancel, View.INVISIBLE);
            views.setViewVisibility(R.id.widget_pause, View.GONE);
            views.setViewVisibility(R.id.widget_record, View.VISIBLE);
        }
        try {
            int[] appWidgetIds = loadAppWidgetIds(context);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
        }
        catch(Exception e){
            new CrashLogger().logMessage("WidgetReceiver Exception");
            new CrashLogger().logException(e);
        }
    }
}
