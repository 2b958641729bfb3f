/*
 * Binds a list of Pet objects to cards in a RecyclerView, one card per list item. Each bind fills
 * the name, type, breed, age and sex icon from the Pet. It also starts a background task that
 * finds the pet picture, and tags the image view with that task so only the latest task for a view
 * may set its bitmap. Tapping a card starts PetInfo with the bound Pet as an extra. The nickname
 * given at construction names whose stored pictures are searched when the Pet carries no picture
 * string.
 */
package com.gallatro.pets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallatro.database.Pet;
import com.gallatro.utilities.ImageUtilities;
import com.gallatro.wipet.R;
import com.gallatro.wipet.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PetCardAdapter extends RecyclerView.Adapter<PetCardAdapter.ViewHolder> {

    private final Context context;
    private String nickname;
    private List<Pet> list = new ArrayList<>();

    /**
     * Keeps the caller's list itself, not a copy, so getItemCount and the background picture tasks
     * see later changes to it.
     */
    public PetCardAdapter(Context context, String userNickname, List<Pet> list) {
        this.context = context;
        this.nickname = userNickname;
        this.list = list;
    }

    @Override
    public PetCardAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.pet_card_view, viewGroup, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The first card gets a 12-pixel left margin and every later card 4, with 2 above and
        // below. New params are set on each bind so a recycled holder drops its old margin.
        if (position == 0) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(12, 2, 0, 2);
            holder.layout.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 2, 0, 2);
            holder.layout.setLayoutParams(params);
        }

        holder.pet = getItem(position);

        // Started before the text is set; the view shows the placeholder image until the task's
        // bitmap arrives.
        getBitmapAsync(this.nickname, holder.pet.getName(), holder.cardImage, position);

        holder.cardTitle.setText(holder.pet.getName());

        holder.cardType.setText(holder.pet.getPetType());

        holder.cardDescription.setText(holder.pet.getBreed());

        // A recycled holder must not keep the age of the pet it showed before.
        holder.cardAge.setText("");
        Date birthdayDate = holder.pet.getBirthday();
        if (birthdayDate != null) {
            DateFormat f = new SimpleDateFormat("dd-MM-yyyy");
            // format sets the formatter's own calendar to the birthday, so getCalendar below reads
            // the birthday's year, month and day; the returned string is not used.
            f.format(birthdayDate);

            Calendar birthDate = f.getCalendar();

            int year = birthDate.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based and is passed on to Utilities.getAge as is.
            int month = birthDate.get(Calendar.MONTH);
            int day = birthDate.get(Calendar.DAY_OF_MONTH);

            // A year of 1900 or earlier counts as no known age. The card's age field then stays
            // empty, and the Pet gets no age text.
            if (year > 1900) {
                String ageText = Utilities.getAge(year, month, day, context);
                holder.cardAge.setText(ageText);
                // The text is also stored on the list's Pet, the same object holder.pet refers to,
                // so the Pet handed to PetInfo on a tap already carries it.
                getItem(position).setAgeText(ageText);
            }
        }

        String sex = holder.pet.getGender();
        // The literal string "null" is treated the same as a missing gender. Only "Macho" and
        // "Hembra" set an icon; any other value shows none.
        holder.sexIcon.setImageDrawable(null);
        if (sex != null && !sex.equals("null")) {
            switch(sex) {
                case "Macho":
                    holder.sexIcon.setImageResource(R.drawable.icon_male);
                    break;
                case "Hembra":
                    holder.sexIcon.setImageResource(R.drawable.icon_female);
                    break;
            }
        }

        // A new listener on each bind reads holder.pet at click time, so the card opens whichever
        // pet the holder shows then.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPetInfo(holder.pet);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than failing.
        return list != null ? list.size() : 0;
    }

    public Pet getItem(int i) {
        return list.get(i);
    }

    /**
     * Looks the card's views up once per inflated card; pet is reassigned on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cardImage;
        CardView layout;
        TextView cardTitle;
        TextView cardType;
        TextView cardDescription;
        TextView cardAge;
        ImageView sexIcon;

        Pet pet;

        public ViewHolder(final View itemView) {
            super(itemView);
            layout = (CardView) itemView.findViewById(R.id.pet_cardview);
            cardImage = (ImageView) itemView.findViewById(R.id.pet_card_view_imageView_pet);
            cardTitle = (TextView) itemView.findViewById(R.id.pet_card_view_textView_name_title);
            cardType = (TextView) itemView.findViewById(R.id.pet_card_view_textView_type);
            cardDescription = (TextView) itemView.findViewById(R.id.pet_card_view_textView_description);
            cardAge = (TextView) itemView.findViewById(R.id.pet_card_view_textView_age);
            sexIcon = (ImageView) itemView.findViewById(R.id.pet_card_view_imageView_sex);
        }
    }


    /**
     * Resets the view to the placeholder, tags it with the new task and runs it on the shared
     * thread pool, so several cards load at once rather than one after another.
     */
    private void getBitmapAsync(final String friendname,
                                final String petName,
                                final ImageView imageView,
                                final int position) {
        AsyncTask<Void,Void,Bitmap> bitmapAsyncTask = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;
                // The picture is looked up by position in the background, from the list as it
                // stands when the task runs.
                String petImageLarge = list.get(position).getPetPictureLarge();
                String petImageOld = list.get(position).getPetPicture();

                // Sources are tried in order: the large encoded picture, the older encoded
                // picture, then the picture stored on the device under the nickname and pet name,
                // then the older stored picture under the nickname alone. The literal string
                // "null" counts as absent.
                if (petImageLarge != null && !petImageLarge.equals("null")) {
                    bitmap = ImageUtilities.getBitmapFromString(petImageLarge);
                } else if (petImageOld != null && !petImageOld.equals("null")) {
                    bitmap = ImageUtilities.getBitmapFromString(petImageOld);
                    // Only the older sources pass through circleImageToSquare; the large picture
                    // and the newer stored file are used as they are.
                    bitmap = Utilities.circleImageToSquare(bitmap);
                } else {
                    bitmap = ImageUtilities.loadPetPictureFriendFromStorage(friendname, petName, context);
                    if (bitmap == null) {
                        Bitmap oldBitMap = ImageUtilities.loadPetPictureFriendFromStorageOLD(friendname, context);
                        if (oldBitMap != null) {
                            oldBitMap = Utilities.circleImageToSquare(oldBitMap);
                            bitmap = oldBitMap;
                        }
                    }
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                // A null result leaves the default image. A task whose view has since been bound
                // to another pet (its tag is a later task) leaves the view alone.
                if (bitmap != null && imageView.getTag() == this) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        imageView.setImageResource(R.drawable.no_image_large);
        // onPostExecute compares against this tag. Binding the same view again replaces it, so the
        // earlier task's result is dropped.
        imageView.setTag(bitmapAsyncTask);
        bitmapAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openPetInfo(Pet pet) {
        Intent intent = new Intent(context, PetInfo.class);
        try {
            // Any failure to add the extra or start PetInfo is logged and the tap does nothing.
            intent.putExtra("Pet", pet);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.i(context.getString(R.string.error), context.getString(R.string.show_pet_info_error));
        }
    }
}
