package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. It copies the track (an asset,
 * relative to the playlist folder when one is given, or a remote file over HTTP) into the public
 * Ringtones, Notifications or Alarms folder as a MediaStore entry of that kind of sound, and makes
 * it the default one. Then it sends the local broadcast RINGTONE_SET, or ERROR with a MESSAGE when
 * it can't.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.calbelix.band.pharis.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.calbelix.band.pharis.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.calbelix.band.pharis.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = "com.calbelix.band.pharis.SetRingtoneService.MESSAGE";
    private static final String ACTION_RINGTONE_SET = "com.calbelix.band.pharis.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.calbelix.band.pharis.SetRingtoneService.ERROR";
    /**
     * Used for both connecting and reading, so each step fails after 30 seconds of silence.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            // The default changes only after the copy succeeds, so a failed copy leaves the
            // previous sound set.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copyTrack(item, folder, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused MediaStore or settings write (SecurityException).
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.unable_to_set_sound, item.title,
                    getString(getTypeLabel(type))));
        }
        // Sent on both paths, so a listener hears back exactly once per intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track under its own file name into the public folder for the sound type, through
     * a new MediaStore entry marked as that kind of sound, and returns the entry's uri. An earlier
     * copy of the same name is replaced.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);

        try {
            // The file name is the url's last path segment, so two tracks with the same name
            // replace each other's copy.
            String name = Uri.parse(item.url).getLastPathSegment();
            String directory = getDirectoryType(type);
            // An unknown extension gives a null MIME type, and the column is then left out.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            String selection;
            String[] selectionArgs;

            values.put(MediaStore.MediaColumns.TITLE, item.title);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Only the flag of the requested type is true; the others are written as false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file by its folder and name.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH ends in a slash, and the lookup below uses the same form so it
                // finds entries written here.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[]{directory + "/", name};
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                publicDirectory.mkdirs();
                String path = new File(publicDirectory, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[]{path};
            }

            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Earlier entries at the same place are deleted before the insert, so the new entry
            // does not clash with an old one.
            Cursor earlier = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID}, selection,
                    selectionArgs, null);
            // With a null cursor, nothing is deleted and the insert is still tried.
            if (earlier != null) {
                try {
                    while (earlier.moveToNext()) {
                        resolver.delete(ContentUris.withAppendedId(collection, earlier.getLong(0)), null, null);
                    }
                } finally {
                    earlier.close();
                }
            }
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The MediaStore made no entry for " + name);
            }

            try {
                OutputStream out = resolver.openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // A half copy is no sound.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        } finally {
            // The source is closed on every path, including a refused insert or a failed copy.
            in.close();
        }
    }

    /**
     * An asset url is relative to the folder when one is given: folder "a" and url "b.wav" open
     * "a/b.wav". Any other track is read over HTTP; an error status throws an IOException.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            String filename = item.url;
            // An empty folder counts as none: url "b.wav" then opens "b.wav".
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            return getAssets().open(filename);
        }

        HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection.getInputStream();
    }

    /**
     * Names the sound type in the error message. A type not listed reads as a ringtone, as in
     * getDirectoryType.
     */
    private static int getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }

    /**
     * A type not listed goes to the Ringtones folder, matching its label.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
