/*
 * Robolectric test that MainActivity opens on the record screen, titled by showRecordFragment, and
 * that each of three menu items puts the matching screen in the container. Fragment commits run
 * later on the main looper, so current idles it before reading the container.
 */
package ovh.oft.micrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import androidx.fragment.app.Fragment;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnRecordScreenAndMenuReachesEachScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The title set by showRecordFragment must come from R.string.app_name.
        assertEquals("Voice Recorder", activity.getSupportActionBar().getTitle().toString());
        assertTrue(current(activity) instanceof RecordFragment);

        // The menu handler is called directly with a RoboMenuItem that carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recordings));
        assertTrue(current(activity) instanceof RecordingsFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        assertTrue(current(activity) instanceof SettingsFragment);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_our_apps));
        assertTrue(current(activity) instanceof OurAppsFragment);
    }

    private Fragment current(MainActivity activity) {
        // Runs the pending fragment commit, without which the previous screen would still be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
