/*
 * Renders a list of FileDesc entries as rows. A directory row shows its name, a folder picture and
 * a folder/file count line; a track row shows title, "artist - album", duration, BPM and cover
 * art. Rows are recycled through a ViewHolder kept in the view tag, and every bind first clears
 * text and colours so nothing from the previous item stays visible. Covers load on an AsyncTask
 * and fade into a TransitionDrawable. The cover ImageView's tag records which cover id is already
 * shown, so rebinding the same track skips the reload. setScrolling decides whether new loads
 * start, and text colours follow static playback state read from CollectionActivity.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.remixlive.crossdjvirtual.R;

public class FileAdapter extends ArrayAdapter<FileDesc> {
	private final Bitmap folderBmp;
	private final Drawable musicFileDrawable;
	/**
	 * Both layers start as the same placeholder, so the transition shows nothing until layer 1 is
	 * swapped for a loaded cover.
	 */
	private final Drawable[] defaultLayers;
	/**
	 * While true, getView still installs the placeholder but starts no cover load. A row bound
	 * during scrolling keeps the placeholder until it is bound again.
	 */
	private boolean isScrolling = false;

	public FileAdapter(Context context) {
		super(context, 0);
		folderBmp = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.picto_folder);
		musicFileDrawable = context.getResources().getDrawable(
				com.facebook.R.drawable.messenger_bubble_small_blue);
		defaultLayers = new Drawable[2];
		defaultLayers[0] = musicFileDrawable;
		defaultLayers[1] = musicFileDrawable;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view with no tag is inflated anew, because the cast below needs a ViewHolder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.file_item, parent, false);
			ViewHolder newHolder = new ViewHolder();
			newHolder.title = (TextView) convertView
					.findViewById(R.id.textFile);
			newHolder.name = (TextView) convertView.findViewById(R.id.name);
			newHolder.duration = (TextView) convertView
					.findViewById(R.id.duration);
			newHolder.bpm = (TextView) convertView.findViewById(R.id.bpm);
			newHolder.cover = (ImageView) convertView
					.findViewById(R.id.cover_image);
			convertView.setTag(newHolder);
		}
		final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
		// Clearing here matters because a directory row leaves duration and BPM untouched, and a
		// played track may leave colours unset.
		resetViewHolder(viewHolder);

		final FileDesc fileDesc = getItem(position);
		if (fileDesc.isFileDirectory()) {
			viewHolder.name.setText(fileDesc.getFileName());
			viewHolder.cover.setImageBitmap(folderBmp);
			String nbFolder, nbFiles;
			// Each count picks its wording separately. For example, 2 folders and 0 files gives "2
			// folders , No audio file".
			switch (fileDesc.getNumFolders()) {
			case 0:
				nbFolder = "No folder , ";
				break;
			case 1:
				nbFolder = "1 folder , ";
				break;
			default:
				nbFolder = fileDesc.getNumFolders() + " folders , ";
				break;
			}
			switch (fileDesc.getNumFiles()) {
			case 0:
				nbFiles = "No audio file";
				break;
			case 1:
				nbFiles = "1 audio file";
				break;
			default:
				nbFiles = fileDesc.getNumFiles() + " audio files";
				break;
			}
			viewHolder.title.setText(nbFolder + nbFiles);
		} else {
			final Long coverId = fileDesc.getCoverId();
			// The tag equals coverId only after a load for that id has succeeded. A null coverId
			// therefore always goes through this branch.
			if (coverId == null || !coverId.equals(viewHolder.cover.getTag())) {
				final TransitionDrawable fadedCover = new TransitionDrawable(
						defaultLayers);
				// Gives layer index 1 the id 1, so setDrawableByLayerId(1, ...) later replaces
				// only the second layer.
				fadedCover.setId(1, 1);
				viewHolder.cover.setImageDrawable(fadedCover);
				// "" never equals a Long id. A rebind before the load finishes therefore starts a
				// fresh load instead of trusting a stale tag.
				viewHolder.cover.setTag("");
				final AsyncTask<Long, Void, Drawable> coverLoader = new AsyncTask<Long, Void, Drawable>() {
					Context mContext;
					int supposedHeight, supposedWidth;

					@Override
					protected void onPreExecute() {
						// onPreExecute runs on the UI thread, so the view's current size is read
						// here and passed to the background decode.
						mContext = FileAdapter.this.getContext();
						supposedHeight = viewHolder.cover.getHeight();
						supposedWidth = viewHolder.cover.getWidth();
					}

					@Override
					protected Drawable doInBackground(Long... params) {
						BitmapDrawable drawable = null;
						// A null or negative id cancels the task, so onPostExecute is not called
						// and the placeholder stays.
						if (params[0] != null && params[0] >= 0
								&& mContext != null) {
							Bitmap bmp = CollectionUtils.getAlbumArt(params[0],
									mContext, supposedWidth, supposedHeight);
							if (bmp != null)
								drawable = new BitmapDrawable(
										mContext.getResources(), bmp);
						} else {
							cancel(false);
						}
						return drawable;
					}

					@Override
					protected synchronized void onPostExecute(
							Drawable result) {
						// A row rebound meanwhile shows another drawable and keeps its own tag.
						if (result != null && viewHolder.cover.getDrawable() == fadedCover) {
							// Puts the cover in layer 1 and cross-fades from the placeholder over
							// 400 ms. The tag then marks this cover as shown.
							fadedCover.setDrawableByLayerId(1,
									result);
							fadedCover.startTransition(400);
							viewHolder.cover.setTag(coverId);
						}
					}

				};
				if (!isScrolling) {
					coverLoader.execute(coverId);
				}
			}
			// The track id is turned into a String because the playback markers it is compared
			// with are Strings.
			computeTextColor(viewHolder, String.valueOf(fileDesc.getTrackId()));
			viewHolder.name.setText(fileDesc.getAudioTitle());
			viewHolder.title.setText(fileDesc.getArtistStr() + " - "
					+ fileDesc.getAlbumStr());
			viewHolder.duration.setText(CollectionUtils
					.convertTimeToPresentableString(fileDesc.getDuration(), true));
			String bpm = fileDesc.getBpm();
			// Null, empty or a single space all count as unknown and show " N/A".
			if (bpm == null || bpm.isEmpty() || bpm.equals(" ")) {
				viewHolder.bpm.setText(" N/A");
			} else {
				viewHolder.bpm.setText(bpm);
			}
		}
		return convertView;
	}

	protected static class ViewHolder {
		public TextView title;
		public TextView name;
		public TextView duration;
		public TextView bpm;
		public ImageView cover;
	}

	/**
	 * Checks run in order, so an automix-playing match wins over a player A or B match for the
	 * same id. A played track turns grey only when the "unlimited_tracks" pack is purchased;
	 * otherwise it keeps the white set by resetViewHolder.
	 */
	protected void computeTextColor(ViewHolder viewHolder, String trackId) {
		if (trackId != null) {
			if (trackId.equals(CollectionActivity.trackAutomixPlayingStr)) {
				viewHolder.name.setTextColor(0xffa4c739);
				viewHolder.title.setTextColor(Color.WHITE);
			} else if (trackId.equals(CollectionActivity.trackLoadedPlayerAStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if (trackId.equals(CollectionActivity.trackLoadedPlayerBStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if (CollectionActivity.trackPlayed.contains(trackId)) {
				if (InAppBillingManager.isPackPurchased("unlimited_tracks")) {
					viewHolder.name.setTextColor(Color.GRAY);
					viewHolder.title.setTextColor(Color.GRAY);
				}
			} else {
				viewHolder.name.setTextColor(Color.WHITE);
				viewHolder.title.setTextColor(Color.WHITE);
			}
		}
	}

	public void setScrolling(boolean isScrolling) {
		this.isScrolling = isScrolling;
	}

	private void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.title.setText("");
		viewHolder.name.setTextColor(Color.WHITE);
		viewHolder.title.setTextColor(Color.WHITE);
		viewHolder.name.setText("");
		viewHolder.duration.setText("");
		viewHolder.bpm.setText("");
	}

	/**
	 * Walks every item and counts the entries that are not directories. This costs one pass over
	 * the list per call.
	 */
	public int getNumAudioFiles() {
		int numFiles = 0;
		for (int i = 0; i < this.getCount(); i++) {
			FileDesc f = getItem(i);
			if (!f.isFileDirectory())
				numFiles++;
		}
		return numFiles;
	}

}
