/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * publishes each result as a local broadcast. The last playlist that was loaded or expanded is
 * kept in a static field shared with the rest of the package. Expand and save both work on
 * whatever that field holds, whether a prior load or setCurrentPlaylist put it there. Each step
 * records its progress as a PlaylistStatus, both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the is* helpers. A CANCEL
 * intent is handled early in onStartCommand, which flags the active loader or builder and stops
 * the service.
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

public class Audioplayer_1588472090_1974015d42_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent dispatches on these actions, and onStartCommand also intercepts CANCEL before
	 * the intent is queued.
	 */
	private static final String ACTION_CANCEL = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.action.SAVE";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_ERROR = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys used by incoming requests and outgoing broadcasts alike; FILENAME and PLAYLIST_ID
	 * appear in both.
	 */
	private static final String FILENAME = "com.dorvenex.pd.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.dorvenex.pd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID = "com.dorvenex.pd.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS = "com.dorvenex.pd.PlaylistManager.extra.STATUS";
	private static final String FILES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.dorvenex.pd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.dorvenex.pd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted in this preferences file under PREF_STATUS, and getPrefix builds on
     * the same name.
     */
    private static final String PREFS_NAME = "com.dorvenex.pd.Audioplayer_1588472090_1974015d42.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read or cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a CANCEL arrives, every later load or expand this service
     * instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Being static, this outlives each service instance; LOAD and EXPAND replace it, while EXPAND
     * and SAVE read it.
     */
    private static Playlist currentPlaylist;
    
	/**
	 * A max age of 0 turns off the age test in loadPlaylist, so a saved playlist is returned
	 * however old its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588472090_1974015d42_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);	//Reply with the Playlist no matter how old
		return intent;
	}

	    
    @Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any onHandleIntent call, since every branch there can end in a
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * IntentService needs a no-argument constructor; the string given to super names its worker
	 * thread.
	 */
	public Audioplayer_1588472090_1974015d42_PlaylistManager(){
		super("Audioplayer_1588472090_1974015d42_PlaylistManager");
	}
    
	/**
	 * Runs on the IntentService worker thread, handling queued intents one at a time in arrival
	 * order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME);
				// When the extra is absent, the max age defaults to one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, (1000L * 60L * 60L * 24L));
				
				if (filename != null && !"".equals(filename)) {
				
					// Returns null on cancel, failure, staleness or a missing file, and sets the
					// status that explains why.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					//Delivering a broadcast with the Playlist just loaded?
					boolean deliver = !cancelled 
									&& (loader == null || !loader.isCancelled())
									&& (expander == null || !expander.isCancelled());
					
					if (deliver) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only when delivery goes ahead, so a
							// cancelled load leaves the previous playlist in place.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
							// or ERROR_LOADING.
							broadcastIntent.putExtra(STATUS, status.name());
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);					
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
				// baseline partway through the expand.
				Playlist baseline = currentPlaylist;
				
				if (baseline != null) {
					String baselineId = baseline.id; 
					
					int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(FILENAME);
					
					// A null filename passes this test because "".equals(null) is false, so
					// savePlaylist may be asked to save and will reject the name with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseline.id);
						return;
					}
					else {
						// If no Resources are available, expanded stays null and the request ends
						// as ERROR_EXPANDING.
						Resources res = getResources();
						
						if (res != null) {
							
							// Stored in the field before building so that a CANCEL handled in
							// onStartCommand during addTracks or build reaches this builder.
							expander = new Playlist.PlaylistBuilder(baseline.id, baseline.title);
							
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
									
							//Copying baseline playlist properties
							expander.description = baseline.description;
							expander.image = baseline.image;
							expander.author = baseline.author;
							expander.category = baseline.category;
							
							expanded = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
						}
					}
					
					// Checked after building because cancellation can land during the build; if no
					// builder was made here, an earlier request's builder is consulted.
					boolean cancellationRequestReceived = expander != null && expander.isCancelled();
					
					if (cancellationRequestReceived) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baselineId);
					}
					else if (expanded != null) {
						
						// The AudioService call below is given the expanded result, not the
						// baseline.
						setStatus(PlaylistStatus.EXPANDED);
						
						//Playlist expanded, let the AudioService know about it
				        AudioService.onPlaylistExpanded(expanded);

						//Broadcasting the Playlist just expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the baseline only on success; the
						// broadcast carries just its id, and the playlist itself stays reachable
						// through getCurrentPlaylist.
						currentPlaylist = expanded;
						broadcastIntent.putExtra(PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
						if (saveAfterExpanding) {
				    		// Runs after the EXPANDED broadcast, so the status then moves on to
				    		// SAVED or ERROR_SAVING.
				    		savePlaylist(expanded, filename);
						}
					}    			
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baselineId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(FILENAME);	
	    		// Saves whatever playlist is current; if it or the filename is null or empty, the
	    		// result is ERROR_SAVING.
	    		savePlaylist(currentPlaylist, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
    
    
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
				// Stopping leads to onDestroy, which cancels any builder that is still running or
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		
		// A loader is spared while SAVING so a save in progress is not cut short; the builder is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}			
		}
		
		super.onDestroy();
	}

	/**
	 * A valid request sets SAVED, sends the saved broadcast and returns early; invalid input or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean okShouldSave = playlist != null && filename != null && !"".equals(filename);
		
		if (okShouldSave) {
			setStatus(PlaylistStatus.SAVING);
	        // Kept in the shared field so cancellation and onDestroy can see the saving loader.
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
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// Age is measured from before load. A timestamp in the future gives a negative
			// age and counts as stale. Example: with maxAge 86,400,000 and a timestamp
			// 90,000,000 ms before t0, the playlist is stale.
			long t0 = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (loader.isCancelled() || loader.isFailed()) {
				//Nothing to do, cancelled
				return ret;
			}
			long age = t0 - loader.timestamp;
			// A max age of zero or less turns the age test off.
			if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				//Stale
				return ret;
			}
			ret = loader.getPlaylist(this);  
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about a fresh playlist before the caller decides whether to
			// broadcast it.
			AudioService.onPlaylistLoaded(ret);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return ret;
	}


	/**
	 * The field feeds the STATUS extra in broadcasts from this instance, while the preference
	 * serves readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}


	private void broadcastError(String filename, String currentId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which step failed or was cancelled.
		broadcastIntent.putExtra(STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (currentId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, currentId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void broadcastPlaylistSaved(String filename) {		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	private void saveStatus(String prefKey, PlaylistStatus s) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, s.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
	}
	
	/**
	 * Returns the preferences file name with a trailing dot.
	 */
	public static String getPrefix() {
		return PREFS_NAME+".";
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
        	if (settings.contains(PREF_STATUS)) {
        		ret = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return ret;		
	}


	/**
	 * EXPANDING counts as loading as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as saving too, and an expand with SAVE_AFTER_EXPANDING does go on to save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the baseline for EXPAND, or the content for SAVE, without running a load
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
