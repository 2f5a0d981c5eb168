package com.cat.swiss_army_knifer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stopwatch with lap list. While it runs and the activity is stopped, LocalService is bound so
 * that a notification follows it.
 */
public class ChronoActivity extends BaseActivity
{

    @Override
    protected String getAppletName()
    {
        return getString(R.string.appname_chrono);
    }

    @Override
    protected int getIconId()
    {
        return R.drawable.chrono;
    }

    static final String TAG = "SwissArmy|Chrono";

    long startTime;
    long lastLapTime;
    private Handler mHandler;
    boolean running;
    long deltaTime;
    Button startStopButton;
    Button lapResetButton;
    TextView timerDisplay;
    ListView mLapsListView;
    ArrayAdapter<String> mAdapter;
    ArrayList<String> mStrings = new ArrayList<String>();
    int lapCounter;
    /**
     * UTC so that a duration in millis maps to hour, minute and second fields with no zone offset
     * added.
     */
    Calendar mCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    /**
     * Example: 3723456 ms gives "1:02:03:4", or "1:02:03:45" when centsAsLaptime is true.
     */
    public String getTimeString(long deltatime, boolean centsAsLaptime)
    {
        String retval;
        // set time. This is a time difference, which is in millis. However, calendar
        // class requires absolute time
        mCal.setTimeInMillis(deltatime);
        if (centsAsLaptime)
        {
            // show two digits for 1/100 of seconds
            retval = String.format("%01d:%02d:%02d:%02d", mCal.get(Calendar.HOUR),
                    mCal.get(Calendar.MINUTE), mCal.get(Calendar.SECOND),
                    (deltatime / 10) % 100);
        }
        else
        {
            // show one digit for 1/10 of second
            retval = String.format("%01d:%02d:%02d:%01d", mCal.get(Calendar.HOUR),
                    mCal.get(Calendar.MINUTE), mCal.get(Calendar.SECOND),
                    (deltatime / 100) % 10);
        }
        return retval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set after super.onCreate, because the base class resets both ids to 0.
        mPreferencesResource = R.xml.prefs_chrono;
        mMenuResource = R.menu.base_menu;

        // setup chronometer view
        setupView();

        // Needs mAdapter and timerDisplay, so it must follow setupView.
        resetChrono();

        mHandler = new Handler();

        // activity class associated with the bound service
        mClass = ChronoActivity.class;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    public void toStart()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        activityOnTop = true;
        // The runnable stops rescheduling while the activity is not on top, so it is posted again
        // here. The service is no longer needed once the chrono is visible.
        if (running)
        {
            // restart display updates
            mHandler.post(mRunnable);
            // onPause released the wake lock, so take it again if preferences say so
            if (mPrefs.getBoolean("chrono_keep_screen_on", true))
            {
                screenBrightWakeLock(false);
            }
            // chrono is running, remove service
            doUnbindService();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The wake lock is released whenever the activity leaves the foreground.
        screenBrightWakeUnlock();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Clearing activityOnTop makes the runnable stop rescheduling itself until onResume posts
        // it again.
        activityOnTop = false;
        if (running)
        {
            // chrono still running, launch service to follow it
            doBindService();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared before unbinding so that any pending tick does not reschedule.
        running = false;
        doUnbindService();
    }

    @Override
    protected void onMyDialogResponse(int id, boolean confirmed)
    {
        // confirmed means Yes in the "stop chrono before exiting" dialog. Otherwise the task goes
        // to the background with the chrono still running, and onStop then binds the service.
        if (confirmed)
        {
            // stop chrono
            running = false;
            finish();
        }
        else
        {
            // continue in background
            moveTaskToBack(true);
        }
    }

    @Override
    public void onMyBackPressed()
    {
        Log.d(TAG, "onMyBackPressed()");
        if (running)
        {
            // chrono running
            showDialog(DIALOG_CONFIRM_CHRONO);
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void syncWithPreferences(SharedPreferences prefs, String key)
    {
    }

    private void setupView()
    {
        // set view
        setContentView(R.layout.chrono);

        // reset view
        toStart();

        // start/stop button
        startStopButton = (Button) findViewById(R.id.button_startstop);
        startStopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (running)
                {
                    stopChrono();
                }
                else
                {
                    startChrono();
                }
            }
        });

        // lap/reset button
        lapResetButton = (Button) findViewById(R.id.button_lapreset);
        lapResetButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (running)
                {
                    saveLapTime();
                }
                else
                {
                    resetChrono();
                }
            }
        });

        timerDisplay = (TextView) findViewById(R.id.text_timerDisplay);

        mLapsListView = (ListView) findViewById(R.id.lapsListView);
        // by the use of adapter we get scroll bar
        mAdapter = new ArrayAdapter<String>(this,
                R.layout.chrono_list_item, mStrings);
        // setup adapter
        mLapsListView.setAdapter(mAdapter);

    }

    // used by runnable: the display is only updated while the activity is on top
    boolean activityOnTop;

    /**
     * Reschedules itself only while both running and activityOnTop are true; either flag turning
     * false ends the loop.
     */
    private Runnable mRunnable = new Runnable()
    {
        // updates the time display while the chrono is running
        public void run()
        {
            if (running && activityOnTop)
            {
                // calculate difference according to absolute millis
                deltaTime = Calendar.getInstance().getTimeInMillis() - startTime;
                String t = getTimeString(deltaTime, false);
                timerDisplay.setText(t);
                // wait until the next 1/10 second
                long drawDelay = 100L - (deltaTime % 100L) + 1L;
                mHandler.postDelayed(this, drawDelay); // re-execute after specified time
            }
        }
    };

    protected void startChrono()
    {
        // start stopwatch
        running = true;
        // deltaTime 0 or set because chronometer was stopped
        startTime = Calendar.getInstance().getTimeInMillis() - deltaTime;
        // turn the stored lap duration back into an absolute time
        lastLapTime = Calendar.getInstance().getTimeInMillis() - lastLapTime;
        // update text in button
        startStopButton.setText(getString(R.string.chrono_stop));
        lapResetButton.setText(getString(R.string.chrono_lap));
        // enable schedule
        mHandler.postDelayed(mRunnable, 1);

        // enable wake lock, if preferences say so
        if (mPrefs.getBoolean("chrono_keep_screen_on", true))
        {
            screenBrightWakeLock(false);
        }
    }

    /**
     * Display shows "0:00:00:0". A following startChrono starts both the total and the lap from
     * zero.
     */
    protected void resetChrono()
    {
        // clear array list
        mStrings.clear();
        mAdapter.notifyDataSetChanged();
        // clear times
        lastLapTime = 0;
        deltaTime = 0;
        startTime = 0;
        lapCounter = 0;
        timerDisplay.setText(getTimeString(deltaTime, false));
    }

    /**
     * Must only run while running. It turns deltaTime and lastLapTime into durations, which
     * startChrono turns back into absolute times.
     */
    protected void stopChrono()
    {
        // stop stopwatch
        running = false;
        // remove schedule
        mHandler.removeCallbacks(mRunnable);
        // update text in button
        startStopButton.setText(getString(R.string.timer_start));
        lapResetButton.setText(getString(R.string.chrono_reset));
        // set deltatime. We want to enable using startChrono after stop
        deltaTime = Calendar.getInstance().getTimeInMillis() - startTime;
        // update differences...
        lastLapTime = Calendar.getInstance().getTimeInMillis() - lastLapTime;
        // stop supervising service, as chrono is no more running
        doUnbindService();
    }

    /**
     * Lap duration and total time are shown with hundredths. lastLapTime is updated only after
     * both values have been formatted.
     */
    protected void saveLapTime()
    {
        // get time at this moment
        long actTime = (Calendar.getInstance().getTimeInMillis());
        // update counter
        lapCounter++;
        deltaTime = (actTime - startTime);
        // update display

        String t = String.format("%s %2d: %s - %s", getString(R.string.lap),
                lapCounter, getTimeString(actTime - lastLapTime, true),
                getTimeString(deltaTime, true));
        // Inserted at index 0, so the newest lap is listed first.
        mStrings.add(0, t);
        // make sure adapter knows that data changed
        mAdapter.notifyDataSetChanged();
        lastLapTime = actTime;
    }

    // ================= service handling ================================
    @Override
    public void myOnServiceConnected(ComponentName className, IBinder service)
    {
        // mBoundService is non-null here, because the base class assigns it before calling this
        // hook.
        mBoundService.showNotification(getString(R.string.appname_chrono), getString(R.string.switch_to_application), R.drawable.chrono, ChronoActivity.class);
    }

    @Override
    public void myOnServiceDisconnected(ComponentName className)
    {
    }

    // ================= service handling, end ============================

}
