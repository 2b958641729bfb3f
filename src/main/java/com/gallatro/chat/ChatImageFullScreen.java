/*
 * Shows one chat image full screen. The file name, extension and a sent flag come from intent
 * extras. Sent images load from app storage and others from the gallery, and the view stays empty
 * if loading returns null. The toolbar's back arrow finishes the activity.
 */
package com.gallatro.chat;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

public class ChatImageFullScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_image_view);
        setUpToolbar();
        String fileName = getIntent().getStringExtra("com.gallatro.picture_name");
        String fileExtension = getIntent().getStringExtra("com.gallatro.picture_extension");
        // A missing sent flag defaults to false, which means the gallery load path.
        boolean sent = getIntent().getBooleanExtra("com.gallatro.picture_sent", false);
        Bitmap picture;
        ImageView image = (ImageView)findViewById(R.id.chat_image_view_image);

        if(sent) {
            picture = ImageUtilities.loadImageFromStorage(fileName, this, fileExtension);
        }else{
            picture = ImageUtilities.loadImageFromGallery(fileName, this, fileExtension);
        }

        if(picture != null) {
            image.setImageBitmap(picture);
        }
    }



    private void setUpToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_chat_image_view);
        // The empty title keeps the toolbar free of text above the image.
        setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
