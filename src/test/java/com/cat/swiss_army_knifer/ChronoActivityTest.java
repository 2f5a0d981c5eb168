/*
 * Drives ChronoActivity under Robolectric through its buttons, the back key and its lifecycle. The
 * tests check the display, the lap list, the wake lock, the exit dialog and the notification shown
 * while the stopwatch is hidden. The static helpers at the top fake the system's service binding,
 * run queued main-looper work, press back, read and answer the latest dialog, and pick apart lap
 * lines. The first test sleeps in real time, so its bounds leave slack for timing.
 */
package com.cat.swiss_army_knifer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ChronoActivityTest
{
    /** Lets bindService reach a LocalService, as the system would; the test holds its controller. */
    static ServiceController<LocalService> registerLocalService()
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class).create();
        // Robolectric does not create a service for bindService on its own. Mapping the component
        // to the binder from onBind makes a later bindService for LocalService receive this
        // instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalService.class), service.get().onBind(null));
        return service;
    }

    static void idle()
    {
        // Runs everything queued on the main looper, such as service connection callbacks and
        // dialog click handlers, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressBack(BaseActivity applet)
    {
        // Sends only a key-down event, straight to the applet's onKeyDown.
        applet.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static String dialogMessage()
    {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    static void clickDialogButton(int which)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles after the click so that any work the click posted has run before the test checks
        // the outcome.
        idle();
    }

    static NotificationManager notificationManager()
    {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    static String title(Notification notification)
    {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** The lap and the total of a "Lap  n: H:MM:SS:hh - H:MM:SS:hh" line, in hundredths. */
    static int[] hundredths(String line, int n)
    {
        // Hours and minutes are fixed at zero, so a line only matches within the first minute. For
        // example, "Lap  2: 0:00:02:51 - 0:00:04:10" gives 251 and 410.
        Matcher m = Pattern.compile("Lap  " + n + ": 0:00:(\\d\\d):(\\d\\d) - 0:00:(\\d\\d):(\\d\\d)").matcher(line);
        assertTrue(line, m.matches());
        return new int[] { Integer.parseInt(m.group(1)) * 100 + Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)) * 100 + Integer.parseInt(m.group(4)) };
    }

    @Test
    public void startLapStopRestartReset() throws Exception
    {
        ChronoActivity chrono = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        Button startStop = (Button) chrono.findViewById(R.id.button_startstop);
        Button lapReset = (Button) chrono.findViewById(R.id.button_lapreset);
        TextView display = (TextView) chrono.findViewById(R.id.text_timerDisplay);
        ListAdapter laps = ((ListView) chrono.findViewById(R.id.lapsListView)).getAdapter();
        assertEquals("0:00:00:0", display.getText().toString());

        startStop.performClick();
        assertEquals("Stop", startStop.getText().toString());
        assertEquals("Lap", lapReset.getText().toString());
        // The lock is held because chrono_keep_screen_on is on by default, as MenuTest shows.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The sleeps are real, because the lap times are checked against the wall-clock time that
        // has passed.
        Thread.sleep(150);
        lapReset.performClick();
        Thread.sleep(250);
        lapReset.performClick();
        assertEquals(2, laps.getCount());
        // newest first, "Lap  n: lap - total" in hundredths: lap 2's total is lap 1's plus lap 2
        int[] lap2 = hundredths((String) laps.getItem(0), 2);
        int[] lap1 = hundredths((String) laps.getItem(1), 1);
        // After 150 ms, lap 1 is at least 15 hundredths and its total equals it within one
        // hundredth. With lap 1 at 16/16 and lap 2 at 26/42, 42 - 16 - 26 = 0 passes.
        assertTrue(lap1[0] >= 15 && Math.abs(lap1[1] - lap1[0]) <= 1);
        assertTrue(lap2[0] >= 25 && Math.abs(lap2[1] - lap1[1] - lap2[0]) <= 1);
        // Moving the looper clock forward 100 ms lets a posted display refresh run; the display
        // must now show a time under ten seconds and no longer zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(display.getText().toString().matches("0:00:0\\d:\\d"));
        assertFalse(display.getText().toString().equals("0:00:00:0"));

        startStop.performClick();
        assertEquals("Start", startStop.getText().toString());
        assertEquals("Reset", lapReset.getText().toString());
        // deltaTime is the elapsed total at the stop; the 600 ms that follow must not be added to
        // it.
        long stopped = chrono.deltaTime;
        Thread.sleep(600);
        // a restart goes on from the stopped time, leaving out the time it stood still
        startStop.performClick();
        Thread.sleep(100);
        startStop.performClick();
        // The bounds are at least the 100 ms run and below the 600 ms stood still.
        assertTrue(chrono.deltaTime >= stopped + 100 && chrono.deltaTime < stopped + 600);

        lapReset.performClick();
        // After a stop the second button reads Reset, and a press clears both the list and the
        // display.
        assertEquals(0, laps.getCount());
        assertEquals("0:00:00:0", display.getText().toString());
    }

    @Test
    public void backWhileRunningAsksAndYesFinishes()
    {
        ChronoActivity chrono = Robolectric.buildActivity(ChronoActivity.class).setup().get();
        chrono.findViewById(R.id.button_startstop).performClick();
        pressBack(chrono);
        assertEquals("The stopwatch is running. Stop it and exit?", dialogMessage());
        assertFalse(chrono.isFinishing());
        // No leaves the stopwatch running and moves the applet to the background.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(chrono).isTaskMovedToBack());
        assertFalse(chrono.isFinishing());

        pressBack(chrono);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chrono.isFinishing());
        // Yes both finishes the activity and stops the stopwatch.
        assertFalse(chrono.running);
    }

    @Test
    public void hiddenWhileRunningShowsNotificationUntilShownAgain()
    {
        ServiceController<LocalService> service = registerLocalService();
        ActivityController<ChronoActivity> controller =
                Robolectric.buildActivity(ChronoActivity.class).setup();
        controller.get().findViewById(R.id.button_startstop).performClick();
        // Hiding the applet while it runs binds LocalService; idling delivers the connection so
        // the notification gets posted.
        controller.pause().stop();
        idle();

        Notification shown = shadowOf(notificationManager()).getNotification(LocalService.NOTIFICATION_ID);
        assertEquals("Stopwatch", title(shown));
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // A tap on the notification leads back to the stopwatch.
        assertEquals(ChronoActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.restart().start().resume();
        idle();
        // the chrono let go of the service; the system then ends it
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        // Destroying the service runs its onDestroy, which cancels the notification.
        service.destroy();
        assertNull(shadowOf(notificationManager()).getNotification(LocalService.NOTIFICATION_ID));
    }
}
