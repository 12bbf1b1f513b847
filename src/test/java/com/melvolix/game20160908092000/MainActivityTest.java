package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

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
}
