/*
 * Tests AudioCacheService end to end inside Robolectric against a real local HTTP server. setUp
 * serves a fixed fake song, a slow stream and HTML pages, and records every local broadcast that
 * the cache and its workers send. Each test creates the service through service and drives it by
 * direct calls or by start intents sent with command. It then calls await, which runs the main
 * looper and any services the cache started until the expected broadcast or file state appears.
 * got looks up broadcasts by action and returns the latest one.
 */
package com.evrofen.jhn.oke;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes every action and X prefixes every extra name, so the tests can pass short names.
     */
    private static final String P = "com.evrofen.jhn.oke.";
    private static final String X = P + "extra.";
    /**
     * 20 ASCII bytes repeated 3000 times make 60000 bytes, served whole for every path that is not
     * slow.
     */
    private static final byte[] SONG = "ID3 not quite audio ".repeat(3000).getBytes();

    private Application app;
    private HttpServer server;
    private String song;
    /**
     * Filled by the receiver as broadcasts are delivered on the main looper, in order of arrival.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    // One instance per started service class, as Android keeps it while it runs.
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    /**
     * Holds every controller that service makes, all destroyed in tearDown; command always targets
     * the last one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Shared counter, so every startCommand in a test gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (String name : "a b c m x y".split(" ")) {
            // registerCache is static, so each name the tests use is set to null here before each
            // test, before any service exists.
            AudioCacheService.registerCache(name, null);
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                // Reverse path order puts children before their parents, so each directory is
                // already empty when it is deleted.
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Port 0 lets the system pick a free port, which is read back when song is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // 1000 bytes every 20 ms for at most 10 s, or until the client hangs up.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 500; i++) {
                        out.write(new byte[1000]);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    // A fixed length lets the client learn the total, which the download test
                    // reads from the PROGRESS broadcast.
                    exchange.sendResponseHeaders(200, SONG.length);
                    out.write(SONG);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // The default executor handles exchanges on the server's single dispatcher thread, so a
        // slow response would hold up every other request; a pool serves them in parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        song = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : ("AudioCache.broadcast.DOWNLOADED AudioCache.broadcast.ALREADY_IN_CACHE "
                + "AudioCache.broadcast.ERROR AudioCache.broadcast.DELETED AudioCache.broadcast.SAVED "
                + "AudioCache.broadcast.LOADED AudioCache.broadcast.STATUS_CHANGE AudioCacheLoader.broadcast.LOADED "
                + "FileDownloader.broadcast.DOWNLOADING FileDownloader.broadcast.PROGRESS "
                + "FileDownloader.broadcast.CANCELLED").split(" ")) {
            filter.addAction(P + action);
        }
        // A filter with CATEGORY_DEFAULT still matches broadcasts that carry that category, as
        // well as those that carry none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        for (ServiceController<?> controller : running.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Zero stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    // Creates AudioCacheService and returns it through its binder.
    @SuppressWarnings("unchecked")
    private AudioCacheService service() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // create runs onCreate, and onBind returns a ServiceBinder whose getService gives the
        // running instance, so the test can call it directly.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    // Sends an AudioCache.action to the last service created, with extras given as name, value.
    private void command(String action, Object... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        // Extras come in name, value pairs. A value that is not a String must be a Boolean, or the
        // cast fails.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String) {
                intent.putExtra(X + extras[i], (String) extras[i + 1]);
            } else {
                intent.putExtra(X + extras[i], (Boolean) extras[i + 1]);
            }
        }
        // Each command gets a fresh start id from the shared counter, as Android gives each start.
        services.get(services.size() - 1).withIntent(intent).startCommand(0, ++startId);
    }

    // The last broadcast received with this action, or null.
    private Intent got(String action) {
        // Keeps the latest match, so a test waiting for a second broadcast of the same action must
        // clear got first.
        Intent last = null;
        for (Intent intent : got) {
            if (intent.getAction().equals(P + action)) {
                last = intent;
            }
        }
        return last;
    }

    // Runs the services started meanwhile and delivers broadcasts until done holds.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void await(BooleanSupplier done) throws Exception {
        // At most 400 rounds with 25 ms sleeps, about 10 s, before the test fails.
        for (int tries = 0; tries < 400; tries++) {
            // Idling the main looper delivers queued local broadcasts and anything else posted to
            // the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            // Starts that the cache asks for are only recorded by the shadow application, so they
            // are run here. There is one controller per class, so a second start reaches the same
            // instance.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                String name = next.getComponent().getClassName();
                ServiceController controller = running.get(name);
                if (controller == null) {
                    controller = Robolectric.buildService((Class) Class.forName(name), next).create();
                    running.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives background download and save threads time to make progress.
            Thread.sleep(25);
        }
        fail("timed out");
    }

    @Test
    public void downloadFetchesOnceAndRefusesHtml() throws Exception {
        AudioCacheService cache = service();
        command("DOWNLOAD", "FROM_URI", song);
        await(() -> got("AudioCache.broadcast.DOWNLOADED") != null);
        assertNotNull(got("FileDownloader.broadcast.DOWNLOADING"));
        assertEquals(SONG.length, got("FileDownloader.broadcast.PROGRESS").getLongExtra(X + "TOTAL_BYTES", 0));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(song).status);
        // A second download of a cached URI returns true, starts no service and only reports
        // ALREADY_IN_CACHE.
        assertTrue(cache.download(song, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        await(() -> got("AudioCache.broadcast.ALREADY_IN_CACHE") != null);

        String page = song.replace("song.mp3", "page.html");
        // The HTML page is fetched but ends as ERROR, with no file left at its cache path.
        assertTrue(cache.downloadDefault(page));
        await(() -> got("AudioCache.broadcast.ERROR") != null);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        // ALREADY_IN_CACHE started no task, so the last download's end leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        AudioCacheService cache = service();
        String slow = song.replace("song", "slow");
        cache.downloadDefault(slow);
        // Waiting for the first PROGRESS makes sure the cancel reaches a download that is under
        // way, not a queued one.
        await(() -> got("FileDownloader.broadcast.PROGRESS") != null);
        cache.cancelDownload(slow);
        await(() -> got("FileDownloader.broadcast.CANCELLED") != null);
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        // The partly written temp file is removed as well as the final path.
        assertFalse(new File(cache.getItem(slow).tempPath).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService cache = service();
        File file = new File(cache.getFilePath(song));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        // The file is written to disk by hand, and its entry gets flag true and status DOWNLOADED,
        // so DELETE has a cached file to remove.
        cache.setEntryFlag(song, true);
        cache.setEntryStatus(song, CacheItem.Status.DOWNLOADED);
        command("DELETE", "FROM_URI", song);
        await(() -> got("AudioCache.broadcast.DELETED") != null);
        assertEquals(song, got("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isReady(song));
    }

    @Test
    public void saveCacheSavesOnlyChangedCacheWhenAsked() throws Exception {
        AudioCacheService cache = service();
        cache.setEntryStatus("k", CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "c");
        Thread.sleep(5);
        // A change while the save is under way is saved by the next ONLY_IF_CHANGED.
        cache.setEntryStatus("k", CacheItem.Status.QUEUED);
        await(() -> got("AudioCache.broadcast.SAVED") != null);
        assertEquals("c", got("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("c").length() > 0);
        got.clear();
        // The change to QUEUED after the first save counts as a change, so this save is made.
        command("SAVE_CACHE", "FILENAME", "c", "ONLY_IF_CHANGED", true);
        await(() -> got("AudioCache.broadcast.SAVED") != null);
        // Nothing has changed since the last save, so no saver service is started.
        command("SAVE_CACHE", "FILENAME", "c", "ONLY_IF_CHANGED", true);
        assertNull(shadowOf(app).getNextStartedService());
        Thread.sleep(5);
        cache.setEntryStatus("k", CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "c", "ONLY_IF_CHANGED", true);
        // After a change, the command starts AudioCacheSaver; only the start is checked, and the
        // saver is not run.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void loadCacheInNewServiceGivesEntriesBack() throws Exception {
        service().setEntryStatusAt("k", 4, CacheItem.Status.READY);
        command("SAVE_CACHE", "FILENAME", "c");
        await(() -> got("AudioCache.broadcast.SAVED") != null);
        // The second service starts after the first is destroyed, so k's index of 4 has to come
        // from what LOAD_CACHE read from file c.
        services.remove(0).destroy();
        AudioCacheService.registerCache("c", null);

        AudioCacheService cache = service();
        command("LOAD_CACHE", "FILENAME", "c");
        await(() -> got("AudioCacheLoader.broadcast.LOADED") != null);
        cache.switchFile("c");
        assertEquals(4, cache.getItem("k").index);
        // A file that does not exist ends in an ERROR broadcast.
        command("LOAD_CACHE", "FILENAME", "missing");
        await(() -> got("AudioCache.broadcast.ERROR") != null);
    }

    @Test
    public void switchFileSavesCurrentAndLoadsOther() throws Exception {
        AudioCacheService cache = service();
        // The first file chosen takes the entries made before it.
        cache.setEntryIndex("k0", 9);
        cache.switchFile("a");
        cache.setEntryIndex("ka", 1);
        cache.switchFile("b");
        cache.setEntryIndex("kb", 2);
        // Switching from a to b saves a, and the test waits for that before going back.
        await(() -> got("AudioCache.broadcast.SAVED") != null);
        // a is registered with null again, so switching back must read it from its file; meanwhile
        // b gets saved.
        AudioCacheService.registerCache("a", null);
        cache.switchFile("a");
        await(() -> got("AudioCache.broadcast.LOADED") != null && app.getFileStreamPath("b").exists());
        assertEquals(1, cache.getItem("ka").index);
        assertEquals(9, cache.getItem("k0").index);
        // kb belongs to b, so it is gone once a is current.
        assertFalse(cache.hasEntry("kb"));
    }

    @Test
    public void queueMergeJoinsEntriesDeletesAndMarksFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(9, null);
        other.setIndex("km", 5);
        try (OutputStream out = app.openFileOutput("m", 0)) {
            other.write(out);
        }
        AudioCacheService cache = service();
        cache.setEntryIndex("kc", 1);
        cache.queueMerge("m");
        cache.queueMerge("none");
        // A merged file is deleted after loading, and a missing file is remembered in shared
        // preferences under notfound_ plus its name.
        await(() -> got("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("m").exists()
                && app.getSharedPreferences("AudioCacheService", 0).contains("notfound_none"));
        assertEquals(5, cache.getItem("km").index);
        assertEquals(1, cache.getItem("kc").index);
        // Queuing both names again starts no service, once m has been deleted and none is marked
        // as not found.
        cache.queueMerge("m");
        cache.queueMerge("none");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForCacheFileNoLongerCurrentIsRecordedInIt() throws Exception {
        AudioCacheService cache = service();
        cache.switchFile("x");
        cache.downloadDefault(song);
        // The switch to y comes before the download has finished, so its result has to be recorded
        // in x.
        cache.switchFile("y");
        await(() -> got("AudioCache.broadcast.DOWNLOADED") != null);
        assertFalse(cache.hasEntry(song));
        // x is read back from its file to check that the download was recorded there as DOWNLOADED
        // and ready.
        try (InputStream in = app.openFileInput("x")) {
            AudioCacheMap x = AudioCacheMap.read(in);
            assertEquals(CacheItem.Status.DOWNLOADED, x.getStatus(song));
            assertTrue(x.isReady(song));
        }
    }

    @Test
    public void entriesKeepValuesAndLeastRecentlyUsedIsEvicted() throws Exception {
        AudioCacheService cache = service();
        // A directory with a file in it cannot be deleted.
        File stuck = new File(cache.getFilePath("s"));
        // mkdirs on stuck/f makes the path for s a directory that holds another directory, so
        // deleting it fails later.
        new File(stuck, "f").mkdirs();
        cache.setEntryIndex("s", 0);
        cache.setEntryStatusAt("k", 3, CacheItem.Status.QUEUED);
        cache.setEntryFlag("k", true);
        assertEquals(3, cache.getItem("k").index);
        assertFalse(cache.isReady("k"));
        // The STATUS_CHANGE broadcast for QUEUED only arrives once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("QUEUED", got("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(X + "STATUS"));
        cache.setEntryStatus("k", CacheItem.Status.READY);
        assertTrue(cache.isReady("k") && cache.hasEntry("k"));
        File file = new File(cache.getFilePath("k"));
        assertEquals(new File(cache.getCacheDirectory(), cache.getEntryKey("k")), file);
        assertTrue(file.createNewFile());

        // With s and k already present, adding a2 up to a(size-1) fills the cache exactly: 2 +
        // size - 2 = size entries.
        int size = AudioCacheService.defaultCacheSize();
        for (int i = 2; i < size; i++) {
            cache.setEntryIndex("a" + i, i);
        }
        // Reading s makes it recently used, so k becomes the least recently used entry and is the
        // one evicted when b is added.
        cache.getItem("s");
        cache.setEntryIndex("b", 0);
        await(() -> got("AudioCache.broadcast.DELETED") != null);
        assertEquals("k", got("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists() || cache.hasEntry("k"));
        assertTrue(cache.hasEntry("s"));
        // size new entries push out every older one, s included. Its directory cannot be deleted,
        // so an ERROR is sent, yet the entry is still dropped.
        for (int i = 0; i < size; i++) {
            cache.setEntryIndex("c" + i, i);
        }
        await(() -> got("AudioCache.broadcast.ERROR") != null);
        assertEquals("Unable to delete file " + stuck,
                got("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(cache.hasEntry("s"));
    }
}
