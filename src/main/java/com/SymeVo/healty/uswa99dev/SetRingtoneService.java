/*
 * Works on the IntentService thread. It reads the item, the asset folder and the sound type from
 * extras, then builds MediaStore values. It inserts an entry for the file and copies the audio
 * bytes into it. It then sets that entry as the device default for the type. It ends by sending a
 * local broadcast: RINGTONE_SET, or ERROR when an IO or runtime exception was caught.
 */
package com.SymeVo.healty.uswa99dev;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under
 * AUDIO_FOLDER, or a remote file) into the shared storage folder for that sound type, adds it to
 * the MediaStore as such a sound and sets it as the default. Ends with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.SymeVo.healty.uswa99dev.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Any type other than alarm or notification is written to the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
            // Characters outside letters, digits, space, dot, underscore and hyphen become
            // underscores. For example, title "Bird: Song" with extension "mp3" gives "Bird_
            // Song.mp3".
            String name = item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension;
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Each flag is true only for its own type, so the entry is offered as one kind of
            // sound.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file in the folder and hands out its stream.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before scoped storage the file is written directly into the public folder.
                // mkdirs creates the folder first so the FileOutputStream can open.
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                file.getParentFile().mkdirs();
                // DATA tells the MediaStore where the file it is indexing lives.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // On Q and later, a refused insert leaves both the uri and the stream null. Throwing
            // here routes that case to the ERROR broadcast.
            if (uri == null || out == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Asset paths are prefixed with a non-empty folder. For example, folder "sounds" and
            // uri "bell.mp3" open "sounds/bell.mp3". Other items are fetched from their URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Closing the output flushes the copied bytes before the uri is made the default.
                out.close();
                in.close();
            }
            // Only reached after a full copy, so a failed copy never changes the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Replaces the success intent, so the receiver gets exactly one outcome.
            result = new Intent(PREFIX + "ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
