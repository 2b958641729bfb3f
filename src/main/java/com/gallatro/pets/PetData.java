/*
 * Shows a stored pet's details in editable fields, building on PetChange, which supplies the
 * shared view fields, the database handle and the save and date-picker actions used here. onCreate
 * inflates the layout, reads the pet name from the launching intent or, after rotation, from the
 * saved state, then binds the views and finally fills them from the database record for that name.
 * The name must be known before setUpUI and setUpPetInfo run, since both skip their name-dependent
 * work when it is null or empty. The name is written back into the saved state so a recreated
 * activity reloads the same pet.
 */
package com.gallatro.pets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatro.database.Pet;
import com.gallatro.utilities.DateUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

import java.util.Date;

/**
 * Everything here is keyed by the pet's name: the record lookup, the stored picture and the
 * saved-state entry all use mPetNameOriginal.
 */
public class PetData extends PetChange
{
	/**
	 * One key serves both as the intent extra that names the pet and as the saved-state entry read
	 * back after rotation.
	 */
	public final static String EXTRA_PET_NAME = "name";

	//UI
	private TextView petNameTextView, petDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pet_data_view);

		setUpData();
		setUpToolbar();
		// Must run before setUpUI and setUpPetInfo, which both read mPetNameOriginal; setUpPetInfo
		// in turn writes into the views that setUpUI looks up, so those two cannot swap either.
		getExtras(savedInstanceState);
		setUpUI();
		setUpPetInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// getExtras reads the name back from here after rotation.
		outState.putSerializable(EXTRA_PET_NAME, mPetNameOriginal);
	}

	private void setUpToolbar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pet_data);
		setSupportActionBar(toolbar);
		// The navigation arrow simply finishes this activity.
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		setTitle(getString(R.string.title_activity_pet_data));
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {finish();}
		});
	}

	/**
	 * A null savedInstanceState means a fresh launch, so the intent extra is used; a launch with
	 * no extras leaves the name null, which makes the later setup steps skip their name-dependent
	 * work.
	 */
	private void getExtras(Bundle savedInstanceState)
	{
		if (savedInstanceState == null)
		{
			//Get values when open the app
			Bundle extras = getIntent().getExtras();
			if(extras == null) {mPetNameOriginal = null;}
			else {mPetNameOriginal = extras.getString(EXTRA_PET_NAME);}
		}
		else
		{
			//Get the values after screen rotation
			mPetNameOriginal = (String) savedInstanceState.getSerializable(EXTRA_PET_NAME);
		}
	}

	/**
	 * Every input view and both spinners are bound regardless of the name, but the save and date
	 * buttons get their click listeners here only when a non-empty name is known.
	 */
	private void setUpUI()
	{
		mImageViewPickPicture = (ImageView) findViewById(R.id.pet_data_view_imageButton_profile_icon);
		// Kept as a named reference because inside the anonymous listener "this" is the listener,
		// not the activity.
		final PetData activity = this;
		mImageViewPickPicture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageUtilities.launchPickPicture(activity);
			}
		});

		petNameTextView = (TextView)findViewById(R.id.pet_data_view_textView_name_title);
		petDescription = (TextView)findViewById(R.id.pet_data_view_textView_description);

		mPetNameEditText = (EditText)findViewById(R.id.pet_data_view_editText_name);
		mBreedEditText = (EditText)findViewById(R.id.pet_data_view_editText_breed);
		mBirthdayEditText = (EditText)findViewById(R.id.pet_data_view_editText_date);
		mWeightEditText = (EditText)findViewById(R.id.pet_data_view_editText_weight);
		mOwnerEditText = (EditText)findViewById(R.id.pet_data_view_editText_owner);

		//Pet type selector
		mSpinnerType = (Spinner) findViewById(R.id.pet_data_view_spinner_pet);
		ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this, R.array.pet_selector, android.R.layout.simple_spinner_item);
		adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerType.setAdapter(adapterType);

		//Sex selector
		mSpinnerSex = (Spinner) findViewById(R.id.pet_data_view_spinner_sex);
		ArrayAdapter<CharSequence> adapterSex = ArrayAdapter.createFromResource(this, R.array.sex_selector, android.R.layout.simple_spinner_item);
		adapterSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerSex.setAdapter(adapterSex);

		if(mPetNameOriginal != null && !mPetNameOriginal.isEmpty())
		{
			mButtonSave = (Button)findViewById(R.id.pet_data_view_button_save);
			mButtonSave.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// A tap while processingPicture is set is dropped, not queued.
					if (!processingPicture) tryAddPet(true);
				}
			});

			ImageButton buttonPickCalendar = (ImageButton) findViewById(R.id.pet_data_view_button_pick_date);
			buttonPickCalendar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					showDatePickerDialog();
				}
			});
		}
	}

	/**
	 * When old is true the bitmap is shown as given; when false it first goes through
	 * ImageUtilities.cropBitmap. A null bitmap shows the bundled no_image_large drawable instead.
	 */
	private void setPetImage(Bitmap picture, boolean old)
	{
		if (picture != null)
		{
			if (old) mImageViewPickPicture.setImageBitmap(picture);
			else mImageViewPickPicture.setImageBitmap(ImageUtilities.cropBitmap(picture, 0));
		}
		else
		{
			//Theres no image - load default one
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.no_image_large);
			mImageViewPickPicture.setImageBitmap(icon);
		}
	}

	/**
	 * Set up all the pet info
	 */
	private void setUpPetInfo()
	{
		Pet pet = mDb.getPetbyName(mPetNameOriginal);

		// With a null or empty name nothing below runs and the fields keep what the layout gives
		// them.
		if(mPetNameOriginal != null && !mPetNameOriginal.isEmpty())
		{
			petNameTextView.setText(mPetNameOriginal);
			mPetNameEditText.setText(mPetNameOriginal);

			//Get the saved type
			int positionPetType;
			String petTypePreference = pet.getPetType();
			// Positions must follow the order of R.array.pet_selector. Any unknown or missing type
			// (a name not stored gives a pet without one) selects position 0.
			switch (String.valueOf(petTypePreference))
			{
				case "Perro": positionPetType = 0;	break;
				case "Gato": positionPetType = 1; break;
				case "Otro": positionPetType = 2; break;
				default: positionPetType = 0;
			}
			mSpinnerType.setSelection(positionPetType);

			//Breed
			String petBreedPreference = pet.getBreed();
			mBreedEditText.setText(petBreedPreference);

			//Sex
			int positionPetSex;
			String petGender = pet.getGender();
			// Positions must follow R.array.sex_selector. Any unknown or missing value selects
			// position 0.
			switch (String.valueOf(petGender))
			{
				case "Macho": positionPetSex = 0;	break;
				case "Hembra": positionPetSex = 1; break;
				default: positionPetSex = 0;
			}
			mSpinnerSex.setSelection(positionPetSex);

			//Date
			Date dateBirthday = pet.getBirthday();
			// A missing birthday leaves the date field untouched.
			if(dateBirthday != null)
			{
				mBirthdayEditText.setText(DateUtilities.getTextBirthdayDate(dateBirthday));
			}

			//Weight
			String petWeightPreference = Float.toString(pet.getWeight());
			mWeightEditText.setText(petWeightPreference);

			//Owner
			String petOwnerPreference = pet.getOwner();
			mOwnerEditText.setText(petOwnerPreference);

			//Description text
			String petDescriptionText = petBreedPreference + " " + petGender;
			petDescription.setText(petDescriptionText);

			//Set bitmap
			Bitmap petPictureNew = ImageUtilities.loadPetPictureFromStorage(mPetNameOriginal, this);
			// When no stored picture is found the call is skipped, so the image view keeps
			// whatever it already shows.
			if(petPictureNew != null) setPetImage(petPictureNew, false);
		}
	}
}
