/*
 * Lets a running applet post an ongoing notification while it is hidden and take it down again. A
 * client binds and receives the LocalBinder, then calls getService to reach this instance directly
 * and calls showNotification and removeNotification on it. Every notification uses the one
 * NOTIFICATION_ID, so a new one replaces the old and at most one is ever shown.
 */
package com.cat.swiss_army_knifer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound by an applet while it runs hidden; shows an ongoing notification that leads back to it.
 * The notification goes when removeNotification is called or the service ends.
 */
public class LocalService extends Service
{
    // TimerActivity's "Timer expired!" notification uses id 1
    static final int NOTIFICATION_ID = 2;

    public class LocalBinder extends Binder
    {
        LocalService getService()
        {
            // Returns the live service object itself, so callers must run in the same process.
            return LocalService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        // Runs once the last client has unbound or the service is stopped, so the notification
        // never outlives the service.
        removeNotification();
        super.onDestroy();
    }

    public void showNotification(String title, String text, int iconId, Class<?> cls)
    {
        Notification notification = new Notification(iconId, title, System.currentTimeMillis());
        // FLAG_NO_CLEAR keeps the notification from being removed when the user clears all
        // notifications.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // the applets are singleTop, so this brings back the running instance
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, cls), 0);
        notification.setLatestEventInfo(this, title, text, contentIntent);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID,
                notification);
    }

    public void removeNotification()
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
