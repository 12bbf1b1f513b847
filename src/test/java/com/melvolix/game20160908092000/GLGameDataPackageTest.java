/*
 * Robolectric tests of GLGameDataPackage. One checks that pause and resume, called from another
 * thread, stop and restart an unpack running on _uncompressThread. The other checks that entry
 * paths are routed to the data, obb and default folders and that other entries are skipped. zip
 * builds an archive in the app cache in which each entry holds its own name as UTF-8. read loads a
 * file back as text, so a target file's content shows which entry landed there.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLGameDataPackageTest {
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    static File zip(String name, String... entryNames) throws Exception {
        File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (ZipOutputStream zipWriteStream = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entryName : entryNames) {
                zipWriteStream.putNextEntry(new ZipEntry(entryName));
                zipWriteStream.write(entryName.getBytes("UTF-8"));
                zipWriteStream.closeEntry();
            }
        }
        return zip;
    }

    @Test
    public void pauseAndResumeReachAnUnpackRunningOnItsThread() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final CountDownLatch firstEntry = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        final List<Integer> states = new CopyOnWriteArrayList<>();
        GLGameDataPackage gameData = new GLGameDataPackage(zip("pause.zip", "shujubao/p1.txt", "shujubao/p2.txt").getPath());
        gameData.uncompressWithContext(RuntimeEnvironment.getApplication(), new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                states.add(msg.what);
                // The first message holds its caller until the pause has been requested, so the
                // pause is set while the archive still has an entry to go.
                if (states.size() == 1) {
                    firstEntry.countDown();
                    try {
                        paused.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }, true);
        assertTrue(firstEntry.await(5, TimeUnit.SECONDS));

        // The unpacking thread is inside the core method now.
        ExecutorService caller = Executors.newSingleThreadExecutor();
        // Calling from a separate executor thread checks that pause and resume reach the unpack
        // running on its own thread.
        caller.submit(gameData::pauseUncompress).get(5, TimeUnit.SECONDS);
        paused.countDown();
        // After 300 ms the unpack must still show one state, because it is held before the second
        // entry.
        Thread.sleep(300);
        assertEquals(1, states.size());
        caller.submit(gameData::resumeUncompress).get(5, TimeUnit.SECONDS);
        // Waits up to 5 s for the unpack to end, so every message is in states before the
        // comparison.
        gameData._uncompressThread.join(5000);

        int progress = GLGameDataPackage.kUncompressState.progress.value();
        assertEquals(Arrays.asList(progress, progress, GLGameDataPackage.kUncompressState.completed.value()), states);
    }

    @Test
    public void entriesGoToTheDataObbAndDefaultFoldersAndTheRestIsSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The names cover mixed-case Android/Data, lower-case obb, a shujubao key deep in the
        // path, a name with no key, and a path climbing out with ..; only the first three are
        // expected to be written.
        String[] names = {"game/Android/Data/com.a/f.bin", "android/obb/com.a/main.obb", "x/shujubao/save/d.txt", "other/e.txt", "android/data/../../escape.txt"};
        File zip = zip("routing.zip", names);

        final List<Message> messages = new ArrayList<>();
        new GLGameDataPackage(zip.getPath()).uncompressWithContext(app, new GLHandler(false) {
            @Override
            public void didHandleDirectMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        }, false);

        // The part after the key keeps its casing, under the folder of the first key found.
        assertEquals(names[0], read(GLGameDataPackage.kObjectFolderPath_Android_Data + "com.a/f.bin"));
        assertEquals(names[1], read(GLGameDataPackage.kObjectFolderPath_Android_OBB + "com.a/main.obb"));
        assertEquals(names[2], read(GLGameDataPackage.kObjectFolderPath_Default + "save/d.txt"));
        // The keyless entry must be written nowhere, neither under the default folder nor relative
        // to the cache.
        assertFalse(new File(GLGameDataPackage.kObjectFolderPath_Default + "other/e.txt").exists());
        assertFalse(new File(app.getCacheDir(), "other/e.txt").exists());
        // The .. entry must not land beside the default folder either.
        assertFalse(new File(GLGameDataPackage.kObjectFolderPath_Default + "escape.txt").exists());
        // One progress report for each entry written, then completed.
        assertEquals(4, messages.size());
        assertEquals(GLGameDataPackage.kUncompressState.progress.value(), messages.get(2).what);
        assertEquals(GLGameDataPackage.kUncompressState.completed.value(), messages.get(3).what);
    }
}
