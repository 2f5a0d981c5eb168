/*
 * Checks CompassActivity under Robolectric: sensor readings move the heading, the drawn dial
 * shades the correct side, readings are smoothed, and the keep-screen-on setting controls a wake
 * lock. Robolectric's SensorManager has no sensors by default, so an orientation sensor is added
 * before each test and readings are pushed to the registered listeners. Native graphics mode makes
 * drawing produce real pixels for the bitmap check.
 */
package com.cat.swiss_army_knifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompassActivityTest
{
    private SensorManager mSensorManager;
    private Sensor mSensor;

    @Before
    public void addOrientationSensor()
    {
        mSensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        mSensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(mSensorManager).addSensor(mSensor);
    }

    /** Sends a reading and gives back the heading that the dial turned to. */
    private float read(CompassActivity compass, float degrees) throws Exception
    {
        // Only the first value, the azimuth, is set; the other two are zero.
        shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mSensor).setValues(new float[] { degrees, 0, 0 }).build());
        // mCompassDegrees is private, so reflection reads the heading produced by the last
        // reading.
        Field heading = CompassActivity.class.getDeclaredField("mCompassDegrees");
        heading.setAccessible(true);
        return heading.getFloat(compass);
    }

    @Test
    public void readingsTurnTheDial() throws Exception
    {
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // A first reading passes unchanged, so the heading is exactly 90.
        assertEquals(90f, read(compass, 90), 0.01f);
        CompassActivity.CompassView view = (CompassActivity.CompassView)
                ((ViewGroup) compass.findViewById(android.R.id.content)).getChildAt(0);
        // setup has laid out the view, so it has a size to draw into.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(90, view.mLastValuePrinted);
        // facing east, north lies to the left: the sector from the top to north is shaded
        int y = (int) (view.getWidth() * 0.5f + 30 - view.mRadius * 0.3f);
        // The test takes the dial's centre as half the width across and half the width plus 30
        // down, then samples points 0.3 radius above it and half a radius to each side.
        assertTrue(bitmap.getPixel((int) (view.getWidth() * 0.5f - view.mRadius * 0.5f), y) != 0xff202020);
        assertEquals(0xff202020, bitmap.getPixel((int) (view.getWidth() * 0.5f + view.mRadius * 0.5f), y));
    }

    @Test
    public void smoothingRules() throws Exception
    {
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        CompassActivity compass = controller.get();
        // a first reading passes unchanged, a close one is averaged with it
        assertEquals(100f, read(compass, 100), 0.01f);
        // With one close reading before it: 104 + (100 - 104) / 3 = 102.67. The next line uses the
        // raw 104, not 102.67, so the history keeps raw readings: 108 - 4/3 - 8/6 = 105.33.
        assertEquals(104f - 4f / 3, read(compass, 104), 0.01f);
        // two close readings before: weights 2/6 for the newest, 1/6 for the older
        assertEquals(108f + (104f - 108f) * 2 / 6 + (100f - 108f) / 6, read(compass, 108), 0.01f);
        // 40 degrees or more from all before it shows at once
        assertEquals(180f, read(compass, 180), 0.01f);
        // after a pause the history starts anew; 355 then 5 average across north
        controller.pause().resume();
        // Resuming clears the history, so 355 counts as a first reading and passes unchanged.
        assertEquals(355f, read(compass, 355), 0.01f);
        // Differences go the short way round: 355 lies 10 degrees behind 5, giving 5 - 10/3 = 1.67
        // rather than a value near 121 from plain averaging.
        assertEquals(5f - 10f / 3, read(compass, 5), 0.01f);

        // getDist measures the shorter way round the circle, is the same in both directions, and
        // is at most 180.
        assertEquals(20f, CompassActivity.getDist(350, 10), 0f);
        assertEquals(20f, CompassActivity.getDist(10, 350), 0f);
        assertEquals(180f, CompassActivity.getDist(0, 180), 0f);
    }

    @Test
    public void keepScreenOnHoldsTheWakeLockWhileShown()
    {
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        // The setting is off by default, so no wake lock is ever created.
        assertTrue(ShadowPowerManager.getLatestWakeLock() == null);
        controller.pause();
        // The setting is changed while the activity is paused and read on resume.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("compass_keep_screen_on", true).commit();
        controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause();
        // Pausing releases the lock, so the screen may sleep while the compass is hidden.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
