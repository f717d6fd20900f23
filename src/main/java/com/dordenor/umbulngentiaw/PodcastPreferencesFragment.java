package com.dordenor.umbulngentiaw;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the podcast preferences of res/xml/podcast_preferences.xml, kept in the default shared
 * preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }
}
