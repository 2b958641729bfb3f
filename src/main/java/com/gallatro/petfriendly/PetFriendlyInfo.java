package com.gallatro.petfriendly;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.PetFriendly;
import com.gallatro.wipet.R;

/**
 * The details of a pet-friendly place (extra "PetFriendly", its distance already set): type icon,
 * title, description, distance and the contact data it has.
 */
public class PetFriendlyInfo extends ActionBarActivity {

    protected PetFriendly petFriendly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        petFriendly = (PetFriendly) getIntent().getSerializableExtra("PetFriendly");

        Toolbar toolbar = (Toolbar) findViewById(R.id.pet_friendly_info_view_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        setTitle("");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ((ImageView) findViewById(R.id.pet_friendly_info_view_imageView_type)).setImageResource(petFriendly.getIcon());
        setText(R.id.pet_friendly_info_view_textView_title, petFriendly.getTitle());
        setText(R.id.pet_friendly_info_view_textView_description, petFriendly.getDescription());
        setText(R.id.pet_friendly_info_view_textView_distance, petFriendly.getDistanceToText());
        setText(R.id.pet_friendly_info_view_textView_address, petFriendly.getAddress());
        setText(R.id.pet_friendly_info_view_textView_phone, petFriendly.getPhone());
        setText(R.id.pet_friendly_info_view_textView_mail, petFriendly.getMail());
        setText(R.id.pet_friendly_info_view_textView_web, petFriendly.getWeb());
    }

    protected int getLayout() {
        return R.layout.pet_friendly_info_view;
    }

    /**
     * A field the place lacks (null, empty or the text "null") is hidden.
     */
    private void setText(int id, String text) {
        TextView view = (TextView) findViewById(id);
        if (text == null || text.isEmpty() || text.equals("null")) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
