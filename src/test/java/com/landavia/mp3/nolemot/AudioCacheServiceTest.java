/*
 * Drives AudioCacheService and FileDownloader through a ServiceHost, using an in-process HTTP
 * server on a loopback port the OS picks. The tests check broadcasts, notifications, files on disk
 * and cache item status. The server sends every body in two parts around the shared gate latch. A
 * test that swaps in a closed latch can therefore watch a download mid-flight (progress, a partial
 * file, a cancel) and then release it. Each test builds its own host, which records the listed
 * actions. stop() opens the gate before stopping the server, so no handler thread is left blocked.
 */
package com.landavia.mp3.nolemot;

import static com.landavia.mp3.nolemot.AudioCacheService.*;
import static com.landavia.mp3.nolemot.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The audio cache's jobs, through AudioCacheService's intents and API, over a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of FileDownloader's own broadcast actions; host() and the downloader test append
     * ERROR, PROGRESS, DOWNLOADED or CANCELLED to it.
     */
    static final String FD = "com.landavia.mp3.nolemot.FileDownloader.broadcast.";
    /**
     * Body size for paths starting with /big. The downloader test relies on it being large enough
     * for more than one PROGRESS broadcast.
     */
    static final int BIG = 3000000;
    HttpServer server;
    /** Each file is served as 1000 bytes, then the rest once the gate opens. */
    volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back from the server address, so
        // tests never depend on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path. Paths starting with /404 get a 404 with no body (length
        // -1); any other path gets a 200 with a zero-filled body of 4096 or BIG bytes.
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            if (p.startsWith("/404")) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = new byte[p.startsWith("/big") ? BIG : 4096];
                // Paths ending in .html are labelled text/html and everything else audio/mpeg; the
                // refused-type test expects the error message to name text/html.
                ex.getResponseHeaders().set("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                // The full length is declared before any bytes are sent. That is why the
                // notification's progress maximum can already equal 4096 while the gate still
                // holds the rest.
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                // The first 1000 bytes are written and flushed before waiting, so a partial file
                // and a non-zero progress exist while the gate is closed.
                out.write(body, 0, 1000);
                out.flush();
                try {
                    // Blocks until the test counts the gate down; the default latch has count 0
                    // and never blocks.
                    gate.await();
                    out.write(body, 1000, body.length - 1000);
                } catch (Exception e) {
                    // the client went away
                }
            }
            // Closing the exchange ends the response in every branch, including after a 404 or a
            // write that failed because the client left.
            ex.close();
        });
        // A cached pool gives each request its own thread, so a response parked on the gate does
        // not hold up the next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stop() {
        // The gate is opened first so any handler still waiting can finish; the server then stops
        // with no delay.
        gate.countDown();
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent aimed at AudioCacheService; ServiceHost.start finds the service
     * class from this component.
     */
    static Intent in(String action) {
        return new Intent(action, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    static Intent dl(String url) {
        return in(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url);
    }

    static ServiceHost host() {
        // Only actions listed here are recorded. A broadcast of any other action is never seen by
        // awaitBroadcast, find or all().
        return new ServiceHost().record(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_ERROR, BROADCAST_STATUS_CHANGE,
                FD + "ERROR", FD + "PROGRESS", FD + "DOWNLOADED", FD + "CANCELLED");
    }

    static List<Intent> all(ServiceHost h, String action) {
        // Unlike ServiceHost.find, which stops at the first match, this collects every recorded
        // broadcast of the action in arrival order.
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : h.broadcasts) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void downloadThenServeFromCacheThenDelete() {
        // A closed gate holds the download at 1000 of 4096 bytes, so the foreground notification
        // and its progress can be checked mid-flight.
        gate = new CountDownLatch(1);
        ServiceHost h = host();
        AudioCacheService s = h.service(AudioCacheService.class);
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        int id = R.id.audio_download_notification;
        String u = url("/t1.mp3");
        // An immutable broadcast PendingIntent passed as the autoplay intent; a 't1.play'
        // broadcast after the download shows that the service fired it.
        PendingIntent play = PendingIntent.getBroadcast(h.app, 0, new Intent("t1.play"), PendingIntent.FLAG_IMMUTABLE);
        h.start(dl(u).putExtra(EXTRA_AUTOPLAY, true).putExtra("com.landavia.mp3.nolemot.extra.AUTOPLAY_INTENT", play));
        // The service enters the foreground as soon as the download is started, before any bytes
        // arrive.
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        h.awaitBroadcast(BROADCAST_DOWNLOADING);
        // With the gate closed, progress above zero can only come from the first 1000 bytes.
        h.await(() -> shadowOf(nm).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        assertEquals(4096, shadowOf(nm).getNotification(id).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        gate.countDown();
        String path = h.awaitBroadcast(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals(4096, new File(path).length());
        // The cached file is named after the last segment of the URL path and placed in the
        // service's cache directory.
        assertEquals(new File(s.getCacheDirectory(), "t1.mp3").getPath(), path);
        assertEquals(path, s.getFilePath(u));
        assertEquals("t1.mp3", s.getFileName(u));
        assertTrue(s.hasCachedFile(u));
        assertEquals(DOWNLOADED, s.getCacheItem(u).status);
        assertTrue(shadowOf(h.app).getBroadcastIntents().stream().anyMatch(i -> "t1.play".equals(i.getAction())));
        // Once nothing is downloading, the foreground state ends and the progress notification is
        // removed.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(id));

        // A second request for the same URL is answered from the cache: the path is broadcast, the
        // item becomes READY and nothing new is queued.
        h.start(dl(u));
        assertEquals(path, h.awaitBroadcast(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertEquals(READY, s.getCacheItem(u).status);
        // No started intent is waiting to be delivered, so the cache hit started no other service
        // for a download.
        assertNull(shadowOf(h.app).getNextStartedService());
        assertTrue(shadowOf(s).isForegroundStopped());

        // Deleting needs no network.
        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The delete is sent after the active network was set to null; it must still succeed.
        h.start(in(ACTION_DELETE).putExtra(EXTRA_FROM_URI, u));
        assertEquals(u, h.awaitBroadcast(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(s.hasCachedFile(u));
        // Deleting removes the file but keeps the entry, which is now READY.
        assertEquals(READY, s.getCacheItem(u).status);
    }

    @Test
    public void cancelledDownloadLeavesNoPartialFile() {
        gate = new CountDownLatch(1);
        ServiceHost h = host();
        AudioCacheService s = h.service(AudioCacheService.class);
        String u = url("/t3.mp3");
        h.start(dl(u));
        // DOWNLOADING carries the target path, so the test can watch the partial file grow.
        File f = new File(h.awaitBroadcast(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH));
        h.await(() -> f.length() > 0);
        // The cancel comes while the server is parked on the gate. The status turns CANCELLED and
        // the foreground ends before the transfer itself has ended.
        s.cancelDownload(u);
        h.await(() -> s.getCacheItem(u).status == CANCELLED);
        assertTrue(shadowOf(s).isForegroundStopped());
        // Opening the gate lets the server finish its response; the partial file must still end up
        // removed.
        gate.countDown();
        h.await(() -> !f.exists());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        ServiceHost h = host();
        AudioCacheService s = h.service(AudioCacheService.class);
        // A null active network counts as offline: the request neither starts another service nor
        // shows a foreground notification.
        shadowOf((ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        h.start(dl(url("/off.mp3")));
        assertNull(shadowOf(h.app).getNextStartedService());
        assertNull(shadowOf(s).getLastForegroundNotification());
    }

    @Test
    public void refusedTypeAndHttpErrorAreBroadcastWithTheirMessage() {
        ServiceHost h = host();
        AudioCacheService s = h.service(AudioCacheService.class);
        String html = url("/t9.html"), missing = url("/404/t9.mp3");
        // Both requests are started before waiting. The assertions below expect the two ERROR
        // broadcasts in start order, html first.
        h.start(dl(html));
        h.start(dl(missing));
        h.await(() -> all(h, BROADCAST_ERROR).size() == 2);
        List<Intent> errors = all(h, BROADCAST_ERROR);
        assertEquals(html, errors.get(0).getStringExtra(EXTRA_FILE));
        assertTrue(errors.get(0).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(missing, errors.get(1).getStringExtra(EXTRA_FILE));
        assertTrue(errors.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("HTTP 404"));
        assertEquals(ERROR, s.getCacheItem(html).status);
        // A refused download leaves no file at the path the cache would have used for it.
        assertFalse(new File(s.getFilePath(html)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void fileDownloaderRefusesMissingParametersAndReportsProgress() {
        ServiceHost h = host();
        File to = new File(h.app.getCacheDir(), "big.mp3");
        // This first request lacks EXTRA_TO_PATH and must be rejected with the invalid-parameters
        // message; the second request is complete.
        h.start(new Intent(h.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url("/big.mp3")));
        h.start(new Intent(h.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url("/big.mp3"))
                .putExtra(EXTRA_TO_PATH, to.getPath()));
        h.awaitBroadcast(FD + "DOWNLOADED");
        // find is used without waiting: the first request's error must already be recorded once
        // the second request has finished.
        assertEquals(h.app.getString(R.string.error_invalid_parameters),
                h.find(FD + "ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));
        List<Intent> progress = all(h, FD + "PROGRESS");
        Intent last = progress.get(progress.size() - 1);
        // With BIG bytes the downloader reports progress more than once, and its last report has
        // both byte counts equal to BIG.
        assertTrue(progress.size() > 1);
        assertEquals(BIG, last.getLongExtra("com.landavia.mp3.nolemot.extra.PROGRESS_BYTES", 0));
        assertEquals(BIG, last.getLongExtra("com.landavia.mp3.nolemot.extra.TOTAL_BYTES", 0));
        assertEquals(BIG, to.length());
        // A cancel with no extras at all is taken, and its queued copy adds no error before the
        // request queued after it.
        h.start(new Intent("com.landavia.mp3.nolemot.FileDownloader.action.CANCEL", null, h.app, FileDownloader.class));
        h.awaitBroadcast(FD + "CANCELLED");
        h.start(new Intent(h.app, FileDownloader.class).putExtra(EXTRA_FROM_URI, "last"));
        h.await(() -> all(h, FD + "ERROR").size() == 2);
        // The second recorded error must be the one for the request carrying 'last' as its from
        // URI.
        assertEquals("last", all(h, FD + "ERROR").get(1).getStringExtra(EXTRA_FROM_URI));
    }

    @Test
    public void savedCacheComesBackInANewService() {
        ServiceHost h = host();
        // The status is set on the first host's service, which is then saved under t5.cache and
        // destroyed.
        h.service(AudioCacheService.class).setItemStatus("u5", CANCELLED);
        h.start(in(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "t5.cache"));
        assertEquals("t5.cache", h.awaitBroadcast(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        h.destroy();
        AudioCacheService.registerCache("t5.cache", null);

        ServiceHost h2 = host();
        AudioCacheService s = h2.service(AudioCacheService.class);
        // u9 is set before t5.cache is selected and is still there after the load, next to the
        // saved u5, so loading merges into the current entries.
        s.setItemStatus("u9", QUEUED);
        s.selectCacheFile("t5.cache");
        assertEquals("t5.cache", h2.awaitBroadcast(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CANCELLED, s.getCacheItem("u5").status);
        assertEquals(QUEUED, s.getCacheItem("u9").status);
        // Loading a file name that was never saved broadcasts an error.
        h2.start(in(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "t5.none"));
        h2.awaitBroadcast(BROADCAST_ERROR);
    }

    @Test
    public void otherCacheFileIsMergedDeletedAndNotAskedForAgain() throws Exception {
        ServiceHost h = host();
        // A map saved straight to app storage, bypassing the service, whose entries the service
        // must merge in.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("theirs", DOWNLOADED);
        other.save(h.app, "t6.old");
        AudioCacheService s = h.service(AudioCacheService.class);
        s.setItemStatus("mine", QUEUED);
        s.loadCache("t6.old");
        h.awaitBroadcast(BROADCAST_LOADED);
        assertEquals(QUEUED, s.getCacheItem("mine").status);
        assertEquals(DOWNLOADED, s.getCacheItem("theirs").status);
        File f = h.app.getFileStreamPath("t6.old");
        // After merging, the loaded file is deleted, not necessarily before the LOADED broadcast,
        // so the test waits for it.
        h.await(() -> !f.exists());
        // Asking for the merged file name again starts no service at all.
        s.loadCache("t6.old");
        assertNull(shadowOf(h.app).getNextStartedService());
    }

    @Test
    public void downloadForAFormerCacheFileIsRecordedThere() throws Exception {
        gate = new CountDownLatch(1);
        ServiceHost h = host();
        AudioCacheService s = h.service(AudioCacheService.class);
        String u = url("/t7.mp3");
        // The download starts while t7.a is selected. Switching to t7.b saves t7.a (the SAVED
        // broadcast) while the gate still holds the download.
        s.selectCacheFile("t7.a");
        h.start(dl(u));
        s.selectCacheFile("t7.b");
        h.awaitBroadcast(BROADCAST_SAVED);
        gate.countDown();
        String path = h.awaitBroadcast(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        // Although the download finishes after the switch, it is recorded in the saved t7.a as
        // downloaded and pinned, with its path. The current cache does not track it.
        CacheItem item = AudioCacheMap.load(h.app, "t7.a").getItem(u);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, item.path);
        assertFalse(s.isTracked(u));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsEntriesAndStatusChangesAreBroadcast() {
        ServiceHost h = host();
        // Binding with an ACTION_START intent returns a ServiceBinder, whose getService gives the
        // service the calls below go to.
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) h.service(AudioCacheService.class)
                .onBind(in(ACTION_START))).getService();
        // Five calls produce only two broadcasts: one QUEUED for the two QUEUED settings, then
        // ERROR. Pinning and progress alone broadcast nothing.
        s.setItemProgressStatus("u8", 30, QUEUED);
        s.setItemStatus("u8", QUEUED);
        s.setItemPinned("u8", true);
        s.setItemProgress("u8", 40);
        s.setItemStatus("u8", ERROR);
        h.awaitBroadcast(BROADCAST_STATUS_CHANGE);
        List<String> changes = new ArrayList<String>();
        for (Intent i : all(h, BROADCAST_STATUS_CHANGE)) {
            changes.add(i.getStringExtra(EXTRA_FILE) + " " + i.getStringExtra(EXTRA_STATUS));
        }
        assertEquals("[u8 QUEUED, u8 ERROR]", changes.toString());
        // The later progress of 40 replaces the 30 given with QUEUED, and the status change to
        // ERROR keeps both the progress and the pin.
        assertEquals(40, s.getCacheItem("u8").progress);
        assertTrue(s.isTracked("u8"));
        assertFalse(s.hasCachedFile("u8"));
        assertTrue(s.getCacheItem("u8").pinned);
    }
}
