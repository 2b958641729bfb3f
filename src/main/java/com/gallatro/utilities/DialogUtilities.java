package com.gallatro.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Messages for the user. Callers hand in the application context, so messages are toasts, which
 * need no activity window.
 */
public class DialogUtilities {

    public static void showMessage(Context context, String title, String message) {
        String text = TextUtils.isEmpty(title) ? message : title + ": " + message;
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Tells that the GPS is off and offers the phone's location settings.
     */
    public static void buildAlertMessageNoGps(final android.app.Activity activity) {
        new android.app.AlertDialog.Builder(activity)
                .setTitle(activity.getString(com.gallatro.wipet.R.string.gps_disabled_title))
                .setMessage(activity.getString(com.gallatro.wipet.R.string.gps_disabled_message))
                .setPositiveButton(activity.getString(com.gallatro.wipet.R.string.gps_settings), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(activity.getString(com.gallatro.wipet.R.string.cancel), null)
                .show();
    }
}
