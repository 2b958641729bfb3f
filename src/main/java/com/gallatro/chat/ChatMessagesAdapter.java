/*
 * Turns each row of a messages cursor into a chat bubble view. newView inflates the row layout
 * once, and bindView fills it on every (re)use. A message counts as sent when its sender equals
 * the user's nickname, read once when the adapter is built. That flag decides the text alignment,
 * where a picture is loaded from, and whether the sender's name is shown in group chats.
 */
package com.gallatro.chat;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.settings.Preferences;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

/**
 * The rows of a chat, from a messages cursor (_id, fromUser, text, date, isInfo, fileName,
 * fileExtension, sentAt). A picture row shows the picture, and a tap opens it full screen. The
 * friend's picture the chats hand in is not drawn: the rows carry no avatar.
 */
public class ChatMessagesAdapter extends CursorAdapter {

    /**
     * Read once in the constructor, so a nickname changed while the adapter lives is not noticed
     * until a new adapter is made.
     */
    private final String userNickname;
    private final boolean isGroup;

    public ChatMessagesAdapter(Context context, Cursor cursor, int flags, Bitmap friendImage, boolean isGroup) {
        super(context, cursor, flags);
        this.userNickname = new Preferences(context).getUserNickname();
        this.isGroup = isGroup;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the ListView adds the row itself; passing parent still
        // lets the layout's parameters apply.
        return LayoutInflater.from(context).inflate(R.layout.chat_message_item, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        // getColumnIndex gives -1 for a missing column, so the cursor must carry every column
        // named here.
        String from = cursor.getString(cursor.getColumnIndex("fromUser"));
        String text = cursor.getString(cursor.getColumnIndex("text"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        // The flag is stored as an integer: only 1 means true, and 0 or any other value is a
        // normal message.
        boolean isInfo = cursor.getInt(cursor.getColumnIndex("isInfo")) == 1;
        final String fileName = cursor.getString(cursor.getColumnIndex("fileName"));
        final String fileExtension = cursor.getString(cursor.getColumnIndex("fileExtension"));
        // A null sender never counts as sent, so such rows render as received.
        final boolean sent = from != null && from.equals(userNickname);

        TextView fromView = (TextView) view.findViewById(R.id.chat_message_item_from);
        // The sender is named only for others' messages in a group; info rows have none.
        fromView.setText(isGroup && !sent && !isInfo && from != null ? from : "");
        // Visibility follows the text just set, so an empty name collapses the line instead of
        // leaving a blank gap.
        fromView.setVisibility(fromView.getText().length() > 0 ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) view.findViewById(R.id.chat_message_item_text);
        textView.setText(text == null ? "" : text);
        textView.setGravity(sent ? Gravity.RIGHT : Gravity.LEFT);

        TextView dateView = (TextView) view.findViewById(R.id.chat_message_item_date);
        dateView.setText(date == null ? "" : date);

        ImageView pictureView = (ImageView) view.findViewById(R.id.chat_message_item_picture);
        // A null fileName means a text-only row; any non-null name, even an empty one, takes the
        // picture branch.
        if (fileName != null) {
            // Pictures the user sent are loaded from app storage and received ones from the
            // gallery, and the same sent flag travels to the full-screen view.
            Bitmap picture = sent ? ImageUtilities.loadImageFromStorage(fileName, context, fileExtension)
                    : ImageUtilities.loadImageFromGallery(fileName, context, fileExtension);
            pictureView.setImageBitmap(picture);
            pictureView.setVisibility(View.VISIBLE);
            pictureView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ChatImageFullScreen.class);
                    intent.putExtra("com.gallatro.picture_name", fileName);
                    intent.putExtra("com.gallatro.picture_extension", fileExtension);
                    intent.putExtra("com.gallatro.picture_sent", sent);
                    context.startActivity(intent);
                }
            });
        } else {
            // Rows are recycled, so the picture must be hidden and its listener cleared, or a text
            // row would keep the previous row's image and tap action.
            pictureView.setVisibility(View.GONE);
            pictureView.setOnClickListener(null);
        }
    }
}
