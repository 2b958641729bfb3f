package com.gallatro.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.gallatro.database.ChatMessage;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;

/**
 * This class controls the chat and it is the parent class of ChatWithGroup and
 * ChatWithFriend
 */
public class Chat extends AppCompatActivity {
	public EditText messageEditText;
	public String friendname;
	public String username;
	public String groupId;
	public String groupName;
	public boolean isChannel;
	private ImageButton buttonSendMessage;

	/**
	 * Hides the keyboard when the chat is paused; any failure doing so is caught so it cannot
	 * escape onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		try {
			hideSoftKeyboard(this);
		} catch (Exception e) {
			// Only a non-null message is logged.
			if (e.getMessage() != null) {
				Log.e(getString(R.string.error), e.getMessage());
			}
		}

	}

	// Hides the soft keyboard
	public static void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus()
				.getWindowToken(), 0);
	}

	/**
	 * Gets the extras from the bundle
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	public void getExtras(Bundle savedInstanceState) {
		// On first launch the values come from the intent, on recreation from the state saved in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras == null) {
				friendname = null;
				username = null;
				groupId = null;
				isChannel = false;
			} else {
				friendname = extras.getString("friendname");
				username = extras.getString("nickname");
				// A friend name marks a one-to-one chat; groupId and isChannel are read only when
				// it is absent, so they keep their defaults (null, false) in a friend chat.
				if (friendname == null) {
					groupId = extras.getString("groupId");
					isChannel = extras.getBoolean("isChannel");
				}
			}
		} else {
			friendname = (String) savedInstanceState.getSerializable("friendname");
			username = (String) savedInstanceState.getSerializable("nickname");
			if (friendname == null) {
				groupId = (String) savedInstanceState.getSerializable("groupId");
				// Saved with putBoolean, so the stored value is a Boolean and the cast holds.
				isChannel = (Boolean) savedInstanceState.getSerializable("isChannel");
			}
		}

		// The group name is not saved with the state; it is looked up again from the database each
		// time.
		if (groupId != null) {
			DBSqlite db = new DBSqlite(getApplicationContext());
			groupName = db.getGroupName(groupId);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("friendname", friendname);
		savedInstanceState.putString("nickname", username);
		savedInstanceState.putString("groupId", groupId);
		savedInstanceState.putBoolean("isChannel", isChannel);
		// Every field read back by getExtras is stored here under the same key.
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Setup the buttons of the chat
	 */
	public void setUpButtons() {
		// Send button
		buttonSendMessage = (ImageButton) findViewById(R.id.chat_friend_button_send);
		buttonSendMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sendMessage();

			}

		});
		// Sending stays disabled until the text watcher sees non-blank text.
		buttonSendMessage.setEnabled(false);

	}
	
	/**
	 * Setup the texts of the chat
	 */
	public void setUpEditTexts(){
		// MessageEditText
		
		messageEditText = (EditText) findViewById(R.id.chat_friend_editText_message);
		messageEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Check if the field is empty
				if (s.toString().trim().length() == 0) {
					buttonSendMessage.setEnabled(false);
					buttonSendMessage
							.setImageResource(R.drawable.ic_action_content_send_disabled);
				} else {
					buttonSendMessage.setEnabled(true);
					buttonSendMessage
							.setImageResource(R.drawable.ic_action_content_send_active);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Sends a message. Overwrite in child classes
	 */
	public void sendMessage() {

	}

	/**
	 * Launches the picker to choose a picture from the phone
	 */
	public void pickPicture(){
		ImageUtilities.launchPickPicture(this);
	}

	/**
	 * Gets the result from the gallery pick and sends it to the SendPicture view
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param imageReturnedIntent
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Only the picture picker's result with RESULT_OK is handled; every other result is ignored.
		switch (requestCode) {
		case ImageUtilities.PICK_PICTURE_REQUEST:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = imageReturnedIntent.getData();
				
				// The chosen image is passed on as a URI string.
				goToSendPicture(selectedImage.toString());
			}
		}
	}
	/**
	 * Goes to SendPicture activity
	 * @param pictureToSend
	 */
	public void goToSendPicture(String pictureToSend){
		Intent intent = new Intent(this, SendPicture.class);
		
		// In a friend chat groupId is null, and in a group chat the recipient is null, so
		// SendPicture receives whichever one applies.
		ChatMessage message = new ChatMessage();
		message.setPictureUri(pictureToSend);
		message.setTo(friendname);
		message.setFrom(username);
		message.setGroupId(groupId);

		intent.putExtra("chatMessage", message);
		
		startActivity(intent);
		
	}
}
