package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Playlists;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The automix playlist: the members of the device playlist named {@link #PLAYLIST_NAME} (the one
 * the collection's playlist section edits), in their play order or shuffled, and the position of
 * the track playing. Each track is kept as the Intent a collection pick returns, so it loads in a
 * deck the same way. Shuffling reorders only the tracks after the one playing.
 */
public class AutomixController {

    public static final String PLAYLIST_NAME = "Automix";

    /** Extra holding a track's place in the playlist's own order. */
    private static final String ORDER = "automix_order";

    private static AutomixController instance;

    private final ArrayList<Intent> mTracks = new ArrayList<Intent>();
    private int mPosition;
    private int mLastPlayerIndex;
    private boolean mShuffle;

    public static AutomixController getInstance() {
        if (instance == null) {
            instance = new AutomixController();
        }
        return instance;
    }

    public int getTrackNumber() {
        return mTracks.size();
    }

    /**
     * Reads the playlist afresh (creating it empty the first time) and loads its first track in
     * the deck that is not playing. False, with a word to the user, when the playlist is empty.
     */
    public boolean initWithFirstTrack(CrossDJActivity activity) {
        stopPlaylist();
        ContentResolver resolver = activity.getContentResolver();
        Cursor cursor = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID}, Playlists.NAME + " = ?", new String[]{PLAYLIST_NAME}, null);
        long playlistId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                playlistId = cursor.getLong(0);
            }
            cursor.close();
        }
        if (playlistId < 0) {
            ContentValues values = new ContentValues();
            values.put(Playlists.NAME, PLAYLIST_NAME);
            resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values);
        } else {
            String[] columns = {Playlists.Members.AUDIO_ID + " AS track_id", "_data", "title", "artist", "album", "album_id", "duration"};
            cursor = resolver.query(Playlists.Members.getContentUri("external", playlistId), columns, null, null, Playlists.Members.PLAY_ORDER);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Intent track = CollectionActivity.trackFromCursor(cursor);
                    if (CollectionActivity.isTrackLocked(track.getStringExtra(CollectionActivity.TRACK_ID))) {
                        continue;
                    }
                    track.putExtra(ORDER, mTracks.size());
                    mTracks.add(track);
                }
                cursor.close();
            }
        }
        if (mTracks.isEmpty()) {
            Toast.makeText(activity, "Add tracks to the playlist \"" + PLAYLIST_NAME + "\" to start automix", Toast.LENGTH_LONG).show();
            return false;
        }
        if (mShuffle) {
            Collections.shuffle(mTracks);
        }
        mLastPlayerIndex = activity.getPlayerFragment(0).isPlaying() ? 1 : 0;
        // The track playing on the other deck is not loaded again as the first one.
        String playing = mLastPlayerIndex == 1 ? CollectionActivity.trackLoadedPlayerAStr : CollectionActivity.trackLoadedPlayerBStr;
        if (activity.getPlayerFragment(1 - mLastPlayerIndex).isPlaying()
                && mTracks.get(0).getStringExtra(CollectionActivity.TRACK_ID).equals(playing)) {
            mTracks.add(mTracks.remove(0));
        }
        activity.loadTrackInDeck(mTracks.get(0), mLastPlayerIndex);
        return true;
    }

    public int getAutomixPositionStart() {
        return mPosition;
    }

    public int getLastPlayerIndex() {
        return mLastPlayerIndex;
    }

    public String getAutomixPlayDesc() {
        return "Automix: " + getTrack().getStringExtra(CollectionActivity.TRACK_TITLE) + " (" + (mPosition + 1) + "/" + mTracks.size() + (mShuffle ? ", shuffled)" : ")");
    }

    public void stopPlaylist() {
        mTracks.clear();
        mPosition = 0;
    }

    Intent getTrack() {
        return mTracks.get(mPosition);
    }

    /** The track after the one playing, or null at the end of the playlist. Locked tracks are skipped. */
    Intent getNextTrack() {
        while (mPosition + 1 < mTracks.size() && CollectionActivity.isTrackLocked(mTracks.get(mPosition + 1).getStringExtra(CollectionActivity.TRACK_ID))) {
            mTracks.remove(mPosition + 1);
        }
        return mPosition + 1 < mTracks.size() ? mTracks.get(mPosition + 1) : null;
    }

    /** The next track now plays on the given deck. */
    void moveToNextTrack(int playerIdx) {
        mPosition++;
        mLastPlayerIndex = playerIdx;
    }

    void setShuffle(boolean shuffle) {
        mShuffle = shuffle;
        if (mPosition + 1 < mTracks.size()) {
            List<Intent> next = mTracks.subList(mPosition + 1, mTracks.size());
            if (shuffle) {
                Collections.shuffle(next);
            } else {
                Collections.sort(next, new Comparator<Intent>() {
                    @Override
                    public int compare(Intent a, Intent b) {
                        return a.getIntExtra(ORDER, 0) - b.getIntExtra(ORDER, 0);
                    }
                });
            }
        }
    }
}
