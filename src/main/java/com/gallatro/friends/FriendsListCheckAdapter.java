/*
 * Shows friends as checkable rows with avatar, nickname and pet names, and records each tick on
 * the matching Friend, so the caller can read the selection back from the list it passed in.
 */
package com.gallatro.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Friend;
import com.gallatro.database.Pet;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.util.ArrayList;

public class FriendsListCheckAdapter extends ArrayAdapter<Friend> {
	private final Context context;
	private final ArrayList<Friend> values;

	public FriendsListCheckAdapter(Context context, ArrayList<Friend> values) {
		super(context, R.layout.friends_list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.list_friends_check_item,
				parent, false);

		CheckBox checkBox = (CheckBox) rowView
				.findViewById(R.id.list_friends_check_item_checkBox);
		// The listener is attached before setChecked, so restoring the stored state fires it once
		// with that same value. It writes each tick into the Friend at this position, which keeps
		// the selection even though every getView inflates a new row.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				values.get(position).setSelected(isChecked);
			}
		});
		checkBox.setChecked(values.get(position).isSelected());

		ImageView imageView = (ImageView) rowView
				.findViewById(R.id.list_friends_check_item_icon);
		ImageUtilities.getBitmapAsync(values.get(position).getNickname(),
				imageView, getContext());

		TextView textView = (TextView) rowView
				.findViewById(R.id.list_friends_check_item_text);
		textView.setText(values.get(position).getNickname());

		TextView textViewSecondary = (TextView) rowView
				.findViewById(R.id.list_friends_check_item_text_secondary);

		// Obtain pets names

		DBSqlite bd = new DBSqlite(getContext());
		// Each row drawn opens its own DBSqlite to look up this friend's pets, and
		// Utilities.getPetsNames joins their names into the secondary line.
		ArrayList<Pet> pets = bd.getPetsFromFriend(values.get(position));
		String petsNames = Utilities.getPetsNames(pets);
		textViewSecondary.setText(petsNames);

		return rowView;
	}
}
