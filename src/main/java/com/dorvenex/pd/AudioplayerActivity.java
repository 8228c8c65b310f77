/*
 * Wires the player screen to its background services. onCreate registers local receivers for
 * playlist and cache broadcasts, starts and binds AudioCacheService, and asks
 * AudioplayerPlaylistManager to load the saved playlist. A PLAYLIST_NOT_LOADED reply builds the
 * bundled playlist and requests an expand-and-save, while other playlist replies refresh the list.
 * Rows read the bound service for each track's status and turn their button into download, cancel
 * or delete. A TrackLoader thread fetches track info and hands its result to UI-thread handlers
 * that fill the info fields and show dialog 2.
 */
package com.dorvenex.pd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a grid, downloads them through
 * AudioCacheService and shows a track's info (dialog 3 while it loads, then dialog 2).
 */
public class AudioplayerActivity extends Activity {
    /**
     * Used both to load the playlist and as the file the expanded playlist is saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * Passed to switchCurrentFile once the service connects.
     */
    static final String CACHE_FILENAME = "audio_cache.json";

    private static final String PLAYLIST_EXTRA_PREFIX = "com.dorvenex.pd.PlaylistManager.extra.";
    /**
     * Cache broadcasts are matched by this prefix plus one of the names registered in onCreate.
     */
    private static final String CACHE_BROADCAST_PREFIX = "com.dorvenex.pd.AudioCache.broadcast.";

    // region Track info, filled by the track-load callbacks
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoGenre = "";
    String infoComment = "";
    String infoDescription = "";
    String infoFile = "";
    String statusMessage = "";
    /**
     * Set by the load handlers; until it is true, onCreateDialog does not build dialog 2 here.
     */
    boolean trackInfoAvailable;
    private String trackInfoText = "";
    /**
     * The running loader, or null; each new info request interrupts and replaces it.
     */
    private TrackLoader trackLoader;
    // endregion

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and again after a disconnect; rows and the download button
     * check for that.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unchecked cast, since the binder is taken to be the service's LocalBinder.
            cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            cacheService.switchCurrentFile(CACHE_FILENAME);
            // Rows bound before the connection showed READY and not downloaded; this redraws them
            // with the service's data.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Rows fall back to READY, and only the info button still does anything.
            cacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only the three playlist actions, so matching the suffix is enough
            // to tell them apart.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                // First run: build the bundled playlist and save it for the next start.
                AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
                    getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
                // The empty playlist is set as loaded first, and this request passes the ids of
                // the resource arrays for files, titles, descriptions and track types, with saving
                // turned on.
                Intent expand = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND",
                    null, AudioplayerActivity.this, AudioplayerPlaylistManager.class);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expand.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else {
                // LOADED and EXPANDED both reach here and read the playlist from
                // AudioplayerPlaylistManager, not from the intent; a null playlist leaves the list
                // as it was.
                Playlist playlist = AudioplayerPlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    setTitle(playlist.title);
                    // The list is replaced rather than merged, and the adapter reads the same list
                    // object.
                    tracks.clear();
                    tracks.addAll(playlist.tracks);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the error message is read from the intent; every row then pulls fresh state
            // from the service.
            String message = intent.getStringExtra("com.dorvenex.pd.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
                Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);

        RecyclerView list = findViewById(R.id.track_list);
        // Two columns.
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);

        // Both receivers are registered before the services are started, so a reply that comes
        // back quickly is not missed.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            playlistFilter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(CACHE_BROADCAST_PREFIX + name);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // The same intent both starts and binds, so the service keeps running after onDestroy
        // unbinds it.
        Intent cacheIntent = new Intent("com.dorvenex.pd.AudioCache.action.START", null, this, AudioCacheService.class);
        startService(cacheIntent);
        bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);

        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Interrupts any running loader before the receivers and the binding go away.
        stopTrackInfoLoader();
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    // region Track info
    private void showTrackInfo(AudioItem item) {
        // A second request interrupts the first loader, so tapping another track replaces the
        // pending load.
        stopTrackInfoLoader();
        statusMessage = "";
        // The progress dialog is shown before the loader starts, so a quick result can close it.
        showDialog(3);
        // cacheService is still null here if the binding has not connected yet.
        trackLoader = new TrackLoader(this, cacheService, item, new AudioItemTrackLoadCallback(this, item));
        trackLoader.start();
    }

    // Runs on the loader's thread; the dialogs are shown on the UI thread.
    void onTrackInfoLoaded(AudioItem item, TrackLoadResult result) {
        // A failure, a result with no file and a result with metadata each get their own handler.
        // All three are posted to the UI thread because this method runs on the loader's thread.
        if (result.failed) {
            runOnUiThread(new UnableToGetTrackInfoRunnable(this));
        } else if (result.file == null) {
            runOnUiThread(new AudioItemShowDialogRunnable(this, item));
        } else {
            // Built on the loader thread but called only inside the posted Runnable.
            final AudioItemMetadataListener listener = new AudioItemMetadataListener(this, item);
            final TrackMetadata metadata = result.metadata;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onMetadataLoaded(metadata);
                }
            });
        }
    }

    void stopTrackInfoLoader() {
        if (trackLoader != null) {
            trackLoader.interrupt();
            // Cleared so that repeated calls do nothing.
            trackLoader = null;
        }
    }

    void updateTrackInfo() {
        // Builds one formatted line per non-empty field, in a fixed order. Example: with only a
        // title and a file set, the text is the info_title line, then the info_file line. Any
        // statusMessage follows, with no label.
        StringBuilder text = new StringBuilder();
        appendInfo(text, R.string.info_title, infoTitle);
        appendInfo(text, R.string.info_artist, infoArtist);
        appendInfo(text, R.string.info_album, infoAlbum);
        appendInfo(text, R.string.info_year, infoYear);
        appendInfo(text, R.string.info_genre, infoGenre);
        appendInfo(text, R.string.info_comment, infoComment);
        appendInfo(text, R.string.info_description, infoDescription);
        appendInfo(text, R.string.info_file, infoFile);
        if (statusMessage != null && statusMessage.length() > 0) {
            text.append(statusMessage);
        }
        // trim drops the newline left after the last field line.
        trackInfoText = text.toString().trim();
    }

    private void appendInfo(StringBuilder text, int format, String value) {
        if (value != null && value.length() > 0) {
            text.append(getString(format, value)).append('\n');
        }
    }

    void resetInfoDialog() {
        // A managed dialog is created once per id and then reused, so removing it makes the next
        // showDialog(2) call onCreateDialog again with the new text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // Before info is available, id 2 falls through to super, as does any other id.
        if (id == 2 && trackInfoAvailable) {
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info)
                .setMessage(trackInfoText)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        }
        return super.onCreateDialog(id);
    }
    // endregion

    // region Track list
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.bind(tracks.get(position));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final TextView status;
        private final Button info;
        private final Button download;
        private AudioItem item;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            info = view.findViewById(R.id.track_info);
            download = view.findViewById(R.id.track_download);
            info.setOnClickListener(this);
            download.setOnClickListener(this);
        }

        void bind(AudioItem item) {
            this.item = item;
            title.setText(item.title);
            // Used when the service is not bound, so the row shows a track as ready to download.
            CacheItem.Status cacheStatus = CacheItem.Status.READY;
            boolean downloaded = false;
            if (cacheService != null) {
                CacheItem cacheItem = cacheService.getItem(item.file);
                cacheStatus = cacheItem.status;
                downloaded = cacheItem.downloaded;
            }
            String[] labels = getResources().getStringArray(R.array.cache_status);
            // Labels are picked by ordinal, so the cache_status array needs one entry per Status
            // constant in declaration order; downloaded overrides the stored status.
            status.setText(labels[(downloaded ? CacheItem.Status.DOWNLOADED : cacheStatus).ordinal()]);
            if (downloaded) {
                download.setText(R.string.delete);
            } else if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                download.setText(R.string.cancel);
            } else {
                download.setText(R.string.download);
            }
        }

        @Override
        public void onClick(View view) {
            // The info button works without the service; the other button needs it.
            if (view == info) {
                showTrackInfo(item);
            } else if (cacheService != null) {
                // Decides in the same order as bind: downloaded first, then queued or downloading,
                // else download. It reads the current state rather than what the row last showed.
                if (cacheService.isDownloaded(item.file)) {
                    cacheService.deleteItem(item.file);
                } else {
                    CacheItem.Status cacheStatus = cacheService.getItem(item.file).status;
                    if (cacheStatus == CacheItem.Status.QUEUED || cacheStatus == CacheItem.Status.DOWNLOADING) {
                        cacheService.cancelDownload(item.file);
                    } else {
                        cacheService.download(item.file);
                    }
                }
            }
        }
    }
    // endregion
}
