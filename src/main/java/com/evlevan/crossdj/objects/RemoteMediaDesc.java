package com.evlevan.crossdj.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of a remote (SoundCloud) browse tree: a folder, whose full path names what it lists
 * ("remote-track://SoundCloud/sets"), or a track, with its properties (artist, duration in ms,
 * bpm, artworkUrl, streamUrl) as strings.
 */
public class RemoteMediaDesc {

    private final String mName;
    private final String mFullpath;
    private final String mTrackUniqueID;
    private final boolean mSubFolders;
    private final boolean mSubItems;
    private final Map<String, String> mProperties = new HashMap<>();

    public RemoteMediaDesc(String name, String fullpath, String trackUniqueID, boolean subFolders, boolean subItems) {
        mName = name;
        mFullpath = fullpath;
        mTrackUniqueID = trackUniqueID;
        mSubFolders = subFolders;
        mSubItems = subItems;
    }

    public boolean mightContainSubFolders() {
        return mSubFolders;
    }

    public boolean mightContainSubItems() {
        return mSubItems;
    }

    public String getName() {
        return mName;
    }

    public String getFullpath() {
        return mFullpath;
    }

    public String getTrackUniqueID() {
        return mTrackUniqueID;
    }

    public String getProperty(String key) {
        return mProperties.get(key);
    }

    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }
}
