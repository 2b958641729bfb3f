// Stand-in for Google Play services maps (UiSettings): remembers which map controls are asked for;
// the stand-in map draws no controls.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
