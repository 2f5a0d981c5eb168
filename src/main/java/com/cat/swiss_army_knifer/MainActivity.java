/*
 * Builds the launcher grid in code and starts an applet for a tapped index. APPLETS, ICONS and
 * NAMES are parallel arrays read by the same index, so an applet is added by appending to all
 * three in the same position. The loop runs over APPLETS.length, so the other two arrays must be
 * at least as long. Each item is given its index, and handleIconPress maps that index back to its
 * activity.
 */
package com.cat.swiss_army_knifer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridLayout;

/**
 * Launcher: shows the four applets as IconTextItems, two to a row; handleIconPress opens the
 * applet at the tapped position.
 */
public class MainActivity extends Activity
{
    static final Class<?>[] APPLETS = { ChronoActivity.class, TimerActivity.class,
            CompassActivity.class, FlashlightActivity.class };
    static final int[] ICONS = { R.drawable.chrono, R.drawable.timer, R.drawable.compass,
            R.drawable.flashlight };
    static final int[] NAMES = { R.string.appname_chrono, R.string.appname_timer,
            R.string.appname_compass, R.string.appname_flashlight };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        GridLayout grid = new GridLayout(this);
        // With two columns, indexes 0 and 1 fill the first row and 2 and 3 the second.
        grid.setColumnCount(2);
        for (int pos = 0; pos < APPLETS.length; pos++)
        {
            IconTextItem item = new IconTextItem(this, null,
                    getResources().getDrawable(ICONS[pos]), getString(NAMES[pos]), pos);
            item.setPadding(40, 40, 40, 40);
            grid.addView(item);
        }
        setContentView(grid);
    }

    public void handleIconPress(int pos)
    {
        // An index outside APPLETS throws ArrayIndexOutOfBoundsException.
        startActivity(new Intent(this, APPLETS[pos]));
    }
}
