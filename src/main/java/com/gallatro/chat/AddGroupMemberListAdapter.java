/*
 * Builds each row of a friend picker for one group: it inflates a new row, shows the friend's
 * nickname, and starts a background task that loads and crops the friend's stored profile image
 * into the row's icon. On every call it asks the local database whether the friend is already in
 * the group given at construction. Members are greyed out, disabled and labelled as already added.
 * Other friends show their pets' names as secondary text.
 */
package com.gallatro.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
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
 * Adapter for the list of friends that can be added to a group.
 */
public class AddGroupMemberListAdapter extends ArrayAdapter<Friend> {
	private final Context context;
	private final ArrayList<Friend> values;
	private final String groupId;

	public AddGroupMemberListAdapter(Context context,
			ArrayList<Friend> values, String groupId) {
		super(context, R.layout.friends_list_item, values);
		this.context = context;
		this.values = values;
		this.groupId = groupId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		View rowView = inflater.inflate(R.layout.friends_list_item, parent,
				false);

		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.friens_list_item_icon);
		// The image loads off the UI thread, so the row returns at once and the icon keeps its
		// layout default until the task ends.
		getBitmapAsync(values.get(position).getNickname(), imageView);

		TextView textView = (TextView) rowView
				.findViewById(R.id.friens_list_item_text);
		textView.setText(values.get(position).getNickname());

		TextView textViewSecondary = (TextView) rowView
				.findViewById(R.id.friens_list_item_text_secondary);

		DBSqlite db = new DBSqlite(context);
		// Membership in this adapter's group decides which of the two row styles is applied.
		if (db.isUserInGroup(values.get(position).getNickname(), this.groupId)) {
			rowView.setEnabled(false);
			rowView.setOnClickListener(null);
			textView.setTextColor(Color.GRAY);
			textViewSecondary.setTextColor(Color.GRAY);
			textViewSecondary
					.setText(R.string.group_member_already_added);

		} else {
			DBSqlite bd = new DBSqlite(getContext());

			// For a friend not yet in the group, the secondary line lists that friend's pets,
			// joined into one string by Utilities.getPetsNames.
			ArrayList<Pet> pets = bd.getPetsFromFriend(values.get(position));
			String petsNames = Utilities.getPetsNames(pets);

			textViewSecondary.setText(petsNames);
		}

		return rowView;
	}

	/**
	 * Gets the asynchronously bitmap.
	 * 
	 * @param nickname
	 *            the nickname
	 * @param imageView
	 *            the image view
	 */
	private void getBitmapAsync(final String nickname,
			final ImageView imageView) {

		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... voids) {
				// <------ Background work is performed here
				Bitmap bitmap = ImageUtilities.loadProfileImageFriendFromStorage(nickname, getContext());
				// Cropping also runs in the background, so the UI thread only has to set the
				// finished bitmap.
				bitmap = ImageUtilities.cropBitmap(bitmap, 0);
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// <------ UI work is performed here
				super.onPostExecute(result);
				// If no image could be loaded, the icon is left as it is.
				if (null != result){
					imageView.setImageBitmap(result);
				}
			}
		};

		// The thread pool executor lets the image loads for several rows run in parallel instead
		// of queuing on the serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
