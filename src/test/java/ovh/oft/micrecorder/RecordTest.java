/*
 * Robolectric tests that drive recording from the main screen, the home-screen widget and direct
 * service commands, then check the written file, the cache, notifications, broadcasts and widget
 * views. Two shadows stand in for the device: one writes a sample m4a when a recorder stops, and
 * one hides removed widgets and applies partial widget updates. The static fields are shared by
 * the test thread, the shadows and the fake microphone source, which is read on the recorder's own
 * thread; setUp resets most of them because statics outlive each test instance. Started services
 * are not run by Robolectric here, so every action that starts RecordService must be followed by
 * deliver(), which feeds the intents to the single service built in setUp.
 */
package ovh.oft.micrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordTest.SampleMediaRecorder.class, RecordTest.WidgetHost.class})
public class RecordTest {
    // The recorder shadow alternates these files on each stop, so a two-segment m4a recording is
    // segment1 followed by segment2.
    private static final String[] SAMPLES = {"src/test/resources/audio/segment1.m4a", "src/test/resources/audio/segment2.m4a"};
    // Bytes the microphone still has to give, and bytes given so far (each byte is its index).
    private static final AtomicInteger toFeed = new AtomicInteger();
    private static final AtomicInteger fed = new AtomicInteger();
    // How long a read that gives bytes takes, in ms.
    private static volatile int readTime;
    // Counts stops and picks the next sample: 0 gives segment1, 1 gives segment2, 2 gives segment1
    // again. setUp does not reset it, so the m4a tests set it to 0 themselves.
    private static int segmentsRecorded;
    // When true, starting a recorder throws as a busy microphone would; setUp sets it back to
    // false.
    private static boolean microphoneInUse;

    private Application app;
    // The one RecordService that every delivered intent reaches, so its state carries across all
    // actions of a test.
    private RecordService service;
    // Built only by startScreen; tests that send service commands directly leave it null.
    private MainActivity activity;

    /**
     * The device's MediaRecorder, which writes one of the sample m4a files where it was told to.
     */
    @Implements(MediaRecorder.class)
    public static class SampleMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            // Throws before super.start so the shadow never records a started state for the failed
            // attempt.
            if (microphoneInUse) {
                throw new IllegalStateException("microphone in use");
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            super.stop();
            try {
                // Runs after super.stop and writes into the output path that the code under test
                // configured. The post-increment means the first stop after segmentsRecorded is
                // set to 0 writes SAMPLES[0]. REPLACE_EXISTING overwrites any file already at that
                // path.
                Files.copy(new File(SAMPLES[segmentsRecorded++ % 2]).toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                // stop() cannot declare IOException, so the failure is rethrown unchecked and
                // fails the test.
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The home screen's widget host, which also applies partial updates to the widget's views.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        // Widgets that the user took away.
        static final Set<Integer> removed = new HashSet<>();

        @Implementation
        protected int[] getAppWidgetIds(ComponentName provider) {
            // Drops ids in removed, so after a deletion the provider only finds the widgets still
            // on the home screen.
            return Arrays.stream(super.getAppWidgetIds(provider)).filter(id -> !removed.contains(id)).toArray();
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
            for (int id : appWidgetIds) {
                // Applies the changes onto the view already inflated for each id, so a View taken
                // once from getViewFor keeps showing later partial updates.
                views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so no test here hits a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(RecordService.class).create().get();
        toFeed.set(0);
        fed.set(0);
        readTime = 0;
        microphoneInUse = false;
        WidgetHost.removed.clear();
        // As in a new process, no widget receiver is registered yet.
        WidgetProvider.receiver = null;
        // The fake microphone gives min(size, toFeed) bytes per read, each the low byte of the
        // running counter fed, so byte n of everything recorded equals (byte) n; feeding 300 then
        // reading gives bytes 0..299, the last being (byte) 299 = 43. toFeed drops before the read
        // sleeps, so a test waiting for toFeed to reach 0 acts while that read is still in
        // progress. An empty read sleeps 2 ms so the recorder's loop does not spin.
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                int count = Math.min(size, toFeed.get());
                for (int i = 0; i < count; i++) {
                    data[offset + i] = (byte) fed.getAndIncrement();
                }
                toFeed.addAndGet(-count);
                sleep(count == 0 ? 2 : readTime);
                return count;
            }

            // Short reads take their samples from the same microphone.
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Takes twice as many bytes and packs them little-endian, so bytes 0 and 1 become
                // the short 0x0100 = 256.
                byte[] bytes = new byte[size * 2];
                int count = readInByteArray(bytes, 0, bytes.length, isBlocking) / 2;
                ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data, offset, count);
                return count;
            }
        });
    }

    @Test
    public void recordPauseResumeFinishGivesOneWavThatTheListShows() throws Exception {
        // Sets the wav format before the screen is built, then records through the real buttons.
        startScreen("wav");
        feed(10000);
        click(R.id.record_btn);
        // Waits in real time for the recorder thread to write all 10000 fed bytes to the .pcm file
        // in the cache.
        awaitPcm(10000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_btn).getVisibility());
        assertEquals(1, notifications().size());
        // Advances the main looper clock by 1.5 s; the timer shows whole seconds, so 00:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("00:01", text(R.id.record_timer));
        // The latest broadcast is the UI refresh, and its amplitude is non-zero because the fed
        // bytes are not silence.
        assertTrue(lastRefresh().getIntExtra("amplitude", 0) > 0);

        click(R.id.pause_btn);
        assertEquals("Resume", text(R.id.record_btn));
        feed(6000);
        click(R.id.record_btn);
        // After resuming, the same .pcm file grows from 10000 to 16000 bytes rather than a second
        // file being started.
        awaitPcm(16000);
        click(R.id.finish_btn);

        File[] files = new File(StoragePaths.getRecordingPath(app)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header plus the 16000 data bytes.
        assertEquals(44 + 16000, wav.limit());
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data,
        // 16036.
        assertEquals(36 + 16000, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        // Format 1 is PCM, mono (next line), at 44100 Hz.
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        // Byte rate is 44100 samples × 1 channel × 2 bytes = 88200.
        assertEquals(88200, wav.getInt(28));
        assertEquals(16, wav.getShort(34));
        assertEquals("data", new String(wav.array(), 36, 4, "US-ASCII"));
        assertEquals(16000, wav.getInt(40));
        // Every data byte equals its index, so the pause and resume neither lost, repeated nor
        // reordered any audio.
        for (int i = 0; i < 16000; i++) {
            assertEquals((byte) i, wav.get(44 + i));
        }
        // Finishing removes the intermediate .pcm file from the cache.
        assertEquals(0, app.getCacheDir().list().length);
        assertEquals("Record", text(R.id.record_btn));
        assertEquals(0, notifications().size());

        // Opens the recordings list from the menu to check the new file shows as one row.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recordings));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.recordingsListLV);
        assertEquals(1, list.getCount());
    }

    @Test
    public void finishDuringAReadKeepsTheBytesOfThatRead() throws Exception {
        startScreen("wav");
        feed(4000);
        click(R.id.record_btn);
        awaitPcm(4000);
        // From here each read that gives bytes takes 300 ms.
        readTime = 300;
        feed(1000);
        // Waits until the microphone has handed over the last 1000 bytes, which happens before
        // that read's 300 ms sleep, so finish is pressed during the read.
        while (toFeed.get() > 0) {
            sleep(1);
        }
        click(R.id.finish_btn);

        File[] files = new File(StoragePaths.getRecordingPath(app)).listFiles();
        // 4000 + 1000 data bytes plus the 44-byte header: the bytes of the read in progress at
        // finish are kept.
        assertEquals(44 + 5000, files[0].length());
    }

    @Test
    public void cancelAsksThenNoGoesOnAndYesDiscards() throws Exception {
        startScreen("wav");
        feed(4000);
        click(R.id.record_btn);
        awaitPcm(4000);

        click(R.id.cancel_btn);
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        deliver();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_btn).getVisibility());

        click(R.id.cancel_btn);
        question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deliver();
        assertFalse(question.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_btn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause_btn).getVisibility());
        String[] recordings = new File(StoragePaths.getRecordingPath(app)).list();
        // The recordings folder may not exist at all, in which case list() returns null.
        assertTrue(recordings == null || recordings.length == 0);
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void widgetButtonsDriveTheServiceAndFollowItsBroadcasts() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Two widgets are created so that updates can be checked on both and one can later be
        // removed.
        int first = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Taken once; the WidgetHost shadow applies later partial updates onto this same view
        // object.
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.widget_record).performClick();
        deliver();
        // 2.1 s of looper time shows as 00:02, and the other widget shows its timer as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.VISIBLE, widgets.getViewFor(first).findViewById(R.id.timer).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.timer).getVisibility());
        assertEquals("00:02", ((TextView) widget.findViewById(R.id.timer)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_record).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_pause).getVisibility());

        // Cancel swaps the recorder controls for the confirmation popup inside the widget; No
        // swaps them back.
        widget.findViewById(R.id.widget_cancel).performClick();
        deliver();
        assertEquals(View.VISIBLE, widget.findViewById(R.id.cancel_popup).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.recorder).getVisibility());
        widget.findViewById(R.id.no_btn).performClick();
        deliver();
        assertEquals(View.GONE, widget.findViewById(R.id.cancel_popup).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.recorder).getVisibility());

        // The user takes the first widget away, and the host tells its provider.
        WidgetHost.removed.add(first);
        widgets.getAppWidgetProviderFor(first).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        // Finishing after the first widget is gone must still reset the remaining widget to its
        // Record state.
        widget.findViewById(R.id.widget_finish).performClick();
        deliver();
        assertEquals(View.GONE, widget.findViewById(R.id.timer).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_record).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_finish).getVisibility());
    }

    @Test
    public void m4aSegmentsAreJoinedAtFinishAndRemoved() throws Exception {
        // Sends the actions straight to the service, without a screen: START then PAUSE stops the
        // recorder once (segment1), and START then FINISH stops it again (segment2).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("encoding_format", "m4a").commit();
        segmentsRecorded = 0;
        for (String action : new String[]{"REC_START", "REC_PAUSE", "REC_START", "REC_FINISH"}) {
            service.onStartCommand(new Intent("ovh.oft.micrecorder." + action), 0, 1);
        }

        File[] files = new File(StoragePaths.getRecordingPath(app)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".m4a"));
        // The joined file has as many samples as both segments together, and the segment files are
        // gone from the cache.
        int expected = samples(SAMPLES[0]) + samples(SAMPLES[1]);
        assertEquals(expected, samples(files[0].getPath()));
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void aMicrophoneInUseEndsAFirstSegmentAndPausesALaterOne() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("encoding_format", "m4a").commit();
        segmentsRecorded = 0;
        // A busy microphone on the first start ends the recording: the last broadcast says
        // cancelled and no notification is left.
        microphoneInUse = true;
        service.onStartCommand(new Intent("ovh.oft.micrecorder.REC_START"), 0, 1);
        assertEquals("cancelled", lastRefresh().getStringExtra("action"));
        assertEquals(0, notifications().size());

        microphoneInUse = false;
        service.onStartCommand(new Intent("ovh.oft.micrecorder.REC_START"), 0, 1);
        service.onStartCommand(new Intent("ovh.oft.micrecorder.REC_PAUSE"), 0, 1);
        // A busy microphone on resume leaves the recording paused, so finishing keeps only the
        // first segment.
        microphoneInUse = true;
        service.onStartCommand(new Intent("ovh.oft.micrecorder.REC_START"), 0, 1);
        assertEquals("pause", lastRefresh().getStringExtra("action"));
        service.onStartCommand(new Intent("ovh.oft.micrecorder.REC_FINISH"), 0, 1);
        File[] files = new File(StoragePaths.getRecordingPath(app)).listFiles();
        assertEquals(samples(SAMPLES[0]), samples(files[0].getPath()));
    }

    @Test
    public void actionsWithoutARecordingChangeNothing() {
        // None of these actions may send a broadcast, create the recordings folder or post a
        // notification when nothing is recording.
        for (String action : new String[]{"REC_PAUSE", "REC_CANCELLING", "REC_FINISH", "REC_CANCEL"}) {
            service.onStartCommand(new Intent("ovh.oft.micrecorder." + action), 0, 1);
        }
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertFalse(new File(StoragePaths.getRecordingPath(app)).exists());
        assertEquals(0, notifications().size());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent lastRefresh() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast; this throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    // Counts the samples of the first track, which compares audio length without decoding it.
    private int samples(String path) throws IOException {
        Movie movie = MovieCreator.build(path);
        return movie.getTracks().get(0).getSamples().size();
    }

    private void startScreen(String format) {
        // commit() writes synchronously, so the setting is stored before the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("encoding_format", format).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Every click is followed by deliver so that any service start it causes reaches
    // RecordService.
    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Hands the service the actions started for it, as the system does.
     */
    private void deliver() {
        Intent intent;
        // Idles first so posted work that starts the service runs; the loop then also handles
        // starts made during delivery, and the last idle lets the resulting broadcasts reach the
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void feed(int bytes) {
        toFeed.set(bytes);
    }

    private void awaitPcm(long length) {
        // Polls up to 500 × 10 ms, about 5 s of real time, since the recorder writes from its own
        // thread and not on the looper; it needs exactly one .pcm file of the exact length.
        for (int i = 0; i < 500; i++) {
            File[] pcm = app.getCacheDir().listFiles((dir, name) -> name.endsWith(".pcm"));
            if (pcm.length == 1 && pcm[0].length() == length) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("the recorder did not write " + length + " bytes");
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
