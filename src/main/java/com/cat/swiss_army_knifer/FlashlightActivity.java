/*
 * Turns the device into a flashlight: a full-screen view painted in a grey level that the user
 * sets by dragging, plus the camera torch switched on through CameraHelper. onResume applies the
 * preferences: it holds the screen-bright wake lock when screen light is on, and it either turns
 * the torch on or releases the camera. onPause drops the lock and releases the camera.
 * CameraHelper finds the flash call and the torch constants by reflection and keeps the camera and
 * its parameters between calls.
 */
package com.cat.swiss_army_knifer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FlashlightActivity extends BaseActivity {

	CameraHelper cam;
	/**
	 * Passed to screenBrightWakeLock; it is set only in syncWithPreferences and stays false until
	 * that runs.
	 */
	private boolean mSetMaxScreenBright;
	
	@Override protected String getAppletName() {
		return getString( R.string.appname_flashlight );
	}
	
	@Override protected int getIconId() {
		return R.drawable.flashlight;
	}

    static final String TAG = "SwissArmy|Flashlight";
    
	/** Called when the activity is first created. */
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mPreferencesResource = R.xml.prefs_flashlight;
		mMenuResource = R.menu.base_menu;

		// The helper opens the camera at once, so the camera is held from creation.
		cam = new CameraHelper();
		
        setContentView(new FlashlightView(this));

        toStart();
	}

	public class FlashlightView extends View {

    	private float mX, mY;
        private static final float TOUCH_TOLERANCE = 4;
    	
        public FlashlightView(Context c) {
            super(c);
            
        }

        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        @Override protected void onDraw(Canvas canvas) {
        	Log.d( TAG, "onDraw");
        	// The preference is read on every draw; with screen light off, the view stays black.
        	boolean useScreenLight = mPrefs.getBoolean( "flashlight_use_screen_light", true );
        	if( useScreenLight ) {
	            // color holds 0 to 255, so the fill is a grey between black and white.
	            int c = (int) color;
	            canvas.drawARGB(0xff, c, c, c);
        	} else {
	            canvas.drawARGB(0xff, 0, 0, 0);
        	}
        }
        
        private void touch_start(float x, float y) {
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dy = Math.abs(y - mY);
            // Vertical moves under 4 px are ignored, and the position advances only with a counted
            // move, so a slow drag still adds up.
            if (dy >= TOUCH_TOLERANCE) {
            	dy = y - mY;
            	// Moving up lowers y and raises the level: a 40 px upward move at density 160 adds
            	// 40/160*128 = 32. The clamp keeps the value within 0..255.
            	color -= dy / density * 128;
            	if( color < 0 ) color = 0;
            	else if( color > 255 ) color = 255;
                invalidate();
                mX = x;
                mY = y;
            }
        }
        private void touch_up() {
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                	touch_move(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    break;
            }
            // Returning true for every action keeps the move events coming after the down event.
            return true;
        }
    }
    
    /**
     * Reference screen density in dpi.
     */
    private int density = DisplayMetrics.DENSITY_DEFAULT;
    
    /**
     * Screen grey level, starting at full white; touch_move changes it.
     */
    private double color = 0xff;
    

    @Override protected void onResume() {
    	super.onResume();

        boolean useScreenLight = mPrefs.getBoolean( "flashlight_use_screen_light", true );
        if( useScreenLight )
        	screenBrightWakeLock( mSetMaxScreenBright );
        

        boolean useCameraFlash = mPrefs.getBoolean( "flashlight_enable_camera_flash", true );
        // Camera use follows the preference at each resume: when it is on, the torch is turned on,
        // and when it is off, the camera is released.
        if( useCameraFlash )
        	cam.setCameraFlash(true);
        else // In case the user disabled it during an active session
        	cam.release();
        
    }


	@Override protected void onPause() {
		super.onPause();
		screenBrightWakeUnlock();
		
		// Releasing here turns the torch off and lets other apps open the camera while this one is
		// in the background.
		cam.release();
	}
	
	@Override protected void onStart()
	{
		super.onStart();
	}
	
	@Override protected void onStop() {
		super.onStop();
	}


	/**
	 * Wraps the camera for torch control. mFlashAvailable becomes true only after the camera
	 * opened and the reflective lookup of setFlashMode and both flash mode constants succeeded.
	 */
	public class CameraHelper {
    	
        protected Method mSetFlashMode;
        Camera.Parameters mCameraParameters;
        
        Camera  mCamera = null;
        protected String mFlashModeTorch = new String();
        protected String mFlashModeOff = new String();
        
        boolean mFlashAvailable;
        
        CameraHelper() {
        	openCamera();
        }
        
        protected void openCamera()
        {
	        // Another app may hold the camera: open then throws, and the torch stays off.
	        try {
	            mCamera = Camera.open();
	        } catch (RuntimeException e) {
	            return;
	        }
	        // The parameters are fetched once per open and reused by setCameraFlash, which changes
	        // them and writes them back.
	        mCameraParameters = mCamera.getParameters();
	        try {
	            
	            // Have the API to set flash only if the methods are present
	            Class[] setFlashModeParamType  = new Class[1];
	            setFlashModeParamType[0] = String.class; // It's an enum so it's actually a string
	            
	            Class cameraParClass = mCameraParameters.getClass();
	            mSetFlashMode = cameraParClass.getMethod("setFlashMode", setFlashModeParamType);   
	            
	        	Field fieldTorch = cameraParClass.getField("FLASH_MODE_TORCH");
	        	// The constants are static, so Field.get ignores its argument and returns the
	        	// class value.
	        	mFlashModeTorch = (String) fieldTorch.get(mFlashModeTorch);
	        	
	        	Field fieldOff   = cameraParClass.getField("FLASH_MODE_OFF");
	        	mFlashModeOff   = (String) fieldOff.get(mFlashModeOff);
	        	
	            Log.d( TAG, "mFlashModeTorch: (" + mFlashModeTorch + ") mFlashModeOff: (" + mFlashModeOff + ")" );
	            mFlashAvailable = true;
	        } catch (Exception e) {
	        	// On any lookup failure, the camera is released and the flash is marked
	        	// unavailable, so later setCameraFlash calls do nothing.
	        	mCamera.release();
	        	mCamera = null;
	            mSetFlashMode = null;
	            mFlashAvailable = false;
	        }
        }
        
        public void release()
        {
        	if( mCamera != null ) {
	        	// The torch is switched off before the camera is released.
	        	setCameraFlash( false );
	        	mCamera.release();
	        	mCamera = null;
        	}
        }
        
        /**
         * Does nothing while mFlashAvailable is false. Otherwise it reopens the camera if it was
         * released, sets torch or off mode on the cached parameters and applies them, ignoring any
         * exception.
         */
        public void setCameraFlash(boolean on) {
        	
        	if(mFlashAvailable) {
	        	
        		if(mCamera == null) {
		        	// When deactivating the flash we release the camera so other apps may use it.
	        		openCamera();
        		}
        		
        		Object[] args = new Object[1];
	        	if(on) args[0] = mFlashModeTorch; else args[0] = mFlashModeOff;
	        	
	            try {
					mSetFlashMode.invoke(mCameraParameters, args);
					mCamera.setParameters(mCameraParameters);
				} catch (Exception e1) {
				}
        	}
        }
	} 

	@Override protected void syncWithPreferences(SharedPreferences sharedPreferences, String key) {
		mSetMaxScreenBright = sharedPreferences.getBoolean( "flashlight_set_max_bright", true );
	}

	public void toStart() {
	
		
	}
}
