package com.gallatro.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * One point of the map for the cluster manager: a person (kind 0, titled with the nickname) or a
 * pet-friendly place (kind 1, titled with the place and knowing its index in the map's places).
 */
public class WipetMarkerItem implements ClusterItem {

    public static final int KIND_PERSON = 0;
    public static final int KIND_PET_FRIENDLY = 1;

    private final LatLng position;
    private final String title;
    private final int icon;
    private final int kind;
    private int petFriendlyPosition;

    public WipetMarkerItem(LatLng position, String title, int icon, int kind) {
        this.position = position;
        this.title = title;
        this.icon = icon;
        this.kind = kind;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getKind() {
        return kind;
    }

    public int getPetFriendlyPosition() {
        return petFriendlyPosition;
    }

    public void setPetFriendlyPosition(int petFriendlyPosition) {
        this.petFriendlyPosition = petFriendlyPosition;
    }
}
