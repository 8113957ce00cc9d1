package ovh.oft.micrecorder;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import ovh.oft.micrecorder.libs.CrashLogger;
import ovh.oft.micrecorder.libs.VersionInfo;

/**
 * shows settings view, encodingBitrate list depends on selected encoding format
 */
public class SettingsFragment extends androidx.preference.g implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences preferences;

    /**
     * Left empty: the preferences are added in onCreate instead.
     */
    @Override
    public void o(Bundle savedInstanceState, String rootKey) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            //noinspection deprecation
            f(R.xml.preferences);
        } catch (Exception e) {
            new CrashLogger().log("Settings addPref Exception");
            (new CrashLogger()).logException(e);
        }

        // The default shared preferences that the change listener reads.
        preferences = androidx.preference.j.b(getActivity());

        // Run once for the current format so the bitrate choices match it when the screen opens.
        onSharedPreferenceChanged(preferences, "encoding_format");

        final CheckBoxPreference personalizedAds = (CheckBoxPreference) a("showPersonalizedAds");

        // update personalisedAds if user clicks checkbox
        updatePersonalizedAds(personalizedAds);
        personalizedAds.r0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                updatePersonalizedAds(personalizedAds);

                return false;
            }
        });

        // act when user clicks removeAds checkbox
        Preference removeAdsPref = a("removeAds");
        removeAdsPref.r0(new Preference.e_2() {
            @Override
            public boolean a(Preference preference) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null) {
                    activity.startRemoveAds();
                }
                return false;
            }
        });

        // about details
        Preference aboutPref = a("app_version");

        VersionInfo v = new VersionInfo();
        aboutPref.t0(v.getVersion(getContext()));
    }

    @Override
    public void onPause() {
        // Unregistered while paused so that changes made elsewhere are not handled in the
        // background.
        j().l().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        j().l().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Update encodingBitrate preference values and summary in function of selected encoding format
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // define type of settings
        // change summary
        try {
            if (key.equals("encoding_format")) {
                // Defaults to "3gp" when the format has not been set.
                String encodingFormat = sharedPreferences.getString("encoding_format", "3gp");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                ListPreference encodingBitratePreference = (ListPreference) a("encoding_bitrate");

                // Changing the format always resets the bitrate to that format's default
                // "sampleRate;bitrate" pair; other formats leave it as is.
                if (encodingFormat.equals("m4a")) {
                    encodingBitratePreference.O0(R.array.settings_encoding_bitrate_m4a);
                    encodingBitratePreference.Q0(R.array.settings_encoding_bitrate_m4a_value);
                    editor.putString("encoding_bitrate", "44100;128000");
                    editor.apply();
                    encodingBitratePreference.S0("44100;128000");
                } else if (encodingFormat.equals("3gp")) {
                    encodingBitratePreference.O0(R.array.settings_encoding_bitrate_3gp);
                    encodingBitratePreference.Q0(R.array.settings_encoding_bitrate_3gp_value);
                    editor.putString("encoding_bitrate", "16000;23850");
                    editor.apply();
                    encodingBitratePreference.S0("16000;23850");
                }
            }
        } catch (Exception e) {
            new CrashLogger().log("Settings onSharedPreferenceChanged Exception");
            (new CrashLogger()).logException(e);
        }
    }

    /**
     * Update personalisedAds preference
     */
    protected void updatePersonalizedAds(CheckBoxPreference personalizedAds) {
        // Always enables the checkbox, whatever it is set to.
        personalizedAds.k0(true);
    }
}
