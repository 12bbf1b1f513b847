/*
 * Checks with Robolectric that GSBasePermissionsChecker, given several permissions, returns only
 * those the application lacks: one granted and one denied permission go in, and only the denied
 * one comes back.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSBasePermissionsCheckerTest {
    @Test
    public void listsJustThePermissionsNotGranted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE), new GSBasePermissionsChecker(app)
                .getPermissionsNeedToRequestedWithPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE));
    }
}
