/*
 * Runs playlist loading, expanding and saving as queued jobs on an IntentService worker thread,
 * and reports each result to receivers in the same process by local broadcast. Each phase is
 * recorded as a PlaylistStatus, both in a volatile field and in private SharedPreferences, so the
 * static helpers can report progress to other components without a service instance. The static
 * currentPlaylist links the jobs: a load sets it, an expand reads and replaces it, and a save
 * writes it out. Cancel requests are caught in onStartCommand, which sets a flag and cancels the
 * active loader or builder while a job may still be running on the worker.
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

public class Audioplayer_1588472315_edf6264a22_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with the string returned by getActionPrefix; the extra keys
     * use a shorter, different prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.dorvenex.pd.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvenex.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvenex.pd.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvenex.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorvenex.pd.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.broadcast.ERROR";

    /**
     * These fields are volatile because onHandleIntent writes them on the worker thread, while
     * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Holds this instance's last status for broadcast extras and for onDestroy; the persisted copy
     * under KEY_STATUS is what the static readers see.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private static final String PREF_FILE_NAME = "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Returns UNKNOWN when there are no preferences or no key has been stored yet. A stored string
     * that names no constant would make valueOf throw IllegalArgumentException, but saveStatus
     * only ever writes name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(KEY_STATUS)) {
            String strStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.dorvenex.pd.Audioplayer_1588472315_edf6264a22.PlaylistManager.";
    }

    /**
     * Static, so it outlives each service instance: the service can be destroyed between jobs, and
     * a later expand or save still finds the last loaded playlist.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default applies
     * only to load intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1588472315_edf6264a22_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1588472315_edf6264a22_PlaylistManager() {
        super("Audioplayer_1588472315_edf6264a22_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saving loader set in savePlaylist, so it is not
        // flagged as cancelled; a running load or expand is stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to a maximum age of one day.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails at once; with a null filename the error broadcast
            // carries no filename extra.
            if (filename == null || filename.equals("")) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Returns null after setting STALE, NOT_FOUND or ERROR_LOADING. On cancel it returns
            // null and leaves LOADING.
            Playlist newPlaylist = loadPlaylist(filename, maxAge);

            // A cancel takes priority over a result that was already loaded. The cancelled flag is
            // set only in onStartCommand, and once set it also applies to later intents handled by
            // this same instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (newPlaylist == null) {
                Intent loadFromServerIntent = new Intent();
                loadFromServerIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                loadFromServerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadFromServerIntent.putExtra(EXTRA_STATUS, status.name());
                loadFromServerIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(loadFromServerIntent);
            } else {
                Intent gotNewPlaylistIntent = new Intent();
                gotNewPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                gotNewPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before sending, so a receiver that calls
                // getCurrentPlaylist sees the playlist whose id is in the extra.
                currentPlaylist = newPlaylist;
                gotNewPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                gotNewPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                broadcastManager.sendBroadcast(gotNewPlaylistIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            boolean saveAfterExpanding = false;
            Playlist extendedPlaylist = null;
            Playlist oldPlaylist = currentPlaylist;
            // Expanding needs a playlist from an earlier load or expand; without one it fails with
            // neither a filename nor an id in the error.
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String oldPlaylistId = oldPlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save flag is read unless the filename is the empty string. A null filename
            // passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else {
                // If resources are null, extendedPlaylist stays null and the branch below reports
                // ERROR_EXPANDING.
                Resources resources = getResources();
                if (resources != null) {
                    // The builder reuses the old id and title and copies description, author,
                    // image and category, so the expanded playlist keeps the same identity and
                    // only gains tracks.
                    expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = oldPlaylist.description;
                    expander.author = oldPlaylist.author;
                    expander.image = oldPlaylist.image;
                    expander.category = oldPlaylist.category;
                    extendedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }

            }
            // The builder can be cancelled from the main thread while addTracks runs, so this
            // check comes first and a cancel wins over a built result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else if (extendedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(extendedPlaylist);
                Intent gotExtendedPlaylistIntent = new Intent();
                gotExtendedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                gotExtendedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = extendedPlaylist;
                gotExtendedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, extendedPlaylist.id);

                broadcastManager.sendBroadcast(gotExtendedPlaylistIntent);
                // Saving runs after the expanded broadcast and moves the persisted status from
                // EXPANDED on to SAVING, then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(extendedPlaylist, filename);
                }
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the static playlist holds; if nothing has been loaded, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the loader or builder while a long job is still blocking the worker. stopSelf() without
        // an id ends the service and leads to onDestroy, which cancels any running work again.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist newPlaylist = null;
        // Each load gets a new loader, stored in the field so that onStartCommand and onDestroy
        // can cancel it.
        loader = new Playlist.PlaylistLoader();
        try {
            // Age is measured from when loading began. With maxAge 86400000 and a timestamp
            // 90000000 ms before the start, age is 90000000, which exceeds maxAge, so the result
            // is STALE. A negative age, meaning a timestamp later than the start, also counts as
            // stale.
            long ms_start = System.currentTimeMillis();
            loader.load(this, filename);
            // Only use the loaded playlist if loading was neither cancelled nor failed.
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = ms_start - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    newPlaylist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and the error broadcast; only a completed save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds the saving loader, which is why onDestroy leaves it alone
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcast extras and onDestroy, while the persisted copy serves readStatus;
     * both are updated together so they agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        // commit() writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows setStatus, and a receiver calling readStatus sees it.
        editor.commit();
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
