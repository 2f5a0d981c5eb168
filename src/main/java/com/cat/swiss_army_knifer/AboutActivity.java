/*
 * Builds the about screen in code rather than from a layout: one TextView, padded 20 px on every
 * side, holding the app name, a blank line and the about text.
 */
package com.cat.swiss_army_knifer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and what it is.
 */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(20, 20, 20, 20);
        text.setText(getString(R.string.app_name) + "\n\n" + getString(R.string.about_text));
        setContentView(text);
    }
}
