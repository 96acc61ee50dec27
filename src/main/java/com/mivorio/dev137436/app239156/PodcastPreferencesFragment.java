package com.mivorio.dev137436.app239156;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and updates ListPreference entries while the fragment is resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	@Override
	public final void a()
	{
		// Throws if called before super.onCreate, as its message states.
		if (this.a == null)
		{
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen screen = this.a.a(d_3, b());
		PreferenceManager preferenceManager = this.a;
		boolean screenChanged;
		if (screen != preferenceManager.c_3)
		{
			if (preferenceManager.c_3 != null)
			{
				preferenceManager.c_3.l();
			}
			preferenceManager.c_3 = screen;
			screenChanged = true;
		}
		else
		{
			screenChanged = false;
		}
		if (screenChanged && screen != null)
		{
			b = true;
			// Post a bind request unless one is already queued
			if (c && !e.hasMessages(1))
			{
				e.obtainMessage(1).sendToTarget();
			}
		}
		// onResume dereferences this, so the screen must contain a ListPreference keyed
		// PREF_PLAY_MODE.
		playModePreference = (ListPreference) b().c(PodcastPreferences.PREF_PLAY_MODE);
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
		playModePreference.a((CharSequence) (playModePreference.f()).toString());
		// Set up a listener whenever a key changes
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null)
		{
			// Registered here and unregistered in onPause, so changes made while paused never
			// reach onSharedPreferenceChanged.
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
	                                      String key)
	{
		Preference preference = a(key);
		// Only ListPreference keys are handled. A null lookup fails instanceof and is skipped.
		if (preference instanceof ListPreference)
		{
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}
}
