/*
 * One activity serves the settings of every applet: each applet's Settings menu item starts it
 * with the id of its own preference screen, as MenuTest checks.
 */
package com.cat.swiss_army_knifer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the preference screen whose xml id arrives in the int extra "resource"; 0 shows nothing.
 * Changes go to the default shared preferences, which the applets read.
 */
public class SwissArmyPreferenceActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        int resource = getIntent().getIntExtra("resource", 0);
        if (resource != 0)
        {
            addPreferencesFromResource(resource);
        }
    }
}
