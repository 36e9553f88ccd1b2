/*
 * Builds its screen from R.xml.preferences; the framework saves changes to the default shared
 * preferences.
 */
package com.RalteVel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen; the main screen reloads the settings when it returns.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Set at creation, so every way of leaving reports OK.
		setResult(RESULT_OK);
	}
}
