/*
 * Recording state machine. started marks a session: settings are read, a name is chosen, the
 * foreground notification is shown and the tick is running. recording marks a recorder running
 * right now. A pause stops the recorder and adds the run time to elapsed. Starting again while
 * started resumes: wav makes a new WavRecorder on the same paths, the other formats open the next
 * numbered segment. finishRecording builds the output in the recordings directory and
 * cancelRecording discards the work. Both end in end, which deletes the working files, resets the
 * session and stops the service.
 */
package ovh.oft.micrecorder;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ovh.oft.micrecorder.libs.AudioMerger;
import ovh.oft.micrecorder.libs.FileUtils;
import ovh.oft.micrecorder.libs.MediaRecording;
import ovh.oft.micrecorder.libs.NotificationHelper;
import ovh.oft.micrecorder.libs.PcmToWavConverter;
import ovh.oft.micrecorder.libs.TimeFormatter;
import ovh.oft.micrecorder.libs.WavRecorder;

/**
 * Records in the format chosen in the settings. Takes the REC_* actions from the record screen,
 * the notification and the widget, and reports its state with REC_REFRESH_VIEW broadcasts.
 * "m4a" and "3gp" record one segment per start or resume, joined at the finish; "wav" appends
 * to one PCM file across pauses, turned into the WAV at the finish.
 */
public class RecordService extends Service {

    /**
     * Ten refreshes per second, which also sets how often amplitudes reach the graph.
     */
    private static final int TICK_MS = 100;
    // NotificationHelper's id, so that its updates replace the foreground notification.
    private static final int NOTIFICATION_ID = 465;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NotificationHelper notificationHelper = new NotificationHelper();
    /**
     * Segment paths in recording order; the index in each name equals its position, so the second
     * one is "_1".
     */
    private final ArrayList<String> segments = new ArrayList<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            sendRefresh(recording ? "update" : "pause");
            handler.postDelayed(this, TICK_MS);
        }
    };

    /**
     * started without recording means paused; neither means idle.
     */
    private boolean started, recording, cancelling;
    /**
     * elapsed sums the finished runs, and resumedAt is the elapsedRealtime of the last start. That
     * clock is unaffected by wall-clock changes.
     */
    private long elapsed, resumedAt;
    private String format, bitrate, sampleRate, audioSource, channels;
    private String name, workPath;
    private WavRecorder wavRecorder;
    private MediaRecording mediaRecording;

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf makes a null action "null", which falls to the default branch.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case "ovh.oft.micrecorder.REC_START":
                startRecording();
                break;
            case "ovh.oft.micrecorder.REC_PAUSE":
                pauseRecording();
                break;
            case "ovh.oft.micrecorder.REC_FINISH":
                finishRecording();
                break;
            case "ovh.oft.micrecorder.REC_CANCELLING":
                setCancelling(true);
                break;
            case "ovh.oft.micrecorder.REC_STOP_CANCELLING":
                setCancelling(false);
                break;
            case "ovh.oft.micrecorder.REC_CANCEL":
                cancelRecording();
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    private void startRecording() {
        // REC_START is ignored while recording; while paused it resumes.
        if (recording) {
            return;
        }
        if (!started) {
            started = true;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Settings are read once per session, so changes apply only from the next recording.
            format = preferences.getString("encoding_format", "3gp");
            // The value must hold "sampleRate;bitrate": the default gives a sample rate of 16000
            // and a bitrate of 23850.
            String[] rates = preferences.getString("encoding_bitrate", "16000;23850").split(";");
            sampleRate = rates[0];
            bitrate = rates[1];
            audioSource = preferences.getString("audio_source", "mic");
            channels = preferences.getString("audio_channels", "mono");
            // Locale.US keeps the digits ASCII, and the time to the second makes each session's
            // name distinct.
            name = "Recording_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            // Working files go under the cache directory; only the finished output is written
            // elsewhere.
            workPath = getCacheDir().getPath() + "/" + name;

            String text = getString(R.string.recording_in_progress);
            notificationHelper.showNotification(this, text, false);
            // Same id as the notification just shown, so startForeground takes over that
            // notification rather than adding a second.
            startForeground(NOTIFICATION_ID, notificationHelper.buildNotification(this, text, false));
            // Posted only here, once per session; end removes it.
            handler.post(tick);
        } else {
            notificationHelper.updateNotification(this, getString(R.string.recording_in_progress), false);
        }

        if (format.equals("wav")) {
            wavRecorder = new WavRecorder(workPath + ".wav", "WAV", audioSource);
            wavRecorder.createRecorder();
            wavRecorder.startRecording();
        } else {
            // The first run writes "…_0.3gp" and the run after a pause "…_1.3gp".
            String segment = workPath + "_" + segments.size() + "." + format;
            segments.add(segment);
            mediaRecording = new MediaRecording(this, segment, format, bitrate, sampleRate, audioSource, channels);
            if (!mediaRecording.start()) {
                // Nothing records: with no earlier segment the recording ends, else its failed
                // segment goes and it stays paused.
                mediaRecording = null;
                // A failure on the first segment leaves nothing to keep, so the session ends as
                // "cancelled".
                if (segments.size() == 1) {
                    end("cancelled");
                } else {
                    new FileUtils().deleteFile(segments.remove(segments.size() - 1));
                    notificationHelper.updateNotification(this, getString(R.string.recording_paused), true);
                    sendRefresh("pause");
                }
                return;
            }
        }
        // Set only once a recorder is running, so a failed start adds no time.
        recording = true;
        resumedAt = SystemClock.elapsedRealtime();
        sendRefresh("update");
    }

    private void pauseRecording() {
        if (!recording) {
            return;
        }
        stopRecorder();
        notificationHelper.updateNotification(this, getString(R.string.recording_paused), true);
        sendRefresh("pause");
    }

    private void stopRecorder() {
        if (recording) {
            // Resumed at 10000 ms and stopped at 25000 ms adds 15000 to elapsed.
            elapsed += SystemClock.elapsedRealtime() - resumedAt;
            recording = false;
        }
        if (wavRecorder != null) {
            wavRecorder.stopRecording();
            wavRecorder = null;
        }
        if (mediaRecording != null) {
            mediaRecording.stop();
            mediaRecording = null;
        }
    }

    private void finishRecording() {
        // Finishing before any start, or after end, does nothing.
        if (!started) {
            return;
        }
        stopRecorder();
        // The path is joined straight to the name, so it must end with a separator.
        String directory = StoragePaths.getRecordingPath(this);
        new File(directory).mkdirs();
        String output = directory + name + "." + format;
        if (format.equals("wav")) {
            new PcmToWavConverter().convert(workPath + ".pcm", output, true);
        } else {
            // Segments are merged in the order they were recorded.
            new AudioMerger().merge(segments.toArray(new String[0]), output);
        }
        // end deletes the segments and the .wav afterwards, so the output must already be written
        // at this point.
        end("finish");
    }

    private void cancelRecording() {
        if (!started) {
            return;
        }
        stopRecorder();
        // Deleted here because end removes only the segments and the .wav path.
        new FileUtils().deleteFile(workPath + ".pcm");
        end("cancelled");
    }

    /**
     * Removes the working files, resets the state and tells the views how the recording ended.
     */
    private void end(String action) {
        FileUtils fileUtils = new FileUtils();
        fileUtils.deleteFiles(segments.toArray(new String[0]));
        fileUtils.deleteFile(workPath + ".wav");
        segments.clear();
        // Stops the refreshes before the final broadcast, so no later "pause" overwrites the end
        // state.
        handler.removeCallbacks(tick);
        started = false;
        cancelling = false;
        elapsed = 0;
        stopForeground(true);
        notificationHelper.cancelNotification();
        // Sent after the reset, so the views see a timer of 0 and no cancel question.
        sendRefresh(action);
        // The next REC_START begins a new session with fresh settings.
        stopSelf();
    }

    private void setCancelling(boolean cancelling) {
        // Without a session there is nothing to cancel, so the question is neither shown nor
        // hidden.
        if (!started) {
            return;
        }
        this.cancelling = cancelling;
        // Explicit broadcast to WidgetProvider, so the widget shows or hides its own cancel
        // question.
        sendBroadcast(new Intent("ovh.oft.micrecorder.REC_WIDGET_QUESTION")
                .setClass(this, WidgetProvider.class)
                .putExtra("type", cancelling ? "show" : "hide"));
        sendRefresh(recording ? "update" : "pause");
    }

    private void sendRefresh(String action) {
        // With elapsed at 15000 and a resume 4000 ms ago, the time is 19000, shown as "00:19".
        long time = elapsed + (recording ? SystemClock.elapsedRealtime() - resumedAt : 0);
        Intent intent = new Intent("ovh.oft.micrecorder.REC_REFRESH_VIEW").setPackage(getPackageName());
        // Sent as a String, while timerTxt carries the formatted form.
        intent.putExtra("timer", String.valueOf(time));
        intent.putExtra("timerTxt", new TimeFormatter().formatDuration(time));
        intent.putExtra("action", action);
        intent.putExtra("cancelling", cancelling);
        intent.putExtra("amplitude", getAmplitude());
        sendBroadcast(intent);
    }

    /**
     * The current level, 0..32767 as VisualizerView draws it.
     */
    private int getAmplitude() {
        // Scales 0..96 onto 0..32767, multiplying first: 48 gives 48*32767/96 = 16383.
        if (wavRecorder != null) {
            // What the recording thread measured, so that no sample is read away from the file.
            return wavRecorder.getLastVolume() * 32767 / 96;
        } else if (mediaRecording != null) {
            return mediaRecording.getMaxAmplitude();
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        // The tick is removed as well, because end may not have run before the service is
        // destroyed.
        handler.removeCallbacks(tick);
        stopRecorder();
        super.onDestroy();
    }
}
