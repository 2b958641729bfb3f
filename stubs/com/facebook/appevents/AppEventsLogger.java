// Stand-in for the Facebook SDK app-events logger: an ad/analytics service is not rebuilt, so app
// activation is neither counted nor sent.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
