/*
 * Binds a cursor of saved mixes to list rows, reading the "_id", "title", "_data", "cover_art",
 * "comments" and "duration" columns. Each row is created once in newView as a MixUploadLayout,
 * with one progress sub-layout added per remote service. bindView then fills a cached ViewHolder
 * and sets the row's file path. Play and cover taps go to the registered listener. Share and edit
 * taps open ShareActivity or EditMyMixActivity with the mix data. The adapter shares one
 * ImageResizer for covers and one "previewing" mix id across all rows.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.R;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.EditMyMixActivity;
import com.evlevan.crossdj.RemoteMediaServices;
import com.evlevan.crossdj.ShareActivity;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;
import com.evlevan.crossdj.widgets.MixUploadLayout;

public class MyMixesAdapter extends CursorAdapter {

	private LayoutInflater inflater = null;
	private int mImageSize;
	private ImageResizer mImageLoader;
	/**
	 * May stay null; every click handler checks it before calling, so taps are ignored until a
	 * listener is set.
	 */
	private OnActionItemListener onActionItemListener;
	/**
	 * Compared with each row's mix id in bindView to set the play button's selected state; rows
	 * already on screen keep their old state until they are bound again.
	 */
	private long currentMixIdPreviewing;

    /**
     * These keys are shared by both launch paths: the edit intent carries them as plain extras,
     * while the share intent nests them in a Bundle.
     */
    public static final String	MIX_ID_KEY = "mix_id";
    public static final String	MIX_COVER_KEY = "mix_cover";
    public static final String	MIX_TITLE_KEY = "mix_title";
    public static final String  MIX_COMMENT_KEY = "mix_comment";
    public static final String  MIX_PATH_KEY = "mix_path";

	public MyMixesAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Pixel size handed to the ImageResizer as its target size for cover thumbnails.
		mImageSize = context.getResources().getDimensionPixelSize(R.style.Base_TextAppearance_AppCompat_Inverse);

		mImageLoader = new ImageResizer(context, mImageSize);
		mImageLoader.setLoadingImage(R.drawable.abc_btn_check_material);

        // The memory cache is attached only when the context is a FragmentActivity, because it
        // needs the support FragmentManager; otherwise the loader runs without this cache.
        if (context instanceof FragmentActivity) {
            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

            // The ImageResizer takes care of loading images into the ImageView children asynchronously
            mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
        }
	}

	/**
	 * The only way to set onActionItemListener, which receives cover and play events despite the
	 * method's name.
	 */
	public void setOnCoverChooserListener(OnActionItemListener listener) {
		onActionItemListener = listener;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// The inflated root is cast to MixUploadLayout here and in bindView, so the layout's root
		// element must be of that type.
		View v = inflater.inflate(com.remixlive.crossdjvirtual.R.layout.my_mix_list_item, parent, false);
		constructProgressLayout(mContext, (MixUploadLayout) v);
		return v;
	}

	/**
	 * Adds one vertical stack of upload-progress rows, one per RemoteServices value, below the
	 * anchor view; with three services, three rows are added, each tagged with that service's
	 * name.
	 */
	private void constructProgressLayout(Context context, MixUploadLayout parent) {

		LinearLayout uploadLayouts = new LinearLayout(context);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Small);
		uploadLayouts.setOrientation(LinearLayout.VERTICAL);


		for (int i = 0; i < RemoteMediaServices.RemoteServices.values().length; i++) {
			RelativeLayout uploadProgressLayout = (RelativeLayout) inflater.inflate(com.remixlive.crossdjvirtual.R.layout.upload_progress_layout, uploadLayouts, false);
			uploadLayouts.addView(uploadProgressLayout);
			String serviceName = CrossDJApplication.remoteMediaServices.getServiceName(RemoteMediaServices.RemoteServices.values()[i]);
			uploadProgressLayout.setTag(serviceName);
		}

		parent.addView(uploadLayouts, lp);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		//The view holder keeps the mix id it was bound to,
		//Id changed? the view holder is reset and takes the new one
		final long mixId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		final String titleMix = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		final String mixPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
		final String coverPath = cursor.getString(cursor.getColumnIndexOrThrow("cover_art"));
		final String mixComment = cursor.getString(cursor.getColumnIndexOrThrow("comments"));

		// The cursor position is captured now so the play callback reports the row it was bound
		// at, even after the cursor moves on.
		final int positionMix = cursor.getPosition();

        ((MixUploadLayout)view).setFilePath(mixPath);

		// The holder is built only on the first bind of a freshly inflated row; later binds reuse
		// the views it has already looked up.
		if (view.getTag() == null) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mixId = mixId;
			viewHolder.coverView = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
			viewHolder.titleTextView = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Small);
			viewHolder.durationTextView = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DialogWhenLarge);
			viewHolder.playButton = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_MinWidth);
			viewHolder.shareButton = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog);
			viewHolder.editButton = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
			view.setTag(viewHolder);
		}
		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		//if this view holder was previously used by another mix
		removeTextWatchers(viewHolder);
		if (viewHolder.mixId != mixId) {
			resetViewHolder(viewHolder);
			viewHolder.mixId = mixId;
		}

		// Listeners are replaced on every bind so each closure captures this row's final locals
		// rather than those of a mix previously shown in a recycled view.
		viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onActionItemListener != null) {
					// Passes the whole row view, not the button, along with the bind-time
					// position.
					onActionItemListener.onPlayClick(mixId, view, positionMix);
				}
			}
		});

		// Only the mix set through setMixIdPreviewing shows a selected play button; every other
		// row is deselected, clearing stale state on recycled views.
		viewHolder.playButton.setSelected(currentMixIdPreviewing == mixId);

		viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPublishDialog(mixId, titleMix, mixComment, coverPath, mixPath);
			}
		});

		viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditDialog(mixId, titleMix, mixComment, coverPath, mixPath);
			}
		});

		// The ImageResizer loads the cover into the ImageView and shows its loading image in the
		// meantime.
		mImageLoader.loadImage(coverPath, viewHolder.coverView);
		viewHolder.coverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onActionItemListener != null) {
					onActionItemListener.onCoverChooserClick(mixId);
				}
			}
		});

		viewHolder.titleTextView.setText(titleMix);

		long durationInMs = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
		// The stored duration is in milliseconds and is converted to display text by the shared
		// utility.
		viewHolder.durationTextView.setText(CollectionUtils.convertTimeToPresentableString(durationInMs, true));
	}

	private void resetViewHolder(ViewHolder viewHolder) {
	}

	private void removeTextWatchers(ViewHolder viewHolder) {
	}

	/**
	 * Sends each field as a top-level extra under the MIX_*_KEY names, so EditMyMixActivity must
	 * read them directly from the intent.
	 */
	private void showEditDialog(final long mixId, final String mixTitle, final String mixComment, final String coverPath, final String filePath) {
		Intent dataFromMix = new Intent(mContext, EditMyMixActivity.class);
		dataFromMix.putExtra(MIX_ID_KEY, mixId);
		dataFromMix.putExtra(MIX_COVER_KEY, coverPath);
		dataFromMix.putExtra(MIX_TITLE_KEY, mixTitle);
		dataFromMix.putExtra(MIX_COMMENT_KEY, mixComment);
        dataFromMix.putExtra(MIX_PATH_KEY, filePath);
		mContext.startActivity(dataFromMix);
	}


	/**
	 * Unlike the edit path, the fields are wrapped in a Bundle stored under "mix_infos", so
	 * ShareActivity must unpack that bundle first.
	 */
	private void showPublishDialog(long mixId, String mixTitle, String mixComment, String coverPath, String filePath) {
		Intent dataFromMix = new Intent(mContext, ShareActivity.class);
		Bundle mixInfos = new Bundle();
		mixInfos.putLong(MIX_ID_KEY, mixId);
		mixInfos.putString(MIX_COVER_KEY, coverPath);
		mixInfos.putString(MIX_TITLE_KEY, mixTitle);
		mixInfos.putString(MIX_COMMENT_KEY, mixComment);
        mixInfos.putString(MIX_PATH_KEY, filePath);
		dataFromMix.putExtra("mix_infos", mixInfos);
		mContext.startActivity(dataFromMix);
	}

	/**
	 * Returns the same loader that had the thumbs cache attached in the constructor.
	 */
	public ImageResizer getImageLoader() {
		return mImageLoader;
	}

	/**
	 * Only stores the id; the caller must trigger a rebind for visible rows to pick up the new
	 * selection.
	 */
	public void setMixIdPreviewing(long mixId) {
		currentMixIdPreviewing = mixId;
	}

	public interface OnActionItemListener {
		void onCoverChooserClick(long mixId);

		void onLongPlayClick(long mixId, View v, int position);

		void onPlayClick(long mixId, View v, int position);
	}


	/**
	 * Cached in the row's tag; mixId records which mix last filled these views.
	 */
	private static class ViewHolder {
		private ImageView coverView;
		private TextView titleTextView;
		private TextView durationTextView;
		private ImageView playButton;
		private ImageView shareButton;
		private ImageView editButton;
		private long mixId;
	}
}
