package com.melvolix.game20160908092000;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import stubs.LauncherServer;

/**
 * The host's part of a run, inside a Robolectric test: the stand-in server on loopback reached
 * through the proxy settings, external storage with room, MainActivity as the program starts it,
 * and one GLGameInstallService that gets every service intent the activity starts. Every
 * javascript: call that MainActivity makes to the page is kept in pageCalls.
 */
public class LauncherHost {
    public static final String kAction = "app://gamerLauncher.melvolix.com?";

    public final LauncherServer server;
    public final Application app;
    public final WebView webView;
    public final GLGameInstallService service;
    public final List<String> pageCalls = new ArrayList<>();
    public boolean printing = false;
    private int startId = 0;
    private int recordedCount = 0;
    private String lastNotification;

    public LauncherHost(File dataFolder) throws Exception {
        server = LauncherServer.start(dataFolder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts 4096-byte blocks: 16777216 blocks make 64 GiB in all, with 32 GiB
        // free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024);
        // Storage is registered first because GLDevice measures it here (see
        // MainActivityTest.forgetMeasuredStorage).
        GLDevice.initializeWithApplication((GameLauncher) app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.mainWebView);
        service = Robolectric.setupService(GLGameInstallService.class);
        // Records the template load, so pageCalls.get(0) is the page itself.
        record();
    }

    /** A copy of the stand-in's data folder that a test may change. */
    public static File copyOfData() throws Exception {
        // A relative path, so this works only when run from the project folder.
        Path from = new File("stubs/launcher-data").toPath();
        Path to = Files.createTempDirectory("launcher-data");
        try (Stream<Path> paths = Files.walk(from)) {
            // The walk gives each folder before its contents, so folders exist before their files
            // are copied. The first entry is the source root itself, and it maps onto the empty
            // destination folder.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /** Opens a page link (an app:// action such as "getGameInfo:", or an http:// URL) as the page does. */
    public boolean click(String link) {
        String url = link.startsWith("http://") ? link : kAction + link;
        if (printing) {
            System.out.println("click: " + url);
        }
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Robolectric does not run started services. Each one is handed to the single service here
        // with a rising startId, until the queue is empty.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.onStartCommand(intent, 0, ++startId);
        }
        return handled;
    }

    /** Runs the main looper one task at a time until a page call holds each of the texts, at most 20 s. */
    public void runUntil(String... texts) throws Exception {
        // Returns after 20 s even if some text never came, so callers must check for it
        // themselves.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !seen(texts)) {
            runOneTask();
        }
    }

    /** Runs the main looper until no page call has come for quietMillis. */
    public void runQuiet(long quietMillis) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            // The quiet time starts over at every task that brought page calls, so a steady stream
            // of calls never lets this return.
            if (runOneTask()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    public int count(String text) {
        int count = 0;
        for (String pageCall : pageCalls) {
            // Counts page calls that contain the text, not how often it appears within one call.
            count += pageCall.contains(text) ? 1 : 0;
        }
        return count;
    }

    public List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }

    public void stop() {
        service.onDestroy();
        server.stop();
    }

    private boolean seen(String... texts) {
        for (String text : texts) {
            if (count(text) == 0) {
                return false;
            }
        }
        return true;
    }

    private boolean runOneTask() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        if (mainLooper.isIdle()) {
            // When idle, this waits briefly so background threads can post their next task,
            // instead of spinning.
            Thread.sleep(10);
        } else {
            mainLooper.runOneTask();
        }
        // True when this step added page calls.
        return record();
    }

    private boolean record() {
        if (printing) {
            NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
                String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (!text.equals(lastNotification)) {
                    System.out.println("  notification: " + text);
                    lastNotification = text;
                }
            }
        }
        // The cast holds only while RecordingWebView is the configured WebView shadow.
        List<String> loadedUrls = ((RecordingWebView) Shadow.extract(webView)).loadedUrls;
        boolean recorded = recordedCount < loadedUrls.size();
        // recordedCount marks how far loadedUrls has been copied, so each URL enters pageCalls
        // once.
        for (; recordedCount < loadedUrls.size(); recordedCount++) {
            pageCalls.add(loadedUrls.get(recordedCount));
            if (printing) {
                System.out.println("  page <- " + loadedUrls.get(recordedCount));
            }
        }
        return recorded;
    }

    /**
     * Keeps every URL that a WebView loads, where ShadowWebView keeps only the last one: the
     * activity gets its broadcasts in batches, and one main-looper task may load several page calls.
     * robolectric.properties makes it the WebView shadow.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        final List<String> loadedUrls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The superclass call keeps getLastLoadedUrl working, and MainActivityTest relies on
            // it.
            super.loadUrl(url);
            loadedUrls.add(url);
        }
    }
}
