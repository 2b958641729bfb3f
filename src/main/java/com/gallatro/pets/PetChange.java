/*
 * Holds the form state and save logic for adding or updating a pet, chosen by tryAddPet's flag;
 * subclasses bind their views into the public fields and then call tryAddPet. tryAddPet validates
 * the fields and hands the values to storePetInServer, which calls a server API. Only after that
 * call succeeds does it save the picture on the device, write the pet to the local SQLite
 * database, broadcast a pets refresh and close the screen. Two broadcast receivers registered in
 * onResume feed results back in. One puts a chosen date into the birthday field. The other keeps
 * the picture task's encoded result for the next save and clears processingPicture.
 */
package com.gallatro.pets;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.gallatro.database.Pet;
import com.gallatro.settings.Preferences;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.DialogUtilities;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.utilities.IntentsUtilities;
import com.gallatro.utilities.SetUpPictureTask;
import com.gallatro.wipet.Home;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PetChange extends AppCompatActivity {

    public EditText mBirthdayEditText;
    public EditText mOwnerEditText;
    public EditText mWeightEditText;
    public EditText mBreedEditText;
    public EditText mPetNameEditText;
    public Spinner mSpinnerSex;
    public Spinner mSpinnerType;
    public Button mButtonSave;
    public ImageView mImageViewPickPicture;

    /**
     * Encoded picture from the last finished picture task. It is null until one arrives, and while
     * null the server record gets no large picture.
     */
    private String mEncodedPicture;
    /**
     * True from the moment a picked picture is handed to SetUpPictureTask until the finished
     * broadcast arrives; AddPet's save button ignores clicks meanwhile.
     */
    public boolean processingPicture = false;

    /**
     * Name the pet had before editing. On update it finds the local record and server id, and it
     * allows saving under an unchanged name; null is treated as empty when saving.
     */
    public String mPetNameOriginal;

    public DBSqlite mDb;
    public Preferences mPreferences;

    @Override
    public void onResume() {
        // Both receivers stay registered until onDestroy, not just while the screen is in front.
        registerAppReceiver(mBroadcastReceiverRefreshDate, new IntentFilter("refreshPetDate"));
        registerAppReceiver(mBroadcastReceiverRefreshPicture, new IntentFilter("com.gallatro.intent.picture_processing_finish"));
        super.onResume();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // API 33 (TIRAMISU) and Context.RECEIVER_NOT_EXPORTED (0x4)
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 the receivers are registered on the context itself rather than on the
            // local manager.
            registerReceiver(receiver, filter, 0x4);
        } else {
            // Below API 33 there is no not-exported flag, so the receivers listen only to the
            // app's local broadcasts, which no other app can send.
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is removed from both the local manager and the context, since onResume may
        // have used either. Removing one that was never registered with the context throws, which
        // is caught and printed, and each receiver has its own try so the second is still removed.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverRefreshDate);
            unregisterReceiver(mBroadcastReceiverRefreshDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiverRefreshPicture);
            unregisterReceiver(mBroadcastReceiverRefreshPicture);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiverRefreshPicture = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The encoded picture is kept for storePetInServer, and clearing the flag lets the
            // save button work again.
            mEncodedPicture = intent.getExtras().getString("com.gallatro.extra.picture");
            setProcessingPicture(false);
        }
    };

    private BroadcastReceiver mBroadcastReceiverRefreshDate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The month arrives zero-based
            int year = (Integer) intent.getSerializableExtra("year");
            int month = (Integer) intent.getSerializableExtra("month");
            // Example: a month extra of 0 with a day of 7 gives 7, the date separator, 1, the
            // separator and the year.
            month++;
            int day =(Integer) intent.getSerializableExtra("day");
            String dateString = day + getString(R.string.date_separator) + month
                    + getString(R.string.date_separator) + year;

            // The text is only placed in the field; tryAddPet validates and converts it at save
            // time.
            mBirthdayEditText.setText(dateString);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case ImageUtilities.PICK_PICTURE_REQUEST:
                // Only a successful pick starts processing; a cancelled pick leaves the current
                // picture and the flag untouched.
                if(resultCode == RESULT_OK){
                    Uri mSelectedImage = imageReturnedIntent.getData();
                    mImageViewPickPicture.setImageBitmap(null);

                    ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.update_pet_info_progress_bar);
                    // The picture name joins the user's nickname and the pet name as typed at the
                    // time of the pick.
                    String pictureName = mPreferences.getUserNickname() + mPetNameEditText.getText();
                    // Set before the task starts, so a save click during processing is ignored
                    // until the finished broadcast clears it.
                    setProcessingPicture(true);
                    (new SetUpPictureTask()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplicationContext(),
                            mImageViewPickPicture, mProgressBar, 1,
                            mSelectedImage, pictureName, "jpeg",
                            350, 65000L, false,
                            false);
                }
                break;
        }
    }

    /**
     * Must run before any save or picture result, since tryAddPet, onActivityResult and
     * storePetInServer read mPreferences and mDb.
     */
    public void setUpData() {
        mPreferences = new Preferences(this);
        mDb = new DBSqlite(this);
    }

    public void showDatePickerDialog() {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    private void setProcessingPicture(boolean processing) {
        this.processingPicture = processing;
    }

    public void tryAddPet(boolean update) {
        // Reset errors.
        mPetNameEditText.setError(null);
        mBreedEditText.setError(null);
        mBirthdayEditText.setError(null);
        mWeightEditText.setError(null);
        mOwnerEditText.setError(null);

        // Store values at the time of the save attempt.
        String petName = mPetNameEditText.getText().toString();
        // The spinners' selected labels are used as the stored type and sex values.
        String petType = mSpinnerType.getSelectedItem().toString();
        String breed = mBreedEditText.getText().toString();
        String sex = mSpinnerSex.getSelectedItem().toString();
        String date = mBirthdayEditText.getText().toString();
        String weight = mWeightEditText.getText().toString();
        String owner = mOwnerEditText.getText().toString();

        Date birthday = null;

        // Every check below runs even after one fails, so each bad field shows its own error at
        // once.
        boolean cancel = false;

        // Name and breed are required and must pass isValidName; birthday and owner are optional
        // and checked only when filled.
        if (TextUtils.isEmpty(petName)) {
            mPetNameEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Utilities.isValidName(petName)) {
            mPetNameEditText.setError(getString(R.string.error_invalid_pet_name));
            cancel = true;
        }

        if (TextUtils.isEmpty(breed)) {
            mBreedEditText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else if (!Utilities.isValidName(breed)) {
            mBreedEditText.setError(getString(R.string.error_invalid_pet_breed));
            cancel = true;
        }


        if (!TextUtils.isEmpty(date)) {
            if (!Utilities.isValidDate(date)) {
                mBirthdayEditText.setError(getString(R.string.error_field_date));
                cancel = true;
            }  else {
                // A valid date string is converted for the server here; an empty field leaves
                // birthday null.
                birthday = Utilities.getReadyDateServer(date);
            }
        }

        if (!TextUtils.isEmpty(owner)) {
            if (!Utilities.isValidName(owner)) {
                mOwnerEditText.setError(getString(R.string.error_invalid_pet_owner));
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt to store the pet.
        } else {
            String userId = mPreferences.getUserId();
            float kilograms = 0;
            // An empty weight stores 0 kilograms; any other text goes straight to
            // Float.parseFloat.
            if (!weight.isEmpty()) {
                kilograms = Float.parseFloat(weight);
            }
            // userId and the nickname come from stored preferences, not from the form.
            String userNickname = mPreferences.getUserNickname();

            storePetInServer(update, userId, petName, petType, breed, sex, birthday, kilograms, owner, userNickname);
        }
    }

    public void storePetInServer(final boolean update, final String userId,
                                  final String petName, String petType,
                                  String breed, String sex,
                                  final Date birthdayDate, float kilograms, String owner,
                                  final String userName) {

        // The Pet is sent as the request body, and its fields later fill the local database row.
        final Pet currentPet = new Pet(userId, petName, sex, petType, breed,
                birthdayDate, kilograms, owner, userName);

        if(mEncodedPicture != null){
            currentPet.setPetPictureLarge(mEncodedPicture);
        }

        String serverOp;
        String title;
        String description;

        if(update){
            serverOp = "UpdatePetV2";
            // On update the server id comes from the local record found under the original name,
            // so the server changes that pet even when it is renamed.
            Pet pet = mDb.getPetbyName(mPetNameOriginal);
            String idPet = pet.getId();
            currentPet.setId(idPet);

            title = getString(R.string.UdatePet_ProgressDialog_Title);

            description = getString(R.string.UpdatePet_ProgressDialog_Description);
        } else {
            serverOp = "AddPetV2";
            title = getString(R.string.StorePet_ProgressDialog_Title);
            description = getString(R.string.StorePet_ProgressDialog_Description);
        }

        // Null becomes empty so the equals calls below and in the callback cannot fail; when no
        // original name was set, the check then depends only on the new name being unused.
        if (mPetNameOriginal == null) {
            mPetNameOriginal = "";
        }
        // Saving goes on when the name is unchanged or no local pet has it yet. Example: renaming
        // to a name already stored locally shows the duplicate-name error and sends nothing.
        if ((mPetNameOriginal.equals(petName) || !mDb.exitsPet(petName)) ||
                mPetNameOriginal.equals(petName)) {
            // Progress dialog
            final ProgressDialog pd = ProgressDialog.show(
                    this, title, description, true, false, null);

            // Call the Mobile Service to store the pet
            Home.mClient.invokeApi(serverOp, currentPet, Pet.class,
                    new ApiOperationCallback<Pet>() {
                        // Runs after the server call ends; the progress dialog is dismissed first
                        // on both the failure and success paths.
                        public void onCompleted(Pet result,
                                                Exception exception,
                                                ServiceFilterResponse response) {
                            pd.dismiss();
                            if (exception != null) {
                                // On failure nothing is written locally and the screen stays open
                                // for another try.
                                DialogUtilities.showMessage(getApplicationContext(), getString(R.string.error), exception.getMessage());
                            } else {
                                // A newly picked picture is saved under the new name. With none, a
                                // renamed pet's existing picture is copied from the old name to
                                // the new one so it stays with the pet.
                                if (mEncodedPicture != null) {
                                    ImageUtilities.savePetImageToInternalStorage(petName, mEncodedPicture, getApplicationContext());
                                } else if (!mPetNameOriginal.equals(petName)) {
                                    String savedPicture = ImageUtilities.getBase64PetPicture(
                                            getApplicationContext(), userName, mPetNameOriginal);
                                    if (savedPicture != null) {
                                        ImageUtilities.savePetImageToInternalStorage(petName, savedPicture, getApplicationContext());
                                    }
                                }
                                String birthdayStringFormat = "";
                                if (birthdayDate != null) {
                                    // The local database stores the birthday as dd-MM-yyyy text,
                                    // or empty when none was given.
                                    DateFormat f = new SimpleDateFormat("dd-MM-yyyy");
                                    birthdayStringFormat = f.format(birthdayDate);
                                }
                                String message;
                                // Insert it into the local data base so we can use the data later.

                                if (update) {
                                    // Both the update and the add key the local row by the id the
                                    // server returned.
                                    mDb.updatePet(result.getId(),
                                            currentPet.getName(),
                                            currentPet.getPetType(),
                                            currentPet.getBreed(),
                                            currentPet.getGender(),
                                            birthdayStringFormat,
                                            "",
                                            Float.toString(currentPet.getWeight()),
                                            currentPet.getOwner());
                                    message = getString(R.string.update_pet_success);
                                } else {
                                    mDb.addPet( result.getId(), currentPet.getName(),
                                            currentPet.getPetType(), currentPet.getBreed(),
                                            currentPet.getGender(), birthdayStringFormat,
                                            "", Float.toString(currentPet.getWeight()),
                                            currentPet.getOwner());

                                    message = getString(R.string.add_pet_success);
                                }

                                DialogUtilities.showMessage(getApplicationContext(), getString(R.string.ok), message);
                                // The refresh goes out before finish, so screens listening for it
                                // reload with the new row already in the database.
                                IntentsUtilities.sendRefreshPets(getApplicationContext());
                                finish();
                            }
                        }
                    });
        } else {
            // The duplicate-name case shows an error with no progress dialog and no server call.
            DialogUtilities.showMessage(getApplicationContext(), getString(R.string.error), getString(R.string.error_add_pet_duplicate_name));
        }
    }

}
