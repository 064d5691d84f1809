/*
 * Media helpers: duration text, a natural-order string comparator, album art decoded from the
 * media library at a reduced size, and an AsyncTask that downloads remote artwork into an
 * ImageView. getAlbumArt uses calculateInSampleSize after a bounds-only decode; the other helpers
 * stand alone.
 */
package com.evlevan.crossdj.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectionUtils {

    /**
     * "m:ss", e.g. 185000 gives "3:05"; withHours gives "h:mm:ss" from one hour on.
     */
    public static String convertTimeToPresentableString(long timeMs, boolean withHours) {
        // Integer division drops the milliseconds, so 185999 also shows "3:05".
        long s = timeMs / 1000;
        // With withHours, 3725000 ms gives "1:02:05"; without it, minutes are not capped and the
        // result is "62:05".
        if (withHours && s >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Compares digit runs by value and the rest ignoring case, so "2 min" comes before "10 min".
     */
    public static final Comparator<String> alphaNumericComparator = new Comparator<String>() {
        private final Pattern mChunk = Pattern.compile("\\d+|\\D+");

        @Override
        public int compare(String a, String b) {
            Matcher ma = mChunk.matcher(a), mb = mChunk.matcher(b);
            // Both strings are split into alternating digit and non-digit runs, compared pair by
            // pair: for "a10" against "a2", "a" ties, then 10 > 2. A digit run beyond a long's
            // range makes parseLong throw NumberFormatException.
            while (ma.find() && mb.find()) {
                String x = ma.group(), y = mb.group();
                int r = Character.isDigit(x.charAt(0)) && Character.isDigit(y.charAt(0))
                        ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareToIgnoreCase(y);
                if (r != 0)
                    return r;
            }
            // When a string runs out of runs, or all runs tie ignoring case, a case-sensitive
            // whole-string compare decides. So 0 is returned only for equal strings, and "abc" and
            // "ABC" still differ.
            return a.compareTo(b);
        }
    };

    /**
     * The largest power of two that keeps the image at least reqWidth x reqHeight (1 when a
     * requested size is unknown).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0)
            return inSampleSize;
        // The loop doubles while the next halving still meets both sizes. A 4000x3000 image for
        // 500x500 goes 1, 2, 4 and stops at 4, since 3000/8 = 375 < 500.
        while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /** The album's art file from the media library, down-sampled; null if it has none. */
    public static Bitmap getAlbumArt(long albumId, Context context, int reqWidth, int reqHeight) {
        String path = null;
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, MediaStore.Audio.Albums._ID + " = ?",
                new String[]{String.valueOf(albumId)}, null);
        if (c != null) {
            if (c.moveToFirst())
                path = c.getString(0);
            c.close();
        }
        if (path == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This decode only fills outWidth and outHeight without loading pixels, so the sample size
        // is known before the full decode allocates memory.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Downloads an artwork URL into the ImageView: into layer id 1 of its TransitionDrawable,
     * faded in, or as its image. The view's tag becomes the URL once shown.
     */
    public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Bitmap> {
        private final Context mContext;
        private final ImageView mImageView;
        private final String mUrl;

        public ImageUrlRetrieverTask(Context context, ImageView imageView, String url) {
            mContext = context;
            mImageView = imageView;
            mUrl = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Any IOException while opening or reading gives null, and onPostExecute then leaves
            // the view untouched.
            try (InputStream in = new URL(mUrl).openStream()) {
                return BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap == null)
                return;
            Drawable cover = new BitmapDrawable(mContext.getResources(), bitmap);
            Drawable current = mImageView.getDrawable();
            // The cover replaces the layer with id 1 and fades in over 400 ms; any other current
            // drawable is replaced outright.
            if (current instanceof TransitionDrawable) {
                ((TransitionDrawable) current).setDrawableByLayerId(1, cover);
                ((TransitionDrawable) current).startTransition(400);
            } else {
                mImageView.setImageDrawable(cover);
            }
            // The tag is set only after a successful decode, so a failed download leaves the
            // previous tag in place.
            mImageView.setTag(mUrl);
        }
    }
}
