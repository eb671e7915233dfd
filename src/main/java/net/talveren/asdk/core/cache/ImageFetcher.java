package net.talveren.asdk.core.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.BitmapClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.Util;

import org.apache.http.HeaderIterator;

/**
 * Loads images by URL into ImageViews or listeners, using an optional ImageCache. It also keeps
 * its own placeholder bitmaps, scaled once for each drawable id and target size.
 */
public class ImageFetcher {

    private static final String TAG = ImageFetcher.class.getSimpleName();
    private Context mContext;
    private ImageCache mImageCache = null;
    private boolean mIs3Leg = true;
    /**
     * Holds one scaled placeholder per drawable id and size key. Entries are never removed, so the
     * table grows with each distinct key for the life of this fetcher.
     */
    private final Hashtable<String, Bitmap> mLoadingImages = new Hashtable<String, Bitmap>(2);
    public static final int IO_BUFFER_SIZE_BYTES = 1024;

    private BitmapWorkerTask mBitmapTask;

    // Constructor
    public ImageFetcher(final Context context) {
        mContext = context;

    }

    public ImageFetcher(final Context context, boolean is3leg) {
        mContext = context;
        mIs3Leg = is3leg;
    }

    public ImageFetcher setImageCache(ImageCache cacheCallback) {
        mImageCache = cacheCallback;
        return this;
    }

    /**
     * Load an image specified by the url into an ImageView. A memory and disk
     * cache will be used if an {@link ImageCache} has been set using
     * {@link ImageFetcher#setImageCache(ImageCache)}. If the image is found in
     * the memory cache, it is set immediately; otherwise an {@link AsyncTask}
     * is created to asynchronously load the bitmap unless a task for the same
     * url is already bound to the ImageView.
     * 
     * @param url
     *            The URL of the image to download.
     * @param imageView
     *            The ImageView to bind the downloaded image to.
     */
    public void loadImage(final String url, ImageView imageView, final int defaultDrawableId, int width, int height) {
        GLog.d(TAG, "request       : " + url);
        // Joins the drawable id, width and height as decimal strings, so id 7 at 100x50 becomes
        // "7:100x50".
        final String imageKey = defaultDrawableId + ":" + width + "x" + height;
        // The placeholder is decoded and scaled only on the first request for a key. If decoding
        // returns null, nothing is stored, and the AsyncDrawable gets a null bitmap.
        if (!mLoadingImages.containsKey(imageKey)) {
            final Bitmap tempBmp = BitmapFactory.decodeResource(mContext.getResources(), defaultDrawableId);
            if (tempBmp != null) {
                int bmpWidth = tempBmp.getWidth();
                int bmpHeight = tempBmp.getHeight();
                Matrix matrix = new Matrix();
                float scaleW;
                float scaleH;
                // Both axes are divided by the longer side of the source. A 200x100 source with
                // width 100 and height 50 gives scaleW 0.5 and scaleH 0.25, so the result is
                // 100x25. The aspect ratio is kept only when width equals height.
                if (bmpWidth > bmpHeight) {
                    scaleW = (float) width / bmpWidth;
                    scaleH = (float) height / bmpWidth;
                } else {
                    scaleW = (float) width / bmpHeight;
                    scaleH = (float) height / bmpHeight;
                }
                matrix.postScale(scaleW, scaleH);
                Bitmap bmp = Bitmap
                        .createBitmap(tempBmp, 0, 0, bmpWidth, bmpHeight, matrix, true);
                mLoadingImages.put(imageKey, bmp);
            }
        }
        loadImage(url, imageView, mLoadingImages.get(imageKey), width, height);
    }

    private boolean isValidUrl(final String url) {
        return !TextUtils.isEmpty(url) && url.startsWith("http");
    }

    private void loadImage(final String url, ImageView imageView, final Bitmap loadingBitmap, int width, int height) {
        Bitmap bitmap = null;

        if (mImageCache != null) {
            bitmap = mImageCache.getFromMemCache(url);
        }

        if (bitmap != null && imageView != null) {

            // Bitmap found in memory cache
            imageView.setImageBitmap(bitmap);

        }
        // Returns false when a task for the same url is already bound to this view. In that case
        // no new task or placeholder is created.
        else if (cancelPotentialWork(url, imageView)) {
            final ImageViewBitmapWorkerTask task = new
                    ImageViewBitmapWorkerTask(imageView, width, height);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(),
                    loadingBitmap, task);
            if (imageView != null) {
                // The AsyncDrawable links the view to its newest task. getAttachedImageView uses
                // this link to decide whether a result may still be shown.
                imageView.setImageDrawable(asyncDrawable);
            }
            executeTaskInParallel(url, task);
        }
    }

    /**
     * Load an image specified by the url loadUrl into a listener listener
     * 
     * @param loadUrl
     *            The url of the iconUrl to load
     * @param listener
     *            current download status listener
     */
    public void loadImage(String loadUrl, IconDownloadListener listener) {
        Bitmap bitmap = null;

        if (mImageCache != null) {
            bitmap = mImageCache.getFromMemCache(loadUrl);
        }
        if (bitmap != null) {
            if (listener != null) {
                listener.onSuccess(bitmap);
            }
        } else {
            // Width and height 0 make processNoScaleBitmap return the downloaded bitmap at its own
            // size. mBitmapTask holds only the most recently started listener task.
            mBitmapTask = new BitmapWorkerTask(loadUrl, 0, 0, listener);
            // If the url is empty or does not start with "http", no task runs and the listener is
            // never called.
            executeTaskInParallel(loadUrl, mBitmapTask);
        }
    }

    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        if (mImageCache == null) {
            GLog.e(TAG, "ImageChace is null. Must instantiate first.");
        } else {
            // The disk cache is checked before the memory cache. Without an ImageCache, this
            // returns null.
            bitmap = mImageCache.getFromDisk(key);
            if (bitmap == null) {
                bitmap = mImageCache.getFromMemCache(key);
            }
        }

        return bitmap;
    }

    /**
     * Used to determine if the {@link AsyncTask} can be executed in parallel on
     * Honeycomb and above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void executeTaskInParallel(final String url, final ImageViewBitmapWorkerTask task) {
        // On Honeycomb and later, AsyncTask.execute runs tasks one at a time. The thread pool
        // executor lets several downloads run at once.
        if (Util.hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } else {
            task.execute(url);
        }
    }

    /**
     * Used to determine if the {@link AsyncTask} can be executed in parallel on
     * Honeycomb and above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void executeTaskInParallel(final String url, final BitmapWorkerTask task) {
        // Null and empty urls are rejected. Any url starting with "http", including "https",
        // passes.
        if (!isValidUrl(url)) {
            GLog.d(TAG, "invalid url   : " + url);
            return;
        }
        if (Util.hasHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } else {
            task.execute(url);
        }
    }

    /**
     * Returns true if the current download has been canceled or if there was no
     * download in progress on this image view. Returns false if the download in
     * progress deals with the same data. The download is not stopped in that
     * case.
     */
    private static boolean cancelPotentialWork(final Object data, final ImageView imageView) {
        final ImageViewBitmapWorkerTask
                bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // data is set only once doInBackground starts. A queued task that has not started yet
            // therefore has null data and is cancelled, even if it is for the same url.
            if (bitmapData != null && bitmapData.equals(data)) {
                return false;
            } else {
                // cancel(true) may interrupt the background thread. onPostExecute then drops the
                // result.
                bitmapWorkerTask.cancel(true);
                GLog.d(TAG, "canceled " + bitmapData);
            }
        }
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active download task (if any) associated
     *         with this imageView. null if there is no such task.
     */
    private static ImageViewBitmapWorkerTask getBitmapWorkerTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable downloadedDrawable = (AsyncDrawable) drawable;
                return downloadedDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class ImageViewBitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private Object data;
        /**
         * Held weakly so a pending download does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> mImageViewReference;
        private int mWidth;
        private int mHeight;

        public ImageViewBitmapWorkerTask(final ImageView imageView, int width, int height) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mWidth = width;
            mHeight = height;
        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(final String... params) {
            // Records the url being worked on, so cancelPotentialWork can tell whether a later
            // request for this view is a duplicate.
            data = params[0];
            final String key = String.valueOf(data);
            Bitmap bitmap = null;

            // If the image cache is available and this task has not been
            // cancelled by another
            // thread and the ImageView that was originally bound to this task
            // is still bound back
            // to this task then try and fetch the bitmap from
            // the cache
            if (mImageCache != null && !isCancelled()
                    && getAttachedImageView() != null) {
                bitmap = mImageCache.getFromDisk(key);
            }

            // If the bitmap was not found in the cache, then fetch it from
            // network
            if (bitmap == null) {
                bitmap = processBitmap(key, mWidth, mHeight);
            }

            // If the bitmap was processed and the image cache is available,
            // then add the processed
            // bitmap to the cache for future use. Note we don't check if the
            // task was cancelled here,
            // if it was, and the thread is still running, we may as well add
            // the processed
            // bitmap to our cache as it might be used again in the future
            if (bitmap != null && mImageCache != null) {
                // Stores the bitmap scaled to this task's size under the bare url. Later cache
                // hits for that url return this size whatever size they request.
                mImageCache.put(key, bitmap);
            }

            return bitmap;
        }

        /**
         * Once the image is processed, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            final ImageView imageView = getAttachedImageView();
            // Binds only if the view still shows this task's AsyncDrawable. This stops an older,
            // slower download from overwriting a newer request.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the
         * ImageView's task still points to this task as well. Returns null
         * otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = mImageViewReference.get();
            if (this == getBitmapWorkerTask(imageView) &&
                    imageView != null) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is
     * in progress. Contains a reference to the actual worker task, so that it
     * can be stopped if a new binding is required, and makes sure that only the
     * last started worker task can bind its result.
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the drawable held by the view does not keep a finished task alive.
         */
        private final WeakReference<ImageViewBitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(final Resources res,
                final Bitmap bitmap,
                final ImageViewBitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<ImageViewBitmapWorkerTask>(bitmapWorkerTask);
        }

        public ImageViewBitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private String mUrl;
        private int mWidth;
        private int mHeight;
        private IconDownloadListener mListener;

        public BitmapWorkerTask(final String url, int width, int height, final IconDownloadListener listener) {
            mUrl = url;
            mWidth = width;
            mHeight = height;
            mListener = listener;
        }

        /**
         * Background processing.
         */
        @Override
        protected Bitmap doInBackground(final String... params) {
            Bitmap bitmap = null;

            // If the image cache is available and this task has not been
            // cancelled by another thread then try and fetch the bitmap from
            // the cache
            if (mImageCache != null && !isCancelled()) {
                // Uses the url given at construction; the execute parameter is ignored.
                bitmap = mImageCache.getFromDisk(mUrl);
            }

            // If the bitmap was not found in the cache, then fetch it from
            // network
            if (bitmap == null) {
                bitmap = processNoScaleBitmap(mUrl, mWidth, mHeight);
            }

            // If the bitmap was processed and the image cache is available,
            // then add the processed
            // bitmap to the cache for future use. Note we don't check if the
            // task was cancelled here,
            // if it was, and the thread is still running, we may as well add
            // the processed
            // bitmap to our cache as it might be used again in the future
            if (bitmap != null && mImageCache != null) {
                mImageCache.put(mUrl, bitmap);
            }
            return bitmap;
        }

        /**
         * Once the image is processed, passes the Bitmap to the listener
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task gives no callback at all.
            if (isCancelled()) {
                return;
            }
            if (mListener != null) {
                // Called with null when the download failed, so listeners must handle a null
                // bitmap.
                mListener.onSuccess(bitmap);
            }
        }
    }

    private Bitmap processBitmap(final String url, int width, int height) {
        final Bitmap bitmap = new ImageDownloader(mIs3Leg).download(url);
        if (bitmap == null) {
            return null;
        }
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleW;
        float scaleH;
        if (bmpWidth > bmpHeight) {
            scaleW = (float) width / bmpWidth;
            scaleH = (float) height / bmpWidth;
        } else {
            scaleW = (float) width / bmpHeight;
            scaleH = (float) height / bmpHeight;
        }
        matrix.postScale(scaleW, scaleH);
        Bitmap bmp = Bitmap
                .createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        GLog.d(TAG, "download from : " + url);
        return bmp;
    }

    private Bitmap processNoScaleBitmap(final String url, int width, int height) {
        final Bitmap tempBmp = new ImageDownloader(mIs3Leg).download(url);
        if (tempBmp == null) {
            return null;
        }
        GLog.d(TAG, "download from : " + url);

        Bitmap bmp = tempBmp;
        // Scales only when both sizes are positive; otherwise the downloaded bitmap is returned as
        // is.
        if (width > 0 && height > 0) {
            bmp = Bitmap.createScaledBitmap(tempBmp, width, height, true);
        }
        return bmp;
    }

    class ImageDownloader {
        private volatile Bitmap mBitmap;
        private boolean mIs3Leg = true;

        public ImageDownloader(boolean is3leg) {
            mIs3Leg = is3leg;
        }

        public Bitmap download(final String url) {
            // Reset so a failed download returns null. The result is whatever onSuccess stored
            // before the client call returned.
            mBitmap = null;

            final BitmapClient client = new BitmapClient();
            Map<String, String> headers = new HashMap<String, String>();
            // Sends the WebView cookie store's cookies for this url with the image request.
            headers.put("cookie", CookieManager.getInstance().getCookie(url));

            GLog.d(TAG, "downlaod start " + url);
            final OnResponseCallback<Bitmap> callback = new OnResponseCallback<Bitmap>() {
                @Override
                public void onFailure(final int statusCode, final HeaderIterator iterator,
                        final String errorResponse) {
                    GLog.d(TAG, "downlaod fail " + url);
                }

                @Override
                public void onSuccess(final int statusCode, final HeaderIterator iterator,
                        final Bitmap response) {
                    mBitmap = response;
                    GLog.d(TAG, "downlaod success " + url);
                }
            };
            // mIs3Leg chooses between the two client calls. It is true unless the two-argument
            // constructor set it otherwise.
            if (mIs3Leg) {
                client.oauthForceSync(url, 0, headers, callback);
            } else {
                client.oauthForceSyncNoneAuth(url, 0, headers, callback);
            }
            return mBitmap;
        }
    }
}
