/*
 * Keeps one pending background load per view. loadImage first cancels any earlier task for that
 * view, then serves the scaled bitmap from the shared ImageCache if it is there; otherwise it
 * shows the loading image and starts an ImageTask on the thread pool. The task decodes through
 * processBitmap, which fetches album art for a digits-only string or decodes a resource or file in
 * two passes. On the main thread the task stores the result in the cache and shows it.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads bitmaps off the main thread, down-sampled to the image size, into an ImageView (or the
 * background of any other view). The data is a drawable resource id (Integer), a file path, or a
 * numeric String naming an album whose art is looked up. The loading image shows meanwhile, and a
 * new request for a view cancels the previous one.
 */
public class ImageResizer {

    private final Context mContext;
    private int mImageWidth, mImageHeight;
    private int mLoadingImage;
    private ImageCache mImageCache;
    /**
     * One pending task per view; loadImage replaces an entry and onPostExecute clears it.
     */
    private final Map<View, ImageTask> mTasks = new WeakHashMap<>();

    public ImageResizer(Context context, int imageSize) {
        mContext = context.getApplicationContext();
        setImageSize(imageSize);
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setLoadingImage(int drawableRes) {
        mLoadingImage = drawableRes;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(cacheParams);
    }

    public void loadImage(Object data, View view) {
        ImageTask previous = mTasks.remove(view);
        if (previous != null)
            previous.cancel(true);
        // The size is part of the key, so the same data at another size is a separate entry: data
        // 12 at 200x200 gives "12@200x200".
        String key = data + "@" + mImageWidth + "x" + mImageHeight;
        Bitmap cached = mImageCache != null ? mImageCache.get(key) : null;
        if (cached != null) {
            show(view, cached);
            return;
        }
        // A loading image of 0 means none, which leaves the view's current image in place.
        if (mLoadingImage != 0) {
            if (view instanceof ImageView)
                ((ImageView) view).setImageResource(mLoadingImage);
            else
                view.setBackgroundResource(mLoadingImage);
        }
        // Null data only gets the loading image; no task is started.
        if (data != null) {
            ImageTask task = new ImageTask(data, view, key);
            mTasks.put(view, task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void show(View view, Bitmap bitmap) {
        if (view instanceof ImageView)
            ((ImageView) view).setImageBitmap(bitmap);
        else
            view.setBackground(new BitmapDrawable(mContext.getResources(), bitmap));
    }

    private Bitmap processBitmap(Object data) {
        // The empty check comes first because Long.parseLong would throw on an empty string.
        if (data instanceof String && !((String) data).isEmpty() && TextUtils.isDigitsOnly((String) data))
            return CollectionUtils.getAlbumArt(Long.parseLong((String) data), mContext, mImageWidth, mImageHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds into options, without allocating pixels, so
        // the sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        decode(data, options);
        options.inSampleSize = CollectionUtils.calculateInSampleSize(options, mImageWidth, mImageHeight);
        options.inJustDecodeBounds = false;
        return decode(data, options);
    }

    private Bitmap decode(Object data, BitmapFactory.Options options) {
        if (data instanceof Integer)
            return BitmapFactory.decodeResource(mContext.getResources(), (Integer) data, options);
        return BitmapFactory.decodeFile((String) data, options);
    }

    private class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final View mView;
        private final String mKey;

        ImageTask(Object data, View view, String key) {
            mData = data;
            mView = view;
            mKey = key;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return processBitmap(mData);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The entry is cleared only if it is still this task, so a newer load for the same
            // view keeps its own. A cancelled AsyncTask gets onCancelled instead of this call, so
            // a superseded load never reaches its view.
            if (mTasks.get(mView) == this)
                mTasks.remove(mView);
            if (bitmap == null)
                return;
            if (mImageCache != null)
                mImageCache.put(mKey, bitmap);
            show(mView, bitmap);
        }
    }
}
