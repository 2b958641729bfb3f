/*
 * Adapts a list of pets to rows showing each pet's picture, name and breed. getView inflates a new
 * row on every call and starts a background task that loads the pet's picture from device storage,
 * using the current user's nickname together with the pet's name, crops it, and sets it on that
 * row's image view when it is ready.
 */
package com.gallatro.pets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Pet;
import com.gallatro.settings.Preferences;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

import java.util.ArrayList;

public class PetListAdapter extends ArrayAdapter<Pet>
{
	private final Context context;
	/**
	 * Same list handed to the superclass; getView reads each row's name and breed from it by
	 * position.
	 */
	private final ArrayList<Pet> values;

	public PetListAdapter(Context context, ArrayList<Pet> values)
	{
		super(context, R.layout.friends_list_item, values);
		this.context = context;
		this.values = values;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//Inflate the list item
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.friends_list_item, parent, false);

		//Set the pet picture
		ImageView imageView = (ImageView) rowView.findViewById(R.id.friens_list_item_icon);
		final String petName = values.get(position).getName();

		// The nickname is read from preferences once per row and selects whose stored pictures are
		// searched.
		Preferences preferences = new Preferences(context);
		String nickname = preferences.getUserNickname();
		getBitmapAsync(nickname, petName, imageView, position);

		//Set the pet name
		TextView textView = (TextView) rowView.findViewById(R.id.friens_list_item_text);
		textView.setText(values.get(position).getName());

		//Set the pet breed
		TextView textViewSecondary = (TextView) rowView.findViewById(R.id.friens_list_item_text_secondary);
		textViewSecondary.setText(values.get(position).getBreed());

		return rowView;
	}

	/**
	 * Get the bitmap
	 */
	private void getBitmapAsync(final String nickname, final String petName,
                              final ImageView imageView, final int position)
	{
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override protected Bitmap doInBackground(Void... params)
			{
				// Loading and cropping both happen on the background thread, so only the finished
				// bitmap reaches onPostExecute, which ignores a null result.
				Bitmap friendPicture = ImageUtilities.loadPetPictureFriendFromStorage(nickname, petName, getContext());
				return ImageUtilities.cropBitmap(friendPicture, 0);
			}

			@Override protected void onPostExecute(Bitmap result)
			{
				super.onPostExecute(result);
				if(result != null) imageView.setImageBitmap(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
