/*
 * Posts and refreshes one ongoing notification that controls RecordService. Its buttons send
 * start, pause, finish and cancel actions to the service, and tapping it opens MainActivity.
 * showNotification must run first, because it stores the NotificationManager that
 * cancelNotification and updateNotification depend on. Each post rebuilds the whole notification
 * through buildNotification, which also keeps the last builder. Every post uses the same id, so
 * each one replaces the previous notification rather than adding another.
 */
package ovh.oft.micrecorder.libs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import ovh.oft.micrecorder.MainActivity;
import ovh.oft.micrecorder.R;
import ovh.oft.micrecorder.RecordService;

public class NotificationHelper {
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Every notify and cancel call uses this one id, and the channel id and name are built from
     * it.
     */
    private int notificationId = 465;
    private String channelId = "channel_id_" + notificationId;
    private String channelName = "channel_" + notificationId;

    /**
     * On Android 8 and later a channel has to exist before posting, so it is created here with no
     * sound and no vibration. Any failure is logged through CrashLogger and swallowed, so the
     * caller is never told.
     */
    public void showNotification(Context context, String text, boolean isPaused) {
        try {
            // Get an instance of the NotificationManager service
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription(text);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(false);
                notificationChannel.setSound(null, null);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            notificationManager.notify(notificationId, buildNotification(context, text, isPaused));
        } catch (Exception e) {
            new CrashLogger().logMessage("Notif createNotification Exception");
            new CrashLogger().logException(e);
        }
    }

    /**
     * Does nothing if showNotification never obtained the manager. Because the channel is deleted
     * here, the next showNotification has to create it again.
     */
    public void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(notificationId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(channelId);
            }
        }
    }

    /**
     * Only builds the notification and does not post it. Each call replaces the stored builder,
     * and updateNotification checks that builder to see whether a notification has been built yet.
     */
    public Notification buildNotification(Context context, String text, boolean isPaused) {
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                1,
                new Intent(context, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent startRecordIntent = new Intent(context, RecordService.class);
        startRecordIntent.setAction("ovh.oft.micrecorder.REC_START");
        PendingIntent startRecordingPI = PendingIntent.getService(
                context,
                2,
                startRecordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent pauseRecordIntent = new Intent(context, RecordService.class);
        pauseRecordIntent.setAction("ovh.oft.micrecorder.REC_PAUSE");
        // Uses request code 2, the same as the resume intent, but the two actions differ, so
        // Android keeps two separate PendingIntents. FLAG_UPDATE_CURRENT only refreshes the extras
        // of an existing PendingIntent that matches.
        PendingIntent pauseRecordingPI = PendingIntent.getService(
                context,
                2,
                pauseRecordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent finishRecordIntent = new Intent(context, RecordService.class);
        finishRecordIntent.setAction("ovh.oft.micrecorder.REC_FINISH");
        PendingIntent finishRecordingPI = PendingIntent.getService(
                context,
                3,
                finishRecordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        Intent cancelRecordIntent = new Intent(context, RecordService.class);
        cancelRecordIntent.setAction("ovh.oft.micrecorder.REC_CANCEL");
        PendingIntent cancelRecordingPI = PendingIntent.getService(
                context,
                4,
                cancelRecordIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        // Ongoing stops the user from swiping the notification away while recording is controlled
        // from it.
        builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_mic_white)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
        ;
        // Older versions take their sound from the builder. On API 26 and later, the silent
        // channel set up in showNotification decides instead.
        builder.setSound(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        // While paused offer to resume recording, otherwise offer to pause
        if (isPaused) {
            builder.addAction(R.drawable.ic_mic_white, context.getString(R.string.record), startRecordingPI);
        } else {
            builder.addAction(R.drawable.ic_pause_white, context.getString(R.string.pause), pauseRecordingPI);
        }
        // Finish and cancel always follow the pause or resume button, so the notification shows
        // three actions.
        builder.addAction(R.drawable.ic_check_white, context.getString(R.string.stop), finishRecordingPI)
                .addAction(R.drawable.ic_clear_white, context.getString(R.string.cancel), cancelRecordingPI)
        ;

        builder.setContentIntent(contentIntent);
        return builder.build();
    }

    /**
     * Silently skips the update until a notification has been shown, so it never posts one before
     * showNotification has run.
     */
    public void updateNotification(Context context, String text, boolean isPaused) {
        if (notificationManager != null && builder != null) {
            notificationManager.notify(notificationId, buildNotification(context, text, isPaused));
        }
    }
}
