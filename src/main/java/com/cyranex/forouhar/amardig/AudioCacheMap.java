package com.cyranex.forouhar.amardig;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track URI, at most capacity of them: adding one more drops the oldest
 * entry and deletes its downloaded file, which deleteListener hears of. Setters create the entry
 * they need; statusListener hears every status set. Methods are synchronized, since the activity's
 * cache pass and the loader, saver and updater threads use maps too.
 */
public class AudioCacheMap
{
    /**
     * Holds nothing (capacity 0).
     */
    public static final AudioCacheMap NOMAP = new AudioCacheMap(0, null);

    public interface DeleteListener
    {
        void onComplete(String fromUri, String toPath, boolean success);
    }

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final String directory;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // the app's cache folder on external storage
        directory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
        items = new LinkedHashMap<String, CacheItem>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String key, CacheItem item)
    {
        final String path = pathOf(item.fileName);
        if (path.length() > 0 && new File(path).exists())
        {
            new FileDeleteTask(new FileDeleteTask.Listener()
            {
                @Override
                public void onComplete(boolean success)
                {
                    DeleteListener listener = deleteListener;
                    if (listener != null)
                        listener.onComplete(key, path, success);
                }
            }).execute(path);
        }
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String pathOf(String fileName)
    {
        return fileName != null && fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory()
    {
        return directory;
    }

    public synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * The entry, or CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key)
    {
        return getItem(key).state;
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).persistent;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).persistent = cached;
    }

    public synchronized void setProgress(String key, int percent)
    {
        item(key).progress = percent;
    }

    public void setStatus(String key, CacheItem.State status)
    {
        synchronized (this)
        {
            item(key).state = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public void setProgressStatus(String key, int percent, CacheItem.State status)
    {
        setProgress(key, percent);
        setStatus(key, status);
    }

    /**
     * Resets the saved playback position of an existing entry.
     */
    public synchronized void setPlaybackPosition(String key, int position)
    {
        CacheItem item = items.get(key);
        if (item != null)
            item.position = position;
    }

    /**
     * A new path inside the directory for the file of key, named after the URI's last segment.
     */
    public String createFilePath(String key)
    {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * Keeps the name of path, a file inside the directory, as the file of key.
     */
    public synchronized void setFilePath(String key, String path)
    {
        item(key).fileName = new File(path).getName();
    }

    /**
     * The path of key's file ("" when it has none); a name that is no key is taken as a file name
     * inside the directory.
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return pathOf(item != null ? item.fileName : key);
    }

    /**
     * Where FileDownloader writes key's file until it is complete.
     */
    public String getTempPath(String key)
    {
        String path = getFilePath(key);
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * Puts the entries of other into this map; they replace entries of the same URI.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        synchronized (other)
        {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(entries);
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        ObjectOutputStream stream = new ObjectOutputStream(out);
        stream.writeObject(new LinkedHashMap<>(items));
        stream.flush();
    }

    @SuppressWarnings("unchecked")
    public synchronized void read(InputStream in) throws IOException
    {
        try
        {
            items.putAll((Map<String, CacheItem>) new ObjectInputStream(in).readObject());
        } catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
    }
}
