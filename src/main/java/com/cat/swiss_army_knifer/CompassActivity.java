/*
 * Shows a compass dial that turns with the device heading from the orientation sensor, or with a
 * simulated heading in emulation mode when no such sensor exists. Each raw reading goes through
 * computeNewValue, which blends it with recent readings kept in a ring buffer. The result goes
 * into mCompassDegrees, and then the custom view is invalidated. Once readings pause for 50 ms,
 * syncTask keeps feeding the latest raw reading back in every 25 ms, so the displayed angle
 * settles on it. onResume clears the buffer and registers the listener, and onStop unregisters it
 * and removes the posted tasks.
 */
package com.cat.swiss_army_knifer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;
import java.util.TimerTask;

public class CompassActivity extends BaseActivity implements SensorEventListener {

    private Handler mHandler;
	private SensorManager mSensorManager;
	private CompassView mCompassView;

	/**
	 * Smoothed heading in degrees that onDraw reads; it is not wrapped, so near north it can dip
	 * slightly below 0 or rise above 360.
	 */
	private float mCompassDegrees = 0;
	/**
	 * Simulated raw heading, stepped by simulSensorEventTask.
	 */
	private float mDebugLastValue = 0;
	
	@Override protected String getAppletName() {
		return getString( R.string.appname_compass );
	}
	@Override protected int getIconId() {
		return R.drawable.compass;
	}
	
	static final String TAG = "SwissArmy|Compass";
	
	/** Called when the activity is first created. */
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mPreferencesResource = R.xml.prefs_compass;
		mMenuResource = R.menu.base_menu;
		
		mHandler = new Handler();
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// The metrics go to the view, whose text sizes scale with their density.
		DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(m);
		
		mCompassView = new CompassView(this, m);
		setContentView(mCompassView);
		toStart();
	}

	@Override protected void onResume() {
		super.onResume();
		// Emptying the smoothing buffer makes the first reading after a resume seed it unchanged,
		// and an mIndex of -1 keeps syncTask idle until that reading arrives.
		mIndex = -1;
		mNumElements = 0;
		if( mPrefs.getBoolean( "compass_keep_screen_on", false ) ) {
			screenBrightWakeLock(false);
		}
		

		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

		if(sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST, null);
		} else if(mEmulationMode) {
			// Without an orientation sensor, emulation mode drives the dial from
			// simulSensorEventTask, which reposts itself every 20 ms.
			mHandler.postDelayed(simulSensorEventTask, 150);
		}
		
	}

	@Override protected void onPause()
	{
		super.onPause();
		screenBrightWakeUnlock();
	}
	
	@Override protected void onStop() {
		super.onStop();

		if(mEmulationMode)
			mHandler.removeCallbacks(simulSensorEventTask);
		
		mSensorManager.unregisterListener(this);
		// syncTask reposts itself on every run, so it must be removed here or it keeps running
		// after the activity stops.
		mHandler.removeCallbacks(syncTask);
	}


	public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

	public void onSensorChanged(SensorEvent event) {
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				mCompassDegrees = computeNewValue(event.values[0]);
				mCompassView.postInvalidate();
				// Pushing syncTask back on every event means it only starts once 50 ms pass
				// without a reading, after which it repeats every 25 ms.
				mHandler.removeCallbacks(syncTask);
				mHandler.postDelayed(syncTask, 50);
            }
        }
    }

	@Override protected void syncWithPreferences(SharedPreferences sharedPreferences, String key) {
	}
	
	/**
	 * Draws a fixed outer scale with degree numbers, an inner scale turned by -mCompassDegrees
	 * with a longer north tick, a shaded wedge from the top to that tick, and the numeric heading
	 * below the dial.
	 */
	public class CompassView extends BaseView {
		Rect mBounds = new Rect();
		private Paint mPaint = new Paint();
		private float mX;
		float mRadius;
		/**
		 * Inner scale radius, smaller than mRadius so the turning ring sits inside the fixed one.
		 */
		float mRadius2;
		/**
		 * Split on commas; the code reads indexes up to 7, so the string needs at least eight
		 * entries.
		 */
		String cardPoints[] = getString( R.string.cardinal_points ).split(",");
		
		public CompassView(Context c, DisplayMetrics metrics) {
			super(c, metrics);
		}

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xff202020);
            mPaint.reset();
            mPaint.setColor(0xffffffff);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(2.0f);
            mPaint.setAntiAlias(true);
            // Moves the origin to the dial centre, half the width across and 30 px lower than that
            // down, so all later coordinates are relative to it.
            canvas.translate(mX, mX + 30.0f);
            canvas.drawArc(new RectF(-mRadius, -mRadius, mRadius, mRadius),  0, 360, false, mPaint);
            // After this turn, angle 0 points to the top of the screen rather than to the right.
            canvas.rotate(-90f);

    		mPaint.setStyle(Paint.Style.FILL);
    		mPaint.setARGB(100, 0xff, 0xff, 0xC8);
    		// The wedge runs from the top to the inner north tick along the shorter side: a
    		// heading of 90 sweeps 90 degrees counterclockwise, and 270 sweeps 90 degrees
    		// clockwise.
    		if( mCompassDegrees < 180 )
    			canvas.drawArc(new RectF(-mRadius, -mRadius, mRadius, mRadius),  0, -mCompassDegrees, true, mPaint);
    		else
    			canvas.drawArc(new RectF(-mRadius, -mRadius, mRadius, mRadius),  0, 360 - mCompassDegrees, true, mPaint);

    		mPaint.setStyle(Paint.Style.STROKE);
    		mPaint.setColor(0xffffffff);
    		// 36 ticks 10 degrees apart, every third one longer; the 36 turns add up to 360, so
    		// the canvas ends where it began.
    		for (int i = 0; i < 36; ++i) {
    			if ( i % 3 == 0 ) {
    				canvas.drawLine(mRadius + 3, 0, mRadius + 10, 0, mPaint);
    	        } else {
    	    		canvas.drawLine(mRadius + 3, 0, mRadius + 6, 0, mPaint);
    	        }
    	        canvas.rotate(10);
    		}
            
    		canvas.rotate(90f);
            mPaint.setStrokeWidth(1);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(15 * mMetrics.density);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTypeface(Typeface.DEFAULT_BOLD);
            // Labels 0 to 330 go clockwise from the top, because each is drawn straight above the
            // centre and the canvas then turns 30 degrees.
            for(int i = 0; i < 12; ++i)
            {
            	canvas.drawText(i * 30 + "", 0, -(mRadius + 15), mPaint);
            	canvas.rotate(30);
            }
            
            canvas.rotate(-90f);
            canvas.rotate(-mCompassDegrees);
            
            for (int i = 0; i < 36; ++i) {
            	mPaint.setStrokeWidth(2);
            	
            	// Index 0 gets an extra 15 px line on top of its major tick, marking north.
            	if (i == 0) // North position
    				canvas.drawLine(mRadius2, 0, mRadius2 + 15, 0, mPaint);
            	
            	if (i % 3 == 0) { // Major ticks every 30 degrees
    				canvas.drawLine(mRadius2, 0, mRadius2 + 8, 0, mPaint);
    	        } else {
    	        	mPaint.setStrokeWidth(1);
    	    		canvas.drawLine(mRadius2, 0, mRadius2 + 4, 0, mPaint);
    	        }
    	        canvas.rotate(10);
    		}
            
            canvas.rotate(90f);
    		mPaint.setStyle(Paint.Style.FILL);
    		mPaint.setTextSize(30 * mMetrics.density);
    		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    		// North label in red
    		mPaint.setARGB(0xff, 220, 0, 0);

    		// Each label is drawn above the centre and the canvas then turns -90, so the four
    		// labels go counterclockwise from north using entries 0, 6, 4 and 2.
    		canvas.drawText(cardPoints[0],  
    				0, -(mRadius2 - 40), mPaint);
    		canvas.rotate(-90f);
    		mPaint.setColor(0xffffffff);
    		canvas.drawText(cardPoints[6], 0, -(mRadius2 - 40), mPaint); //"O"
    		canvas.rotate(-90f);
    		canvas.drawText(cardPoints[4], 0, -(mRadius2 - 40), mPaint); // "S"
    		canvas.rotate(-90f);
    		canvas.drawText(cardPoints[2], 0, -(mRadius2 - 40), mPaint); // "E"
    		canvas.rotate(-90f);
    		// The four -90 turns and this one cancel the earlier -90, -mCompassDegrees and
    		// full-circle turns, so the readout below is drawn unturned.
    		canvas.rotate(mCompassDegrees);
    		
    		mPaint.setTextSize(25 * mMetrics.density);
    		mPaint.setStyle(Paint.Style.FILL);
    		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    		
            //  Update the printed angle at most every 200 ms.
            mPaint.setTextAlign(Paint.Align.LEFT);
            Calendar cal = Calendar.getInstance();
            long actTime = cal.getTimeInMillis();
            if( actTime - mLastTime > 200 ) {
            	// Rounding first and then taking % 360 turns 359.6 into 0 rather than 360.
            	mLastValuePrinted = Math.round(mCompassDegrees) % 360;
            	mLastTime = actTime;
            }
            
            // Adding 22.5 and dividing by 45 picks one of eight 45-degree sectors centred on each
            // point: 100 gives 122.5/45, so index 2, and 350 gives 12.5/45, so index 0.
            int p = (int) (((mLastValuePrinted + 22.5f) % 360) / 45);
            String s = "" + mLastValuePrinted + "\u00B0" + " " + cardPoints[p];
    		canvas.drawText(s, -50, mRadius + 75 * mMetrics.density, mPaint);
        }

		/**
		 * Time and value of the last printed angle, kept between draws for the throttle.
		 */
		long mLastTime = 0;
		int  mLastValuePrinted;
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mX = w * 0.5f;
            // Both radii are fractions of half of mWidth (75% and 65%), while the centre mX comes
            // from the new w.
            mRadius = mWidth * .75f / 2;
            mRadius2 = mWidth * .65f / 2;
        }
    }
	
	/**
	 * Fake heading source for emulation mode: each run lowers mDebugLastValue by one degree,
	 * smooths it like a sensor reading and reposts itself after 20 ms, so the dial turns steadily.
	 */
	TimerTask simulSensorEventTask = new TimerTask() {
		
		boolean left = true, bigStep = false;
		
		public void run() {
			Log.d( TAG, "simulSensorEventTask()" );
			
			int maxStep = 6;
			
			if( mRandom.nextFloat() < .3 ) {
				left = !left;
			}
			if( bigStep ) {
				if( mRandom.nextFloat() < .3 )
					bigStep = false;
			} else if( mRandom.nextFloat() < .1 )
				bigStep = true ;
			
			maxStep = bigStep ? 60 : 6;
			
			float mul = left ? -1 : 1;
			
			float step = mul * mRandom.nextFloat() * maxStep;
			
			mDebugLastValue--;
			
			// Wrapping keeps the value in getDist's range: -1 becomes 359.
			if (mDebugLastValue > 360) mDebugLastValue -= 360;
			else if (mDebugLastValue < 0) mDebugLastValue += 360;

			mCompassDegrees = computeNewValue(mDebugLastValue);
			mCompassView.postInvalidate();
			mHandler.postDelayed(this, 20);
    	}	  
	};
	
	/**
	 * Shortest angle between two headings in degrees: 350 and 10 differ by 340, so the result is
	 * 20. Inputs within 0 to 360 give a result from 0 to 180.
	 */
	static float getDist(float a1, float a2) {
		float dist = Math.abs( a1 - a2 );
		if( dist > 180 ) {
			dist = 360 - dist;
		}
		return dist;
	}
	
	/**
	 * Ring buffer of up to ten raw readings; mIndex is the slot of the newest one, and
	 * mNumElements is how many slots hold data.
	 */
	private final int mMaxNumElements = 10;
	private int mNumElements = 0;
	float[] mList = new float[mMaxNumElements]; 
	int mIndex = -1;
	/**
	 * Blends newValue with the stored readings less than 40 degrees from it into a weighted mean,
	 * then stores newValue. With nOK as one plus the number of close readings, newValue weighs nOK
	 * and the close readings, met in buffer order from mIndex, weigh nOK-1 down to 1, all over d =
	 * nOK(nOK+1)/2. Example: new 10 with close readings 350 then 20 gives nOK 3, d 6 and offsets
	 * -20 and 10, so the result is 10 + (2*-20 + 1*10)/6 = 5.
	 */
	private float computeNewValue( float newValue ) {
		if( mNumElements == 0 ) { // First value
			mList [ 0 ] = newValue;
			mIndex = 0;
			mNumElements = 1;
			return newValue;
		} else {
			// nOK starts at 1 to count newValue itself.
			int nOK = 1;
			for( int i = 0; i < mNumElements; ++i ) {
				if( getDist( newValue, mList[ (mIndex + i) % mNumElements ] ) < 40 ) {
					nOK++;
				}
			}
			Log.d( TAG, "nOK: " + nOK );
			
			float sum = 0;
			float d = nOK * (nOK + 1) / 2;
			float mult = nOK - 1;
			for( int i = 0; i < mNumElements; ++i ) {
				if( getDist( newValue, mList[ (mIndex + i) % mNumElements ] ) >= 40 ) {
					continue;
				}
				// The signed offset is wrapped into -180..180 so readings across north average
				// correctly: 350 against 10 gives -20, not 340.
				float dist = mList[ (mIndex + i) % mNumElements ] - newValue;
				if( dist > 180 ) {
					dist -= 360;
				} else if( dist < -180 ) {
					dist += 360;
				} 
				sum += mult * dist / d;
				--mult;
			}
			sum += newValue;
			// Until the buffer is full its size grows first, so the modulo below moves mIndex to
			// the new last slot; once full, mIndex cycles onto the oldest slot and overwrites it.
			if( mNumElements < mMaxNumElements ) 
				mNumElements++;
			mIndex = (mIndex + 1) % mNumElements;
			mList [ mIndex ] = newValue;
			return sum;
		}
	}

	/**
	 * Replays the newest raw reading every 25 ms. Each pass stores another copy of it, so the
	 * close readings become that value and the smoothed heading settles on it. An mIndex below 0
	 * means no reading has arrived since resume.
	 */
	TimerTask syncTask = new TimerTask() {
		@Override public void run() {
			if( mIndex >= 0  ) {
				mCompassDegrees = computeNewValue(mList[mIndex]);
				mCompassView.postInvalidate();
			}
			
			mHandler.postDelayed(this, 25);
    	}	  
	};
	public void toStart()
	{

	}
}
