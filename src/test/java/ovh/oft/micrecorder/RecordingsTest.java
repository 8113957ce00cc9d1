/*
 * Robolectric tests of the recordings list: asking for the storage permission, the rows, playback
 * through PlayService with pause, seek and end, sharing, deleting, renaming and multiple
 * selection. setUp writes four files and registers a duration for each with ShadowMediaPlayer,
 * makes AsyncTasks run inline and clears FileProvider's static cache before building the player
 * service and the main activity. Started services are not run by Robolectric here, so deliver()
 * hands each started intent to the one PlayService. Most steps call idle() so posted UI work and
 * broadcasts are done before the next assertion.
 */
package ovh.oft.micrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private Application app;
    private String directory;
    private MainActivity activity;
    private PlayService player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        directory = StoragePaths.getRecordingPath(app);
        new File(directory).mkdirs();
        // Sizes and durations give known row texts: 3000 bytes is 3000 / 1024 ≈ 2.9 Ko, 2000000
        // bytes is 2000000 / 1048576 ≈ 1.9 Mo, and 3000 ms is 00:03. The .txt file is not audio
        // and must not be listed.
        addRecording("alpha.wav", 3000, 3000);
        addRecording("beta.m4a", 5000, 2000000);
        addRecording("gamma.3gp", 2000, 500);
        addRecording("notes.txt", 0, 10);
        // AsyncTasks run on the calling thread, so durations are known as soon as a list load is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps its roots in a static, which outlives each test's own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The single PlayService that deliver() feeds.
        player = Robolectric.buildService(PlayService.class).create().get();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void listShowsRecordingsAfterTheStoragePermissionIsGiven() {
        activity.showFilesFragment();
        idle();
        // Without the permission the list first asks for it, with request code 785; the grant is
        // then answered as the system would.
        assertEquals(785, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(785, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        ListView list = activity.findViewById(R.id.recordingsListLV);
        // Three rows: the .txt file is left out.
        assertEquals(3, list.getCount());
        assertEquals("alpha.wav", rowText(0, R.id.fileName));
        assertEquals("00:03", rowText(0, R.id.fileDuration));
        assertEquals("2.9 Ko", rowText(0, R.id.fileSize));
        assertFalse(rowText(0, R.id.fileLastModifiedDate).isEmpty());
        assertEquals("beta.m4a", rowText(1, R.id.fileName));
        assertEquals("00:05", rowText(1, R.id.fileDuration));
        assertEquals("1.9 Mo", rowText(1, R.id.fileSize));
        assertEquals("gamma.3gp", rowText(2, R.id.fileName));

        // Leaving the list leaves no receiver behind.
        activity.showRecordFragment();
        idle();
        // sendBroadcast returns false when no receiver matches, which proves the list unregistered
        // its playback receiver.
        assertFalse(LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ovh.oft.micrecorder.PLAY_REFRESH_VIEW")));
    }

    @Test
    public void emptyListShowsTheRecordPrompt() {
        // With the folder emptied, the list shows a prompt whose button leads to the record
        // screen.
        for (File file : new File(directory).listFiles()) {
            file.delete();
        }
        openList();
        assertEquals(app.getString(R.string.recordings_no_files), text(R.id.popup_info_message));
        activity.findViewById(R.id.popup_info_btn).performClick();
        idle();
        assertNotNull(activity.findViewById(R.id.record_btn));
    }

    @Test
    public void tapPlaysTheTappedRowAfterARefreshWithPauseSeekAndEnd() throws Exception {
        openList();
        // Added after the list is shown, so it appears only because of the refresh.
        addRecording("delta.wav", 4000, 100);
        pullToRefresh();
        assertEquals(4, ((ListView) activity.findViewById(R.id.recordingsListLV)).getCount());

        row(2).performClick();
        // The tap starts PlayService with the full path of the tapped file.
        Intent start = deliver();
        assertEquals(directory + "delta.wav", start.getStringExtra("filename"));
        // 1.1 s of looper time shows 00:01, against the 4000 ms duration registered for delta.wav.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("00:01", text(R.id.recording_timer));
        assertEquals("00:04", text(R.id.recording_duration));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_pause).getVisibility());

        activity.findViewById(R.id.btn_pause).performClick();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(3000);
        // Releasing the seek bar at 3000 while paused makes the next play send seek_to 3000 as a
        // Long.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(3000L, deliver().getSerializableExtra("seek_to"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("00:03", text(R.id.recording_timer));

        // 3000 + 500 + 1000 ms passes the 4000 ms end, so the player resets to 00:00 with progress
        // 0 and the play button shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:00", text(R.id.recording_timer));
        assertEquals(0, seekBar.getProgress());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());

        // Touching the seek bar after the end pauses nothing and starts nothing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
    }

    @Test
    public void shareHandsTheSelectedRecordingToAChooser() {
        openList();
        row(1).performClick();
        activity.findViewById(R.id.btn_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/beta.m4a"));
    }

    @Test
    public void deleteAfterARefreshRemovesTheRowUntilTheListIsEmpty() throws Exception {
        openList();
        // The durations of the refresh are worked out after the first delete.
        List<Runnable> durations = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(durations::add);
        pullToRefresh();
        // Deletes the first row three times; after each delete the queued duration work runs, and
        // the row count must still drop by one. The last delete is not counted, since the list
        // gives way to the empty prompt.
        for (int i = 3; i > 0; i--) {
            row(0).performClick();
            activity.findViewById(R.id.btn_delete).performClick();
            answer(DialogInterface.BUTTON_POSITIVE);
            durations.forEach(Runnable::run);
            durations.clear();
            idle();
            if (i > 1) {
                assertEquals(i - 1, ((ListView) activity.findViewById(R.id.recordingsListLV)).getCount());
            }
        }
        assertFalse(new File(directory + "alpha.wav").exists());
        assertFalse(new File(directory + "gamma.3gp").exists());
        assertEquals(app.getString(R.string.recordings_go_to_record), text(R.id.popup_info_btn));
    }

    @Test
    public void renameKeepsTheExtension() {
        openList();
        row(0).performClick();
        // The tap starts playback; rename then pauses it, which shows the play button.
        deliver();
        activity.findViewById(R.id.btn_rename).performClick();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_play).getVisibility());
        EditText input = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Only the base name is typed, and the .wav extension is kept.
        input.setText("interview");
        answer(DialogInterface.BUTTON_POSITIVE);

        assertTrue(new File(directory + "interview.wav").exists());
        assertFalse(new File(directory + "alpha.wav").exists());
        assertEquals("interview.wav", rowText(0, R.id.fileName));
    }

    @Test
    public void longPressSelectsSeveralRowsThatShareAndDeleteActOn() {
        openList();
        // After the first long press the row is in multi-select, where rename is hidden.
        row(0).performLongClick();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rename).getVisibility());
        row(2).performLongClick();
        idle();

        // Sharing two selected rows sends one ACTION_SEND_MULTIPLE with two uris, and delete
        // removes both, leaving beta.m4a.
        activity.findViewById(R.id.btn_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());

        activity.findViewById(R.id.btn_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, ((ListView) activity.findViewById(R.id.recordingsListLV)).getCount());
        assertEquals("beta.m4a", rowText(0, R.id.fileName));
        assertFalse(new File(directory + "alpha.wav").exists());
        assertTrue(new File(directory + "beta.m4a").exists());
    }

    private void addRecording(String name, int durationMs, int size) throws IOException {
        String path = directory + name;
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The content is zero bytes; only its size matters for the row.
            out.write(new byte[size]);
        }
        // Registered both as a plain path and as a Uri, so the duration is found whichever form
        // the code under test opens.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(path)), info);
    }

    private void openList() {
        // Grants the permission first, so the list opens without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.showFilesFragment();
        idle();
    }

    /**
     * What a pull gesture ends in; its spinner animation does not run under Robolectric.
     */
    private void pullToRefresh() throws ReflectiveOperationException {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set by hand so the assertion below shows that the refresh itself turned the spinner off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());
    }

    private void answer(int button) {
        // Idles first so the dialog has been shown before its button is pressed.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private EditText findEditText(View view) {
        // Depth-first search of the view tree; returns the first EditText found, or null if there
        // is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Hands the player service the intents started for it, as the system does; returns the last.
     */
    private Intent deliver() {
        Intent intent;
        Intent last = null;
        idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            player.onStartCommand(intent, 0, 1);
            last = intent;
        }
        idle();
        return last;
    }

    private View row(int position) {
        idle();
        ListView list = activity.findViewById(R.id.recordingsListLV);
        // A ListView only holds views for visible rows, so the position is made relative to the
        // first visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String rowText(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
