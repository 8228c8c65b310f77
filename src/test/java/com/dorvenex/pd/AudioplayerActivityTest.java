/*
 * Drives AudioplayerActivity through Robolectric against a local HTTP server. It checks the
 * bundled playlist on first run, the per-track download button through download, cancel and
 * delete, the track info dialog, and the grid's column count. The server answers most paths with
 * the tagged.mp3 test resource, answers ".html" with a small HTML page, and holds "/slow" until
 * slowAnswer is counted down. Services run through a ServiceHost, and the screen's state is
 * awaited with pumpUntil. Setup clears the static loaded playlist and the cache registration, so
 * each launch starts from files alone.
 */
package com.dorvenex.pd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private ServiceHost host;
    private HttpServer server;
    /**
     * A "/slow" request waits on this with no timeout. tearDown counts it down so the server can
     * stop.
     */
    private final CountDownLatch slowAnswer = new CountDownLatch(1);
    /**
     * Every launched activity, so tearDown can destroy them and unregister their receivers.
     */
    private final List<ActivityController<AudioplayerActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        // Clears the cache registration under the activity's file name, so no map carries over
        // between tests.
        AudioCacheService.registerCache(AudioplayerActivity.CACHE_FILENAME, null);
        host = new ServiceHost();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : resource("tagged.mp3");
            // The wait comes before any header is sent. On interrupt the handler returns without
            // an answer.
            if (path.startsWith("/slow")) {
                try {
                    slowAnswer.await();
                } catch (InterruptedException e) {
                    return;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception ignored) {
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        slowAnswer.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: nothing may stay registered with it.
        screens.forEach(ActivityController::destroy);
        host.stop();
    }

    @Test
    public void firstRunExpandsTheBundledPlaylistAndTheNextStartLoadsIt() {
        RecyclerView first = launch();
        // With no saved playlist the screen shows the three bundled tracks. It then saves them,
        // reaching SAVED once the playlist file is written.
        host.pumpUntil(() -> titles(first).size() == 3);
        assertEquals(Arrays.asList("Morning Walk", "City Lights", "Quiet Harbour"), titles(first));
        host.pumpUntil(() -> AudioplayerPlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
        assertTrue(host.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        // Clearing the static playlist makes the next launch read the saved file, which leaves the
        // status FRESH and shows the same titles.
        AudioplayerPlaylistManager.setLoadedPlaylist(null);
        RecyclerView next = launch();
        host.pumpUntil(() -> titles(next).size() == 3);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
        assertEquals(titles(first), titles(next));
    }

    @Test
    public void downloadButtonDownloadsCancelsAndDeletes() throws Exception {
        RecyclerView list = launchWith("a.mp3", "slow.mp3", "page.html");
        AudioCacheService service = host.service(AudioCacheService.class);

        // Row 0 downloads fully. Its button becomes Delete, and the stored bytes equal the served
        // resource.
        click(list, 0, R.id.track_download);
        host.pumpUntil(() -> "Downloaded".equals(text(list, 0, R.id.track_status)));
        assertEquals("Delete", text(list, 0, R.id.track_download));
        File downloaded = new File(service.getItemPath(url("a.mp3")));
        assertTrue(Arrays.equals(resource("tagged.mp3"), Files.readAllBytes(downloaded.toPath())));

        click(list, 1, R.id.track_download);
        // While "/slow" is held the button reads Cancel, and a second click cancels the download.
        host.pumpUntil(() -> "Cancel".equals(text(list, 1, R.id.track_download)));
        click(list, 1, R.id.track_download);
        // Lets the cancel be handled before the server answers.
        host.pump();
        slowAnswer.countDown();
        host.pumpUntil(() -> "Cancelled".equals(text(list, 1, R.id.track_status)));
        assertFalse(new File(service.getItemPath(url("slow.mp3"))).exists());

        click(list, 2, R.id.track_download);
        // The HTML answer ends in the Error status and a toast.
        host.pumpUntil(() -> "Error".equals(text(list, 2, R.id.track_status)));
        host.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The same button now deletes the track, returning the row to Not downloaded.
        click(list, 0, R.id.track_download);
        host.pumpUntil(() -> "Not downloaded".equals(text(list, 0, R.id.track_status)));
        assertFalse(downloaded.exists());
        assertEquals("Download", text(list, 0, R.id.track_download));
    }

    @Test
    public void infoButtonShowsTheTrackInfo() throws Exception {
        RecyclerView list = launchWith("tagged.mp3", "untagged.mp3", "absent.mp3", "broken.mp3");
        // The files are written directly, so no download is needed. "broken.mp3" holds bytes that
        // are not audio.
        markDownloaded("tagged.mp3", resource("tagged.mp3"));
        markDownloaded("untagged.mp3", resource("untagged.mp3"));
        markDownloaded("broken.mp3", "not audio".getBytes());

        // Tags appear only for a tagged file. An untagged file shows title and file. A track not
        // downloaded adds a note instead.
        assertEquals("Title: tagged.mp3\nArtist: The Test Band\nAlbum: Sea Sides\nYear: 2019\nFile: "
            + url("tagged.mp3"), infoShownFor(list, 0));
        assertEquals("Title: untagged.mp3\nFile: " + url("untagged.mp3"), infoShownFor(list, 1));
        assertEquals("Title: absent.mp3\nFile: " + url("absent.mp3") + "\nThe track is not downloaded.",
            infoShownFor(list, 2));

        click(list, 3, R.id.track_info);
        // A file that cannot be read gives a toast and no dialog.
        host.pumpUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(infoDialog());
    }

    @Test
    public void gridTakesTheColumnCountNearestTheDisplaysColumnWidth() {
        RecyclerView view = new RecyclerView(host.app);
        // The view is laid out twice the display's width.
        view.layout(0, 0, 2 * DisplayUtils.getDisplayWidth(host.app), 100);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(host.app, 2);
        view.setLayoutManager(grid);
        grid.onAttachedToWindow(view);
        assertEquals(4, grid.getSpanCount()); // columns of half the display's width, as 2 on it
        // Adds the landscape qualifier to the current configuration before recomputing.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(2, grid.computeSpanCount(2));
    }

    private String infoShownFor(RecyclerView list, int position) {
        // Clicks the row's info button, waits for the dialog and dismisses it, so the next call's
        // wait cannot find this one still showing. It then returns the dialog's message.
        click(list, position, R.id.track_info);
        host.pumpUntil(() -> infoDialog() != null);
        AlertDialog dialog = infoDialog();
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static AlertDialog infoDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is excluded because it is also an AlertDialog. A dismissed dialog counts
        // as none.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private void markDownloaded(String name, byte[] bytes) throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        // Writes the bytes where the service expects the track and marks it downloaded, with no
        // download.
        File file = new File(service.getItemPath(url(name)));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        service.setItemDownloaded(url(name), true);
    }

    private RecyclerView launch() {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // tearDown can destroy it.
        screens.add(Robolectric.buildActivity(AudioplayerActivity.class).setup());
        return screens.get(screens.size() - 1).get().findViewById(R.id.track_list);
    }

    // Saves a playlist of the served files, as a former run would have, and starts the screen.
    private RecyclerView launchWith(String... names) throws Exception {
        String[] files = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = url(names[i]);
        }
        // The names serve as titles, descriptions and track types alike.
        Playlist playlist = new Playlist.PlaylistBuilder("test", "Test")
            .addTracks(files, names, names, names).build();
        new Playlist.PlaylistLoader(playlist).save(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        RecyclerView list = launch();
        host.pumpUntil(() -> titles(list).size() == names.length);
        return list;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static byte[] resource(String name) {
        // Loads the file from the test classpath beside this class. Any failure becomes an
        // AssertionError.
        try (InputStream in = AudioplayerActivityTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Rows without a bound view holder are skipped, so the list grows as rows are laid out.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            String title = text(list, i, R.id.track_title);
            if (title != null) {
                titles.add(title);
            }
        }
        return titles;
    }

    private static String text(RecyclerView list, int position, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // Null when no view holder is bound at that position.
        return holder == null ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static void click(RecyclerView list, int position, int id) {
        ((Button) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).performClick();
    }
}
