/*
 * Puts a service into the foreground with a minimal notification built by buildNotification, under
 * the fixed id 12200. The notification has minimum priority, an empty title, the launcher icon and
 * no timestamp. The service calls this itself from onCreate and then stops itself at once. The
 * static startForegroundNotice can also be given any other Service; it returns quietly on null and
 * swallows any exception thrown while building or posting.
 */
package com.dorteto.minialimi.notiservice;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.dorteto.minialimi.R;

public class ForeGroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotice(this);
        // Stopping right after entering the foreground leads to onDestroy, whose
        // stopForeground(true) removes the notification again.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    public static void startForegroundNotice(Service service) {
        try {
            if (service == null) return;
            Notification notification = buildNotification(service);
            if (notification != null) {
                // The id 12200 is fixed, so repeated calls keep reusing and replacing the same
                // notification slot.
                service.startForeground(12200, notification);
            }
        } catch (Exception e) {
        }
    }

    public static Notification buildNotification(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .setWhen(0L)
                .setContentTitle("").build();
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        return noti;
    }
}
