package com.cyranex.forouhar.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does for the app, under Robolectric, what Android does for it: starts the launcher activity from
 * the manifest, runs the services the app starts (each intent goes to the real service class, one
 * instance per class), binds the services the app binds, destroys a service once it is neither
 * started nor bound (as Android does), and runs the
 * main looper, the IntentService workers and AsyncTasks until nothing is left to do.
 * MediaPlayer is Robolectric's simulation: every data source plays for PLAY_MILLIS.
 * MediaMetadataRetriever (also simulated) gets the tags that the app's Ogg Vorbis assets carry.
 */
public class AppHost {
    static final int PLAY_MILLIS = 2000;
    private static final String PACKAGE = "com.cyranex.forouhar.amardig";
    /** The services the app binds, and the actions of its bind intents. */
    private static final Class<?>[] BOUND = { AudioService.class, AudioCacheService.class };
    private static final String[] BIND_ACTIONS = { null, PACKAGE + ".audio.action.START", PACKAGE + ".AudioCache.action.START",
            PACKAGE + ".audio.action.PLAY" };

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /** The service class each bound connection is bound to. */
    private final Map<ServiceConnection, Class<?>> bindings = new HashMap<>();
    /** The services started (at startService, as Android counts it) and not stopped since. */
    private final Set<Class<?>> started = new HashSet<>();
    /** The connection of the bind under way, until its intent reaches the started list. */
    private ServiceConnection binding;
    private final AtomicInteger runningTasks = new AtomicInteger();
    private final ExecutorService taskThreads = Executors.newCachedThreadPool();
    private int startId;
    ActivityController<? extends Activity> controller;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(PLAY_MILLIS, 0));
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            runningTasks.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            });
        });
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        takeBindsApartFromStarts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a newly installed app may not write system settings until the user allows it
        allowWriteSettings(false);
        // a new process: no receivers of an earlier run's contexts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        feedAssetTags("");
    }

    /**
     * Robolectric lists each bind among the started services; the host keeps binds apart, as
     * Android does: a bind records its connection, an unbind drops it. Each bound class gets one
     * binder, which gives its running instance, created at the bind as BIND_AUTO_CREATE does.
     */
    private void takeBindsApartFromStarts() {
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.setField(instrumentation, "boundServiceConnections", new ArrayList<ServiceConnection>() {
            @Override
            public boolean add(ServiceConnection connection) {
                binding = connection;
                return super.add(connection);
            }

            @Override
            public boolean remove(Object connection) {
                bindings.remove(connection);
                return super.remove(connection);
            }
        });
        ReflectionHelpers.setField(instrumentation, "startedServices", new ArrayList<Intent.FilterComparison>() {
            @Override
            public boolean add(Intent.FilterComparison intent) {
                if (binding == null) {
                    started.add(classOf(intent.getIntent()));
                    return super.add(intent);
                }
                bindings.put(binding, classOf(intent.getIntent()));
                binding = null;
                return true;
            }
        });
        for (Class<?> c : BOUND) {
            LocalBinder<Service> binder = new LocalBinder<>(null);
            ReflectionHelpers.setField(binder, "serviceReference", new WeakReference<Service>(null) {
                @Override
                public Service get() {
                    return service(c.asSubclass(Service.class));
                }
            });
            ComponentName name = new ComponentName(app, c);
            for (String action : BIND_ACTIONS) {
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(name), name, binder);
            }
        }
    }

    /**
     * Gives MediaMetadataRetriever the Vorbis comments (ARTIST, ALBUM, DATE) of each asset under dir.
     */
    private void feedAssetTags(String dir) {
        try {
            for (String name : app.getAssets().list(dir)) {
                String path = dir.isEmpty() ? name : dir + "/" + name;
                if (!name.endsWith(".ogg")) {
                    feedAssetTags(path);
                    continue;
                }
                try (AssetFileDescriptor afd = app.getAssets().openFd(path); InputStream in = app.getAssets().open(path)) {
                    Map<String, String> tags = vorbisComments(in.readAllBytes());
                    DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
                    String[][] keys = { { "ARTIST", "" + MediaMetadataRetriever.METADATA_KEY_ARTIST },
                            { "ALBUM", "" + MediaMetadataRetriever.METADATA_KEY_ALBUM }, { "DATE", "" + MediaMetadataRetriever.METADATA_KEY_DATE } };
                    for (String[] key : keys) {
                        if (tags.containsKey(key[0])) {
                            ShadowMediaMetadataRetriever.addMetadata(source, Integer.parseInt(key[1]), tags.get(key[0]));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The comments of an Ogg Vorbis file's comment header: NAME=value pairs after the vendor string.
     */
    static Map<String, String> vorbisComments(byte[] data) {
        Map<String, String> tags = new LinkedHashMap<>();
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("\u0003vorbis");
        if (at >= 0) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            buffer.position(at + 7);
            int vendorLength = buffer.getInt();
            buffer.position(buffer.position() + vendorLength);
            for (int n = buffer.getInt(); n > 0; n--) {
                byte[] comment = new byte[buffer.getInt()];
                buffer.get(comment);
                String[] pair = new String(comment, StandardCharsets.UTF_8).split("=", 2);
                if (pair.length == 2) {
                    tags.put(pair[0].toUpperCase(), pair[1]);
                }
            }
        }
        return tags;
    }

    /**
     * The user's answer on the system's "modify system settings" screen.
     */
    void allowWriteSettings(boolean allow) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Starts the activity of the manifest's MAIN/LAUNCHER intent, as the launcher does.
     */
    public Audio524209 launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        try {
            Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            controller = Robolectric.buildActivity(c, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        pump();
        return (Audio524209) controller.get();
    }

    /**
     * The context menu that a long press on the row at position shows.
     */
    public ContextMenuBuilder rowMenu(Audio524209 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /**
     * The entry of that title in the row's context menu, or null.
     */
    public MenuItem entry(Audio524209 activity, int position, String title) {
        ContextMenuBuilder menu = rowMenu(activity, position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Long-presses the row and picks the entry of that title, as the user does; false when the
     * menu has none.
     */
    public boolean pick(Audio524209 activity, int position, String title) {
        MenuItem item = entry(activity, position, title);
        if (item != null) {
            activity.onContextItemSelected(item);
            pump();
        }
        return item != null;
    }

    /**
     * The tracks of the resource arrays, as the app builds them.
     */
    public List<AudioItem> resourceTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        Resources res = app.getResources();
        expander.setTracks(res.getStringArray(R.array.Audio524209_track_files), res.getStringArray(R.array.Audio524209_track_titles),
                res.getStringArray(R.array.Audio524209_track_descriptions), res.getStringArray(R.array.Audio524209_track_types));
        return expander.build().items;
    }

    /**
     * Leaves a saved playlist of these tracks, as an earlier run would have, for the playlist
     * manager to load at the next start.
     */
    public void savePlaylist(List<AudioItem> items) throws IOException {
        Playlist playlist = new Playlist();
        playlist.playlistId = "Audio524209/playlist_0";
        playlist.category = "Audio524209";
        playlist.folder = "";
        playlist.items.addAll(items);
        new Playlist.PlaylistFile(playlist).save(app, Playlist.SAVED_PLAYLIST_FILENAME);
    }

    /**
     * Makes play a PLAY that names a playlist and carries the intent that loads it from its saved
     * file, as the app sends it.
     */
    public Intent namingPlaylist(Intent play, String playlistId, String filename) {
        return play.putExtra(PACKAGE + ".extra.PLAYLIST_ID", playlistId).putExtra(PACKAGE + ".extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, Audio524209_PlaylistManager.createLoadIntent(app, filename), 0));
    }

    /**
     * Recreates the activity, as a configuration change does.
     */
    public Audio524209 recreate() {
        controller.recreate();
        pump();
        return (Audio524209) controller.get();
    }

    /**
     * The running instance of a service, created (onCreate) on first use.
     */
    public <T extends Service> T service(Class<T> c) {
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return c.cast(s);
    }

    /**
     * The running instance of a service, or null.
     */
    public <T extends Service> T running(Class<T> c) {
        return c.cast(services.get(c));
    }

    /**
     * Moves the clock on by millis, running what falls due on the way.
     */
    public void advance(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, end - SystemClock.uptimeMillis())));
            pump();
        }
    }

    /**
     * Runs the main looper and delivers every intent the app started or stopped, until nothing is
     * left to do.
     */
    public void pump() {
        for (int round = 0; round < 10000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Service s : services.values().toArray(new Service[0])) {
                destroyIfUnused(s);
            }
            Intent start = shadowApp.getNextStartedService();
            if (start != null) {
                deliver(start);
                continue;
            }
            Intent stopped = shadowApp.getNextStoppedService();
            if (stopped != null) {
                started.remove(classOf(stopped));
                continue;
            }
            if (runningTasks.get() > 0 || idleWorkers()) {
                sleep();
                continue;
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                continue;
            }
            return;
        }
        throw new IllegalStateException("the app did not come to rest");
    }

    private void deliver(Intent intent) {
        Service s = service(classOf(intent).asSubclass(Service.class));
        // a new start: a stopSelf before it no longer counts
        ReflectionHelpers.setField(shadowOf(s), "selfStopped", false);
        started.add(s.getClass());
        s.onStartCommand(intent, 0, ++startId);
        idleWorkers();
        shadowOf(Looper.getMainLooper()).idle();
        destroyIfUnused(s);
    }

    /**
     * Android's rule: a service that no client binds is destroyed once it is not started, never
     * was, or has stopped itself.
     */
    private void destroyIfUnused(Service s) {
        if (!bindings.containsValue(s.getClass()) && (!started.contains(s.getClass()) || shadowOf(s).isStoppedBySelf())) {
            destroy(s);
        }
    }

    /**
     * Runs what the IntentService workers hold; true when any ran something.
     */
    private boolean idleWorkers() {
        boolean ran = false;
        for (Service s : services.values().toArray(new Service[0])) {
            if (s instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(s, "mServiceLooper");
                if (looper != null && !shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    ran = true;
                }
                if (shadowOf(s).isStoppedBySelf()) {
                    destroy(s);
                }
            }
        }
        return ran;
    }

    private void destroy(Service s) {
        if (services.remove(s.getClass()) != null) {
            started.remove(s.getClass());
            s.onDestroy();
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
