/*
 * Adapter that shows pets as rows with a check box, name, breed and picture, and writes each check
 * box change to the Pet at that position, so the selection lives in the list passed in. Pictures
 * are loaded from storage and cropped on a background thread, then set on the row when ready.
 */
package com.gallatro.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Pet;
import com.gallatro.settings.Preferences;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

import java.util.ArrayList;

/**
 * Custom array adapter for pet list with check boxes
 */

public class PetListCheckAdapter extends ArrayAdapter<Pet> {

    private final Context context;
    /**
     * Same list given to the superclass; getView indexes it directly by position.
     */
    private final ArrayList<Pet> values;

    public PetListCheckAdapter(Context context, ArrayList<Pet> values) {
        super(context, R.layout.friends_list_item, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated for every position, and convertView is not reused.
        View rowView = inflater.inflate(R.layout.list_pet_search_item, parent, false);
        //Initialize pet selected check
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.list_pet_search_item_checkBox);
        // The listener is attached before setChecked, so the initial setChecked also fires it and
        // writes the pet's current value back to it.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                values.get(position).setSelected(isChecked);
            }
        });
        checkBox.setChecked(values.get(position).isSelected());
        //Initialize imageView
        ImageView imageView = (ImageView) rowView.findViewById(R.id.list_pet_search_item_icon);
        String petName = values.get(position).getName();
        // The picture is looked up by the user's own nickname from Preferences together with the
        // pet's name.
        Preferences preferences = new Preferences(context);
        String nickname = preferences.getUserNickname();
        getBitmapAsync(nickname, petName, imageView);
        //Initialize pet name
        TextView textView = (TextView) rowView.findViewById(R.id.list_pet_search_item_text);
        textView.setText(values.get(position).getName());
        TextView textViewSecondary = (TextView) rowView.findViewById(R.id.list_pet_search_item_secondary);
        textViewSecondary.setText(values.get(position).getBreed());

        return rowView;
    }

    /**
     * Runs on the thread pool executor, so several rows can load at once; onPostExecute sets the
     * bitmap only when it is non-null, otherwise the view keeps the image from the row layout.
     */
    private void getBitmapAsync(final String nickname, final String petName, final ImageView imageView) {
        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bmp = ImageUtilities.loadPetPictureFriendFromStorage(nickname, petName, getContext());
                bmp = ImageUtilities.cropBitmap(bmp, 0);

                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);

                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
