/*
 * Plays one recording file through a single MediaPlayer field. startPlayback releases any previous
 * player, then prepares, seeks and starts a new one and begins a 200 ms tick on the main looper.
 * Each tick broadcasts the position, duration and playing flag locally. PLAY_PAUSE toggles between
 * pause and resume. PLAY_STOP and natural completion both go through finishPlayback, which
 * releases the player and broadcasts "finish". The tick is removed whenever the player is
 * released, because sendUpdate reads the player without a null check.
 */
package ovh.oft.micrecorder;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.TimeFormatter;

/**
 * Plays one recording at a time for the recordings screen: PLAY_START (from "seek_to" when
 * given), PLAY_PAUSE (pause or resume) and PLAY_STOP; reports progress while playing, and the
 * end ("finish"), with PLAY_REFRESH_VIEW.
 */
public class PlayService extends Service {

    /**
     * Five progress broadcasts per second while playing.
     */
    private static final int TICK_MS = 200;

    /**
     * Main-looper handler, so ticks run on the same thread as onStartCommand and never interleave
     * with a release.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            sendUpdate();
            handler.postDelayed(this, TICK_MS);
        }
    };

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return new PlayBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a null action into "null", so a missing intent or action matches no
        // branch and does nothing.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals("ovh.oft.micrecorder.PLAY_START")) {
            // Read untyped so that an absent extra can be told apart from zero; when present it
            // must be a Long, as the cast requires.
            Object seekTo = intent.getExtras().get("seek_to");
            startPlayback(intent.getStringExtra("filename"), seekTo == null ? 0 : (Long) seekTo);
        } else if (action.equals("ovh.oft.micrecorder.PLAY_PAUSE") && player != null) {
            // No updates while paused, so that they do not undo a seek made meanwhile.
            handler.removeCallbacks(tick);
            // When the player is paused, isPlaying is false, so the same action resumes it and
            // reposts the tick removed just above.
            if (player.isPlaying()) {
                player.pause();
                sendUpdate();
            } else {
                player.start();
                handler.post(tick);
            }
        } else if (action.equals("ovh.oft.micrecorder.PLAY_STOP") && player != null) {
            finishPlayback();
        }
        return START_NOT_STICKY;
    }

    private void startPlayback(String filename, long seekTo) {
        // Releases any current player first, so starting a second file never leaves two playing.
        stopPlayback();
        try {
            player = new MediaPlayer();
            player.setDataSource(filename);
            // prepare is synchronous and throws for an unreadable file; that exception lands in
            // the catch below.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    finishPlayback();
                }
            });
            // The position is in milliseconds, so a value of 90000 starts at 1:30.
            if (seekTo > 0) {
                player.seekTo((int) seekTo);
            }
            player.start();
            handler.post(tick);
        } catch (Exception e) {
            new CrashLogger().logMessage("PlayService startPlayback Exception");
            new CrashLogger().logException(e);
            // Releases the half-built player after a failure, so the next action sees no player.
            stopPlayback();
        }
    }

    /**
     * Ends the playback and tells the screen, which puts its controls back to the stopped state.
     */
    private void finishPlayback() {
        stopPlayback();
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("ovh.oft.micrecorder.PLAY_REFRESH_VIEW").putExtra("action", "finish"));
    }

    private void stopPlayback() {
        // The tick is removed before the player is nulled, since a tick left pending would
        // dereference null in sendUpdate.
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendUpdate() {
        TimeFormatter formatter = new TimeFormatter();
        // Both values are milliseconds; the formatter turns 83500 into "01:23".
        long timer = player.getCurrentPosition();
        long duration = player.getDuration();
        Intent intent = new Intent("ovh.oft.micrecorder.PLAY_REFRESH_VIEW");
        intent.putExtra("action", "update");
        intent.putExtra("timer", timer);
        intent.putExtra("duration", duration);
        intent.putExtra("timerTxt", formatter.formatDuration(timer));
        intent.putExtra("durationTxt", formatter.formatDuration(duration));
        intent.putExtra("playing", player.isPlaying());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Releases the player and stops the tick if the service is torn down mid-playback.
        stopPlayback();
        super.onDestroy();
    }
}
