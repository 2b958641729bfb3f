package com.gallatro.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Friend;
import com.gallatro.database.Pet;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

/**
 * Adapter to show a list of friends with their image and name (nickname)
 *
 */
public class FriendListAdapter extends ArrayAdapter<Friend> {
    /**
     * Activity's context
     */
    private final Context context;

    /**
     * List of friends to represent
     */
    private final ArrayList<Friend> values;

    /**
     *
     * @param context this activity's context
     * @param values array of friends to show
     */
    public FriendListAdapter(Context context, ArrayList<Friend> values) {
        super(context, R.layout.friends_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;

        /*
        * Add a row that allows to the user to invite other users
        */
        if (position == values.size() - 1 && values.get(position).getNickname() == null) {
            rowView = inflater.inflate(R.layout.friends_list_item_invite, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.friends_list_item, parent, false);

            // Get reference to icon in row
            ImageView imageView = (ImageView) rowView.findViewById(R.id.friens_list_item_icon);

            // Read and set the image asynchronously
            ImageUtilities.getBitmapAsync(values.get(position).getNickname(), imageView, getContext());

            // Set the name in the primary space
            TextView textView = (TextView) rowView.findViewById(R.id.friens_list_item_text);
            textView.setText(values.get(position).getNickname());

            // Get references to the secondary text view
            TextView textViewSecondary = (TextView) rowView.findViewById(R.id.friens_list_item_text_secondary);

            // Get instance to local database
            DBSqlite bd = new DBSqlite(getContext());
            // Get the list of pets from this friend
            ArrayList<Pet> pets = bd.getPetsFromFriend(values.get(position));

            // Build the string with the names of all the pets
            String petsNames = Utilities.getPetsNames(pets);

            // Set the secondary text with the pets of the friend
            textViewSecondary.setText(petsNames);
        }

        return rowView;
    }

}
