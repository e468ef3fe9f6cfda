package com.cyranex.forouhar.amardig;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file in the
 * app's files folder, and broadcasts SAVED, CANCELLED (stopped before it wrote) or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, which from
     * API 26 needs startForeground; the channel is the one AudioCacheService made.
     */
    static void enterForeground(android.app.Service service, int id)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        enterForeground(this, 0x5a1e);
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
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (stopped)
        {
            result = "CANCELLED";
        } else if (cache != null)
        {
            try
            {
                writeMap(this, fileName, cache);
                result = "SAVED";
            } catch (IOException e)
            {
                // reported as ERROR
            }
        }
        Intent reply = new Intent("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    static void writeMap(Context context, String fileName, AudioCacheMap cache) throws IOException
    {
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            cache.write(out);
        } finally
        {
            out.close();
        }
    }
}
