/*
 * Handles a picked picture in one task. doInBackground casts the eleven params, decodes the Uri,
 * shrinks and compresses the picture, and keeps the Base64 text in a field. onPostExecute then
 * shows the picture, broadcasts it and starts the upload. The fields are written on the worker
 * thread and read afterwards on the main thread, an order AsyncTask guarantees. As with any
 * AsyncTask, an instance runs only once.
 */
package com.gallatro.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.gallatro.database.ChatGroup;
import com.gallatro.database.Usuario;
import com.gallatro.wipet.Home;
import com.microsoft.windowsazure.mobileservices.ApiOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked picture off the main thread, scales it to at most maxPx a side, compresses it to at
 * most maxBytes, shows it, and hands it on: the picture_processing_finish broadcast carries it as
 * Base64; it is saved as name.extension when asked (a chat picture then sends
 * refresh_chat_message), and uploaded when asked (the profile, or a group's or channel's picture).
 * Parameters, in order: Context, ImageView, ProgressBar or null, picture type, Uri, name, extension,
 * maxPx, maxBytes, upload, save.
 */
public class SetUpPictureTask extends AsyncTask<Object, Void, Bitmap> {

    /**
     * Picture types: upload acts only on PROFILE, GROUP and CHANNEL, and CHAT only adds the chat
     * refresh after a save.
     */
    public static final int PROFILE = 0;
    public static final int GROUP = 2;
    public static final int CHANNEL = 4;
    public static final int CHAT = 5;

    private Context context;
    private ImageView imageView;
    private ProgressBar progressBar;
    private int pictureType;
    private String name;
    private String extension;
    private boolean upload;
    private boolean save;
    private String encodedPicture;

    @Override
    protected Bitmap doInBackground(Object... params) {
        // Wrong types throw ClassCastException, and a null boxed value throws NullPointerException
        // on unboxing; maxBytes must be passed as a Long, not an Integer.
        context = (Context) params[0];
        imageView = (ImageView) params[1];
        progressBar = (ProgressBar) params[2];
        pictureType = (Integer) params[3];
        Uri uri = (Uri) params[4];
        name = (String) params[5];
        extension = (String) params[6];
        int maxPx = (Integer) params[7];
        long maxBytes = (Long) params[8];
        upload = (Boolean) params[9];
        save = (Boolean) params[10];
        // Triggers onProgressUpdate on the main thread, which shows the progress bar before the
        // slow decode.
        publishProgress();

        Bitmap picture;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            picture = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            // An unreadable Uri or a missing permission ends the task with null, so nothing is
            // shown, broadcast or uploaded.
            return null;
        }
        if (picture == null) {
            return null;
        }
        // Fits the longer side to maxPx and never enlarges: 4000x3000 with maxPx 1024 gives scale
        // 0.256 and 1024x768, while 800x600 keeps scale 1.
        float scale = Math.min(1f, (float) maxPx / Math.max(picture.getWidth(), picture.getHeight()));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin picture from being scaled to a zero-length side,
            // which createScaledBitmap rejects.
            picture = Bitmap.createScaledBitmap(picture, Math.max(1, Math.round(picture.getWidth() * scale)),
                    Math.max(1, Math.round(picture.getHeight() * scale)), true);
        }
        byte[] bytes;
        int quality = 90;
        // Tries quality 90, 80 and so on down to 10, at most nine encodings, and stops at the
        // first that fits; if even 10 is over maxBytes, that last encoding is kept.
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 10;
        } while (bytes.length > maxBytes && quality > 0);
        encodedPicture = Base64.encodeToString(bytes, Base64.DEFAULT);
        if (save) {
            // The file is written from the scaled bitmap at quality 90, not from the bytes chosen
            // above, so it can be larger than maxBytes.
            ImageUtilities.saveImageToInternalStorage(picture, name, extension, context);
        }
        return picture;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Bitmap picture) {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (picture == null) {
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(picture);
        }
        // Sent before any upload starts, so listeners get the Base64 whether or not the upload
        // later succeeds.
        IntentsUtilities.sendPictureProcessingFinish(context, encodedPicture);
        if (save && pictureType == CHAT) {
            IntentsUtilities.sendRefreshChatMessage(context);
        }
        if (upload) {
            uploadPicture();
        }
    }

    private void uploadPicture() {
        if (pictureType == PROFILE) {
            Usuario user = new Usuario();
            // Home.USER_ID and Home.mClient are read when the upload starts, not when the task was
            // created.
            user.id = Home.USER_ID;
            user.picture = encodedPicture;
            Home.mClient.invokeApi("UpdateProfilePicture", user, Usuario.class, new ApiOperationCallback<Usuario>() {
                @Override
                public void onCompleted(Usuario result, Exception exception, ServiceFilterResponse response) {
                    if (exception == null) {
                        IntentsUtilities.sendRefreshHomeMenuIntent(context);
                    }
                }
            });
        } else if (pictureType == GROUP || pictureType == CHANNEL) {
            final ChatGroup group = new ChatGroup();
            // For groups and channels, the name param carries the group id.
            group.setId(name);
            group.setCreatorUserId(Home.USER_ID);
            group.setGroupPicture(encodedPicture);
            Home.mClient.invokeApi("UpdateGroupPicture", group, ChatGroup.class, new ApiOperationCallback<ChatGroup>() {
                @Override
                public void onCompleted(ChatGroup result, Exception exception, ServiceFilterResponse response) {
                    if (exception == null) {
                        // Only after the server accepts is the local group_<id> file rewritten
                        // from the Base64, followed by the group-info refresh.
                        ImageUtilities.saveGroupImageToInternalStorage(group.getId(), encodedPicture, context);
                        IntentsUtilities.sendRefreshGroupInfoIntent(context);
                    }
                }
            });
        }
    }
}
