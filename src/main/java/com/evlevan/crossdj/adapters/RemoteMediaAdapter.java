/*
 * Shows an in-memory list of remote media entries. Each entry is drawn either as a folder row (an
 * icon or no image) or as a track row (artist, duration, BPM and cover). Track rows fill BPM
 * through a background content-provider query. Covers load through download tasks tracked per
 * ImageView, so a rebind cancels the old download. View tags remember what was last loaded, which
 * lets repeated binds skip work. Text colours mark the tracks loaded on player A or B and the
 * tracks already played, and highlight the search query. Items are added with add or addAll, which
 * notify the list only when asked.
 */
package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v7.appcompat.R;
import android.text.Html;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RemoteMediaAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * While true, track binds keep the default cover and start no downloads; the "" tag they leave
	 * makes the next bind after scrolling load the cover.
	 */
	private boolean isScrolling;
	/**
	 * Inserted verbatim into the font colour attribute of the highlight markup; defaults to
	 * "#FFF".
	 */
	String colorHighlightSearch;
	private String searchQuery = null;
	/**
	 * Keyed by the cover ImageView's hashCode, so each view has at most one tracked download, and
	 * binding it again cancels the earlier one.
	 */
	private SparseArray<CollectionUtils.ImageUrlRetrieverTask> coverTasks;

	/**
	 * Two copies of the same default cover form the layers of each track row's TransitionDrawable;
	 * the second layer is given id 1 when that drawable is built.
	 */
	private final Drawable[] defaultLayers;

	private List<RemoteMediaDesc> remoteMedias;

	public RemoteMediaAdapter(Context context) {
		coverTasks = new SparseArray<>();

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		remoteMedias = new ArrayList<>();
		colorHighlightSearch = "#FFF";

		final Drawable defaultCover = CrossUtils.getDefaultCover(context);
		defaultLayers = new Drawable[]{ defaultCover, defaultCover};
	}

	public int getCount() {
		return remoteMedias.size();
	}

	public Object getItem(int i) {
		return remoteMedias.get(i);
	}

	/**
	 * The position doubles as the id, so ids shift when items are inserted before others.
	 */
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {

		// Also inflates when a recycled view has no holder tag, so every view returned carries a
		// ViewHolder.
		if (convertView == null || (convertView.getTag() == null)) {
			convertView = mInflater.inflate(R.layout.notification_template_part_time, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize);
			viewHolder.name = (TextView) convertView.findViewById(R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
			viewHolder.duration = (TextView) convertView.findViewById(R.style.Base_Theme_AppCompat_Dialog_FixedSize);
			viewHolder.bpm = (TextView) convertView.findViewById(R.style.Base_Theme_AppCompat_Dialog_MinWidth);
			viewHolder.cover = (ImageView) convertView.findViewById(R.style.Base_Widget_AppCompat_Button_Borderless);
			viewHolder.leftTextLayout = convertView.findViewById(R.style.Base_Theme_AppCompat_Light_DarkActionBar);
			convertView.setTag(viewHolder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		// Clears leftover text first, so a null entry still shows a blank row instead of a
		// recycled one.
		resetViewHolder(holder);
		RemoteMediaDesc remoteMedia = remoteMedias.get(i);
		if (remoteMedia != null) {
			// Entries that may contain sub-folders or sub-items are drawn as folders; all others
			// are drawn as tracks.
			if (remoteMedia.mightContainSubFolders() || remoteMedia.mightContainSubItems())
				generateFolderView(remoteMedia, convertView, holder);
			else {
				generateTrackView(remoteMedia, convertView, holder);
			}
		}
		return convertView;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public void setColorHighlightSearch(String htmlColor) {
		this.colorHighlightSearch = htmlColor;
	}

	/**
	 * Priority order: the track on player A, then the track on player B, then already-played
	 * tracks shown in grey, then plain white. Search highlighting is applied only in the plain
	 * white case, and a null id leaves the colours unchanged.
	 */
	protected void computeTextColor(ViewHolder viewHolder, String trackIdStr) {
		if (trackIdStr != null) {
			if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerAStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if (trackIdStr.equals(CollectionActivity.trackLoadedPlayerBStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if (CollectionActivity.trackPlayed.contains(trackIdStr)) {
				viewHolder.name.setTextColor(Color.GRAY);
				viewHolder.title.setTextColor(Color.GRAY);
			} else {
				viewHolder.name.setTextColor(Color.WHITE);
				viewHolder.title.setTextColor(Color.WHITE);
				if (searchQuery != null && !searchQuery.isEmpty()) {
					computeSearchHighlight(viewHolder.name);
					computeSearchHighlight(viewHolder.title);
				}
			}
		}
	}

	/**
	 * Requires searchQuery to be non-null, which computeTextColor checks first. Example: title
	 * "Daft Punk" with query "punk" finds index 5 and endSection 9, giving "Daft <font
	 * color='#FFF'>Punk</font>" with the escaped plain text around the match. Only the first match
	 * is highlighted.
	 */
	protected void computeSearchHighlight(TextView textView) {
		String title = textView.getText().toString();
		if (title != null) {
			String searchQueryLowerCase = searchQuery.toLowerCase(Locale.ENGLISH);
			String titleLowerCase = title.toLowerCase(Locale.ENGLISH);
			int indexOfSearch = titleLowerCase.indexOf(searchQueryLowerCase);
			if (indexOfSearch >= 0) {
				StringBuilder builder = new StringBuilder();
				// title parts are escaped so that they are shown as plain text
				if (indexOfSearch > 0)
					builder.append(TextUtils.htmlEncode(title.substring(0, indexOfSearch)));
				builder.append("<font color='").append(colorHighlightSearch).append("'>");
				int endSection = indexOfSearch + searchQueryLowerCase.length();
				// Guards the substring calls for the case where the lowercased title's length
				// differs from the original title's.
				if (endSection > title.length())
					endSection = title.length();
				builder.append(TextUtils.htmlEncode(title.substring(indexOfSearch, endSection)));
				builder.append("</font>");
				builder.append(TextUtils.htmlEncode(title.substring(endSection)));
				textView.setText(Html.fromHtml(builder.toString()));
			}

		}
	}

	/**
	 * Track rows show every field and place the text block to the right of the cover.
	 */
	protected void generateTrackView(RemoteMediaDesc remoteMedia, View convertView, ViewHolder holder) {
		holder.bpm.setVisibility(View.VISIBLE);
		holder.title.setVisibility(View.VISIBLE);
		holder.cover.setVisibility(View.VISIBLE);
		holder.duration.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.leftTextLayout.getLayoutParams();
		lp.addRule(RelativeLayout.RIGHT_OF, R.style.Base_Widget_AppCompat_Button_Borderless);
		// A rule value of 0 removes the ALIGN_PARENT_LEFT rule that a folder bind may have set on
		// this recycled view.
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		holder.leftTextLayout.requestLayout();
		String name = remoteMedia.getName();
		String artist = remoteMedia.getProperty("artist");
		String duration = remoteMedia.getProperty("duration");
		String bpm = remoteMedia.getProperty("bpm");

		// Only all-digit strings are parsed, and they are treated as milliseconds; otherwise the
		// duration keeps the text cleared by resetViewHolder.
		if (duration != null && duration.matches("\\d+"))
			holder.duration.setText(CollectionUtils.convertTimeToPresentableString(Long.parseLong(duration), true));
		// The given bpm becomes the fallback only if it matches the pattern, whose "." matches any
		// character: "128" or "128.5" pass, while "abc" yields a null fallback.
		DataFromDBRetrieverTask bpmRetriever = new DataFromDBRetrieverTask(holder.bpm.getContext(), new String[]{"bpm"}, new TextView[]{holder.bpm},new String[]{bpm != null && bpm.matches("\\d*.\\d*") ? bpm : null});
		// Each "@", ":", "\" and "/" becomes "-", so "sc:12/a" turns into "sc-12-a". This form is
		// used as the database key, the bpm tag and the id compared by computeTextColor.
		String formatedId = remoteMedia.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");
		// The bpm tag holds the id of the last finished lookup, so the query is skipped when this
		// view already shows this track. Resetting the tag to "" marks the view as pending while
		// the task runs.
		if(!formatedId.equals(holder.bpm.getTag())) {
			holder.bpm.setTag("");
			bpmRetriever.execute(formatedId);
		}
		holder.name.setText(name != null ? name : "");
		holder.title.setText(artist != null ? artist : "");
		computeTextColor(holder, formatedId);
		String coverUriStr = remoteMedia.getProperty("artworkUrl");
		// A cover is reloaded when there is no URL or when the URL differs from the tag. A null
		// URL therefore resets to the default cover on every bind.
		if (coverUriStr == null || !coverUriStr.equals(holder.cover.getTag())) {
			TransitionDrawable fadedCover = new TransitionDrawable(defaultLayers);
			fadedCover.setId(1, 1);
			holder.cover.setImageDrawable(fadedCover);
			holder.cover.setTag("");
			if (!isScrolling) {
				// With a null or empty URL, no download starts and the tag records that value.
				if(coverUriStr == null || coverUriStr.isEmpty())
					holder.cover.setTag(coverUriStr);
				else {
					// Cancels any download still running for this same ImageView, so a slower
					// earlier request cannot overwrite the new cover.
					CollectionUtils.ImageUrlRetrieverTask previousTask = coverTasks.get(holder.cover.hashCode());
					if (previousTask != null)
						previousTask.cancel(true);
					CollectionUtils.ImageUrlRetrieverTask task = new CollectionUtils.ImageUrlRetrieverTask(convertView.getContext(), holder.cover, coverUriStr);
					coverTasks.put(holder.cover.hashCode(), task);
					task.execute();
				}
			}
		}

	}

	/**
	 * Folder rows show only the name in white. They use an icon chosen from the full path, or no
	 * image with the text pushed to the parent's left edge.
	 */
	protected void generateFolderView(RemoteMediaDesc remoteMedia, View convertView, ViewHolder holder) {
		holder.name.setTextColor(Color.WHITE);
		holder.title.setTextColor(Color.WHITE);

		holder.bpm.setVisibility(View.GONE);
		holder.title.setVisibility(View.GONE);
		holder.duration.setVisibility(View.GONE);
		String fullPath = remoteMedia.getFullpath();
		int drawableId = retrieveRessourceForUri(fullPath);

		RelativeLayout.LayoutParams leftLayoutParams = (RelativeLayout.LayoutParams) holder.leftTextLayout.getLayoutParams();

		if (drawableId >= 0) {
			holder.cover.setVisibility(View.VISIBLE);
			holder.cover.setImageResource(drawableId);

			leftLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.style.Base_Widget_AppCompat_Button_Borderless);
			leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		} else {
			holder.cover.setVisibility(View.GONE);
			holder.cover.setImageDrawable(null);
			leftLayoutParams.addRule(RelativeLayout.RIGHT_OF);
			leftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		holder.leftTextLayout.requestLayout();
		// The cover no longer shows a track's artwork, so a later track bind loads it again.
		holder.cover.setTag(null);
		String name = remoteMedia.getName();
		holder.name.setText(name);
	}

	/**
	 * Maps the five fixed SoundCloud URIs to drawables; -1 means no icon, which generateFolderView
	 * tests with drawableId >= 0.
	 */
	private int retrieveRessourceForUri(String uriPath) {
		if ("remote-track://SoundCloud/explore".equals(uriPath))
			return com.facebook.ads.R.drawable.exo_controls_rewind;
		else if ("remote-track://SoundCloud/tracks".equals(uriPath))
			return com.remixlive.crossdjvirtual.R.drawable.picto_tracks_grand;
		else if ("remote-track://SoundCloud/streams".equals(uriPath))
			return com.remixlive.crossdjvirtual.R.drawable.picto_stream;
		else if ("remote-track://SoundCloud/sets".equals(uriPath))
			return com.remixlive.crossdjvirtual.R.drawable.picto_playlists;
		else if ("remote-track://SoundCloud/favorites".equals(uriPath))
			return com.remixlive.crossdjvirtual.R.drawable.picto_favorites_grand;
		return -1;
	}

	/**
	 * Clears only the text; visibility, colours, layout rules and tags are set by the generate
	 * methods.
	 */
	private void resetViewHolder(ViewHolder viewHolder) {
		viewHolder.title.setText("");
		viewHolder.name.setText("");
		viewHolder.duration.setText("");
	}

	private class ViewHolder {
		public TextView title;
		public TextView name;
		public TextView bpm;
		public TextView duration;
		public ImageView cover;
		public View leftTextLayout;
	}

	/**
	 * Only stores the flag, without refreshing any rows.
	 */
	public void setScrolling(boolean scrollState) {
		this.isScrolling = scrollState;
	}

	/**
	 * Does not call notifyDataSetChanged; the caller must do that.
	 */
	public void clear() {
		remoteMedias.clear();
	}

	public void add(RemoteMediaDesc remoteMedia, boolean changed) {
		remoteMedias.add(remoteMedia);
		if(changed)
			notifyDataSetChanged();
	}

	/**
	 * A position at or beyond the end appends, while a negative position makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public void add(RemoteMediaDesc remoteMedia, int pos, boolean changed) {
		if (pos >= remoteMedias.size())
			remoteMedias.add(remoteMedia);
		else
			remoteMedias.add(pos, remoteMedia);
		if(changed)
			notifyDataSetChanged();
	}

	public void addAll(List<RemoteMediaDesc> newRemoteMedias, boolean changed) {
		remoteMedias.addAll(newRemoteMedias);
		if(changed)
			notifyDataSetChanged();
	}

	/**
	 * Looks up columns for one track in CollectionCloud by track_code_id and writes them into the
	 * matching TextViews, falling back to the defaults when no row exists. The columns, views and
	 * defaults are matched by index.
	 */
	private class DataFromDBRetrieverTask extends AsyncTask<String, Void, String[]> {
		Context mContext;
		String[] columnsProjection;
		TextView[] views;
		String[] defaultValues;
		String formattedId;

		public DataFromDBRetrieverTask(Context context, String[] columnsProjection, TextView[] views, String[] defaultValues) {
			mContext = context;
			this.columnsProjection = columnsProjection;
			this.views = views;
			this.defaultValues = defaultValues;
		}

		@Override
		protected void onPreExecute() {
			// Cancels when the array lengths disagree, but the views are still blanked afterwards.
			if (columnsProjection == null || views == null || columnsProjection.length != views.length || views.length != defaultValues.length)
				cancel(false);
			for(int i = 0;i < views.length;i++)
				views[i].setText("");
		}

		@Override
		protected String[] doInBackground(String... params) {

			String[] values = null;
			// params[0] serves as both the selection argument and the id later stored in each
			// view's tag.
			if (mContext != null && columnsProjection != null && columnsProjection.length > 0 && params.length > 0) {
				formattedId = params[0];
				Cursor c = mContext.getContentResolver().query(CrossMediaStore.CollectionCloud.CONTENT_URI, columnsProjection, "track_code_id = ?", params, null);
				if (c != null) {
					// Only the first matching row is read.
					if (c.moveToFirst()) {
						values = new String[columnsProjection.length];
						for (int i = 0;i < values.length;i++)
							values[i] = c.getString(i);
					}
					c.close();
				}
			}
			return values;
		}

		@Override
		protected void onPostExecute(String[] result) {
			// result is null when no row matched or the query was skipped. In both branches each
			// view is tagged with the id, so later binds of the same track skip the lookup.
			if (result != null) {
				for(int i = 0;i < result.length;i++) {
					views[i].setText(result[i]);
					views[i].setTag(formattedId);
				}
			} else {
				for(int i = 0;i < defaultValues.length;i++) {
					views[i].setText(defaultValues[i]);
					views[i].setTag(formattedId);
				}
			}
		}
	}
}
