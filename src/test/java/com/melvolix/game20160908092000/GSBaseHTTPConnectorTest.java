/*
 * Tests GSBaseHTTPConnector and GSBaseHTTPFileSizeGetter against a small HTTP server built by
 * answerOnce. The first test holds a transfer half-way, then starts a second request and
 * disconnects from another thread. It expects the busy answer and a finished report without
 * waiting for the rest of the body. The second test checks that a HEAD answer without
 * Content-Length reports a size of 0.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSBaseHTTPConnectorTest {
    /**
     * Takes one request on a loopback port and answers it with head; tail follows once release
     * is counted down. Returns the port.
     */
    static int answerOnce(final String head, final CountDownLatch release, final String tail) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
        final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket server = serverSocket; Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                String request = "";
                int b;
                // Reads one byte at a time until the blank line that ends the headers, or until
                // the end of the stream.
                while (!request.endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                    request += (char) b;
                }
                Matcher contentLength = Pattern.compile("(?i)content-length: *(\\d+)").matcher(request);
                if (contentLength.find()) {
                    // A declared request body is drained, so the client finishes sending before
                    // the answer.
                    in.readNBytes(Integer.parseInt(contentLength.group(1)));
                }
                socket.getOutputStream().write(head.getBytes("UTF-8"));
                socket.getOutputStream().flush();
                // The tail waits up to 10 s for release; this is how a transfer is held mid-body.
                release.await(10, TimeUnit.SECONDS);
                socket.getOutputStream().write(tail.getBytes("UTF-8"));
            } catch (Exception e) {
            }
        }).start();
        return serverSocket.getLocalPort();
    }

    @Test
    public void aRunningTransferAnswersASecondRequestAndADisconnectAtOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Content-Length 6 with only abc sent first, so the client waits for def until release.
        final String url = "http://127.0.0.1:" + answerOnce("HTTP/1.1 200 OK\r\nContent-Length: 6\r\n\r\nabc", release, "def") + "/";
        final CountDownLatch firstChunk = new CountDownLatch(1);
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final GLHandler handler = new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                states.add(msg.what);
            }
        };
        final GSBaseHTTPConnector connector = new GSBaseHTTPConnector() {
            @Override
            protected synchronized GSBaseValidBytes didProcessBytesRecivedFromServer(HttpURLConnection httpURLConnection, GSBaseValidBytes validResponseBytes) {
                firstChunk.countDown();
                return validResponseBytes;
            }
        };
        connector.getToURLWithHandler(url, handler, true);
        // Kept so the test can join the first transfer after release.
        Thread transfer = connector._connectionThread;
        assertTrue(firstChunk.await(5, TimeUnit.SECONDS));

        // The transfer now waits for the rest of its body.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        // A second request while busy must answer with connectorIsBusying straight away; the 5 s
        // get fails the test if it blocks.
        caller.submit(() -> connector.getToURLWithHandler(url, handler, true)).get(5, TimeUnit.SECONDS);
        caller.submit(connector::disconnect).get(5, TimeUnit.SECONDS);
        release.countDown();
        transfer.join(5000);

        // Exactly two states are allowed: busy for the second request, then finished for the
        // first.
        assertEquals(Arrays.asList(GSBaseHTTPConnector.kConnectionState.connectorIsBusying.value(), GSBaseHTTPConnector.kConnectionState.finished.value()), states);
    }

    @Test
    public void headAnswerWithoutALengthGivesSizeZero() throws Exception {
        // Chunked transfer encoding sends no Content-Length, the case that must give 0.
        int port = answerOnce("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n", new CountDownLatch(0), "");
        final Object[] size = {null};

        new GSBaseHTTPFileSizeGetter().getFileSizeFromURLWithHandler("http://127.0.0.1:" + port + "/game.apk", new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                size[0] = msg.obj;
            }
        }, false);
        shadowOf(Looper.getMainLooper()).idle();

        // 0L boxes to Long, so the getter must report the size as a Long, not an Integer.
        assertEquals(0L, size[0]);
    }
}
