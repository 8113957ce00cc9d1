/*
 * Runs the home-screen recorder widgets: it keeps the ids of placed widgets in default shared
 * preferences as a semicolon-joined string, draws the idle layout, and gives each widget button a
 * PendingIntent that sends a REC_* action to RecordService. Each drawing also registers a
 * WidgetReceiver on the application context for the refresh broadcasts that later change the
 * widgets. onUpdate saves the ids and then draws, onDeleted saves what remains, and onEnabled
 * draws for the stored ids. onReceive handles the REC_WIDGET_QUESTION broadcast, which shows or
 * hides the cancel question, and then hands every intent to the base class.
 */
package ovh.oft.micrecorder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import ovh.oft.micrecorder.libs.CrashLogger;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Static because the system makes a new provider object for each broadcast; keeping the
     * receiver here lets a later call find and unregister the one registered before.
     */
    static WidgetReceiver receiver;

    /**
     * Parses the stored string back to ids: "12;40" gives {12, 40}. Empty pieces are skipped and
     * leave 0 in their slot, so nothing stored ("") gives {0}, and "12;;40" gives {12, 0, 40}.
     */
    private int[] loadAppWidgetIds(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String appWidgetIdsStr = preferences.getString("appWidgetIds", "");

        int[] appWidgetIds;
        String[] widgetIdsArray = appWidgetIdsStr.split(";");

        appWidgetIds = new int[widgetIdsArray.length];
        for (int i = 0; i < widgetIdsArray.length; i++) {
            if (widgetIdsArray[i] != null && !widgetIdsArray[i].equals(""))
            {
                appWidgetIds[i] = Integer.parseInt(widgetIdsArray[i]);
                Log.e("WidgetProvider", "Get appWidgetIds[" + i + "] : " + appWidgetIds[i]);
            }
        }

        Log.e("WidgetProvider", "Get appWidgetIdsStr : " + appWidgetIdsStr);
        return appWidgetIds;
    }

    private void updateWidgetViews(Context mContext, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        try {
            // Resets the widget to its idle look: cancel question and loading message hidden,
            // recorder controls shown, timer hidden with its placeholder text, and the open-app
            // button shown.
            RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget);

            views.setViewVisibility(R.id.cancel_popup, View.GONE);
            views.setViewVisibility(R.id.loading_message, View.GONE);
            views.setViewVisibility(R.id.recorder, View.VISIBLE);
            views.setTextViewText(R.id.timer, "- - : - -");
            views.setViewVisibility(R.id.timer, View.GONE);
            views.setViewVisibility(R.id.widget_open_app, View.VISIBLE);

            // Only the start intent carries the widget ids, under appWidgetIds in its extras.
            Intent startRecordingIntent = new Intent(mContext, RecordService.class);
            startRecordingIntent.setAction("ovh.oft.micrecorder.REC_START");
            Bundle bundle = new Bundle();
            bundle.putIntArray("appWidgetIds", appWidgetIds);
            startRecordingIntent.putExtras(bundle);

            // From Android 8.0 a service started from the background has to be started as a
            // foreground service, so the PendingIntent is built with getForegroundService there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.widget_record, PendingIntent.getForegroundService(mContext, 0, startRecordingIntent, 0));
            else
                views.setOnClickPendingIntent(R.id.widget_record, PendingIntent.getService(mContext, 0, startRecordingIntent, 0));

            Intent pauseRecordingIntent = new Intent(mContext, RecordService.class);
            pauseRecordingIntent.setAction("ovh.oft.micrecorder.REC_PAUSE");

            // Each button gets its own action and its own request code, numbered 0 to 6.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.widget_pause, PendingIntent.getForegroundService(mContext, 1, pauseRecordingIntent, 0));
            else
                views.setOnClickPendingIntent(R.id.widget_pause, PendingIntent.getService(mContext, 1, pauseRecordingIntent, 0));

            Intent finishRecordingIntent = new Intent(mContext, RecordService.class);
            finishRecordingIntent.setAction("ovh.oft.micrecorder.REC_FINISH");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.widget_finish, PendingIntent.getForegroundService(mContext, 2, finishRecordingIntent, 0));
            else
                views.setOnClickPendingIntent(R.id.widget_finish, PendingIntent.getService(mContext, 2, finishRecordingIntent, 0));

            // Cancelling takes two taps: widget_cancel sends REC_CANCELLING, then the yes button
            // sends REC_CANCEL and the no button sends REC_STOP_CANCELLING.
            Intent cancelRecordingYes = new Intent(mContext, RecordService.class);
            cancelRecordingYes.setAction("ovh.oft.micrecorder.REC_CANCEL");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.yes_btn, PendingIntent.getForegroundService(mContext, 3, cancelRecordingYes, 0));
            else
                views.setOnClickPendingIntent(R.id.yes_btn, PendingIntent.getService(mContext, 3, cancelRecordingYes, 0));

            Intent cancelRecordingIntent = new Intent(mContext, RecordService.class);
            cancelRecordingIntent.setAction("ovh.oft.micrecorder.REC_CANCELLING");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.widget_cancel, PendingIntent.getForegroundService(mContext, 4, cancelRecordingIntent, 0));
            else
                views.setOnClickPendingIntent(R.id.widget_cancel, PendingIntent.getService(mContext, 4, cancelRecordingIntent, 0));

            Intent cancelRecordingNo = new Intent(mContext, RecordService.class);
            cancelRecordingNo.setAction("ovh.oft.micrecorder.REC_STOP_CANCELLING");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                views.setOnClickPendingIntent(R.id.no_btn, PendingIntent.getForegroundService(mContext, 5, cancelRecordingNo, 0));
            else
                views.setOnClickPendingIntent(R.id.no_btn, PendingIntent.getService(mContext, 5, cancelRecordingNo, 0));

            // The open-app button starts MainActivity instead of the service.
            Intent openAppIntent = new Intent(mContext, MainActivity.class);

            views.setOnClickPendingIntent(R.id.widget_open_app, PendingIntent.getActivity(mContext, 6, openAppIntent, 0));

            // A full update replaces every view state on these ids, unlike the partial updates
            // elsewhere.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        }
        catch(Exception e){
            // A failure above is logged; the receiver below is still registered.
            new CrashLogger().logMessage("WidgetProvider onUpdate Exception");
            new CrashLogger().logException(e);
        }

        // A new receiver is registered on every call; the one registered before is let go, so
        // only the latest stays active on the application context.
        if (receiver != null) {
            mContext.getApplicationContext().unregisterReceiver(receiver);
        }
        receiver = new WidgetReceiver();
        // These two actions reach WidgetReceiver, which changes the widgets whose ids are stored.
        IntentFilter intentFilter = new IntentFilter("ovh.oft.micrecorder.REC_REFRESH_VIEW");
        intentFilter.addAction("ovh.oft.micrecorder.WIDGET_REFRESH_VIEW");
        mContext.getApplicationContext().registerReceiver(receiver, intentFilter);
    }

    /**
     * Stores the ids of every placed widget, which the manager lists, as "a;b;c". For example,
     * {12, 40} becomes "12;40" and none becomes "". This overwrites any ids stored before.
     */
    private void saveAppWidgetIds(Context mContext) {
        loadAppWidgetIds(mContext);
        int[] appWidgetIds = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, WidgetProvider.class));
        String appWidgetIdsStr = "";
        for(int id : appWidgetIds) {
            if (!appWidgetIdsStr.equals("")) {
                appWidgetIdsStr = appWidgetIdsStr + ";";
            }
            appWidgetIdsStr = appWidgetIdsStr + id;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        Log.e("WidgetProvider", "Save appWidgetIdsStr : " + appWidgetIdsStr);
        editor.putString("appWidgetIds", appWidgetIdsStr);
        // commit writes before returning, unlike apply, so the string is stored once this method
        // ends.
        editor.commit();
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // This stores the ids that remain, which the manager has once these are deleted.
        saveAppWidgetIds(context);

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        // Uses the stored ids, not the manager's list; with nothing stored they come back as {0}.
        int[] appWidgetIds = loadAppWidgetIds(context);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidgetViews(context, appWidgetManager, appWidgetIds);

        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only REC_WIDGET_QUESTION is handled here; every intent, this one included, still goes to
        // the base class.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ovh.oft.micrecorder.REC_WIDGET_QUESTION")) {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Here the placed widgets come from the manager rather than from preferences.
                ComponentName thisWidget = new ComponentName(context.getPackageName(),
                        WidgetProvider.class.getName());

                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                // "show" swaps the recorder for the cancel question and "hide" swaps it back; any
                // other or missing type sends a partial update with no changes.
                if (intent.hasExtra("type") && intent.getStringExtra("type").equals("show")) {
                    views.setViewVisibility(R.id.recorder, View.GONE);
                    views.setViewVisibility(R.id.loading_message, View.GONE);
                    views.setViewVisibility(R.id.cancel_popup, View.VISIBLE);
                } else if (intent.hasExtra("type") && intent.getStringExtra("type").equals("hide")) {
                    views.setViewVisibility(R.id.cancel_popup, View.GONE);
                    views.setViewVisibility(R.id.loading_message, View.GONE);
                    views.setViewVisibility(R.id.recorder, View.VISIBLE);
                }
                // A partial update changes only the visibilities set above and keeps every other
                // view state, such as click handlers and timer text.
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, views);
            }
        }

        // The base class turns the standard widget broadcasts into calls to onUpdate, onDeleted
        // and onEnabled, so this call has to stay.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them; all placed ones are saved,
        // not only the ones given.
        saveAppWidgetIds(context);

        updateWidgetViews(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
