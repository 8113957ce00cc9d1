/*
 * Shows the app's preference screen and keeps the encoding bitrate choices matched to the chosen
 * encoding format. When the format changes, onSharedPreferenceChanged swaps the bitrate list's
 * entries and resets the stored bitrate to that format's default. It listens only between onResume
 * and onPause, and onCreate also calls it once directly. Click handlers pass the remove-ads choice
 * to MainActivity and keep the personalized-ads checkbox enabled.
 */
package ovh.oft.micrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.VersionInfo;

/**
 * shows settings view, encodingBitrate list depends on selected encoding format
 */
public class SettingsFragment extends androidx.preference.PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;

    /**
     * The screen's preferences are added in onCreate instead of here.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //noinspection deprecation
            addPreferencesFromResource(R.xml.preferences);
        } catch (Exception e) {
            new CrashLogger().logMessage("Settings addPref Exception");
            (new CrashLogger()).logException(e);
        }

        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Run once for the current format so the bitrate choices match it when the screen opens;
        // the bitrate saved before is then put back.
        String savedBitrate = preferences.getString("encoding_bitrate", null);
        onSharedPreferenceChanged(preferences, "encoding_format");
        // Example: with format m4a and a saved bitrate other than its default, the call above
        // stores "44100;128000", and setValue then puts the saved value back. With no saved
        // bitrate, the format default stays.
        if (savedBitrate != null) {
            ((ListPreference) findPreference("encoding_bitrate")).setValue(savedBitrate);
        }

        // updatePersonalizedAds runs once now and again on every click. Returning false lets the
        // checkbox toggle as usual.
        final CheckBoxPreference personalizedAds = findPreference("showPersonalizedAds");

        // update personalisedAds if user clicks checkbox
        updatePersonalizedAds(personalizedAds);
        personalizedAds.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                updatePersonalizedAds(personalizedAds);

                return false;
            }
        });

        // act when user clicks removeAds checkbox
        Preference removeAdsPref = findPreference("removeAds");
        removeAdsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity activity = (MainActivity) getActivity();
                // The fragment may no longer have an activity when the click arrives, so a null
                // activity is skipped.
                if (activity != null) {
                    activity.startRemoveAds();
                }
                return false;
            }
        });

        // about details
        Preference aboutPref = findPreference("app_version");
        // The summary shows the app version that VersionInfo reads from the context.
        aboutPref.setSummary(new VersionInfo().getVersion(getContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing action bar throws inside the try and is only logged, and the screen is still
        // built.
        try {
            getActivity().setTitle(getString(R.string.menu_settings));
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_settings));
        } catch (Exception e) {
            new CrashLogger().logMessage("Settings onCreateView Exception");
            new CrashLogger().logException(e);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        // Paired with onResume: the change listener is active only while the screen is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Update encodingBitrate preference values and summary in function of selected encoding format
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // define type of settings
        // change summary
        try {
            // Only the format key is handled. The putString below fires this callback again with
            // encoding_bitrate, which falls through here, so the change does not loop.
            if (key.equals("encoding_format")) {
                // An unset format counts as 3gp. Formats other than m4a and 3gp leave the bitrate
                // list unchanged.
                String encodingFormat = sharedPreferences.getString("encoding_format", "3gp");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                ListPreference encodingBitratePreference = findPreference("encoding_bitrate");

                if (encodingFormat.equals("m4a")) {
                    encodingBitratePreference.setEntries(R.array.settings_encoding_bitrate_m4a);
                    encodingBitratePreference.setEntryValues(R.array.settings_encoding_bitrate_m4a_value);
                    // The stored preference and the ListPreference get the same default, so the
                    // list shows the value that was stored.
                    editor.putString("encoding_bitrate", "44100;128000");
                    editor.apply();
                    encodingBitratePreference.setValue("44100;128000");
                } else if (encodingFormat.equals("3gp")) {
                    encodingBitratePreference.setEntries(R.array.settings_encoding_bitrate_3gp);
                    encodingBitratePreference.setEntryValues(R.array.settings_encoding_bitrate_3gp_value);
                    editor.putString("encoding_bitrate", "16000;23850");
                    editor.apply();
                    encodingBitratePreference.setValue("16000;23850");
                }
            }
        } catch (Exception e) {
            // Any exception here, including one from a missing bitrate preference, is logged
            // instead of thrown.
            new CrashLogger().logMessage("Settings onSharedPreferenceChanged Exception");
            (new CrashLogger()).logException(e);
        }
    }

    /**
     * Update personalisedAds preference
     */
    protected void updatePersonalizedAds(CheckBoxPreference personalizedAds) {
        // Only enables the checkbox; its checked state is left to the preference's own click
        // handling.
        personalizedAds.setEnabled(true);
    }
}
