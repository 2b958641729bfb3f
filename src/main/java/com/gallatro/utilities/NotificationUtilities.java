/*
 * Cancels every notification this app has posted, through the system NotificationManager; callers
 * need only a Context.
 */
package com.gallatro.utilities;

import android.app.NotificationManager;
import android.content.Context;

public class NotificationUtilities {


    public static void deleteAllNotifications(Context context) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

}
