package com.selbero.azimov.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Model;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads images from urls through FileCache: the memory cache first, then the file on disk, else a
 * download whose listener gets the bitmap later.
 */
public class ImageUtil {

    /**
     * View tag key holding the url an ImageView was last asked to show, so late results for an
     * older url can be dropped.
     */
    public static final int TAG_IMAGE_URL = R.id.tag_image_url;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void loadBitmapFromUrl(Context context, String url, FileCache.ListenerBitmap listener) {
        loadBitmapFromUrl(context, url, false, 0, listener);
    }

    /**
     * The listener gets the bitmap (null on failure) right away when it is cached, otherwise once
     * the download ends, with newThread true. maxSize above 0 downsamples the decoded bitmap until
     * its larger side is at most about that many pixels.
     */
    @Deprecated
    public static void loadBitmapFromUrl(final Context context, final String url, boolean useAuth,
            final int maxSize, final FileCache.ListenerBitmap listener) {
        if (TextUtils.isEmpty(url)) {
            listener.resourceLoaded(url, null, false);
            return;
        }
        final Bitmap bitmap = FileCache.getMemoryBitmap(context, url);
        if (bitmap != null) {
            listener.resourceLoaded(url, bitmap, false);
            return;
        }
        FileCache.getInstance(context).getFile(url, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File file, String responseData, boolean fromWeb) {
                // Not on disk yet: the download calls back again when it ends.
                if (file == null && !fromWeb) {
                    return;
                }
                Bitmap b = file == null ? null : decodeBitmap(context, file, 0, maxSize);
                FileCache.addMemoryBitmap(context, url, b);
                listener.resourceLoaded(url, b, fromWeb);
            }
        }, null, useAuth, false, false);
    }

    /**
     * Returns the bitmap when the file is cached. Otherwise returns null and starts the download;
     * the listener is called only when that download ends.
     */
    public static Bitmap getBitmapFromUrl(String url, FileCache.Listener listener) {
        return getBitmapFromUrl(Model.CONTEXT, url, listener);
    }

    public static Bitmap getBitmapFromUrl(Context context, String url, final FileCache.Listener listener) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Bitmap bitmap = FileCache.getMemoryBitmap(context, url);
        if (bitmap != null) {
            return bitmap;
        }
        final File file = FileCache.getInstance(context).getFile(url, listener == null ? null : new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File f, String responseData, boolean fromWeb) {
                if (fromWeb) {
                    listener.resourceLoaded(uri, f, responseData, fromWeb);
                }
            }
        });
        if (file != null) {
            bitmap = decodeBitmap(context, file, 0, 0);
            FileCache.addMemoryBitmap(context, url, bitmap);
        }
        return bitmap;
    }

    /**
     * A marker pin: decoded as if drawn for a 240 dpi screen, so it keeps its size on every
     * density. Same caching and listener rules as getBitmapFromUrl.
     */
    public static Bitmap loadBitmapMapMarkerFromUrl(Context context, String url, final FileCache.Listener listener) {
        final File file = FileCache.getInstance(context).getFile(url, listener == null ? null : new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File f, String responseData, boolean fromWeb) {
                if (fromWeb) {
                    listener.resourceLoaded(uri, f, responseData, fromWeb);
                }
            }
        });
        return file == null ? null : decodeBitmap(context, file, 240, 0);
    }

    public static void populateImageView(Context context, ImageView imageView, String url) {
        PopulateImageView.with(context, imageView, url).run();
    }

    public static void populateImageView(Context context, ImageView imageView, String url, Drawable placeholder) {
        PopulateImageView.with(context, imageView, url).placeholder(placeholder).run();
    }

    public static void populateImageView(Context context, ImageView imageView, String url, Drawable placeholder,
            boolean fade) {
        PopulateImageView.with(context, imageView, url).placeholder(placeholder).fade(fade).run();
    }

    /**
     * Builder: ImageUtil.PopulateImageView.with(context, imageView, url).placeholder(d).run(). The
     * placeholder shows until the image is there.
     */
    public static class PopulateImageView {

        private Context mContext;
        private ImageView mImageView;
        private String mUrl;
        private Drawable mPlaceholder;
        private boolean mFade;
        private boolean mCheckIfSame;
        private OnFinishListener mOnNewThreadListener;

        public static PopulateImageView with(Context context, ImageView imageView, String url) {
            final PopulateImageView p = new PopulateImageView();
            p.mContext = context;
            p.mImageView = imageView;
            p.mUrl = url;
            return p;
        }

        public PopulateImageView placeholder(Drawable placeholder) {
            mPlaceholder = placeholder;
            return this;
        }

        public PopulateImageView placeholder(int drawableResId) {
            mPlaceholder = mContext.getResources().getDrawable(drawableResId);
            return this;
        }

        public PopulateImageView placeholder(ViewUtil.PLACEHOLDER_TYPE type) {
            mPlaceholder = ViewUtil.getPlaceholderDrawable(mContext, type);
            return this;
        }

        /**
         * Fades the image in when it arrives from a download.
         */
        public PopulateImageView fade(boolean fade) {
            mFade = fade;
            return this;
        }

        /**
         * Leaves the view alone when it already shows this url.
         */
        public PopulateImageView checkIfSame(boolean checkIfSame) {
            mCheckIfSame = checkIfSame;
            return this;
        }

        /**
         * Called on the main thread after an image was set from a finished download.
         */
        public PopulateImageView onNewThreadListener(OnFinishListener listener) {
            mOnNewThreadListener = listener;
            return this;
        }

        public void run() {
            if (mCheckIfSame && mUrl != null && mUrl.equals(mImageView.getTag(TAG_IMAGE_URL))
                    && mImageView.getDrawable() != null) {
                return;
            }
            mImageView.setTag(TAG_IMAGE_URL, mUrl);
            mImageView.setImageDrawable(mPlaceholder);
            if (TextUtils.isEmpty(mUrl)) {
                return;
            }
            loadBitmapFromUrl(mContext, mUrl, new FileCache.ListenerBitmap() {
                @Override
                public void resourceLoaded(final String uri, final Bitmap bitmap, final boolean newThread) {
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // the view may have been reused for another url meanwhile
                            if (bitmap == null || !uri.equals(mImageView.getTag(TAG_IMAGE_URL))) {
                                return;
                            }
                            mImageView.setImageBitmap(bitmap);
                            if (newThread && mFade) {
                                mImageView.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
                            }
                            if (newThread && mOnNewThreadListener != null) {
                                mOnNewThreadListener.onFinish(true);
                            }
                        }
                    };
                    if (newThread) {
                        sMainHandler.post(r);
                    } else {
                        r.run();
                    }
                }
            });
        }
    }

    /**
     * Builder: ImageUtil.LoadBitmapFromUrl.with(context, url, listener).maxSize(2048).run().
     */
    public static class LoadBitmapFromUrl {

        private Context mContext;
        private String mUrl;
        private FileCache.ListenerBitmap mListener;
        private int mMaxSize;

        public static LoadBitmapFromUrl with(Context context, String url, FileCache.ListenerBitmap listener) {
            final LoadBitmapFromUrl l = new LoadBitmapFromUrl();
            l.mContext = context;
            l.mUrl = url;
            l.mListener = listener;
            return l;
        }

        public LoadBitmapFromUrl maxSize(int maxSize) {
            mMaxSize = maxSize;
            return this;
        }

        @SuppressWarnings("deprecation")
        public void run() {
            loadBitmapFromUrl(mContext, mUrl, false, mMaxSize, mListener);
        }
    }

    /**
     * density above 0 is the dpi the image was made for, so it is scaled to the screen's density.
     * maxSize above 0 downsamples by powers of two until the larger side is at most maxSize.
     * Returns null when the file cannot be decoded.
     */
    public static Bitmap decodeBitmap(Context context, File file, int density, int maxSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        if (maxSize > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int size = Math.max(options.outWidth, options.outHeight);
            options.inSampleSize = 1;
            while (size > maxSize) {
                size /= 2;
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        if (density > 0) {
            options.inDensity = density;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap getBitmapFromAsset(Context context, String assetPath) {
        InputStream is = null;
        try {
            is = context.getAssets().open(assetPath);
            return BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns null for a null drawable. Drawables without an intrinsic size are drawn at 1x1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable bitmapToDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Scales to the given height, keeping the aspect ratio.
     */
    public static Bitmap resizeImageFixedHeight(Bitmap bitmap, int height) {
        final int width = bitmap.getWidth() * height / bitmap.getHeight();
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales so the larger side is maxSize. A smaller bitmap is returned as is unless upscale is
     * set.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, boolean upscale) {
        final int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size <= maxSize && !upscale) {
            return bitmap;
        }
        final float ratio = (float) maxSize / size;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * A box blur of the given radius, run horizontally then vertically on a copy. Returns the
     * copy.
     */
    public static Bitmap fastBlur(Context context, Bitmap source, int radius) {
        final Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, 1, w, radius);
        boxBlur(pix, h, w, w, 1, radius);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each of the lines of len pixels; step is the distance between pixels of a line,
     * lineStep between the first pixels of two lines.
     */
    private static void boxBlur(int[] pix, int len, int lines, int step, int lineStep, int radius) {
        final int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            final int start = l * lineStep;
            for (int i = 0; i < len; i++) {
                line[i] = pix[start + i * step];
            }
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    final int c = line[k];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                pix[start + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Asks the image server for a copy at most width pixels wide, through a width parameter.
     */
    public static String getOptimizedBitmapUrl(String url, int width) {
        return url + (url.contains("?") ? "&" : "?") + "width=" + width;
    }
}
