package com.evlevan.crossdj.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.R;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.ImageCache;
import com.evlevan.crossdj.utils.ImageResizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SongsAdapter extends CursorAdapter implements SectionIndexer {
	public static class ViewHolder
	{
		public TextView name, title, duration, bpm;
		public ImageView cover;
		public View lockedTrack;

		protected ViewHolder() {
		}

	}

	/**
	 * This interface defines method that will be called when {@link SongsAdapter} will end indexing sections for current column
	 */
	public interface IndexerListener {
		/**
		 * Call when indexing is completed
		 */
		public void onIndexerCompleted();
	}
	protected LayoutInflater inflater = null;
	ImageResizer mImageLoader;
	int mImageSize;

	private IndexerConstructer currentIndexConstructer = null;

	/**
	 * Keys are section labels in display order, and values are the first row of each section.
	 * sections mirrors the key order and is set only together with this map.
	 */
	private Map<String, Integer> mSectionMap;
	private String[] sections;

	public SongsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageSize = context.getResources().getDimensionPixelSize(R.style.Base_TextAppearance_AppCompat_Inverse);
		mImageLoader = new ImageResizer(context, mImageSize);
		mImageLoader.setLoadingImage(R.drawable.abc_btn_check_material);
		// The image cache is attached through the support fragment manager, so other contexts run
		// without one.
		if (context instanceof FragmentActivity) {
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(context, "thumbs");
			cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% mem

			mImageLoader.addImageCache(((FragmentActivity) context).getSupportFragmentManager(), cacheParams);
		}
	}

	@Override
	public synchronized void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	/**
	 * Add index to ListView for current sortedState. If existing, the previous index construction is canceled
	 * @param sortedColumnName The column name from which you want to create section index
	 * @param isAscendant True if the order from section index are ascending order
	 * @param rows The column values of the rows to index
	 */
	public void indexSectionsForColumn(final String sortedColumnName, final boolean isAscendant, ArrayList<String> rows) {
		// clear mSectionMap before initialize a new one
		mSectionMap = null;
		// Until the new task finishes, getSections returns null and getPositionForSection returns
		// 0. Stored positions are indices into rows, so rows must follow the cursor order.
		sections = null;
		// cancel previous indexer constructer if existing (indexer creation is an asynchronous task)
		if(currentIndexConstructer!=null)
			currentIndexConstructer.cancel(true);
		// create a new indexerConstructer and run it
		currentIndexConstructer = new IndexerConstructer(sortedColumnName, isAscendant);
		currentIndexConstructer.execute(rows);

	}

	/**
	 * Class that manage index contruction for a specific numerical or alphanumerical column in the current tracklist
	 */
	private class IndexerConstructer extends AsyncTask<ArrayList<String>, Void, Map<String, Integer>> {
		boolean isAscendant = false;
		String sortedColumnName ;

		public IndexerConstructer(String sortedColumnName, boolean isAscendant) {
			this.isAscendant = isAscendant;
			this.sortedColumnName = sortedColumnName;
		}

		@Override
		protected synchronized Map<String, Integer> doInBackground(ArrayList<String>...params) {
			ArrayList<String> rows = params[0];
			Map<String, Integer> sectionMap = null;
			// Null rows give a null result, which leaves the index cleared.
			if(rows == null)
				return null;
			// TreeMap keys are ordered by alphaNumericComparator, reversed for descending lists,
			// so labels sort independently of the order they were added.
			if (isAscendant)
				sectionMap = new TreeMap<String, Integer>(CollectionUtils.alphaNumericComparator);
			else
				sectionMap = new TreeMap<String, Integer>(Collections.reverseOrder(CollectionUtils.alphaNumericComparator));
			if (sortedColumnName.equals("bpm"))
				constructBPMIndexer(rows, sectionMap);
			else if(sortedColumnName.equals("duration"))
				constructDurationIndexer(rows, sectionMap);
			else {
				// Alphabetic sections keep insertion order, so they follow the rows as they come
				// and isAscendant plays no part.
				sectionMap = new LinkedHashMap<String, Integer>();
				constructAlphabetIndexer(rows, sectionMap);
			}


			return sectionMap;
		}

		@Override
		protected void onPostExecute(Map<String, Integer> result) {
			// A null or empty result leaves the index cleared, so the list shows no sections.
			if(result!=null && !result.isEmpty()){
				mSectionMap = result;
				sections = mSectionMap.keySet().toArray(new String[mSectionMap.keySet().size()]);
			}
		}

		/**
		 * Method dedicated to construct alphanumerical order index. Sorted rows under "#" if it's an other sort
		 * @param rows rows to sort
		 * @param sectionMap sectionMap to fill with the indexes
		 */
		private void constructAlphabetIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap) {
			Pattern regexp = Pattern.compile("[a-zA-Z]");

			// On cancel the loop stops early. A cancelled AsyncTask does not call onPostExecute,
			// so a partial map is never published.
			for (int i = 0; i < rows.size() && !isCancelled(); i++) {
				String rowValue = rows.get(i);
				if (rowValue!=null && !rowValue.isEmpty()) {
					// Only the first character counts, upper-cased with Locale.ENGLISH. Anything
					// outside A–Z, such as digits or accented letters, shares one "#" section that
					// starts at its first row. Null or empty rows get no section.
					String s = rowValue.substring(0, 1).toUpperCase(Locale.ENGLISH);
					Matcher match = regexp.matcher(s);
					if (match.matches()) {
						if (!sectionMap.containsKey(s)) {
							sectionMap.put(s, i);
						}
					} else if (!sectionMap.containsKey("#")) {
						sectionMap.put("#", i);

					}
				}
			}
		}

		/**
		 * Method dedicated to construct numerical order index. Sorted rows which are null or blank go under " N/A" index name
		 * Numerical values are sorted in segments of 10 in lists depending of the sorting order
		 * @param rows rows to sort
		 * @param sectionMap sectionMap to fill with the indexes
		 */
		private void constructBPMIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap) {
			int modBaseValue = 0;
			if(isAscendant == false)
				modBaseValue = -1;
			int bpmInt ;
			int position = -1;
			for (String bpmstr : rows) {
				position++;
				if (isCancelled())
					break;

				// Null, empty or a single space goes under " N/A". Any other non-numeric text makes
				// parseDouble throw.
				if(bpmstr == null || bpmstr.isEmpty() || bpmstr.equals(" ") == true) {
					if (!sectionMap.containsKey(" N/A"))
						sectionMap.put(" N/A", position);
					continue;
				}
				// The cast truncates, so 127.9 counts as 127.
				bpmInt = (int) Double.parseDouble(bpmstr);
				if (isAscendant) {
					// Ascending buckets are (base, base+10] and base only climbs, so rows must
					// arrive in ascending order. 125 gives "120", and so does 130; 131 gives
					// "130".
					while (bpmInt > modBaseValue + 10) {
						modBaseValue += 10;
					}
					if (!sectionMap.containsKey(""+ modBaseValue)) {
						sectionMap.put(""+ modBaseValue, position);
					}
				} else {
					// -1 means unset. The first row fixes the base at its value rounded down to
					// ten, so 128 gives 120. After that buckets are [base, base+10) and base only
					// falls, so 119 gives "110".
					if (modBaseValue < 0) {
						modBaseValue = (bpmInt/10)*10;
					}
					while (bpmInt < modBaseValue) {
						modBaseValue -= 10;
					}
					if (!sectionMap.containsKey("" + modBaseValue)) {
						sectionMap.put("" + modBaseValue, position);
					}
				}
			}
		}


		/**
		 * Method dedicated to construct numerical order index on song length column
		 * Null rows are not indexed
		 * Numerical values are sorted in segments of a minute in lists depending of the sorting order
		 * @param rows rows to sort
		 * @param sectionMap sectionMap to fill with the indexes
		 */
		private void constructDurationIndexer(ArrayList<String> rows,
				Map<String, Integer> sectionMap) {
			int modBaseValue = 0;
			int period = 60000;
			if(isAscendant == false)
				modBaseValue = -1;
			int songDuration;
			int songDurationMin;
			int position = -1;
			for (String row : rows) {
				position++;
				if (isCancelled())
					break;

				// Null rows get no section; non-numeric text makes parseInt throw.
				if(row == null)
					continue;
				songDuration = Integer.parseInt(row);
				if (isAscendant) {
					// Durations are in milliseconds with one-minute buckets, each labelled by the
					// whole minutes of its base. Ascending, 150000 and 180000 both give "2 min";
					// descending, a first row of 150000 also starts at "2 min".
					while (songDuration > modBaseValue + period) {
						modBaseValue += period;
					}

					songDurationMin =  modBaseValue / 60000 ;
					if (!sectionMap.containsKey(songDurationMin + " min")) {
						sectionMap.put(songDurationMin + " min", position);
					}
				} else {
					if (modBaseValue < 0) {
						modBaseValue = (songDuration/period)*period;
					}
					while (songDuration < modBaseValue) {
						modBaseValue -= period;
					}
							songDurationMin =  modBaseValue / 60000 ;
					if(!sectionMap.containsKey(songDurationMin + " min")){
						sectionMap.put(songDurationMin + " min", position);
					}
				}
			}
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with a null parent drops the root's layout_ attributes.
		return inflater.inflate(android.support.v7.appcompat.R.layout.notification_template_part_time, null);
	}

	@Override
	public void bindView(View resultView, Context context, Cursor cursor) {


		// newView builds no holder, so the first bind of each view creates it.
		checkViewHolderExistence(resultView);

		ViewHolder viewHolder = (ViewHolder) resultView.getTag();
		resetViewHolder(viewHolder);

		int artistColumnIndex = cursor.getColumnIndexOrThrow("artist");
		int albumColumnIndex = cursor.getColumnIndexOrThrow("album");
		// A null artist or album shows as the text "null".
		viewHolder.title.setText(cursor.getString(artistColumnIndex)+"-"+cursor.getString(albumColumnIndex));

		int songTitleColumnIndex = cursor.getColumnIndexOrThrow("title");
		viewHolder.name.setText(cursor.getString(songTitleColumnIndex));

		int songIDColumnIndex = cursor.getColumnIndexOrThrow("track_id");
		long songID = cursor.getLong(songIDColumnIndex);

		// computeTextColor may also set the lock icon. The lock branch below runs after it and
		// decides the final visibility.
		computeTextColor(viewHolder, String.valueOf(songID));
		//locked view
		if (!InAppBillingManager.isPackPurchased("unlimited_tracks") && CollectionActivity.tracksLocked) {
			computeLockedView(viewHolder, songID);
		} else if(viewHolder.lockedTrack != null) {
			viewHolder.lockedTrack.setVisibility(View.GONE);
		}


		int albumIdColumnIndex = cursor.getColumnIndexOrThrow("album_id");
		String albumCoverID = cursor.getString(albumIdColumnIndex);
		mImageLoader.loadImage(albumCoverID, viewHolder.cover);

		int durationIndex = cursor.getColumnIndexOrThrow("duration");
		long duration = cursor.getLong(durationIndex);
		viewHolder.duration.setText(CollectionUtils.convertTimeToPresentableString(duration, true));
		
		// The bpm column is optional: getColumnIndex returns -1 when it is absent, and the label
		// then stays as reset.
		int bpmIndex = cursor.getColumnIndex("bpm");
		if (bpmIndex != -1) {
			String bpm = cursor.getString(bpmIndex);
			if (bpm != null && !bpm.isEmpty() && !bpm.equals(" ")) {
				viewHolder.bpm.setText(bpm);
			} else {
				viewHolder.bpm.setText("");
			}
		}
	}

	/**
	 * Method dedicated to update text color of a row according to its status : Automix track playing color, PlayerA track playing color, PlayerB track playing color
	 * Previously played color if it already have been played, default color if it is yet not played
	 * This method is overridable to redefine playing color from other listviews
	 * @param viewHolder
	 * @param songID
	 */
	protected void computeTextColor(ViewHolder viewHolder, String songID) {
		// Colors go by priority: automix, player A, player B, then played, then default. Played
		// tracks are grayed only when the unlimited pack is bought.
		if(songID != null) {
			if(songID.equals(CollectionActivity.trackAutomixPlayingStr)) {
				viewHolder.name.setTextColor(Color.rgb(164, 199, 57));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if(songID.equals(CollectionActivity.trackLoadedPlayerAStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(0));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if(songID.equals(CollectionActivity.trackLoadedPlayerBStr)) {
				viewHolder.name.setTextColor(CrossUtils.getPlayerColor(1));
				viewHolder.title.setTextColor(Color.WHITE);
			} else if(CollectionActivity.trackPlayed.contains(songID)) {
				if (InAppBillingManager.isPackPurchased("unlimited_tracks")) {
					viewHolder.name.setTextColor(Color.GRAY);
					viewHolder.title.setTextColor(Color.GRAY);
				} else {
					viewHolder.name.setTextColor(Color.WHITE);
					viewHolder.title.setTextColor(Color.WHITE);
				}
				if(viewHolder.lockedTrack != null && CollectionActivity.tracksLocked)
					viewHolder.lockedTrack.setVisibility(View.GONE);
			} else {
				viewHolder.name.setTextColor(Color.WHITE);
				viewHolder.title.setTextColor(Color.WHITE);
				if(viewHolder.lockedTrack != null && CollectionActivity.tracksLocked)
					viewHolder.lockedTrack.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Method to update Visibility of the lock cross on one row according to track lock and played states
	 * @param viewHolder
	 * @param songID
	 */
	protected void computeLockedView(ViewHolder viewHolder, long songID) {
		if(viewHolder.lockedTrack != null) {
			if(CollectionActivity.trackPlayed.contains(songID))
				viewHolder.lockedTrack.setVisibility(View.GONE);
			else
				viewHolder.lockedTrack.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A view that is not found leaves its field null, and only lockedTrack is checked for null
	 * later.
	 */
	protected void checkViewHolderExistence(View reusedView) {
		if ((reusedView.getTag() == null)) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize);
			viewHolder.name = (TextView) reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
			viewHolder.duration = (TextView) reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_FixedSize);
			viewHolder.bpm = (TextView) reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_MinWidth);
			viewHolder.cover = (ImageView) reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
			viewHolder.lockedTrack = reusedView.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth);

			if(viewHolder.lockedTrack != null) {
				viewHolder.lockedTrack.setWillNotDraw(false);
			}
			reusedView.setTag(viewHolder);
		}
	}

	/**
	 * Only text is reset here; the cover is reloaded and the lock icon set on every bind.
	 */
	private void resetViewHolder(ViewHolder viewHolder) {
		// reset current reusedView
		viewHolder.title.setText("");
		viewHolder.name.setText("");
		viewHolder.duration.setText("");
		viewHolder.bpm.setText("");
	}

	public ImageResizer getImageLoader() {
		return mImageLoader;
	}

	/**
	 * The loader is updated only when the size actually changes.
	 */
	public void setFinalCoverSize(int mCoverSize) {
		if (mCoverSize != mImageSize) {
			mImageLoader.setImageSize(mCoverSize);
			mImageSize = mCoverSize;
		}
	}

	/**
	 * Returns false unless the pack is bought, so the ListView asks isEnabled for each row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return (InAppBillingManager.isPackPurchased("unlimited_tracks"));
	}

	@Override
	public boolean isEnabled(int position) {
		// While tracks are locked, only played tracks are enabled. A missing cursor or row falls
		// back to the default.
		if(!CollectionActivity.tracksLocked) {
			return  super.isEnabled(position);
		} else {
			Cursor c = getCursor();
			if(c != null && c.moveToPosition(position)) {
				int songIDColumnIndex = c.getColumnIndexOrThrow("track_id");
				long songID = c.getLong(songIDColumnIndex);
				return CollectionActivity.trackPlayed.contains(songID);
			}
		}
		return super.isEnabled(position);
	}

	@Override
	public synchronized Cursor getCursor() {
		return super.getCursor();
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if(sections == null || mSectionMap == null)
			return 0;
		// An out-of-range section index jumps to the end of the list.
		if ((sectionIndex < 0) || (sectionIndex >= sections.length)){
			return getCount();
		}
		return mSectionMap.get(sections[sectionIndex]);
	}

	/**
	 * Returns the index of the last section whose start row is at or before position, assuming
	 * start rows rise in map order. With starts A=0, B=5, C=9, position 6 gives 1. A position
	 * before the first start gives -1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		if(mSectionMap != null) {
			int indexSection = -1;
			for (Map.Entry<String, Integer> entry : mSectionMap.entrySet()) {
				if (entry.getValue() > position)
					return indexSection;
				else
					indexSection++;
			}
			return indexSection;
		}
		return 0;
	}

}
