package com.cyranex.forouhar.amardig;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * used to manipulate Playlists in a separate thread, so we don't block the main thread when loading or saving Playlists
 * 
 */
public class Audio524209_PlaylistManager extends IntentService {

	/**
	 * identifier of the LOAD action for creating/setting up an Intent
	 */
	private static final String ACTION_LOAD = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.LOAD";
	/**
	 * identifier of the EXPAND action for creating/setting up an Intent
	 */
	private static final String ACTION_EXPAND = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.EXPAND";
	/**
	 * identifier of the SAVE action for creating/setting up an Intent
	 */
	private static final String ACTION_SAVE = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.SAVE";
	/**
	 * identifier of the CANCEL action for creating/setting up an Intent
	 */
	private static final String ACTION_CANCEL = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.action.CANCEL";

	/**
	 * identifier of the PLAYLIST_LOADED broadcast Intent to be sent when a Playlist is loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * identifier of the EXPANDED broadcast Intent to be sent when a Playlist is expanded
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * identifier of the PLAYLIST_NOT_LOADED broadcast Intent to be sent when a Playlist is not loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * identifier of the PLAYLIST_SAVED broadcast Intent to be sent when a Playlist is saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * identifier of the ERROR broadcast Intent to be sent when an error occurs
	 */
	private static final String BROADCAST_ERROR = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.cyranex.forouhar.amardig.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cyranex.forouhar.amardig.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.cyranex.forouhar.amardig.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cyranex.forouhar.amardig.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cyranex.forouhar.amardig.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.cyranex.forouhar.amardig.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyranex.forouhar.amardig.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyranex.forouhar.amardig.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyranex.forouhar.amardig.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * name of the Shared Prefs file holding the status
	 */
	private static final String PREFS = "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EMPTY_STRING = "";
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel a load or
	 * expansion that is still running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	/**
	 * Static, so it outlives one service instance. It is written by loads, expansions and
	 * setCurrentPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an Intent with the LOAD action for the filename given, accepting a Playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio524209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means any age is accepted; an absent extra means one day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;

	}

	/**
	 * Loads a Playlist from filename, but only if it is younger than maxAgeMillis (any age is accepted when
	 * maxAgeMillis is not positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		// Assigned before load so a cancel arriving mid-load reaches this object.
		playlistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null) {
			try {
				// The clock is read before loading, so the age counts from the start of the load.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				long age = 0l;
				// A cancelled or failed load returns null and leaves the status as it was,
				// normally LOADING.
				if (!playlistFile.isCancelled()
						&& (playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED)) {
					age = (currentTimeMillis - playlistFile.timestamp);
					// A future timestamp gives a negative age and counts as stale unless any age
					// is accepted. For example, with a max of one day, a file saved two hours
					// earlier has age 7,200,000 ms and is fresh.
					if ((maxAgeMillis <= 0l) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = new Playlist(playlistFile, this);
						updateStatus(PlaylistState.FRESH);
						// AudioService hears of the playlist before the LOADED broadcast goes out.
						AudioService.playlistLoaded(playlist);
					}
					else {
						updateStatus(PlaylistState.STALE);
					}

				}

			}
			catch (FileNotFoundException e) {
				// the playlist files don't exist
				updateStatus(PlaylistState.NOT_FOUND);
			}

			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistState.ERROR_LOADING);
			}

		}

		return playlist;

	}

	static PlaylistState readStatus(ContextWrapper context) {

		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			// The stored value is an enum name, so renaming a PlaylistState constant makes valueOf
			// throw for values saved earlier.
			status = PlaylistState.valueOf(sp.getString(PREF_STATUS, status.name()));
		}
		return status;

	}

	/**
	 * Same string as PREFS plus a trailing dot.
	 */
	public static String getKeyPrefix() {

		return "com.cyranex.forouhar.amardig.Audio524209.PlaylistManager.";

	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;

	}

	/**
	 * Saves playlist to filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// The error broadcast may carry a null filename, which is then left out.
		if ((playlist == null) || (filename == null) || EMPTY_STRING.equals(filename)) {
			updateStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			updateStatus(PlaylistState.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					updateStatus(PlaylistState.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistState.ERROR_SAVING);
					broadcastError(filename, null);
				}

			}
		}

	}

	/**
	 * Creates a new instance of this class.
	 */
	public Audio524209_PlaylistManager() {

		// The name labels the worker thread.
		super(Audio524209_PlaylistManager.class.getSimpleName());

	}

	/**
	 * Every status change is persisted so static helpers such as isExpanding can read it from any
	 * context. The in-memory copy feeds broadcastError.
	 */
	private void updateStatus(PlaylistState status) {

		this.status = status;
		storeStatus(PREF_STATUS, status);

	}

	/**
	 * Broadcasts the Playlist Saved message for the filename specified.
	 */
	private void broadcastPlaylistSaved(String filename) {

		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSaved);

	}

	/**
	 * Stores the status under key in the Shared Prefs.
	 */
	private void storeStatus(String key, PlaylistState status) {

		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning; every caller runs on the worker thread.
				editor.commit();
			}

		}

	}

	/**
	 * Broadcasts an Intent with the status, filename and playlist_id values of a playlist that encountered an error.
	 * Null values of filename and playlistId are left out.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so updateStatus must run before this call.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);

	}

	/**
	 * Determines whether any Playlist is currently being expanded
	 * @param context
	 *            - provides access to Shared Prefs, used to store status of Playlist methods
	 * @return true if the status of expansion is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {

		return (readStatus(context) == PlaylistState.EXPANDING);

	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}

	/**
	 * Determines whether any Playlist is currently being loaded or expanded
	 * @param context
	 *            - provides access to Shared Prefs, used to store status of Playlist methods
	 * @return true if the status of loading is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistState ps = readStatus(context);
		return ((ps == PlaylistState.LOADING) || (ps == PlaylistState.EXPANDING));

	}

	/**
	 * Determine whether any Playlist is currently being saved or expanded
	 * @param context
	 *            - provides access to Shared Prefs, used to store status of Playlist methods
	 * @return true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistState ps = readStatus(context);
		return ((ps == PlaylistState.SAVING) || (ps == PlaylistState.EXPANDING));

	}

	/**
	 * Called by the system to do any one-time initialization that is needed by this Service, before the Service
	 * processes its Intent queue.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		// onHandleIntent runs only after onCreate, so broadcastManager is set before any
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Called by the system to inform this service that its running state is about to end. This is the last callback that
	 * will ever be received by the service.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A load is marked cancelled only when no save is under way. A pending or running
		// expansion is cancelled regardless.
		if (status != PlaylistState.SAVING) {
			// not in the middle of saving, so cancel an unfinished load
			if (playlistFile != null) {
				if ((playlistFile.state == Playlist.PlaylistFile.LoadState.PENDING)
						|| (playlistFile.state == Playlist.PlaylistFile.LoadState.RUNNING)) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}

		}
		if (playlistExpander != null) {
			if ((playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
					|| (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();

	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread of this service.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is used only when the intent lacks the extra;
				// createLoadIntent always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename != null) && (!EMPTY_STRING.equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after the load returns, so a cancel during loading reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled
							|| ((playlistFile != null) && (playlistFile.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
						updateStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							updatePlaylist(playlist, filename);
							return;
						}
						else {
							// Carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the file
							// reported FAILED.
							Intent playlistNotLoaded = new Intent();
							playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(playlistNotLoaded);
							return;
						}
					}
				}
				else {
					updateStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				updateStatus(PlaylistState.EXPANDING);
				final Playlist playlist = Audio524209_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.playlistId;
					// All four array ids must name string arrays; the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistSaveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one with the flag set reaches
					// savePlaylist and ends as ERROR_SAVING.
					final boolean saveAfterExpanding = (EMPTY_STRING.equals(playlistSaveFilename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist =  null;

					// Only a cancel that arrived before this point skips the expansion; later ones
					// are seen through playlistExpander.isCancelled.
					if (cancelled) {
						updateStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so onStartCommand and onDestroy
							// can cancel it.
							playlistExpander = new Playlist.PlaylistExpander(playlist.playlistId,
									playlist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.itemsFilename = playlist.itemsFilename;
								playlistExpander.keywords = playlist.keywords;
								playlistExpander.prefsMapping = playlist.prefsMapping;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions, trackTypes).build();
							}

						}
					}
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						updateStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							updateStatus(PlaylistState.EXPANDED);
							// AudioService gets the expanded playlist; currentPlaylist is then
							// replaced by it before the broadcast.
							AudioService.playlistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent playlistExpanded = new Intent();
								playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								Audio524209_PlaylistManager.currentPlaylist = expandedPlaylist;
								playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.playlistId);
								broadcastManager.sendBroadcast(playlistExpanded);
							}
							// Saving afterwards moves the status on from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistSaveFilename);
							}
						}
						else {
							updateStatus(PlaylistState.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					updateStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistState.SAVING);
				// Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
				savePlaylist(Audio524209_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// no-op
			}
		}

	}

	/**
	 * handles the onStartCommand event, used to cancel the loading or expanding of a playlist
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is acted on here, on the main thread, because a queued intent would reach
			// onHandleIntent only after the running work ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// super still queues this intent. Intents already queued see cancelled, except
				// SAVE, which never checks it.
				this.stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * makes playlist the current playlist and broadcasts that it was loaded from filename
	 */
	private void updatePlaylist(Playlist playlist, String filename) {

		if (playlist != null) {
			Intent playlistLoaded = new Intent();
			playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers calling getCurrentPlaylist see the new
			// playlist.
			Audio524209_PlaylistManager.currentPlaylist = playlist;
			playlistLoaded.putExtra(EXTRA_FILENAME, filename);
			playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(playlistLoaded);
		}

	}

}
