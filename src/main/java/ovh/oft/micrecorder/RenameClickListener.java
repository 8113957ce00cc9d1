package ovh.oft.micrecorder;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Opens a dialog to edit the selected recording's base name; the extension is kept.
 */
class RenameClickListener implements View.OnClickListener {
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
        // No selection means no dialog.
        if (fragment.selectedRecording != null) {
            androidx.appcompat.app.d_2.a_2 alertDialog = new androidx.appcompat.app.d_2.a_2(fragment.getContext());
            alertDialog.d(true);
            alertDialog.q(fragment.getString(R.string.recordings_rename_file));

            final EditText input = new EditText(fragment.getContext());
            input.setText(fragment.selectedRecording.get("name_no_extension"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            input.setLayoutParams(lp);
            alertDialog.r(input);

            alertDialog.m(R.string.ok, new RenameConfirmListener(this, input));

            alertDialog.j(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            alertDialog.s();
        }
    }
}
