package com.cat.swiss_army_knifer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.Random;

/**
 * Base for the applet activities. Subclasses assign mMenuResource and mPreferencesResource after
 * super.onCreate, and receive preference changes through syncWithPreferences.
 */
abstract class BaseActivity extends Activity
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    static final String TAG = "SwissArmy|BaseActivity";
    // dialogs
    static final int DIALOG_CONFIRM_CHRONO=1;
    static final int DIALOG_CONFIRM_TIMER=2;
    static final int DIALOG_OK_TIMER=3;
    static final int DIALOG_CONFIRM_CALIBRATE_LEVEL=4;

    // window focus
    protected boolean mHasFocus;
    // Variable to store a reference to shared preferences
    protected SharedPreferences mPrefs;
    // IDs of menu in xml, set these from derived classes
    protected int  mPreferencesResource;
    protected int mMenuResource;
    // number generator, can be used for tests on emulator
    protected Random mRandom;
    // emulation mode: true when running from emulator
    protected boolean mEmulationMode = false;
    /**
     * Created on first use by screenBrightWakeLock. mWakeLockLocked records whether it is held, so
     * acquire and release stay paired one to one.
     */
    protected PowerManager.WakeLock mWakeLock;
    protected boolean mWakeLockLocked = false;
    // data stored when binding to the service
    private String mTitle;
    /**
     * These three are set only by the four-argument doBindService; the no-argument overload leaves
     * them unchanged.
     */
    String mText;
    int mDrawable;
    Class<?> mClass;
    
    protected LocalService mBoundService;
    protected boolean mIsBound;
    //----------------------------------------------------------------------------------------
    // Service connection, bound services
    private ServiceConnection mConnection = new ServiceConnection() {
        // mBoundService is assigned before the hook runs, so an override of myOnServiceConnected
        // can use it.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. The service runs in our own process,
            // so its IBinder is cast to a concrete class and accessed directly.
            mBoundService = ((LocalService.LocalBinder)service).getService();
            myOnServiceConnected(className, service);
        }
    
        // mBoundService is cleared before the hook, so an override of myOnServiceDisconnected sees
        // no service.
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            mBoundService = null;
            myOnServiceDisconnected(className);
            
        }
    };

    
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // determine whether running from emulator or from real phone
        if (Build.PRODUCT.equals("sdk") || Build.MODEL.equals("sdk") )
        {
            // emulator
            mEmulationMode = true;
            mRandom = new Random();
        }
        // get default preferences
        mPrefs =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        
        // set default id's for menu and preferences
        mPreferencesResource=0;
        mMenuResource=0;
        
        // initialize connection with service
        mBoundService = null;
        mIsBound = false;
        // The null key marks the initial full sync. It runs before the subclass onCreate body, so
        // subclass fields assigned there are not yet set.
        syncWithPreferences(mPrefs, null);
    }
    

    abstract protected String getAppletName();
    abstract protected int getIconId();
    
    /**
     * Hook with an empty default. key is null for the initial call from onCreate, otherwise it
     * names the changed preference.
     */
    protected void syncWithPreferences(SharedPreferences prefs, String key)
    {
    }
    
    protected void onStart()
    {
        Log.d(TAG,"onStart");
        super.onStart(); 
        
    }
    protected void onResume()
    {
        Log.d(TAG,"onResume");
        super.onResume(); 
    }
    protected void onPause()
    {
        Log.d(TAG,"onPause");
        super.onPause(); 
    }
    protected void onStop()
    {
        Log.d(TAG,"onStop");
        super.onStop(); 
    }
    protected void onDestroy()
    {
        Log.d(TAG,"onDestroy");
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy(); 
    }
    
    // ----------------------------------------------------------------------------------
    // menu and preferences
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // A zero resource returns false, so no options menu is shown at all.
        boolean result;
 
        // check whether any menu has been assigned
        if (mMenuResource == 0)
        {
            // no menu has been defined
            result = false;
        }
        else
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(mMenuResource, menu);
            result = true;
        }
 
        return result;
    }
    
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        Intent myi;
        
        switch (item.getItemId())
        {
        case R.id.Settings:
            // Settings, launch the settings activity
            myi = new Intent(this, SwissArmyPreferenceActivity.class);
            // The preference activity gets the resource id under the "resource" extra. It is 0
            // when the subclass set none.
            myi.putExtra("resource", mPreferencesResource);
            startActivityForResult(myi, 1);
            result = true;
            break;
 
        case R.id.About:
            myi = new Intent(this, AboutActivity.class);
            startActivity(myi);
            result = true;
            break;
 
        case R.id.Exit:
            finish();
            result = true;
            break;
 
        default:
            result = super.onOptionsItemSelected(item);
        }
        return (result);
    }
    
    // OnSharedPreferenceChangeListener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        syncWithPreferences(prefs, key);
    }
    
    // ----------------------------------------------------------------------------------
    // keys

    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {  
        // route the back key to onMyBackPressed(); other keys are not handled
        boolean handled = false;
        // The back key is consumed and routed to onMyBackPressed. Other keys return false without
        // calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            onMyBackPressed();
            handled = true;
        }
        return handled;  
            
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // called when activity already running
        super.onNewIntent(intent);
        Log.d(TAG,"onNewIntent()");
    }

    /**
     * By default back just finishes. Subclasses override this to ask for confirmation first.
     */
    public void onMyBackPressed()
    {
        finish();
    }
    protected void onMyDialogResponse(int id, boolean confirmed)
    {
        // override this, to get the async response from dialogs
    }
    // ----------------------------------------------------------------------------------
    // dialog
    @Override
    protected Dialog onCreateDialog(final int diagId)
    {
        // Each case only sets the message, the optional title and which buttons appear. Yes and OK
        // are both positive buttons, and No and Cancel are both negative buttons, so a case must
        // enable at most one of each pair.
        String  dialog_message = null;
        String  dialog_title = null;
        boolean dialog_cancel = false;
        boolean dialog_ok = false;
        boolean dialog_yes = false;
        boolean dialog_no = false;
        
        Dialog dialog;

        switch (diagId)
        {
        case DIALOG_CONFIRM_CHRONO:
            dialog_message =getString(R.string.stop_chrono_before_exiting);
            dialog_yes = dialog_no = true;
            break;
        case DIALOG_CONFIRM_TIMER:
            dialog_message =getString(R.string.stop_timer_before_exiting);
            dialog_yes = dialog_no = true;
            break;
        case DIALOG_OK_TIMER:
            dialog_message =getString(R.string.timer_expired);
            dialog_ok = true;
            break;
        case DIALOG_CONFIRM_CALIBRATE_LEVEL:
            dialog_message = getString(R.string.put_your_mobile_on_horizontal_surface);
            dialog_title = getString(R.string.calibration);
            dialog_ok = dialog_cancel = true;
            break;
        default:
            Log.e(TAG,"onCreateDialog: unknown id: "+diagId);
            // An unknown id yields no dialog.
            return null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (dialog_title != null)
        {
            builder.setTitle(dialog_title);
        }
        else
        {
            // Without an explicit title, the dialog uses the applet name.
            builder.setTitle(this.getAppletName());
        }
        builder.setIcon(getIconId());
        builder.setMessage(dialog_message);
        // Not cancelable, so the back key cannot dismiss it. Every close goes through a button and
        // therefore reaches onMyDialogResponse.
        builder.setCancelable(false);
        if (dialog_yes)
        {
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            onMyDialogResponse(diagId,true);
                        }
                    });
        }
        if (dialog_no)
        {
            builder.setNegativeButton("No",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            onMyDialogResponse(diagId, false);
                        }
                    });
        }
        if (dialog_ok)
        {
            builder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            onMyDialogResponse(diagId,true);
                        }
                    });
        }
        if (dialog_cancel)
        {
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                            onMyDialogResponse(diagId,false);
                        }
                    });
        }
        dialog = builder.create();
        return dialog;
    }
    
    // -------------------------------------------------------------------------------

    // this method checks, whether application has got focus
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // update private field, that tells application has got
        // focus (or not)
        mHasFocus = hasFocus;
    }
    
    // logs the display density
    void logDisplayDensity()
    {
        // Only logs densityDpi; nothing is returned or stored.
        DisplayMetrics outMetrics = new DisplayMetrics ();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        Log.d(TAG,"densityDpi: "+outMetrics.densityDpi);
    }
    
    // ---------------------------------------------------------------------------------------------
    // override these methods in classes that need to refer to a bound service connection
    public void myOnServiceConnected(ComponentName className, IBinder service) {};        
    public void myOnServiceDisconnected(ComponentName className) {};
    
    /**
     * Binds LocalService with BIND_AUTO_CREATE, so the service is created if needed. mIsBound
     * records that bindService was called, so doUnbindService unbinds only once.
     */
    void doBindService(String title, String text, int iconId, Class<?> cls) {
        // Establish a connection with the service.  We use an explicit
        // class name because we want a specific service implementation that
        // we know will be running in our own process.
        Log.d(TAG,"doBindService");
        mTitle = title;
        mText = text;
        mDrawable = iconId;
        mClass = cls;
        Intent myintent = new Intent(this,LocalService.class);
        bindService(myintent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    void doBindService()
    {
        Log.d(TAG,"doBindService");
        Intent myintent = new Intent(this,LocalService.class);
        bindService(myintent, mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }
    
    void doUnbindService()
    {
        // unbindService throws IllegalArgumentException for a connection that is not registered,
        // so it is only called while mIsBound is set.
        if (mIsBound)
        {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    /**
     * Values from 0 to 1 override the window brightness; a negative value returns control to the
     * system setting.
     */
    protected void setBrightness(float brightness)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }
    /**
     * Acquires only when not already held, so repeated calls never stack acquisitions. maxBright
     * is applied only at the moment of acquiring.
     */
    protected void screenBrightWakeLock(boolean maxBright)
    {
        if (mWakeLock == null)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Keeps the screen bright, turns it on when acquired, and keeps it on briefly after
            // release.
            mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "swissarmyknife");
        }
        if (mWakeLockLocked == false) 
        {
            Log.d(TAG, "wakeLock");
            mWakeLock.acquire();
            mWakeLockLocked = true;
            if (maxBright == true)
            {
                setBrightness(1.0f);
            }
        }
    }
    /**
     * Releases only a held lock. Brightness is then handed back to the system with -1, whether or
     * not maxBright was used.
     */
    protected void screenBrightWakeUnlock()
    {
        if ( (mWakeLockLocked == true) && (mWakeLock != null) )
        {
            Log.d(TAG, "wakeUnlock");
            mWakeLock.release();
            mWakeLockLocked = false;
            setBrightness(-1.0f);
        }
    }
}
