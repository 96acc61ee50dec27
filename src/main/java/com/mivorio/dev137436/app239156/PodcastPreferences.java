/*
 * Hosts the preferences screen: it shows the layout, places a PodcastPreferencesFragment in the
 * content container, makes the toolbar the action bar with an Up button that closes the activity,
 * and gives a static reader for the play mode stored in default shared preferences.
 */
package com.mivorio.dev137436.app239156;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    // Other preference keys
    public static final String PREF_PLAY_MODE = "DEFAULT_PLAY_MODE";

    /**
     * Get the application's default play mode
     * @param context the current context of this application
     * @return the default play mode for this application
     */
    public static PlayMode getDefaultPlayMode(Context context)
    {
        // STREAM is returned when preferences are null or the key is absent; a stored string that
        // is not a PlayMode name makes valueOf throw IllegalArgumentException.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null)
        {
            final String playModeName = preferences.getString(PREF_PLAY_MODE, PlayMode.STREAM.name());
            playMode = PlayMode.valueOf(playModeName);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, so only one instance shows.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Up closes the screen, but super still runs and its result is returned.
        if (itemId == android.R.id.home)
        {
            // This ID represents the Home or Up button
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Runs after super.onStop on each stop of this activity.
        AdLoader.onActivityStop(this);
    }



}
