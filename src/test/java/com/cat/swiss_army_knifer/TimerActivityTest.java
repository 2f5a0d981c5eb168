/*
 * Tests for TimerActivity, TimeDigits and MyNumberPicker under Robolectric. They drive the
 * activity through its real buttons and pickers and check what the user would see: display text,
 * button labels, dialogs, notifications, vibration, audio output and stream volume. The helpers
 * here set the time by clicking and let time pass; the dialog, notification and back-key helpers
 * come from ChronoActivityTest. A countdown needs both wall-clock time and looper time to advance,
 * which waitFor does together, so those tests take real seconds to run.
 */
package com.cat.swiss_army_knifer;

import static com.cat.swiss_army_knifer.ChronoActivityTest.clickDialogButton;
import static com.cat.swiss_army_knifer.ChronoActivityTest.dialogMessage;
import static com.cat.swiss_army_knifer.ChronoActivityTest.idle;
import static com.cat.swiss_army_knifer.ChronoActivityTest.notificationManager;
import static com.cat.swiss_army_knifer.ChronoActivityTest.pressBack;
import static com.cat.swiss_army_knifer.ChronoActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest
{
    /** Sets the time through the pickers: clear, then the seconds picker's up button. */
    static void setSeconds(TimerActivity timer, int seconds)
    {
        // Clearing first stops time left over from earlier clicks from adding to the count. Child
        // 0 is the picker's up button, so n clicks from zero give n seconds.
        timer.findViewById(R.id.button_clear).performClick();
        MyNumberPicker picker = (MyNumberPicker) timer.findViewById(R.id.digit_seconds);
        for (int i = 0; i < seconds; i++)
            picker.getChildAt(0).performClick();
    }

    /** Lets wall-clock time pass, then runs what the handler has due by then. */
    static void waitFor(long millis) throws InterruptedException
    {
        // Both clocks must move. The sleep advances System.currentTimeMillis, which the tests
        // compare with mEndTime, and idleFor advances the main looper's clock so delayed callbacks
        // run.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static String text(TimerActivity timer, int id)
    {
        return ((TextView) timer.findViewById(id)).getText().toString();
    }

    @Test
    public void startPauseContinueStopAndLastTimeOfferedNextTime() throws Exception
    {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        setSeconds(timer, 3);
        // Before start the display stays at zero even though the seconds picker holds 3; only
        // starting copies the picked time to it.
        assertEquals("00:00:00", text(timer, R.id.text_timerDisplay));
        Button startPause = (Button) timer.findViewById(R.id.button_startpause);

        startPause.performClick();
        assertEquals("00:00:03", text(timer, R.id.text_timerDisplay));
        assertEquals("Pause", startPause.getText().toString());
        // After 900 ms about 2100 ms remain, and the display shows 00:00:02, not 00:00:03, so the
        // remainder is not rounded up.
        waitFor(900);
        assertEquals("00:00:02", text(timer, R.id.text_timerDisplay));

        startPause.performClick();
        assertEquals("Continue", startPause.getText().toString());
        // paused, the countdown stands still
        waitFor(2500);
        assertEquals("00:00:02", text(timer, R.id.text_timerDisplay));
        startPause.performClick();
        assertEquals("Pause", startPause.getText().toString());
        // About 2100 ms were left at the pause. Had the 2500 ms pause not moved the end time, the
        // time left would already be below zero, so more than 1500 ms left shows the paused span
        // was added back.
        assertTrue(timer.mEndTime - System.currentTimeMillis() > 1500);

        timer.findViewById(R.id.button_stop).performClick();
        assertEquals("Start", startPause.getText().toString());
        assertEquals("00:00:00", text(timer, R.id.text_timerDisplay));
        assertFalse(timer.mRunning);

        // A second activity built after the stop offers the last started time, 3 seconds, in both
        // the picker and the display.
        TimerActivity next = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals(3, ((MyNumberPicker) next.findViewById(R.id.digit_seconds)).getCurrent());
        assertEquals("00:00:03", text(next, R.id.text_timerDisplay));
    }

    @Test
    public void runToZeroAlarmsUntilOk() throws Exception
    {
        // commit() writes at once, so the activity built below reads vibration as on.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("timer_enable_vibration", true).commit();
        AtomicInteger played = new AtomicInteger();
        // The listener counts bytes written to any AudioTrack, which shows the alarm sound was
        // actually played.
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) -> played.addAndGet(audioData.length));
        ActivityController<TimerActivity> controller = Robolectric.buildActivity(TimerActivity.class).setup();
        controller.windowFocusChanged(true);
        TimerActivity timer = controller.get();
        AudioManager audio = timer.getSystemService(AudioManager.class);
        // Level 5 stands for the user's own volume, which must come back after the alarm.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        setSeconds(timer, 1);
        timer.findViewById(R.id.button_startpause).performClick();
        waitFor(1100);

        assertEquals("00:00:00", text(timer, R.id.text_timerDisplay));
        assertEquals("Timer expired!", dialogMessage());
        Vibrator vibrator = timer.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        // Audio data may arrive after the dialog, so it is polled for up to 5 s of uptime instead
        // of being asserted at once.
        long deadline = SystemClock.uptimeMillis() + 5000;
        while (played.get() == 0 && SystemClock.uptimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(played.get() > 0);

        // While the alarm rings, the music stream is raised to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertNull(timer.mPlayAlarm);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(timer.mAlarmFired);
        // OK stops the sound and vibration, clears mPlayAlarm and mAlarmFired, and puts the volume
        // back to the 5 set before.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // a volume set after the alarm stays when the timer is left
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        controller.pause();
        // The volume is restored only once, so pausing afterwards must not replace the 9 set here
        // with the saved 5.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void hiddenTimerNotificationGivesWayToExpired() throws Exception
    {
        ChronoActivityTest.registerLocalService();
        ActivityController<TimerActivity> controller = Robolectric.buildActivity(TimerActivity.class).setup();
        TimerActivity timer = controller.get();
        setSeconds(timer, 1);
        timer.findViewById(R.id.button_startpause).performClick();
        // Hiding the activity while the timer runs posts a notification titled Timer under
        // LocalService.NOTIFICATION_ID; idle() lets the posted work run first.
        controller.pause().stop();
        idle();
        assertEquals("Timer", title(shadowOf(notificationManager()).getNotification(LocalService.NOTIFICATION_ID)));

        waitFor(1100);
        // On expiry that notification is removed, and one with id 1 titled with the expiry text
        // takes its place.
        assertNull(shadowOf(notificationManager()).getNotification(LocalService.NOTIFICATION_ID));
        assertEquals("Timer expired!", title(shadowOf(notificationManager()).getNotification(1)));
        // the dialog waits until the timer is shown again
        controller.restart().start().resume();
        assertEquals("Timer expired!", dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Dismissing the delayed dialog stops the alarm just as it does in the foreground.
        assertNull(timer.mPlayAlarm);
    }

    @Test
    public void sixHundredHoursEndSixHundredHoursAhead()
    {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        ((MyNumberPicker) timer.findViewById(R.id.digit_hours)).setCurrent(600);
        timer.findViewById(R.id.button_startpause).performClick();
        // 600 h is 2,160,000,000 ms, above the int limit of 2,147,483,647, so the long literal and
        // this equality catch an int overflow in the end-time sum.
        assertEquals(600 * 3600 * 1000L, timer.mEndTime - timer.mStartTime);
    }

    @Test
    public void backWhileRunningAsksFirst()
    {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        setSeconds(timer, 5);
        timer.findViewById(R.id.button_startpause).performClick();
        // Pressing back while the timer runs shows a confirm dialog instead of finishing; only the
        // positive button finishes the activity.
        pressBack(timer);
        assertEquals("The timer is running. Stop it and exit?",
                dialogMessage());
        assertFalse(timer.isFinishing());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(timer.isFinishing());
    }

    @Test
    public void timeDigitsReadsBackItsString()
    {
        TimeDigits digits = new TimeDigits();
        digits.set(123, 4, 5);
        // Hours may run past two digits, while minutes and seconds are zero-padded to two.
        assertEquals("123:04:05", digits.getStr());
        TimeDigits back = new TimeDigits();
        back.set(digits.getStr());
        assertEquals(123, back.getHours());
        assertEquals(4, back.getMinutes());
        assertEquals(5, back.getSeconds());
        // 3725 = 3600 + 120 + 5 seconds, so the string is 01:02:05, and hours below 100 are padded
        // to two digits.
        back.setTicks(3725);
        assertEquals("01:02:05", back.getStr());
        back.reset();
        assertEquals("00:00:00", back.getStr());
    }

    @Test
    public void numberPickerStaysInItsRange()
    {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        MyNumberPicker picker = (MyNumberPicker) timer.findViewById(R.id.digit_minutes);
        View up = picker.getChildAt(0);
        EditText field = (EditText) picker.getChildAt(1);
        View down = picker.getChildAt(2);
        picker.setCurrent(59);
        // The minutes picker wraps: up from 59 gives 0, and down from 0 gives 59.
        up.performClick();
        assertEquals(0, picker.getCurrent());
        down.performClick();
        assertEquals(59, picker.getCurrent());
        // Typed text outside the range is ignored and the value stays at 59; an in-range number is
        // taken as typed, and the field keeps focus.
        field.setText("75");
        assertEquals(59, picker.getCurrent());
        field.setText("30");
        assertEquals(30, picker.getCurrent());
        assertTrue(field.hasFocus());

        // held down, the button repeats at the set speed (100 ms) until it is let go
        up.performLongClick();
        // At one step per 100 ms, 250 ms of looper time gives three steps, from 30 to 33.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(33, picker.getCurrent());
        // ACTION_UP ends the repeat, so a further 500 ms adds nothing.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(33, picker.getCurrent());
    }
}
