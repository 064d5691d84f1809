/*
 * Lets the user edit a playlist through a temporary copy, then either writes that copy back over
 * the original or throws it away. onCreate reads both playlist ids from the launching intent and
 * hands the temporary id to an EditPlaylistSongsFragment, which edits the copy.
 * finishPlaylistEditing is the exit path for back, home and the fragment's save and cancel
 * buttons. On save, a background task replaces the original's members with the copy's. In both
 * cases the playlist named temporaryPlaylistName is deleted and a result code is set before the
 * activity finishes.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.remixlive.crossdjvirtual.R;

public class EditPlaylistActivity extends FragmentActivity {

	public static final String ORIGINAL_PLAYLIST_ID = "original_playlist_id";
	public static final String TEMPORARY_PLAYLIST_ID = "temp_playlist_id";
	/**
	 * Temporary playlists are removed by matching this name, not by temporaryPlaylistId, so every
	 * playlist with this name is deleted on exit.
	 */
	private static final String temporaryPlaylistName = "Cross_Temp_Playlist";
	
	private long originalPlaylistId;
	
	/**
	 * Integer.MIN_VALUE marks a missing id; any negative value makes finishPlaylistEditing finish
	 * without touching MediaStore.
	 */
	private long temporaryPlaylistId = Integer.MIN_VALUE;

	@SuppressWarnings("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.automix_activity);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		String playlistName = getIntent().getStringExtra("playlistName");
		// Both ids fall back to Integer.MIN_VALUE when the extra is absent, so the negative check
		// below catches a launch without them.
		temporaryPlaylistId = getIntent().getLongExtra(TEMPORARY_PLAYLIST_ID, Integer.MIN_VALUE);
		originalPlaylistId = getIntent().getLongExtra(ORIGINAL_PLAYLIST_ID, Integer.MIN_VALUE);
		if (temporaryPlaylistId < 0 || originalPlaylistId < 0)
			finish();
		getActionBar().setTitle("Edit " + playlistName);

		EditPlaylistSongsFragment playlistSongs = new EditPlaylistSongsFragment();

		Bundle infos = new Bundle();
		// The fragment loads and reorders the playlist stored under this key, here the temporary
		// copy.
		infos.putLong("tracks_within_playlist", temporaryPlaylistId);
		playlistSongs.setArguments(infos);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(com.facebook.R.dimen.abc_dropdownitem_text_padding_right, playlistSongs, "automix:playlist");
		ft.commit();
		// Runs the add immediately rather than on a later loop, so the fragment is attached when
		// onCreate returns.
		fragmentManager.executePendingTransactions();


	}

	@Override
	protected void onResume() {
		super.onResume();
		CrossDJActivity.displayNotification(this);
	}

	public void finishPlaylistEditing(boolean shouldSavePlaylist) {
		ContentResolver currentContentResolver = getContentResolver();
		if (temporaryPlaylistId < 0) {
			finish();
		} else {
			if (shouldSavePlaylist) {
				AsyncTask<Void, Void, Void> temporaryPlaylistDeleter = new AsyncTask<Void, Void, Void>() {
					ContentResolver currentContentResolver = null;
					ProgressDialog progress = null;

					@Override
					protected void onPreExecute() {
						currentContentResolver = getContentResolver();
						progress = new ProgressDialog(EditPlaylistActivity.this);
						progress.setMessage("Loading ...");
						progress.setCanceledOnTouchOutside(false);
						progress.show();
					}

					@Override
					protected Void doInBackground(Void... params) {
						// REWRITE ORIGINAL PLAYLIST from the TEMP one

						Uri originalPlaylistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", originalPlaylistId);
						Uri temporaryUri = MediaStore.Audio.Playlists.Members.getContentUri("external", temporaryPlaylistId);

						// The original is emptied first and then refilled, so its members and
						// order end up matching the copy; if the query below gives null or no
						// rows, the original stays empty.
						currentContentResolver.delete(originalPlaylistUri, null, null);

						Cursor cursorFromTempPlaylist = currentContentResolver.query(temporaryUri, null, null, null, "play_order");

						if (cursorFromTempPlaylist != null) {
							if (cursorFromTempPlaylist.moveToFirst()) {
								// One entry per temporary member, holding its audio id and play
								// order: three members with play orders 0, 1, 2 give an array of
								// length 3 and three inserted rows with the same orders.
								ContentValues[] contents = new ContentValues[cursorFromTempPlaylist.getCount()];
								int i = 0;
								int columnIndexAudioId = cursorFromTempPlaylist.getColumnIndex(Audio.Playlists.Members.AUDIO_ID);
								int columnPlayOrder = cursorFromTempPlaylist.getColumnIndex(Audio.Playlists.Members.PLAY_ORDER);
								do {
									contents[i] = new ContentValues();
									contents[i].put(Audio.Playlists.Members.AUDIO_ID, cursorFromTempPlaylist.getLong(columnIndexAudioId));
									contents[i].put(Audio.Playlists.Members.PLAY_ORDER, cursorFromTempPlaylist.getInt(columnPlayOrder));
									i++;
								} while (cursorFromTempPlaylist.moveToNext());

								currentContentResolver.bulkInsert(originalPlaylistUri, contents);
							}

							cursorFromTempPlaylist.close();
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// REMOVING TEMP PLAYLIST
						if (progress != null) {
							progress.dismiss();
						}
						// Runs after doInBackground returns, so the copy is deleted only once its
						// members have been read.
						currentContentResolver.delete(Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME + " = ?", new String[]{temporaryPlaylistName});
						setResult(Activity.RESULT_OK);
						finish();
					}
				};
				temporaryPlaylistDeleter.execute();
			} else {
				// Discarding skips the copy step: the original keeps its members and only the
				// temporary playlist is removed.
				currentContentResolver.delete(Audio.Playlists.EXTERNAL_CONTENT_URI, Audio.Playlists.NAME + " = ?", new String[]{temporaryPlaylistName});
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back and the home button both discard; only the fragment's save button keeps edits.
		finishPlaylistEditing(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			finishPlaylistEditing(false);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
