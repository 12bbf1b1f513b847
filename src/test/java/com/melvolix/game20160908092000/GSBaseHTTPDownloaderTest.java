/*
 * Tests the multi-part HTTP downloader against a LauncherServer on loopback that serves 25 MB of
 * seeded random bytes as /big.bin. Each download goes through downloadFromURLWithHandler with a
 * Listener as its handler, which counts completed and failed messages, keeps the last progress,
 * and can stop the download partway. The test thread polls until the downloader's
 * _connectionThread is null, then idles the main looper so the posted messages reach the listener.
 * The resume tests rely on the cache file at the target path plus ".gsdownload", which is either
 * left by a stopped download or written by hand with GSBaseHTTPDownloadFileHeaderInfo headers.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LauncherServer;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPDownloaderTest {
    LauncherServer server;
    /**
     * 25 * 1024 * 1024 = 26,214,400 bytes. Random(1) fills it with the same bytes on every run, so
     * a byte-for-byte compare finds any misplaced part.
     */
    byte[] content = new byte[25 * 1024 * 1024];
    File target;

    /** Hears the downloader's messages; stops the download once the progress reaches stopAt. */
    static class Listener extends GLHandler {
        GSBaseHTTPDownloader downloader;
        float stopAt = 2;
        float lastProgress = 0;
        int completed = 0;
        int failed = 0;

        Listener() {
            super(false);
        }

        @Override
        public void didHandleDirectMessage(Message msg) {
            // Maps the message code back to a connection state. Any other state is ignored.
            GSBaseHTTPConnector.kConnectionState state = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
            if (state == GSBaseHTTPConnector.kConnectionState.completed) {
                completed++;
            } else if (state == GSBaseHTTPConnector.kConnectionState.failed) {
                failed++;
            } else if (state == GSBaseHTTPConnector.kConnectionState.progress) {
                lastProgress = ((GSBaseHTTPResponse) msg.obj).downloadProgress;
                if (lastProgress >= stopAt) {
                    // Raising stopAt again means the progress messages that still arrive after the
                    // stop do not call stopDownload a second time.
                    stopAt = 2;
                    downloader.stopDownload();
                }
            }
        }
    }

    @Before
    public void serve() throws Exception {
        File data = Files.createTempDirectory("downloads").toFile();
        new Random(1).nextBytes(content);
        new File(data, "files").mkdirs();
        // The server answers GET /big.bin from files/big.bin under its data folder.
        Files.write(new File(data, "files/big.bin").toPath(), content);
        // Port 0 takes any free port; download() reads the real one back with server.port().
        server = LauncherServer.start(data, 0);
        // The target lives in its own fresh temp folder, so no earlier cache file or result can
        // leak into a test.
        target = new File(Files.createTempDirectory("downloaded").toFile(), "big.bin");
    }

    @After
    public void stop() {
        server.stop();
    }

    Listener download(boolean useAsyncMode, float stopAt) throws Exception {
        Listener listener = new Listener();
        listener.stopAt = stopAt;
        listener.downloader = new GSBaseHTTPDownloader();
        listener.downloader.downloadFromURLWithHandler("http://127.0.0.1:" + server.port() + "/big.bin", target.getPath(), content.length, listener, useAsyncMode);
        long end = System.currentTimeMillis() + 60000;
        // A null _connectionThread is taken as the download's end. The 60 s bound makes a hung
        // download fail the asserts rather than block the run.
        while (listener.downloader._connectionThread != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Runs the tasks queued on the main looper, so handler messages posted there are counted
        // before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    @Test
    public void multiPartDownloadLeavesTheWholeFileAndCompletesOnce() throws Exception {
        Listener listener = download(true, 2);

        // One other cylinder means the file was fetched in two parts.
        assertEquals(1, listener.downloader._otherDownloaderCylinders.size());
        assertEquals(1, listener.completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void interruptedMultiPartDownloadResumesFromItsCacheFile() throws Exception {
        // Stops once progress reaches 0.3. The target is then not created, but the cache file
        // holding the partial parts remains.
        Listener stopped = download(true, 0.3f);
        assertEquals(0, stopped.completed);
        assertFalse(target.exists());
        assertTrue(new File(target.getPath() + ".gsdownload").isFile());

        // A new listener and downloader on the same target must pick up the cache file and finish
        // the file.
        Listener resumed = download(true, 2);

        assertEquals(1, resumed.completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void downloadStoppedInTheFirstPartAfterTheOthersEndedResumesToTheEnd() throws Exception {
        // The cache file of such a stop: 1000 bytes of the first half, all of the second.
        int split = content.length / 2;
        try (RandomAccessFile cacheFile = new RandomAccessFile(target.getPath() + ".gsdownload", "rw")) {
            // As the tests use them, the header's arguments are its offset in the cache file, the
            // part's first content byte, the part's length, and the bytes already held. Here split
            // is 13,107,200, so the first part holds 1000 of its 13,107,200 bytes.
            GSBaseHTTPDownloadFileHeaderInfo firstPart = new GSBaseHTTPDownloadFileHeaderInfo(0, 0, split, 1000);
            firstPart.headInfoToFileWithFileOperator(cacheFile);
            cacheFile.write(content, 0, 1000);
            cacheFile.seek(firstPart.getFileNextPartBeginByteIndex());
            // The second part's header starts where the first part's space ends, and it marks all
            // 13,107,200 of its bytes as held.
            new GSBaseHTTPDownloadFileHeaderInfo(firstPart.getFileNextPartBeginByteIndex(), split, content.length - split, content.length - split).headInfoToFileWithFileOperator(cacheFile);
            cacheFile.write(content, split, content.length - split);
        }

        Listener resumed = download(true, 2);

        assertEquals(1, resumed.completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aChunkThatCannotBeStoredFailsTheDownload() throws Exception {
        // A chunked answer gives no length to size the file with.
        int port = GSBaseHTTPConnectorTest.answerOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n", new CountDownLatch(0), "");
        Listener listener = new Listener();
        listener.downloader = new GSBaseHTTPDownloader();

        // Runs with useAsyncMode false, and the counts are checked right after the call with no
        // polling or looper idling.
        listener.downloader.downloadFromURLWithHandler("http://127.0.0.1:" + port + "/hello.txt", target.getPath(), 5, listener, false);

        assertEquals(0, listener.completed);
        assertEquals(1, listener.failed);
    }

    @Test
    public void syncDownloadResumesWithARangeRequest() throws Exception {
        // A cache file that holds the first 1000 bytes behind its header.
        try (RandomAccessFile cacheFile = new RandomAccessFile(target.getPath() + ".gsdownload", "rw")) {
            // A single part over the whole file with 1000 bytes held, so the resumed request has
            // to start at byte 1000.
            new GSBaseHTTPDownloadFileHeaderInfo(0, 0, content.length, 1000).headInfoToFileWithFileOperator(cacheFile);
            cacheFile.write(content, 0, 1000);
        }

        Listener listener = download(false, 2);

        assertEquals(1, listener.completed);
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void progressSumsEveryPartsOwnHeader() {
        Listener listener = new Listener();
        GSBaseHTTPDownloader downloader = new GSBaseHTTPDownloader();
        // The handler and headers are set directly, so no connection or server is involved.
        downloader._connectionCallBackHandler = listener;
        downloader._downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo(0, 0, 10, 5);
        GSBaseHTTPDownloaderCylinder otherPart = new GSBaseHTTPDownloaderCylinder();
        otherPart._downloadFileHeaderInfo = new GSBaseHTTPDownloadFileHeaderInfo(42, 10, 30, 3);
        downloader._otherDownloaderCylinders = new ArrayList<>();
        downloader._otherDownloaderCylinders.add(otherPart);

        // Expected: (5 + 3) held bytes over (10 + 30) total = 8 / 40 = 0.2, taken from both the
        // main header and the cylinder's header.
        downloader.didUpdateDownloadProgress(null);

        assertEquals(8 / 40.0f, listener.lastProgress, 1e-6f);
    }
}
