/*
 * Shows one gallery photo fullscreen with its description, author, average rating and a one-time
 * user rating. initDataset reads the photo from the arguments, building URLs from the id where the
 * photo has none. initUiElements then shows the high-resolution image, or shows the thumbnail and
 * posts a progress event until resourceLoaded refreshes the image. A rating picked by the user is
 * queued as a PostImageRatingRequest; its handler saves the rating locally on success or
 * re-enables the bar on failure, on the UI thread. A stored rating disables the bar, so each image
 * can be rated once per device.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.GalleryImage_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PersistentStorage;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.services.HttpRequest;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.NetworkUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Fullscreen image with rating/descriptions
 */
public class LxpGalleryImage_F extends Azimov_F implements FileCache.Listener {

    /**
     * Argument key for the serializable LxpGalleryPhoto, set per page by LxpGalleryPager_F's
     * adapter.
     */
    public static final String EXTRA_PHOTO = "LxpGalleryImage_F.EXTRA_PHOTO";
    private String mImageId;
    private String mAuthor;
    private String mDescription;
    private String mHighResImageUrl;
    private String mLowResImageUrl;
    /** Average rating of image */
    private int mAverageRating;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_image, container, false);
    }

    @Override
    protected void initDataset(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Without arguments the fields stay null or 0, so initUiElements hides the description,
        // author and rating infobar.
        if (args != null) {
            args.getParcelable("fake");
            GalleryPreview_F.LxpGalleryPhoto photo = (GalleryPreview_F.LxpGalleryPhoto) args.getSerializable(EXTRA_PHOTO);
            mImageId = photo.getId();
            mAuthor = photo.getAuthor();
            mDescription = photo.getDescription();
            // An explicit URL from the photo wins. Otherwise one is built from the id, with true
            // for the high-resolution image and false for the thumbnail.
            mHighResImageUrl = photo.getHighResUrl() == null ? GalleryImage_Activity.buildGalleryImageUrl(getActivity(), mImageId, true) : photo.getHighResUrl();
            mLowResImageUrl = photo.getThumbNailUrl() == null ? GalleryImage_Activity.buildGalleryImageUrl(getActivity(), mImageId, false) : photo.getThumbNailUrl();
            
            // The rating must parse as an integer. For example, "4" gives 4, while "3.5" throws
            // and gives 0; a null or empty string leaves the default 0.
            String rating = photo.getRating();
            if (rating != null && rating.length() > 0) {
                try {
                    mAverageRating = Integer.valueOf(rating);
                } catch (Exception ex) {
                    mAverageRating = 0;
                }
            }
        }
        
        initUiElements();
    }

    /**
     * Populate image, description, author and rating views
     */
    private void initUiElements() {
        ImageView iv = (ImageView) getView().findViewById(R.id.fullImage);
        // This fragment is passed as the FileCache.Listener, and its resourceLoaded redraws the
        // image once the download is reported.
        Bitmap highResBitmap = ImageUtil.getBitmapFromUrl(getApplicationContext(), mHighResImageUrl, this);

        if (highResBitmap != null) {
            iv.setImageBitmap(highResBitmap);
        } else {
            // The thumbnail request passes no listener, so it is shown only if a bitmap comes back
            // now.
            Bitmap thumb = ImageUtil.getBitmapFromUrl(getApplicationContext(), mLowResImageUrl, null);
            if (thumb != null) {
                iv.setImageBitmap(thumb);
            }
            // Starts the progress indicator, which resourceLoaded stops by posting false.
            BusProvider.getInstance().post(new OnProgressRunning(true));
        }

        // show description if any
        TextView descrTV = ((TextView) getView().findViewById(R.id.description));
        if (mDescription != null && mDescription.length() > 0) {
            descrTV.setText(mDescription);
        } else {
            descrTV.setVisibility(View.GONE);
        }
        
        // show image author if any
        TextView authorTV = ((TextView) getView().findViewById(R.id.author));
        if (mAuthor != null && mAuthor.length() > 0) {
            // The author name is inserted into the submitted_by_x string resource.
            String strTemplate = getResources().getString(R.string.submitted_by_x, mAuthor);
            authorTV.setText(strTemplate);
        } else {
            authorTV.setVisibility(View.GONE);
        }
        
        // only show infobar if rating is enabled
        if (Settings.getBoolean("CONFIG_gallery_enable_rating", true) && mImageId != null && mImageId.length() > 0) {
            // init average rating
            RatingBar averageRatingBar = ((RatingBar) getView().findViewById(R.id.averageRatingBar));
            // The average rating is an integer, so only whole stars are set here.
            averageRatingBar.setRating(mAverageRating);
            
            // it should only be possible to rate photos that have ids
            // init rating of photo
            mMyRatingUrl = getPostRatingUrl();
            mMyRatingLabel = ((TextView) getView().findViewById(R.id.myRatingLabel));
            mMyRatingBar = (RatingBar) getView().findViewById(R.id.myRatingBar);
            mMyRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    public void onRatingChanged (RatingBar ratingBar, float rating, boolean fromUser) {
                            // The fromUser check ignores setRating calls made by this class, such
                            // as the reset to 0 or a restored stored rating, so they do not post a
                            // rating.
                            if (fromUser) {
                                    if (!NetworkUtil.isInternetConnected(getActivity())) {
                                            Crouton.showText(getActivity(), R.string.internet_connection_required, Style.INFO);
                                            // Offline taps are undone by resetting the bar to 0.
                                            mMyRatingBar.setRating(0);
                                    } else {
                                            // The float rating is truncated, e.g. 3.5 becomes 3.
                                            // postRating ignores a resulting 0.
                                            postRating((int) mMyRatingBar.getRating());
                                    }
                            }
                    }
            });
            
            // get rating for this image from storage
            PersistentStorage storage = new PersistentStorage();
            storage.open(getActivity());
            // A stored value of 0 means this image has not been rated here.
            mMyRating = storage.ratingForImage(mImageId);
            if (mMyRating > 0) {
                // it should only be possible to vote once for image, so disable rating bar if rating already exists
                mMyRatingBar.setEnabled(false);
                mMyRatingBar.setRating(mMyRating);
                mMyRatingLabel.setText(R.string.social_photo_your_rating);
            }
            storage.close();
        } else {
            // The infobar is hidden when rating is turned off by configuration or when the photo
            // has no id.
            getView().findViewById(R.id.infobar).setVisibility(View.GONE);
        }

    }

    /** Rating value for current image displayed, 0 meaning no rating */
    private int mMyRating;
    /** Url to POST to when sending image rating to server */
    private String mMyRatingUrl;
    /** Label next to rating bar */
    private TextView mMyRatingLabel;
    /**
     * Assigned only when the infobar is shown. postRating and the request's response handler
     * update it.
     */
    private RatingBar mMyRatingBar;

    /**
     * Sends rating to server
     */
    private void postRating(int val) {
            // A value of 0 is not sent.
            if (val > 0) {
                    // The bar stays disabled while the request is pending, and only a failed
                    // response enables it again.
                    mMyRatingBar.setEnabled(false);
                    mMyRatingLabel.setText(R.string.sending);
                    // The rating is recorded before the reply arrives, and a failure resets it to
                    // 0.
                    mMyRating = val;
                    PostImageRatingRequest request = new PostImageRatingRequest(getActivity(), mImageId, val);
                    // The request is handled later through its onRead and onFinish callbacks,
                    // which switch to the UI thread before touching views.
                    HttpQueue.addTask(request);
            }
    }

    /**
     * Save rating to local storage
     */
    private void saveRating(int val) {
            Activity activity = getActivity();
            // Nothing is saved if the fragment is no longer attached to an activity.
            if (activity != null) {
                    PersistentStorage storage = new PersistentStorage();
                    storage.open(activity);
                    storage.setRatingForImage(mImageId, val);
                    storage.close();
            }
    }

    /**
     * Get URL to use when POSTing rating to server
     */
    private String getPostRatingUrl() {
            String server = getResources().getString(R.string.server_root);
            String api = "iphone_processor.php";

            // The server root and script name are joined with nothing between them, so server_root
            // must already end with a path separator.
            return String.format("%s%s", server, api);
    }

    @Override
    public void resourceLoaded(String url, File file, String errorMessage, boolean isBuffered) {
        // image downloaded, reinit
        if (getActivity() != null) {
            // The image view is reloaded from the downloaded URL, and the progress indicator is
            // stopped.
            ImageView iv = (ImageView) getView().findViewById(R.id.fullImage);
            ImageUtil.PopulateImageView.with(getApplicationContext(), iv, url).run();
            BusProvider.getInstance().post(new OnProgressRunning(false));
        }
    }

    
    /**
     * Posts a form-encoded rating for one image. The id and rating are captured at construction,
     * and this class's mImageId field hides the fragment's field of the same name.
     */
    private class PostImageRatingRequest extends HttpRequest {
            private Context mContext;
            private int mRating;
            private String mImageId;

            public PostImageRatingRequest (Context context, String imageId, int rating) {
                    mContext = context;
                    mImageId = imageId;
                    mRating = rating;
            }

            @Override
            public String uri() {
                    // Uses the fragment's URL, which initUiElements sets before the rating
                    // listener is installed.
                    return mMyRatingUrl;
            }

            @Override
            protected void onFinish(boolean ok) {
                    // onRead has handled an answer; only a failed request is left to report
                    if (!ok) {
                            handleResponse(false);
                    }
            }

            @Override
            protected Object onWrite() throws IOException {
                    Object post = null;
                    // Without an image id, the superclass body is sent instead.
                    if (mImageId != null) {
                            StringBuffer ret = new StringBuffer();
                            ret.append("id=" + URLEncoder.encode(mImageId));
                            ret.append("&rating=" + URLEncoder.encode(String.valueOf(mRating)));
                            // cid and pid are lowercased with Locale.ROOT, so the result does not
                            // depend on the device language.
                            ret.append("&cid=" + URLEncoder.encode(mContext.getString(R.string.cid).toLowerCase(Locale.ROOT)));
                            ret.append("&pid=" + URLEncoder.encode(Model.getPid(mContext).toLowerCase(Locale.ROOT)));
                            ret.append("&passcode=111");
                            // The device's ANDROID_ID is sent as user_id.
                            ret.append("&user_id=" + URLEncoder.encode(android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID)));
                            post = ret.toString();
                    } else {
                            post = super.onWrite();
                    }

                    return post;
            }

            @Override
            protected void onRead(HttpURLConnection connection) throws IOException {
                    // read response
                    InputStreamReader isr = new InputStreamReader(connection.getInputStream());
                    BufferedReader buf = new BufferedReader(isr);
                    // Lines are joined with no separator, so a reply of "1" followed by "2" on the
                    // next line reads as "12".
                    String line = buf.readLine();
                    StringBuffer sb = new StringBuffer();
                    while(line != null) {
                            sb.append(line);
                            line = buf.readLine();
                    }

                    // a non-negative number in the response means success
                    String res = sb.toString();
                    boolean ok = false;
                    try {
                            // For example, "12" and "0" count as success, "-1" as failure, and
                            // non-numeric text throws and counts as failure.
                            ok = Integer.valueOf(res) >= 0;
                    } catch (Exception ex) { ok = false; }

                    handleResponse(ok);
            }

            private void handleResponse(boolean ok) {
                    // If the fragment is detached, the result is dropped, with no local save and
                    // no UI update.
                    final Activity activity = getActivity();
                    if (activity != null) {
                            if (ok) {
                                    activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                    // The rating is saved locally so that later views of
                                                    // this image show it with the bar disabled.
                                                    saveRating(mRating);
                                                    Crouton.showText(activity, R.string.social_photo_send_rating_success, Style.INFO, R.id.crouton_place);
                                                    mMyRatingBar.setRating(mRating);
                                                    mMyRatingLabel.setText(R.string.social_photo_your_rating);
                                            }
                                    });
                            } else {
                                    // The rating is reset before the runnable is posted, so the
                                    // bar it redraws reads 0 and is enabled for another try.
                                    mMyRating = 0;
                                    activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                    mMyRatingBar.setEnabled(true);
                                                    mMyRatingBar.setRating(mMyRating);
                                                    mMyRatingLabel.setText(R.string.social_photo_please_rate);
                                                    Crouton.showText(activity, R.string.social_photo_send_rating_failure, Style.ALERT, R.id.crouton_place);
                                            }
                                    });
                            }
                    }
            }
    }
}
