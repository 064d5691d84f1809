/*
 * Shows history songs from a cursor whose columns are read by fixed positions. Cover art is loaded
 * asynchronously by an ImageResizer, which also gets a memory cache when the context is a
 * FragmentActivity. Each bind fills the text fields, turns a numeric duration into display text,
 * and stores the source table on the row under a second tag key. Rows whose table is
 * "collectionCloud" are labelled SoundCloud.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.remixlive.crossdjvirtual.R;

public class HistorySongsAdapter extends CursorAdapter {

	int mImageSize;
	ImageResizer mImageLoader;
								
	
	public HistorySongsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		// This is only the starting size; setFinalCoverSize replaces it once the real cover size
		// is known.
		mImageSize = context.getResources().getDimensionPixelSize((com.facebook.R.style.Base_TextAppearance_AppCompat_Inverse));
		mImageLoader = new ImageResizer(context, mImageSize);
		mImageLoader.setLoadingImage(com.facebook.R.drawable.abc_btn_check_material);
		// The cache needs a support FragmentManager, so any other context loads images without
		// adding this cache.
		if (context instanceof FragmentActivity) {
			final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
			// The value is a fraction: 0.25f means a quarter of the app's memory.
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
			mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
		}

	}

	/**
	 * The holder is built once per inflated view and then reused on every later bind.
	 */
	protected void checkViewHolderExistence(View view) {

		if (view.getTag() == null) {
			final ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) view.findViewById(R.id.textFile);
			viewHolder.trackNumber = (TextView) view.findViewById(R.id.name);
			viewHolder.artistAlbum = (TextView) view.findViewById(R.id.artist_album);
			viewHolder.duration = (TextView) view.findViewById(R.id.duration);
			viewHolder.bpm = (TextView) view.findViewById(R.id.bpm);
			viewHolder.cover =  (ImageView) view.findViewById(R.id.cover_image);
			viewHolder.fromWhere = (TextView) view.findViewById(R.id.fromWhere);


			view.setTag(viewHolder);
		}
	}
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		checkViewHolderExistence(view);

		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.title.setText(cursor.getString(TITLE_COL_INDEX));
		viewHolder.trackNumber.setText(cursor.getString(TRACK_NUM_COL_INDEX));
		viewHolder.artistAlbum.setText(cursor.getString(ARTIST_COL_INDEX));
		mImageLoader.loadImage(cursor.getString(COVER_ART_COL_INDEX),viewHolder.cover);
		viewHolder.bpm.setText(cursor.getString(BPM_COL_INDEX));

		String durationStr = cursor.getString(DURATION_COL_INDEX);
		// Only an all-digit string is parsed; "185000" becomes the long 185000. Null, empty or
		// non-numeric values such as "3:05" show the formatted zero time.
		if(durationStr!= null && durationStr.matches("\\d+")) {
			viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(durationStr), true));
		} else {
			viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(0l, true));
		}

		final String table = cursor.getString(REF_TABLE_COL_INDEX);
		// The keyed tag sits beside the untagged ViewHolder, so both can be read later from the
		// same row.
		view.setTag(R.id.maskedImageView, table);
		if ("collectionCloud".equals(table)) {
			viewHolder.fromWhere.setText(Html.fromHtml("<font color='#FF931E'>SoundCloud</font>"));
		} else {
			viewHolder.fromWhere.setText("");
		}

	}
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.history_songs_item, parent, false);
	}
	
	private class ViewHolder{

		TextView title;
		TextView trackNumber;
		TextView artistAlbum;
		TextView duration;
		TextView bpm;
		TextView fromWhere;
		ImageView cover;
		
	}

	/**
	 * These positions must match the column order of the query behind the cursor. Index 1 is never
	 * read, and TRACK_PATH and START_TIME are not used in binding.
	 */
	public static int 				TRACK_NUM_COL_INDEX = 0,
									TITLE_COL_INDEX = 2,
									REF_TABLE_COL_INDEX = 3,
									ARTIST_COL_INDEX = 4,
									TRACK_PATH_COL_INDEX = 5,
									COVER_ART_COL_INDEX = 6,
									BPM_COL_INDEX = 7,
									DURATION_COL_INDEX = 8,
									START_TIME_COL_INDEX =9;


	public ImageResizer getImageLoader() {
		return mImageLoader;
	}

	/**
	 * The loader is resized only when the size really changes. This avoids repeated calls when the
	 * same size is reported again.
	 */
	public void setFinalCoverSize(int coverSize) {
		if(coverSize!=mImageSize) {
			mImageLoader.setImageSize(coverSize);
			mImageSize = coverSize;
		}
	}
	
}
