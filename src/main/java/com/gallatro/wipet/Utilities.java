package com.gallatro.wipet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.gallatro.database.Friend;
import com.gallatro.database.Pet;
import com.gallatro.database.WipetUser;
import com.gallatro.pets.AddPet;
import com.gallatro.settings.Codes;
import com.gallatro.sqlite.DBSqlite;
import com.gallatro.utilities.ImageUtilities;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens: checks of what the user types, dates and pets.
 */
public class Utilities {

    /**
     * Birthdays are typed, shown and kept locally as day-month-year.
     */
    private static final String DATE_PATTERN = "dd-MM-yyyy";

    private static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPasswordValid(String password) {
        return password.length() >= MIN_PASSWORD_LENGTH;
    }

    public static boolean isValidDate(String date) {
        return getReadyDate(date) != null;
    }

    /**
     * The Date of a day-month-year text, or null when it is not one.
     */
    public static Date getReadyDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean hasPet(Context context) {
        return !new DBSqlite(context).getPets().isEmpty();
    }

    /**
     * The pets' names joined by commas, "" for none.
     */
    public static String getPetsNames(List<Pet> pets) {
        StringBuilder names = new StringBuilder();
        if (pets != null) {
            for (Pet pet : pets) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(pet.getName());
            }
        }
        return names.toString();
    }

    public static int getSelectedFriendsNumber(List<Friend> friends) {
        int selected = 0;
        for (Friend friend : friends) {
            if (friend.isSelected()) {
                selected++;
            }
        }
        return selected;
    }

    public static void deletePetImage(String petName, Context context) {
        ImageUtilities.deleteImage(context, "pet_" + petName);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Fetches a friend's profile (GetUserInfoV3) and keeps the friend, the pets and the pictures
     * locally, then tells the screens (refreshFriends). With isUpdate, a friend already kept gets
     * the pets anew.
     */
    public static void getUserInfoFromServerAndStoreFriend(final Context context, final String nickname, final boolean isUpdate) {
        Friend friend = new Friend();
        friend.setNickname(nickname);
        friend.setIdAppUser(Home.USER_ID);
        Home.mClient.invokeApi("GetUserInfoV3", friend, WipetUser.class, new ApiOperationCallback<WipetUser>() {
            @Override
            public void onCompleted(WipetUser user, Exception exception, ServiceFilterResponse response) {
                if (exception != null) {
                    return;
                }
                storeFriend(context, user, isUpdate);
                context.sendBroadcast(new Intent(Codes.REFRESH_FRIENDS));
            }
        });
    }

    private static void storeFriend(Context context, WipetUser user, boolean isUpdate) {
        DBSqlite db = new DBSqlite(context);
        Friend friend = new Friend();
        friend.setNickname(user.getNickname());
        db.addFriend(friend);
        int friendId = db.getFriendByNickname(user.getNickname()).getIdSqlite();
        if (isUpdate) {
            db.deleteFriendPets(friendId);
        }
        for (Pet pet : user.getPets()) {
            db.addFriendPet(friendId, pet);
            if (pet.getPetPictureLarge() != null) {
                ImageUtilities.saveFriendPetImageToInternalStorage(user.getNickname(), pet.getName(), pet.getPetPictureLarge(), context);
            }
        }
        Bitmap picture = ImageUtilities.getBitmapFromString(user.getPicture());
        if (picture != null) {
            ImageUtilities.saveUserImageToInternalStorage(user.getNickname(), picture, context);
        }
    }

    public static void goToAddPet(Activity activity) {
        activity.startActivity(new Intent(activity, AddPet.class));
    }

    /**
     * The age of a pet born on that day (month zero-based): whole years, else whole months.
     */
    public static String getAge(int year, int month0, int day, Context context) {
        Calendar today = Calendar.getInstance();
        int months = (today.get(Calendar.YEAR) - year) * 12 + today.get(Calendar.MONTH) - month0;
        if (today.get(Calendar.DAY_OF_MONTH) < day) {
            months--;
        }
        if (months >= 24) {
            return context.getString(R.string.pet_age_years, months / 12);
        } else if (months >= 12) {
            return context.getString(R.string.pet_age_one_year);
        } else if (months >= 2) {
            return context.getString(R.string.pet_age_months, months);
        } else if (months == 1) {
            return context.getString(R.string.pet_age_one_month);
        }
        return context.getString(R.string.pet_age_less_than_month);
    }

    /**
     * The square inside a picture that was cut to a circle, so that no corner is left empty; null
     * stays null.
     */
    public static Bitmap circleImageToSquare(Bitmap circle) {
        if (circle == null) {
            return null;
        }
        int diameter = Math.min(circle.getWidth(), circle.getHeight());
        int side = Math.max(1, (int) (diameter / Math.sqrt(2)));
        return Bitmap.createBitmap(circle, (circle.getWidth() - side) / 2, (circle.getHeight() - side) / 2, side, side);
    }

    /**
     * A name (of a pet, a breed, an owner or a place): letters and digits, with spaces and plain
     * punctuation between them; no character that can't be part of a file name.
     */
    public static boolean isValidName(String name) {
        return name != null && name.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} '.,&()_-]*");
    }

    /**
     * The Date the server gets for a day-month-year text, or null when it is not one.
     */
    public static Date getReadyDateServer(String date) {
        return getReadyDate(date);
    }
}
