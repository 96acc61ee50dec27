/*
 * Deletes each given path in doInBackground and passes the combined result to the optional
 * listener in onPostExecute.
 */
package com.mivorio.dev137436.app239156;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure. The result
			// is true only when every deletion succeeds, and true when no paths are given.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (listener != null) {
			listener.onDeleted(success);
		}
	}
}
