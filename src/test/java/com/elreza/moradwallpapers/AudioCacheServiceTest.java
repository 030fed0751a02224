/*
 * Exercises AudioCacheService under Robolectric against a real HTTP server on the loopback
 * address. Each test sends service commands through a ServiceController, calls
 * AudioCacheStart.settle, and then asserts on the cache, the files on disk, the request count and
 * the recorded local broadcasts. Static state is cleared before each test so tests do not share
 * caches or receivers, and restart() clears it again in the middle of a test.
 */
package com.elreza.moradwallpapers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.elreza.moradwallpapers.extra.";
    /**
     * 100000 bytes, more than the downloader's 8192-byte buffer, so a download takes several
     * reads.
     */
    private static final byte[] AUDIO = new byte[100000];

    /**
     * Counts every request the server gets, so a test can prove that a download was skipped.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String audioUri;
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Both are static: each test starts as a new process would
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Serves audio, a text/html page, and 404 for /missing.mp3
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in .mp3 get the audio body and audio/mpeg; anything else gets an
            // HTML page typed text/html with a charset parameter.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        audioUri = uri("/a.mp3");
        application = RuntimeEnvironment.getApplication();
        // The list that broadcast() and statuses() search; tests clear it between rounds.
        broadcasts = AudioCacheStart.listen();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name) {
        return new Intent("com.elreza.moradwallpapers.AudioCache.action." + name);
    }

    private void send(Intent intent) throws Exception {
        // Delivers the intent through onStartCommand with flags 0 and start id 1, then calls
        // AudioCacheStart.settle before returning to the caller's asserts.
        controller.withIntent(intent).startCommand(0, 1);
        AudioCacheStart.settle();
    }

    private void download(String uri) throws Exception {
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    // The last AudioCache broadcast of that name, or null
    private Intent broadcast(String name) {
        // found keeps being overwritten, so the last match wins when the same broadcast comes more
        // than once.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.elreza.moradwallpapers.AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matched on the FILE extra, which the error test shows holding the item's source URI.
            if (intent.getAction().endsWith(".STATUS_CHANGE") && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    // A new process: the service goes, the registry is empty and a new service starts
    private void restart() {
        // The old service is destroyed and the registry cleared before the new service is created,
        // so the new service starts with no registered caches.
        controller.destroy();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private static AudioCacheMap readCacheFile(File file) throws Exception {
        // A capacity far above the item counts of these tests, so reading the file evicts nothing.
        AudioCacheMap cache = new AudioCacheMap(1024, null);
        cache.readFrom(file);
        return cache;
    }

    // START

    @Test
    public void startCreatesChannelAndRegistersTheFourReceivers() throws Exception {
        send(action("START"));
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio cache", notificationManager.getNotificationChannel("audio_cache").getName());
        // mActions is LocalBroadcastManager's private map from action to receivers, read here to
        // see which receivers are registered.
        Map<String, ?> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(application), "mActions");
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED", "AudioCacheUpdater.broadcast.SAVED"}) {
            assertTrue(action, actions.containsKey("com.elreza.moradwallpapers." + action));
        }
    }

    // DOWNLOAD

    @Test
    public void downloadFetchesIntoCacheAutoplaysAndLeavesForeground() throws Exception {
        // A broadcast PendingIntent, so autoplay shows up below as the first broadcast sent
        // through the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", audioUri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

        String path = service.getFilePath(audioUri);
        assertTrue(path.startsWith(service.getCacheDirectory()) && path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isDownloaded(audioUri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(audioUri).getStatus());
        // One STATUS_CHANGE per step, in the order QUEUED, DOWNLOADING, DOWNLOADED.
        assertEquals(java.util.Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(audioUri));
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
        // Once the download ends, the service must have left the foreground and removed its
        // download notification.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notificationManager).getNotification(R.id.audio_download_notification));

        // A second DOWNLOAD fetches nothing, and does not take the foreground again
        download(audioUri);
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadThatStartsNoDownloaderTakesNoForeground() throws Exception {
        send(action("DOWNLOAD"));
        // A DOWNLOAD with no FROM_URI must never call startForeground.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void existingFileIsKeptUnlessOverwrite() throws Exception {
        // The file is placed at the name generateFileName gives, so that the item looks already
        // downloaded.
        String path = new File(service.getCacheDirectory(), service.currentCache.generateFileName(audioUri)).getPath();
        new File(path).getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(1);
        }
        download(audioUri);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // No request is made: without OVERWRITE the existing one-byte file counts as the download.
        assertEquals(0, requests.get());

        send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", audioUri).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(1, requests.get());
        // With OVERWRITE the URI is fetched once and the full body replaces the one byte.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void badDownloadsEndInErrorWithNoFileLeft() throws Exception {
        // /page.mp3.html is served with 200 as text/html and /missing.mp3 with 404; both must end
        // in ERROR with a non-empty message and leave neither the file nor its .part behind.
        for (String uri : new String[] {uri("/page.mp3.html"), uri("/missing.mp3")}) {
            download(uri);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).getStatus());
            Intent error = broadcast("ERROR");
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getFilePath(uri) + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Cleared so that the next round's broadcast("ERROR") cannot find this round's
            // broadcast.
            broadcasts.clear();
        }
    }

    // DELETE

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        download(audioUri);
        String path = service.getFilePath(audioUri);
        send(action("DELETE").putExtra(EXTRA + "FROM_URI", audioUri));
        assertFalse(new File(path).exists());
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.isDownloaded(audioUri));
        // After the delete, the item must read as not downloaded and READY.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(audioUri).getStatus());
    }

    // SET_ITEM and bound clients

    @Test
    public void setItemSetsOnlyTheExtrasItCarries() throws Exception {
        // Pinning is expected to show as isDownloaded true.
        send(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "x").putExtra(EXTRA + "STATUS", "QUEUED")
                .putExtra(EXTRA + "PROGRESS", 7).putExtra(EXTRA + "PINNED", true));
        // This one carries only PROGRESS, so the status stays QUEUED and no second STATUS_CHANGE
        // is sent.
        send(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "x").putExtra(EXTRA + "PROGRESS", 9));
        CacheItem item = service.getItem("x");
        assertEquals(CacheItem.CacheStatus.QUEUED, item.getStatus());
        assertEquals(9, item.getProgress());
        assertTrue(item.isDownloaded());
        assertEquals(java.util.Collections.singletonList("QUEUED"), statuses("x"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientReadsAndSetsItemsAndHearsChanges() throws Exception {
        // onBind returns a LocalBinder whose getService is the service itself, used as an
        // AudioCacheController.
        AudioCacheController client = ((LocalBinder<AudioCacheController>) controller.get().onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        client.setCacheListener((fromUri, status) -> heard.add(fromUri + " " + status));

        assertFalse(client.hasEntry("x"));
        assertEquals(CacheItem.CacheStatus.READY, client.getItem("x").getStatus());
        client.setProgressStatus("x", 40, CacheItem.CacheStatus.DOWNLOADING);
        client.setPinned("x", true);
        assertTrue(client.hasEntry("x") && client.isDownloaded("x"));
        assertEquals(40, client.getItem("x").getProgress());
        assertEquals("", client.getFilePath("x"));
        // The listener has already heard the change before settle; setPinned changes no status and
        // adds nothing.
        assertEquals(java.util.Collections.singletonList("x DOWNLOADING"), heard);
        AudioCacheStart.settle();
        // The matching STATUS_CHANGE broadcast is seen only after settle.
        assertEquals(java.util.Collections.singletonList("DOWNLOADING"), statuses("x"));
    }

    // The cache's capacity

    @Test
    public void fullCacheDropsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        File file = new File(service.getCacheDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setProgress("used", 0);
        // old gets a real file so that its eviction has something to delete.
        service.currentCache.setFileName("old", file.getName());
        // used, old and item2 up to item(capacity - 1) fill the cache exactly: 2 + (capacity - 2)
        // items.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setProgress("item" + i, 0);
        }
        // getItem counts as a use, which leaves old as the least recently used entry, so adding
        // new evicts old and deletes old.mp3.
        service.getItem("used");
        service.setProgress("new", 0);
        AudioCacheStart.settle();
        assertFalse(service.hasEntry("old"));
        assertTrue(service.hasEntry("used") && service.hasEntry("new"));
        assertFalse(file.exists());
        assertEquals("old", broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void mapRules() throws Exception {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        // The same URI gives the same name, different URIs give different names, and a query
        // string does not hide the extension.
        assertEquals(cache.generateFileName("http://h/a.ogg?x=1"), cache.generateFileName("http://h/a.ogg?x=1"));
        assertNotEquals(cache.generateFileName("http://h/a.ogg"), cache.generateFileName("http://h/b.ogg"));
        assertTrue(cache.generateFileName("http://h/a.ogg?x=1").endsWith(".ogg"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        cache.setProgress("a", 1);
        other.setProgress("a", 2);
        other.setStatus("b", CacheItem.CacheStatus.ERROR);
        // Merging replaces a with other's progress 2 and adds b with ERROR.
        cache.mergeFrom(other);
        assertEquals(2, cache.getItem("a").getProgress());
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem("b").getStatus());
    }

    // SAVE_CACHE, loads and merges

    @Test
    public void saveCacheWritesFileAndSwitchCacheBringsItBack() throws Exception {
        // CANCELLED, progress 30 and pinned must all survive a save, a restart and a reload.
        service.setProgressStatus("x", 30, CacheItem.CacheStatus.CANCELLED);
        service.setPinned("x", true);
        send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "main"));
        assertEquals("main", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(application.getFileStreamPath("main").exists());

        restart();
        // After the restart "main" is not registered, so switching to it has to load it from the
        // saved file, which is announced by LOADED.
        service.switchCache("main", false);
        AudioCacheStart.settle();
        assertEquals("main", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        CacheItem item = service.getItem("x");
        assertEquals(CacheItem.CacheStatus.CANCELLED, item.getStatus());
        assertEquals(30, item.getProgress());
        assertTrue(item.isDownloaded());
    }

    @Test
    public void loadOfMissingOrUnreadableFileBroadcastsError() throws Exception {
        try (FileOutputStream out = application.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // A file that exists but that loading must reject, unlike "none", which does not exist
            // at all.
            out.write(new byte[] {0, 0, 0, 1, 0, 1, 'x', 0, 0, 1, 0, 1, 'Z', 0, 0, 0, 0});
        }
        // Both files must produce ERROR and no LOADED.
        for (String fileName : new String[] {"none", "broken"}) {
            send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", fileName));
            assertNotNull(fileName, broadcast("ERROR"));
            assertNull(broadcast("LOADED"));
            broadcasts.clear();
        }
    }

    @Test
    public void loadWaitsForSaveOfSameFile() throws Exception {
        service.switchCache("main", false);
        AudioCacheStart.settle();
        service.setStatus("x", CacheItem.CacheStatus.DOWNLOADED);
        broadcasts.clear();
        // SAVE_CACHE and LOAD_CACHE without FILENAME are sent back to back. Only one service may
        // be started before settling, LOADED must come right after SAVED, and the saved DOWNLOADED
        // status must be read back.
        controller.withIntent(action("SAVE_CACHE")).startCommand(0, 1);
        controller.withIntent(action("LOAD_CACHE")).startCommand(0, 2);
        assertEquals(1, shadowOf(application).getAllStartedServices().size());
        AudioCacheStart.settle();
        assertEquals(broadcasts.indexOf(broadcast("SAVED")) + 1, broadcasts.indexOf(broadcast("LOADED")));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("x").getStatus());
    }

    @Test
    public void mergeAndDeleteJoinsOldFileIntoCurrentCache() throws Exception {
        // old is saved to "previous"; after the restart the current cache holds only new.
        service.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "previous"));
        restart();
        service.setStatus("new", CacheItem.CacheStatus.QUEUED);

        // The loader is started directly with MERGE_AND_DELETE. Afterwards the cache must hold
        // both items, the file must be gone and notfound_previous must be set.
        application.startService(new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "previous").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        AudioCacheStart.settle();
        assertEquals("previous", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("old").getStatus());
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem("new").getStatus());
        assertFalse(application.getFileStreamPath("previous").exists());
        assertTrue(application.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_previous", false));
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchCache("first", false);
        AudioCacheStart.settle();
        // Started without settling, so the switch to "second" happens before the download
        // finishes. The result must be recorded in "first" on disk and not in the current cache.
        controller.withIntent(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", audioUri)).startCommand(0, 1);
        service.switchCache("second", false);
        AudioCacheStart.settle();
        assertEquals(audioUri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(readCacheFile(application.getFileStreamPath("first")).isDownloaded(audioUri));
        assertFalse(service.hasEntry(audioUri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception {
        service.switchCache("main", false);
        AudioCacheStart.settle();
        // The saver writes the file, then the item changes before its SAVED arrives
        controller.withIntent(action("SAVE_CACHE")).startCommand(0, 1);
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(application).getNextStartedService());
        Thread.sleep(2);
        service.setStatus("x", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheStart.settle();
        // Destroying must write the change made after the last save, which is read back here from
        // the file.
        controller.destroy();
        AudioCacheStart.settle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, readCacheFile(application.getFileStreamPath("main")).getItem("x").getStatus());
    }
}
