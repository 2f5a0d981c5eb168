/*
 * Checks FlashlightActivity under Robolectric: torch and screen light while shown, release of
 * camera and wake lock when hidden, behaviour when the camera cannot be opened, brightness set by
 * vertical drags, and both lights turned off in settings. The helpers find the activity's root
 * view, draw it into a bitmap to read its grey level at the centre, and send a down, move, up
 * gesture at a fixed x. BusyCamera replaces Camera.open so a test can make opening fail.
 */
package com.cat.swiss_army_knifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightActivityTest
{
    static View screen(FlashlightActivity flashlight)
    {
        return ((ViewGroup) flashlight.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The grey level that the screen shows. */
    static int grey(View view)
    {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // & 0xff keeps the blue channel; on a grey screen all channels are equal, so this is the
        // grey level from 0 to 255.
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2) & 0xff;
    }

    static void drag(View view, float fromY, float toY)
    {
        // All three events use the same x, so only the vertical distance changes.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void shownItLightsTorchAndScreenHiddenItLetsGo()
    {
        ActivityController<FlashlightActivity> controller =
                Robolectric.buildActivity(FlashlightActivity.class).setup();
        FlashlightActivity flashlight = controller.get();
        // Kept before pausing, because pausing clears cam.mCamera while the test still checks the
        // released camera.
        Camera camera = flashlight.cam.mCamera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // 1.0 is the window's maximum screen brightness.
        assertEquals(1.0f, flashlight.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(255, grey(screen(flashlight)));

        controller.pause();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isReleased());
        assertNull(flashlight.cam.mCamera);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        controller.resume();
        // Resuming opens a new camera, so it is read again through cam rather than the old
        // reference.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH,
                flashlight.cam.mCamera.getParameters().getFlashMode());
    }

    /** A camera that another app holds while busy is set. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera
    {
        /**
         * Static so that the static open can read it; each test sets it before the activity is
         * built or resumed.
         */
        static boolean busy;

        @Implementation
        protected static Camera open()
        {
            // Fails like the platform's open does when the camera service cannot connect;
            // otherwise the normal shadow opens a camera.
            if (busy)
                throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open();
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void cameraHeldElsewhereLeavesTheScreenLight()
    {
        BusyCamera.busy = true;
        FlashlightActivity flashlight = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
        // Opening failed, yet the screen light still comes on fully.
        assertNull(flashlight.cam.mCamera);
        assertEquals(255, grey(screen(flashlight)));

        BusyCamera.busy = false;
        ActivityController<FlashlightActivity> controller =
                Robolectric.buildActivity(FlashlightActivity.class).setup();
        controller.pause();
        BusyCamera.busy = true;
        // Busy only from this resume on, so the camera released by pause cannot be reopened, yet
        // the wake lock still comes back.
        controller.resume();
        assertNull(controller.get().cam.mCamera);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void dragDownDarkensAndUpBrightens()
    {
        View view = screen(Robolectric.buildActivity(FlashlightActivity.class).setup().get());
        // 128 grey levels per 160 px
        drag(view, 400, 480);
        // Starting from 255, 80 px down is 80 * 128 / 160 = 64 levels darker, which gives 191.
        assertEquals(191, grey(view));
        drag(view, 480, 440);
        // 40 px up adds 32 levels, which gives 223.
        assertEquals(223, grey(view));
        // a move under 4 px is ignored
        drag(view, 440, 437);
        assertEquals(223, grey(view));
    }

    @Test
    public void withLightsOffInSettingsNoTorchNoScreenLight()
    {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("flashlight_enable_camera_flash", false)
                .putBoolean("flashlight_use_screen_light", false).commit();
        FlashlightActivity flashlight = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
        assertNull(flashlight.cam.mCamera);
        assertNull(ShadowPowerManager.getLatestWakeLock());
        // With both settings off, no camera opens, no wake lock is created and the screen draws
        // black.
        assertEquals(0, grey(screen(flashlight)));
    }
}
