package com.cyranex.forouhar.amardig;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download KEY -> PATH as cached in the cache map file
 * AUDIO_CACHE_FILENAME (the registered map of that name, else the file's content) and saves that
 * file. Broadcasts SAVED, CANCELLED (stopped before it saved) or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    private volatile boolean stopped;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.enterForeground(this, 0x5a1f);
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
        String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.KEY");
        String path = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.PATH");
        String result = "ERROR";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null)
                cache = getFileStreamPath(fileName).exists() ? AudioCacheLoader.readMap(this, fileName)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            if (stopped)
            {
                result = "CANCELLED";
            } else
            {
                cache.setFilePath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.State.DOWNLOADED);
                AudioCacheSaver.writeMap(this, fileName, cache);
                result = "SAVED";
            }
        } catch (IOException e)
        {
            // reported as ERROR
        }
        Intent reply = new Intent("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
