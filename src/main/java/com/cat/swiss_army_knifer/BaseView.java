/*
 * Keeps the metrics it is given and copies their width once, at construction, so mWidth keeps that
 * value even if the display later changes size.
 */
package com.cat.swiss_army_knifer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A view that knows the display metrics it was made for: mMetrics, and the display width in
 * pixels as mWidth.
 */
public class BaseView extends View
{
    protected DisplayMetrics mMetrics;
    protected int mWidth;

    public BaseView(Context context, DisplayMetrics metrics)
    {
        super(context);
        mMetrics = metrics;
        mWidth = metrics.widthPixels;
    }
}
