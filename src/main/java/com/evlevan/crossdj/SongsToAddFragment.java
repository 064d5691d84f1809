/*
 * Shows songs that can be added to the playlist whose id and name are given through the two
 * setters, which must be called before any song is added. A row click and an ACTION_UP touch on a
 * row's add button both go through addToPlaylistFromPosition. That method reads the track id and
 * title from the adapter's cursor, builds the external playlist-members URI for playlistId,
 * inserts the track after the playlist's current members and shows a toast.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.R;
import com.evlevan.crossdj.adapters.SongsAdapter;

/**
 * Lists songs that can be added to a playlist.
 * <p/>
 * Clicking a row or touching its add button appends the song to the playlist.
 */
public class SongsToAddFragment extends SongsFragment implements View.OnTouchListener {

    protected long playlistId;
    private String playlistName;

    /**
     * Turns off the inherited banner flag for this list.
     */
    public SongsToAddFragment() {
        mConstructBanner = false;
    }

    @Override
    protected void constructAnalysisOptions(View mainView) {
        // Hides the analysis-options view from the inherited layout instead of building it.
        mainView.findViewById(R.dimen.highlight_alpha_material_light).setVisibility(View.GONE);
    }

    @Override
    protected void constructSongsAdapter() {
        mAdapter = new SongsAdapter(getActivity(), null, 0) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return inflater.inflate(android.support.v7.appcompat.R.layout.select_dialog_multichoice_material, null);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
                View addButton = view.findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_Dark);
                // Every bound row sends touches on its add button to this fragment's onTouch,
                // which finds the row from the button view.
                addButton.setOnTouchListener(SongsToAddFragment.this);
            }
        };
        setListAdapter(mAdapter);
    }

    /**
     * Left empty so these rows get no context menu entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        addToPlaylistFromPosition(position);
    }

    /**
     * Moves the cursor to the row and reads the "track_id" column, throwing
     * IllegalArgumentException if the column is absent. The current member count becomes the new
     * track's order, so a playlist holding 5 tracks gets the song at order 5.
     */
    protected void addToPlaylistFromPosition(int position) {
        Cursor c = mAdapter.getCursor();
        c.moveToPosition(position);
        long androidTrackId = c.getLong(c.getColumnIndexOrThrow("track_id"));
        String androidTrackName = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int positionTrackOrder = retrieveNumPlaylistTracks(playlistUri);
        insertSongToPlaylist(androidTrackId, positionTrackOrder, playlistUri);
        // The name comes from setPlaylistName; if it was never set, Java string concatenation
        // prints "null" in the toast.
        Toast.makeText(getActivity(), "'" + androidTrackName + "'" + " added to " + playlistName, Toast.LENGTH_SHORT).show();
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP adds the song, so one tap adds it once; returning false leaves the event
        // unconsumed for the button's own handling.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ListView l = getListView();
            int position = l.getPositionForView(v);
            addToPlaylistFromPosition(position);
        }
        return false;
    }
}
