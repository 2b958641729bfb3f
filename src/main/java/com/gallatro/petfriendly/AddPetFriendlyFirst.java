/*
 * Collects a place's title, type and description, checks them, and hands them as the extras
 * "title", "pfType" and "description" to AddPetFriendlySecond. Nothing is stored or sent to the
 * server from this screen.
 */
package com.gallatro.petfriendly;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

/**
 * First step of adding a pet-friendly place: title, type and description. The place is put on the
 * map in AddPetFriendlySecond, which closes this screen through the static activity once the place
 * is stored.
 */
public class AddPetFriendlyFirst extends ActionBarActivity {

    /**
     * Points at the latest instance. It is set in each onCreate and not cleared in this file, so
     * the next step can finish it.
     */
    public static Activity activity;

    private EditText titleEditText;
    private EditText descriptionEditText;
    private Spinner spinnerType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_pet_friendly_first_view);
        // The field is set before the next step can start, which happens only from this screen's
        // button.
        activity = this;

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_petfriendly_first);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle(getString(R.string.title_activity_add_pet_friendly_first));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleEditText = (EditText) findViewById(R.id.add_pet_friendly_first_view_editText_title);
        descriptionEditText = (EditText) findViewById(R.id.add_pet_friendly_first_view_editText_description);

        // Position 0 is the "choose a type" placeholder.
        spinnerType = (Spinner) findViewById(R.id.add_pet_friendly_first_view_spinner_type);
        // The entries come from the petfriendly_selector array, so its order fixes which position
        // maps to which type code.
        ArrayAdapter<CharSequence> adapterType = ArrayAdapter.createFromResource(this,
                R.array.petfriendly_selector, android.R.layout.simple_spinner_item);
        adapterType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(adapterType);

        Button buttonNext = (Button) findViewById(R.id.add_pet_friendly_first_view_button_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryGoToSecondStep();
            }
        });
    }

    /**
     * The same checks as UpdatePetFriendly; the type is sent as its code, the spinner position
     * less the placeholder, which AddPetFriendlySecond sends on as it is.
     */
    private void tryGoToSecondStep() {
        // Every check runs, unlike Login's chain that stops at the first error, so all wrong
        // fields show their error at once; cancel records whether any check failed.
        titleEditText.setError(null);
        descriptionEditText.setError(null);

        String title = titleEditText.getText().toString();
        int type = spinnerType.getSelectedItemPosition();
        String description = descriptionEditText.getText().toString();
        boolean cancel = false;

        if (TextUtils.isEmpty(title)) {
            titleEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Utilities.isValidName(title)) {
            titleEditText.setError(getString(R.string.error_invalid_petfriendly_name));
            cancel = true;
        } else if (title.length() >= 30) {
            titleEditText.setError(getString(R.string.error_invalid_petfriendly_name_lenght));
            cancel = true;
        }
        // The shown item uses Android's simple_spinner_item layout, which is a TextView, so the
        // cast holds and the error appears on the spinner itself.
        if (type == 0) {
            ((TextView) spinnerType.getSelectedView()).setError(getString(R.string.error_field_required));
            cancel = true;
        }
        if (TextUtils.isEmpty(description)) {
            descriptionEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (description.length() > 140) {
            descriptionEditText.setError(getString(R.string.error_invalid_petfriendly_description_lenght));
            cancel = true;
        }

        if (!cancel) {
            Intent intent = new Intent(this, AddPetFriendlySecond.class);
            intent.putExtra("title", title);
            // The placeholder is subtracted: position 3 sends code 2, and position 1 sends code 0.
            intent.putExtra("pfType", type - 1);
            intent.putExtra("description", description);
            // This screen is not finished here, so it stays beneath the second step.
            startActivity(intent);
        }
    }
}
