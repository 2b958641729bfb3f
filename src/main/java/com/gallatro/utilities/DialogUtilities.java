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
}
