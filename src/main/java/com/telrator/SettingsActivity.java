package com.telrator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings that MainActivity.RestoreSavedSettings reads, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference keys come from R.xml.settings. Renaming one there changes the key it is
        // stored under.
        addPreferencesFromResource(R.xml.settings);
    }
}
