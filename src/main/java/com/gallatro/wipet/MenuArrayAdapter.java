/*
 * Builds each navigation drawer row from a string array. The row text comes from the array, and
 * the professional-account entry is extended by a name read from the local SQLite database. The
 * icon is picked by the row's index using the MenuItems position constants. Rows with no assigned
 * icon get zero-margin wrap-content layout parameters instead.
 */
package com.gallatro.wipet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatro.sqlite.DBSqlite;

public class MenuArrayAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * getView indexes this array directly, so position must be below its length or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    private final String[] values;

    public MenuArrayAdapter(Context context, String[] values) {
        super(context, R.layout.navigation_drawer_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new row; attachToRoot is false so the ListView itself adds the row
        // to parent.
        View rowView = inflater.inflate(R.layout.navigation_drawer_list_item, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.item_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.drawer_item_icon);
        // Matching is by the localised label text, not by position, so the professional entry gets
        // its suffix wherever it appears. For example, label "Professional" with stored name
        // "Park" shows "Professional Park".
        if (values[position].equals(context.getString(R.string.professional_account))){
            DBSqlite db = new DBSqlite(context);
            String professionalPetFriendlyName = db.getProfessionalPetFriendlyName();
            textView.setText(values[position] + " " + professionalPetFriendlyName);
        } else {
            textView.setText(values[position]);
        }


        // Change the icon for every position
        switch (position) {
            case MenuItems.MAP_SCREEN_POSITION:
                imageView.setImageResource(R.drawable.ic_commpass_24dp);
                break;
            case MenuItems.FRIENDS_SCREEN_POSITION:
                imageView.setImageResource(R.drawable.ic_friends_24dp);
                break;
            case MenuItems.CHATS_SCREEN_POSITION:
                imageView.setImageResource(R.drawable.ic_messages_24dp);
                break;
            case MenuItems.PET_DATA_SCREEN_POSITION:
                imageView.setImageResource(R.drawable.ic_pet_blue_24dp);
                break;

            default:
                // Positions without an icon: wrap-content layout params with no margin
                LinearLayout.LayoutParams lpDat = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lpDat.setMargins(0, 0, 0, 0);
                imageView.setLayoutParams(lpDat);
                break;
        }


        return rowView;
    }
}
