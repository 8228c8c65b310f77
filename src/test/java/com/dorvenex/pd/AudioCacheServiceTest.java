/*
 * Runs the audio cache service end to end. Each test starts the service through a ServiceHost,
 * drives it with action intents or direct calls, and waits on local broadcasts that one receiver
 * collects into got. A local HTTP server answers every path with 100000 seeded random bytes:
 * ".html" paths get an HTML content type, and "/slow" paths stall partway. Setup registers an
 * empty map for cache file "a" and makes it current, so tests begin without a load. Teardown
 * releases the stalled server, unregisters the receiver and clears every cache name the tests
 * register. The await helper removes each broadcast it matches from got, so waiting twice for the
 * same action finds a later broadcast.
 */
package com.dorvenex.pd;

import static com.dorvenex.pd.CacheItem.Status.CANCELLED;
import static com.dorvenex.pd.CacheItem.Status.DOWNLOADED;
import static com.dorvenex.pd.CacheItem.Status.DOWNLOADING;
import static com.dorvenex.pd.CacheItem.Status.ERROR;
import static com.dorvenex.pd.CacheItem.Status.QUEUED;
import static com.dorvenex.pd.CacheItem.Status.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs the real AudioCacheService against tracks served on 127.0.0.1, and runs the services it
 * starts as Android would: one instance a class, each IntentService on its own thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every intent extra name the service uses. CACHE prefixes the cache service's
     * broadcast actions.
     */
    private static final String X = "com.dorvenex.pd.extra.";
    private static final String CACHE = "com.dorvenex.pd.AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the test receiver heard, in arrival order. await removes the ones it
     * returns.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * The track body the server sends, compared byte for byte with the downloaded file.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Holds each "/slow" response after its first 1000 bytes until counted down, here or in
     * tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;
    /**
     * Snapshot of the download notification, taken each time a PROGRESS broadcast arrives, so it
     * can be checked after the download has ended.
     */
    private Notification progressNotification;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws IOException {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(audio);
        // "*.html" is served as text/html; "/slow*" sends 1000 bytes, then waits for release.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length is always the full 100000 bytes, for HTML answers too.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = 0;
                if (path.startsWith("/slow")) {
                    // Setting sent to 1000 makes the later write start at offset 1000 and send the
                    // remaining 99000 bytes, so the total still matches the declared length.
                    out.write(audio, 0, sent = 1000);
                    out.flush();
                    // Waits 10 seconds at most, then sends the rest whether or not it was
                    // released.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(audio, sent, audio.length - sent);
            } catch (IOException | InterruptedException ignored) {
                // the client went away (a cancelled download)
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        // The current cache file is "a", with no load needed.
        AudioCacheService.registerCache("a", new AudioCacheMap(1024, null));
        host = new ServiceHost();
        service = startService();
        service.switchCurrentFile("a");

        // One filter for the downloader's progress, the loader's two results and every cache
        // broadcast named below.
        IntentFilter filter = new IntentFilter("com.dorvenex.pd.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.dorvenex.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction("com.dorvenex.pd.AudioCacheLoader.broadcast.LOADED");
        for (String name : asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(CACHE + name);
        }
        // An intent that carries categories matches only if the filter has all of them, so this
        // lets broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's receivers, so it hears each broadcast after the service.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    progressNotification = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a handler blocked on "/slow" return instead of holding up the
        // server's stop.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager is static and outlives the test, so nothing may stay registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        host.stop();
        // Clears the static registration of every file name the tests use, so the next test starts
        // with none.
        for (String name : asList("a", "b", "old")) {
            AudioCacheService.registerCache(name, null);
        }
    }

    @Test
    public void downloadFetchesTheTrackThenSavesTheIndex() throws Exception {
        String key = base + "track.mp3";
        // The test later looks for this broadcast's action among those sent, to show the autoplay
        // intent was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD").putExtra(X + "FROM_URI", key)
            .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay);
        host.start(download);
        // The item is QUEUED as soon as the request is handled, before any downloader runs.
        assertEquals(QUEUED, service.getItem(key).status);
        host.start(download); // still pending: starts nothing

        // The downloader is only started, not run, until the test hands its intent to the host.
        Intent downloader = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        // Proves the repeated DOWNLOAD started no second downloader.
        assertNull(shadowOf(app).getNextStartedService());
        host.start(downloader);
        Intent downloading = await(CACHE + "DOWNLOADING", null, null);
        Intent downloaded = await(CACHE + "DOWNLOADED", null, null);

        String path = downloaded.getStringExtra(X + "TO_PATH");
        assertEquals(key, downloading.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloading.getStringExtra(X + "TO_PATH"));
        assertEquals(key, downloaded.getStringExtra(X + "FROM_URI"));
        // The track is stored directly inside the cache directory.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // Each STATUS_CHANGE for the key, in order: QUEUED, then DOWNLOADING, then DOWNLOADED.
        assertEquals(asList(QUEUED, DOWNLOADING, DOWNLOADED), statuses(key));
        assertTrue(service.getItem(key).downloaded);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));

        assertEquals("audio_cache", progressNotification.getChannelId());
        // The progress maximum is the response's content length, 100000.
        assertEquals(audio.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(service).isForegroundStopped());
        // After the download the index is saved to the current file "a", and reading that file
        // back shows the track as downloaded.
        await(CACHE + "SAVED", "FILENAME", "a");
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("a")).isDownloaded(key));
    }

    @Test
    public void trackInCacheOrOfflineStartsNoDownload() throws Exception {
        String key = base + "cached.mp3";
        // Puts the track on disk and marks it downloaded, so no download is needed.
        File file = downloaded(key, true);
        host.start(action("DOWNLOAD").putExtra(X + "FROM_URI", key));
        // A cached track is answered with ALREADY_IN_CACHE carrying the existing file's path, and
        // its item goes to READY.
        assertEquals(file.getPath(), await(CACHE + "ALREADY_IN_CACHE", "FROM_URI", key).getStringExtra(X + "TO_PATH"));
        assertEquals(READY, service.getItem(key).status);

        // With no active network, download returns false and the new item is left READY.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "other.mp3"));
        assertEquals(READY, service.getItem(base + "other.mp3").status);

        // Neither request started a downloader.
        assertNull(shadowOf(app).getNextStartedService());
        // No foreground notification is left behind for a request that downloads nothing.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerEndsInTheDownloadersError() throws Exception {
        String key = base + "page.html";
        service.download(key);
        Intent error = await(CACHE + "ERROR", "FILE", key);
        // The error text names the HTML content type the server sent.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(ERROR, service.getItem(key).status);
        // A failed download leaves no file at the item's path.
        assertFalse(new File(service.getItemPath(key)).exists());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloadsLeavingNoFile() throws Exception {
        String slow = base + "slow.mp3";
        String queued = base + "queued.mp3";
        service.download(slow);
        // Issued second, this download is still waiting when the cancels arrive.
        service.download(queued);
        await(CACHE + "DOWNLOADING", "FROM_URI", slow); // the server now holds it back
        service.cancelDownload(slow);
        service.cancelDownload(queued);
        // Lets the cancel requests be handled before the server sends the rest of the stalled
        // track.
        host.pump();
        release.countDown();

        for (String key : asList(slow, queued)) {
            // Each key must reach CANCELLED, with neither its final file nor its temporary file
            // left on disk.
            host.pumpUntil(() -> statuses(key).contains(CANCELLED));
            assertEquals(CANCELLED, service.getItem(key).status);
            assertFalse(new File(service.getItemPath(key)).exists());
            assertFalse(new File(service.getItem(key).tempPath).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String key = base + "delete.mp3";
        File file = downloaded(key, true);
        // DELETE answers DELETED with the removed file's path. The item stays in the map as READY
        // but no longer downloaded.
        host.start(action("DELETE").putExtra(X + "FROM_URI", key));
        assertEquals(file.getPath(), await(CACHE + "DELETED", "FROM_URI", key).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertEquals(READY, service.getItem(key).status);
        assertFalse(service.getItem(key).downloaded);

        String stuck = base + "stuck.mp3";
        // Here the item's path is a non-empty directory, so deleting it fails.
        File dir = downloaded(stuck, false);
        // deleteItem returns true even though the delete fails. The failure arrives as an ERROR
        // broadcast with the unable_to_delete_file text, and the item stays downloaded.
        assertTrue(service.deleteItem(stuck));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
            await(CACHE + "ERROR", "FILE", stuck).getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isDownloaded(stuck));
    }

    @Test
    public void savedIndexLoadsBackFieldForField() throws Exception {
        // Loading a file that does not exist ends in ERROR, with an empty FILE extra.
        host.start(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing"));
        await(CACHE + "ERROR", "FILE", "");

        String key = base + "saved.mp3";
        // Stores non-default values (progress 42, status ERROR, downloaded) so the reload can show
        // each one survived.
        service.setItemProgressStatus(key, 42, ERROR);
        service.setItemDownloaded(key, true);
        host.start(action("SAVE_CACHE"));
        await(CACHE + "SAVED", "FILENAME", "a");
        // With ONLY_IF_CHANGED and no change since the last save, no saver is started at all.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService()); // nothing changed since
        Thread.sleep(5); // the service times changes and saves in milliseconds
        // A change timed after the last save makes the next ONLY_IF_CHANGED request start a saver.
        service.setItemStatus(base + "changed.mp3", QUEUED);
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        await(CACHE + "SAVED", "FILENAME", "a");
        // A change made once the saver wrote the file, before its SAVED arrives, is still saved later.
        host.start(action("SAVE_CACHE"));
        // Runs the saver's start here, so its work begins now rather than when the host pumps.
        host.service(AudioCacheSaver.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits at most about 10000 one-millisecond sleeps, until the main looper has work pending
        // (the saver's SAVED).
        for (int i = 0; i < 10000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(1); // until SAVED waits on the main looper
        }
        Thread.sleep(5);
        // This change comes after the file was written but before the SAVED is handled.
        service.setItemStatus(base + "late.mp3", QUEUED);
        await(CACHE + "SAVED", "FILENAME", "a");
        // This save goes ahead because the late change is newer than the last save.
        host.start(action("SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true));
        await(CACHE + "SAVED", "FILENAME", "a");

        // A second service starts with an empty map for "a" and loads the file into it.
        CacheItem saved = service.getItem(key);
        // The second service gets a fresh empty map for "a", so the item is absent until
        // LOAD_CACHE reads the file.
        host.stop();
        AudioCacheService.registerCache("a", new AudioCacheMap(1024, null));
        service = startService();
        service.switchCurrentFile("a");
        assertFalse(service.containsItem(key));
        host.start(action("LOAD_CACHE"));
        await(CACHE + "LOADED", "FILENAME", "a");
        CacheItem loaded = service.getItem(key);
        // Six fields are compared as lists, so one assertion covers them all.
        assertEquals(asList(saved.key, saved.path, saved.tempPath, saved.status, saved.progress, saved.downloaded),
            asList(loaded.key, loaded.path, loaded.tempPath, loaded.status, loaded.progress, loaded.downloaded));
        assertTrue(service.containsItem(base + "changed.mp3"));
        assertTrue(service.containsItem(base + "late.mp3"));
    }

    @Test
    public void switchSavesTheOldFileLoadsTheNewAndTheUpdaterMarksTheOld() throws Exception {
        String key = base + "track.mp3";
        String keyB = base + "b.mp3";
        // File "b" is prepared on disk with keyB already downloaded.
        AudioCacheMap b = new AudioCacheMap(1024, null);
        b.setDownloaded(keyB, true);
        b.writeTo(app.getFileStreamPath("b"));

        service.download(key);
        // Its downloader runs once "b" is loaded, so it ends for a file no longer current.
        Intent downloader = shadowOf(app).getNextStartedService();
        service.download(base + "page.html");
        // The HTML download is also held back, to fail later under "b".
        Intent failing = shadowOf(app).getNextStartedService();
        service.switchCurrentFile("b");
        host.start(action("SAVE_CACHE")); // saving "b" now would write over the file being read
        // Only one saver ran, for "a", started by the switch. The SAVE_CACHE sent while "b" was
        // loading started none.
        assertEquals(asList("a"), shadowOf(app).getAllStartedServices().stream()
            .filter(i -> i.getComponent().getClassName().equals(AudioCacheSaver.class.getName()))
            .map(i -> i.getStringExtra(X + "FILENAME")).collect(Collectors.toList()));
        await(CACHE + "SAVED", "FILENAME", "a");
        await(CACHE + "LOADED", "FILENAME", "b");
        assertTrue(service.isDownloaded(keyB));
        // Once "b" has loaded, saving it works, and the file still records keyB.
        host.start(action("SAVE_CACHE"));
        await(CACHE + "SAVED", "FILENAME", "b");
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath("b")).isDownloaded(keyB));

        host.start(downloader);
        await(CACHE + "DOWNLOADED", "FROM_URI", key); // sent once the updater saved "a"
        // The finished download does not enter the current map for "b". It is recorded in file "a"
        // instead, with its status, flag and bytes.
        assertFalse(service.containsItem(key));
        AudioCacheMap a = AudioCacheMap.readFrom(app.getFileStreamPath("a"));
        assertTrue(a.isDownloaded(key));
        assertEquals(DOWNLOADED, a.getStatus(key));
        assertArrayEquals(audio, Files.readAllBytes(new File(a.getPath(key)).toPath()));

        // A download of "a" that fails once "b" is current ends too, taking the notification down.
        assertFalse(shadowOf(service).isForegroundStopped());
        host.start(failing);
        // The failing download of "a" still stops the foreground notification.
        host.pumpUntil(() -> shadowOf(service).isForegroundStopped());

        // A load that ends once its file is no longer current leaves that file free to be saved.
        b.writeTo(app.getFileStreamPath("old"));
        service.switchCurrentFile("old");
        // Switching away at once means the load of "old" ends after "old" is no longer current.
        service.switchCurrentFile("b");
        await("com.dorvenex.pd.AudioCacheLoader.broadcast.LOADED", "FILENAME", "old");
        // Back on "old", a save of it is started and completes, so the ended load left nothing
        // blocking it.
        service.switchCurrentFile("old");
        host.start(action("SAVE_CACHE"));
        await(CACHE + "SAVED", "FILENAME", "old");
    }

    @Test
    public void mergeAndDeleteLaterJoinsTheOldFileOnceAndRemembersMissingOnes() throws Exception {
        String key = base + "old.mp3";
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setDownloaded(key, true);
        File oldFile = app.getFileStreamPath("old");
        old.writeTo(oldFile);

        // Merging loads "old" into the current map. The old file is then deleted, which pumpUntil
        // waits for.
        service.mergeAndDeleteLater("old");
        await(CACHE + "LOADED", "FILENAME", "old");
        assertTrue(service.isDownloaded(key));
        host.pumpUntil(() -> !oldFile.exists());

        service.mergeAndDeleteLater("gone");
        // A missing file is reported with the loader's FILE_NOT_FOUND.
        await("com.dorvenex.pd.AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "gone");
        service.mergeAndDeleteLater("gone");
        service.mergeAndDeleteLater("old");
        // Repeating the merge for a name already merged or already missing starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void pastTheMapsSizeTheEldestItemsFilesAreDeleted() throws Exception {
        String first = base + "first.mp3";
        String stuck = base + "stuck.mp3";
        File file = downloaded(first, true);
        File dir = downloaded(stuck, false);
        // Adding this many newer items pushes the two eldest entries, first and stuck, out of the
        // map.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus(base + i, READY);
        }

        assertEquals(file.getPath(), await(CACHE + "DELETED", "FROM_URI", first).getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        // The file of an evicted item is deleted. A directory that cannot be deleted is reported
        // as ERROR, yet its item still leaves the map.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
            await(CACHE + "ERROR", "FILE", stuck).getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(service.containsItem(first));
        assertFalse(service.containsItem(stuck));
        // The newest items stay.
        assertTrue(service.containsItem(base + 0));
    }

    // A downloaded item whose path holds the track, or a non-empty folder that cannot be deleted.
    private File downloaded(String key, boolean deletable) throws IOException {
        service.setItemDownloaded(key, true);
        service.setItemStatus(key, DOWNLOADED);
        File file = new File(service.getItemPath(key));
        if (deletable) {
            // The cache directory may not exist yet, so it is created before writing.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), audio);
        } else {
            // Creating "x" inside makes the path a non-empty directory, which File deletion cannot
            // remove.
            new File(file, "x").mkdirs();
        }
        return file;
    }

    private AudioCacheService startService() {
        // The START action brings the service up. The running instance is then taken from the
        // host.
        host.start(action("START"));
        return host.service(AudioCacheService.class);
    }

    private Intent action(String name) {
        // An explicit intent naming both the cache action and the service class.
        return new Intent("com.dorvenex.pd.AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private List<CacheItem.Status> statuses(String key) {
        // Keeps only STATUS_CHANGE broadcasts for this key and parses each status name back into
        // the enum.
        return got.stream().filter(i -> i.getAction().equals(CACHE + "STATUS_CHANGE") && key.equals(i.getStringExtra(X + "FILE")))
            .map(i -> CacheItem.Status.valueOf(i.getStringExtra(X + "STATUS"))).collect(Collectors.toList());
    }

    // Pumps until a broadcast with the action (and the extra, if named) arrives, and takes it.
    private Intent await(String action, String extra, String value) throws Exception {
        // The lambda cannot assign a local, so the match is collected in a list. map(match::add)
        // yields true once a broadcast is found, which ends pumpUntil.
        List<Intent> match = new ArrayList<>();
        host.pumpUntil(() -> got.stream().filter(i -> i.getAction().equals(action)
            && (extra == null || value.equals(i.getStringExtra(X + extra)))).findFirst().map(match::add).orElse(false));
        // Removing the match lets a later await for the same action wait for a new broadcast.
        got.remove(match.get(0));
        return match.get(0);
    }
}
