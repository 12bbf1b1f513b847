package com.melvolix.game20160908092000;

import android.content.Intent;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app in Robolectric against the stand-in server and
 * opens the template's links as a user would click them, printing what the page gets. Its name
 * keeps a plain `mvn test` from running it:
 * mvn -q test -Dtest=LauncherRun [-Dlauncher.data=stubs/launcher-data]
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test
    public void run() throws Exception {
        LauncherHost host = new LauncherHost(new File(System.getProperty("launcher.data", "stubs/launcher-data")));
        host.printing = true;
        // The first page call is the template load recorded when the host was built.
        System.out.println("page: " + host.pageCalls.get(0));

        host.click("getGameInfo:");
        host.runUntil("glUpdateGameInfo");
        // Lets the calls that follow the game info settle before the next click.
        host.runQuiet(1000);
        host.click("checkInstallEnvironment:");
        host.runUntil("glUpdateCheckInstallEnvironmentResult");
        host.click("downloadGameFiles:");
        // Pausing straight after the start and starting again goes through the resume path before
        // installCompleted is awaited.
        host.click("pauseInstall:");
        host.runQuiet(1000);
        host.click("downloadGameFiles:");
        host.runUntil("installCompleted");
        host.runQuiet(1000);
        host.click("installGame:");
        host.runQuiet(1000);
        host.click("http://www.launcher.example/news/n1");

        System.out.println("activities started:");
        for (Intent intent : host.startedActivities()) {
            System.out.println("  " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
        }
        System.out.println("files in external storage:");
        list(Environment.getExternalStorageDirectory());
        host.stop();
    }

    static void list(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing folder or for a file, and then nothing is listed.
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                list(files[i]);
            } else {
                System.out.println("  " + files[i].getPath() + " (" + files[i].length() + " bytes)");
            }
        }
    }
}
