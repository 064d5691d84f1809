/*
 * Holds one folder-browser row in either of two shapes, chosen by constructor. The folder
 * constructor fills only path, name and the two counts. The track constructor fills the track
 * fields and uses the title as the name. Getters of the shape not built return null or zero, and
 * isFileDirectory tells which shape a row has.
 */
package com.evlevan.crossdj.objects;

/**
 * A row of the folder browser: a folder with its counts of sub-folders and audio files, or a
 * track of the collection.
 */
public class FileDesc {

    private final boolean mIsDirectory;
    private final String mPath;
    private String mFileName;
    private int mNumFolders, mNumFiles;
    /**
     * This is boxed: it is null for a folder, and a track may also pass null.
     */
    private Long mCoverId;
    private String mTrackId, mAudioTitle, mArtistStr, mAlbumStr, mBpm;
    private long mDuration;

    /** A folder; path ends with "/". */
    public FileDesc(String path, String name, int numFolders, int numFiles) {
        mIsDirectory = true;
        mPath = path;
        mFileName = name;
        mNumFolders = numFolders;
        mNumFiles = numFiles;
    }

    /** A track; coverId is its album id. */
    public FileDesc(Long coverId, String trackId, String title, String artist, String album, long duration, String bpm, String path) {
        mIsDirectory = false;
        mPath = path;
        // A track's display name is its title, so anything showing getFileName shows a folder's
        // name or a track's title alike.
        mFileName = title;
        mCoverId = coverId;
        mTrackId = trackId;
        mAudioTitle = title;
        mArtistStr = artist;
        mAlbumStr = album;
        mDuration = duration;
        mBpm = bpm;
    }

    public boolean isFileDirectory() {
        return mIsDirectory;
    }

    public String getPath() {
        return mPath;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getNumFolders() {
        return mNumFolders;
    }

    public int getNumFiles() {
        return mNumFiles;
    }

    public Long getCoverId() {
        return mCoverId;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public String getAudioTitle() {
        return mAudioTitle;
    }

    public String getArtistStr() {
        return mArtistStr;
    }

    public String getAlbumStr() {
        return mAlbumStr;
    }

    public long getDuration() {
        return mDuration;
    }

    public String getBpm() {
        return mBpm;
    }
}
