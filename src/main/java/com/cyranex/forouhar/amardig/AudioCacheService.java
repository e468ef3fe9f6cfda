/*
 * Keeps one audio cache map current for a named file and hands the slow work to other services:
 * saving, loading, downloading, and updating the maps of files that are not current. The results
 * of that work come back as local broadcasts. Calls through the binder and intents to
 * onStartCommand start the jobs. The four inner receivers registered in onCreate turn each result
 * into changes on this service's fields and into AudioCache.broadcast.* intents for clients. Maps
 * are shared by file name through a static registry, and each save registers the map there before
 * the saver starts. A count of active downloads keeps the service in the foreground; when it drops
 * to zero, a save runs if anything changed and the notification is removed.
 */
package com.cyranex.forouhar.amardig;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheApi
{
    /**
     * Process-wide registry from file name to map, so it outlives any one service instance. It is
     * created lazily by registerCache and read by getCache. Being a ConcurrentHashMap, it accepts
     * no null keys or values, which is why registerCache ignores empty names and removes the entry
     * on a null map instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name the current map belongs to; it stays empty until setCurrentFile runs. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given. Each download carries it so the downloader
     * receiver can tell whether a result still belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Wall-clock milliseconds. lastChangeTime moves on every status change and merge. lastSaveTime
     * moves only when a SAVED result arrives, and then takes the saveStartTime that startSaver
     * recorded. isChanged compares the first two.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Raised once per notification shown, that is once per download started by downloadFile.
     * Lowered when a pending download ends in any receiver, and clamped at zero, where the service
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * File to load once the running save ends. Every saver result (SAVED, CANCELLED, ERROR) passes
     * it to loadCache and clears it, and loadCache and a matching LOADED result clear it as well.
     */
    private String pendingFileName = "";
    /**
     * Source URIs of downloads this service started or saw as downloading. The set is null rather
     * than empty: addPendingDownload creates it, and every removal that empties it sets it back to
     * null, so each check tests for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Used only to repost the download notification with progress under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in progress, or empty. While it is set, startSaver will not start a second
     * save under the same name, and only saver results carrying this name are acted on.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in progress, or empty. loadCache skips a repeat of this name, and the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results are handled only when they match it.
     */
    private String loadingFileName;
    /**
     * Optional in-process listener that statusListener calls after sending its broadcast; while
     * null, only the broadcast goes out.
     */
    private AudioCacheApi.StatusListener clientListener;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Counts one more active download and puts the service in the foreground. Every call uses the
     * same notification id, so concurrent downloads share one notification while activeDownloads
     * keeps count of them.
     */
    private void showNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles the loader's results. A LOADED result with MERGE_AND_DELETE folds another file's
     * registered map together with the current one and then drops that file. A plain LOADED result
     * for the current file rebinds the current map through setCurrentFile and tells clients.
     * CANCELLED, FILE_NOT_FOUND and ERROR for a normal load are passed on only when they match
     * loadingFileName, which is then cleared so the same name can load again.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        boolean merged = false;
                        // Only a file other than the current one is merged; merging the current
                        // file with itself is skipped.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            // A merge needs a map already registered under that name. Without one,
                            // nothing changes and no LOADED broadcast goes out.
                            AudioCacheMap cache = getCache(fileName);
                            if (cache != null)
                            {
                                // The listeners are attached before the map becomes current, so
                                // its status changes and deletions report through this service
                                // from then on.
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // merge is called on the loaded map with the current map as its
                                // argument, unless they are the same object. The loaded map then
                                // becomes current and is registered under currentFileName,
                                // replacing the old entry there; registerCache ignores this if
                                // currentFileName is empty.
                                if (cache != cacheMap)
                                {
                                    if (cacheMap != null)
                                        cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                AudioCacheService.registerCache(currentFileName, cacheMap);

                                // the merged cache file is removed
                                File file = getFileStreamPath(fileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The delete result is not looked at. The not-found mark and
                                    // the removal from the registry below happen whether or not
                                    // the file existed.
                                    new FileDeleteTask(
                                            new FileDeleteTask.Listener()
                                            {
                                                @Override
                                                public void onComplete(boolean result)
                                                {
                                                }

                                            }).execute(filePath);
                                }
                                // Stored in shared preferences under notfound_ plus the name,
                                // which isMarkedNotFound reads back.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // Drops the merged file's own registry entry, so getCache no
                                // longer returns the now-current map under that name.
                                if (AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        // Clients hear LOADED with the merged file's name only when a merge
                        // actually took place.
                        if (merged)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    {
                        // A plain LOADED result matters only for the current file. setCurrentFile
                        // then finds the registered map, reattaches the listeners, and merges the
                        // outgoing map into it if the two differ. If no map is registered,
                        // setCurrentFile starts a load, but loadingFileName still holds this name
                        // at that point, so loadCache starts nothing.
                        if (fileName.equals(currentFileName))
                        {
                            setCurrentFile(fileName, true);
                            if(fileName.equals(pendingFileName))
                                pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        // Cleared for any matching name, current or not, so a later request for
                        // the same file is not skipped.
                        if (fileName.equals(loadingFileName))
                            loadingFileName = "";
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found. No broadcast goes out, and
                // loadingFileName is left as it is.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", false);
                // Errors from a merge load are dropped without telling clients.
                if (!mergeAndDelete)
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results, but only for savingFileName. Every outcome clears
     * savingFileName, sends the matching AudioCache broadcast, and starts the pending load, so a
     * load waiting behind a save runs however that save ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Set here, not when the save starts, so isChanged stays true when a save is
                    // cancelled or fails; set to the start, so changes made while it ran stay due.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // loadCache clears pendingFileName itself when the names match, but it returns
                    // early when that file is already loading. The clear after it covers that
                    // case, so the name is never retried on a later result.
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which receives downloads that finished for a file
     * other than the current one. SAVED fires the autoplay intent when asked and tells clients of
     * the download. CANCELLED and ERROR send clients nothing. For a key in pendingDownloads, each
     * result removes it and lowers the active count, which can end the foreground state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        // A PendingIntent that was already cancelled is ignored, and the download
                        // is still reported.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e)
                            {

                            }
                        }
                    }

                    // A key that is not pending here is still reported as downloaded below, but
                    // the count and foreground state are left alone.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamping keeps an extra ending result from pushing the count below zero,
                        // so the next download counts from one. The save comes before
                        // stopForeground and runs only if isChanged.
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                        return;
                    }
                    broadcastDownloaded(key, path);
                }
            } else if ("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    || "com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to every map this service creates or adopts, so the map's own deletions reach
     * clients as DELETED, or as ERROR with a readable message naming the path. onDestroy detaches
     * it again.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onComplete(String fromUri, String toPath, boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));

        }
    };

    /**
     * The current map. It is declared after deleteListener because field initializers run in
     * source order; any earlier, it would receive a null listener. statusListener comes later and
     * so is still null here, which is why onCreate attaches it. The field is null after onDestroy,
     * hence the null checks in the public accessors.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each item status change bumps lastChangeTime, so the next saveCurrentIfChanged saves. It is
     * also sent as STATUS_CHANGE, with the enum name under STATUS and the item key under FILE,
     * before the optional client listener hears it.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.State status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyranex.forouhar.amardig.extra.STATUS", status.name());
            intent.putExtra("com.cyranex.forouhar.amardig.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            
            if(clientListener != null)
                clientListener.onStatusChanged(key, status);
        }
    };

    /**
     * broadcastManager must be set before any receiver is registered or any broadcast helper runs,
     * since all of them go through it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        ConnectivityUtils.init(this);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id must match the audio_cache id in
        // getNotificationBuilder. Low importance, a hidden lock-screen entry, and no badge, lights
        // or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or NOMAP map with a fresh one, then attaches statusListener, which
        // the field initializer could not.
        if (cacheMap == null || cacheMap == AudioCacheMap.NOMAP)
        {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only once per instance. The matching in-progress
        // name is reset to empty, so a new service does not treat any save or load as running.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyranex.forouhar.amardig.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyranex.forouhar.amardig.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyranex.forouhar.amardig.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyranex.forouhar.amardig.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyranex.forouhar.amardig.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyranex.forouhar.amardig.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        // START_NOT_STICKY means that, if the process is killed, the system does not recreate the
        // service just to redeliver nothing.
        if (action.equals("com.cyranex.forouhar.amardig.AudioCache.action.START"))
        {
            // nothing to do
        }
        else if(action.equals("com.cyranex.forouhar.amardig.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
            //get the current filename and save cache
            if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;

            // With ONLY_IF_CHANGED, the save runs only when a change came after the last completed
            // save. startSaver still ignores an empty name or one already saving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || isChanged())
                saveCache(fileName);
        }
        else if (action.equals("com.cyranex.forouhar.amardig.AudioCache.action.LOAD_CACHE"))
        {
            // load the given file, or the current one if none is given
            String fileName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;
            // With no name given and no current file, an empty name reaches loadCache, which
            // ignores it.
            loadCache(fileName);
        }
        else if (action.equals("com.cyranex.forouhar.amardig.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.cyranex.forouhar.amardig.AudioCache.action.DOWNLOAD"))
        {
            String fromUri  = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY_INTENT");
            // Returns right away; whether a download started is reported only through broadcasts.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cyranex.forouhar.amardig.AudioCache.action.DELETE"))
        {
            String fromUri  = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
            delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Receivers are unregistered first, so no result arrives while state is torn down. Then a last
     * save runs if anything changed. Its SAVED result will never be handled here, because
     * saverReceiver is already gone. startSaver has registered the map under the file name, so the
     * map remains reachable through getCache after cacheMap is cleared.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();

        if (cacheMap != null)
        {
            // The map can outlive the service in the static registry, so the listeners are
            // detached to keep it from calling into this destroyed instance. setCurrentFile
            // reattaches them if the map is adopted again.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * fileName need not be currentFileName. SAVE_CACHE with an explicit name stores the current
     * entries under that name and also registers the current map under it.
     */
    final void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Ignores an empty name, a null map, or a name already being saved. For example, two
     * SAVE_CACHE intents in a row for one name start one save, and another starts only after that
     * save's result clears savingFileName. saveStartTime is taken here, so the SAVED handler
     * treats as saved only changes up to this moment. ContextCompat.startForegroundService asks
     * the saver, from API 26, to call startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache)
    {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName))
        {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            saverIntent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts the loader unless the name is empty or the same name is already loading. A different
     * name replaces loadingFileName, so the earlier load's CANCELLED, FILE_NOT_FOUND and ERROR
     * results no longer match and are ignored.
     */
    final void loadCache(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName))
        {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if(fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Makes fileName the current file. If no map is registered under it, a new map (empty, or with
     * the outgoing entries when mergeCurrent) is registered and a load is started. The LOADED
     * result later calls this again and finds the registered map.
     */
    final void setCurrentFile(String fileName, boolean mergeCurrent)
    {
        AudioCacheMap newCache = getCache(fileName);
        if(newCache == null)
        {
            // Kept so the outgoing entries can still be merged after cacheMap points to the new
            // map.
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            // With mergeCurrent, the outgoing map's entries are kept here too.
            if(mergeCurrent && outgoing != null)
                cacheMap.merge(outgoing);
            AudioCacheService.registerCache(fileName, cacheMap);
            loadCache(fileName);
        }
        else
        {
            // An adopted map may have lost its listeners in an earlier onDestroy, so both are
            // attached again here.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            if(mergeCurrent && cacheMap != null && newCache != cacheMap)
            {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set only after the map swap. The new-map path registers under fileName directly, so it
        // does not depend on this order.
        currentFileName = fileName;
    }

    /**
     * Returns true when the URI is already pending, is cached with its file present, or a new
     * download started. Returns false for an empty URI, a null map, or no connectivity when no
     * cached copy can be used. overwrite only skips the cached check, and the download then starts
     * under a path freshly made by createFilePath.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if(isPending(fromUri))
            return true;

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && cacheMap.isCached(fromUri))
            {
                String toPath = cacheMap.getFilePath(fromUri);
                // An entry flagged cached whose file no longer exists falls through to a new
                // download.
                if (new File(toPath).exists())
                {
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (ConnectivityUtils.isConnected())
            {
                cacheMap.setStatus(fromUri, CacheItem.State.QUEUED);
                
                //to make sure the destination directory exists
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path goes into the map before the downloader starts, so getFilePath
                // returns it during the download.
                cacheMap.setFilePath(fromUri, cacheMap.createFilePath(fromUri));
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", autoplay);
                // The downloader receiver compares this name with currentFileName. If the current
                // file changed meanwhile, the result is forwarded to AudioCacheUpdater for this
                // name instead of being applied only to the current map.
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloaderIntent.putExtra("com.cyranex.forouhar.amardig.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.cyranex.forouhar.amardig.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Every started download shows the notification and adds one to activeDownloads.
                // Recording the key afterwards makes a repeated request return early at the
                // isPending check.
                showNotification(getNotificationBuilder().setContentText("").build());
                startService(downloaderIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }
    /*the string is the path*/
    public final String getCurrentCacheDir()
    {
        // Empty once the service has been destroyed.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final boolean download(String fromUri)
    {
        return downloadFile(fromUri, false, false, null);
    }


    /**
     * Returns false with no map, an empty URI, no connectivity, or an item not flagged cached.
     * Otherwise it returns true before any delete finishes; a stored path that is empty also gives
     * true with nothing changed.
     */
    public final boolean delete(final String fromUri)
    {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isConnected()
                && cacheMap.isCached(fromUri))
        {
            /*just delete the file and do the updates*/
            final String path = cacheMap.getFilePath(fromUri);
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    new FileDeleteTask(
                            new FileDeleteTask.Listener()
                            {
                                @Override
                                public void onComplete(boolean success)
                                {
                                    // The map is changed and DELETED sent only after the task
                                    // reports success; on failure the map keeps the item flagged
                                    // cached.
                                    if (success)
                                    {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.State.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }).execute(path);
                } else
                {
                    // A file that is already gone counts as deleted: the flag is cleared without a
                    // DELETED broadcast.
                    cacheMap.setCached(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * After onDestroy, these lookups return an empty item or false instead of throwing.
     */
    public final CacheItem getItem(String fromUri)
    {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean contains(String fromUri)
    {
        return cacheMap != null ? cacheMap.contains(fromUri) : false;
    }

    public final boolean isCached(String fromUri)
    {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles the downloader's results. Each result carries the file name that was current when
     * its download started, and isCurrent tells whether it still is. Results for the current file,
     * or for keys the current map holds, update that map and tell clients. DOWNLOADED results for
     * any other file are also forwarded to AudioCacheUpdater. Every ending result for a pending
     * download lowers activeDownloads, and the last one saves if changed and leaves the
     * foreground.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.AUDIO_CACHE_FILENAME");
            // A missing name never counts as current.
            boolean isCurrent = (filename != null && filename.equals(currentFileName));

            if ("com.cyranex.forouhar.amardig.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // cacheMap is used unchecked here. That relies on onDestroy unregistering this
                    // receiver before it sets cacheMap to null.
                    if (isCurrent || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        // A DOWNLOADING result also marks the key pending. A download seen only
                        // this way is then tracked, and its end lowers the count (clamped at zero)
                        // like any other.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // This is a separate if rather than an else-if, but it tests the same action as the
            // one above, so at most one of the two matches.
            if ("com.cyranex.forouhar.amardig.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    boolean pending = false;

                    if (isCurrent || cacheMap.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", false);

                        if (autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Read before the key is removed from pendingDownloads, since isPending
                        // would be false afterwards.
                        pending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);
                        if (pending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    //directly to updater
                    if (!isCurrent)
                    {

                        // Forwarded with all the downloader's extras plus the file name, key and
                        // path; if any of the three is empty, nothing is forwarded. This also runs
                        // when the branch above matched because the current map held the key, so
                        // such a download updates both maps.
                        String cacheFileName = filename, key = fromUri, destinationPath = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.TO_PATH");
                        if(cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && destinationPath != null && !destinationPath.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.cyranex.forouhar.amardig.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.cyranex.forouhar.amardig.extra.KEY", key);
                            updaterIntent.putExtra("com.cyranex.forouhar.amardig.extra.PATH", destinationPath);
                            // Started as a foreground service, so from API 26 AudioCacheUpdater
                            // must enter the foreground soon after it starts.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fromUri))
                    {
                        long bytesProgress = intent.getLongExtra("com.cyranex.forouhar.amardig.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.cyranex.forouhar.amardig.extra.TOTAL_BYTES", 0);

                        // show only the file name of the destination path
                        String toPath = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.TO_PATH");
                        String displayName = "";
                        if (toPath != null)
                        {
                            int i;
                            // Keeps what follows the last slash, or the last backslash when there
                            // is no slash. For example, a/b/song.mp3 shows as song.mp3, and a path
                            // with neither is shown whole.
                            if ((i = toPath.lastIndexOf('/')) < 0)
                                i = toPath.lastIndexOf('\\');
                            if (i >= 0)
                                toPath = toPath.substring(i + 1);
                            displayName = toPath;
                        }

                        // The shared builder is changed in place, so the title and flags set in
                        // getNotificationBuilder stay. Posting under the foreground id replaces
                        // the notification shown by showNotification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) bytesTotal, (int) bytesProgress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // A key that is only pending is also handled here; the map's status changes
                    // only when the result is current or the map holds the key.
                    if (isCurrent || cacheMap.contains(fromUri) || isPending(fromUri))
                    {
                        if (isCurrent || cacheMap.contains(fromUri))
                            cacheMap.setStatus(fromUri, CacheItem.State.CANCELLED);
                        boolean pending;
                        if(isCurrent || isPending(fromUri))
                        {
                            pending = true;
                        }
                        else
                            pending = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (pending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyranex.forouhar.amardig.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrent || cacheMap.contains(fromUri) || isPending(fromUri))
                    {
                        if (isCurrent || cacheMap.contains(fromUri))
                            cacheMap.setStatus(fromUri, CacheItem.State.ERROR);
                        // A non-empty downloader message goes to broadcastError(String); otherwise
                        // the no-argument form sends an empty FILE extra.
                        String message = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            broadcastError(message);
                        else
                            broadcastError();
                        boolean pending;
                        if(isCurrent || isPending(fromUri))
                        {
                            pending = true;
                        }
                        else
                            pending = false;
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        if (pending)
                        {
                            --activeDownloads;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Saves the current map under currentFileName when a change came after the last completed
     * save. With an empty currentFileName, startSaver does nothing.
     */
    private void saveCurrentIfChanged()
    {
        if(isChanged())
        {
            saveCache(currentFileName);
        }
    }

    /**
     * These setters pass straight to the current map and do nothing once onDestroy has set
     * cacheMap to null.
     */
    public final void setItemFlag(String fromUri, boolean cached)
    {
        if (cacheMap != null)
            cacheMap.setCached(fromUri, cached);
    }

    public final void setItemProgress(String fromUri, int percent)
    {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, percent);
    }

    public final void setItemProgressStatus(String fromUri, int percent, CacheItem.State status)
    {
        if(cacheMap != null)
            cacheMap.setProgressStatus(fromUri, percent, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.State status)
    {
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public final void setPlaybackPosition(String fromUri, int position)
    {
        if (cacheMap != null)
            cacheMap.setPlaybackPosition(fromUri, position);
    }

    /**
     * Empty, not null, when there is no map.
     */
    public final String getFilePath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri)
    {
        return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
    }

    private boolean isChanged()
    {
        // Example: a change at 5000 ms after a save at 4000 ms means a save is due. The SAVED
        // result of a save started at 6000 ms clears it.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Ignores empty names. A null map removes the entry, since the ConcurrentHashMap accepts no
     * null values.
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if(filename == null || filename.length() <= 0)
            return;
        if (AudioCacheService.cacheMaps == null)
        {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if(cacheMaps != null)
        {
            if(cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before anything is registered. The guards also keep a null
     * key away from ConcurrentHashMap.get, which throws on one.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }

    /**
     * Reads the flag that markNotFound writes, and returns false if it was never written. The name
     * must not be null, as length() is called on it before any check.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        boolean notFound = false;
        if (filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * apply writes the preference asynchronously. This class sets the flag only to true and never
     * removes it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
     * process get them. Each intent carries CATEGORY_DEFAULT, so a receiver's filter must list
     * that category to match, as the filters in onCreate do.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    /**
     * ERROR with an empty FILE extra, for failures not tied to one item, such as a failed load.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures; the message comes from a string resource formatted with the path.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }


    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when downloadFile finds the file already cached and present, after setting its status
     * to READY.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.cyranex.forouhar.amardig.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyranex.forouhar.amardig.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate and null before it, so no broadcast helper may run earlier.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * ArraySet stores a key once, so a key added by downloadFile and again by DOWNLOADING is held
     * once and removed once.
     */
    private void addPendingDownload(String key)
    {
        if(pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }


    /**
     * Safe with a null key or a null set; both give false.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Passed to every map this service constructs.
     */
    static int defaultCacheSize()
    {
       return 1024;
    }

    /**
     * Built once and reused, so PROGRESS updates change only the text and bar, and downloadFile's
     * empty content text clears the last file name. The channel id matches the one created in
     * onCreate, and setOnlyAlertOnce keeps repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each bind gets a new LocalBinder built from this service instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Preferences file holding the notfound_ flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";

}
