/*
 * Fills artist grid cells with the artist name, an album count and a cover loaded in the
 * background. When the cover view's tag is not already the artist's name, bindView shows a
 * two-layer TransitionDrawable of the default cover and starts an AsyncTask. The task queries that
 * artist's albums, takes the first art file whose bounds decode, and decodes it downsampled to the
 * view's size. onPostExecute then fades the second layer to the art over 400 ms. The isScrolling
 * flag, set through setScrolling, keeps new tasks from starting and makes a task that has started
 * cancel itself.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.appcompat.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Adapter for the Artists Grid View.
 * Main task is to display artist cover by loading it from the Android MediaStore with an AsyncTask.
 * Displays the default cover while loading and fades to the artist cover once decoded.
 */
public class ArtistsAdapter extends CursorAdapter {
    private static class ViewHolder {
        private ImageView coverView;
        private TextView artistView;
        private TextView numberAlbumsView;
    }

    /**
     * Read on the UI thread before a task is executed and again inside doInBackground, so a task
     * that runs after scrolling began returns null without querying.
     */
    private boolean isScrolling = false;

    /**
     * Both layers start as the same default cover, so the fade has a first image, and only layer 1
     * is later replaced by the artwork.
     */
    private final Drawable[] defaultLayers;

    public ArtistsAdapter(Context context, Cursor c, int flags, ImageResizer imageResizer) {
        super(context, c, flags);
        final Drawable defaultCover = CrossUtils.getDefaultCover(context);
        defaultLayers = new Drawable[2];
        defaultLayers[0] = defaultCover;
        defaultLayers[1] = defaultCover;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        if (view.getTag() == null) {
            ViewHolder holder = new ViewHolder();
            holder.coverView = (ImageView) view.findViewById(R.style.Base_Widget_AppCompat_Button_Borderless);
            holder.artistView = (TextView) view.findViewById(com.facebook.R.dimen.notification_right_icon_size);
            holder.numberAlbumsView = (TextView) view.findViewById(com.facebook.R.dimen.notification_small_icon_background_padding);
            view.setTag(holder);
        }

        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
        viewHolder.artistView.setText(artistName);

        // getColumnIndex returns -1 for a missing column instead of throwing, so cursors without
        // the album count show empty text; a count of "3" shows "3 albums".
        final int numAlbumsColIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);
        if (numAlbumsColIndex >= 0) {
            final String numberAlbums = cursor.getString(numAlbumsColIndex);
            viewHolder.numberAlbumsView.setText(numberAlbums + " albums");
        } else {
            viewHolder.numberAlbumsView.setText("");
        }

        // do async covertArt (and set convert art tag to artist)
        if (artistName != null && !artistName.equals(viewHolder.coverView.getTag())) {
            final TransitionDrawable td = new TransitionDrawable(defaultLayers);
            // Giving layer 1 the id 1 lets onPostExecute swap only that layer through
            // setDrawableByLayerId.
            td.setId(1, 1);
            viewHolder.coverView.setImageDrawable(td);
            viewHolder.coverView.setTag("");
            AsyncTask<String, Void, Drawable> task = new AsyncTask<String, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(String... params) {
                    Drawable result = null;
                    // If scrolling started after execute, the task cancels itself and returns
                    // null; a cancelled AsyncTask calls onCancelled rather than onPostExecute, so
                    // the default cover stays.
                    if (params[0] != null && !isScrolling) {
                        final String artName = params[0];

                        // The artist name is bound as a selection argument, so quotes or other
                        // special characters in it need no escaping.
                        final Cursor albumCursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                                new String[]{MediaStore.Audio.Albums.ALBUM_ART}, "artist = ?", new String[]{artName}, null);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        String pathFile = null;
                        // we try to get the first art (and check if art is valid)
                        try {
                            if (albumCursor != null && albumCursor.moveToFirst()) {
                                pathFile = albumCursor.getString(albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
                                if (pathFile != null) {
                                    // inJustDecodeBounds fills only outWidth and outHeight without
                                    // allocating a bitmap; non-positive bounds mean the file could
                                    // not be decoded as an image.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(pathFile, options);
                                    if (options.outHeight > 0 && options.outWidth > 0) {
                                        // art found
                                    } else {
                                        // we try to find one!
                                        while (albumCursor.moveToNext() && (options.outHeight <= 0 || options.outWidth <= 0)) {
                                            pathFile = albumCursor.getString(albumCursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
                                            BitmapFactory.decodeFile(pathFile, options);
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Any error during the lookup closes the cursor and returns null,
                            // leaving the default cover without marking the artist as done.
                            if (albumCursor != null) {
                                albumCursor.close();
                            }
                            return result;
                        }
                        if (albumCursor != null) {
                            albumCursor.close();
                        }

                        // Got cover, we just need to resize it properly

                        // check bound (if 0, we dont do anything)
                        if (options.outHeight > 0 && options.outWidth > 0) {
                            // compute in sample size
                            if (viewHolder.coverView.getHeight() > 0) {
                                // The target size is the view's own size once it is laid out;
                                // otherwise a 100 dp square is used, for example 200 x 200 pixels
                                // at density 2.0.
                                options.inSampleSize = CollectionUtils.calculateInSampleSize(options, viewHolder.coverView.getWidth(), viewHolder.coverView.getHeight());
                            } else {
                                float density = context.getResources().getDisplayMetrics().density;
                                options.inSampleSize = CollectionUtils.calculateInSampleSize(options, (int) (100 * density), (int) (100 * density));
                            }
                            try {
                                // Decode bitmap with inSampleSize set
                                options.inJustDecodeBounds = false;
                                // This second decode allocates the real bitmap, downsampled by
                                // inSampleSize. An error here, including OutOfMemoryError, is
                                // caught, the artist is marked as done and null is returned.
                                Bitmap artworkDecoded = BitmapFactory.decodeFile(pathFile, options);
                                result = new BitmapDrawable(context.getResources(), artworkDecoded);
                            } catch (Throwable t) {
                                viewHolder.coverView.setTag(artName);
                                return result;
                            }
                        }
                        // Also reached when no usable art was found, so artists without covers are
                        // not queried again on later binds.
                        viewHolder.coverView.setTag(artName);
                    } else {
                        cancel(false);
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Drawable result) {
                    // A null result from no art, an error or cancellation leaves the default cover
                    // showing.
                    if (result != null) {
                        td.setDrawableByLayerId(1, result);
                        td.startTransition(400);
                    }
                }
            };
            // While scrolling, the default drawable and the "" tag are still set, so the next bind
            // after scrolling stops starts the load.
            if (!isScrolling) {
                task.execute(artistName);
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(com.remixlive.crossdjvirtual.R.layout.griditem_with_cover, parent, false);
    }

    /**
     * Only binds and tasks that check the flag afterwards see the new value.
     */
    public void setScrolling(boolean scrolling) {
        isScrolling = scrolling;
    }
}
