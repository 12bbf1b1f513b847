/*
 * Checks how GLGameInstallThread folds unpacking progress into the overall install progress it
 * broadcasts locally. The thread's fields are set directly to a running state with both downloads
 * finished. One half-way unpack event is then fed in, and the last broadcast is read after the
 * main looper idles.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLGameInstallThreadTest {
    @Test
    public void unpackingMovesTheTotalProgress() {
        // The service supplies the context and the action string the local receiver listens for.
        GLGameInstallService service = Robolectric.setupService(GLGameInstallService.class);
        final List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(service.getString(R.string.gameInstallServiceAction_updateInstallProgressInfo)));
        GLGameInstallThread thread = new GLGameInstallThread(service, null);
        thread._state = GLGameInstallThread.kState.running;
        thread._gameData = new GLGameDataPackage();
        thread._gameFileSize_APK = 3;
        thread._gameFileSize_Data = 1;
        thread._lastGameDownloadProgress_APK = 1;
        thread._lastGameDownloadProgress_Data = 1;

        thread.didUncompressGameDataEvent(GLGameDataPackage.kUncompressState.progress, 0.5f);

        // Downloads weigh 0.8 and unpacking 0.2.
        shadowOf(Looper.getMainLooper()).idle();
        Intent progress = broadcasts.get(broadcasts.size() - 1);
        assertEquals(GLGameInstallService.kInstallStep.uncompressing_GameData.value(), progress.getIntExtra("installStep", 0));
        // Finished downloads give 0.8; half of the 0.2 unpack share adds 0.1, giving 0.9.
        assertEquals(0.9f, progress.getFloatExtra("installProgress", 0), 1e-6f);
    }
}
