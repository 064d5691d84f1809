/*
 * Shows the members of one playlist as a list the user can reorder by drag and drop, with a remove
 * button on each row and save and cancel buttons that report back to EditPlaylistActivity. A
 * loader fetches the members in play_order. Each drop moves the member in MediaStore and restarts
 * the loader, so the list shows the new order. Each row view gets a holder once, which sends the
 * move handle's touches to the DragAndDropListView and the remove button's touches to this
 * fragment's onTouch. onLoadFinished swaps the cursor into the adapter and shows the track count
 * as the action bar subtitle.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.Loader;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.crossdj.adapters.SongsAdapter;
import com.evlevan.crossdj.cursors.MappedCursor;
import com.evlevan.crossdj.loaders.PlaylistSongsLoader;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.DragAndDropListView;
import com.remixlive.crossdjvirtual.R;

public class EditPlaylistSongsFragment extends SongsFragment implements View.OnTouchListener {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Keeps the list hidden until onLoadFinished shows it again.
        setListShownNoAnimation(false);
        // Sorting by play_order makes each list row's position follow the playlist order, and the
        // drop handler passes those positions to moveItem.
        return new PlaylistSongsLoader(getActivity(), specificUri, null, null, null,
                "play_order", false, null);
    }

    @Override
    protected View createMainView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.edit_playlist_songs_fragment, null);
    }

    @Override
    @SuppressWarnings("ResourceType")
    protected void constructListView(View view, LayoutInflater inflater) {

        setHasAnalysisOptions(false);
        setHasSearchOptions(false);
        setHasSortOrderOptions(false);

        CrossButton saveEditPlaylist = (CrossButton) view.findViewById(com.facebook.R.dimen.com_facebook_share_button_text_size);
        final Activity parentActivity = getActivity();
        saveEditPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only EditPlaylistActivity can save or discard; under any other host the button
                // does nothing.
                if (parentActivity instanceof EditPlaylistActivity) {
                    ((EditPlaylistActivity) parentActivity).finishPlaylistEditing(true);
                }
            }

        });

        CrossButton cancelEditPlaylist = (CrossButton) view.findViewById(com.facebook.R.dimen.com_facebook_tooltip_horizontal_padding);
        cancelEditPlaylist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (parentActivity instanceof EditPlaylistActivity) {
                    ((EditPlaylistActivity) parentActivity).finishPlaylistEditing(false);
                }
            }

        });

        // The adapter is set before the loader restarts, so onLoadFinished has an adapter to swap
        // the cursor into.
        constructEditPlaylistAdapter();

        getLoaderManager().restartLoader(0, null, this);

    }

    protected void constructEditPlaylistAdapter() {
        mAdapter = new SongsAdapter(getActivity(), null, 0) {

            @Override
            @SuppressWarnings("ResourceType")
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v = inflater.inflate(android.support.v7.appcompat.R.layout.select_dialog_item_material, null);
                v.setOnDragListener(new View.OnDragListener() {

                    /**
                     * Listener used to accept potential dropped items.
                     * A drop moves the dragged playlist item to this row's position.
                     */

                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        boolean accept = false;
                        // Returning true for DRAG_STARTED is what registers this row for the later
                        // ENTERED, EXITED and DROP events of the same drag.
                        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
                            accept = true;
                        } else if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED) {
                            // The grey highlight marks the row the item would land on; EXITED and
                            // DROP clear it.
                            v.setBackgroundColor(0xFF999999);
                            accept = true;
                        } else if (event.getAction() == DragEvent.ACTION_DRAG_EXITED) {
                            v.setBackgroundColor(Color.TRANSPARENT);
                        } else if (event.getAction() == DragEvent.ACTION_DROP) {
                            // Gets the item containing the dragged data
                            ClipData data = event.getClipData();

                            // Gets the intent carrying the dragged position.
                            Intent dragIntent = data.getItemAt(0).getIntent();
                            v.setBackgroundColor(Color.TRANSPARENT);

                            // The source row travels in the intent's position extra; a missing
                            // extra gives Integer.MIN_VALUE and the drop is refused.
                            int positionFrom = dragIntent.getIntExtra("position", Integer.MIN_VALUE);
                            if (positionFrom < 0)
                                return false;

                            // Example: dragging row 4 onto row 1 calls moveItem with from 4 and to
                            // 1, and the restarted loader then returns the rows in their new
                            // order.
                            int positionTo = getListView().getPositionForView(v);
                            MediaStore.Audio.Playlists.Members.moveItem(getActivity().getContentResolver(), dataToSave.getLong("tracks_within_playlist"), positionFrom, positionTo);
                            getLoaderManager().restartLoader(0, null, EditPlaylistSongsFragment.this);
                            accept = true;

                        }

                        return accept;
                    }
                });
                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                super.bindView(view, context, cursor);
            }

            @Override
            protected void checkViewHolderExistence(View view) {
                // The holder is kept in the tag, so the view lookups and listener wiring run only
                // once for each row view, even when the view is reused.
                if (view.getTag() == null) {
                    PlaylistViewHolder viewHolder = new PlaylistViewHolder();
                    viewHolder.title = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_FixedSize);
                    viewHolder.name = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
                    viewHolder.duration = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_FixedSize);
                    viewHolder.bpm = (TextView) view.findViewById(android.support.v7.appcompat.R.style.Base_Theme_AppCompat_Dialog_MinWidth);
                    viewHolder.cover = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless);
                    viewHolder.moveSongsButton = (ImageView) view.findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat);
                    // The move handle's touches go to the list view itself, so the list must be a
                    // DragAndDropListView for this cast to succeed.
                    viewHolder.moveSongsButton.setOnTouchListener((DragAndDropListView) getListView());
                    viewHolder.removeTrackFromPlaylistButton = (CrossButton) view.findViewById(android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_ActionBar);
                    // The remove button's touches come to onTouch, which recognises the button by
                    // its id.
                    viewHolder.removeTrackFromPlaylistButton.setOnTouchListener(EditPlaylistSongsFragment.this);
                    view.setTag(viewHolder);
                }
            }

            class PlaylistViewHolder extends SongsAdapter.ViewHolder {
                public ImageView moveSongsButton;

                public CrossButton removeTrackFromPlaylistButton;

            }

        };

        setListAdapter(mAdapter);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> currentLoader, Cursor c) {
        setListShown(true);
        // A null cursor only empties the adapter and leaves the subtitle as it was.
        if (c == null) {
            mAdapter.changeCursor(null);
        } else {
            c.moveToFirst();
            mAdapter.changeCursor(c);
            // Fast scroll stays disabled while editing the playlist
            getListView().setFastScrollEnabled(false);
            int numberOfTracks = c.getCount();
            // One track gives "1 track" and five give "5 tracks".
            numberTracksString = "" + numberOfTracks + " track" + (numberOfTracks > 1 ? "s" : "");
            getActivity().getActionBar().setSubtitle(numberTracksString);
        }

    }

    protected void removeFromPlaylistAtPosition(int position) {
        Cursor cursor = mAdapter.getCursor();
        // The position comes from getPositionForView, so it indexes the same cursor the adapter
        // displays.
        cursor.moveToPosition(position);
        // Only a MappedCursor exposes the playlist member id; with any other cursor the tap
        // removes nothing.
        if (cursor instanceof MappedCursor) {
            long playlistMemberId = ((MappedCursor) cursor).getPlaylistMemberId();
            removeSongFromPlaylist(playlistMemberId);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == android.support.v7.appcompat.R.style.Base_ThemeOverlay_AppCompat_ActionBar) {
            // Acting only on ACTION_UP means one removal per tap, not one per move event.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int position = getListView().getPositionForView(v);
                removeFromPlaylistAtPosition(position);
            }
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }
}
