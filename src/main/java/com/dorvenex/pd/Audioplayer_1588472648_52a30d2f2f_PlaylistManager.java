/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent routes each action to
 * loadPlaylist, the inline expansion or savePlaylist. Every step goes through setStatus, which
 * keeps the status in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoading can read progress from any context. The loaded or expanded playlist lives in a static
 * field, and expansion works on whatever it holds, so a load or setCurrentPlaylist must come
 * first. Cancel intents are acted on in onStartCommand on the main thread, which flags the
 * instance and cancels the active loader or expander.
 */
package com.dorvenex.pd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audioplayer_1588472648_52a30d2f2f_PlaylistManager extends IntentService {

    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix exposes it so
     * receivers can match both.
     */
    private static final String ACTIONS_PREFIX =
            "com.dorvenex.pd.Audioplayer_1588472648_52a30d2f2f.PlaylistManager.";
    private static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    private static final String PREFS_NAME =
            "com.dorvenex.pd.Audioplayer_1588472648_52a30d2f2f.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Used only when a LOAD intent carries no max-age extra; createLoadIntent always puts 0L,
     * which turns the staleness check off.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    static public final String PLAYLIST_LOADED_ACTION =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
    static public final String PLAYLIST_SAVED_ACTION =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
    static public final String PLAYLIST_EXPANDED_ACTION =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static public final String PLAYLIST_NOT_LOADED_ACTION =
            ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String PLAYLIST_ERROR_ACTION =
            ACTIONS_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.dorvenex.pd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dorvenex.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.dorvenex.pd.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILES_RES_ID =
            "com.dorvenex.pd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dorvenex.pd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dorvenex.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dorvenex.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dorvenex.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dorvenex.pd.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; a later EXPAND or SAVE reads it from here.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy and onStartCommand
     * on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request. It is checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1588472648_52a30d2f2f_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored file whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Creates a fresh loader and keeps it in the field so onStartCommand and onDestroy can cancel
     * it. Returns null on cancel, failure, staleness, a missing file or an I/O error, and the
     * status tells which. Example: maxAgeMillis 86400000, request time 100000000, loader.timestamp
     * 10000000 gives an age of 90000000, which is more than a day, so the status is STALE and null
     * is returned. A timestamp later than the request gives a negative age, which also counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long loadRequestTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load leaves the status at LOADING, and the caller then sets
            // CANCELLED_LOADING.
            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() || loader.isFailed()) {
                return result;
            }
            long age = loadRequestTime - loader.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist and broadcasts.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads from SharedPreferences, so it works without a running service instance. Returns
     * UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader for writing. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING and an error broadcast, where the filename may be
     * null. Success ends in SAVED and a saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                error = false;
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is assigned before persisting, so a broadcastError that follows reports this new
     * status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so readStatus in another component sees the value once
            // setStatus returns.
            editor.commit();
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status first to tell
     * receivers what failed. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1588472648_52a30d2f2f_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1588472648_52a30d2f2f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so a save in progress is not interrupted. Pending
        // or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time in arrival order. The status moves to
     * LOADING, EXPANDING or SAVING and then to a final state. Exactly one broadcast follows,
     * except an expand with a save, which also sends the save result.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked first, so a cancel that arrives after a successful
                    // load still reports CANCELLED_LOADING, and the playlist is not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_LOADED_ACTION);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers calling getCurrentPlaylist see the
                        // new playlist.
                        currentPlaylist = playlist;
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(returnIntent);
                    } else {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist, and receivers read the reason from it.
                        returnIntent.putExtra(EXTRA_STATUS, status.name());
                        returnIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so the whole expansion uses one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist expansionPlaylist = currentPlaylist;
                Playlist result = null;
                if (expansionPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String currentPlaylistId = expansionPlaylist.id;
                    // A missing extra yields id 0, so callers must supply all four string-array
                    // resource ids for the getStringArray calls to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expansionPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(expansionPlaylist.id, expansionPlaylist.title);
                            final String[] fileUrls = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesStr = resources.getStringArray(trackTypesResId);
                            // Carries over the current playlist's bad tracks, missing files,
                            // full-set indexes and durations into the expanded build.
                            expander.badTracks = expansionPlaylist.badTracks;
                            expander.missingFiles = expansionPlaylist.missingFiles;
                            expander.fullSetIndexes = expansionPlaylist.fullSetIndexes;
                            expander.trackDurations = expansionPlaylist.trackDurations;
                            result = expander.addTracks(fileUrls, titles, descriptions, trackTypesStr).build();
                        }
                    }
                    // If getResources returned null, result stays null and the else branch reports
                    // ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        Intent returnIntent = new Intent();
                        returnIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast. The
                        // optional save runs after it, moving the status from EXPANDED to SAVING
                        // and then to SAVED or ERROR_SAVING.
                        currentPlaylist = result;
                        returnIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(returnIntent);
                        if (shouldSave) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself when its inputs are valid, and otherwise
                // overwrites it with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for every start request, before the intent is queued. A cancel can
     * therefore reach a load or expansion that is already running instead of waiting behind it.
     * The cancel intent is still passed to super and later ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
