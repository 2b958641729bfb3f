/*
 * Reuses the info screen with a scrolling layout and adds a horizontal list of the place's
 * channels. The channels are fetched from the server's GetPetFriendlyChannels API, with the place
 * as the request body.
 */
package com.gallatro.petfriendly;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.gallatro.database.ChatGroup;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The details of a professional place (type 8), with its channels as cards that can be followed.
 */
public class PetFriendlyInfoScrolling extends PetFriendlyInfo {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This view exists only in the scrolling layout, which getLayout selects during
        // super.onCreate; that call also sets the petFriendly used below.
        final RecyclerView channels = (RecyclerView) findViewById(R.id.pet_friendly_info_view_channels);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        channels.setLayoutManager(llm);

        Home.mClient.invokeApi("GetPetFriendlyChannels", petFriendly, ChatGroup[].class, new ApiOperationCallback<ChatGroup[]>() {
            @Override
            public void onCompleted(ChatGroup[] result, Exception exception, ServiceFilterResponse response) {
                // On an error the list gets no adapter and so shows nothing; on success the array
                // is copied into a new ArrayList for ChannelsAdapter.
                if (exception == null) {
                    channels.setAdapter(new ChannelsAdapter(PetFriendlyInfoScrolling.this, new ArrayList<ChatGroup>(Arrays.asList(result))));
                }
            }
        });
    }

    @Override
    protected int getLayout() {
        return R.layout.pet_friendly_info_scrolling_view;
    }
}
