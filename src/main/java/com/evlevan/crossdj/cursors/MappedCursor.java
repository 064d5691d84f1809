/*
 * Presents playlist members under the Collection's column names. Name lookups for "track_id" and
 * "bpm" are redirected, and the column count grows by one. The extra index is answered from the
 * BPM map, keyed by the row's audio id, while every other index passes through to the wrapped
 * cursor.
 */
package com.evlevan.crossdj.cursors;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Map;

/**
 * Playlist members seen with the Collection's column names: "track_id" is the member's audio_id
 * and an added last column "bpm" comes from the analysed BPMs. "_id" stays the member id.
 */
public class MappedCursor extends CursorWrapper {

    private final Map<Long, String> mBpms;
    private final int mAudioIdIndex;
    private final int mBpmIndex;

    public MappedCursor(Cursor members, Map<Long, String> bpmsByAudioId) {
        super(members);
        mBpms = bpmsByAudioId;
        mAudioIdIndex = members.getColumnIndexOrThrow("audio_id");
        // This is one past the last real index, so no real column is shadowed: 5 real columns give
        // bpm index 5 and a count of 6.
        mBpmIndex = members.getColumnCount();
    }

    public long getPlaylistMemberId() {
        return getLong(super.getColumnIndex("_id"));
    }

    @Override
    public int getColumnIndex(String columnName) {
        if ("track_id".equals(columnName))
            return mAudioIdIndex;
        if ("bpm".equals(columnName))
            return mBpmIndex;
        return super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0)
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        return index;
    }

    @Override
    public int getColumnCount() {
        return mBpmIndex + 1;
    }

    @Override
    public String getString(int columnIndex) {
        // An audio id absent from the map reads as null, and isNull then reports the column as
        // null.
        return columnIndex == mBpmIndex ? mBpms.get(getLong(mAudioIdIndex)) : super.getString(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        return columnIndex == mBpmIndex ? getString(columnIndex) == null : super.isNull(columnIndex);
    }
}
