/*
 * End-to-end Robolectric tests that drive LauncherHost the way the page does. Each test sends page
 * links with click, waits with runUntil for text of an expected page call, and asserts on count,
 * the number of page calls holding a given text. startWithGameInfo creates host, so every test
 * calls it first, and stop releases host after each test. Tests that edit the game record or the
 * served files first take LauncherHost.copyOfData; the others read stubs/launcher-data directly.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Game info, the environment check, install, pause and resume, and reinstall, each from the page's
 * link through MainActivity, the service and its thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GLGameInstallServiceTest {
    LauncherHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Creates the host and blocks until the page has received its game info; host stays set so
     * stop can release it.
     */
    LauncherHost startWithGameInfo(File dataFolder) throws Exception {
        host = new LauncherHost(dataFolder);
        host.click("getGameInfo:");
        host.runUntil("glUpdateGameInfo");
        return host;
    }

    /**
     * Starts the download and waits for the end-state text, then runs 500 ms more so any late or
     * repeated page call is counted too.
     */
    void install(String end) throws Exception {
        host.click("downloadGameFiles:");
        host.runUntil(end);
        host.runQuiet(500);
    }

    /**
     * Rewrites the game record by plain text replacement, so from must appear verbatim in the JSON
     * for the change to take effect.
     */
    static void setGame(File dataFolder, String from, String to) throws Exception {
        File game = new File(dataFolder, "games/20160908092000.json");
        Files.write(game.toPath(), new String(Files.readAllBytes(game.toPath()), "UTF-8").replace(from, to).getBytes("UTF-8"));
    }

    /**
     * Every started activity must be a view intent for an APK, so a stray activity fails the test
     * instead of being counted.
     */
    List<Intent> installerIntents() {
        List<Intent> intents = host.startedActivities();
        for (Intent intent : intents) {
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
        }
        return intents;
    }

    /**
     * Returns the bytes served for this game from the stub files folder, for comparison with what
     * the installer receives.
     */
    static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/launcher-data/files/20160908092000/" + name).toPath());
    }

    @Test
    public void gameInfoReachesThePageWithSizesAndRelatedContent() throws Exception {
        startWithGameInfo(new File("stubs/launcher-data"));
        host.runUntil("glUpdateRelatedNews", "glUpdateRelatedGames");

        assertEquals(1, host.count("glUpdateGameInfo({\"name\":\"示例游戏\""));
        // 3145728 bytes of APK and 772 of data package, from the HEAD answers.
        assertEquals(1, host.count("\"fileSize\":\"3.0MB\""));
        assertEquals(1, host.count("\"dataPackageURL\":\"http://files.launcher.example/20160908092000/gameData.zip\""));
        assertEquals(1, host.count("glUpdateRelatedNews({\"relatedContentElements\":[{\"id\":\"n1\", \"type\":\"news\", \"title\":\"示例游戏今日开服\", "
                + "\"thumbnailURL\":\"http://files.launcher.example/news/n1.png\", \"adId\":\"2001\"}, {\"id\":\"n2\""));
        assertEquals(1, host.count("glUpdateRelatedGames({\"relatedContentElements\":[{\"id\":\"g1\", \"type\":\"shouyou\", \"title\":\"示例游戏二\""));
    }

    @Test
    public void environmentCheckComparesVersionsAsNumbersAndStorageWithTheNeed() throws Exception {
        File data = LauncherHost.copyOfData();
        startWithGameInfo(data);
        host.click("checkInstallEnvironment:");
        host.runUntil("glUpdateCheckInstallEnvironmentResult");
        // Android 15 here; 50 MB needed beside the data package, 32 GB free.
        assertEquals(1, host.count("glUpdateCheckInstallEnvironmentResult({isValidSystem:\"yes\",isDiskSpaceEnough:\"yes\",freeSpaceSizeNeeded:\"50MB\",freeSpaceSizeExisted:\"32GB\"});"));

        // Against Android 15, a need of 16.0 must fail and 4.4 must pass; compared as text, "4.4"
        // would sort after "15" and wrongly fail.
        String[][] systems = {{"Android 16.0", "no"}, {"Android 4.4", "yes"}};
        for (String[] system : systems) {
            // Each case swaps its version in for the record's Android 4.0 text and swaps it back
            // at the end, because setGame needs the old text to be present.
            setGame(data, "Android 4.0", system[0]);
            host.pageCalls.clear();
            host.click("getGameInfo:");
            // Game info is reloaded so that the check uses the edited requirement.
            host.runUntil("glUpdateGameInfo");
            host.click("checkInstallEnvironment:");
            host.runUntil("glUpdateCheckInstallEnvironmentResult");
            assertEquals(system[0], 1, host.count("isValidSystem:\"" + system[1] + "\""));
            setGame(data, system[0], "Android 4.0");
        }

        // The static free-space value is saved and restored in finally, so later tests see the
        // real figure even if an assertion fails.
        long freeBytes = GLDevice.kExternalStorageFreeBytesCount;
        try {
            // Enough for the need but not 100 MB more warns; less than the need fails.
            String[][] storages = {{"62914560", "warning"}, {"10485760", "no"}};
            // 62914560 bytes is 60 MB, at least the 50 MB need but under 150 MB, so the answer is
            // warning; 10485760 is 10 MB, below 50 MB, so the answer is no.
            for (String[] storage : storages) {
                GLDevice.kExternalStorageFreeBytesCount = Long.parseLong(storage[0]);
                host.pageCalls.clear();
                host.click("checkInstallEnvironment:");
                host.runUntil("glUpdateCheckInstallEnvironmentResult");
                assertEquals(1, host.count("isDiskSpaceEnough:\"" + storage[1] + "\""));
            }
        } finally {
            GLDevice.kExternalStorageFreeBytesCount = freeBytes;
        }
    }

    @Test
    public void installDownloadsUnpacksAndStartsTheInstaller() throws Exception {
        startWithGameInfo(new File("stubs/launcher-data"));
        // Before any download starts, the install-state notification already carries the game name
        // in its title.
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(R.integer.gameInstallServiceNotificationId_installState);
        assertEquals("示例游戏 安装中", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        install("installCompleted");

        assertEquals(1, host.count("glUpdateGameInstallState(\"installCompleted\", \"安装完成\", 1.0)"));
        // Uncompressing may be reported more than once, so only its presence is checked.
        assertTrue(host.count("glUpdateGameInstallState(\"uncompressing\"") >= 1);
        List<Intent> installers = installerIntents();
        assertEquals(1, installers.size());
        // The installer's file URI must point at bytes identical to the served APK.
        assertArrayEquals(served("game.apk"), Files.readAllBytes(new File(installers.get(0).getData().getPath()).toPath()));
        assertTrue(new File(GLGameDataPackage.kObjectFolderPath_Android_Data + "com.melvolix.samplegame/files/config.txt").isFile());
        assertTrue(new File(GLGameDataPackage.kObjectFolderPath_Android_OBB + "com.melvolix.samplegame/main.1.com.melvolix.samplegame.obb").isFile());
        assertTrue(new File(GLGameDataPackage.kObjectFolderPath_Default + "readme.txt").isFile());
        assertFalse(new File(GLGameDataPackage.kObjectFolderPath_Default + "extra/skipped.txt").exists());
        // The install leaves a receiver registered for package-added broadcasts with the package
        // data scheme.
        assertTrue(shadowOf(host.app).getRegisteredReceivers().stream().anyMatch(
                wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_PACKAGE_ADDED) && wrapper.intentFilter.hasDataScheme("package")));
        // The notification ends with the install.
        assertEquals(null, shadowOf(notificationManager).getNotification(R.integer.gameInstallServiceNotificationId_installState));
    }

    @Test
    public void pauseThenResumeInstallsOnce() throws Exception {
        // A small APK arrives in one read, so the pause lands on a finished download.
        File data = LauncherHost.copyOfData();
        // A seven-byte APK; the same bytes are checked at the installer at the end.
        Files.write(new File(data, "files/20160908092000/game.apk").toPath(), new byte[] {'P', 'K', 3, 4, 0, 1, 2});
        startWithGameInfo(data);

        host.click("downloadGameFiles:");
        // Pause follows the start click at once, before anything has been run.
        host.click("pauseInstall:");
        host.runUntil("\"pausing\"");
        host.runQuiet(500);
        // Clicking download again resumes; the counts below require exactly one completion and one
        // installer launch.
        host.click("downloadGameFiles:");
        host.runUntil("installCompleted");
        host.runQuiet(1000);

        assertEquals(1, host.count("\"installCompleted\""));
        List<Intent> installers = installerIntents();
        assertEquals(1, installers.size());
        assertArrayEquals(new byte[] {'P', 'K', 3, 4, 0, 1, 2}, Files.readAllBytes(new File(installers.get(0).getData().getPath()).toPath()));
    }

    @Test
    public void reinstallStartsTheInstallerAgain() throws Exception {
        startWithGameInfo(new File("stubs/launcher-data"));
        install("installCompleted");
        List<Intent> installers = installerIntents();

        // Clearing page calls makes runUntil wait for the reinstall's own installCompleted instead
        // of matching the first one.
        host.pageCalls.clear();
        host.click("installGame:");
        host.runUntil("installCompleted");

        List<Intent> reinstallers = installerIntents();
        assertEquals(1, reinstallers.size());
        // The reinstall reuses the same APK file URI as the first install.
        assertEquals(installers.get(0).getData(), reinstallers.get(0).getData());
    }

    // Error paths the jobs rest on.

    @Test
    public void unknownGameIdFailsAndThePageStillGetsTheGameInfoItHas() throws Exception {
        File data = LauncherHost.copyOfData();
        new File(data, "games/20160908092000.json").delete();
        startWithGameInfo(data);
        host.runQuiet(500);

        // With the record deleted, game info still reaches the page with a null name and size, and
        // neither related-content call is made.
        assertEquals(1, host.count("glUpdateGameInfo({\"name\":null"));
        assertEquals(1, host.count("\"fileSize\":null"));
        assertEquals(0, host.count("glUpdateRelated"));
        NotificationManager notificationManager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification is posted when game info fails.
        assertEquals(0, shadowOf(notificationManager).getAllNotifications().size());

        final int[] lastGetState = {-1};
        // A direct fetch confirms the failure state; the handler keeps the what of the last
        // message it receives.
        new GLGameInfo("20160908092000").getDataWithHandler(new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                lastGetState[0] = msg.what;
            }
        }, false);
        // Idling the main looper delivers the queued handler messages before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GSBaseData.kOperateDataState.failed.value(), lastGetState[0]);
    }

    @Test
    public void unreadableDataPackageFailsUncompressing() throws Exception {
        File data = LauncherHost.copyOfData();
        // Text in place of the zip makes unpacking fail after the download, and no installer may
        // start.
        Files.write(new File(data, "files/20160908092000/gameData.zip").toPath(), "not a zip".getBytes("UTF-8"));
        startWithGameInfo(data);
        install("installFailed");

        assertEquals(1, host.count("glUpdateGameInstallState(\"installFailed\", \"解压游戏数据包失败\""));
        assertEquals(0, installerIntents().size());
    }

    @Test
    public void missingApkFailsDownloading() throws Exception {
        File data = LauncherHost.copyOfData();
        // Removing the APK makes the download fail, and the page shows the download failure text.
        new File(data, "files/20160908092000/game.apk").delete();
        startWithGameInfo(data);
        install("installFailed");

        assertEquals(1, host.count("glUpdateGameInstallState(\"installFailed\", \"下载游戏安装包失败\""));
        assertEquals(0, installerIntents().size());
    }
}
