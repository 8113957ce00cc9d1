/*
 * Returns the app's versionName from PackageManager for its own package; if the lookup fails it
 * logs the exception and returns "".
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's version name, as the manifest gives it.
 */
public class VersionInfo {

    public String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            new CrashLogger().logException(e);
            return "";
        }
    }
}
