/*
 * Checks the options menu that the applets share. Settings starts SwissArmyPreferenceActivity with
 * the applet's own preference screen, a changed setting reaches the applet, About starts
 * AboutActivity, and Exit finishes. clickMenuItem presses an item through Robolectric and returns
 * the activity it started, or null when it started none.
 */
package com.cat.swiss_army_knifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
    static Intent clickMenuItem(Activity activity, int id)
    {
        // Fails the test when the item is missing or was not handled.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsOpensTheAppletsOwnScreen()
    {
        String[] keys = { "chrono_keep_screen_on", "timer_alarm_duration", "compass_keep_screen_on",
                "flashlight_set_max_bright" };
        for (int pos = 0; pos < 4; pos++)
        {
            // The applet classes come from MainActivity.APPLETS, so the keys array must follow the
            // same order.
            Activity applet = Robolectric.buildActivity(MainActivity.APPLETS[pos].asSubclass(Activity.class))
                    .setup().get();
            Intent settings = clickMenuItem(applet, R.id.Settings);
            assertEquals(SwissArmyPreferenceActivity.class.getName(), settings.getComponent().getClassName());
            PreferenceActivity screen = Robolectric.buildActivity(SwissArmyPreferenceActivity.class, settings)
                    .setup().get();
            assertNotNull(screen.findPreference(keys[pos]));
            // The next applet's key, wrapping from the last to the first, must be missing, so each
            // screen holds only its own preferences.
            assertNull(screen.findPreference(keys[(pos + 1) % 4]));
        }
    }

    @Test
    public void aChangedPreferenceReachesTheApplet()
    {
        ChronoActivity chrono = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        PreferenceActivity screen = Robolectric.buildActivity(SwissArmyPreferenceActivity.class,
                clickMenuItem(chrono, R.id.Settings)).setup().get();
        CheckBoxPreference keepScreenOn = (CheckBoxPreference) screen.findPreference("chrono_keep_screen_on");
        // Checked by default, which is why a running stopwatch holds a wake lock in
        // ChronoActivityTest.
        assertTrue(keepScreenOn.isChecked());
        // The change goes to the default shared preferences, which the applet reads when Start is
        // pressed.
        keepScreenOn.setChecked(false);
        chrono.findViewById(R.id.button_startstop).performClick();
        // No wake lock was created at all.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void aboutOpensAboutActivityAndExitFinishes()
    {
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();
        Intent about = clickMenuItem(compass, R.id.About);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        TextView text = (TextView) ((ViewGroup) Robolectric.buildActivity(AboutActivity.class, about)
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        // The text begins with the app name string.
        assertTrue(text.getText().toString().startsWith("Swiss Army Knifer"));

        // Exit starts nothing, so only the finishing is checked.
        clickMenuItem(compass, R.id.Exit);
        assertTrue(compass.isFinishing());
    }
}
