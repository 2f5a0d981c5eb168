/*
 * Checks that the launcher grid shows the four applets in the order of MainActivity.APPLETS and
 * that tapping each item opens its activity. The grid is the first child of the content view, and
 * its items follow the array order.
 */
package com.cat.swiss_army_knifer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
    @Test
    public void tapOnEachItemOpensItsApplet()
    {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup grid = (ViewGroup) main.findViewById(android.R.id.content);
        grid = (ViewGroup) grid.getChildAt(0);
        String[] names = { "Stopwatch", "Timer", "Compass", "Flashlight" };
        for (int pos = 0; pos < 4; pos++)
        {
            IconTextItem item = (IconTextItem) grid.getChildAt(pos);
            TextView name = (TextView) item.findViewById(R.id.textView1);
            assertEquals(names[pos], name.getText().toString());
            // the icon and the name both open the applet
            item.findViewById(pos % 2 == 0 ? R.id.imageView1 : R.id.textView1).performClick();
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the intent its own tap started.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.APPLETS[pos].getName(), started.getComponent().getClassName());
        }
    }
}
