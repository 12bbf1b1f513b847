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
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.LauncherServer;

/**
 * The start command (see README): runs the app in Robolectric against the stand-in server and
 * clicks the template's links as a user would. Its name keeps a plain `mvn test` from running it:
 * mvn -q test -Dtest=LauncherRun [-Dlauncher.data=stubs/launcher-data]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    static final String kAction = "app://gamerLauncher.melvolix.com?";

    Application app;
    WebView webView;
    GLGameInstallService service;
    String lastPageCall;
    String lastNotification;
    int startId = 0;

    @Test
    public void run() throws Exception {
        // The host's part: the stand-in server on loopback, reached through the proxy settings,
        // and external storage with room.
        LauncherServer server = LauncherServer.start(new File(System.getProperty("launcher.data", "stubs/launcher-data")), 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 16 * 1024 * 1024, 8 * 1024 * 1024, 8 * 1024 * 1024);
        GLDevice.initializeWithApplication((GameLauncher) app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.mainWebView);
        service = Robolectric.setupService(GLGameInstallService.class);
        show();

        click("getGameInfo:", 10000);
        click("checkInstallEnvironment:", 5000);
        click("downloadGameFiles:", 0);
        click("pauseInstall:", 3000);
        click("downloadGameFiles:", 10000);
        click("installGame:", 3000);
        click("http://www.launcher.example/news/n1", 0);

        System.out.println("activities started:");
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            System.out.println("  " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        System.out.println("files in external storage:");
        list(Environment.getExternalStorageDirectory());
        service.onDestroy();
        server.stop();
    }

    // Opens a link through the WebViewClient as the page does, hands the started service intents
    // to the service, then runs the main looper until the page has been quiet for a second (at
    // most quietWithinMillis; 0 waits only for the service to take the action).
    void click(String link, long quietWithinMillis) throws Exception {
        String url = link.startsWith("http://") ? link : kAction + link;
        System.out.println("click: " + url);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, url);
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            service.onStartCommand(intent, 0, ++startId);
        }
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + quietWithinMillis;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1000) {
            if (mainLooper.isIdle()) {
                Thread.sleep(10);
            } else {
                mainLooper.runOneTask();
            }
            if (show()) {
                quietSince = System.currentTimeMillis();
            }
        }
        mainLooper.idle();
        show();
    }

    boolean show() {
        boolean changed = false;
        String pageCall = shadowOf(webView).getLastLoadedUrl();
        if (pageCall != null && !pageCall.equals(lastPageCall)) {
            System.out.println("  page <- " + pageCall);
            lastPageCall = pageCall;
            changed = true;
        }
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            String text = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (!text.equals(lastNotification)) {
                System.out.println("  notification: " + text);
                lastNotification = text;
                changed = true;
            }
        }
        return changed;
    }

    static void list(File folder) {
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                list(files[i]);
            } else {
                System.out.println("  " + files[i].getPath() + " (" + files[i].length() + " bytes)");
            }
        }
    }
}
