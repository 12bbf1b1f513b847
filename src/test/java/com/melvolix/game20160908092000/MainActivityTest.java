package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void pageLinksOpenTheBrowserOrStartTheServiceWithTheirAction() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.mainWebView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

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
            assertEquals(activity.getPackageName(), service.getPackage());
        }
        // share: is taken but not handled yet; other links stay with the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, LauncherHost.kAction + "share:"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/main.html"));
        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
