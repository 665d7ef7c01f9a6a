/*
 * Manages a single ongoing status-bar notification for downloads: createNotification builds and
 * posts it, progressUpdate posts the same Notification again, and completed cancels it.
 * createNotification must run first, since it is what fetches the NotificationManager the other
 * two methods use.
 */
package com.ixlebex.entrytunes.utilities.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DownloadNotificationHelper {

    private Context mContext;
    /**
     * Every helper uses the same id, so a new download's notification replaces any earlier one and
     * completed cancels whichever is showing.
     */
    private int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private Notification mNotification;
    private PendingIntent mContentIntent;
    private CharSequence mContentTitle;


    public DownloadNotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) mContext.getSystemService(ns);

        int icon = android.R.drawable.stat_sys_download;
        CharSequence tickerText = "Starting Download";
        long when = System.currentTimeMillis();

        mNotification = new Notification(icon, tickerText, when);

        mContentTitle = "Downloading";

        final Intent notificationIntent = new Intent();
        mContentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

        // The ongoing flag keeps the user from swiping the notification away while the download
        // runs.
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    public void progressUpdate(int percentageComplete) {
        String progressText = percentageComplete + "% complete";
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * When the loading is completed
     */
    public void completed() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
