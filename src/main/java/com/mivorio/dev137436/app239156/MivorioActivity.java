/*
 * Gives every screen the same start-up. onCreate applies a theme passed in the intent, lets the
 * subclass set its layout, and makes the toolbar the action bar, with an Up arrow where wanted. It
 * also schedules onDelayedAdLoad a second later, which onDestroy cancels if it has not run yet.
 * onPostCreate reports the toolbar's colour through onToolbarSwatchReady, and ParentChecker tells
 * from a screen's parent class names whether it has a screen to go up to.
 */
package com.mivorio.dev137436.app239156;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: theme, content view, toolbar with Up, and delayed ad loading.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The class names of the screens that may be this screen's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and the layout, or the views are inflated
        // with the manifest's theme; 0, the default when the extra is absent, keeps that theme.
        int themeResourceId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResourceId != 0) {
            setTheme(themeResourceId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Up is shown for a detail screen or for one whose parent is reachable;
                // onOptionsItemSelected answers it.
                if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // Removed again in onDestroy, so a screen closed within the second never starts its ad
        // load.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /** Hands the toolbar's colour to the screen, once the screen has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (toolbar != null) {
            // Only a plain colour background yields a colour; a drawable of any other kind, or
            // none, gives -1, and the text colour is always passed as -1 here.
            int color = toolbar.getBackground() instanceof ColorDrawable
                    ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1;
            onToolbarSwatchReady(color, -1);
        }
    }

    /**
     * Called with the toolbar's background colour and its text colour; -1 means none, and the
     * screen then uses the colours of the toolbar's theme.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Completes a screen's options menu, which the screen has inflated; shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showSettings) {
        // The result is whatever Activity.onCreateOptionsMenu gives for the menu.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called a moment after the screen is created, to load its ads. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(String title) {
        // Falls back to the window title when the screen has no support action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    protected void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen rather than starting a parent, so the user lands on the screen
        // below it in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent screen to go up to: one of its parent class names other
     * than its own, with the screen started above it.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String themeName) {
            // A screen of another kind, or the first screen of its task, has nothing below it to
            // go up to.
            if (!(activity instanceof MivorioActivity) || activity.isTaskRoot()) {
                return false;
            }
            // Any one name that differs from the screen's own class counts: parents {"a.Main",
            // "a.List"} for a.List give true, while {"a.List"} alone or an empty array give false.
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                if (!className.equals(activity.getClass().getName())) {
                    return true;
                }
            }
            return false;
        }
    }
}
