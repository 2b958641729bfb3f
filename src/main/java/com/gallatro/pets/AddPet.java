/*
 * Builds the add-pet form on top of the shared PetChange activity. onCreate inflates the layout,
 * creates the preferences and database helpers, sets up the toolbar and then binds every form view
 * into the PetChange fields. The picture, date and save buttons hand off to PetChange methods,
 * which pick a picture, show a date picker, and validate and upload the form. Saving always calls
 * tryAddPet with false, so this screen only creates new pets.
 */
package com.gallatro.pets;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

public class AddPet extends PetChange {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setUpToolbar and setUpUI, since both look their views up
        // with findViewById.
        setContentView(R.layout.add_pet_view);

        // Runs first so mPreferences and mDb exist before a picked picture or a save click reaches
        // PetChange code that uses them.
        setUpData();
        setUpToolbar();
        setUpUI();
    }

    private void setUpToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.add_pet_view_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_add_pet));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the screen without saving anything.
                finish();
            }
        });
    }

    private void setUpUI() {
        mImageViewPickPicture = (ImageView) findViewById(R.id.add_pet_view_imageButton_profile_icon);

        // Kept for the click listener, where this would refer to the anonymous listener instead of
        // the activity.
        final AddPet activity = this;

        mImageViewPickPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageUtilities.launchPickPicture(activity);
            }
        });

        mPetNameEditText = (EditText) findViewById(R.id.add_pet_view_editText_name);
        mBreedEditText = (EditText) findViewById(R.id.add_pet_view_editText_breed);
        mBirthdayEditText = (EditText) findViewById(R.id.add_pet_view_editText_date);
        mWeightEditText = (EditText) findViewById(R.id.add_pet_view_editText_weight);
        mOwnerEditText = (EditText) findViewById(R.id.add_pet_view_editText_owner);

        mSpinnerType = (Spinner) findViewById(R.id.add_pet_view_spinner_pet);
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this,
                R.array.pet_selector, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerType.setAdapter(adapterType);

        mSpinnerSex = (Spinner) findViewById(R.id.add_pet_view_spinner_sex);
        ArrayAdapter<CharSequence> adapterSex = ArrayAdapter.createFromResource(this,
                R.array.sex_selector, android.R.layout.simple_spinner_item);
        adapterSex.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerSex.setAdapter(adapterSex);

        ImageButton buttonPickCalendar = (ImageButton) findViewById(R.id.add_pet_view_button_pick_date);
        buttonPickCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePickerDialog();
            }
        });

        mButtonSave = (Button) findViewById(R.id.add_pet_view_button_save);
        mButtonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a picked picture is still being processed the click is ignored; the flag
                // clears when PetChange receives the picture-finished broadcast.
                if (!processingPicture) {
                    tryAddPet(false);
                }
            }
        });
    }
}
