package com.gallatro.location;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each map item with its own icon. The marker's title is the nickname or the place's title;
 * a place's marker carries its index in the map's places as the snippet, a person's none, which
 * is how the map's marker tap tells them apart.
 */
public class WipetMarkerRender extends DefaultClusterRenderer<WipetMarkerItem> {

    public WipetMarkerRender(Context context, GoogleMap map, ClusterManager<WipetMarkerItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterItemRendered(WipetMarkerItem item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle());
        markerOptions.icon(BitmapDescriptorFactory.fromResource(item.getIcon()));
        if (item.getKind() == WipetMarkerItem.KIND_PET_FRIENDLY) {
            markerOptions.snippet(Integer.toString(item.getPetFriendlyPosition()));
        }
    }
}
