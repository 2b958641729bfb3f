/*
 * Displays a read-only profile for a pet passed as a serialized Pet in the EXTRA_PET intent extra.
 * onCreate sets up the toolbar, copies the name, type, age text and breed into their text views,
 * picks a sex icon, and hands the picture lookup to a background task so decoding and storage
 * reads stay off the main thread. Each text view is set only when its value is non-null, and
 * nothing is filled when the extra is absent.
 */
package com.gallatro.pets;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Pet;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

public class PetInfo extends ActionBarActivity
{
	public final static String EXTRA_PET = "Pet";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pet_info_view);

		Toolbar toolbar = (Toolbar) findViewById(R.id.pet_info_view_toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		// An empty title leaves the toolbar showing only the back arrow.
		setTitle("");
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v){finish();}
		});

		// Without the extra this is null and every view keeps its layout default.
		Pet petData = (Pet) getIntent().getSerializableExtra(EXTRA_PET);
		if (petData != null)
		{
			String petName = petData.getName();
			String petType = petData.getPetType();
			String petSex = petData.getGender();
			String petAge = petData.getAgeText();
			String petBreed = petData.getBreed();

			ImageView petImage = (ImageView) findViewById(R.id.pet_info_view_imageView_picture_pet);
			getBitmapAsync(petData, petImage);

			TextView petNameTextView = (TextView) findViewById(R.id.pet_info_view_textView_pet_name);
			if (petName != null) petNameTextView.setText(petName);

			TextView petTypeTextView = (TextView) findViewById(R.id.pet_info_view_textView_pet_type);
			if (petType != null) petTypeTextView.setText(petType);

			TextView petAgeTextView = (TextView) findViewById(R.id.pet_info_view_textView_description_1);
			if (petAge != null) petAgeTextView.setText(petAge);

			TextView petBreedTextView = (TextView) findViewById(R.id.pet_info_view_textView_description_2);
			if (petBreed != null) petBreedTextView.setText(petBreed);

			//Set up sex icon
			ImageView sexIcon = (ImageView) findViewById(R.id.pet_info_view_imageView_sex);
			// The text "null" counts as a missing value; any value other than "Macho" or "Hembra"
			// leaves the icon as the layout sets it.
			if(petSex != null && !petSex.equals("null"))
			{
				switch (petSex)
				{
					case "Macho":
						sexIcon.setImageResource(R.drawable.ic_male_white);
						break;
					case "Hembra":
						sexIcon.setImageResource(R.drawable.ic_female_white);
						break;
				}
			}
		}
	}

	/**
	 * Get the bitmap
	 */
	private void getBitmapAsync(final Pet pet, final ImageView imageView)
	{
		// Running on the thread pool lets several picture loads proceed in parallel rather than
		// queuing on AsyncTask's serial default executor.
		new AsyncTask<Void, Void, Bitmap>()
		{
			@Override protected Bitmap doInBackground(Void... params)
			{
				Bitmap petBitmap = null;
				// The first encoded field that is present wins, and its decoded result is returned
				// even if it is null; device storage is consulted only when both fields are null
				// or hold the text "null". Pictures from the older sources are converted from
				// circle to square.
				String petPictureLarge = pet.getPetPictureLarge();
				String petPictureOld = pet.getPetPicture();

				//Old and large version
				if (petPictureLarge != null && !petPictureLarge.equals("null"))
				{
					petBitmap = ImageUtilities.getBitmapFromString(petPictureLarge);
				}
				else if (petPictureOld != null && !petPictureOld.equals("null"))
				{
					Bitmap petBitmapOld = ImageUtilities.getBitmapFromString(petPictureOld);
					petBitmap = Utilities.circleImageToSquare(petBitmapOld);
				}
				else
				{
					//Load the pet image saved in the device
					petBitmap = ImageUtilities.loadPetPictureFriendFromStorage(pet.getUserNickname(), pet.getName(), getApplicationContext());
					// The newer storage location, keyed by nickname and pet name, is tried first;
					// only if it yields nothing is the older one, keyed by nickname alone, read.
					if (petBitmap == null)
					{
						//If there is no image, try to load from old storage
						Bitmap petBitmapOld = ImageUtilities.loadPetPictureFriendFromStorageOLD(pet.getUserNickname(), getApplicationContext());
						if (petBitmapOld != null)
						{
							petBitmap = Utilities.circleImageToSquare(petBitmapOld);
						}
					}
				}

				return petBitmap;
			}

			// Runs on the main thread, where touching the view is allowed; a null result keeps the
			// current image.
			@Override protected void onPostExecute(Bitmap result)
			{
				super.onPostExecute(result);
				if(result != null) imageView.setImageBitmap(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
