/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports outcomes through local broadcasts and records progress as a status name in private
 * shared preferences. Callers build intents, such as with createLoadIntent, and read the stored
 * status through the static getStatus helpers, which works even when no service instance exists.
 * The static loadedPlaylist holds the result of a successful load or expand; expand reads it as
 * input and save writes it out, so both need a prior load or setLoadedPlaylist. Cancel requests
 * are handled in onStartCommand on the main thread, which sets volatile flags that the worker
 * checks between steps.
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

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Shared-preferences file holding the last status under the key STATUS; getStatus reads it
     * statically, so other components can see progress.
     */
    private static final String PREFS_NAME = "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager";

    /**
     * Each action string starts with the same text that getActionPrefix returns, and the broadcast
     * actions are built from that prefix, so the two must change together.
     */
    private static final String ACTION_LOAD = "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager.action.CANCEL";

    /**
     * Extras use a shorter prefix than the actions; receivers of the broadcasts must read these
     * exact keys.
     */
    private static final String EXTRA_FILENAME = "com.dorvenex.pd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvenex.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorvenex.pd.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvenex.pd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvenex.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1588472478_96101acaa1_PlaylistManager");
    }

    /**
     * Volatile because onStartCommand and onDestroy on the main thread cancel these while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static so it outlives each service instance; load and expand set it, and expand and save
     * read it.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a cancel request and never reset here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the preference, and the
     * error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would default to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or I/O error; the status explains which, except
     * for cancel. A file that holds no playlist is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAge) {
        // A new loader per call, stored in the field so that a cancel arriving mid-load can reach
        // it.
        loader = new Playlist.PlaylistLoader();
        try {
            // The current time is taken before loading, so the load's own duration does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            // A cancelled load returns null without changing the status; onHandleIntent detects
            // the cancel itself afterward.
            if (loader.isCancelled() || loader.isFailed())
                return null;

            long age = now - loader.timestamp;

            // Example: a maxAge of 86,400,000 with a timestamp 90,000,000 ms old gives STALE. A
            // timestamp in the future (negative age) is also stale, while a maxAge of 0 or less
            // accepts any age.
            if (maxAge > 0L && (age < 0L || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Broadcast actions are this prefix plus a suffix; for example, a successful load sends the
     * prefix plus broadcast.PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return "com.dorvenex.pd.Audioplayer_1588472478_96101acaa1.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty name fails at once with ERROR_SAVING and an error
        // broadcast; that broadcast's filename extra is left out when the name is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving; onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference match.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusToPrefs("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        SharedPreferences prefs;

        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status; filename and playlist id are added only when non-null, so
        // receivers must treat both as optional.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the stored status rather than a live field, so they work from any
     * component that has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            Resources resources;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 24 hours (86,400,000 ms);
                // createLoadIntent sets 0 instead.
                final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAgeInMillis);
                // Checked after loading because a cancel can arrive during the load; any cancel
                // flag, including one left on an earlier expander, reports CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Failed, stale and missing files all end up here, and the status extra tells
                // receivers which case it was.
                if (playlist == null) {
                    Intent notLoaded = new Intent();

                    notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(notLoaded);
                    return;
                }

                Intent loaded = new Intent();

                loaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting, so a receiver reacting to the broadcast can call
                // getLoadedPlaylist.
                loadedPlaylist = playlist;
                loaded.putExtra(EXTRA_FILENAME, filename);
                loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(loaded);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last load or setLoadedPlaylist; if there is none,
                // the result is ERROR_EXPANDING.
                final Playlist loaded = loadedPlaylist;

                if (loaded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                final String playlistId = loaded.id;

                // Each string-array resource id defaults to 0 when the extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than empty; a null name still reaches
                // savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, loaded.id);
                    return;
                }
                else {
                    resources = getResources();
                    if (resources != null) {
                        // The new builder takes id and author, and then title, language,
                        // description and expiry are copied before the resource tracks are added.
                        expander = new Playlist.PlaylistBuilder(loaded.id, loaded.author);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.title = loaded.title;
                        expander.language = loaded.language;
                        expander.description = loaded.description;
                        expander.expires = loaded.expires;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancel that arrived while building overrides any result that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent expanded = new Intent();

                    expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the loaded one, so a later save writes the
                    // expanded version.
                    loadedPlaylist = newPlaylist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    broadcastManager.sendBroadcast(expanded);

                    // Saving runs in this same worker call after the expanded broadcast, and it
                    // sends its own saved or error broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                } else {
                    // Reached when getResources returned null and nothing was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored first, so isSavingOrExpanding is true even if savePlaylist then
                // rejects its input.
                setStatus(PlaylistStatus.SAVING);
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service makes onDestroy run, which checks the loader and expander
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
