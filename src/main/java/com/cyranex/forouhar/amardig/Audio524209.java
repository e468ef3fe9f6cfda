/*
 * Lists a playlist of audio tracks, plays them through a bound AudioService and tracks their
 * downloads through a bound AudioCacheService. The list is built from resource arrays or, when a
 * saved list exists, loaded or expanded by Audio524209_PlaylistManager, which answers with local
 * broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into seek
 * bar, time, title and button updates while the service plays this list. onStart binds both
 * services and registers the receivers, and onStop saves the list and undoes all of it. Shuffle
 * and repeat modes live in shared preferences and take precedence over the playlist's own values.
 */
package com.cyranex.forouhar.amardig;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the music control buttons and is handed to PlaylistAdapter as
 * its context and as both of its listeners in refreshPlaylistView. Row taps therefore arrive in
 * onItemClick. Row menus are built in onCreateItemMenu and decoded in onContextItemSelected.
 */
public class Audio524209
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemMenuListener
{
    // ********************* Static Members ***************************
    private static boolean interactionsEnabled = true;
    /**
     * Shared by all instances of this screen. Its only use here is isParentReachable, which asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    // ****************** Instance Members ****************************

    // The toolbar swatch color, used as the background of the media controls.
    private int swatchColor;

    /**
     * setTrackTitle keeps this in step with the title view even when the view is not found yet. It
     * is saved in onSaveInstanceState and reapplied in onCreate. Several branches compare it with
     * the no_track string to decide whether the title may be overwritten or cleared.
     */
    private String statusText; // text shown as the track title

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It stays null
     * until the first bind completes, so each use first checks it.
     */
    private AudioService audioService;
    /**
     * Non-null only between its registration in onStart and its unregistration in onStop. The null
     * check in onStart keeps the same receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained once in onCreate. It registers and unregisters all three receivers, so playback,
     * ringtone and playlist-manager broadcasts reach this screen only through local, in-process
     * delivery.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStop unbinds if either is set, so a bind that is still in flight when the screen stops is
     * released as well.
     */
    private boolean cacheBound, cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * At most one pass runs at a time: updateCache starts a new one only when this is null or
     * FINISHED. onStop cancels it and sets it to null.
     */
    private CacheUpdateTask cacheUpdateTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Index of this class in the activity_000_classes resource array, or -1 when the class is not
     * listed. It is filled in onCreate and used to fetch the screen title for share text when no
     * track can be described.
     */
    int activityClassIndex = -1;
    /**
     * Setting type waiting for a permission outcome: 1 ringtone, 2 notification, 3 alarm, or -1
     * when nothing is pending. It doubles as the runtime permission request code and is saved and
     * restored with the instance state, so the choice survives recreation during the permission
     * flow.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending setting applies to, or -1. It is cleared together with
     * permissionRequestCode whenever a request ends, whether it was granted, refused or cancelled.
     */
    private int permissionTargetPosition = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused. Each toggle of shuffle or repeat replaces
     * the text of this one toast instead of queueing a new one.
     */
    private Toast toast = null;

    /**
     * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view to remember the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog shows, reset to
     * 0 for each new track, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. onPrepareDialog hides the heading, divider and text
     * of any section whose value is null or empty, while an empty title falls back to
     * track_has_no_title. All of them are written to and read from the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is non-null from the moment the user picks track
     * info until a metadata callback or a cancel clears it. It is saved as a Parcelable, so a
     * recreated screen reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
     * Completion callbacks set it to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no stream info. hasNewHtml returns false
     * for it, so asking again shows the dialog at once without a new fetch. It is written inside
     * the metadata callback outside the handler post as well as on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Tints for the controls. applyThemeColors overwrites both when a colour is passed in or a
     * toolbar theme resolves, and the shuffle and repeat indicators then pick between them by
     * mode.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Playlist this screen shows. It is replaced by lists delivered from the playlist manager and,
     * in onServiceConnected, by the service's own object when both describe the same playlist, so
     * it may be the very object the service plays.
     */
    private Playlist playlist;
    /**
     * Decided in onCreate by Playlist.hasSavedPlaylist, or restored from the bundle. It gates
     * saving in onStop and reloading or re-expanding in onRestart.
     */
    private boolean playlistIsExpandable; // does it have an expander (resources or URL)?
    /**
     * Cleared in onCreate and after each use. When it is set and no explicit track is pending, row
     * 0 is played once both the service and the playlist are available.
     */
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Same pairing as cacheBound and cacheBinding: binding marks the request, bound marks the
     * arrived connection, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refresh action found in onCreateOptionsMenu when needRefreshAction is set, otherwise null.
     * Its action view is expanded as a progress indicator while the playlist expands and collapsed
     * by hideRefreshItem.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that showRefreshItem ran before the options menu existed. onCreateOptionsMenu then
     * expands the refresh action as soon as it finds the item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for playlists backed by a saved file. Only then does onCreateOptionsMenu keep the
     * refresh action; otherwise the item is removed from the menu.
     */
    private boolean needRefreshAction;

    /**
     * Gate both the entries offered in the row context menu and the handling of those entries in
     * onContextItemSelected. shareActionVisible decides whether the toolbar share action is shown
     * or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * True while the track info dialog is open. The dialog's OK and cancel listeners clear it.
     * When it is set, onCreate loads the saved playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;

    /**
     * Alternates on each run of the blinker task, so the current time label hides and shows in
     * turn while playback is paused.
     */
    private boolean titleBlinkVisible = false;

    private AudioCacheApi pendingTask;
    /**
     * Views are looked up lazily by id and cached here. onStop drops seekBar and trackTitleView so
     * the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so its posts run on the main thread. Metadata callbacks use it to
     * open and close dialogs and to show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Row requested through the "AutoPlayTrack" intent extra, or -1 when none. onServiceConnected
     * or refreshPlaylistView consumes it, whichever first finds both the service and the playlist
     * present.
     */
    private int autoPlayTrack = -1;

    // ********************* Private Methods ***************************
    private static String getEventName()
    {
        // Appends "Audio" and "_event" and lower-cases the whole, which gives "audio_event".
        StringBuilder sb = new StringBuilder();
        sb.append("Audio");
        sb = sb.append("_event");
        return sb.toString().toLowerCase();
    }

    /**
     * Maps a RingtoneManager sound type (ringtone, notification or alarm) to its display name. Any
     * other value throws IllegalArgumentException. Callers turn the menu's alarm setting 3 into
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType)
    {
        final int resource;
        switch (soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resource = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resource = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            default:
            {
                // TYPE_RINGTONE shares its branch with default so that any value not matched above
                // reaches the throw. For example, the menu's setting code 3 must be turned into
                // TYPE_ALARM before it gets here, or it would be rejected.
                if (soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    resource = R.string.ringtone;
                }
                else
                {
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
                }
            }
        }
        return getString(resource);
    }

    /**
     * Makes the row the playlist's current index, hands the playlist to the service and sends a
     * play intent carrying the row as TRACK_INDEX. It does nothing when the adapter has no item at
     * that row or the service is not yet bound.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // startIndex is reset to 0 and auto-play turned off, as is also done before the pause
            // and stop requests in the context menu. The track to play comes from the TRACK_INDEX
            // extra.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // create the intent to start the service
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", position);

            startService(audioIntent);
            // Dropping the cached title view makes setTrackTitle look it up again by id on its
            // next call.
            trackTitleView = null;

            // When the connection is not up yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls once it arrives. Otherwise they are
            // refreshed right away.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns false for a null URI, or for the stream that last returned no info. Either way
     * onPrepareDialog shows the dialog directly instead of starting another fetch.
     */
    private boolean hasNewHtml(String url)
    {
        if (url == null)
        {
            return false;
        }
        if (url.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service maps it to. A cache record whose file was removed from storage gives false,
     * and CacheUpdateTask then clears the record.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Below API 23 (Android 6.0) writing system settings needs no runtime grant, so the method
     * returns true. From API 23 Settings.System.canWrite reports whether this app has been
     * allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * First gate for ringtone, notification and alarm. It records the pending choice, then asks
     * the user to open the system write-settings page. OK launches that page with request code 50,
     * which onActivityResult matches in order to continue through setMediaWithPermission. Cancel,
     * back or any other outcome clears the pending values.
     */
    private void requestWriteSettingsThen(final int settingType, final int position)
    {
        permissionRequestCode = settingType;
        permissionTargetPosition = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI makes the system page open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cyranex.forouhar.amardig"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                            {
                                permissionRequestCode = -1;
                                permissionTargetPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTargetPosition = -1;
                    }
                }
        );
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. A device without a phone radio gets false, which hides the ringtone menu
     * entry and makes setTrackAs refuse ringtone requests.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with the secondary colour, and SHUFFLE tints
     * the current icon with the primary colour. Any other value resets to the plain icon in the
     * secondary colour and returns early. Nothing happens when the indicator view is not in the
     * layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = primaryColor;
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, which may be a
     * separate object, and reshuffles each when turning shuffle on. It then updates the icon,
     * stores the mode name under PLAYLIST_MODE, where resolveShuffleMode reads it first, and shows
     * the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String requestText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // shuffle the list
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reuseShuffledList = false;
                if (playlist != null)
                {
                    Playlist activityPlaylist = playlist;
                    if (activityPlaylist != null && activityPlaylist.shuffledItems != null)
                    {
                        // The service copies the screen's shuffled order when its own list is
                        // empty or the same length, so both show one order. For example, 12
                        // shuffled rows and a service list of 12 are copied, while a service list
                        // of 10 shuffles on its own.
                        if (servicePlaylist.items == null
                                || servicePlaylist.items.size() == 0
                                || activityPlaylist.shuffledItems.size() == servicePlaylist.items.size())
                        {
                            servicePlaylist.shuffledItems = new ArrayList<>(activityPlaylist.shuffledItems);
                            reuseShuffledList = true;
                        }
                    }
                }

                if (!reuseShuffledList)
                {
                    // shuffle the list
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sp = getActivityPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // resolveShuffleMode can next read it.
                e.commit();
            }
        }

        if (requestText != null && requestText.length() > 0)
        {
            showToast(requestText);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
     * in the primary colour. ALL_TRACKS shows the plain icon in the primary colour. Any other
     * value falls back to the plain icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            int iconId;
            switch (repeatMode)
            {
                case OFF:
                {
                    iconId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    break;
                }
                case ONE_TRACK:
                {
                    iconId = R.drawable.ic_repeat_one_black_24dp;
                    color = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    iconId =  R.drawable.ic_repeat_black_24dp;
                    // Two statements later this filter is replaced by the primary-colour SRC_IN
                    // filter set for every matched mode.
                    repeatView.setColorFilter(ThemeUtils.resolveColorAttr(Audio524209.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                }
                default:
                {
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatView.setImageDrawable(getResources().getDrawable(iconId));
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the screen's playlist, redraws the indicator, stores
     * the name under REPEAT_MODE for resolveRepeatMode, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String requestText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getActivityPreferences();
        if (sp != null)
        {
            SharedPreferences.Editor e = sp.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if (requestText != null && requestText.length() > 0)
        {
            showToast(requestText);
        }
    }

    /**
     * Only the exact "mounted" state counts, so read-only storage blocks setting a sound here.
     * CacheUpdateTask, by contrast, also accepts "mounted_ro".
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Second gate before setTrackAs: write access to external storage. Without it, the user sees a
     * rationale dialog when the system asks for one, whose OK sends the request; otherwise the
     * request is sent directly. The setting type is the request code, so
     * onRequestPermissionsResult knows which sound to set. With access granted, it sets the sound
     * at once and clears the pending values.
     */
    private void setMediaWithPermission(int settingType, int position)
    {
        permissionRequestCode = settingType;
        permissionTargetPosition = position;

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio524209.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audio524209.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                    {
                                        permissionRequestCode = -1;
                                        permissionTargetPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTargetPosition = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(Audio524209.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to ringtone, notification and alarm. Any other type sets
            // nothing but still clears the pending fields.
            switch (settingType)
            {
                case 1:
                {
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTargetPosition = -1;
        }
    }

    /**
     * Checks every precondition, then leaves the work to SetRingtoneService with an intent
     * carrying the item, the playlist folder and the sound type. It refuses with a long toast when
     * storage is not mounted, there is no playlist, the row is invalid, the track is a live
     * stream, or a ringtone is asked for on a device without telephony.
     */
    private void setTrackAs(int position, int soundType)
    {
        if (isExternalStorageMounted())
        {
            // get the media file ID resource
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position)
                        : null;
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Only the ringtone type needs a phone. Notification and alarm sounds are
                    // still allowed when hasTelephony is false.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Start SetRingtoneService to assign the file as the type defined by soundType

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cyranex.forouhar.amardig.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cyranex.forouhar.amardig.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cyranex.forouhar.amardig.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument.
     * Dismissing the dialog with back goes to the cancel listener instead, so callers pass both in
     * order to clear their pending state in every case.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty text shows nothing. Otherwise the single toast gets the new text and is shown
     * again, so several quick changes update one message.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds share text: the title, then any of artist, album and year that are present, joined by
     * ", " inside parentheses, then the URI when it may be copied. Title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)". Without a title only the URI is used. The
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String describe = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (item.hasCopyableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
                describe = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    describe =  item.uri;
                }
            }
        }
        return getString(R.string.listening_to, describe);
    }

    /**
     * Shows details for a live stream. It clears the pending fetch first, so a late cancel of the
     * progress dialog finds no task. The dialog work is posted to the main thread because stream
     * callbacks may arrive elsewhere. Artist, album and year are set empty so those sections are
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // in case the dialog was showing for a previous item
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String shoutcast = "";
                    // Only the shared StreamInfo.empty() instance counts as "no data", because the
                    // test compares by identity. With no data the dialog shows just the item title
                    // and description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String title;
                        String eol = System.getProperty("line.separator");
                        // A non-empty stream name goes under the title after a blank line, for
                        // example "Radio X", an empty line, then "Jazz 24". Otherwise the title
                        // stands alone.
                        if (streamInfo.getName().length() > 0)
                        {
                            title = item.title + eol + eol + streamInfo.getName();
                        }
                        else
                        {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        StringBuilder sb = new StringBuilder();

                        // A non-zero online value selects the online status text. The listener,
                        // peak, maximum and bitrate lines follow, each on its own line.
                        sb.append(
                                getString(streamInfo.online != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ));

                        sb.append(eol).append(getString(
                                R.string.metadata_current_listeners,
                                streamInfo.listeners,
                                streamInfo.listenerLimit));

                        sb.append(eol).append(
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners));

                        sb.append(eol).append(
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners));

                        sb.append(eol).append(getString(R.string.metadata_bitrate, streamInfo.bitrate));

                        shoutcast = sb.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Reconciles cache records for every row with the files on storage and with what the service
     * is playing. updateCache sets owner before executing it. The background pass returns whether
     * any record changed, and onPostExecute then redraws the list.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio524209 owner;

        @Override
        protected final void onPostExecute(Object o)
        {
            // doInBackground returns an autoboxed Boolean, so this cast holds. The adapter is
            // redrawn only when something changed, the task was not cancelled, and the list view
            // still exists.
            Boolean result = (Boolean)o;

            if (!isCancelled()
                    && result.booleanValue()
                    && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
            // nothing to do
        }

        @Override
        protected final Object doInBackground(Object[] param)
        {
            // Without a playlist or a bound cache service nothing is checked, and the pass reports
            // no change.
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;

            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts as available here, because the pass only checks
                // whether files exist.
                boolean mediaStorageAvailable = "mounted".equals(state)
                        || "mounted_ro".equals(state);
                // Queued downloads are started below only while the device is online.
                boolean connected = ConnectivityUtils.isOnline();

                if (owner.audioService != null)
                {
                    // Playlist may be the one being used by AudioService
                    boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem playTrack;
                    if (playingCurrentPlaylist)
                    {
                        playTrack = owner.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When the service plays another list, a placeholder item stands in. Every
                        // use of the match below also needs playingCurrentPlaylist, so no row
                        // counts as playing in that case.
                        playTrack = AudioItem.emptyItem();
                    }

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // does this item match the one playing?
                            boolean playingCurrentItem = false;
                            if (playTrack != null
                                    && item.uri != null
                                    && playTrack.uri != null)
                            {
                                // URIs are compared in canonical form and without regard to case,
                                // so two spellings of one remote file count as the same track.
                                playingCurrentItem =
                                        AudioItem.canonicalUri(item.uri).equalsIgnoreCase(AudioItem.canonicalUri(playTrack.uri));
                            }

                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                // A persistent record whose file is gone, or whose storage is
                                // unavailable, loses its persistent flag, and the row stops
                                // showing as downloaded.
                                if (ci.persistent)
                                {
                                    // the file is already downloaded, but need
                                    // to check that it wasn't deleted
                                    if (!(mediaStorageAvailable && owner.isCachedFilePresent(ci.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.State.DOWNLOADED)
                                {
                                    // A finished but non-persistent download becomes persistent
                                    // when its file exists, and is reset to NONE when it does not.
                                    // Either way the row changes.
                                    if (mediaStorageAvailable && owner.isCachedFilePresent(ci.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State cs = ci.state;

                                // Queued remote, non-live tracks start downloading once online.
                                // Records left PLAYING or STREAMING for any row other than the
                                // service's current track of this list are marked STOPPED.
                                if (connected && cs == CacheItem.State.QUEUED)
                                {
                                    if (item.isRemote()
                                            && !item.source.isLive())
                                    {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cs == CacheItem.State.PLAYING
                                        || cs == CacheItem.State.STREAMING)
                                {
                                    if (!playingCurrentPlaylist || !playingCurrentItem)
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state the
                            // record is left alone and the loop moves to the next row.
                            if (playingCurrentPlaylist && playingCurrentItem)
                            {
                                CacheItem.State liveState;

                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        liveState = CacheItem.State.STREAMING;
                                    }
                                    else
                                    {
                                        liveState = CacheItem.State.PLAYING;
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    liveState = CacheItem.State.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                owner.audioCacheService.setItemStatus(uri, liveState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // If the audio service doesn't have an active playlist
                    // then simply check if the cache has an item.
                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (owner.audioCacheService.contains(uri))
                            {
                                CacheItem ci = owner.audioCacheService.getItem(uri);
                                if (ci.persistent)
                                {
                                    if (mediaStorageAvailable && owner.isCachedFilePresent(ci.fileName))
                                    {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (ci.state != CacheItem.State.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (mediaStorageAvailable && owner.isCachedFilePresent(ci.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }
            // changed becomes true for any correction, even when the new value equals the old, so
            // the list may redraw without a visible difference.
            return changed;
        }
    }

    // ***************** Receivers **********************

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback broadcasts into control updates. Each broadcast is dropped unless the service
     * is playing this screen's playlist, so playback started elsewhere does not move these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.cyranex.forouhar.amardig.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must hold a PlaybackState constant name. A missing or unknown
                // name makes valueOf throw.
                String stateName = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.STATE");
                intent.getIntExtra("com.cyranex.forouhar.amardig.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the service's track title and the pause button, stops the
                    // paused blink and resets the bar and time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset to 0.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopping blanks the title unless it already shows no_track, so that
                        // message survives a stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi sets the bar's maximum and position and schedules the
                        // once-a-second progress updater while playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // Paused playback makes the time label blink until another state stops it.
                        startBlinking();
                        break;
                    }
                    default:
                    {
                        // not interested
                        break;
                    }
                }

                // Rows show playback state, so the list is redrawn after any state change,
                // including states that are otherwise ignored.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyranex.forouhar.amardig.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in the same units as the bar's maximum, which comes from
                    // getDuration, and TimeFormatter turns it into the time label.
                    int position = intent.getIntExtra("com.cyranex.forouhar.amardig.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.cyranex.forouhar.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead of being replaced with the new text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the title unless it shows the "No Track" message
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.cyranex.forouhar.amardig.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.cyranex.forouhar.amardig.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.cyranex.forouhar.amardig.extra.ERROR_MESSAGE");
                // A service error message takes the title slot until the next title change. A
                // broadcast without a message changes nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyranex.forouhar.amardig.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // do nothing
            }
            else if ("com.cyranex.forouhar.amardig.SetRingtoneService.ERROR".equals(action))
            {
                // do nothing
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
     * playlist, apply the resolved modes, sync it with the service and redraw. LOADED also saves
     * the list, refreshes the controls and restarts the paused blink. NOT_LOADED falls back to
     * expanding from resources. EXPANDED and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous one. It is true when the service holds no list or holds
                // this screen's list.
                boolean activeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio524209_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Modes come from preferences first, so a loaded file cannot override the
                    // user's last choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // The adopted list goes straight back through the manager with its modes and
                    // current index applied.
                    savePlaylist();

                    if (activeService)
                    {
                        // A service that held no list, or this screen's previous list, is moved
                        // onto the new object with startIndex 0.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the tracks are rebuilt from resources and the refresh
                // progress is shown.
                expandPlaylist();
            }
            else if ("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean activeService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist expandedPlaylist = Audio524209_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (activeService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // stop the progress indicator
                hideRefreshItem();
            }
            else if ("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistState, and only ERROR_EXPANDING is acted on, by
                // stopping the progress. A missing status is ignored.
                PlaylistState status = statusName != null ? PlaylistState.valueOf(statusName) : null;
                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                        default:
                        {
                            // do nothing
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Keeps the service on its current track when the playlist object is replaced. The two
         * lists are compared field by field: name, category, expansion time, folder, modes, source
         * type, id, items, shuffled order and current index. A service playlist with a different
         * identity makes this return early, and the service keeps its own list. In every other case
         * the service ends up holding this playlist with startIndex 0.
         */
        private void syncPlaylist(Playlist playlist)
        {
            if (audioService == null || playlist == null)
            {
                return;
            }

            Playlist svcPlaylist = audioService.getPlaylist();

            if (svcPlaylist != null)
            {
                Playlist.prepareComparison();

                // The comparison reads the outer field rather than the argument. Both callers pass
                // that field, so the two are the same object.
                Playlist audioPlaylist = Audio524209.this.playlist;
                boolean equal = true;
                if (audioPlaylist != svcPlaylist)
                {
                    // The instanceof test fails only for a null field, and that case counts as
                    // unequal.
                    if (audioPlaylist instanceof Playlist)
                    {
                        Playlist other = audioPlaylist;
                        equal = ObjectUtils.equal(svcPlaylist.name, other.name)
                                && ObjectUtils.equal(svcPlaylist.category, other.category)
                                && ObjectUtils.equal(svcPlaylist.expansionTime, other.expansionTime)
                                && ObjectUtils.equal(svcPlaylist.folder, other.folder)
                                && ObjectUtils.equal(svcPlaylist.shuffleMode, other.shuffleMode)
                                && ObjectUtils.equal(svcPlaylist.sourceType, other.sourceType)
                                && ObjectUtils.equal(svcPlaylist.repeatMode, other.repeatMode)
                                && ObjectUtils.equal(svcPlaylist.playlistId, other.playlistId)
                                && ObjectUtils.equal(svcPlaylist.items, other.items)
                                && ObjectUtils.equal(svcPlaylist.shuffledItems, other.shuffledItems)
                                && svcPlaylist.getCurrentIndex() == other.getCurrentIndex();
                    }
                    else
                    {
                        equal = false;
                    }
                }

                if (!equal)
                {
                    // In case the 'current index' has changed in the saved playlist,
                    // then update it to point to whatever AudioService is playing.
                    if (!svcPlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }

                    // When the service list's index is missing or points to a different track than
                    // the one playing, the row is searched for in the new list, first by equals
                    // and then by case-insensitive URI. For example, the playing track at row 4 of
                    // the new list with a saved index of 2 gives pos 4.
                    int pos = svcPlaylist.getCurrentIndex();
                    if (pos == -1
                            || !AudioItem.isSameTrack(svcPlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        pos = -1;
                        if (item != null)
                        {
                            if (playlist.items != null)
                            {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (item.equals(playlist.items.get(i)))
                                    {
                                        pos = i;
                                        break;
                                    }
                                }
                            }

                            if (pos == -1)
                            {
                                String uri = item.uri;
                                if (playlist.items != null && uri != null)
                                {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri))
                                        {
                                            pos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A track found in neither search leaves pos at -1, which fails isValidIndex,
                    // so the list keeps its own current index.
                    if (playlist.isValidIndex(pos))
                    {
                        playlist.setCurrentIndex(pos);
                    }
                }

                // Update the current player state in case it was reset
                // when reloading the playlist.
                playlist.state = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    // ********************* DIALOG_TRACK_INFO ***************************

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialog calls: showDialog builds each dialog once through onCreateDialog
     * and calls onPrepareDialog on every show, while removeDialog discards it so the next show
     * builds it again.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // The info dialog wraps the inflated view, and OK or cancel clear showingTrackInfo, so the
        // dialog is not restored after recreation. The progress dialog spins until a metadata
        // callback removes it. Cancelling it stops the task and drops the pending item.
        Dialog dialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

  // ******************* Menus ******************
    @Override
    public void onCreateItemMenu(ContextMenu menu, int position)
    {
        // Context menu
        Playlist p = playlist;
        // Each item carries its list position as the item id, and its group id names the action.
        // Menu.FIRST is 1, so ringtone is group 1, notification 2, alarm 3, share 4 and track info
        // 6; then download and play 11, download 12, cancel download 13, play 14 or 15, pause 16,
        // stop 17, rewind 18 and delete download 19, each only where its handler acts.
        // onContextItemSelected decodes them the same way. An invalid position gets no menu.
        if (p != null)
        {
            if (p.isValidIndex(position))
            {
                AudioItem item = p.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    // Track info is offered only when the row has an item, and it is the first
                    // entry added.
                    menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);

                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs a phone radio. Notification, alarm and share
                // depend only on their flags.
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
                }

                // Download entries only exist for remote, non-live tracks while the cache service
                // is bound. The record's state chooses between cancel (queued or downloading),
                // delete (persistent), or download-and-play plus download-only.
                if (item != null && item.isRemote() && !item.source.isLive() && audioCacheService != null)
                {
                    CacheItem ci = audioCacheService.getItem(item.uri);
                    if (ci.state == CacheItem.State.QUEUED || ci.state == CacheItem.State.DOWNLOADING)
                    {
                        menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    else if (ci.persistent)
                    {
                        menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
                    }
                    else
                    {
                        menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                    }
                }

                // Pause, play, stop and rewind act on the track the service holds as the current
                // track of this playlist; any other row can be played.
                if (audioService != null && p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrentTrack(position)
                        && (audioService.isPlaying() || audioService.isPaused()))
                {
                    if (audioService.isPlaying())
                    {
                        menu.add(16, position, Menu.NONE, R.string.pause);
                    }
                    else
                    {
                        menu.add(15, position, Menu.NONE, R.string.play);
                    }
                    menu.add(17, position, Menu.NONE, R.string.stop);
                    menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                }
                else
                {
                    menu.add(14, position, Menu.NONE, R.string.play);
                }
            }
        }
    }

    /**
     * Share is either a permanent toolbar action with its icon or removed. Refresh stays only for
     * saved playlists, and if showRefreshItem ran before the menu existed its progress starts
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Duplicate calls are ok
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // Keeping the item lets showRefreshItem and hideRefreshItem expand or collapse its
            // action view later without searching the menu again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the resolved
     * modes, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null)
        {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                switch (resolveRepeatMode())
                {
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ******************* Lifecycle ******************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the controls are inflated and wired first, saved state is restored next,
        // then the playlist is obtained, and theme colours are applied last, once every control
        // view exists.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio524209_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub puts the music controls in its place. NO_ID keeps whatever id the
        // inflated layout gives its root view. If inflation returns nothing, the stub is hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControlView = viewStub.inflate();
            if (musicControlView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list changes only through its adapter, so the recycler can skip remeasuring itself
        // on each change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityClassIndex == -1)
        {
            activityClassIndex = getActivityClassIndex();
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys are read with the same names onSaveInstanceState writes. "PermissionTargetType"
            // holds the pending row, and absent ints default to -1.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTargetPosition = savedInstanceState.getInt("PermissionTargetType", -1);

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was interrupted. It counts as restoring the info
            // dialog, so the saved playlist below is loaded with a max age of 0.
            if (pendingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service reconnects, so the control strip does
            // not flash the no_track text.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // initialize the playlist
        Intent intent = getIntent();

        if (intent != null)
        {
            // An explicit row to play on arrival. It waits in autoPlayTrack until both the service
            // and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already busy, a saved list is loaded through it, or else the
        // list is built from resources at once. When it is busy, its broadcast will bring the list
        // to the receiver registered in onStart.
        if (!Audio524209_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistIsExpandable)
            {
                // While the track info dialog is shown or being restored, the max age is 0
                // instead of a day.
                needRefreshAction = true;

                // load the saved playlist through the playlist manager
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // create a static playlist from resources
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.playlistId = "Audio524209/playlist_0";
                pe.source = Playlist.PlaylistExpander.Source.RESOURCES;

                Resources resources = getResources();
                pe.setTracks(
                        resources.getStringArray(R.array.Audio524209_track_files),
                        resources.getStringArray(R.array.Audio524209_track_titles),
                        resources.getStringArray(R.array.Audio524209_track_descriptions),
                        resources.getStringArray(R.array.Audio524209_track_types));

                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = resolveShuffleMode();
                pe.repeatMode = resolveRepeatMode();
                pe.className = getClass().getName();
                // A resource list needs no manager round trip, so it is built and shown here.
                // Showing it also starts the first cache pass and any pending auto-play.
                playlist = pe.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // the playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null)
            {
                // Only a fresh start decides these here. A recreated screen already restored them
                // from the bundle.
                playlistIsExpandable = Playlist.hasSavedPlaylist(this);
                needRefreshAction = playlistIsExpandable;
            }

            // Progress is shown only while the manager expands. A plain load gets no indicator.
            if (Audio524209_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        // Prepare the volume buttons to adjust the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme, until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public void onStart()
    {
        // Binds both services and registers the three local receivers. onStop undoes each step, so
        // they are active only while the screen is started.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind intent names the START action with player type 0. serviceBinding stops a second
        // bind while the first is still pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.cyranex.forouhar.amardig.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Started as well as bound, so that a download outlives this screen's unbind.
            Intent cacheIntent = new Intent("com.cyranex.forouhar.amardig.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBinding = true;
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyranex.forouhar.amardig.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyranex.forouhar.amardig.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.cyranex.forouhar.amardig.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // When the service has not connected yet, this resets the controls to no_track, and
        // onServiceConnected calls it again once the service arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onRestart()
    {
        // Coming back after onStop, a saved list is refreshed according to the manager's recorded
        // status: EXPANDED re-expands from resources, SAVED reloads with a one-day max age, and
        // any other status leaves the list as it is.
        super.onRestart();
        if (playlistIsExpandable)
        {
            AdManager.refresh();

            PlaylistState state = Audio524209_PlaylistManager.readStatus(this);
            if (state == PlaylistState.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (state == PlaylistState.SAVED)
                {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int primaryColor)
    {
        // -1 means no swatch, and the control background is left alone. The primary colour still
        // goes to applyThemeColors, which falls back to the theme when it is also -1.
        if (color == -1)
        {
            // do nothing
        }
        else
        {
            swatchColor = color;

            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView != null)
            {
                musicControlView.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Tints play, pause, previous, next, the title and both time labels with the primary colour,
     * and the shuffle and repeat indicators with the secondary colour. A primary of -1 is taken
     * from the toolbar theme's text colour, and if no theme resolves the field keeps its previous
     * value.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int themeId = ThemeUtils.resolveStyleId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                primaryColor = ThemeUtils.readToolbarTextColor(ThemeUtils.resolveTheme(this, themeId));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // Secondary starts equal to primary and is replaced by a colour derived from the toolbar
        // theme when one resolves.
        secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveStyleId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeUtils.deriveSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.primaryColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null)
        {
            img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null)
        {
            img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null)
        {
            img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio524209_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is stored on every pause, so the list returns to it when the
        // view is next refreshed.
        saveScrollPosition();
        retainingConfiguration = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes everything needed to resume the info dialog, a pending permission request, the
        // refresh progress and the title text. onCreate reads each key back.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PermissionTargetType", permissionTargetPosition);

        // The scroll offset is read live only while the info dialog shows. Otherwise the key is
        // not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null)
            {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    private void showRefreshItem()
    {
        // The refresh action view is expanded as a progress indicator. When the menu is not built
        // yet, the flag tells onCreateOptionsMenu to do it later. For example, expanding from
        // onCreate sets the flag to true.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    // ***************** Service Connections *********************
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service object, and the checks below cope with
            // it yielding null.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;

            // The controls now reflect the real service state, and blinking resumes if this list
            // is paused.
            updatePlaybackUi();

            if (audioService != null
                    && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // If the service already plays this list, its object is adopted so both share one
            // instance, and the adapter switches to it. If the service has no tracks, it is given
            // this list. A different non-empty list is left alone.
            if (playlist != null
                    && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // apply pending actions
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);

                    // clear the requested position index
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because the resolved modes can now fall back on the service.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // audioService is kept, and serviceBinding stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    // ***************** Blinker and Progress *********************
    /**
     * Updates the play and pause buttons
     *
     * @param playing true if playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this screen's list. For example, playback of
        // another list leaves the play button showing here.
        boolean playback = playing && isPlayingCurrentPlaylist();
        ImageButton button = playButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null)
        {
            if (playback)
            {
                button.setVisibility(View.GONE);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
            }
        }

        button = pauseButton;
        if (button == null)
        {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null)
        {
            if (playback)
            {
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        TextView textView = totalTimeView;
        // look up the view on first use
        if (textView == null)
        {
            textView = (TextView) findViewById(R.id.time_total);
            totalTimeView = textView;
        }
        if (textView != null)
        {
            textView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        TextView textView = currentTimeView;
        // look up the view on first use
        if (textView == null)
        {
            textView = (TextView) findViewById(R.id.time_current);
            currentTimeView = textView;
        }
        if (textView != null)
        {
            textView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is set even when the view is missing, so the saved title survives until the
        // controls exist.
        statusText = title;
        TextView textView = trackTitleView;
        // look up the view on first use
        if (textView == null)
        {
            textView = (TextView) findViewById(R.id.track_title);
            trackTitleView = textView;
        }
        if (textView != null)
        {
            textView.setText(title);
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;

            AudioCacheService acs = audioCacheService;

            // Selects audio_cache.dat as the service's current cache file. A map already loaded
            // under another name is registered and saved under that name first. An unnamed map is
            // adopted for this file. With no map loaded, the file is simply selected.
            String fileName = "audio_cache.dat";
            if (fileName.length() > 0)
            {
                if (acs.cacheMap != null)
                {
                    if (!fileName.equals(acs.currentFileName))
                    {
                        if (acs.currentFileName != null && acs.currentFileName.length() > 0)
                        {
                            AudioCacheService.registerCache(acs.currentFileName, acs.cacheMap);

                            // save the previous file
                            acs.saveCache(acs.currentFileName);

                            // change the current file
                            acs.setCurrentFile(fileName, false);
                        }
                        else
                        {
                            // if no file name has been assigned to
                            // the map then this is the default cache map
                            acs.setCurrentFile(fileName, true);
                        }
                    }
                }
                else
                {
                    acs.setCurrentFile(fileName, false);
                }
            }

            // Now check if there is a cache to be merged.
            acs = audioCacheService;

            // A per-screen cache file that exists and is not the current file is handed to
            // AudioCacheLoader with MERGE_AND_DELETE set.
            fileName = "Audio524209_cache.dat";
            if (fileName.length() > 0)
            {
                if (!AudioCacheService.isMarkedNotFound(acs, fileName))
                {
                    if (!fileName.equals(acs.currentFileName))
                    {
                        // Merge the file with AudioCacheLoader.
                        Intent intent = new Intent(acs, AudioCacheLoader.class);
                        intent.putExtra("com.cyranex.forouhar.amardig.extra.FILENAME", fileName);
                        intent.putExtra("com.cyranex.forouhar.amardig.extra.MERGE_AND_DELETE", true);
                        acs.startService(intent);
                    }
                }
            }
            // The cache can now be read, so the first pass over the rows starts here when a
            // playlist is present.
            updateCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only an unexpected loss of the service lands here. cacheBinding stays set, so onStop
            // still unbinds.
            cacheBound = false;
            pendingTask = null;
        }
    };

    // ********************* Player Manager Interaction ***************************

    private void loadPlaylist(long expirationMillis)
    {
        // If the playlist is cached then load it asynchronously.
        Intent intent = new Intent("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.LOAD", null, this, Audio524209_PlaylistManager.class);
        // Callers pass DAY_IN_MILLIS (86,400,000 ms) in normal cases, and 0 when the info dialog
        // is shown or being restored.
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.FILENAME", "Audio524209_playlist.json");
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

        // start loading the playlist
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.SAVE", null, this, Audio524209_PlaylistManager.class);
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.FILENAME", "Audio524209_playlist.json");
        // The playlist object reaches the manager through setCurrentPlaylist, and the intent
        // carries only the action and the file name.
        Audio524209_PlaylistManager.setCurrentPlaylist(playlist);

        // start saving the playlist
        startService(intent);
    }

    // ********************* Blinker ***************************

    private void stopBlinking()
    {
        // Stops only once the time view has been looked up, and leaves the label visible rather
        // than hidden mid-blink.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            Blinker b = blinker;
            // The running flag keeps repeated Paused broadcasts from posting the blink task more
            // than once.
            if (!b.running)
            {
                b.handler.postDelayed(b.task, b.interval);
                b.running = true;
            }
        }
    }

    // blink the play head if the service is active but paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // Each run flips the label's visibility, so it shows and hides in turn.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // ********************** Android events **********************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used for the write settings screen
        switch (requestCode)
        {
            // Back from the write-settings page with code 50. The grant is checked again with
            // canWriteSettings rather than through resultCode, and a grant resumes the pending
            // setting through the storage check.
            case 50:
            {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTargetPosition != -1)
                    {
                        setMediaWithPermission(permissionRequestCode, permissionTargetPosition);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTargetPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes are setting types. An empty grantResults,
        // as from an interrupted request, counts as denied. The pending fields are cleared
        // whatever the result.
        switch (requestCode)
        {
            case 1:
            {
                // grantResults[0] is the storage permission, the only one requested. The request
                // code picks the sound type: 1 ringtone, 2 notification, 3 alarm.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTargetPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTargetPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAs(permissionTargetPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTargetPosition = -1;
    }

    @Override
    public void onStop()
    {
        // Tears down what onStart set up. The list is saved unless the manager is already saving
        // or expanding it, the cache pass is cancelled, both services are unbound, even those
        // still binding, and the receivers are unregistered.
        super.onStop();

        if (playlistIsExpandable
                && !Audio524209_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch and dropping the pending item stops a late callback from opening a
        // dialog for a screen that is gone.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load the ads
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void expandPlaylist()
    {
        // Seeds the manager with an empty playlist carrying the id, the modes and the class name,
        // then sends the four resource array ids. With SAVE_AFTER_EXPANDING set, the result is
        // also saved, and the reply comes back as PLAYLIST_EXPANDED or ERROR. The intent uses the
        // application context.
        Intent intent = new Intent("com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio524209_PlaylistManager.class);

        // set the default intent values
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.playlistId = "Audio524209/playlist_0";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = resolveShuffleMode();
        pe.repeatMode = resolveRepeatMode();
        pe.className = getClass().getName();
        Audio524209_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.FILES_RES_ID", R.array.Audio524209_track_files);
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio524209_track_titles);
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio524209_track_descriptions);
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio524209_track_types);
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.FILENAME", "Audio524209_playlist.json");
        intent.putExtra("com.cyranex.forouhar.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress starts here and stops in PlaylistManagerReceiver.
        showRefreshItem();
    }

    /**
     * Runs the cache pass once the cache service is bound and a playlist is there, unless one is
     * running.
     */
    private void updateCache()
    {
        if (cacheBound && playlist != null
                && (cacheUpdateTask == null || cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED))
        {
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.owner = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Attaches the playlist to the adapter, creating the adapter once, restores the scroll, starts
     * a cache pass, and then serves any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            // called too early
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        updateCache();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service reports active, or is paused on another list. A
                // service paused on this same list keeps its track, and the request is dropped.
                // autoPlayTrack is cleared either way.
                if (audioService.isActive()
                        || (
                        audioService.isPaused() && !servicePlaying))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // With nothing pending the method returns here. autoPlayPending is cleared
                    // only after a request has been served.
                    return;
                }

                boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isActive()
                        || (
                        audioService.isPaused() && !servicePlaying))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row and the group id is the action, as set in onCreateItemMenu. An id
        // of -1 is passed to the base class.
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            // Track info only opens the progress dialog. onPrepareDialog then starts the fetch for
            // pendingTrackInfoItem.
            if (groupId == 6)
            {
                // track info
                if (playlist != null)
                {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null)
                    {
                        pendingTrackInfoItem = selected;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }

            switch (groupId)
            {
                // Setting a sound passes two gates: the system write-settings page, through
                // requestWriteSettingsThen when needed, and then storage permission in
                // setMediaWithPermission.
                case 1:
                {
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThen(1, position);
                        }
                    }
                    break;
                }
                case 2:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThen(2, position);
                        }
                    }
                    break;
                }
                case 3:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setMediaWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThen(3, position);
                        }
                    }
                    break;
                }
                case 4:
                {
                    if (shareMenuEnabled)
                    {
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null)
                            {
                                // The row's description is shared as plain text, falling back to
                                // the screen title when the description is empty.
                                String text = describeTrack(selected);
                                if (text.length() == 0)
                                {
                                    // If no track is selected, then just tell
                                    // them what is playing.
                                    String title = ActivityTitles.getTitle(this, activityClassIndex);
                                    text = getString(R.string.listening_to, title);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11:
                {
                    // download the track and play it when done
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isRemote() && !selected.source.isLive())
                        {
                            // Builds a play intent for the service, with the row, player type,
                            // playlist category, manager prefix, title and a nested load
                            // PendingIntent. It wraps this as the auto-play action handed to the
                            // download. A fresh request code for each PendingIntent keeps them
                            // from replacing one another.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist current = playlist;
                            String title = selected.title;

                            Intent playIntent = new Intent("com.cyranex.forouhar.amardig.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYER_TYPE", 0);
                            if (current != null)
                            {
                                playIntent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYLIST_ID", current.category);
                            }
                            playIntent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYLIST_MANAGER_PREFIX", Audio524209_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.cyranex.forouhar.amardig.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio524209_PlaylistManager.createLoadIntent(this, "Audio524209_playlist.json");
                            playIntent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // With the cache service bound the download is started directly.
                                // Otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same auto-play action.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadFile(selected.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.cyranex.forouhar.amardig.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                {
                    // download the track
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isRemote() && !selected.source.isLive())
                        {
                            // Download only: with the cache service bound the download is started
                            // directly, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.cyranex.forouhar.amardig.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.cyranex.forouhar.amardig.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.download(selected.uri);
                            }
                        }
                    }
                    break;
                }
                case 13:
                {
                    // cancel a queued or running download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            AudioCacheService service = audioCacheService;
                            String uri = selected.uri;
                            // The state is read again, since the menu was built earlier.
                            // FileDownloader is asked to cancel only while the record is still
                            // queued or downloading.
                            if (service.cacheMap != null && uri != null && uri.length() > 0)
                            {
                                CacheItem.State state = service.cacheMap.getState(uri);
                                if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.cyranex.forouhar.amardig.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.cyranex.forouhar.amardig.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.cyranex.forouhar.amardig.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                {
                    // Both play entries go through playTrackAt. 15 is the one shown beside stop
                    // and rewind for the paused current track.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16:
                {
                    // pause the selected track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 17:
                {
                    // stop the selected track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18:
                {
                    // rewind the selected track to the start
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19:
                {
                    // delete the downloaded file
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.cyranex.forouhar.amardig.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyranex.forouhar.amardig.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.delete(selected.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs on each showDialog. For the info dialog it fills the sections from the trackInfo
        // fields. For the progress dialog it starts the fetch that suits the track.
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Returns early when the dialog was not requested by this screen's flow or its
                // view was not inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section with a null or empty value hides its heading, divider and text, and
                // otherwise shows all three. The album, year, stream and description sections
                // below follow the same rule.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting waits until the dialog has been laid out, so the saved
                            // offset can be scrolled to. For a new track the offset is 0.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                final AudioItem item = pendingTrackInfoItem;
                // No pending item, as when the dialog is recreated after its fetch ended, so the
                // dialog is removed on the next main-thread turn.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // just to be sure the dialog isn't still active
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                else if (item.source.isLive())
                {
                    // Live streams are fetched unless the stream returned nothing last time. In
                    // that case the dialog opens directly with empty stream info, showing title
                    // and description only.
                    if (hasNewHtml(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        StreamMetadataTask task = new StreamMetadataTask(createMetadataListener());
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    MetadataTaskListener metadataListener = createMetadataListener();

                    // Bundled assets are read through a file descriptor. The playlist folder is
                    // prefixed, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                        trackInfoTask = task;
                        try
                        {
                            String uri = item.uri;

                            // add the folder to the name
                            // Recreated with a saved list, the playlist may not be loaded yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // just to be sure the dialog isn't still active
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                        String msg = getString(R.string.error_getting_track_info, item.title);
                                        Toast.makeText(Audio524209.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Anything that is neither live nor an asset is read through its uri by
                        // the file metadata task.
                        FileMetadataTask task = new FileMetadataTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
                break;
            }
            default:
            {
                // ignore
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Entries leave handled false when the base class should also get them: shuffle, any
        // repeat choice made while no playlist exists, and unknown ids.
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                saveScrollPosition();

                // The scroll position is saved first, so the refreshed list reopens at the same
                // row.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            }
            case R.id.share:
            {
                String describe = "";
                // Sharing prefers the service's track title, unless it is no_track, plus the track
                // URI when it may be copied. It falls back to the playlist's current item, and
                // then to the screen title.
                if (audioService != null
                        && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        describe = getString(R.string.listening_to, title);
                    }

                    AudioItem playTrack = audioService.getCurrentItem();
                    if (playTrack != null
                            && playTrack.hasCopyableUri())
                    {
                        if (describe.length() > 0)
                        {
                            describe += " ";
                        }
                        describe += playTrack.uri;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    describe = describeTrack(playlist.getCurrentItem());
                }

                if (describe.length() == 0)
                {
                    // If no track is selected, then just tell them what is playing.
                    String title = ActivityTitles.getTitle(this, activityClassIndex);
                    describe = getString(R.string.listening_to, title);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, describe);
                startActivity(intent);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent); // handled by AudioService
                }
                break;
            }
            // The playlist is reshuffled and the mode stored. handled stays false, so the base
            // class also sees the selection.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // With no playlist the repeat choice is not applied and the base class handles it.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    // ***************** Playlist Interaction *********************

    private SharedPreferences getActivityPreferences()
    {
        // The file name is fixed rather than taken from the class, unlike getPreferences, which
        // holds the scroll position.
        return getSharedPreferences("com.cyranex.forouhar.amardig.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
     * Returns the repeat mode from
     * 1. The shared preferences
     * 2. The playlist
     * 3. The audio service
     * 4. A default value of RepeatMode.OFF
     */
    private Playlist.RepeatMode resolveRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
        // readStoredRepeatMode supplies OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when the preferences object is null.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /*
     * Returns the shuffle mode from
     * 1. The shared preferences
     * 2. The playlist
     * 3. The audio service
     * 4. A default value of ShuffleMode.SEQUENTIAL
     */
    private Playlist.ShuffleMode resolveShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /*
     * Returns null if the preferences are not available.
     */
    private Playlist.RepeatMode readStoredRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getActivityPreferences();
        if (pref != null)
        {
            String repeatText = pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored text must be a RepeatMode constant name, or valueOf throws.
            repeatMode = Playlist.RepeatMode.valueOf(repeatText);
        }
        return repeatMode;
    }

    /*
     * Returns null if the preferences are not available.
     */
    private Playlist.ShuffleMode readStoredShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getActivityPreferences();
        if (pref != null)
        {
            String shuffleModeText = pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored text must be a ShuffleMode constant name, or valueOf throws. As with
            // repeat, the fallbacks in resolveShuffleMode apply only when the preferences object
            // is null.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeText);
        }
        return shuffleMode;
    }

    /*
     * Restores the playlist view to the saved scroll position.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            // Per-screen preferences. A list never saved scrolls to row 0.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /*
     * Saves the current playlist view scroll position.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Also NO_POSITION when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                // the list may be empty
                listIndex = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The player state name and the current index are saved beside the scroll
                        // row when a playlist exists.
                        editor.putString("playerState", playlist.state.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing ends the progress, and clearing the flag stops a menu built later from
            // starting it again.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when the service and a playlist are present and the service's list counts as
        // the same playlist. Seeking, skipping and every broadcast update depend on it.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi()
    {
        // update the actual time
        SeekBar bar = (SeekBar) findViewById(R.id.seekbar);
        seekBar = bar;
        if (bar != null)
        {
            // check if the service is actually playing *this* playlist, then
            // enable the seek controls
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                bar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    bar.setMax(audioService.getDuration());

                    // The service's title replaces the current one only when none is shown yet or
                    // it reads no_track, so an error message or stream text stays.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String time;
                    // -1 from getPosition or getDuration means unknown, and the label then shows
                    // 0:00.
                    if (currentPosition != -1)
                    {
                        bar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        bar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);

                    if (audioService.isPlaying())
                    {
                        // While playing, the progress updater takes over once a second.
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    bar.setProgress(0);
                }

                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only on this list's track. Programmatic
                        // progress updates do not seek.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // do nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // The service plays something else or is not bound: the controls are disabled and
                // reset, and the list is redrawn to clear any playing marker.
                bar.setEnabled(false);
                bar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ***************** Progress Update *********************

    // set the current position of progress bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every second while the service plays. It stops when playback stops
            // or onStop drops the seek bar.
            if (audioService != null)
            {
                int currentPosition;

                SeekBar bar = seekBar;
                if (audioService != null
                        && bar != null)
                {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        bar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        bar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // update every second
                        bar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

  // ********************* AudioService Interaction ***************************

    /*
     * Handles the music control buttons.
     */
    @Override
    public void onClick(View v)
    {
        // Previous and next go through the service only when it plays this list. Otherwise they
        // just move the list's own selection and redraw.
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        if (intent != null)
                        {
                            int trackIndex = playlist != null
                                    ? playlist.getCurrentIndex()
                                    : 0;
                            intent.putExtra("com.cyranex.forouhar.amardig.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.cyranex.forouhar.amardig.extra.PLAYER_TYPE", 0);

                            startService(intent);

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        // pause the player
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent); // handled by AudioService
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        // stop the player
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent); // handled by AudioService
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        // skip to the previous track
                        Intent intent = new Intent(
                                audioService.getRewindAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent); // handled by AudioService
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        // skip to the next track
                        Intent intent = new Intent(
                                audioService.getSkipAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent); // handled by AudioService
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.Advance.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Toggles between sequential and shuffle, with a toast naming the new mode.
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // The modes cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a
                    // toast.
                    // cycle through the modes
                    switch (resolveRepeatMode())
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative rows, such as -1, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);

        getActivityTitleForAnalytics();
        getEventName();
    }

    // ((((((((((((((((((( Track Info )))))))))))))))))))))

    private MetadataTaskListener createMetadataListener()
    {
        // Each call makes a fresh listener. Tag values are trimmed and stored, with empty values
        // stored as null, and completion copies them into the info fields and opens the dialog.
        // The fields are reset after completion.
        return new MetadataTaskListener()
        {
            // Track specific metadata
            private String artist;
            private String album;
            private String year; // the full release date
            private String description;

            @Override
            public void onMetadataReceived(String tag, AudioItem item)
            {
                if ("artist".equals(tag))
                {
                    // Tag values arrive in the item's title field. Only the description tag uses
                    // the item's description field.
                    String value = item.title;
                    if (value != null)
                    {
                        value = value.trim();
                    }
                    if (value != null && value.length() == 0)
                    {
                        value = null;
                    }
                    artist = value;
                }
                else if ("album".equals(tag))
                {
                    String value = item.title;
                    if (value != null)
                    {
                        value = value.trim();
                    }
                    if (value != null && value.length() == 0)
                    {
                        value = null;
                    }
                    album = value;
                }
                else if ("releaseDate".equals(tag))
                {
                    String value = item.title;
                    if (value != null)
                    {
                        value = value.trim();
                    }
                    if (value != null && value.length() == 0)
                    {
                        value = null;
                    }
                    year = value;
                }
                else if ("description".equals(tag))
                {
                    String value = item.description;
                    if (value != null)
                    {
                        value = value.trim();
                    }
                    if (value != null && value.length() == 0)
                    {
                        value = null;
                    }
                    description = value;
                }
            }

            @Override
            public void onMetadataNotReceived()
            {
                // No details could be read. On the main thread the progress dialog is removed and,
                // if a fetch is still pending, the user sees an error toast naming the track.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // just to be sure the dialog isn't still active
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            AudioItem item = pendingTrackInfoItem;
                            if (item != null)
                            {
                                pendingTrackInfoItem = null;
                                String msg = getString(R.string.error_getting_track_info, item.title);
                                Toast.makeText(Audio524209.this, msg, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }

            @Override
            public void onMetadataReceived(final StreamInfo streamInfo)
            {
                // Stream info other than the shared empty instance opens the dialog and clears
                // lastBadHtml. Otherwise the stream's URI is remembered, so the next request shows
                // the dialog without fetching.
                if (streamInfo != null
                        && streamInfo != StreamInfo.empty()
                        && handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // just to be sure the dialog isn't still active
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            AudioItem item = pendingTrackInfoItem;
                            if (item != null)
                            {
                                showTrackInfo(item, streamInfo);
                                lastBadHtml = null;
                            }
                        }
                    });
                }
                else
                {
                    AudioItem item = pendingTrackInfoItem;
                    if (item != null)
                    {
                        lastBadHtml = item.uri;
                    }
                }
            }

            @Override
            public void onMetadataReceived()
            {
                // Completion for file and asset lookups. The collected values are copied into
                // finals because the posted runnable runs after the fields below are reset.
                // Missing values become "", which hides their sections.
                trackInfoTask = null;
                final AudioItem item = pendingTrackInfoItem;
                pendingTrackInfoItem = null;

                final String artistText = artist;
                final String albumText = album;
                final String yearText = year;

                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // just to be sure the dialog isn't still active
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                            if (item != null)
                            {
                                trackInfoTitle = item.title;

                                String value = artistText;
                                if (value == null)
                                {
                                    value = "";
                                }
                                trackInfoArtist = value;

                                value = albumText;
                                if (value == null)
                                {
                                    value = "";
                                }
                                trackInfoAlbum = value;

                                value = yearText;
                                if (value == null)
                                {
                                    value = "";
                                }
                                trackInfoYear = value;

                                // The description section shows the item's own description.
                                value = item.description;
                                if (value == null)
                                {
                                    value = "";
                                }
                                trackInfoDescription = value;
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;

                                lastBadHtml = null;

                                showingTrackInfo = true;
                                //noinspection deprecation
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        }
                    });
                }

                // Cleared so that a later completion on this listener starts without stale values.
                artist = null;
                album = null;
                year = null;
                description = null;
            }
        };
    }

    // ********************* Handlers ***************************

    private int getActivityClassIndex()
    {
        // Finds this activity's position in the list of activity classes.
        int index = -1;

        // The class name is compared with the package name, ".", and each entry. For example,
        // entry "Audio524209" matches "com.cyranex.forouhar.amardig.Audio524209". The first match
        // wins, and -1 means none.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        int count = classNames.length;

        String className = getClass().getName();
        String packageName = getPackageName();

        for (int i = 0; i < count; i++)
        {
            if (className.equals(packageName + "." + classNames[i]))
            {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Reuses the same class list that getActivityClassIndex searches.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }
}
