/*
 * Gives the folder path for recordings, inside the app's own external files directory.
 */
package ovh.oft.micrecorder;

import android.content.Context;
import android.os.Environment;

import ovh.oft.micrecorder.libs.CrashLogger;

public class StoragePaths {

    static private final String defaultDirectory = Environment.getExternalStorageDirectory().getPath() + "/VoiceRecorder/";

    StoragePaths() {
        // prevent instantiation -- only static use
    }

    public static String getRecordingPath(Context context) {
        // Stays null if the lookup throws, such as when getExternalFilesDir returns null because
        // storage is unavailable.
        String result = null;
        try {
            result = context.getExternalFilesDir(null).getPath() + "/VoiceRecorder/";
        }
        catch(Exception e){
            new CrashLogger().logException(e);
        }

        return result;
    }
}
