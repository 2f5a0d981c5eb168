/*
 * Stores the three fields as given, with no range check or carrying. setTicks splits a count of
 * seconds: 3725 gives 1 h, then 3725 / 60 = 62 and 62 % 60 = 2 min, then 5 s, shown as "01:02:05".
 */
package com.cat.swiss_army_knifer;

/**
 * A time of hours, minutes and seconds, shown as "HH:MM:SS"; hours take more digits above 99.
 * set(String) reads back what getStr() gave.
 */
public class TimeDigits
{
    private int mHours, mMinutes, mSeconds;

    public void set(int hours, int minutes, int seconds)
    {
        mHours = hours;
        mMinutes = minutes;
        mSeconds = seconds;
    }

    public void set(String str)
    {
        // Needs at least three colon-separated integers. Fewer parts throw
        // ArrayIndexOutOfBoundsException; a part that is not a number throws
        // NumberFormatException.
        String[] parts = str.split(":");
        set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    /** Sets the time from a count of seconds. */
    public void setTicks(int ticks)
    {
        set(ticks / 3600, ticks / 60 % 60, ticks % 60);
    }

    public void reset()
    {
        setTicks(0);
    }

    public int getHours()
    {
        return mHours;
    }

    public int getMinutes()
    {
        return mMinutes;
    }

    public int getSeconds()
    {
        return mSeconds;
    }

    public String getStr()
    {
        return String.format("%02d:%02d:%02d", mHours, mMinutes, mSeconds);
    }
}
