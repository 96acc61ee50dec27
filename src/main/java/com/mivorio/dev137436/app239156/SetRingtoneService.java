/*
 * Runs on IntentService's worker thread, one intent at a time: onHandleIntent reads the extras,
 * has copyTrack write the file, then builds the media-store row and sets the default. copyTrack
 * picks the folder from the type and copies either an asset stream or an HTTP response into it.
 * Exactly one broadcast goes out per intent, whatever the outcome.
 */
package com.mivorio.dev137436.app239156;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RingtoneManager's
 * TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4). It copies the track, a bundled asset under
 * the playlist's folder or a download of its URL, to the shared folder of that kind of sound,
 * enters the copy in the media store as such a sound and makes it the default. It then broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String P = "com.mivorio.dev137436.app239156.SetRingtoneService.";
    public static final String AUDIO_ITEM = P + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = P + "RINGTONE_SET";
    public static final String ERROR = P + "ERROR";
    /**
     * Applies to both connecting and each read, so a stalled server ends in an IOException after
     * 30 s.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR so that every exit short of a successful insert, including a caught
        // exception, broadcasts ERROR.
        String action = ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            File file = copyTrack(item, intent.getStringExtra(AUDIO_FOLDER), type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // An empty or null title falls back to the file name, e.g. "song.mp3".
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // An earlier entry for the same file is replaced.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matching on the DATA path removes any row left by an earlier copy to the same file
            // before the new row is inserted.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            Uri entry = getContentResolver().insert(table, values);
            // insert may return null; the default is then left alone and ERROR is sent.
            if (entry != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                action = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a missing item extra (a NullPointerException on
            // item.url in copyTrack) still ends in the ERROR broadcast.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than 2 or 4 falls into the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(dirName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to make " + dir);
        }
        String name = Uri.parse(item.url).getLastPathSegment();
        File file = new File(dir, name != null ? name : "track");
        HttpURLConnection connection = null;
        InputStream in;
        // Folder "pl" and url "a.mp3" open asset pl/a.mp3; with no folder the url is opened as is.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // Disconnected here because the finally below is not yet in force.
                connection.disconnect();
                throw new IOException(item.url + ": HTTP " + status);
            }
            in = connection.getInputStream();
        }
        // Closes both streams on every path; the finally then releases the HTTP connection when
        // there is one.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }
}
