package com.gallatro.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Class that extends ArrayAdapter to display the chat conversations available.
 */
public class ChatsListAdapter extends ArrayAdapter<ChatConversation> {

    private final Context context;

    /**
     * This is the same list handed to super, so changes made through clear and addAll are what
     * getView reads.
     */
    private final ArrayList<ChatConversation> values;

    public ChatsListAdapter(Context context, ArrayList<ChatConversation> values) {
        super(context, R.layout.chats_list_item, values);

        this.context = context;

        this.values = values;
    }

    /**
     * convertView is ignored and a new row is inflated on every call, so a row without unread
     * messages never keeps a badge or colour from an earlier row.
     */
    @SuppressWarnings("all")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the layout inflater to inflate the new custom layout for the item
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Get the count
        final int count = values.get(position).getNoReadMessagesCount();

        // Inflate the layout for the item of the list
        View rowView = inflater.inflate(R.layout.chats_list_item, parent, false);

        // Query the textView for the title
        TextView textView = (TextView) rowView.findViewById(R.id.chats_list_item_text);

        // Query the imageView for the profile picture
        ImageView imageView = (ImageView) rowView.findViewById(R.id.chats_list_item_icon);

        // Variables to be populated
        String imageName;
        String groupId;

        // Get the title
        imageName = values.get(position).getTitle();

        // Try to get the groupId for this chat
        groupId = values.get(position).getGroupId();

        // Group rows load their image file by groupId. Rows with a null groupId load a friend
        // image by title. An empty groupId takes the group branch here.
        if (groupId != null) {

            // Set the file name
            imageName = groupId;

            // Load the image and set it
            getBitmapAsync(imageName, imageView, true);

        } else {

            getBitmapAsync(imageName, imageView, false);

        }

        // Set the title
        textView.setText(values.get(position).getTitle());

        // Query the textView to show the secondary text, with the last message
        TextView textViewSecondary = (TextView) rowView.findViewById(R.id.chats_list_item_text_secondary);

        // If there are messages not read
        if (count > 0) {

            // Change the secondary message color
            textViewSecondary.setTextColor(Color.parseColor("#678DC8"));

            // Query the badge for the count of messages
            TextView textCount = (TextView) rowView.findViewById(R.id.chat_list_item_textView_count);

            // Show the background for the count TextView
            textCount.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_blue_circle));

            // Set the count to the number of messages not read
            textCount.setText(Integer.toString(count));

        }

        // Secondary Text
        textViewSecondary.setText(values.get(position).getLastMessage());

        // Set up the date of the last message
        TextView textViewLastDate = (TextView) rowView.findViewById(R.id.chat_list_item_textView_date);

        // Get the date
        Date date = values.get(position).getLastMessageDate();

        // Check if the date is not null
        if (date != null) {
            // Set up the format to show the date
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            // Shown as day-month-year and 24-hour time; the row's date stays empty when there is
            // no last message date.
            final String dateTxt = dateFormat.format(date);

            // Show the date in the TextView
            textViewLastDate.setText(dateTxt);
        }

        return rowView;
    }

    /**
     * Loads and crops the image on the thread pool. Rows are not recycled, so the captured
     * ImageView still belongs to the same row when the result arrives.
     */
    private void getBitmapAsync(final String strName, final ImageView imageView, final boolean isGroupImage) {

        new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {

                Bitmap bitmap = null;

                // If it is a group image try to load it from the device
                if (isGroupImage) {
                    // Try to load and crop the image
                    bitmap = ImageUtilities.cropBitmap(ImageUtilities.loadGroupImageFromStorage(strName, getContext()),
                            0);

                } else {

                    // Try to load and crop the image
                    bitmap = ImageUtilities.cropBitmap(ImageUtilities.loadProfileImageFriendFromStorage(strName, getContext()),
                            0);
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                // Set the image
                if (result != null) {
                    // With no stored image, the row keeps the icon its layout provides.
                    imageView.setImageBitmap(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
