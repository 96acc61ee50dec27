/*
 * Opens the podcast settings screen under Robolectric and works its single play-mode preference as
 * a user would: idling the main looper so the fragment's list is laid out, tapping the first row,
 * then picking an entry in the choice dialog. Each test checks both the summary shown on the row
 * and the value PodcastPreferences.getDefaultPlayMode reads back from storage, alongside the
 * toolbar title, the up button and the default when nothing is stored.
 */
package com.mivorio.dev137436.app239156;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    private PodcastPreferences activity;

    private void open()
    {
        activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    }

    /** The play-mode row of the preference list. */
    private View playModeRow()
    {
        // The fragment's list is filled in only after the main looper runs, so it is idled before
        // the row is read.
        ShadowLooper.idleMainLooper();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        RecyclerView list = fragment.getListView();
        // The play-mode preference is the list's first child.
        return list.getChildAt(0);
    }

    private String shownSummary()
    {
        return ((TextView) playModeRow().findViewById(android.R.id.summary)).getText().toString();
    }

    /** Taps the play-mode row, then the entry at the given position of its dialog. */
    private void choose(int position)
    {
        playModeRow().performClick();
        // Idling after the tap lets the dialog show; idling after the pick lets the summary and
        // the stored value update.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensWithTitleAndCurrentChoice()
    {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Settings", toolbar.getTitle().toString());
        assertEquals("Stream", shownSummary());
    }

    @Test
    public void choosingDownloadThenStreamIsStored()
    {
        open();
        // In the dialog, position 1 is Download and position 0 is Stream.
        choose(1);
        assertEquals("Download", shownSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        choose(0);
        assertEquals("Stream", shownSummary());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upClosesTheScreen()
    {
        open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, which includes its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++)
        {
            if (toolbar.getChildAt(i) instanceof ImageButton)
            {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void defaultPlayModeIsStreamWhenNothingIsStored()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Storage starts empty, so the Stream result comes from the default and not from a stored
        // value.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getAll().isEmpty());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(context));
    }
}
