package com.mivorio.dev137436.app239156;

import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info in the background for the track-info dialog.
 * A screen keeps the running one as this type, to cancel it.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
