/*
 * Lists tracks through a cursor loader: the collection, optionally narrowed to the album or artist
 * in the arguments and to the search text, or a playlist's members in play order. The argument
 * bundle doubles as the saved state and decides which query is built. Each load goes through
 * changeData, which refreshes the adapter, the track-count subtitle and, for the collection, the
 * fast-scroll sections. The analysis getters return the same query the loader used. A tap or a
 * context-menu choice moves the adapter's cursor to the row and hands that track to
 * CollectionActivity with a deck index.
 */
package com.evlevan.crossdj;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.remixlive.crossdjvirtual.R;

import java.util.ArrayList;

/**
 * The songs of the collection (CrossMediaStore.Collection), or of the album_id, artist or
 * tracks_within_playlist given as arguments. A tap returns the track to the deck, a long press
 * picks the deck.
 */
public class SongsFragment extends AbstractSongsFragment<Cursor, SongsAdapter> {

    /** Sort clauses; each starts with its column's name, which the fast-scroll index reads. */
    private static final String[] SORT_COLUMNS = {"title COLLATE NOCASE", "artist COLLATE NOCASE", "album COLLATE NOCASE",
            "bpm", "duration"};
    /**
     * onContextItemSelected returns false for items outside this group, leaving them to other
     * handlers.
     */
    private static final int MENU_GROUP = 2;

    /**
     * When false, the store banner stays hidden whatever has been purchased.
     */
    protected boolean mConstructBanner = true;
    /** The playlist members' URI, or null for the collection. */
    protected Uri specificUri = null;
    /**
     * Filled in changeData, e.g. "1 track" or "12 tracks".
     */
    protected String numberTracksString = "";
    /**
     * Written by buildSelection and read by onCreateLoader and getAnalysisFilterArgs, so
     * buildSelection must run before either reads it.
     */
    private String[] mSelectionArgs;

    public SongsFragment() {
        // Starts empty so that buildSelection's key checks work when no arguments are ever set.
        dataToSave = new Bundle();
    }

    @Override
    protected String[] getSortColumns() {
        return SORT_COLUMNS;
    }

    /** Keeps the arguments as the state to save; a playlist is listed in its own order. */
    @Override
    public void setArguments(Bundle args) {
        // args must not be null; the bundle itself becomes the state, so it must be set before the
        // loader is created.
        dataToSave = args;
        if (args.containsKey("tracks_within_playlist")) {
            specificUri = MediaStore.Audio.Playlists.Members.getContentUri("external", args.getLong("tracks_within_playlist"));
            setHasSortOrderOptions(false);
        }
        // Without a "title" key, the current title is kept.
        mTitle = args.getString("title", mTitle);
    }

    /** The sort column and direction start as last chosen: title, ascending the first time. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Clamps a stored index past the end, e.g. 7 with five columns gives 4.
        currentSortColumnIndex = Math.min(prefs.getInt("sort_column_index", 0), sortColumns.length - 1);
        currentSortOrientationOrder = prefs.getString("sort_orientation_order", "ASC");
        // E.g. index 3 and "DESC" give "bpm DESC".
        orderBy = sortColumns[currentSortColumnIndex] + " " + currentSortOrientationOrder;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("fragmentState", dataToSave);
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.collection_songs, null);
    }

    @Override
    protected void constructListView(View view, LayoutInflater inflater) {
        // The adapter must exist before initLoader, because changeData writes to it.
        constructSongsAdapter();
        registerForContextMenu(view.findViewById(android.R.id.list));
        if (!mHasSortOrderOptions) {
            view.findViewById(com.facebook.R.dimen.highlight_alpha_material_colored).setVisibility(View.GONE);
            view.findViewById(com.facebook.R.dimen.highlight_alpha_material_dark).setVisibility(View.GONE);
        }
        if (mConstructBanner && !InAppBillingManager.isPackPurchased("unlimited_tracks")) {
            View banner = view.findViewById(R.id.collection_banner);
            banner.setVisibility(View.VISIBLE);
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), CrossDJStore.class));
                }
            });
        }
        // initLoader reuses a running loader with this id instead of starting a new query.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    protected void constructSongsAdapter() {
        // No cursor until the first load arrives in changeData.
        mAdapter = new SongsAdapter(getActivity(), null, 0);
        setListAdapter(mAdapter);
    }

    @Override
    protected void constructSortOptions(View view, LayoutInflater inflater) {
        super.constructSortOptions(view, inflater);
        // Selected means ascending.
        sortOrderButton.setSelected("ASC".equals(currentSortOrientationOrder));
        sortByColumnButton.setTextToDisplay(presentableSortColumnsNames[currentSortColumnIndex]);
    }

    @Override
    protected Uri getCurrentListUri() {
        return specificUri != null ? specificUri : CrossMediaStore.Collection.CONTENT_URI;
    }

    /** Album or artist of the arguments, and the search text. */
    private String buildSelection() {
        // Values are added in the same order as their "?" placeholders.
        ArrayList<String> args = new ArrayList<>();
        String selection = null;
        // album_id wins: with both keys present, the artist is ignored.
        if (dataToSave.containsKey("album_id")) {
            selection = "album_id = ?";
            args.add(String.valueOf(dataToSave.getLong("album_id")));
        } else if (dataToSave.containsKey("artist")) {
            selection = "artist = ?";
            args.add(dataToSave.getString("artist"));
        }
        if (currentFilter != null) {
            selection = (selection == null ? "" : selection + " AND ") + PlaylistSongsLoader.FILTER_SELECTION;
            // FILTER_SELECTION takes three placeholders, all bound to the same pattern; e.g.
            // filter "abc" with an album gives args [id, "%abc%", "%abc%", "%abc%"].
            for (int i = 0; i < 3; i++)
                args.add("%" + currentFilter + "%");
        }
        // With neither key nor filter, the selection is null and the args are an empty array.
        mSelectionArgs = args.toArray(new String[args.size()]);
        return selection;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        super.onCreateLoader(id, args);
        // Playlists ignore album and artist and pass only the filter to PlaylistSongsLoader,
        // sorted by play_order.
        if (specificUri != null)
            return new PlaylistSongsLoader(getActivity(), specificUri, null, null, null, "play_order", currentFilter != null, currentFilter);
        String selection = buildSelection();
        return new CursorLoader(getActivity(), getCurrentListUri(), null, selection, mSelectionArgs, orderBy);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor so nothing reads a cursor the loader is releasing.
        mAdapter.changeCursor(null);
    }

    /** Shows the rows, the track count and the fast-scroll sections of the sort column. */
    @Override
    protected void changeData(Cursor data) {
        mAdapter.changeCursor(data);
        int count = data.getCount();
        numberTracksString = count + " track" + (count > 1 ? "s" : "");
        mSubtitle = numberTracksString;
        if (getActivity() instanceof CollectionActivity)
            ((CollectionActivity) getActivity()).setTitlesFromFragment(mTitle, mSubtitle, this);
        if (specificUri == null) {
            // The column is the text before the first space, e.g. "title COLLATE NOCASE ASC" gives
            // "title".
            String column = orderBy.substring(0, orderBy.indexOf(' '));
            // Throws if the loaded cursor lacks the sort column.
            int index = data.getColumnIndexOrThrow(column);
            ArrayList<String> rows = new ArrayList<>(count);
            // Reads every row; pickTrack repositions the cursor itself, so leaving it past the end
            // is harmless.
            for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext())
                rows.add(data.getString(index));
            // The direction is taken from orderBy's "ASC" suffix.
            mAdapter.indexSectionsForColumn(column, orderBy.endsWith("ASC"), rows);
            getListView().setFastScrollEnabled(true);
        }
    }

    @Override
    protected String[] getAnalysisProjection() {
        // Collection rows carry track_id, playlist members audio_id.
        return new String[]{"title", specificUri == null ? "track_id" : "audio_id", "_data", "duration"};
    }

    @Override
    protected String getAnalysisFilter() {
        // Also refreshes mSelectionArgs, so this must be called before getAnalysisFilterArgs.
        return specificUri == null ? buildSelection() : null;
    }

    @Override
    protected String[] getAnalysisFilterArgs() {
        return specificUri == null ? mSelectionArgs : null;
    }

    @Override
    protected String getAnalysisSortOrder() {
        return specificUri == null ? orderBy : "play_order";
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // -1 means no deck was chosen.
        pickTrack(position, -1);
    }

    private void pickTrack(int position, int playerIdx) {
        if (getActivity() instanceof CollectionActivity) {
            Cursor c = mAdapter.getCursor();
            // Moves the adapter's shared cursor, which is only safe on the UI thread.
            c.moveToPosition(position);
            ((CollectionActivity) getActivity()).pickTrack(CollectionActivity.trackFromCursor(c), playerIdx);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (getActivity() instanceof CollectionActivity) {
            // The item ids 0 and 1 become the deck index passed to pickTrack.
            menu.add(MENU_GROUP, 0, 0, "Load on deck A");
            menu.add(MENU_GROUP, 1, 1, "Load on deck B");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP)
            return false;
        pickTrack(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position, item.getItemId());
        return true;
    }

    protected int retrieveNumPlaylistTracks(Uri membersUri) {
        // Only the _ID column is fetched, since only the row count is used.
        Cursor c = getActivity().getContentResolver().query(membersUri, new String[]{MediaStore.Audio.Playlists.Members._ID}, null, null, null);
        // A null cursor counts as 0 tracks.
        int count = c == null ? 0 : c.getCount();
        if (c != null)
            c.close();
        return count;
    }

    protected void insertSongToPlaylist(long audioId, int playOrder, Uri membersUri) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
        getActivity().getContentResolver().insert(membersUri, values);
    }

    /** The list reloads through its loader, which observes the members. */
    protected void removeSongFromPlaylist(long playlistMemberId) {
        // The member row id is appended to specificUri, so this requires playlist mode.
        getActivity().getContentResolver().delete(ContentUris.withAppendedId(specificUri, playlistMemberId), null, null);
    }
}
