/*
 * Shows each sent friend request, given as a plain string, as a one-line row in a list.
 */
package com.gallatro.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallatro.wipet.R;

import java.util.ArrayList;

public class FriendRequestsSendedListAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> values;

	public FriendRequestsSendedListAdapter(Context context,
			ArrayList<String> values) {
		super(context, R.layout.friends_list_item, values);
		this.context = context;
		this.values = values;
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView, then fills its text view
	 * with the string at this position in the list passed to the constructor.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(
				R.layout.friend_requests_sended_list_item, parent, false);
		TextView textView = (TextView) rowView
				.findViewById(R.id.friend_requests_sended_list_item_text);
		textView.setText(values.get(position));

		return rowView;
	}
}
