/*
 * Checks BrightnessControl's static calls on the launcher activity that start builds before each
 * test.
 */
package com.syritec.android.brightnesscontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightnessControlTest {
    @Before
    public void start() {
        Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
    }

    @Test
    public void automaticModeBothWays() {
        BrightnessControl.setAutoBrightnes(false);
        assertFalse(BrightnessControl.isAutamatic());
        BrightnessControl.setAutoBrightnes(true);
        assertTrue(BrightnessControl.isAutamatic());
    }

    @Test
    public void setBrightnessAppliesZeroToHundredRaisingUnderTwenty() {
        // Before any call the reading is -1, as no level has been set yet.
        assertEquals(-1f, BrightnessControl.getCurrentBrightess(), 0);
        BrightnessControl.setBrightness(50);
        assertEquals(0.5f, BrightnessControl.getCurrentBrightess(), 0);
        // Levels are percent divided by 100; 10 is raised to 20, giving 0.2.
        BrightnessControl.setBrightness(10);
        assertEquals(0.2f, BrightnessControl.getCurrentBrightess(), 0);
        // 150 is out of range, and the reading stays at the previous 0.2.
        BrightnessControl.setBrightness(150);
        assertEquals(0.2f, BrightnessControl.getCurrentBrightess(), 0);
        BrightnessControl.setBrightness(100);
        assertEquals(1f, BrightnessControl.getCurrentBrightess(), 0);
    }
}
