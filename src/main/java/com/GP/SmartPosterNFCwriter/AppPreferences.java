/*
 * Its only work is inflating R.xml.preferences after super.onCreate; the preference framework
 * saves each change itself, and MainActivity applies it on its next resume.
 */
package com.GP.SmartPosterNFCwriter;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen. Its values land in the default shared preferences, where MainActivity
 * reads make_read_only, theme_color_code and theme_icon_code.
 */
public class AppPreferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
