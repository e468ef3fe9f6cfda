/*
 * Drives the app under Robolectric from a script of actions and prints a text snapshot of the
 * screen after launch and after each action. start reads the "actions" property, perform turns
 * each verb into a UI or system event and then pumps the host, and print renders the rows, the
 * player controls, menus, toasts, dialogs, started activities, system sound settings and running
 * services. The fields carry state between calls: print records a write-settings request that a
 * later allow or deny answers, rotate keeps an open permission request for the recreated screen,
 * and lastToast and lastDialog keep a toast or dialog from printing twice. With remote set,
 * serveRemoteTracks saves the playlist before the app is launched.
 */
package com.cyranex.forouhar.amardig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The start: launches the app as Android does, from the manifest's MAIN/LAUNCHER intent, under
 * Robolectric, and prints what the screen shows. The system property "actions" holds what the user
 * does, separated by ';' (see README), and the screen is printed after each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    /**
     * Used to build the service class name of an intent action and to qualify extra keys that have
     * no dot.
     */
    private static final String PACKAGE = "com.cyranex.forouhar.amardig";
    private final AppHost host = new AppHost();
    /**
     * Replaced on rotate and restart, so every lookup goes through this field rather than a kept
     * reference.
     */
    private Audio524209 activity;
    /**
     * Toast text seen at the last print; a toast is printed only when its text differs, so the
     * same text twice in a row prints once.
     */
    private String lastToast;
    /**
     * The dialog that was showing at the last print, or null when none was.
     */
    private Dialog lastDialog;
    /**
     * Set by print when the app asks for the write-settings screen, and cleared by the next allow
     * or deny.
     */
    private ShadowActivity.IntentForResult pendingSettings;
    /** A permission request still open when the screen was recreated; its answer goes to the new screen. */
    private ShadowActivity.PermissionsRequest askedBeforeRotation;
    /** The row menu that a long press without an entry title shows, printed once. */
    private String shownMenu;
    /** With -Dremote=true, what $STREAM and $FILES in the actions stand for. */
    private String streamUrl = "", filesUrl = "";

    @Test
    public void start() throws IOException {
        // Must run before launch so the playlist is saved and the URLs exist for the $STREAM and
        // $FILES substitution below.
        if (Boolean.getBoolean("remote")) {
            serveRemoteTracks();
        }
        activity = host.launch();
        print("launch");
        String actions = System.getProperty("actions", "").replace("$FILES", filesUrl).replace("$STREAM", streamUrl);
        for (String action : actions.split(";")) {
            action = action.trim();
            if (!action.isEmpty()) {
                // A limit of 3 keeps spaces in the last part, so "row 2 Add to queue" gives "row",
                // "2" and "Add to queue".
                perform(action.split("\\s+", 3));
                print(action);
            }
        }
    }

    private void perform(String[] parts) {
        switch (parts[0]) {
            case "tap":
                // Only rows that are laid out have a view holder; see row.
                row(Integer.parseInt(parts[1])).performClick();
                break;
            case "click":
                activity.findViewById(id(parts[1])).performClick();
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(parts[1]));
                break;
            case "row": {
                // a long press on row parts[1]: alone it shows the row's context menu, with parts[2] it picks the entry of that title
                if (parts.length > 2) {
                    host.pick(activity, Integer.parseInt(parts[1]), parts[2]);
                    break;
                }
                // The header and item titles are kept in shownMenu and come out in the next print.
                ContextMenuBuilder menu = host.rowMenu(activity, Integer.parseInt(parts[1]));
                StringBuilder titles = new StringBuilder("  row menu: ").append(menu.getHeaderTitle());
                for (int i = 0; i < menu.size(); i++) {
                    titles.append(" | ").append(menu.getItem(i).getTitle());
                }
                shownMenu = titles.append('\n').toString();
                break;
            }
            case "allow":
            case "deny":
                answerSystem("allow".equals(parts[0]));
                break;
            case "seek": {
                SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
                // setProgress clamps to the bar's range, and the listener then gets that clamped
                // value with fromUser true, as a drag by the user reports it.
                bar.setProgress(Integer.parseInt(parts[1]));
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
                break;
            }
            case "dialog": {
                // "dialog ok" presses the positive button and any other word the negative one; a
                // dialog that is not an AlertDialog is cancelled whatever the word.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog) {
                    ((AlertDialog) dialog).getButton("ok".equals(parts[1]) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                } else if (dialog != null) {
                    dialog.cancel();
                }
                break;
            }
            case "intent": {
                // an intent to a service of the app: intent CLASS ACTION [data=URI] [EXTRA=value ...]
                String[] words = String.join(" ", parts).split("\\s+");
                // For "intent SoundboardService PLAY volume=5" the class is PACKAGE +
                // ".SoundboardService" and the action is the literal word "PLAY".
                Intent intent = new Intent(words[2]).setClassName(host.app, PACKAGE + "." + words[1]);
                for (int i = 3; i < words.length; i++) {
                    String[] kv = words[i].split("=", 2);
                    // "volume" becomes PACKAGE + ".extra.volume", while a key with a dot such as
                    // "android.intent.extra.TEXT" is kept as written.
                    String key = kv[0].contains(".") ? kv[0] : PACKAGE + ".extra." + kv[0];
                    // The key "data" sets the intent's URI and never becomes an extra; otherwise
                    // "-3" is put as an int, "true" as a boolean and anything else as a string.
                    if (kv[0].equals("data")) {
                        intent.setData(Uri.parse(kv[1]));
                    } else if (kv[1].matches("-?\\d+")) {
                        intent.putExtra(key, Integer.parseInt(kv[1]));
                    } else if (kv[1].matches("true|false")) {
                        intent.putExtra(key, Boolean.parseBoolean(kv[1]));
                    } else {
                        intent.putExtra(key, kv[1]);
                    }
                }
                host.app.startService(intent);
                break;
            }
            case "wait":
                host.advance(Long.parseLong(parts[1]));
                break;
            case "rotate":
                // Taken before recreating, since the new activity's shadow has no record of a
                // request made by the old one.
                askedBeforeRotation = shadowOf(activity).getLastRequestedPermission();
                activity = host.recreate();
                break;
            case "restart":
                // The old activity is torn down fully and pumped before a fresh launch, as a user
                // closing and reopening the app would.
                host.controller.pause().stop().destroy();
                host.pump();
                activity = host.launch();
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + parts[0]);
        }
        // Runs posted work after each action so the print that follows sees its effects.
        host.pump();
    }

    /**
     * Answers what Android shows over the app: the write-settings screen, or the storage
     * permission request.
     */
    private void answerSystem(boolean allow) {
        // The write-settings screen is answered first; a permission request waits for the next
        // allow or deny.
        if (pendingSettings != null) {
            host.allowWriteSettings(allow);
            // to this screen, recreated or not, as Android delivers it
            shadowOf(activity).callOnActivityResult(pendingSettings.requestCode, Activity.RESULT_OK, null);
            pendingSettings = null;
            return;
        }
        // On a recreated screen the shadow holds no request, so the one saved by rotate is used.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            request = askedBeforeRotation;
        }
        // Cleared on every answer so a saved request cannot be answered twice.
        askedBeforeRotation = null;
        if (request != null) {
            // Every requested permission gets the same result, granted or denied.
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) {
                // Granted on the application before the callback so that checks made inside it
                // already see the permissions.
                shadowOf(host.app).grantPermissions(request.requestedPermissions);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /**
     * Starts the stand-ins of a stream server (its status page shows the figures of the property
     * "stream") and of a web server with audio files on loopback, and gives the app a saved
     * playlist, as an earlier run would have left it: the resource tracks, the live stream "Radio"
     * and the remote file "Remote track".
     */
    private void serveRemoteTracks() throws IOException {
        // Six integers and then an optional title; the split limit of 7 keeps "Evening news" as
        // one field, and an empty property gives a server with no figures.
        String figures = System.getProperty("stream", "12 1 40 100 30 128 Evening news");
        StreamStatusServer stream;
        if (figures.isEmpty()) {
            stream = StreamStatusServer.empty();
        } else {
            String[] fields = figures.split("\\s+", 7);
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i]);
            }
            stream = new StreamStatusServer(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                    fields.length > 6 ? fields[6] : "");
        }
        AudioFileServer files = new AudioFileServer();
        // The resource tracks are extended with one live and one remote file entry before the list
        // is saved.
        List<AudioItem> tracks = host.resourceTracks();
        tracks.add(new AudioItem(stream.streamUrl(), "Radio", "A live stream", AudioItem.Source.LIVE));
        tracks.add(new AudioItem(files.url("/track.mp3"), "Remote track", "A file on a web server", AudioItem.Source.URL));
        host.savePlaylist(tracks);
        // Kept for the $STREAM and $FILES substitution in start.
        streamUrl = stream.streamUrl();
        filesUrl = files.url("");
        System.out.println("stream stand-in: " + streamUrl + "   audio file stand-in: " + filesUrl);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Returns null for positions that are not laid out, such as rows scrolled off screen.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + position);
        }
        return holder.itemView;
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void print(String action) {
        StringBuilder sb = new StringBuilder("\n> ").append(action).append('\n');
        sb.append("[").append(activity.getTitle()).append("]\n");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The activity's private field is read by reflection; rows are marked current only while
        // it is set.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // A row with no view holder prints its index alone.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            boolean current = playlist != null && playlist.getCurrentIndex() == i;
            sb.append(current ? " > " : "   ").append(i).append("  ").append(holder != null ? texts(holder.itemView) : "");
            AudioCacheService cache = ReflectionHelpers.getField(activity, "audioCacheService");
            String uri = playlist != null ? playlist.getItemUri(i) : null;
            if (cache != null && uri != null && cache.contains(uri)) {
                CacheItem ci = cache.getItem(uri);
                // The file path is shown only for items the cache marks persistent.
                sb.append("   [cache ").append(ci.state).append(ci.persistent ? ", file " + cache.getFilePath(ci.fileName) : "").append(']');
            }
            sb.append('\n');
        }
        sb.append("  ").append(text(R.id.track_title)).append("   ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A visible play button means playback is paused, so that button's visibility alone gives
        // the shown state.
        sb.append("   [").append(visible(R.id.play) ? "play" : "pause").append("]  seek ").append(bar.isEnabled() ? bar.getProgress() + "/" + bar.getMax() : "off");
        // Private methods of the activity are called by reflection and their results printed with
        // toString.
        sb.append("   shuffle ").append(ReflectionHelpers.callInstanceMethod(activity, "resolveShuffleMode").toString());
        sb.append("   repeat ").append(ReflectionHelpers.callInstanceMethod(activity, "resolveRepeatMode").toString()).append('\n');
        if (shownMenu != null) {
            sb.append(shownMenu);
            // Cleared so a row menu appears in the print after its action only.
            shownMenu = null;
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            sb.append("  toast: ").append(toast).append('\n');
        }
        lastToast = toast;
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Printed only while showing and when it is not the same dialog object as at the last
        // print.
        if (dialog != null && dialog.isShowing() && dialog != lastDialog) {
            sb.append("  dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        lastDialog = dialog != null && dialog.isShowing() ? dialog : null;
        ShadowActivity.IntentForResult forResult;
        // Drains every pending result request; only write-settings ones are kept, and the last one
        // wins.
        while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(forResult.intent.getAction())) {
                pendingSettings = forResult;
            }
        }
        // Each of these system sound settings is printed only once it holds a value.
        for (String sound : new String[] { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT }) {
            String uri = Settings.System.getString(activity.getContentResolver(), sound);
            if (uri != null) {
                sb.append("  system ").append(sound).append(": ").append(uri).append('\n');
            }
        }
        if (host.running(SoundboardService.class) != null) {
            SoundboardService board = host.running(SoundboardService.class);
            sb.append("  soundboard: ").append(board.getState()).append(' ').append(board.getTrackTitle())
                    .append(' ').append(TimeFormatter.format(Math.max(board.getPosition(), 0))).append('\n');
        }
        AudioCacheService cache = host.running(AudioCacheService.class);
        // Skipped while the service has no cache map.
        if (cache != null && cache.cacheMap != null) {
            File dir = new File(cache.getCurrentCacheDir());
            String[] names = dir.list();
            // The download notification is reported while a foreground notification was posted and
            // foreground has not been stopped.
            sb.append("  cache folder: ").append(names != null ? String.join(", ", names) : "")
                    .append(shadowOf(cache).getLastForegroundNotification() == null || shadowOf(cache).isForegroundStopped()
                            ? "" : "   download notification shown").append('\n');
        }
        Intent started;
        // Drains the started-activity queue so each started activity is printed once, with its
        // text extra when present.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            sb.append("  started: ").append(started.getAction());
            if (started.getStringExtra(Intent.EXTRA_TEXT) != null) {
                sb.append(" \"").append(started.getStringExtra(Intent.EXTRA_TEXT)).append('"');
            }
            sb.append('\n');
        }
        System.out.print(sb);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The texts of the visible TextViews under a view, joined by " | ".
     */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // A TextView with text contributes that text and nothing more; an empty one contributes
        // nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String s = texts(group.getChildAt(i));
                if (!s.isEmpty()) {
                    // The separator goes only between non-empty parts, so blank children leave no
                    // stray " | ".
                    sb.append(sb.length() > 0 ? " | " : "").append(s);
                }
            }
        }
        return sb.toString();
    }
}
