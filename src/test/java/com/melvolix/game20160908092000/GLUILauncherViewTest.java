/*
 * Lays out GLUILauncherView at a fixed 480 by 320 pixels on an xhdpi screen. It then checks that
 * its first child, the logo, sits at the origin at 98 by 24 dp.
 */
package com.melvolix.game20160908092000;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GLUILauncherViewTest {
    @Test
    @Config(qualifiers = "xhdpi")
    public void logoSitsAtTheTopLeftIn98x24Dp() {
        GLUILauncherView view = new GLUILauncherView(RuntimeEnvironment.getApplication());

        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        assertEquals(480, view.getMeasuredWidth());
        assertEquals(320, view.getMeasuredHeight());
        View logo = view.getChildAt(0);
        assertEquals(0, logo.getLeft());
        assertEquals(0, logo.getTop());
        // xhdpi scales dp by 2, so 98 by 24 dp is 196 by 48 pixels.
        assertEquals(196, logo.getWidth());
        assertEquals(48, logo.getHeight());
    }
}
