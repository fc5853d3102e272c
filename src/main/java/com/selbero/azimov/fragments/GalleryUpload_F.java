/*
 * Lets the user pick or shoot a photo, fill in a caption, name and email, and post them to the
 * server, optionally sharing the result on Facebook. Gallery and camera buttons start pick
 * intents, onActivityResult decodes the returned image, and updateThumbnail scales it into mBitmap
 * and the preview. Submit checks connectivity, shows a terms dialog, and postImage validates the
 * form and queues a PostImageRequest on HttpQueue. That request's onRead parses the reply as an
 * image id and, on the UI thread, calls onImageUploaded or showPostFailure, both ending in
 * resetForm. mBitmap, mUploadToFacebook and mUploadedImageId are shared between the UI callbacks
 * and the request object.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.services.FacebookApi;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Presents the gallery upload form and allows user to submit a photo: includes
 * photo chooser controls and text inputs for caption, etc.
 */
public class GalleryUpload_F extends Azimov_F {
    /**
     * The view for the small thumbnail
     */
    private ImageView mThumbImageView;
    /**
     * Store the scaled bitmap used for uploading
     */
    private Bitmap mBitmap;
    /**
     * Image ID of uploaded image. When <code>-1</code> the image hasn't been
     * uploaded.
     */
    private int mUploadedImageId = -1;
    /**
     * If the property is true then the photo is submitted separately to
     * Facebook
     */
    private boolean mUploadToFacebook;
    /**
     * The int key used to identify an intent for getting an image from the
     * gallery
     */
    private static final int GALLERY_PIC_REQUEST = 1;
    /**
     * The int key used to identify an intent for getting an image from the
     * camera
     */
    private static final int CAMERA_PIC_REQUEST = 2;

    /**
     * Only inflates the layout; widgets are looked up and wired later in initUiElements through
     * getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_upload, container,
                false);
    }

    /**
     * initUiElements calls getView() throughout, so this must run after onCreateView has returned
     * the inflated layout.
     */
    @Override
    protected void initDataset(Bundle savedInstanceState) {
        initUiElements();
    }

    /**
     * Set-up UI elements
     */
    private void initUiElements() {
        
        // One resource flag hides both the email field and its label; when the field is hidden,
        // postImage fills it in itself so the request still carries an email value.
        int visibility = View.VISIBLE;
        if (!getResources().getBoolean(R.bool.gallery_upload_email_field_enabled)) {
            visibility = View.GONE;
        }
        
        EditText emailTv = (EditText) getView().findViewById(R.id.emailTxt);
        emailTv.setVisibility(visibility);
        
        // Name and email are prefilled from stored profile values, defaulting to empty text when
        // none are saved.
        emailTv.setText(PrefsGlobal.getInstance(getApplicationContext()).get("external_user_profile_email", ""));
        
        TextView emailLabelTV = (TextView) getView().findViewById(R.id.emailLabel);
        emailLabelTV.setVisibility(visibility);

        TextView nameTV = (TextView) getView().findViewById(R.id.nameTxt);
        nameTV.setText(PrefsGlobal.getInstance(getApplicationContext()).get("external_user_profile_name", ""));
        
        // Kept in a field because updateThumbnail and resetForm both write to it after setup.
        mThumbImageView = (ImageView) getView().findViewById(R.id.previewImage);

        Button galleryChooser = (Button) getView().findViewById(
                R.id.selectFromGalleryBtn);
        galleryChooser.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The request is started on the parent fragment; request code GALLERY_PIC_REQUEST
                // is what onActivityResult matches to decode the chosen file.
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                getParentFragment().startActivityForResult(intent,
                        GALLERY_PIC_REQUEST);
            }
        });

        Button cameraChooser = (Button) getView().findViewById(
                R.id.selectFromCameraBtn);
        cameraChooser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No output file is passed, so the camera returns only a small bitmap in the
                // "data" extra, which the CAMERA_PIC_REQUEST branch reads.
                Intent intent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                getParentFragment().startActivityForResult(intent,
                        CAMERA_PIC_REQUEST);
            }

        });

        Button submit = (Button) getView().findViewById(R.id.submitBtn);
        submit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // When offline, only a notice is shown in R.id.crouton_place and the terms dialog
                // never opens, so nothing is queued.
                if (!NetworkUtil.isInternetConnected(getActivity())) {
                    Crouton.showText(getActivity(),
                            R.string.internet_connection_required,
                            Style.INFO, R.id.crouton_place);
                } else {
                    showTermsOfUseDialog();
                }
            }
        });

    }

    /**
     * Present terms of use dialog to the user.
     */
    private void showTermsOfUseDialog() {

        // Three buttons: Cancel just closes, the neutral button opens the terms URL from Settings
        // in a browser, and only the positive button leads to postImage.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.terms_of_use);
        builder.setMessage(R.string.terms_of_use_message);

        // Cancel button clicked
        builder.setNegativeButton(R.string.cancel, null);

        // Read terms button clicked
        builder.setNeutralButton(R.string.terms_of_use,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Util.browser_intent(
                                getActivity(), Settings
                                        .getString("info_livexp_terms_and_conditions_url"), "...");
                    }
        });

        // Post button clicked
        builder.setPositiveButton(R.string.post, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                postImage();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Post image
     */
    private void postImage() {

        // The checkbox is read at submit time and stored, because the choice is acted on later in
        // onImageUploaded, after the server has replied.
        CheckBox postToFacebook = (CheckBox) getView().findViewById(
                R.id.postToFacebook);
        mUploadToFacebook = postToFacebook.isChecked();

        // Collects one message per missing input; any content means the request is not sent.
        StringBuffer errorBuffer = new StringBuffer();

        TextView titleTV = (TextView) getView().findViewById(R.id.titleTxt);
        String title = titleTV.getText().toString();

        // Title and name are optional and are sent as empty strings when blank.
        if (title == null || title.length() == 0) {
            title = "";
        }

        TextView nameTV = (TextView) getView().findViewById(R.id.nameTxt);
        String name = nameTV.getText().toString();

        if (name == null || name.length() == 0) {
            name = "";
        }

        TextView emailTV = (TextView) getView().findViewById(R.id.emailTxt);

        // With the email field disabled, a number derived from the device id is written into the
        // hidden field: the id is parsed as a UUID and the absolute value of its upper 64 bits is
        // used, so upper bits of -5 give the text "5".
        if (!getResources().getBoolean(R.bool.gallery_upload_email_field_enabled)) {
            // Generate email from uuid when email field is disabled
            UUID uuid = UUID.fromString(Util.deviceUniqueId(getActivity()));
            long uuidPart = Math.abs(uuid.getMostSignificantBits());
            emailTV.setText(String.valueOf(uuidPart));
        }
        
        
        // Read after the possible overwrite above, so with the field disabled the emptiness check
        // below is satisfied by the generated number.
        String email = emailTV.getText().toString();

        if (email == null || email.length() == 0) {
            errorBuffer.append(getString(R.string.enter_email));
            errorBuffer.append("\n");
        }

        if (mBitmap == null) {
            errorBuffer.append(getString(R.string.select_image));
        }

        // On missing input the form is left as it is; otherwise Submit is disabled and relabelled
        // until resetForm re-enables it after success or failure.
        if (errorBuffer.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(errorBuffer.toString());
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            Button submit = (Button) getView().findViewById(R.id.submitBtn);
            submit.setEnabled(false);
            submit.setText(getResources().getString(R.string.sending));
            
            // The request receives the same Bitmap object held in mBitmap, not a separate copy.
            HttpQueue.addTask(new PostImageRequest(
                    getActivity(), title, name, email, mBitmap));
            
            // Progress is switched on here and switched off again in PostImageRequest.onFinish.
            BusProvider.getInstance().post(
                    new OnProgressRunning(true));
        }
    }

    /**
     * Update small thumbnail with the bitmap
     * 
     * @param bmp the image
     */
    private void updateThumbnail(Bitmap bmp) {

        // A null bitmap leaves the preview and mBitmap unchanged; otherwise the scaled copy is
        // shown and becomes the upload image, replacing the previous one.
        if (bmp != null) {
            Bitmap scaled = ImageUtil.scaleBitmap(bmp, getResources()
                    .getInteger(R.integer.gallery_upload_image_max_size),
                    false);

            mThumbImageView.setImageBitmap(scaled);
            mThumbImageView.postInvalidate();

            // invalidate old image for GC
            if (mBitmap != null && mBitmap != scaled) {
                mBitmap.recycle();
            }
            mBitmap = scaled;

        }
    }

    /**
     * Reset form to initial state
     */
    private void resetForm() {
        ((TextView) getView().findViewById(R.id.titleTxt)).setText("");

        // Guarded because the view is only assigned in initUiElements.
        if (mThumbImageView != null) {
            mThumbImageView.setImageResource(R.drawable.addphoto_placeholder);
        }

        // Recycling and clearing mBitmap means the next submit fails the select_image check until
        // a new photo is chosen.
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        Button submit = (Button) getView().findViewById(R.id.submitBtn);
        submit.setEnabled(true);
        submit.setText(getResources().getString(R.string.submit));
        
        // Clears the Facebook choice so it is read fresh from the checkbox on the next post.
        mUploadToFacebook = false;
    }

    /**
     * Called when the image was uploaded to the remote server
     * 
     * @param imageId the id of the image in the server db
     */
    private void onImageUploaded(int imageId) {
        // Runs on the UI thread after the server reply; if the fragment is no longer attached,
        // nothing is shown and the form is not reset.
        Activity activity = getActivity();
        if (activity != null) {

            // The Facebook path replaces the success dialog with a share; in both cases resetForm
            // runs afterwards.
            if (mUploadToFacebook) {

                if (mUploadToFacebook) {
                    uploadImageToFb(imageId);
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.success);
                builder.setMessage(R.string.alert_gallery_post_success);
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();
            }

            resetForm();
        }
    }

    /**
     * Share the uploaded image separately on Facebook
     * 
     * @param imageId the id of the image in the server db
     */
    private void uploadImageToFb(int imageId) {
        Activity activity = getActivity();
        if (activity != null) {
            // The share URL is built from the server image id, and the caption is read from the
            // title field, which resetForm clears right after this returns, so this call must come
            // first.
            String postedImageUrl = GalleryImage_Activity.buildGalleryImageUrl(
                    activity, String.valueOf(imageId), true);
            TextView titleTV = (TextView) getView().findViewById(R.id.titleTxt);
            String photoDescription = titleTV.getText().toString();
            FacebookApi.getInstance().shareViaFacebook(activity,
                    Settings.getString("info_event_name"), null, photoDescription, null,
                    postedImageUrl);
        }
    }

    // UTILITIES

    /**
     * Class members to handle uploading image to remote server
     */
    private class PostImageRequest extends HttpRequest {

        /**
         * Form values are captured when the request is created, so later edits to the form do not
         * change what is sent; this mBitmap shadows the fragment's field of the same name.
         */
        private Context mContext;
        private String mTitle;
        private String mName;
        private String mEmail;
        private Bitmap mBitmap;

        public PostImageRequest(Context context, String title, String name,
                String email, Bitmap data) {
            mContext = context;
            mTitle = title;
            mName = name;
            mEmail = email;
            mBitmap = data;
        }

        @Override
        public String uri() {
            // The target URL is the server root joined to a fixed script name.
            return makePostRatingUrl();
        }

        @Override
        protected void onFinish(final boolean success) {

            final Activity activity = getActivity();
            Util.runOnUiThread(activity, new Runnable() {
                @Override
                public void run() {

                    if (!success) {
                        showPostFailure(activity);
                    }

                    BusProvider.getInstance().post(
                            new OnProgressRunning(false));
                }
            });
        }

        @Override
        protected Object onWrite() throws IOException {

            // A LinkedHashMap keeps the insertion order shown here for any code that iterates it;
            // the map, including the Bitmap under "file", is what onWrite returns as the request
            // body.
            HashMap<String, Object> params = new LinkedHashMap<String, Object>();
            params.put("id", "0");
            params.put("content", mTitle);
            params.put("email_address", mEmail);
            params.put("author", mName);
            // cid and pid are lowercased with Locale.ROOT, so the result does not depend on the
            // device language, and then URL-encoded; content, email and author are put in
            // unencoded.
            params.put("cid", URLEncoder.encode(mContext.getString(R.string.cid).toLowerCase(Locale.ROOT)));
            params.put("pid", URLEncoder.encode(Model.getPid(mContext).toLowerCase(Locale.ROOT)));
            params.put("passcode", "111");
            
            
            // The device's ANDROID_ID from Settings.Secure is sent as the user id, URL-encoded.
            params.put("user_id", URLEncoder.encode(android.provider.Settings.Secure
                    .getString(mContext.getContentResolver(),
                            android.provider.Settings.Secure.ANDROID_ID)));
            params.put("file", mBitmap);
            return params;
        }

        @Override
        protected void onRead(HttpURLConnection conn) throws IOException {

            // Lines are joined without separators, so a reply of "42" plus a newline becomes "42".
            InputStreamReader isr = new InputStreamReader(
                    conn.getInputStream());
            BufferedReader buf = new BufferedReader(isr);

            String line = buf.readLine();
            StringBuffer sb = new StringBuffer();
            while (line != null) {
                sb.append(line);
                line = buf.readLine();
            }

            String res = sb.toString();
            boolean success = false;
            // The whole body must parse as an integer: "42" gives id 42 and success, "-1" parses
            // but fails the check, and "error" throws NumberFormatException, which resets the id
            // to -1.
            try {
                mUploadedImageId = Integer.valueOf(res);
                
                if (mUploadedImageId >= 0) {
                    success = true;
                }
                
            } catch (Exception e) {
                mUploadedImageId = -1;
            }
            
            // Uses the outer fragment's activity; if it is detached, neither success nor failure
            // is shown.
            final Activity activity = getActivity();
            
            if (success && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onImageUploaded(mUploadedImageId);
                    }
                });
            } else if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPostFailure(activity);
                    }
                });
            }
        }

        /**
         * After the error dialog, resetForm drops the photo and re-enables Submit, so the user has
         * to choose the image again to retry.
         */
        private void showPostFailure(Activity activity) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activity);
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.alert_gallery_post_failure);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.show();
            resetForm();
        }

        @Override
        protected Bitmap image() {
            // Returns the fragment's current mBitmap at the moment the HTTP layer asks, rather
            // than the copy stored in this request.
            return getImageForUpload();
        }
    }

    /**
     * @return the photo selected by the user for upload
     */
    private Bitmap getImageForUpload() {
        return mBitmap;
    }

    // GALLERY PHOTO PICKER

    // Helper method for getting the real path
    public String getRealPathFromURI(Uri contentUri) {
        // Looks up the file path in the MediaStore DATA column for the content URI and returns it
        // from the first row.
        String[] proj = {
                MediaStore.Images.Media.DATA
        };
        // managedQuery ties the cursor to the activity's lifecycle; an unknown column throws from
        // getColumnIndexOrThrow, and an empty cursor makes getString throw, both caught by the
        // caller's catch block.
        Cursor cursor = getActivity().managedQuery(contentUri, proj, null,
                null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; cancelled or failed picks go straight to the
        // superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GALLERY_PIC_REQUEST:
                    Uri selectedImageUri = data.getData();
                    try {
                        // inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000
                        // photo loads as 1000x750; inTempStorage gives the decoder a 16 KB work
                        // buffer.
                        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                        bitmapOptions.inTempStorage = new byte[16 * 1024];
                        bitmapOptions.inSampleSize = 4;

                        Bitmap bmpImage = BitmapFactory.decodeFile(
                                getRealPathFromURI(selectedImageUri),
                                bitmapOptions);

                        // decodeFile returns null for an unreadable file, and then the thumbnail
                        // and mBitmap stay as they were.
                        if (bmpImage != null) {
                            updateThumbnail(bmpImage);

                            // invalidate old image for GC
                            if (mBitmap != bmpImage) {
                                bmpImage.recycle();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case CAMERA_PIC_REQUEST:

                    // The camera returns its small image as a Bitmap in the "data" extra.
                    Bitmap bmpImageCamera = (Bitmap) data.getExtras().get(
                            "data");

                    if (bmpImageCamera != null) {
                        updateThumbnail(bmpImageCamera);

                        // invalidate old image for GC
                        if (mBitmap != bmpImageCamera) {
                            bmpImageCamera.recycle();
                        }

                    }
                    break;

                default:
                    // Request codes this fragment did not start are passed to the superclass.
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Root and script name are joined with no separator, so server_root must end with a slash: a
     * root of "x/" gives "x/iphone_processor.php".
     */
    private String makePostRatingUrl() {
        final String root = getResources().getString(R.string.server_root);
        final String api = "iphone_processor.php";
        return String.format("%s%s", root, api);
    }
    
}
