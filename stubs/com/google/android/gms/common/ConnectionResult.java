// Stand-in for Google Play services base (ConnectionResult): the outcome of a connection; the
// stand-in client always connects, so no failure here has a resolution.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }
}
