/*
 * Robolectric tests for the settings screen, the ad removal purchase and the native ad, each
 * driving MainActivity through its options menu handler. setUp gives every test a started activity
 * with storage permission and one empty recording on disk. Purchases come from the stubbed
 * BillingClient: restartWith records one, stores the ads flag and builds a new activity so that
 * start-up code sees both. Helpers idle the main looper after each action, because work posted to
 * it, such as fragment transactions, runs only when the looper is idled.
 */
package ovh.oft.micrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    /**
     * Replaced by restartWith, so helpers read the activity from it on each call rather than
     * keeping an old one.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Must come before the activity is built below; a grant made later would only arrive after
        // it has started.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File directory = new File(StoragePaths.getRecordingPath(app));
        // mkdirs must run first, because createNewFile throws IOException when the parent
        // directory does not exist.
        directory.mkdirs();
        new File(directory, "memo.wav").createNewFile();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void formatSwitchesTheBitrateChoicesAndVersionShows() {
        SettingsFragment settings = openSettings();
        ListPreference format = settings.findPreference("encoding_format");
        ListPreference bitrate = settings.findPreference("encoding_bitrate");

        // idle runs the work the value change queued before the bitrate list is checked.
        format.setValue("m4a");
        idle();
        assertArrayEquals(app.getResources().getStringArray(R.array.settings_encoding_bitrate_m4a_value), bitrate.getEntryValues());
        assertEquals("44100;128000", bitrate.getValue());
        format.setValue("3gp");
        idle();
        assertArrayEquals(app.getResources().getStringArray(R.array.settings_encoding_bitrate_3gp_value), bitrate.getEntryValues());
        // Read straight from SharedPreferences, so the reset must be stored and not only shown by
        // the preference.
        assertEquals("16000;23850", PreferenceManager.getDefaultSharedPreferences(app).getString("encoding_bitrate", ""));
        // A hand-made choice must survive reopening the screen, so the new fragment has to read it
        // back from storage.
        bitrate.setValue("16000;6600");
        settings = openSettings();
        assertEquals("16000;6600", ((ListPreference) settings.findPreference("encoding_bitrate")).getValue());
        assertEquals("16000;6600", PreferenceManager.getDefaultSharedPreferences(app).getString("encoding_bitrate", ""));

        // Checks the fixed rows too: the version summary, and a personalised ads box that stays
        // enabled when no purchase was made.
        assertEquals("1.0", settings.findPreference("app_version").getSummary());
        assertTrue(((CheckBoxPreference) settings.findPreference("showPersonalizedAds")).isEnabled());
    }

    @Test
    public void removeAdsRunsThePurchaseFlowAndAdsStayWhenUnpaid() {
        // The stub ends a purchase flow for an unrecorded product with USER_CANCELED, so the flag
        // stays false and the ad frame stays visible.
        clickRemoveAds(openSettings());
        assertFalse(adsRemoved());
        assertEquals(View.VISIBLE, adFrame().getVisibility());
    }

    @Test
    public void aPurchaseMadeBeforeTheStartRemovesAdsAndIsAcknowledgedAndSettingsKeepsItsTitleAfterARecreate() {
        // Purchased but unacknowledged, and recorded before start: start-up must find it, set the
        // flag and acknowledge it, while the stored flag begins false.
        Purchase purchase = new Purchase("micrecorder.ad_removal", Purchase.PurchaseState.PURCHASED, false);
        restartWith(purchase, false);

        assertTrue(adsRemoved());
        assertTrue(purchase.isAcknowledged());
        assertEquals(View.GONE, adFrame().getVisibility());

        openSettings();
        // Recreating while settings is shown must restore the settings title, not the title of
        // another screen.
        controller.recreate();
        idle();
        assertEquals(app.getString(R.string.menu_settings), controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aPendingPurchaseAtStartGivesTheAdsBack() {
        // A pending purchase with the flag stored true: start-up is expected to clear the flag
        // because the product is not paid yet.
        restartWith(new Purchase("micrecorder.ad_removal", Purchase.PurchaseState.PENDING, false), true);

        assertFalse(adsRemoved());
        assertEquals(View.VISIBLE, adFrame().getVisibility());
    }

    @Test
    public void recordingsListShowsTheNativeAdInItsFrame() {
        // The stub AdLoader serves one ad with only a headline and a call to action, so the icon
        // view is expected to be hidden.
        ViewGroup frame = adFrame();
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getChildCount());
        assertEquals("Sample ad", ((TextView) frame.findViewById(R.id.ad_headline)).getText().toString());
        assertEquals("Open", ((TextView) frame.findViewById(R.id.ad_call_to_action)).getText().toString());
        assertEquals(View.GONE, frame.findViewById(R.id.ad_app_icon).getVisibility());
    }

    /**
     * The old activity is destroyed first so it does not run beside the new one, and commit stores
     * the flag synchronously before the new activity reads it.
     */
    private void restartWith(Purchase purchase, boolean adsRemovedStored) {
        controller.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_remove_ads_key), adsRemovedStored).commit();
        BillingClient.recordPurchase(app, purchase);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Picks the menu item as a tap would, then idles so the fragment transaction runs; the cast
     * throws if another fragment holds the container.
     */
    private SettingsFragment openSettings() {
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        idle();
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private void clickRemoveAds(SettingsFragment settings) {
        Preference removeAds = settings.findPreference("removeAds");
        // Calls the listener directly instead of dispatching a view click, which is enough to
        // start the flow.
        removeAds.getOnPreferenceClickListener().onPreferenceClick(removeAds);
        idle();
    }

    private boolean adsRemoved() {
        // Defaults to false when the key was never written.
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_remove_ads_key), false);
    }

    private ViewGroup adFrame() {
        // Switches to the recordings screen first, because the container is looked up among the
        // activity's current views; the result is null when it is absent.
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_recordings));
        idle();
        return controller.get().findViewById(R.id.adViewNativeContainer);
    }

    private void idle() {
        // Runs each task queued on the main looper, including tasks those tasks post for now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
