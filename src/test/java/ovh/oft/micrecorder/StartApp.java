/*
 * start builds one activity while the local server runs, then walks five screens in a fixed order
 * and calls show after each switch. The server is stopped only after all five succeed, since an
 * exception skips the stop call. show lets queued main-looper work and background threads settle,
 * prints each visible non-empty text in the view tree, then draws the whole window into a PNG
 * file.
 */
package ovh.oft.micrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import example.server.ExampleServer;

/**
 * The README's start command: runs MainActivity in Robolectric, with the server replacement from
 * stubs/, opens each screen as the menu does, prints what it shows and saves a picture of it in
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ExampleServer server = new ExampleServer();
        server.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "record");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_recordings));
        show(activity, "recordings");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        show(activity, "settings");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_our_apps));
        show(activity, "our_apps");
        activity.showContactFragment();
        show(activity, "contact");
        server.stop();
    }

    private void show(MainActivity activity, String name) throws Exception {
        // Background tasks (the server's app list, icons) finish on their own threads.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of idling and sleeping 100 ms give background threads about two
            // seconds; each idle after a sleep runs what they posted to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        print(root);

        // Uses the decor view's laid-out size; a width or height of zero makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The path is relative to the working directory of the test run; mkdirs creates
        // target/screens on first use.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getPath());
    }

    private void print(View view) {
        // Returning here skips the whole subtree, so texts under a GONE or INVISIBLE parent are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
