/*
 * Robolectric tests of MainActivity's start and its WebView bridge. The page template sits under
 * the cache directory and is loaded as a file URL. GLDevice turns the measured storage into a
 * room-size caption. Broadcasts become javascript: calls only when sent through
 * LocalBroadcastManager while the activity lives, and page links either open a browser or start a
 * service whose action matches the link.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheTemplateFromTheCache() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        File template = new File(activity.getCacheDir(), "mainActivity/main.html");
        WebView webView = activity.findViewById(R.id.mainWebView);
        assertEquals("file://" + template.getPath(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(new String(Files.readAllBytes(template.toPath()), "UTF-8").contains("function glUpdateGameInstallState"));
    }

    /** GLDevice measures storage only while its statics are 0. */
    static void forgetMeasuredStorage() {
        // Each chained assignment zeroes a total and free pair. Without this, values from an
        // earlier initialization would be kept and the registered stats ignored.
        GLDevice.kInternalStorageTotalBytesCount = GLDevice.kInternalStorageFreeBytesCount = 0;
        GLDevice.kExternalStorageTotalBytesCount = GLDevice.kExternalStorageFreeBytesCount = 0;
        GLDevice.kRoomTotalBytesCount = GLDevice.kRoomFreeBytesCount = 0;
    }

    @Test
    public void roomSizeCaptionIsTheCommonSizeNearestTheTotalStorage() {
        // 8 GB inside and 8 GB outside, all of it free: 16 GB in all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available block counts. At the 4096-byte block size that Robolectric's
        // StatFs reports, 2,097,152 blocks are 8 GiB.
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 2097152, 2097152, 2097152);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2097152, 2097152, 2097152);
        forgetMeasuredStorage();
        GLDevice.initializeWithApplication((GameLauncher) RuntimeEnvironment.getApplication());
        String roomSizeCaption = GLDevice.kRoomSizeCaption;
        // The next start measures its own storage again.
        forgetMeasuredStorage();

        assertEquals("16.0GB", roomSizeCaption);
    }

    @Test
    public void onlyTheAppsOwnBroadcastsReachThePageWhileTheActivityLives() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        String template = shadowOf(webView).getLastLoadedUrl();
        // The action comes from the app's own resources, and the extra carries the JSON that the
        // page receives.
        Intent update = new Intent(activity.getString(R.string.gameInstallServiceAction_updateGameInfo)).putExtra("gameInfo", "{\"name\":\"x\"}");

        // The same action sent system-wide, as another app can, is not heard.
        activity.sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // The last loaded URL is still the template, so the system-wide broadcast reached no
        // receiver that writes to the page.
        assertEquals(template, shadowOf(webView).getLastLoadedUrl());

        LocalBroadcastManager.getInstance(activity).sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
        // A local broadcast becomes a call to glUpdateGameInfo with the JSON passed in unchanged.
        assertEquals("javascript:glUpdateGameInfo({\"name\":\"x\"});", shadowOf(webView).getLastLoadedUrl());

        controller.destroy();
        // putExtra changes the same intent, so a "y" on the page would show that the destroyed
        // activity still heard it.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(update.putExtra("gameInfo", "{\"name\":\"y\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:glUpdateGameInfo({\"name\":\"x\"});", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageLinksOpenTheBrowserOrStartTheServiceWithTheirAction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // An http link is taken from the WebView and opened as an ACTION_VIEW intent with the same
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.launcher.example/news/n1"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.launcher.example/news/n1"), browser.getData());

        Object[][] links = {
                {"getGameInfo:", R.string.gameInstallServiceAction_getGameInfo},
                {"checkInstallEnvironment:", R.string.gameInstallServiceAction_checkInstallEnvironment},
                {"downloadGameFiles:", R.string.gameInstallServiceAction_startInstallGame},
                {"pauseInstall:", R.string.gameInstallServiceAction_pauseInstallGame},
                {"installGame:", R.string.gameInstallServiceAction_reinstallGameAPK}};
        for (Object[] link : links) {
            assertTrue(client.shouldOverrideUrlLoading(webView, LauncherHost.kAction + link[0]));
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(activity.getString((Integer) link[1]), service.getAction());
            // The service intent is bound to the app's own package.
            assertEquals(activity.getPackageName(), service.getPackage());
        }
        // share: is taken but not handled yet; other links stay with the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, LauncherHost.kAction + "share:"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/main.html"));
        // Neither share: nor the file URL started anything.
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
