/*
 * Robolectric tests of the our-apps and contact screens against a local ExampleServer. setUp
 * starts the server, makes AsyncTask run inline, builds MainActivity and keeps the active
 * NetworkInfo so setConnected can remove and restore it. Each step goes through the menu or a
 * click and then idles the main looper, so posted work and fragment transactions finish before
 * asserting. Stopping the server stands for a server that is down.
 */
package ovh.oft.micrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;

import example.server.ExampleServer;

@RunWith(RobolectricTestRunner.class)
public class OurAppsTest {
    private ExampleServer server;
    private MainActivity activity;
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        server = new ExampleServer();
        server.start();
        // A Runnable::run executor runs AsyncTask work on the calling thread, so server replies
        // are handled before the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured while the network is connected, so setConnected(true) can put it back.
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        // Stopped after every test, including those that already stopped it.
        server.stop();
    }

    @Test
    public void ourAppsShowsTheServerAppsAndATapOpensTheStorePage() throws InterruptedException {
        openOurApps();
        RecyclerView apps = activity.findViewById(R.id.ourAppsRV);
        // The test expects three apps, with "Alarm clock" at row 1.
        assertEquals(3, apps.getAdapter().getItemCount());
        assertEquals("Alarm clock", ((TextView) apps.getChildAt(1).findViewById(R.id.appName)).getText().toString());
        ImageView icon = apps.getChildAt(1).findViewById(R.id.appIcon);
        // The icon arrives after the list, so the loop polls up to 100 times 50 ms, about 5
        // seconds, idling each time.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);

        // Tapping the row must start a VIEW intent with that app's market URI.
        apps.getChildAt(1).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=example.apps.alarm", store.getDataString());
    }

    @Test
    public void ourAppsShowsNoInternetOfflineOrWithTheServerDown() {
        // Offline is detected before any server call, so the message appears without the server.
        setConnected(false);
        openOurApps();
        assertEquals(activity.getString(R.string.no_internet_message), screenText());

        // A stopped server while online yields the same message as being offline.
        setConnected(true);
        server.stop();
        openOurApps();
        assertEquals(activity.getString(R.string.no_internet_message), screenText());
    }

    @Test
    public void contactChecksEachFieldAndNetworkInOrder() {
        openContact();
        setConnected(false);
        send("Ann", "ann@example.org", "Hello");
        assertEquals(activity.getString(R.string.no_internet_message), text(R.id.contactSendPB));

        setConnected(true);
        send("", "ann@example.org", "Hello");
        assertEquals(activity.getString(R.string.contact_send_name_empty), text(R.id.contactSendPB));
        // A mail without '@' fails the format check.
        send("Ann", "ann-at-example", "Hello");
        assertEquals(activity.getString(R.string.contact_send_mail_format), text(R.id.contactSendPB));
        send("Ann", "ann@example.org", "");
        assertEquals(activity.getString(R.string.contact_send_message_empty), text(R.id.contactSendPB));
        // Nothing was sent by any of the rejected forms.
        assertTrue(server.getMessages().isEmpty());
    }

    @Test
    public void contactSendsTheFormOrSaysItCouldNot() {
        openContact();
        // With the server up, this form is received and stored as the first message.
        send("Ann", "ann@example.org", "Please add a timer.");
        Map<String, String> received = server.getMessages().get(0);
        assertEquals("Ann", received.get("name"));
        assertEquals("ann@example.org", received.get("mail"));
        assertEquals("Please add a timer.", received.get("message"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contactSentSuccess).getVisibility());
        assertEquals(activity.getString(R.string.contact_send_success), text(R.id.contactSentSuccess));
        // After a success the name and the message are cleared.
        assertEquals("", text(R.id.contact_name));
        assertEquals("", text(R.id.contact_message));

        // With the server gone, the same form must report a problem and hide the success text.
        server.stop();
        send("Ann", "ann@example.org", "Again");
        assertEquals(activity.getString(R.string.contact_send_problem), text(R.id.contactSendPB));
        assertEquals(View.GONE, activity.findViewById(R.id.contactSentSuccess).getVisibility());

        // Leaving the screen before the answer comes crashes nothing.
        activity.findViewById(R.id.contact_send).performClick();
        // The click queues a send, and the screen is replaced before idle, so the reply arrives
        // for a fragment no longer shown. The test passes by not throwing.
        activity.showRecordFragment();
        activity.getSupportFragmentManager().executePendingTransactions();
        idle();
    }

    private void openOurApps() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_our_apps));
        idle();
    }

    private void openContact() {
        openOurApps();
        // The contact screen is reached from our-apps through idea_btn.
        activity.findViewById(R.id.idea_btn).performClick();
        idle();
    }

    private void send(String name, String mail, String message) {
        ((EditText) activity.findViewById(R.id.contact_name)).setText(name);
        ((EditText) activity.findViewById(R.id.contact_mail)).setText(mail);
        ((EditText) activity.findViewById(R.id.contact_message)).setText(message);
        activity.findViewById(R.id.contact_send).performClick();
        idle();
    }

    private void setConnected(boolean connected) {
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? network : null);
    }

    private String screenText() {
        // Expects the fragment's root view to be the TextView that holds the no-internet message.
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return ((TextView) screen).getText().toString();
    }

    private String text(int id) {
        View view = activity.findViewById(id);
        // Views that are not TextViews yield "" instead of failing on a cast.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private void idle() {
        // Runs everything posted to the main looper, including pending fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
