/*
 * Logs a Firebase Analytics event under the given name with an empty parameter bundle, getting the
 * analytics instance from the supplied context on each call.
 */
package ovh.oft.micrecorder.libs;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    public void logEvent(Context context, String event) {

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);

        Bundle logBundle = new Bundle();

        analytics.logEvent(event, logBundle);

    }

}
