/*
 * Fills album grid cells from an album cursor: newView inflates the cover grid item, and bindView
 * fills it. On a view's first bind, bindView stores the looked-up child views in a ViewHolder tag.
 * Each bind then passes the album-art path to the shared ImageResizer and sets the album and
 * artist text. Missing or unreadable columns are logged instead of thrown.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.R;
import com.evlevan.crossdj.utils.ImageResizer;

/**
 * Adapter for the album listView, customizes the view with an album title, an artist name and an album artwork
 */
public class AlbumsAdapter extends CursorAdapter {

    private static class ViewHolder {
        private ImageView coverView;
        private TextView artistView;
        private TextView albumView;
    }

    /**
     * Supplied by the constructor and used for every cover load in this adapter.
     */
    ImageResizer mImageResizer;

    public AlbumsAdapter(Context context, Cursor c, int flags, ImageResizer imageResizer) {
        super(context, c, flags);
        mImageResizer = imageResizer;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder viewHolder;

        // A holder is built only for a new view; recycled views reuse the holder kept in their
        // tag.
        if (view.getTag() == null) {
            viewHolder = new ViewHolder();
            viewHolder.albumView = (TextView) view.findViewById(R.dimen.notification_right_icon_size);
            viewHolder.artistView = (TextView) view.findViewById(R.dimen.notification_small_icon_background_padding);
            viewHolder.coverView = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
            view.setTag(viewHolder);
        }

        viewHolder = (ViewHolder) view.getTag();
        String uri = null;

        // If the art column cannot be read, the error is logged and uri stays null, and that null
        // is still passed to loadImage.
        try {
            uri = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART));
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album Art");
        }

        mImageResizer.loadImage(uri, viewHolder.coverView);

        // Album and artist are set inside one try block, so if reading the album column throws,
        // the artist text is also left as it was from the view's last bind.
        try {
            viewHolder.albumView.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM)));
            viewHolder.artistView.setText(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST)));
        } catch (Exception e) {
            Log.e("AlbumParser", "Cannot retrieve Album data");
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(com.remixlive.crossdjvirtual.R.layout.griditem_with_cover, parent, false);
    }


}
