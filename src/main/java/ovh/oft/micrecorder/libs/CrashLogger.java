/*
 * Sends diagnostics to the shared Firebase Crashlytics instance: logException adds the exception's
 * message as a log line and then records the exception, while logMessage adds a log line only.
 */
package ovh.oft.micrecorder.libs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashLogger {
    public void logException(Throwable ex) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Send message
        crashlytics.log(ex.getMessage());

        // Send exception
        crashlytics.recordException(ex);
    }

    public void logMessage(String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
    }
}
