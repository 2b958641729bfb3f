// Stand-in for the Facebook SDK: an ad/analytics service is not rebuilt (the served 4.x SDK also
// crashes under Robolectric binding Google's advertising-id service); this only remembers that it
// was initialised.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
