/*
 * Copies a track into the public Alarms, Notifications or Ringtones folder, registers the copy in
 * the media store and makes it the default sound of the requested type. The work runs in
 * onHandleIntent, which reads the track from one of three sources through open(). The result
 * intent starts as RINGTONE_SET and is switched to ERROR if any IOException or RuntimeException is
 * thrown along the way. In either case it is sent once, by local broadcast, after the try block.
 */
package com.mivorio.dev453956.app913139;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it to the public folder
 * for that sound, adds it to the media store and sets it as the default. Reports RINGTONE_SET or
 * ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and action here starts with this prefix, so senders and receivers must build
     * the same strings; the ERROR_MESSAGE key is the one exception.
     */
    private static final String PREFIX = "com.mivorio.dev453956.app913139.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        // The type is put in before any failure, so an ERROR broadcast also tells which sound was
        // being set.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        try {
            // TYPE_ALARM maps to Alarms and TYPE_NOTIFICATION to Notifications; any other value,
            // TYPE_RINGTONE included, maps to Ringtones.
            String publicFolder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(publicFolder), new File(item.url).getName());
            target.getParentFile().mkdirs();
            InputStream in = open(item, folder);
            OutputStream out = new FileOutputStream(target);
            try {
                // copy leaves both streams open, so the finally block closes them.
                StorageUtils.copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Exactly one of the three flags is true, matching the chosen type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A SecurityException thrown here is a RuntimeException, so it is reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is never
            // null.
            result.putExtra("com.mivorio.dev453956.app913139.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: a bundled asset, a file on the device, or the downloaded copy of an episode. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAssetFile()) {
            // A non-empty folder is put in front of the asset name, so "tones" and "bell.mp3" give
            // "tones/bell.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
            if (cache == null || !cache.isCached(item.url)) {
                // An episode that has not been downloaded cannot be copied; this message reaches
                // the ERROR broadcast.
                throw new IOException("Download the episode first");
            }
            return new FileInputStream(cache.getPath(item.url));
        }
        // Anything that is neither an asset nor remote is read as a path on the device.
        return new FileInputStream(item.url);
    }
}
