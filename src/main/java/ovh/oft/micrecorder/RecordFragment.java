/*
 * Record screen whose buttons send REC_* actions as startService intents to RecordService. Its
 * display is driven entirely by the REC_REFRESH_VIEW broadcasts that come back: onRefresh sets the
 * timer text, the button visibility, the amplitude graph and the cancel dialog from each one. The
 * receiver is registered only between onResume and onPause, so broadcasts sent while the screen is
 * hidden are lost, and the next one brings the display up to date. The record button checks
 * RECORD_AUDIO first and, if it is missing, requests it and sends REC_START from the permission
 * callback once granted.
 */
package ovh.oft.micrecorder;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ovh.oft.micrecorder.libs.VisualizerView;

/**
 * Record screen: its buttons send REC_* actions to RecordService, and it follows the service's
 * REC_REFRESH_VIEW broadcasts (timer, state, amplitude, cancel question).
 */
public class RecordFragment extends Fragment {

    /**
     * Request code for the microphone permission, distinct from MainActivity's storage code 785.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 786;
    // Enough amplitudes to fill a wide screen; older ones are dropped.
    private static final int MAX_SAMPLES = 1000;

    /**
     * Level history, newest last. RecordService refreshes every 100 ms while recording, so
     * MAX_SAMPLES = 1000 keeps about the last 100 seconds.
     */
    private final ArrayList<Integer> amplitudes = new ArrayList<>();
    /**
     * Kept in a field so the same instance is registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh(intent);
        }
    };

    private TextView timerText;
    private VisualizerView visualizer;
    private Button recordButton, pauseButton, finishButton, cancelButton;
    private AlertDialog cancelDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        timerText = rootView.findViewById(R.id.record_timer);
        visualizer = rootView.findViewById(R.id.visualizer);
        recordButton = rootView.findViewById(R.id.record_btn);
        pauseButton = rootView.findViewById(R.id.pause_btn);
        finishButton = rootView.findViewById(R.id.finish_btn);
        cancelButton = rootView.findViewById(R.id.cancel_btn);

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    sendAction("ovh.oft.micrecorder.REC_START");
                } else {
                    // The fragment's own requestPermissions routes the answer to this fragment's
                    // onRequestPermissionsResult below.
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_PERMISSION_REQUEST);
                }
            }
        });
        setActionOnClick(pauseButton, "ovh.oft.micrecorder.REC_PAUSE");
        setActionOnClick(finishButton, "ovh.oft.micrecorder.REC_FINISH");
        // Cancel does not discard anything directly: the service sets its cancelling flag and
        // echoes it back, and that echo opens the confirmation dialog.
        setActionOnClick(cancelButton, "ovh.oft.micrecorder.REC_CANCELLING");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // RecordService sends these with setPackage, so only receivers in this app get them.
        requireContext().registerReceiver(refreshReceiver, new IntentFilter("ovh.oft.micrecorder.REC_REFRESH_VIEW"));
    }

    @Override
    public void onPause() {
        requireContext().unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denied or interrupted request sends nothing, and the screen stays as it was.
        if (requestCode == AUDIO_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sendAction("ovh.oft.micrecorder.REC_START");
        }
    }

    private void setActionOnClick(Button button, final String action) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(action);
            }
        });
    }

    private void sendAction(String action) {
        // Every button goes through startService; the service ignores actions that do not fit its
        // state, such as a pause while not recording.
        requireContext().startService(new Intent(requireContext(), RecordService.class).setAction(action));
    }

    private void onRefresh(Intent intent) {
        // The service sends "update" while recording, "pause" while paused, and "finish" or
        // "cancelled" once the recording has ended.
        String action = intent.getStringExtra("action");
        timerText.setText(intent.getStringExtra("timerTxt"));

        // For "pause", active is true and recording is false, so the record button shows resume
        // with finish and cancel beside it. For "finish", both are false and only a plain record
        // button remains.
        boolean active = "update".equals(action) || "pause".equals(action);
        boolean recording = "update".equals(action);
        recordButton.setText(active ? R.string.resume : R.string.record);
        recordButton.setVisibility(recording ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(recording ? View.VISIBLE : View.GONE);
        finishButton.setVisibility(active ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(active ? View.VISIBLE : View.GONE);

        if (recording) {
            amplitudes.add(intent.getIntExtra("amplitude", 0));
            // On the 1001st sample the oldest is dropped, bringing the list back to 1000.
            if (amplitudes.size() > MAX_SAMPLES) {
                amplitudes.remove(0);
            }
            // Copied into a fresh array on each refresh, because setSamples takes an int array.
            int[] samples = new int[amplitudes.size()];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = amplitudes.get(i);
            }
            visualizer.setSamples(samples, samples.length - 1);
        } else if (!active) {
            amplitudes.clear();
            visualizer.reset();
        }

        // Every broadcast carries the flag, so any one with it false, including the end states,
        // closes an open dialog.
        if (intent.getBooleanExtra("cancelling", false)) {
            askCancel();
        } else if (cancelDialog != null) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    private void askCancel() {
        // Ticks repeat the flag ten times a second; this guard keeps the dialog from being
        // stacked.
        if (cancelDialog != null) {
            return;
        }
        // The dialog is not cancelable, so one of the two answers must be chosen. cancelDialog
        // stays set until a broadcast without the flag clears it, including the "cancelled"
        // broadcast that follows a yes.
        cancelDialog = new AlertDialog.Builder(requireContext())
                .setMessage(R.string.cancel_confirmation)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAction("ovh.oft.micrecorder.REC_CANCEL");
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendAction("ovh.oft.micrecorder.REC_STOP_CANCELLING");
                    }
                })
                .show();
    }
}
