/*
 * Shares files through the system chooser. Each path becomes a content URI under the
 * "<package>.fileprovider" authority. One file goes as ACTION_SEND and several as
 * ACTION_SEND_MULTIPLE, with read access granted to the receiving app.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/**
 * Hands files to a chooser, as content URIs of the app's FileProvider.
 */
public class FileSharer {

    public void share(Context context, String mimeType, ArrayList<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            // getUriForFile throws IllegalArgumentException for a file outside the directories the
            // provider exposes.
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
        }

        Intent intent;
        // An empty list takes the multiple branch with no streams.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        context.startActivity(Intent.createChooser(intent, null));
    }
}
