/*
 * Handles the rename button. It stops playback and, when a recording is selected, shows a
 * cancelable dialog whose EditText is prefilled with the name without extension. OK passes the
 * typed text to RenameConfirmListener, while Cancel or tapping outside only dismisses the dialog.
 */
package ovh.oft.micrecorder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

class RenameClickListener implements View.OnClickListener {
    /**
     * Package-visible so that RenameConfirmListener can reach the fragment and the storage paths
     * through this listener.
     */
    final RecordingsFragment fragment;
    final StoragePaths storagePaths;

    RenameClickListener(RecordingsFragment fragment, StoragePaths storagePaths) {
        this.fragment = fragment;
        this.storagePaths = storagePaths;
    }

    @Override
    public void onClick(View v) {
        // rename selected recording file
        fragment.stopPlayback();
        // With no selection, the click only stops playback and no dialog appears.
        if (fragment.selectedRecording != null) {
            androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(fragment.getContext());
            alertDialog.setCancelable(true);
            alertDialog.setTitle(fragment.getString(R.string.recordings_rename_file));

            final EditText input = new EditText(fragment.getContext());
            input.setText(fragment.selectedRecording.get("name_no_extension"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            input.setLayoutParams(lp);
            alertDialog.setView(input);

            alertDialog.setPositiveButton(R.string.ok, new RenameConfirmListener(this, input));

            alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }
}
