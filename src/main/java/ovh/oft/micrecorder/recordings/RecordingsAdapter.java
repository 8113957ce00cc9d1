/*
 * Adapts a list of recording maps to list rows showing name, modification time, duration and size,
 * and turns taps and long presses into selection and playback calls on a RecordingsFragment. Each
 * map's "selected" string, "true" or "false", marks a row, and selected rows get a grey
 * background. A long press turns selection mode on. While it is on, taps toggle rows, and when a
 * tap leaves at most one row selected the adapter leaves selection mode and either plays a
 * recording or clears the selection. Outside selection mode a tap plays the recording directly,
 * and every tap or long press ends by calling onListUpdated.
 */
package ovh.oft.micrecorder.recordings;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ovh.oft.micrecorder.R;
import ovh.oft.micrecorder.RecordingsFragment;
import ovh.oft.micrecorder.libs.CrashLogger;

public class RecordingsAdapter extends ArrayAdapter {

    /**
     * Click paths call equals on each map's "selected" value directly, so every map must hold one.
     */
    private ArrayList<HashMap<String, String>> recordings;

    private RecordingsFragment controller;

    private int itemLayout;

    private LayoutInflater inflater;

    /**
     * Lives on the adapter, so it is shared by all rows; a long press sets it, and a tap that
     * leaves one or no rows selected clears it.
     */
    private boolean selectionMode;

    public RecordingsAdapter(Context context, ArrayList<HashMap<String, String>> recordings, int resource, RecordingsFragment ctrl) {
        super(context, resource, recordings);

        this.recordings = recordings;
        controller = ctrl;
        itemLayout = resource;

        inflater = LayoutInflater.from(context);

    }

    /**
     * Cached in the row's tag so that recycled rows skip their findViewById lookups.
     */
    static class ViewHolder {
        TextView nameView;
        TextView lastModifiedView;
        TextView durationView;
        TextView sizeView;
        RelativeLayout container;
    }

    private int countSelected() {

        int numberOfSelectedRecordings = 0;

        for (int i = 0; i < recordings.size(); i++) {
            if (recordings.get(i).get("selected").equals("true")) {
                numberOfSelectedRecordings++;
            }
        }

        return numberOfSelectedRecordings;
    }

    /**
     * Returns the first selected index other than position, or -1 when position is the only
     * selected row or none is selected.
     */
    private int findOtherSelected(int position) {

        int i = 0;

        while (i < recordings.size()) {
            if (recordings.get(i).get("selected").equals("true")) {
                if (i != position) {
                    return i;
                }
            }
            i++;
        }

        return -1;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Holder pattern
        final ViewHolder holder;

        // Get recording from list
        HashMap<String, String> recording = recordings.get(position);

        final String name = recording.get("name");
        String lastModifiedDatetime = recording.get("last_modified_datetime");
        String duration = recording.get("duration");
        String size = recording.get("size");

        // Inflate a new view, or reuse the holder of a recycled one
        if (convertView == null) {

            convertView = inflater.inflate(itemLayout, parent, false);

            holder = new ViewHolder();

            holder.container = convertView.findViewById(R.id.appContainer);
            holder.nameView = convertView.findViewById(R.id.fileName);
            holder.lastModifiedView = convertView.findViewById(R.id.fileLastModifiedDate);
            holder.durationView = convertView.findViewById(R.id.fileDuration);
            holder.sizeView = convertView.findViewById(R.id.fileSize);

            // Cache the view holder pattern in the view using tags
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Set item content in holder
        holder.nameView.setText(name);
        holder.lastModifiedView.setText(lastModifiedDatetime);
        holder.durationView.setText(duration);
        holder.sizeView.setText(size);

        // A missing value is treated as unselected here.
        if (recording.get("selected") != null) {
            if (recording.get("selected").equals("true")) {
                holder.container.setBackgroundColor(Color.parseColor("#E1E2E1"));
            } else {
                holder.container.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            holder.container.setBackgroundColor(Color.TRANSPARENT);
        }

        // Listeners are set again on each getView, so a recycled row acts on the position it now
        // shows.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectionMode) {

                    HashMap<String, String> recording = recordings.get(position);

                    if (recording.get("selected").equals("false")) {
                        recording.put("selected", "true");
                    } else {
                        recording.put("selected", "false");
                    }

                    recordings.set(position, recording);

                    // With A and B selected, tapping B leaves one selected; with only A selected,
                    // tapping A leaves zero. Two or more selected keeps selection mode on.
                    if (countSelected() == 1) {

                        try {

                            int otherPosition = findOtherSelected(position);

                            // A found index means the tapped row was just deselected and one other
                            // remains, so that one is played; -1 means the tapped row itself is
                            // the only selection, so the selection is cleared.
                            if (otherPosition > -1) {
                                controller.showPlayerBar();
                                controller.selectRecording(otherPosition);
                                controller.playRecording(otherPosition);
                            } else {
                                // Reset batch buttons
                                controller.hideActionButtons();
                                // Reset selection
                                controller.clearSelection();
                            }

                        } catch (Exception e) {
                            new CrashLogger().logMessage("RecordingsAdapter 1 nbRecordingsSelected Exception");
                            new CrashLogger().logException(e);
                        }

                        // Turn off selection mode
                        selectionMode = false;

                    } else if (countSelected() == 0) {

                        // Zero selected means the tapped row was the last selection and was just
                        // deselected, so it is played instead.
                        try {
                            controller.showPlayerBar();
                            controller.selectRecording(position);
                            controller.playRecording(position);
                        } catch (Exception e) {
                            new CrashLogger().logMessage("RecordingsAdapter 0 nbRecordingsSelected Exception");
                            new CrashLogger().logException(e);
                        }

                        // Turn off selection mode
                        selectionMode = false;

                    }

                } else {
                    controller.showPlayerBar();
                    controller.selectRecording(position);
                    controller.playRecording(position);
                }

                controller.onListUpdated();

            }
        });

        holder.container.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                try {

                    controller.showPlayerBar();
                    controller.hidePlayerBar();
                    controller.hideRenameButton();

                } catch (Exception e) {
                    new CrashLogger().logMessage("RecordingsAdapter LongCLick Exception");
                    new CrashLogger().logException(e);
                }

                controller.selectRecording(position);

                // Only the long press that starts selection mode plays the recording; later long
                // presses only select.
                if (!selectionMode) {
                    controller.playRecording(position);
                }

                selectionMode = true;

                controller.onListUpdated();

                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;

            }

        });

        return convertView;

    }
}
