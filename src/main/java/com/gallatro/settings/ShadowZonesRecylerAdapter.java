/*
 * Shows the locally stored shadow zones as a RecyclerView list. Each row is inflated from a layout
 * and filled with a zone's title, description and radius text. Tapping a row opens that zone's
 * configuration. The adapter reads zones by position from the list given to its constructor, and
 * each ViewHolder keeps the zone it last bound, so the click handler acts on whatever zone the
 * recycled row shows now.
 */
package com.gallatro.settings;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallatro.database.ShadowZone;
import com.gallatro.wipet.R;

import java.util.ArrayList;
import java.util.List;

public class ShadowZonesRecylerAdapter extends RecyclerView.Adapter<ShadowZonesRecylerAdapter.ViewHolder> {

    private final Context context;
    /**
     * The constructor replaces this empty list with its argument, which may be null, in which case
     * getItemCount reports zero rows. The list is held by reference, so callers who change it must
     * notify the adapter.
     */
    private List<ShadowZone> list = new ArrayList<>();

    public ShadowZonesRecylerAdapter(Context context, List<ShadowZone> list) {
        this.context = context;
        this.list = list;
    }


    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shadow_zones_list_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Stored on the holder so the click listener below reads the most recently bound zone,
        // because RecyclerView reuses holders for other positions.
        holder.shadowZone = getItem(position);

        holder.title.setText(holder.shadowZone.getTitle());
        holder.description.setText(holder.shadowZone.getDescription());
        holder.radius.setText(holder.shadowZone.getRadiusText());

        holder.layout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ShadowZoneConfiguration.newInstance(context, holder.shadowZone);
            }
        });


    }


    @Override
    public int getItemCount() {
        return (list != null) ? list.size() : 0;
    }

    public ShadowZone getItem(int i) {
        // List.get throws IndexOutOfBoundsException for a position outside the list.
        return list.get(i);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        TextView title;
        TextView description;
        TextView radius;

        ShadowZone shadowZone;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = (RelativeLayout) itemView.findViewById(R.id.friends_list_item_layout);
            title = (TextView) itemView.findViewById(R.id.shadow_zones_list_item_textview_text);
            description = (TextView) itemView.findViewById(R.id.shadow_zones_list_item_textview_description);
            radius = (TextView) itemView.findViewById(R.id.shadow_zones_list_item_textview_distance);
        }
    }

}
