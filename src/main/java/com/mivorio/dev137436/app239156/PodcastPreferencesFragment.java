/*
 * Shows the preference items from the XML resource and keeps each list preference's summary set to
 * its chosen entry, listening for changes only while resumed: it registers in onResume and
 * unregisters in onPause.
 */
package com.mivorio.dev137436.app239156;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		// Assumes the item with this key is a ListPreference; the cast fails otherwise.
		playModePreference = (ListPreference) findPreference(PodcastPreferences.PREF_PLAY_MODE);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null)
		{
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshed here because changes made while paused reach no listener; getEntry is null
		// when the stored value matches no entry, and toString would then throw.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		// Set up a listener whenever a key changes
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null)
		{
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key)
	{
		// Keys not on this screen give null, which fails the instanceof test, so they are ignored.
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
