/*
 * Loads a saved cache map on a worker thread and reports the outcome by local broadcast.
 * onHandleIntent checks the file, reads it with readMap and registers the map only if the service
 * was not destroyed during the read; AudioCacheUpdater also calls readMap when no map is
 * registered.
 */
package com.cyranex.forouhar.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME of the app's files folder into a new map, registers it under
 * that name (AudioCacheService.registerCache) and broadcasts LOADED; else FILE_NOT_FOUND,
 * CANCELLED (stopped before it registered) or ERROR. Every answer carries FILENAME and
 * MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * Set by onDestroy on the main thread and read on the worker thread, so it is volatile; it
     * turns a finished read into CANCELLED but does not interrupt the read.
     */
    private volatile boolean stopped;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy()
    {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", false);
        String result;
        // getFileStreamPath resolves the name in the same files folder openFileInput reads from.
        if (!getFileStreamPath(fileName).exists())
        {
            result = "FILE_NOT_FOUND";
        } else
        {
            try
            {
                AudioCacheMap cache = readMap(this, fileName);
                // Checked after the read, so a map read while the service was going away is
                // dropped rather than registered.
                if (stopped)
                {
                    result = "CANCELLED";
                } else
                {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (IOException e)
            {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", fileName);
        reply.putExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static AudioCacheMap readMap(Context context, String fileName) throws IOException
    {
        // read() puts the file's entries into this map, so its eviction applies: a file with more
        // entries than the default size keeps only the newest, and the evicted entries' files are
        // deleted with no listener told.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(fileName);
        try
        {
            cache.read(in);
        } finally
        {
            // Closed in finally, so a failing read does not leave the stream open; the IOException
            // still reaches the caller.
            in.close();
        }
        return cache;
    }
}
