/*
 * Single-activity shell that swaps screens as fragments in one container. onCreate builds a
 * BillingManager and shows the record screen only on a fresh start. The menu and the public show
 * methods then go through showFragment, which replaces whatever the container holds. The
 * BillingManager is the one piece of shared state: its preference listener is registered in
 * onResume and removed in onPause, and startRemoveAds hands purchase clicks to it. A granted
 * storage permission request opens the recordings screen.
 */
package ovh.oft.micrecorder;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import ovh.oft.micrecorder.libs.BillingManager;

/**
 * Hosts the screens in one container: it opens on the record screen, and its menu reaches the
 * recordings, the settings and our apps.
 */
public class MainActivity extends AppCompatActivity implements RecordingsFragment.FragmentListener,
        OurAppsFragment.OurAppsListener, ContactFragment.ContactFragmentListener {

    /**
     * Package-visible, so a caller in the package can issue the request with the same code that
     * onRequestPermissionsResult checks.
     */
    static final int STORAGE_PERMISSION_REQUEST = 785;

    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        billingManager = new BillingManager(this);

        // After a recreate the fragment manager restores the screen that was shown.
        if (savedInstanceState == null) {
            showRecordFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the listener only runs while the activity is
        // in the foreground.
        billingManager.registerPrefListener(this);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so it mirrors the order used in onResume.
        billingManager.unregisterPrefListener(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_recordings) {
            showFilesFragment();
        } else if (id == R.id.menu_settings) {
            showFragment(new SettingsFragment());
        } else if (id == R.id.menu_our_apps) {
            showFragment(new OurAppsFragment());
        } else {
            // Unknown ids go to the superclass so its own items still work; the handled ones
            // return true to consume the event.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays can be empty when the request is interrupted, so the length is checked
        // before grantResults[0] is read.
        if (requestCode == STORAGE_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFilesFragment();
        }
    }

    public void showRecordFragment() {
        // Only the record screen resets the title here; the other show methods leave it as it is.
        getSupportActionBar().setTitle(R.string.app_name);
        showFragment(new RecordFragment());
    }

    public void showFilesFragment() {
        showFragment(new RecordingsFragment());
    }

    public void showContactFragment() {
        showFragment(new ContactFragment());
    }

    public void startRemoveAds() {
        billingManager.onPurchaseClick();
    }

    /**
     * No addToBackStack, so Back leaves the activity rather than returning to the previous screen.
     * commit runs the replacement later on the main looper, not at once.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }
}
