/*
 * A countdown timer screen: the user sets hours, minutes and seconds on three number pickers, and
 * the start button turns them into a wall-clock end time. A Runnable posted on a Handler works out
 * the remaining time from the clock on each run, redraws the display and posts itself again. Once
 * the end time passes, startAlarm stops the timer and raises sound, vibration, a dialog and, while
 * the service is bound, a notification. The flags mRunning, mPaused and mAlarmFired are shared by
 * the buttons, the Runnable and the lifecycle methods. When the activity stops with a timer
 * running or paused, it binds a service that shows a notification, and onResume unbinds it again.
 */
package com.cat.swiss_army_knifer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

public class TimerActivity extends BaseActivity {
	final static String TAG = "SwissArmy|Timer";
	MyNumberPicker mDigitHours, mDigitMinutes, mDigitSeconds;
	/**
	 * Start and end times are wall-clock milliseconds from Calendar, and the Runnable compares the
	 * current time with mEndTime, so a late run still shows the right count.
	 */
	long mStartTime;
	long mEndTime;
	/**
	 * Milliseconds left, captured by pauseTimer and read only by restartTimer.
	 */
	long mRemainingTime;
	/**
	 * mPaused is set only while mRunning is true, and the start button and updateStartStopLabel
	 * read the pair as idle, running or paused.
	 */
	boolean mPaused;
	boolean mRunning;
	boolean mAlarmFired;
	Button mStartStopButton;
	Button mResetButton;
	TimeDigits mTimerDigits;
	Vibrator mVibrator;
	TextView mTimerDisplay;
	private Handler mHandler;
	PlayWaveForm mPlayAlarm;
	/**
	 * True from the moment enableSpeakerphone saves and changes the audio settings until
	 * restoreAudioSettings puts them back.
	 */
	boolean mCustomSpeakerphoneSet;
	/**
	 * Set when the alarm fires while the window has no focus, so onResume shows the alarm dialog
	 * later.
	 */
	boolean mShowAlarmFiredDialog;
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// For the minute and short durations, startAlarm posts this Runnable again after 60 or
			// 10 seconds. On that run mAlarmFired is still set, so the run only ends the
			// vibration.
			if (mAlarmFired) {
				Log.d(TAG, "run(): mAlarmFired");
				mVibrator.cancel();	
				return;
			}
			
			if (!mRunning || mPaused)
				return;
			long displayMilli;
			long actTime = Calendar.getInstance().getTimeInMillis();
			// The end time has passed, so the display shows zero and the alarm starts instead of
			// another post. The stopTimer call inside startAlarm clears mRunning.
			if (actTime >= mEndTime) {
				mTimerDisplay.setText("00:00:00");
				startAlarm();
				return;
			}
			displayMilli = mEndTime - actTime; 
			// Example: 3,725,400 ms left gives sec_total 3725, hours 1, minutes (3725 - 3600) / 60
			// = 2 and seconds 5.
			long sec_total = displayMilli/1000;
			long hours = sec_total/3600;
			long minutes = (sec_total-hours*3600)/60;
			long seconds = sec_total - (hours*3600 + minutes*60); 
			mTimerDigits.set( (int)hours, (int)minutes, (int)seconds);
			mTimerDisplay.setText( mTimerDigits.getStr());
			// schedule the next update shortly before the displayed second changes
			long delta_ms = displayMilli - 100 - (hours*3600 + minutes*60 + seconds - 1) * 1000;
			// In the last second sec_total is 0, so the term adds 1000 and delta_ms exceeds
			// displayMilli. For example, 600 ms left gives 1500, which is cut to 600 so the next
			// run lands on the end time.
			if (delta_ms == 0)
				delta_ms = 900;
			else if (delta_ms > displayMilli)
				delta_ms = displayMilli;
			mHandler.postDelayed(this, delta_ms);
		}
	};

	@Override
	protected String getAppletName() {
		return getString(R.string.appname_timer);
	}

	@Override
	protected int getIconId() {
		return R.drawable.timer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPreferencesResource = R.xml.prefs_timer;
		mMenuResource = R.menu.base_menu;

		mTimerDigits = new TimeDigits();
		// timer_start_with_last_value defaults to true, so a saved time is restored unless the
		// user turned the setting off.
		String lastUsedTime = mPrefs.getString("timer_last_used_time", null);
		if (lastUsedTime == null || !mPrefs.getBoolean("timer_start_with_last_value", true)) {
			// no saved value, or starting with it is disabled: keep the default time
		} else {
			mTimerDigits.set(lastUsedTime);
		}
		// The pickers start from mTimerDigits, which holds either the saved time or the value
		// TimeDigits starts with.
		setupView(mTimerDigits.getHours(), mTimerDigits.getMinutes(), mTimerDigits.getSeconds() );

		mShowAlarmFiredDialog = false;
		
		mAlarmFired = false;
		mCustomSpeakerphoneSet = false;
		mRunning = false;
		mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Back in the foreground, this releases the service that onStop may have bound for a
		// running or paused timer.
		doUnbindService();
		
		// This shows the alarm dialog that startAlarm deferred because the window had no focus.
		if (mShowAlarmFiredDialog) {
			showDialog(DIALOG_OK_TIMER);
			mShowAlarmFiredDialog = false;
		}
		
		if (mPrefs.getBoolean("timer_keep_screen_on", true)) {
			screenBrightWakeLock(false);
		}
	}
	
	public void toStart() {
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A sounding alarm, its vibration and any changed audio settings end as soon as the
		// activity leaves the foreground.
		stopAlarm();
		screenBrightWakeUnlock();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Binding leads to myOnServiceConnected, which puts up the notification that leads back to
		// this screen.
		if(mRunning || mPaused) doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// setupView reads mRunning and mPaused again through updateStartStopLabel, so the rebuilt
		// button label matches the timer state.
		super.onConfigurationChanged(newConfig);
		// the layout changes with the configuration, so rebuild the view and keep the picker values
		setupView(mDigitHours.getCurrent(), mDigitMinutes.getCurrent(), mDigitSeconds.getCurrent());
	}

	@Override
	public void myOnServiceConnected(ComponentName className,
			IBinder service) {
		mBoundService.showNotification(getString(R.string.appname_timer), 
				getString(R.string.switch_to_application), R.drawable.timer, TimerActivity.class );
	}
	
	@Override
	public void myOnServiceDisconnected(ComponentName className) {
	}	
	
	@Override
	protected void onMyDialogResponse(int id, boolean yesClicked) {
		// DIALOG_CONFIRM_TIMER asks whether to quit while the timer is active. Yes finishes, and no
		// keeps it running in the background with the service bound. DIALOG_OK_TIMER is the alarm
		// dialog, and any answer stops the alarm.
		if (id == DIALOG_CONFIRM_TIMER) {
			if (yesClicked) {
				mRunning = false;
				finish();
			} else {
				doBindService();
				moveTaskToBack(true);
			}
		} else if (id == DIALOG_OK_TIMER) {
			stopAlarm();
		}
	}
	
	@Override
	public void onMyBackPressed() {
		Log.d(TAG,"onMyBackPressed()");
		// An idle timer just finishes, while a running or paused one first asks through
		// DIALOG_CONFIRM_TIMER.
		if (!mRunning && !mPaused)
			finish();
		else {
			showDialog(DIALOG_CONFIRM_TIMER);
		}
	}

	@Override
	protected void syncWithPreferences(SharedPreferences prefs, String key) {
		Log.d(TAG,"key: "+key);
	}

	private void setupView(int hr, int min, int sec) {
		setContentView(R.layout.timer);
		toStart();

		mDigitHours = (MyNumberPicker) findViewById(R.id.digit_hours);
		// Hours go up to 999, and minutes and seconds stop at 59.
		mDigitHours.setRange(0, 999);
		mDigitHours.setCurrent(hr);
		mDigitMinutes = (MyNumberPicker) findViewById(R.id.digit_minutes);
		mDigitMinutes.setRange(0, 59);
		mDigitMinutes.setSpeed(100);
		mDigitMinutes.setCurrent(min);
		mDigitSeconds = (MyNumberPicker) findViewById(R.id.digit_seconds);
		mDigitSeconds.setRange(0, 59);
		mDigitSeconds.setSpeed(100);
		mDigitSeconds.setCurrent(sec);
		ImageButton ib = (ImageButton)findViewById(R.id.button_clear);
		// Clear only zeroes the pickers, and a running countdown keeps its own end time.
		ib.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			mDigitHours.setCurrent(0);
			mDigitMinutes.setCurrent(0);
			mDigitSeconds.setCurrent(0);
			}
		});
		
		mStartStopButton = (Button) findViewById(R.id.button_startpause);
		mStartStopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Idle starts the timer, running pauses it, and paused resumes it through
				// restartTimer.
				if (mRunning)
					if (mPaused)
						restartTimer();
					else
						pauseTimer();
				else
					startTimer();
			}
		});
		mResetButton = (Button) findViewById(R.id.button_stop);
		mResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopTimer();
			}
		});
		mTimerDisplay = (TextView) findViewById(R.id.text_timerDisplay);
		mTimerDisplay.setText(mTimerDigits.getStr());
		updateStartStopLabel();
		mDigitMinutes.setEditTextFocus();
	}

	void updateStartStopLabel() {
		if (mRunning)
			if (mPaused)
				mStartStopButton.setText(getString(R.string.timer_continue));
			else
				mStartStopButton.setText(getString(R.string.timer_pause));
		else
			mStartStopButton.setText(getString(R.string.timer_start));
	}

	private void enableSpeakerphone() {
		// Saving only on the first call keeps the user's own volume and speaker state. A second
		// save would store the values this method set.
		if (mCustomSpeakerphoneSet)
			return;
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putInt("speaker_saved_volume", am.getStreamVolume(AudioManager.STREAM_MUSIC));
		editor.putBoolean("speaker_saved_is_on", am.isSpeakerphoneOn());
		// commit returns only after the write, so the saved values are stored before the volume
		// changes below.
		editor.commit();
		am.setSpeakerphoneOn(true);
		if (mPrefs.getBoolean("timer_max_alarm_volume", true)) {
			am.setStreamVolume(AudioManager.STREAM_MUSIC, 
					am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0 );
		}
		mCustomSpeakerphoneSet = true;
	}

	private void restoreAudioSettings() {
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// When nothing was saved, the defaults are the current values, so the calls below leave
		// the settings unchanged.
		int newVolume = mPrefs.getInt("speaker_saved_volume", 
				am.getStreamVolume(AudioManager.STREAM_MUSIC));
		boolean isOn = mPrefs.getBoolean("speaker_saved_is_on", am.isSpeakerphoneOn());
		am.setSpeakerphoneOn(isOn);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume , 0);
		mCustomSpeakerphoneSet = false;
	}

	protected void stopAlarm() {
		if (mPlayAlarm != null) {
			mPlayAlarm.stop();
			mPlayAlarm = null;
		}
		// Audio is put back only when this activity changed it and the speaker preference is still
		// on.
		if (mCustomSpeakerphoneSet && mPrefs.getBoolean("timer_alarm_use_speaker", true)) {
			restoreAudioSettings();
		}
		mVibrator.cancel();
		mAlarmFired = false;
	}

	protected void startAlarmNotification() {
		Notification notification = new Notification(R.drawable.timer,
						"Timer expired!", System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification when it is tapped, and the PendingIntent below
		// reopens TimerActivity.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		boolean useVibrator = mPrefs.getBoolean("timer_enable_vibration", false);
		if (useVibrator)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		boolean useLED = true;
		if (useLED) {
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		Intent notificationIntent = new Intent(this, TimerActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(this, "Timer expired!",
				getString(R.string.switch_to_application), contentIntent);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
				1, notification);
	}

	protected void startAlarm() {
		// stop timer from updating
		stopTimer();
		// stopAlarm restores the audio settings that an earlier alarm changed and clears
		// mCustomSpeakerphoneSet, so enableSpeakerphone below saves the current values. It also
		// clears mAlarmFired, which is therefore set only afterwards.
		stopAlarm();
		mAlarmFired = true;
		String duration = mPrefs.getString("timer_alarm_duration", "forever");

		if (mPrefs.getBoolean("timer_alarm_use_speaker", true)) {
			enableSpeakerphone();
			// The duration preference changes only the last PlayWaveForm argument. Any value other
			// than forever or minute, short included, takes 20.
			if (duration.equals("forever")) 
				mPlayAlarm = new PlayWaveForm(PlayWaveForm.Waveform.SQUARE, 
						0.1f, 0.1f, 1000, 1000000);
			else if (duration.equals("minute")) 
				mPlayAlarm = new PlayWaveForm(PlayWaveForm.Waveform.SQUARE, 
						0.1f, 0.1f, 1000, 300);
			else 
				mPlayAlarm = new PlayWaveForm(PlayWaveForm.Waveform.SQUARE, 
						0.1f, 0.1f, 1000, 20);
			mPlayAlarm.start();
		}
		

		// The service is bound only while the activity is stopped or sent back with a timer
		// active. In that case the alarm notification and a toast are added.
		if (mBoundService != null) {
			mBoundService.removeNotification();
			startAlarmNotification();
			Toast.makeText(this, "Timer expired!", Toast.LENGTH_LONG).show();
		}

		// Without window focus, the dialog waits for onResume.
		if (mHasFocus) {
			showDialog(DIALOG_OK_TIMER);
			mShowAlarmFiredDialog = false;
		} else
			mShowAlarmFiredDialog = true;

		if (mPrefs.getBoolean("timer_enable_vibration", false)) {
			long[] pattern = { 0, 500, 500, 500 };
			// Following Vibrator.vibrate, the pattern waits 0, is on 500, off 500 and on 500 ms.
			// Repeat index 2 then loops off 500 and on 500 until cancel.
			mVibrator.vibrate(pattern, 2);
		}
		// The forever duration posts nothing here, so its vibration lasts until stopAlarm.
		if (duration.equals("minute")) {
			mHandler.postDelayed(mRunnable, 60000);
		} else if (duration.equals("short")) {
			mHandler.postDelayed(mRunnable, 10000);
		}
	}

	protected void startTimer() {
		// The pickers are read only when the timer is idle, and mRunning is set before the first
		// run of the Runnable.
		if (!mRunning) {
			mTimerDigits.set(mDigitHours.getCurrent(), 
					mDigitMinutes.getCurrent(), mDigitSeconds.getCurrent() );
			mRunning = true;
		} else
			mTimerDigits.setTicks(0);

		SharedPreferences.Editor editor = mPrefs.edit();
		// This saves the start value that onCreate restores the next time.
		editor.putString("timer_last_used_time", mTimerDigits.getStr());
		editor.commit();
		mStartTime = Calendar.getInstance().getTimeInMillis();
		// The int sum is at most 999*3600 + 59*60 + 59 = 3,599,999, and 1000L makes the product a
		// long. For example, 1:02:03 gives 3,723,000 ms.
		mEndTime = mStartTime
				+ (mDigitHours.getCurrent()*3600
						+ mDigitMinutes.getCurrent()*60
						+ mDigitSeconds.getCurrent())
						*1000L;
		mPaused = false;
		mTimerDisplay.setText(mTimerDigits.getStr());
		// Each start creates a new Handler, and the first run, after 800 ms, redraws the display.
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 800);
		updateStartStopLabel();
		// This silences an alarm that may still be sounding from the previous countdown.
		stopAlarm();
	}

	protected void restartTimer() {
		// The end time moves forward by the paused span because the remaining time carries over,
		// not the old end time.
		mEndTime = Calendar.getInstance().getTimeInMillis() + mRemainingTime;
		mPaused = false;
		// This aims the first run 100 ms before the next whole second, so 4350 ms left gives 250.
		// Under 100 ms into the second the delay is negative: 4050 gives -50, and the Handler runs
		// the Runnable at once.
		long nextDraw = mRemainingTime % 1000 - 100;
		mHandler.postDelayed(mRunnable, nextDraw);
		updateStartStopLabel();
	}

	protected void pauseTimer() {
		// The remaining time is taken before the callbacks are removed, and restartTimer builds
		// the new end time from it.
		mRemainingTime = mEndTime - Calendar.getInstance().getTimeInMillis();
		mPaused = true;
		mHandler.removeCallbacks(mRunnable);
		stopAlarm();
		updateStartStopLabel();
	}

	protected void stopTimer() {
		// the handler only exists once a timer has been started
		if (mHandler != null)
			mHandler.removeCallbacks(mRunnable);
		mRunning = false;
		mPaused = false;
		// The display shows the reset TimeDigits value, while the pickers keep the chosen time for
		// the next start.
		mTimerDigits.reset();
		mTimerDisplay.setText(mTimerDigits.getStr());
		mStartStopButton.setText(getString(R.string.timer_start));
		stopAlarm();
	}
}
