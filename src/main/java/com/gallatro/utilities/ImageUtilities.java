/*
 * Keeps pictures as files in the app's private files folder, each at <name>.<extension>, where the
 * name tells what it shows: profilelarge, <nickname>large, group_<id>, pet_<name>,
 * <owner>_pet_<name>, petfriendly_<id>, or a chat file's own name. Base64 from the server goes
 * through getBitmapFromString to a Bitmap and is written as JPEG at quality 90 by
 * saveImageToInternalStorage. Loads read the same path back with BitmapFactory and give null when
 * the file is missing. A save and its load agree only through these name prefixes, so both must
 * build the name the same way.
 */
package com.gallatro.utilities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ImageView;

import com.gallatro.settings.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures kept in the app's internal storage, one file a picture named after what it shows, and
 * their Base64 form as the server sends it.
 */
public class ImageUtilities {

    /**
     * Request code of the picture picker; every screen's onActivityResult waits for it.
     */
    public static final int PICK_PICTURE_REQUEST = 100;

    /**
     * Extension of every file these helpers name themselves; chat pictures pass their own
     * extension instead.
     */
    private static final String JPEG = "jpeg";

    private static Intent pickPictureIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    public static void launchPickPicture(Activity activity) {
        activity.startActivityForResult(pickPictureIntent(), PICK_PICTURE_REQUEST);
    }

    /**
     * Starting through the fragment routes the result to the fragment's own onActivityResult.
     */
    public static void launchPickPicture(Fragment fragment) {
        fragment.startActivityForResult(pickPictureIntent(), PICK_PICTURE_REQUEST);
    }

    /**
     * The same name and extension always give the same file, so a later save overwrites an earlier
     * one.
     */
    private static File getFile(Context context, String name, String extension) {
        return new File(context.getFilesDir(), name + "." + extension);
    }

    /**
     * Saves the picture as name.extension; returns the file's path, or null when it could not be
     * written.
     */
    public static String saveImageToInternalStorage(Bitmap bitmap, String name, String extension, Context context) {
        File file = getFile(context, name, extension);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The extension only names the file; the bytes are always JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A failure to open or write gives null to the caller.
            return null;
        }
    }

    /**
     * Undecodable or empty Base64 gives a null bitmap, and then nothing is written, so any older
     * file of that name stays.
     */
    private static void saveBase64ToInternalStorage(String name, String base64, Context context) {
        Bitmap bitmap = getBitmapFromString(base64);
        if (bitmap != null) {
            saveImageToInternalStorage(bitmap, name, JPEG, context);
        }
    }

    private static Bitmap loadImage(Context context, String name, String extension) {
        File file = getFile(context, name, extension);
        if (!file.exists()) {
            return null;
        }
        // decodeFile also returns null when the file exists but is not a readable image.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static void deleteImage(Context context, String name) {
        // Only the .jpeg file of that name is removed; the boolean result is dropped, so deleting
        // a missing file does nothing.
        getFile(context, name, JPEG).delete();
    }

    public static Bitmap getBitmapFromString(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, which the catch below turns into
            // null.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // Valid Base64 that is not an image still gives null from decodeByteArray.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String getStringFromBitmap(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Base64.DEFAULT breaks the text into lines; getBitmapFromString decodes with the same
        // flag.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /* ---- own profile ---- */

    public static Bitmap loadProfileImageFromStorage(Context context) {
        return loadImage(context, "profilelarge", JPEG);
    }

    /* ---- other users ---- */

    public static void saveUserImageToInternalStorage(String nickname, Bitmap bitmap, Context context) {
        saveImageToInternalStorage(bitmap, nickname + "large", JPEG, context);
    }

    public static Bitmap loadProfileImageFriendFromStorage(String nickname, Context context) {
        return loadImage(context, nickname + "large", JPEG);
    }

    /**
     * Loads a user's picture off the main thread and shows it when there is one.
     */
    public static void getBitmapAsync(final String nickname, final ImageView imageView, final Context context) {
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets several list pictures load at once
        // instead of queuing on AsyncTask's serial default.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // Runs on a pool thread; a missing file stays null through cropBitmap, and margin
                // 0 lets the circle touch the edges.
                return cropBitmap(loadProfileImageFriendFromStorage(nickname, context), 0);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // With no picture, the view keeps whatever image it already had.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* ---- groups and channels ---- */

    public static void saveGroupImageToInternalStorage(String groupId, String base64, Context context) {
        saveBase64ToInternalStorage("group_" + groupId, base64, context);
    }

    public static Bitmap loadGroupImageFromStorage(String groupId, Context context) {
        return loadImage(context, "group_" + groupId, JPEG);
    }

    /* ---- pets ---- */

    public static void savePetImageToInternalStorage(String petName, String base64, Context context) {
        saveBase64ToInternalStorage("pet_" + petName, base64, context);
    }

    public static Bitmap loadPetPictureFromStorage(String petName, Context context) {
        return loadImage(context, "pet_" + petName, JPEG);
    }

    /**
     * Base64 of my pet's stored picture, or null when it has none.
     */
    public static String getBase64PetPicture(Context context, String ownerNickname, String petName) {
        // Reads pet_<petName>.jpeg, the naming for the user's own pets, and re-encodes it, so the
        // text is fresh JPEG and not the stored file's bytes.
        return getBase64FromFile(context, "pet_" + petName, JPEG);
    }

    public static void saveFriendPetImageToInternalStorage(String ownerNickname, String petName, String base64, Context context) {
        // Friends' pets include the owner's nickname, so two friends' pets with the same name get
        // separate files.
        saveBase64ToInternalStorage(ownerNickname + "_pet_" + petName, base64, context);
    }

    public static Bitmap loadPetPictureFriendFromStorage(String ownerNickname, String petName, Context context) {
        // My own pets' lists load through here with my nickname; my pets are kept as pet_<name>.
        if (ownerNickname != null && ownerNickname.equals(new Preferences(context).getUserNickname())) {
            // Example: with the saved nickname "me", ("me", "Rex") reads pet_Rex.jpeg, while
            // ("friend", "Rex") reads friend_pet_Rex.jpeg.
            return loadPetPictureFromStorage(petName, context);
        }
        return loadImage(context, ownerNickname + "_pet_" + petName, JPEG);
    }

    /**
     * The single pet picture a friend had before pets had pictures of their own.
     */
    public static Bitmap loadPetPictureFriendFromStorageOLD(String ownerNickname, Context context) {
        // No underscore: the file is <owner>pet.jpeg, apart from the per-pet
        // <owner>_pet_<name>.jpeg files.
        return loadImage(context, ownerNickname + "pet", JPEG);
    }

    /* ---- pet-friendly places ---- */

    public static void savePetFriendlyImageToInternalStorage(int petFriendlyId, String base64, Context context) {
        // Keyed by the numeric place id: id 7 gives petfriendly_7.jpeg.
        saveBase64ToInternalStorage("petfriendly_" + petFriendlyId, base64, context);
    }

    public static Bitmap loadProfessionalPetFriendlyImageFromStorage(int petFriendlyId, Context context) {
        return loadImage(context, "petfriendly_" + petFriendlyId, JPEG);
    }

    /* ---- chat pictures ---- */

    /**
     * A picture I sent.
     */
    public static Bitmap loadImageFromStorage(String fileName, Context context, String extension) {
        return loadImage(context, fileName, extension);
    }

    /**
     * A picture I received.
     */
    public static Bitmap loadImageFromGallery(String fileName, Context context, String extension) {
        return loadImage(context, fileName, extension);
    }

    /**
     * Decodes and re-encodes at quality 90, giving null for a missing or unreadable file.
     */
    public static String getBase64FromFile(Context context, String fileName, String extension) {
        Bitmap bitmap = loadImage(context, fileName, extension);
        return bitmap == null ? null : getStringFromBitmap(bitmap, 90);
    }

    /**
     * The bitmap cut to a circle; null stays null.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, int margin) {
        if (bitmap == null) {
            return null;
        }
        // The output's side is the shorter edge: a 400x300 bitmap gives a 300x300 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The circle is painted first as a mask; margin shrinks its radius, so margin 10 on a 300
        // side gives radius 140.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - margin, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle was painted, leaving the corners
        // transparent in the ARGB_8888 output.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Centres the square on the source: for 400x300, left is 50 and top is 0, so the middle
        // 300x300 is used.
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }
}
