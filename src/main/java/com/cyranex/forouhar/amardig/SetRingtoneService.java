/*
 * Runs on the IntentService worker thread, which handles one intent at a time. onHandleIntent
 * picks the public folder and the MediaStore flag from the ringtone type, opens the source with
 * openSound and writes the sound through copy. From Android 10 the copy goes through a new
 * MediaStore row; on older versions it goes to a file that is then registered. The resulting
 * content URI becomes the system default. Any exception along the way, including a missing item or
 * a bad type, ends in a local ERROR broadcast instead of a crash.
 */
package com.cyranex.forouhar.amardig;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track's sound (asset, file or http URL) into the public Ringtones, Notifications or
 * Alarms folder, registers the copy with MediaStore for that use and makes it the system default
 * of that type. Broadcasts RINGTONE_SET when done, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService
{
    public static final String AUDIO_ITEM = "com.cyranex.forouhar.amardig.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder that openSound puts in front of an asset item's uri.
     */
    public static final String AUDIO_FOLDER = "com.cyranex.forouhar.amardig.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    public static final String RINGTONE_TYPE = "com.cyranex.forouhar.amardig.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Local broadcast action sent after the default has been changed.
     */
    public static final String RINGTONE_SET = "com.cyranex.forouhar.amardig.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.cyranex.forouhar.amardig.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.cyranex.forouhar.amardig.extra.ERROR_MESSAGE";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Without this extra, item is null and the first item.uri access throws; the catch below
        // reports that as ERROR.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // An intent without a type sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try
        {
            String directory;
            String flag;
            switch (type)
            {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directory = Environment.DIRECTORY_NOTIFICATIONS;
                    flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directory = Environment.DIRECTORY_ALARMS;
                    flag = MediaStore.Audio.Media.IS_ALARM;
                    break;
                case RingtoneManager.TYPE_RINGTONE:
                    directory = Environment.DIRECTORY_RINGTONES;
                    flag = MediaStore.Audio.Media.IS_RINGTONE;
                    break;
                // Any other value, such as RingtoneManager.TYPE_ALL (7), fails here, before a
                // stream, file or row exists.
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }

            // The copy keeps the source's file name: "music/bell.ogg" and
            // "http://host/bell.ogg?x=1" both become bell.ogg.
            String name = Uri.parse(item.uri).getLastPathSegment();
            // "bell.ogg" gives "ogg". A name with no dot gives lastIndexOf -1 and a start of 0, so
            // the whole name is taken as the extension.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            // Null for an unknown extension; audio/mpeg is used then.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // The IS_RINGTONE, IS_NOTIFICATION or IS_ALARM flag lists the row under that use in
            // the system sound pickers.
            values.put(flag, true);

            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;
            // The source is opened before any row or file is made, so an unreadable source leaves
            // nothing behind.
            InputStream in = openSound(item, folder);
            try
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // From Android 10 the media store makes the file in the public folder, and
                    // the sound is written through the new row.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                    uri = resolver.insert(table, values);
                    if (uri == null)
                    {
                        throw new IOException("MediaStore refused " + name);
                    }
                    // copy closes the row's output stream.
                    copy(in, resolver.openOutputStream(uri));
                }
                else
                {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result is ignored; if the folder can't be made, the FileOutputStream
                    // below throws.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // A file of the same name in that folder is overwritten.
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    // DATA ties the new row to the file just written.
                    values.put(MediaStore.MediaColumns.DATA, path);
                    // A row left by an earlier copy to the same path is replaced.
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    uri = resolver.insert(table, values);
                    if (uri == null)
                    {
                        throw new IOException("MediaStore refused " + path);
                    }
                }
            }
            finally
            {
                // The source stream is closed on both branches, whether the copy succeeds or
                // throws.
                in.close();
            }
            // Without permission to write system settings this throws SecurityException, which is
            // reported as ERROR even though the file and row already exist.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(RINGTONE_SET));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Intent error = new Intent(ERROR);
            // Some exceptions carry no message, so the exception's toString is sent instead.
            error.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * Assets are read at folder + "/" + uri (uri alone when the folder is empty), files at their
     * path (plain or file:), everything else as a URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            String uri = item.uri;
            // A null or empty folder leaves the asset path as the uri alone, e.g.
            // "music/bell.ogg".
            if (folder != null && !"".equals(folder))
            {
                uri = folder + "/" + uri;
            }
            return getAssets().open(uri);
        }
        if (item.source == AudioItem.Source.FILE)
        {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        // Remote sources, such as http URLs, are read as they download, with no timeout set.
        return new URL(item.uri).openStream();
    }

    /**
     * Closes out but not in; the caller owns and closes the input stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
        }
        finally
        {
            out.close();
        }
    }
}
