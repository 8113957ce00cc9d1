/*
 * Applies a confirmed rename. It builds the new path from the recording directory, the typed name
 * and the recording's existing extension, and renames the file. It then updates the selected map,
 * puts it back into its row in the shared list and redraws the adapter.
 */
package ovh.oft.micrecorder;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;

import ovh.oft.micrecorder.libs.FileUtils;

class RenameConfirmListener implements android.content.DialogInterface.OnClickListener {
    final RenameClickListener clickListener;
    final EditText nameInput;

    RenameConfirmListener(RenameClickListener clickListener, EditText nameInput) {
        this.clickListener = clickListener;
        this.nameInput = nameInput;
    }

    public void onClick(android.content.DialogInterface dialog, int which) {

        // get paths
        String oldPath = clickListener.fragment.selectedRecording.get("path");
        String newFilenameNoExtension = nameInput.getText().toString();
        String newFilename = newFilenameNoExtension + "." + clickListener.fragment.selectedRecording.get("extension");
        // The directory string is joined with no separator added, so it must already end with one.
        // For example, input "memo" with extension "m4a" gives the directory followed by memo.m4a.
        String newPath = clickListener.storagePaths.getRecordingPath(clickListener.fragment.getContext()) + newFilename;
        // do renaming
        new FileUtils().renameFile(oldPath, newPath);

        // update selectedRecording
        ArrayList<HashMap<String, String>> recordings = clickListener.fragment.recordings;
        for (int i = 0; i < recordings.size(); i++) {
            // Rows are matched by the old path. Once the map's path is updated, the same map no
            // longer matches, and its row is replaced with selectedRecording.
            if (recordings.get(i).get("path").equals(oldPath)) {
                clickListener.fragment.selectedRecording.put("name", newFilename);
                clickListener.fragment.selectedRecording.put("name_no_extension", newFilenameNoExtension);
                clickListener.fragment.selectedRecording.put("path", newPath);
                // recordings array needs this update too
                recordings.remove(i);
                recordings.add(i, clickListener.fragment.selectedRecording);
            }
        }
        // adapter is set whenever the list layout that holds the rename button exists.
        clickListener.fragment.adapter.notifyDataSetChanged();
    }
}
