/*
 * Lists the recorded audio files found in the recording directory, with a player bar and share,
 * delete and rename buttons, and drives playback by sending intents to PlayService. loadRecordings
 * fills the shared recordings list of maps, blanks their durations and starts DurationTask, which
 * fills them in off the main thread and then notifies the adapter. Selection lives both in each
 * map's "selected" value and in selectedRecording, which sendServiceAction reads to name the file
 * to play. PlayService reports progress back through local broadcasts that RefreshReceiver turns
 * into button, timer and seek bar updates. The receiver is registered from onCreateView and
 * onResume and let go in onPause and onDetach.
 */
package ovh.oft.micrecorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ovh.oft.micrecorder.libs.BillingManager;
import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.FileSharer;
import ovh.oft.micrecorder.libs.FileUtils;
import ovh.oft.micrecorder.libs.NativeAdLoader;
import ovh.oft.micrecorder.libs.TimeFormatter;
import ovh.oft.micrecorder.recordings.RecordingsAdapter;

/**
 * View for recordings list, player and options
 */
@SuppressWarnings({"ConstantConditions", "unused"})
public class RecordingsFragment extends Fragment {

    // Shared with the adapter and the rename listener; loadRecordings refills it in place once it
    // exists.
    ArrayList<HashMap<String, String>> recordings;
    // The recording the player acts on. selectRecording sets it, and loadRecordings sets it back
    // to null when it refills an existing list. While it is null, sendServiceAction sends nothing.
    HashMap<String, String> selectedRecording = null;
    // Created only in refreshAdapter, which runs only when the list was not empty at view
    // creation; onListUpdated and RenameConfirmListener call it without a null check.
    RecordingsAdapter adapter;
    RefreshReceiver refreshReceiver;

    // Last playing flag reported by PlayService; the seek bar listener reads it to decide whether
    // a drag must pause playback first.
    private boolean playing = false;
    private View rootView;
    private ListView recordingsList;
    private String directory;
    // Position sent as seek_to with every service action, in the same units as the seek bar.
    // Broadcasts and seek bar drops set it, and resetPlayer puts it back to 0.
    private Long seekPosition;
    private RelativeLayout buttonContainer;
    private ImageView playButton, pauseButton;
    private SeekBar seekBar;
    private TextView durationText, timerText;
    private FloatingActionButton deleteButton, shareButton, renameButton;
    private Intent playIntent;
    // Kept only so that onAttach can require the host activity to implement FragmentListener.
    private FragmentListener listener;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Load Google Play Native Ad View (list bottom)
     * Ad ID defined in xml and strings.xml
     */
    private void loadAd() {
        new NativeAdLoader(getContext(), rootView, getString(R.string.admob_app_id))
                .loadAd(R.id.adViewNativeContainer, R.layout.admob_native_advanced,
                        getString(R.string.admob_ad_id_mic_native));
    }

    /**
     * Plays and pauses service
     */
    private void togglePlayPause() {
        // One action serves both pause and resume; the playing flag here changes only when
        // PlayService broadcasts back.
        sendServiceAction("ovh.oft.micrecorder.PLAY_PAUSE");
    }

    // Marker interface with no methods; onAttach requires the host context to implement it.
    public interface FragmentListener {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement FragmentListener fails at attach time, before any view is
        // built.
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_recordings, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem recordButton = menu.findItem(R.id.menu_record);
        // Returning false leaves the click unconsumed, so normal menu handling still runs after
        // the switch to the record screen.
        recordButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                ((MainActivity) getActivity()).showRecordFragment();
                return false;
            }
        });
    }

    // The receiver registered before is let go first, so only one is ever registered.
    private void registerReceiver() {
        unregisterReceiver();
        refreshReceiver = new RefreshReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ovh.oft.micrecorder.PLAY_REFRESH_VIEW");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);
    }

    /**
     * When service is playing, sending current play status
     */
    public class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // update play progress
            // switch icons, show duration and timer
            try {
                // Broadcasts that arrive while the fragment is detached or hidden are dropped, so
                // no view is touched then.
                if (intent != null && isAdded() && isVisible()) {
                    // An update is applied only when timerTxt is present and not null. The long
                    // timer and duration go to the seek bar as ints: timer 5000 with duration
                    // 60000 sets progress 5000 of max 60000.
                    if (intent.getAction().equals("ovh.oft.micrecorder.PLAY_REFRESH_VIEW") && intent.hasExtra("action") && intent.getStringExtra("action").equals("update") && intent.hasExtra("timerTxt") && intent.getStringExtra("timerTxt") != null) {
                        seekPosition = intent.getLongExtra("timer", 0);
                        playing = intent.getBooleanExtra("playing", false);

                        updateProgress(playing, intent.getStringExtra("timerTxt"), (int) intent.getLongExtra("timer", 0), intent.getStringExtra("durationTxt"), (int) intent.getLongExtra("duration", 0));
                    } else if (intent.getAction().equals("ovh.oft.micrecorder.PLAY_REFRESH_VIEW") && intent.hasExtra("action") && intent.getStringExtra("action").equals("finish")) {
                        // A finish action means playback ended, so the player bar goes back to its
                        // stopped state at zero.
                        resetPlayer();
                    }
                }
            } catch (Exception e) {
                // Any exception, such as one from a broadcast with no action string, is logged
                // here instead of escaping onReceive.
                new CrashLogger().logMessage("RecordingsReceiver Exception");
                (new CrashLogger()).logException(e);
            }
        }
    }

    private void showFilesList() {
        try {
            ((MainActivity) getActivity()).showFilesFragment();
        } catch (Exception e) {
            new CrashLogger().logMessage("RecordingsFrag showFilesList Exception");
            (new CrashLogger()).logException(e);
        }
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MainActivity.STORAGE_PERMISSION_REQUEST);
    }

    // Puts the player bar back to stopped at zero. seekPosition goes to 0 as well, so the next
    // PLAY_START begins at the start of the file.
    private void resetPlayer() {
        try {
            seekPosition = 0L;
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
            seekBar.setProgress(0);
            timerText.setText("00:00");
        } catch (Exception e) {
            new CrashLogger().logMessage("RecordingsFrag resetPlayer Exception");
            (new CrashLogger()).logException(e);
        }
    }

    //  Update Swipe Adapter with new data, shows FilesFragment when no files
    private void refreshAdapter() {

        recordingsList.invalidate();
        // A new adapter is built on every call over the same shared list object, and this fragment
        // is passed to it.
        adapter = new RecordingsAdapter(getContext(), recordings, R.layout.list_recordings, this);
        recordingsList.setAdapter(adapter);

        // With an empty list, the activity switches to its files screen.
        if (recordings.size() == 0) {
            showFilesList();
        }
    }

    public void hidePlayerBar() {
        buttonContainer.setVisibility(View.GONE);
    }

    public void hideRenameButton() {
        // Hides it the same way as hideActionButtons does.
        renameButton.hide();
    }

    private void startPlayback() {
        // Playback starts only when a recording is selected and its file still exists on disk.
        // Otherwise the player bar is reset and the service is not asked to play.
        if (selectedRecording != null && new File(selectedRecording.get("path")).exists()) {
            sendServiceAction("ovh.oft.micrecorder.PLAY_START");
        } else {
            resetPlayer();
        }
    }

    // Package-visible because RenameClickListener calls it before it opens the rename dialog.
    final void stopPlayback() {
        sendServiceAction("ovh.oft.micrecorder.PLAY_STOP");
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    // Playing hides the play button as INVISIBLE, which keeps its layout space, while stopped
    // hides the pause button as GONE. The max is set before the progress so that SeekBar does not
    // clamp the new progress to an older, smaller max.
    private void updateProgress(boolean isPlaying, String timerTxt, int timer, String durationTxt, int duration) {
        if (isPlaying) {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.VISIBLE);
        } else {
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        timerText.setText(timerTxt);
        durationText.setText(durationTxt);
        seekBar.setMax(duration);
        seekBar.setProgress(timer);
    }

    public void clearSelection() {
        // update view for all recordings, no selection
        HashMap<String, String> listItem;
        // Every map must hold a "selected" value, or equals throws. Only the map values change;
        // the list keeps its size and order.
        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).get("selected").equals("true")) {
                listItem = recordings.get(i);
                listItem.put("selected", "false");
                recordings.set(i, listItem);
            }
        }
    }

    // Example: with row 0 selected, markSelected(2) sets row 2 to true and row 0 to false, so one
    // row stays selected. A position outside the list clears every row. selectedRecording is not
    // changed here.
    public void markSelected(int position) {
        // mark only the given position as selected
        HashMap<String, String> listItem;
        for (int i = 0; i < recordings.size(); i++) {
            if (i == position) {
                listItem = recordings.get(i);
                listItem.put("selected", "true");
                recordings.set(i, listItem);
            } else if (recordings.get(i).get("selected").equals("true")) {
                listItem = recordings.get(i);
                listItem.put("selected", "false");
                recordings.set(i, listItem);
            }
        }
    }

    /**
     * Get recordings list, reset player display, start playing when play button clicked
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);

        // The directory is read once for each view creation, and every later loadRecordings call
        // uses it.
        StoragePaths storagePaths = new StoragePaths();
        directory = storagePaths.getRecordingPath(getContext());

        // Without storage permission, only the permission request is made. No layout is inflated
        // in that case, and rootView is returned as it already stands.
        if (!hasStoragePermission()) {
            requestStoragePermission();
        } else {
            // show already recorded files
            // inflate view, set click listeners on play and pause buttons
            try {
                getActivity().setTitle(getString(R.string.menu_recordings));
                ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_recordings));
            } catch (Exception e) {
                new CrashLogger().logMessage("RecordingsFrag onCreateView Exception");
                (new CrashLogger()).logException(e);
            }

            // Loading must come before the size check below, which picks between the list layout
            // and the empty-state layout.
            loadRecordings();
            registerReceiver();

            if (recordings.size() > 0) {

                rootView = inflater.inflate(R.layout.fragment_recordings, container, false);
                recordingsList = rootView.findViewById(R.id.recordingsListLV);

                // time and duration text views
                seekBar = rootView.findViewById(R.id.seekbar);
                timerText = rootView.findViewById(R.id.recording_timer);
                durationText = rootView.findViewById(R.id.recording_duration);
                playButton = rootView.findViewById(R.id.btn_play);
                pauseButton = rootView.findViewById(R.id.btn_pause);
                buttonContainer = rootView.findViewById(R.id.btn_container);
                shareButton = rootView.findViewById(R.id.btn_share);
                deleteButton = rootView.findViewById(R.id.btn_delete);
                renameButton = rootView.findViewById(R.id.btn_rename);
                swipeRefresh = rootView.findViewById(R.id.swiperefresh);

                // progress is kept between callbacks so that onStopTrackingTouch knows where the
                // thumb was dropped.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    int progress = 0;

                    public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                        progress = progressValue;
                        // Runs for service updates as well as for drags, so the timer text follows
                        // the bar either way.
                        timerText.setText(new TimeFormatter().formatTime(progress));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // pause playback while the user drags the seekbar
                        if (playing) {
                            togglePlayPause();
                        }
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // The drop point is only stored here; it reaches PlayService as seek_to
                        // with the next action, such as pressing play.
                        seekPosition = (long) progress;
                        timerText.setText(new TimeFormatter().formatTime(progress));
                    }
                });


                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPlayback();
                    }
                });

                pauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        togglePlayPause();
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<String> filesPaths = new ArrayList<>();

                        // if file has checked true, we add it to share list
                        for (HashMap<String, String> recording : recordings) {
                            if (recording.get("selected").equals("true")) {
                                filesPaths.add(recording.get("path"));
                            }
                        }

                        // The list is empty when no row is selected; FileSharer receives it as it
                        // is.
                        new FileSharer().share(getContext(), "audio/*", filesPaths);
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete all checked files and refresh list. If the list gets empty, the files list is shown
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                        builder.setMessage(R.string.delete_confirmation);

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Walks backwards so that each remove shifts only rows already
                                // visited. With rows 1 and 2 selected in a list of 4, row 2 is
                                // removed first, and index 1 still holds the original row 1 when
                                // it is checked.
                                for (int i = recordings.size() - 1; i >= 0; i--) {
                                    if (recordings.get(i).get("selected").equals("true")) {
                                        new FileUtils().deleteFile(recordings.get(i).get("path"));
                                        recordings.remove(i);
                                    }
                                }
                                // onListUpdated switches to the files screen if the deletes left
                                // the list empty.
                                onListUpdated();
                                hideActionButtons();
                            }
                        });
                        builder.setNegativeButton(android.R.string.no, null);
                        builder.show();
                    }
                });

                // The rename flow runs in RenameClickListener and RenameConfirmListener, which
                // read selectedRecording, recordings and adapter straight from this fragment.
                renameButton.setOnClickListener(new RenameClickListener(this, storagePaths));

                // pull to refresh listener
                swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // loadRecordings refills the list, clears selectedRecording and restarts
                        // duration loading. onListUpdated then redraws the list, or leaves for the
                        // files screen if it is empty.
                        loadRecordings();
                        onListUpdated();
                        // Stops the pull-to-refresh spinner; only the durations are still loading
                        // after this point.
                        swipeRefresh.setRefreshing(false);
                    }
                });

                refreshAdapter();

                // check if ads removed and load ad to list bottom
                BillingManager billingManager = new BillingManager(getContext());
                // The ad container is shown and loaded only when BillingManager reports that ads
                // were not removed.
                if (!billingManager.isAdRemoved()) {
                    rootView.findViewById(R.id.adViewNativeContainer).setVisibility(View.VISIBLE);
                    loadAd();
                } else {
                    rootView.findViewById(R.id.adViewNativeContainer).setVisibility(View.GONE);
                }

            } else {
                // Empty state: a message with a button that leads to the record screen. None of
                // the player view fields are bound in this branch.
                rootView = inflater.inflate(R.layout.popup_info, container, false);

                // new UI for user to add more records
                TextView textToShow = rootView.findViewById(R.id.popup_info_message);
                textToShow.setText(getString(R.string.recordings_no_files));

                TextView btn = rootView.findViewById(R.id.popup_info_btn);
                btn.setText(getString(R.string.recordings_go_to_record));

                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            ((MainActivity) getActivity()).showRecordFragment();
                        } catch (Exception e) {
                            new CrashLogger().logMessage("RecordingsFrag onCreateView goRecord Exception");
                            (new CrashLogger()).logException(e);
                        }
                    }
                });

                btn.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    // Needs the list layout: in the empty-state layout these button fields were never assigned.
    public void hideActionButtons() {
        deleteButton.hide();
        renameButton.hide();
        shareButton.hide();

        buttonContainer.setVisibility(View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Let go here as well as in onPause.
        unregisterReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume; registerReceiver drops any earlier receiver first.
        registerReceiver();
    }

    /**
     * Gets recordings files list from directory
     */
    private void loadRecordings() {
        // Only files with one of these extensions are listed from the directory, and FileUtils
        // does the matching.
        List<String> extensions = new ArrayList<>();
        extensions.add("wav");
        extensions.add("3gp");
        extensions.add("m4a");
        extensions.add("mp4");

        ArrayList<HashMap<String, String>> newFiles = new FileUtils().listFiles(directory, false, true, extensions);
        // Refilled in place rather than replaced, because the adapter and the rename listener hold
        // this same list object.
        if (recordings != null) {
            recordings.clear();
            recordings.addAll(newFiles);
            selectedRecording = null; // reset selected item on list change
        } else {
            recordings = newFiles;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Order matters: durations are blanked before DurationTask starts, because the task fills
        // only maps whose duration is the empty string.
        resetDurations();
        new DurationTask().execute();
    }

    private void resetDurations() {
        // Edits the maps in place, so the adapter keeps showing the same list.
        for (int i = 0; i < recordings.size(); i++) {
            HashMap<String, String> newItem = recordings.get(i);
            newItem.put("duration_long", "");
            newItem.put("duration", "");
        }
    }

    // Sets both duration fields on the given map and returns the same map. Example: a 65000 ms
    // file stores "65000" plus its formatted text. A zero result or a failed read stores "0" and
    // "00:00", which DurationTask does not pick up again because the duration is no longer empty.
    private HashMap<String, String> fillDuration(HashMap<String, String> recording) {
        try {
            long duration = getFileDuration(recording.get("path"));
            if (duration > 0) {
                recording.put("duration_long", String.valueOf(duration));
                recording.put("duration", new TimeFormatter().formatDuration(duration));
            } else {
                recording.put("duration_long", "0");
                recording.put("duration", "00:00");
            }
        } catch (Exception e) {
            recording.put("duration_long", "0");
            recording.put("duration", "00:00");
        }
        return recording;
    }

    /**
     * Check if the app has permission to write to device storage
     */
    private boolean hasStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext().getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get file duration in milliseconds using file path
     */
    private long getFileDuration(String path) {
        int duration = 0;
        try {
            // MediaPlayer.create returns null when the file cannot be opened. The exception that
            // follows is caught, and 0 is returned.
            MediaPlayer mp = MediaPlayer.create(getContext(), Uri.parse(path));
            duration = mp.getDuration();
            // Released right after the read, because each probe creates a full player.
            mp.release();
        } catch (Exception e) {
            new CrashLogger().logMessage("RecordingsFrag getFileDuration Exception");
            new CrashLogger().logException(e);
        }

        return duration;
    }

    /**
     * When user clicks a recording from the list, reset player and set player properties for current selected recording
     */
    public void selectRecording(int position) {
        // The service's playback of the previous file is stopped, and the bar reset, before the
        // new selection is set up.
        stopPlayback();
        resetPlayer();
        try {
            // save selected recording
            selectedRecording = recordings.get(position);

            int recordingDuration = 0;

            // Until DurationTask reaches this row, its duration_long is empty. The bar then gets
            // max 0 and no duration text until the row is selected again.
            if (selectedRecording.get("duration") == null || selectedRecording.get("duration_long") == null || selectedRecording.get("duration_long").equals("")) {
                durationText.setText("");
            } else {
                // duration_long holds milliseconds as text. A value that does not parse as an int
                // throws, and the catch below logs it.
                recordingDuration = Integer.valueOf(selectedRecording.get("duration_long"));
                durationText.setText(selectedRecording.get("duration"));
            }

            seekBar.setMax(recordingDuration);
            seekBar.setProgress(0);

            // check if we need to select recording in list
            selectedRecording.put("selected", "true");
        } catch (Exception e) {
            new CrashLogger().logException(e);
        }
    }

    /**
     * When user taps a recording: it becomes the selected one and plays
     */
    public void playRecording(int position) {
        // markSelected changes only the row flags. startPlayback then sends PLAY_START for
        // selectedRecording, which selectRecording sets.
        markSelected(position);
        startPlayback();
    }

    /**
     * After recording list changes, we need to notify that data changed to update ListView
     */
    public void onListUpdated() {
        // Needs adapter to exist, which holds only after the list layout was built.
        adapter.notifyDataSetChanged();

        if (recordings.size() == 0) {
            hideActionButtons();
            showFilesList();
        }
    }

    void sendServiceAction(String action) {
        // send action to player service
        if (selectedRecording != null) {
            try {
                playIntent = new Intent(action);
                // The file path and the current seek state travel as extras. seek_to_total is the
                // seek bar max, which selectRecording set from the recording's duration.
                playIntent.putExtra("filename", (selectedRecording != null) ? selectedRecording.get("path") : "");
                playIntent.putExtra("filenameNoExtension", selectedRecording.get("path"));
                playIntent.putExtra("seek_to", seekPosition);
                playIntent.putExtra("seek_to_total", seekBar.getMax());
                // Explicit intent to PlayService; each action is a separate startService call.
                playIntent.setClass(getContext(), PlayService.class);
                getContext().startService(playIntent);
            } catch (Exception e) {
                new CrashLogger().logMessage("PlayFrag serviceInterface Exception");
                new CrashLogger().logException(e);
            }
        }
    }


    public void showPlayerBar() {
        // show the bar with the action buttons

        buttonContainer.setVisibility(View.VISIBLE);
        shareButton.show();
        renameButton.show();
        deleteButton.show();
    }

    /**
     * Calculates file durations in background
     */
    private class DurationTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
        /**
         * A separate list holding the same map objects as recordings, so that clearing or
         * shortening the shown list does not disturb the background loop.
         */
        private final ArrayList<HashMap<String, String>> newFileList = new ArrayList<>();

        protected void onPreExecute() {
            super.onPreExecute();
            // Copied on the main thread, where the list is changed.
            newFileList.addAll(recordings);
        }

        /**
         * Runs off the main thread on the copy, filling in the durations of the maps it holds.
         */
        protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
            try {
                // Only maps with an empty duration, as resetDurations leaves them, are read. Maps
                // with no duration key are skipped.
                for (int i = newFileList.size() - 1; i >= 0; i--) {
                    HashMap<String, String> item = newFileList.get(i);
                    if (item.get("duration") != null && item.get("duration").equals("")) {
                        item = fillDuration(item);
                        newFileList.set(i, item);
                    }
                }
            } catch (Exception e) {
                new CrashLogger().logMessage("RecordingsFrag Duration doInBackground Exception");
                (new CrashLogger()).logException(e);
            }

            return newFileList;
        }

        protected void onPostExecute(ArrayList<HashMap<String, String>> newList) {
            super.onPostExecute(newList);

            // The maps that the list holds got their durations, so the adapter is told; entries
            // deleted meanwhile stay out.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
