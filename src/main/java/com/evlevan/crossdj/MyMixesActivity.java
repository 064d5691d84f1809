/*
 * Lists recorded mixes from the app's provider, newest first. The list is requeried on each
 * resume, so changes made on other screens show up on return. A tapped row becomes a
 * CollectionActivity track intent, tagged with the chosen deck and returned as the result. A
 * single MediaPlayer previews one mix at a time, with the playing mix id shared with the adapter
 * for its highlight. Cover picks store the mix id before an image request goes out;
 * onActivityResult turns the answer into a file path and writes it to that mix's cover_art.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.MyMixesAdapter;
import com.evlevan.crossdj.utils.CrossUtils;
import com.remixlive.crossdjvirtual.R;

import java.io.IOException;

/**
 * The recorded mixes, opened from the More panel for a result: a tapped mix goes to the deck the
 * user picks ("playerIdx" and the CollectionActivity TRACK_* extras). Each row previews, shares or
 * edits its mix, and its cover picks a new cover.
 */
public class MyMixesActivity extends FragmentActivity implements MyMixesAdapter.OnActionItemListener, AdapterView.OnItemClickListener {

    private MyMixesAdapter mAdapter;
    private MediaPlayer mPreview;
    private long mPreviewMixId = -1;
    private long mCoverMixId;
    private Uri mCoverUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_mixes_activity);
        setTitle("My Mixes");
        // Starts with no cursor; onResume supplies the first one.
        mAdapter = new MyMixesAdapter(this, null, 0);
        mAdapter.setOnCoverChooserListener(this);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
    }

    /** Edits, deletions and uploads happen on the screens this one opens: the list reloads on return. */
    @Override
    protected void onResume() {
        super.onResume();
        // changeCursor closes the previous cursor, so requerying on every resume leaves no old
        // cursor open.
        mAdapter.changeCursor(getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, "_id DESC"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPreview();
    }

    @Override
    protected void onDestroy() {
        // Closes the last cursor before the activity goes.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor mix = (Cursor) parent.getItemAtPosition(position);
        // The track id is the row id with a "mix-" prefix, for example "mix-12". Artist, album and
        // album id are left null.
        final Intent track = CollectionActivity.track("mix-" + id, mix.getString(mix.getColumnIndexOrThrow("_data")),
                mix.getString(mix.getColumnIndexOrThrow("title")), null, null, null, mix.getLong(mix.getColumnIndexOrThrow("duration")));
        new AlertDialog.Builder(this).setItems(new String[]{"Load in deck A", "Load in deck B"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is 0 for deck A and 1 for deck B.
                setResult(RESULT_OK, track.putExtra("playerIdx", which));
                finish();
            }
        }).show();
    }

    /** Plays the mix, or stops it when it is the one playing. */
    @Override
    public void onPlayClick(long mixId, View v, int position) {
        // Read before stopPreview, which resets mPreviewMixId to -1. A tap on the playing mix then
        // only stops it.
        boolean playing = mPreviewMixId == mixId;
        stopPreview();
        if (playing)
            return;
        Cursor mix = mAdapter.getCursor();
        mix.moveToPosition(position);
        mPreview = new MediaPlayer();
        try {
            mPreview.setDataSource(mix.getString(mix.getColumnIndexOrThrow("_data")));
            // prepare is synchronous, so the mix is ready for start below.
            mPreview.prepare();
        } catch (IOException e) {
            Toast.makeText(this, "Cannot play this mix", Toast.LENGTH_SHORT).show();
            // Releases the half-set-up player and clears the highlight.
            stopPreview();
            return;
        }
        mPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPreview();
            }
        });
        mPreview.start();
        // Set only after start, so a failed load leaves no row marked as playing.
        mPreviewMixId = mixId;
        mAdapter.setMixIdPreviewing(mixId);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reached from onPause, from the end of playback, and before any new preview. Only one
     * MediaPlayer is ever held.
     */
    private void stopPreview() {
        if (mPreview != null) {
            mPreview.release();
            mPreview = null;
        }
        mPreviewMixId = -1;
        mAdapter.setMixIdPreviewing(-1);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLongPlayClick(long mixId, View v, int position) {
    }

    @Override
    public void onCoverChooserClick(long mixId) {
        mCoverMixId = mixId;
        // The returned Uri is kept because a request 3 answer is read from it, not from the result
        // intent.
        mCoverUri = CrossUtils.launchImagePickIntent(this, mixId, null);
    }

    /** A cover from the gallery (1), the camera (2) or the file the camera writes (3). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK)
            return;
        // Request 3 takes the kept file's path, and request 2 takes the path of the returned Uri
        // if there is one. Anything else starts as null.
        String cover = requestCode == 3 ? mCoverUri.getPath() : data.getData() != null && requestCode == 2 ? data.getData().getPath() : null;
        if (requestCode == 1) {
            // For a gallery pick, the Uri is resolved to a file path through MediaStore's DATA
            // column. If there is no row, cover stays null.
            Cursor c = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (c.moveToFirst())
                cover = c.getString(0);
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("cover_art", cover);
        // Writes to the mix chosen in onCoverChooserClick. A null cover clears the mix's
        // cover_art.
        getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(mCoverMixId)});
    }
}
