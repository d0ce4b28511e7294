/*
 * Runs DownloadManager against a local HTTP server that serves a fixed random 160 KiB body and
 * records each Range header. A download from byte 0 stalls after the first HEAD bytes until
 * mRelease is counted down, which gives the first test a window to pause mid-file. A request with
 * a later Range gets a 206 with the rest. Tests poll with waitFor, which also idles the main
 * looper so listener calls posted there are delivered. They then check states, the bytes on disk,
 * and what a new manager reads from the same database file.
 */
package com.gy.utils.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.gy.utils.database.DBHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerTest {

    /**
     * First chunk written before the server waits: 32 KiB (32768 bytes) out of 160 KiB (163840).
     */
    private static final int HEAD = 32 * 1024;

    private final byte[] mBody = new byte[160 * 1024];
    private final List<String> mRanges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Released once per test, after which every stalled response goes on at once; the 10 second
     * limit on await keeps a forgotten release from blocking a handler forever.
     */
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private HttpServer mServer;
    /**
     * Volatile because the test thread sets it and the server's handler threads read it.
     */
    private volatile boolean mIgnoreRange;

    /**
     * Serves mBody with Range (whole with 200 when mIgnoreRange); a request from byte 0 stops after
     * HEAD bytes until mRelease.
     */
    private String startServer() throws IOException {
        // A fixed seed gives the same body on every run, so byte-for-byte comparisons fail the
        // same way each time.
        new Random(7).nextBytes(mBody);
        // Port 0 lets the system choose a free port, which the returned URL then carries.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/mp3/a.mp3", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            mRanges.add(range);
            // "bytes=32768-" becomes 32768 and a request without Range starts at 0; the pattern
            // only handles an open-ended range.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            try (OutputStream out = ex.getResponseBody()) {
                // A request from byte 0, or any request while ranges are ignored, gets the whole
                // body with 200, paused after HEAD bytes.
                if (start == 0 || mIgnoreRange) {
                    ex.sendResponseHeaders(200, mBody.length);
                    out.write(mBody, 0, HEAD);
                    out.flush();
                    mRelease.await(10, TimeUnit.SECONDS);
                    out.write(mBody, HEAD, mBody.length - HEAD);
                } else {
                    // For start 40000 this sends "bytes 40000-163839/163840" followed by the
                    // remaining 123840 bytes.
                    ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (mBody.length - 1) + "/" + mBody.length);
                    ex.sendResponseHeaders(206, mBody.length - start);
                    out.write(mBody, start, mBody.length - start);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away (paused download)
            }
        });
        // A cached pool lets a stalled handler wait without holding up the resumed request on
        // another thread.
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mp3/a.mp3";
    }

    @After
    public void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /**
     * Each call makes a new bean with the same url and target, so the assertions expect the
     * manager to match downloads by these values, not by object identity.
     */
    private static DownloadBean bean(String url, File dir) {
        DownloadBean bean = new DownloadBean();
        bean.url = url;
        bean.storePath = dir.getAbsolutePath();
        bean.fileName = "a.mp3";
        return bean;
    }

    /**
     * Polls for up to 15 seconds in 20 ms steps; each round idles the main looper first so posted
     * callbacks run before the condition is read, and a timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Keeps callback names in order and the bean of the latest one; listeners may be called from a
     * download thread, hence the synchronized list and volatile field.
     */
    private static class Events implements OnDownloadListener {
        final List<String> names = Collections.synchronizedList(new ArrayList<String>());
        volatile DownloadBean last;

        private void on(String name, DownloadBean bean) {
            names.add(name);
            last = bean;
        }

        @Override public void onDownloadStart(DownloadBean bean) { on("start", bean); }
        @Override public void onDownloadProgress(DownloadBean bean) { on("progress", bean); }
        @Override public void onDownloadFinished(DownloadBean bean) { on("finished", bean); }
        @Override public void onDownloadPause(DownloadBean bean) { on("pause", bean); }
        @Override public void onDownloadError(DownloadBean bean) { on("error", bean); }
        @Override public void onDownloadDelete(DownloadBean bean) { on("delete", bean); }
    }

    @Test
    public void pausedDownloadResumesByRangeAndFinishedListSurvivesNewManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final String url = startServer();
        final File dir = new File(app.getFilesDir(), "mp3");
        final File file = new File(dir, "a.mp3");
        // A new DBHelper on the same file later yields a different manager (see assertNotSame), so
        // what carries over is only what the manager keeps in dl.db.
        DownloadManager manager = DownloadManager.getInstance(new DBHelper(app, "dl.db", 1, null));
        final Events events = new Events();
        manager.addOnDownloadListener(events);

        assertTrue(manager.add(bean(url, dir)));
        // A second add for the same url and target is refused while the first is still going.
        assertFalse(manager.add(bean(url, dir)));
        assertTrue(manager.isDownloading(bean(url, dir)));
        // Waits until the stalled first chunk is on disk, so the pause lands mid-download.
        waitFor(() -> file.length() >= HEAD);

        // This pauseOrStart pauses; the server is released only afterwards, so the stalled
        // response can end and the download can stop with a part file.
        manager.pauseOrStart(bean(url, dir));
        mRelease.countDown();
        waitFor(() -> events.names.contains("pause"));
        assertEquals(DownloadState.PAUSE, manager.getUnfinishedList().get(0).state);
        long pausedLen = file.length();
        // pausedLen is whatever reached the disk, below the full length; the resume request must
        // start exactly there.
        assertTrue(pausedLen < mBody.length);

        // The same call on a paused download starts it again, expected to ask for the bytes from
        // the current file length.
        manager.pauseOrStart(bean(url, dir));
        waitFor(() -> events.names.contains("finished"));
        // Index 0 holds the first request's null Range; index 1 is the resumed request.
        assertEquals("bytes=" + pausedLen + "-", mRanges.get(1));
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
        assertEquals(mBody.length, events.last.contentLen);
        assertTrue(manager.getUnfinishedList().isEmpty());
        assertFalse(events.names.contains("error"));

        // A manager on the same database must still know the finished download: it reports it
        // downloaded, gives its local path and refuses to add it again.
        DownloadManager again = DownloadManager.getInstance(new DBHelper(app, "dl.db", 1, null));
        assertNotSame(manager, again);
        assertTrue(again.isDownloaded(bean(url, dir)));
        assertEquals(file.getAbsolutePath(), again.getFinishedLocalPath(bean(url, dir)));
        assertFalse(again.add(bean(url, dir)));

        // a deleted download is reported with the state it had, and its file goes
        again.addOnDownloadListener(events);
        again.delete(bean(url, dir));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("delete", events.names.get(events.names.size() - 1));
        assertEquals(DownloadState.DOWNLOADED, events.last.state);
        assertFalse(file.exists());
        assertNull(again.getFinishedLocalPath(bean(url, dir)));
    }

    @Test
    public void resumeAnsweredWithTheWholeFileReplacesThePartOnDisk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the server starts, so the ranged resume is answered with 200 and the whole
        // body; the release is immediate, so nothing stalls.
        mIgnoreRange = true;
        mRelease.countDown();
        String url = startServer();
        File dir = new File(app.getFilesDir(), "mp3");
        final File file = new File(dir, "a.mp3");
        dir.mkdirs();
        // Pre-writes the first HEAD bytes at the target, so the manager is expected to resume from
        // byte 32768, as the recorded Range confirms.
        Files.write(file.toPath(), Arrays.copyOf(mBody, HEAD));
        DownloadManager manager = DownloadManager.getInstance(new DBHelper(app, "dl-whole.db", 1, null));
        final Events events = new Events();
        manager.addOnDownloadListener(events);

        assertTrue(manager.add(bean(url, dir)));
        waitFor(() -> events.names.contains("finished"));
        assertEquals("bytes=" + HEAD + "-", mRanges.get(0));
        // The file must equal the body exactly: appending the 200 reply to the existing part would
        // leave 32 + 160 = 192 KiB.
        assertArrayEquals(mBody, Files.readAllBytes(file.toPath()));
        assertEquals(mBody.length, events.last.contentLen);
    }

    @Test
    public void failedDownloadIsReportedAndCanStartAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = DownloadManager.getInstance(new DBHelper(app, "dl-error.db", 1, null));
        final Events events = new Events();
        manager.addOnDownloadListener(events);
        File dir = new File(app.getFilesDir(), "mp3");

        // nothing listens on port 1
        assertEquals(1, manager.add(Collections.singletonList(bean("http://127.0.0.1:1/mp3/a.mp3", dir))));
        waitFor(() -> events.names.contains("error"));
        // extraMsg carries the error type, which for a refused connection must be CONNECT_FAIL.
        assertEquals(DownloadErrorType.CONNECT_FAIL, events.last.extraMsg);
        assertEquals(DownloadState.ERROR, manager.getUnfinishedList().get(0).state);

        // pauseAll leaves an errored download in ERROR, while startAll puts it back to waiting
        // under the WAITEING constant as spelled.
        manager.pauseAll();
        assertEquals(DownloadState.ERROR, manager.getUnfinishedList().get(0).state);
        manager.startAll();
        assertEquals(DownloadState.WAITEING, manager.getUnfinishedList().get(0).state);
    }
}
