package com.calbelix.band.pharis;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. It copies the track (an asset,
 * relative to the playlist folder when one is given, or a remote file over HTTP) into the public
 * Ringtones, Notifications or Alarms folder, registers the copy with the MediaStore as that kind
 * of sound and makes it the default one. Then it sends the local broadcast RINGTONE_SET, or ERROR
 * with a MESSAGE when it can't.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.calbelix.band.pharis.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.calbelix.band.pharis.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.calbelix.band.pharis.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_MESSAGE = "com.calbelix.band.pharis.SetRingtoneService.MESSAGE";
    private static final String ACTION_RINGTONE_SET = "com.calbelix.band.pharis.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.calbelix.band.pharis.SetRingtoneService.ERROR";
    private static final int TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            File file = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, register(file, item.title, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a refused MediaStore or settings write (SecurityException).
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_MESSAGE, getString(R.string.unable_to_set_sound, item.title, getString(getTypeLabel(type))));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track under its own file name into the public folder for the sound type. An
     * asset url is relative to the folder when one is given: folder "a" and url "b.wav" open
     * "a/b.wav".
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;

        if (item.isLocalAsset()) {
            String filename = item.url;
            if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        } else {
            connection = (HttpURLConnection)new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getInputStream throws an IOException for an error status.
            in = connection.getInputStream();
        }

        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        File file = new File(directory, Uri.parse(item.url).getLastPathSegment());

        try {
            directory.mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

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

    /**
     * Marks the copy in the MediaStore as a sound of the type and returns its uri. A row the
     * MediaStore already has for the path (an earlier copy, or one that the system's storage
     * layer made for the new file) is updated; otherwise a row is inserted.
     */
    private Uri register(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = getContentResolver();
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        String selection = MediaStore.MediaColumns.DATA + "=?";
        String[] selectionArgs = new String[]{path};
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection,
                selectionArgs, null);
        Uri uri = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                }
            } finally {
                cursor.close();
            }
        }
        if (uri == null) {
            uri = resolver.insert(contentUri, values);
        }
        if (uri == null) {
            throw new IOException("The MediaStore did not register " + path);
        }
        return uri;
    }
}
