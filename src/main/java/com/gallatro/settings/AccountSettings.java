/*
 * Shows the signed-in user's nickname and mail from Preferences and profile picture, and lets the
 * user edit and send mail and password, change the picture or log out. Edit mode is toggled by
 * enableEdit and disableEdit, and the screen starts read-only. Save validates the fields in
 * trySaveChanges, then updateUser calls the remote "UpdateAccount" API through Home.mClient with a
 * blocking progress dialog. The picture reloads from storage when a REFRESH_HOME_MENU broadcast
 * arrives; the receiver is registered in onCreateView and unregistered in onDestroy. A picked
 * image comes back through onActivityResult and is loaded by SetUpPictureTask.
 */
package com.gallatro.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.server.RegistrationRequest;
import com.gallatro.server.ServerErrorCodes;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.MainActivity;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

public class AccountSettings extends Fragment {
	/**
	 * Created in onCreateView and read by updateUser and logout, so those run only after the view
	 * exists.
	 */
	private Preferences preferences;
	private ImageView imageViewProfilePicture;
	private ImageButton buttonSave, buttonCancel;
	private EditText nicknameEditText, mailEditText, passEditText;
	/**
	 * Kept in a field so the API callback, which runs later, can dismiss the dialog opened in
	 * updateUser.
	 */
	private ProgressDialog pd;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated with attachToRoot false because the fragment framework adds the
		// returned view to the container itself.
		final View rootView = inflater.inflate(
				R.layout.account_settings_view, container, false);
		//Para refrescar la imagen de perfil al actualizar el menú
		getActivity().registerReceiver(broadcastReceiverMenuRefresh,
                new IntentFilter(Codes.REFRESH_HOME_MENU));
		// Must exist before the setText calls below, which read the stored nickname and mail.
		preferences = new Preferences(getActivity()); 
		
		//Imagen
		imageViewProfilePicture = (ImageView) rootView.findViewById(R.id.account_settings_view_imageView_profile);
        imageViewProfilePicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showImagePicker();
			}
		});
		//Nombre
        nicknameEditText = (EditText) rootView.findViewById(R.id.account_settings_view_editText_nickname);
        nicknameEditText.setText(preferences.getUserNickname());
        //Correo
        mailEditText = (EditText) rootView.findViewById(R.id.account_settings_view_editText_mail);
        mailEditText.setText(preferences.getUserMail());
        //Contraseña
        passEditText = (EditText) rootView.findViewById(R.id.account_settings_view_editText_pass);
        //Botón editar
        ImageButton editButton = (ImageButton) rootView.findViewById(R.id.account_settings_view_imageButton_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableEdit();
			}
		});
        
        buttonSave  = (ImageButton) rootView.findViewById(R.id.account_settings_view_button_save);
        buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trySaveChanges();
			}
		});
        
        buttonCancel  = (ImageButton) rootView.findViewById(R.id.account_settings_view_imageButton_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				disableEdit();
			}
		});
        
		// This needs buttonSave and buttonCancel assigned above, or it fails with a
		// NullPointerException.
		disableEdit();
		refreshProfileImage();
		
		Button buttonLogout = (Button) rootView.findViewById(R.id.account_settings_view_button_logout);
        buttonLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				logout();
			}
		});
		return rootView;
	}
	
	/**
	 * The nickname stays disabled because only mail and password become editable.
	 */
	private void enableEdit(){
		mailEditText.setEnabled(true);
        passEditText.setEnabled(true);
        buttonSave.setVisibility(View.VISIBLE);
        buttonCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Clearing the errors drops stale validation marks on cancel, but typed text is not reset to
	 * the stored values.
	 */
	private void disableEdit(){
		nicknameEditText.setEnabled(false);
		mailEditText.setEnabled(false);
        passEditText.setEnabled(false);
        buttonSave.setVisibility(View.INVISIBLE);
        buttonCancel.setVisibility(View.INVISIBLE);
        mailEditText.setError(null);
        passEditText.setError(null);
	}
	
	/**
	 * Both checks always run, so both fields can be flagged at once. For example, an empty
	 * password with a malformed mail marks both fields and sends nothing.
	 */
	private void trySaveChanges(){
		mailEditText.setError(null);
		passEditText.setError(null);
		String email = mailEditText.getText().toString();
        String password = passEditText.getText().toString();
        boolean cancel = false;

        // Comprobamos si la contraseña introducida es correcta
        if (TextUtils.isEmpty(password) || !Utilities.isPasswordValid(password)) {
        	passEditText.setError(getString(R.string.error_invalid_password));
            cancel = true;
        }

        // Comprobar que se ha introducido un valor de correo
        if (TextUtils.isEmpty(email)) {
        	mailEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Utilities.isEmailValid(email)) {
        	mailEditText.setError(getString(R.string.error_invalid_email));
            cancel = true;
        }
        
        if (!cancel) {
        	updateUser(email, password);
        } 
	}
	
	/**
	 * The request carries the stored user id plus the new mail and password. The returned
	 * RegistrationRequest is not read, and only error being null decides success.
	 */
	private void updateUser(final String mail, final String pass){
		RegistrationRequest request = new RegistrationRequest();
        request.setId(preferences.getUserId());
        request.setMail(mail);
        request.setPassword(pass);
				
		// The dialog is indeterminate and not cancelable, so it blocks input until the callback
		// dismisses it.
		pd = ProgressDialog.show(getActivity(), getString(R.string.CreateAccount_ProgressDialog_Title), getString(R.string.CreateAccount_ProgressDialog_Text), true, false, null);
		    				
		Home.mClient.invokeApi("UpdateAccount", request, RegistrationRequest.class, new ApiOperationCallback<RegistrationRequest>(){
			@Override
		    public void onCompleted(RegistrationRequest result, Exception error, ServiceFilterResponse response) {
		        // The dialog is dismissed before either branch so it closes on success and on
		        // failure.
		        pd.dismiss();
		        if (error != null) { // Si ha habido algún error
		        	// The raw exception message is mapped to user text by
		        	// ServerErrorCodes.getError.
		        	DialogUtilities.showMessage(getActivity(), "Error", ServerErrorCodes.getError(error.getMessage(), getActivity()));       			        	
		        }
				else {
					//Guardamos nuestro correo en las preferencias
					preferences.setUserMail(mail);
					DialogUtilities.showMessage(getActivity(), getString(R.string.ok), getString(R.string.data_saved));
					// Edit mode is left only on success, so after a failure the fields stay
					// editable for a retry. The password is never written to preferences.
					disableEdit();
				}
		    }
    	});
	}

	/**
	 * Reloads the picture whenever a REFRESH_HOME_MENU broadcast arrives.
	 */
	BroadcastReceiver broadcastReceiverMenuRefresh =new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
		    	refreshProfileImage();
		    }
	};
	
	/**
	 * When no stored image is found (null), the current image is left as it is.
	 */
	private void refreshProfileImage() {
		Bitmap profilePicture=ImageUtilities.loadProfileImageFromStorage(getActivity());
		if(profilePicture != null) {
			imageViewProfilePicture.setImageBitmap(profilePicture);
		}
	}
	
	private void showImagePicker() {
		// Passing the fragment makes the picker result come back to this fragment's
		// onActivityResult.
		ImageUtilities.launchPickPicture(this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		switch(requestCode) { 
	    // Only the picture picker's request code is handled; results for other request codes are ignored.
	    case ImageUtilities.PICK_PICTURE_REQUEST:
	        // A cancelled pick returns another code and nothing is loaded.
	        if(resultCode == Activity.RESULT_OK){
	            final Uri selectedImage = imageReturnedIntent.getData();
	            //Cargar imagen
	            SetUpPictureTask setUpPictureTask=new SetUpPictureTask();
	            // Loads the chosen Uri into the profile ImageView off the main thread on the
	            // shared thread pool. The other arguments are passed to SetUpPictureTask as given.
	            setUpPictureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity(), imageViewProfilePicture, null, SetUpPictureTask.PROFILE, selectedImage, "profilelarge", "jpeg", 350, 65000L, true, true);
	            	
	        }
	        break;
		} 
	}
	
	/**
	 * Preference state is updated and notifications are cleared before the LOGOUT broadcast goes
	 * out and the login screen opens.
	 */
	private void logout(){
		preferences.setLogout();
		preferences.setNoFirstTime();
		deleteAllNotifications();
		
		Intent intentLogout=new Intent(Codes.LOGOUT);
		// Wrapping the Codes.LOGOUT action in a PendingIntent makes send() throw CanceledException
		// if it has been cancelled. That case is only logged, and logout still goes on to
		// MainActivity.
		PendingIntent pendingIntent =PendingIntent.getBroadcast(getActivity(), 185327100, intentLogout, 0); 
		try {
			pendingIntent.send();
		} catch (PendingIntent.CanceledException e) {
			e.printStackTrace();
			Log.i(getString(R.string.error), getString(R.string.error_sending_intent));
		}

		//A la página de inicio de sesión
		Intent intent = new Intent(getActivity(), MainActivity.class);
		startActivity(intent);
	}
	
	//Para eliminar todas las notificaciones
	public void deleteAllNotifications() {
		// cancelAll removes every notification this app has posted.
		NotificationManager nMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancelAll();
	}
	
	@Override
	public void onDestroy() {
		// This pairs with the registerReceiver in onCreateView. Skipping it would leave the
		// receiver registered on the activity after the fragment is gone.
		super.onDestroy();	
		//Dejo de escuchar los intent para actualizar el menú
		getActivity().unregisterReceiver(broadcastReceiverMenuRefresh);
    }
}
