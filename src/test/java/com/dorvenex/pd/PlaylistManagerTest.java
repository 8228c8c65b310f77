/*
 * Checks the LOAD, EXPAND, SAVE and CANCEL jobs of four playlist manager services through one
 * table, MANAGERS, which records how each one names its static playlist accessors and status
 * readers. Those names differ between managers, so every access goes through reflection in call.
 * Each job runs in handle, which builds the service, optionally delivers a CANCEL first, and then
 * calls onHandleIntent on the test thread. Meanwhile it collects the manager's broadcasts and
 * records a trail of status changes from its SharedPreferences. Playlists are compared field by
 * field, using FIELDS and four properties of each track.
 */
package com.dorvenex.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/** Each job of the four playlist managers (one job under four names), run as the service's worker runs it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * All four managers share this extra prefix. Only the action and broadcast prefixes differ.
     */
    private static final String EXTRA = "com.dorvenex.pd.PlaylistManager.extra.";
    /**
     * Pairs of extra name and array resource id, passed whole as EXPAND's extras. The test reads
     * the same arrays to build the expected tracks.
     */
    private static final Object[] ARRAYS = {"FILES_RES_ID", R.array.playlist_files, "TITLES_RES_ID", R.array.playlist_titles,
            "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions, "TRACK_TYPES_RES_ID", R.array.playlist_track_types};
    /**
     * The public Playlist fields read by reflection when comparing playlists.
     */
    private static final String[] FIELDS = {"id", "title", "author", "description", "language", "image", "category",
            "expires", "badTracks", "missingFiles", "fullSetIndexes", "trackDurations"};

    /** A manager: class, action prefix, stem of its static playlist get/set, status readers, fields EXPAND copies. */
    private static final class M {
        final Class<? extends IntentService> cls;
        final String prefix, playlist, status, loading, saving;
        final List<String> copies;

        M(Class<? extends IntentService> cls, String name, String playlist, String status, String loading, String saving, String... copies) {
            // The prefix ends in a dot. handle drops that dot to name the manager's
            // SharedPreferences.
            this.cls = cls; this.prefix = "com.dorvenex.pd." + name + ".PlaylistManager."; this.playlist = playlist;
            this.status = status; this.loading = loading; this.saving = saving; this.copies = Arrays.asList(copies);
        }

        /**
         * For example "get" + "LoadedPlaylist" calls the static getLoadedPlaylist, so the target
         * is null.
         */
        Playlist get() { return (Playlist) call(cls, null, "get" + playlist); }
        void set(Playlist p) { call(cls, null, "set" + playlist, p); }
        PlaylistStatus status(Application app) { return (PlaylistStatus) call(cls, null, status, app); }
        /**
         * reader is the name of a static method taking the Application and returning a Boolean.
         */
        boolean is(String reader, Application app) { return (Boolean) call(cls, null, reader, app); }
    }

    /**
     * The trailing names in each row are the fields that manager's EXPAND carries over from the
     * playlist it rebuilds.
     */
    private static final M[] MANAGERS = {
        new M(AudioplayerPlaylistManager.class, "Audioplayer_1588472478_96101acaa1", "LoadedPlaylist", "getStatus",
                "isLoadingOrExpanding", "isSavingOrExpanding", "language", "description", "expires"),
        new M(Audioplayer_1588472090_1974015d42_PlaylistManager.class, "Audioplayer_1588472090_1974015d42", "CurrentPlaylist",
                "readStatus", "isLoading", "isSaving", "description", "image", "author", "category"),
        new M(Audioplayer_1588472315_edf6264a22_PlaylistManager.class, "Audioplayer_1588472315_edf6264a22", "CurrentPlaylist",
                "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding", "description", "author", "image", "category"),
        new M(Audioplayer_1588472648_52a30d2f2f_PlaylistManager.class, "Audioplayer_1588472648_52a30d2f2f", "CurrentPlaylist",
                "readStatus", "isLoading", "isSaving", "badTracks", "missingFiles", "fullSetIndexes", "trackDurations"),
    };

    private Application app;
    /** Each status the last job stored, with what isExpanding, isLoading.., isSaving.. said then (E, L, S). */
    private final List<String> trail = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Load and expand set this static, which the tests compare by identity, so it is cleared
        // between tests.
        AudioService.playlist = null;
    }

    @Test
    public void loadGivesTheSavedPlaylistFresh() throws Exception {
        for (M m : MANAGERS) {
            Playlist saved = full("load");
            new Playlist.PlaylistLoader(saved).save(app, "load.json");
            // Clearing the playlist first shows the job itself produced the one compared below.
            m.set(null);
            // A max age of 60000 ms accepts the file just saved.
            Intent loaded = only(m, handle(m, false, intent(m, "LOAD", "FILENAME", "load.json", "MAX_AGE_MILLISECS", 60000L)), "PLAYLIST_LOADED");
            assertEquals("load.json", extra(loaded, "FILENAME"));
            assertEquals(saved.id, extra(loaded, "PLAYLIST_ID"));
            assertSamePlaylist(saved, m.get());
            assertSame(m.get(), AudioService.playlist);
            // While loading, only the loading reader is true. Once FRESH, no reader is.
            assertEquals(Arrays.asList("LOADING:L", "FRESH:"), trail);
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        // The timestamp is two days back (2 × 86400000 ms), written by hand so the file's age is
        // controlled.
        String old = "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + ",\"playlist\":{\"id\":\"old\"}}";
        Files.write(app.getFileStreamPath("old.json").toPath(), old.getBytes(StandardCharsets.UTF_8));
        Files.write(app.getFileStreamPath("bad.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        new Playlist.PlaylistLoader(null).save(app, "empty.json"); // read, but holds no playlist
        for (M m : MANAGERS) {
            m.set(null);
            // With no max age a day is the limit, so a file two days old is stale.
            String[][] cases = {{"old.json", "PLAYLIST_NOT_LOADED", "STALE"}, {"missing.json", "PLAYLIST_NOT_LOADED", "NOT_FOUND"},
                    {"bad.json", "PLAYLIST_NOT_LOADED", "ERROR_LOADING"}, {"empty.json", "PLAYLIST_NOT_LOADED", "ERROR_LOADING"},
                    {"", "ERROR", "ERROR_LOADING"}};
            for (String[] c : cases) {
                assertEquals(c[2], extra(only(m, handle(m, false, intent(m, "LOAD", "FILENAME", c[0])), c[1]), "STATUS"));
                // Each failure leaves its status readable through the manager and no playlist
                // loaded.
                assertEquals(PlaylistStatus.valueOf(c[2]), m.status(app));
                assertNull(m.get());
            }
            // A max age of 0 takes a file of any age.
            only(m, handle(m, false, intent(m, "LOAD", "FILENAME", "old.json", "MAX_AGE_MILLISECS", 0L)), "PLAYLIST_LOADED");
            assertEquals("old", m.get().id);
        }
    }

    @Test
    public void expandRebuildsTheLoadedPlaylistWithTheArraysAndSavesIt() throws Exception {
        String[][] a = new String[4][];
        for (int i = 0; i < 4; i++)
            a[i] = app.getResources().getStringArray((Integer) ARRAYS[2 * i + 1]);
        List<String> expectedTracks = new ArrayList<>();
        for (int i = 0; i < a[0].length; i++)
            expectedTracks.add(a[0][i] + "|" + a[1][i] + "|" + a[2][i] + "|" + a[3][i]);

        for (M m : MANAGERS) {
            Playlist base = full("base");
            m.set(base);
            // The filename is added after the varargs, since ARRAYS fills them.
            Intent expand = intent(m, "EXPAND", ARRAYS).putExtra(EXTRA + "FILENAME", "expanded.json");
            // SAVE_AFTER_EXPANDING makes the job save too, giving EXPANDED and then SAVED
            // broadcasts in that order.
            List<Intent> got = handle(m, false, expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            assertEquals(Arrays.asList(m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED"),
                    Arrays.asList(got.get(0).getAction(), got.get(1).getAction()));
            assertEquals("base", extra(got.get(0), "PLAYLIST_ID"));
            assertEquals("expanded.json", extra(got.get(1), "FILENAME"));
            // During EXPANDING the expanding, loading and saving readers are all true, even for
            // managers whose readers are named isLoading and isSaving. During SAVING only the
            // saving reader is.
            assertEquals(Arrays.asList("EXPANDING:ELS", "EXPANDED:", "SAVING:S", "SAVED:"), trail);
            Playlist expanded = m.get();
            for (String f : FIELDS) {
                boolean kept = m.copies.contains(f) || f.equals("id") || f.equals("title");
                // Fields not carried over come back empty: expires as 0L, the rest as null.
                Object expected = kept ? field(base, f) : f.equals("expires") ? (Object) 0L : null;
                assertTrue(m.cls.getSimpleName() + "." + f, Objects.deepEquals(expected, field(expanded, f)));
            }
            assertEquals(expectedTracks, tracks(expanded));
            assertSame(expanded, AudioService.playlist);
            // The saved file reads back equal to the expanded playlist.
            assertSamePlaylist(expanded, loadFile("expanded.json"));
        }
    }

    @Test
    public void saveWritesTheLoadedPlaylist() throws Exception {
        for (M m : MANAGERS) {
            Playlist playlist = full("save");
            m.set(playlist);
            Intent saved = only(m, handle(m, false, intent(m, "SAVE", "FILENAME", "saved.json")), "PLAYLIST_SAVED");
            assertEquals("saved.json", extra(saved, "FILENAME"));
            assertEquals(Arrays.asList("SAVING:S", "SAVED:"), trail);
            assertSamePlaylist(playlist, loadFile("saved.json"));
        }
    }

    @Test
    public void expandOrSaveWithNoPlaylistOrNoFilenameIsAnError() {
        for (M m : MANAGERS) {
            m.set(null);
            // With no playlist, EXPAND fails with ERROR_EXPANDING and SAVE fails with
            // ERROR_SAVING.
            assertError(m, handle(m, false, intent(m, "EXPAND")), "ERROR_EXPANDING");
            assertError(m, handle(m, false, intent(m, "SAVE", "FILENAME", "x.json")), "ERROR_SAVING");
            m.set(full("nameless"));
            // A playlist with no filename still enters SAVING before failing, as the trail shows.
            assertError(m, handle(m, false, intent(m, "SAVE")), "ERROR_SAVING");
            assertEquals(Arrays.asList("SAVING:S", "ERROR_SAVING:"), trail);
        }
    }

    @Test
    public void cancelEndsALoadOrAnExpansionNotYetHandled() throws Exception {
        // Saved once and loaded by every manager below.
        new Playlist.PlaylistLoader(full("queued")).save(app, "queued.json");
        for (M m : MANAGERS) {
            Playlist before = full("before");
            m.set(before);
            // A LOAD cancelled before it runs reports CANCELLED_LOADING with its filename and
            // leaves the current playlist untouched.
            Intent error = only(m, handle(m, true, intent(m, "LOAD", "FILENAME", "queued.json", "MAX_AGE_MILLISECS", 0L)), "ERROR");
            assertEquals("CANCELLED_LOADING", extra(error, "STATUS"));
            assertEquals("queued.json", extra(error, "FILENAME"));
            assertSame(before, m.get());
            // A cancelled EXPAND reports the current playlist's id and stores CANCELLED_EXPANDING.
            error = only(m, handle(m, true, intent(m, "EXPAND", ARRAYS)), "ERROR");
            assertEquals("CANCELLED_EXPANDING", extra(error, "STATUS"));
            assertEquals("before", extra(error, "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status(app));
            assertSame(before, m.get());
        }
    }

    @Test
    public void loaderAndBuilderStopWhenCancelled() throws Exception {
        new Playlist.PlaylistLoader(full("kept")).save(app, "kept.json");
        Playlist.PlaylistLoader save = new Playlist.PlaylistLoader(full("other"));
        save.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        // A cancelled save throws InterruptedIOException and leaves the existing file intact.
        assertThrows(InterruptedIOException.class, () -> save.save(app, "kept.json"));
        assertEquals("kept", loadFile("kept.json").id);
        Playlist.PlaylistLoader load = new Playlist.PlaylistLoader();
        load.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        load.load(app, "kept.json");
        // A cancelled load yields no playlist.
        assertTrue(load.isCancelled() && load.getPlaylist(app) == null);
        // A file that holds no playlist is read but failed.
        new Playlist.PlaylistLoader(null).save(app, "empty.json");
        load = new Playlist.PlaylistLoader();
        load.load(app, "empty.json");
        assertTrue(load.isFailed());

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        // A builder with no tracks builds an empty track list. Once cancelled it builds null.
        assertTrue(builder.build().tracks.isEmpty());
        builder.cancel();
        assertNull(builder.build());
    }

    /** Starts the manager with the intent and runs it here as its worker would (after a CANCEL if asked). */
    private List<Intent> handle(M m, boolean cancelFirst, Intent intent) {
        // create() runs the service's onCreate with the job's intent attached.
        IntentService service = Robolectric.buildService(m.cls, intent).create().get();
        if (cancelFirst)
            service.onStartCommand(intent(m, "CANCEL"), 0, 1);
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent received) { got.add(received); }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(m.prefix + "broadcast." + name);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(receiver, filter);
        // Commits on the main thread reach the listener at once.
        SharedPreferences prefs = app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> trail.add(m.status(app) + ":"
                + (m.is("isExpanding", app) ? "E" : "") + (m.is(m.loading, app) ? "L" : "") + (m.is(m.saving, app) ? "S" : ""));
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // Cleared here, so the trail holds only this job's changes.
        trail.clear();
        // Reflection calls the worker method on the test thread, so the job finishes before the
        // next line.
        call(m.cls, service, "onHandleIntent", intent);
        // Delivers any broadcasts still waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps later jobs from adding to this job's lists.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        broadcasts.unregisterReceiver(receiver);
        return got;
    }

    private static Object call(Class<?> cls, Object target, String name, Object... args) {
        try {
            // The first declared method with the name is invoked, whatever its parameters.
            // Inherited methods are not searched.
            for (Method method : cls.getDeclaredMethods())
                if (method.getName().equals(name))
                    return method.invoke(target, args);
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent intent(M m, String action, Object... extras) {
        Intent intent = new Intent(m.prefix + "action." + action, null, app, m.cls);
        // The extras come as name and value pairs. Long, Integer and Boolean values are stored
        // under their primitive types, and anything else is stored as a String.
        for (int i = 0; i < extras.length; i += 2) {
            String key = EXTRA + extras[i];
            Object value = extras[i + 1];
            if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
            else if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
            else if (value instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) value);
            else intent.putExtra(key, (String) value);
        }
        return intent;
    }

    private static Intent only(M m, List<Intent> got, String broadcast) {
        // Exactly one broadcast, with this manager's action of the given name.
        assertEquals(1, got.size());
        assertEquals(m.prefix + "broadcast." + broadcast, got.get(0).getAction());
        return got.get(0);
    }

    private static String extra(Intent intent, String name) {
        return intent.getStringExtra(EXTRA + name);
    }

    private void assertError(M m, List<Intent> got, String status) {
        // The ERROR broadcast's STATUS and the status the manager stored must both name the same
        // failure.
        assertEquals(status, extra(only(m, got, "ERROR"), "STATUS"));
        assertEquals(PlaylistStatus.valueOf(status), m.status(app));
    }

    private static Playlist full(String id) {
        // Every field is set to a non-default value, so losing any one shows up in a comparison.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title of " + id);
        builder.author = "An Author"; builder.description = "A description"; builder.language = "en";
        builder.image = "http://localhost:8080/cover.png"; builder.category = "Talk"; builder.expires = 1234567L;
        builder.badTracks = new int[]{1}; builder.missingFiles = new int[]{0, 1}; builder.fullSetIndexes = new int[]{1};
        builder.trackDurations = new long[]{60000L, 90000L};
        return builder.addTracks(new String[]{"http://localhost:8080/a.mp3", "http://localhost:8080/b.mp3"},
                new String[]{"A", "B"}, new String[]{"About A", null}, new String[]{"audio", "video"}).build();
    }

    private static void assertSamePlaylist(Playlist expected, Playlist actual) throws Exception {
        for (String f : FIELDS)
            assertTrue(f, Objects.deepEquals(field(expected, f), field(actual, f)));
        assertEquals(tracks(expected), tracks(actual));
    }

    private static Object field(Playlist playlist, String name) throws Exception {
        // getField finds public fields only.
        return Playlist.class.getField(name).get(playlist);
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (AudioItem item : playlist.tracks)
            tracks.add(item.file + "|" + item.title + "|" + item.description + "|" + item.trackType);
        return tracks;
    }

    private Playlist loadFile(String filename) throws Exception {
        // Reads the file into a new loader and returns its playlist.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, filename);
        return loader.getPlaylist(app);
    }
}
