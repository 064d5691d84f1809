/*
 * Presents the device's music collection in sections picked from a row of buttons, and returns the
 * chosen track to the caller as a result Intent. Each section shows one of three views: a grid or
 * list fed by a CursorLoader whose id is the section constant, a folder tree rebuilt in memory
 * from the Collection cursor, or a SongsFragment; SoundCloud entries are fetched on a background
 * task instead. mSection and mDrilled record where the user is, so the back key climbs one level
 * before closing. The static fields hold the free-track lock and the ids of loaded tracks, and
 * other classes read and update them.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.evlevan.crossdj.adapters.AlbumsAdapter;
import com.evlevan.crossdj.adapters.ArtistsAdapter;
import com.evlevan.crossdj.adapters.FileAdapter;
import com.evlevan.crossdj.adapters.HistoryAdapter;
import com.evlevan.crossdj.adapters.HistorySongsAdapter;
import com.evlevan.crossdj.adapters.RemoteMediaAdapter;
import com.evlevan.crossdj.objects.FileDesc;
import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdj.utils.ImageResizer;
import com.remixlive.crossdjvirtual.R;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The collection browser, opened for a deck ("PlayerIdx" 0 or 1; any other value asks for the
 * deck). A picked track comes back as RESULT_OK with "playerIdx", the TRACK_* extras and
 * "fragmentState", the place to reopen at next time.
 */
public class CollectionActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Extra keys of a track Intent: track() writes them, and decks and the automix code read them
     * back, so a renamed key must change on both sides.
     */
    public static final String TRACK_ID = "trackId", TRACK_PATH = "trackPath", TRACK_TITLE = "trackTitle",
            TRACK_ARTIST = "trackArtist", TRACK_ALBUM = "trackAlbum", TRACK_ALBUM_ID = "trackAlbumId",
            TRACK_DURATION = "trackDuration";
    /** Table the track's BPM lives in: CrossMediaStore.Collection.TABLE (default) or CollectionCloud.TABLE. */
    public static final String TRACK_SOURCE = "trackSource";
    /**
     * editPlaylist copies a playlist under this name, and the PLAYLISTS loader filters this name
     * out so the copy never appears in the list.
     */
    public static final String TEMP_PLAYLIST_NAME = "Cross_Temp_Playlist";
    /** Without the unlimited_tracks pack, only this many different tracks can be played. */
    public static final int FREE_TRACKS_LIMIT = 10;

    /** Track ids (as Strings) on deck A, on deck B and playing in automix, or null. */
    public static String trackLoadedPlayerAStr, trackLoadedPlayerBStr, trackAutomixPlayingStr;
    /** Ids of the tracks already played; ids given as numbers are looked up as their String. */
    public static final Set<String> trackPlayed = new HashSet<String>() {
        // Only contains converts its argument; remove and the other methods compare the object as
        // given.
        @Override
        public boolean contains(Object o) {
            // String.valueOf turns a Long 42 into "42", and a null argument into the string
            // "null".
            return super.contains(String.valueOf(o));
        }
    };
    /**
     * Stays false until updateTracksLocked runs, which onCreate does each time the browser opens.
     */
    public static boolean tracksLocked = false;

    public static void updateTracksLocked() {
        // Example without the pack: 10 ids in trackPlayed gives true, 9 gives false.
        tracksLocked = !InAppBillingManager.isPackPurchased("unlimited_tracks") && trackPlayed.size() >= FREE_TRACKS_LIMIT;
    }

    /** Whether the lock keeps this track off the decks: it was never played and the free tracks are used. */
    public static boolean isTrackLocked(String trackId) {
        // The pack is checked again here, so a purchase made after the last updateTracksLocked
        // unlocks tracks at once. Example: with tracksLocked true and "7" in trackPlayed, track
        // "7" is not locked but an unplayed track is.
        return tracksLocked && !InAppBillingManager.isPackPurchased("unlimited_tracks") && !trackPlayed.contains(trackId);
    }

    /**
     * These values are also loader ids, which onCreateLoader switches on, and indexes into
     * SECTIONS. HISTORY_TRACKS has no button; it is entered by opening a history session.
     */
    static final int SONGS = 0, ALBUMS = 1, ARTISTS = 2, FOLDERS = 3, PLAYLISTS = 4, HISTORY = 5, SOUNDCLOUD = 6, HISTORY_TRACKS = 7;
    /** Section buttons, in the order of the constants above. Remote sections go at the end. */
    static final String[] SECTIONS = {"Songs", "Albums", "Artists", "Folders", "Playlists", "History", "SoundCloud"};
    /**
     * Request code passed to startActivityForResult by editPlaylist.
     */
    private static final int EDIT_PLAYLIST_REQUEST = 1;
    /**
     * onContextItemSelected ignores any item whose group is not this one.
     */
    private static final int MENU_GROUP = 1;

    /**
     * 0 or 1 for a deck; 10 when the extra is absent, which pickTrack treats as a request to ask
     * the user.
     */
    private int mPlayerIdx;
    private int mSection = SONGS;
    /**
     * True below a section's top level; onBackPressed then climbs instead of closing the activity.
     */
    private boolean mDrilled = false;
    /**
     * Folder paths end with '/', as parentOf and the folder entries built in showFolder keep them.
     * mRemoteFolder is the SoundCloud folder last requested, used to drop stale fetch results.
     */
    private String mFolder = null, mRootFolder = null, mRemoteFolder = null;
    /**
     * Owned by the FOLDERS loader; this class keeps it only to rebuild the view and never closes
     * it.
     */
    private Cursor mFolderCursor = null;
    /**
     * The adapter now shown; the loader, scroll and fetch callbacks all dispatch on its runtime
     * type.
     */
    private BaseAdapter mAdapter;
    private GridView mGrid;
    private ListView mList;
    private View mFragmentFrame;
    private ImageResizer mImageResizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_activity);
        mPlayerIdx = getIntent().getIntExtra("PlayerIdx", 10);
        // Recomputed before any pick so pickTrack refuses locked tracks from the start.
        updateTracksLocked();
        mGrid = (GridView) findViewById(R.id.collection_grid);
        mList = (ListView) findViewById(R.id.collection_list);
        mFragmentFrame = findViewById(R.id.collection_fragment);
        for (AbsListView list : new AbsListView[]{mGrid, mList}) {
            list.setOnItemClickListener(this);
            list.setOnScrollListener(this);
        }
        // Only the list view gets a context menu; onCreateContextMenu fills it just for playlists
        // and history.
        registerForContextMenu(mList);
        mImageResizer = new ImageResizer(this, getResources().getDimensionPixelSize(R.dimen.collection_grid_cover));
        mImageResizer.setLoadingImage(R.drawable.collection_cover);

        ViewGroup sections = (ViewGroup) findViewById(R.id.collection_sections);
        // Buttons are added in SECTIONS order, so child i is the button for section i; showSection
        // relies on that to mark the selected one.
        for (int i = 0; i < SECTIONS.length; i++) {
            Button b = (Button) getLayoutInflater().inflate(R.layout.collection_section_button, sections, false);
            b.setText(SECTIONS[i]);
            final int section = i;
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSection(section);
                }
            });
            sections.addView(b);
        }
        // This bundle is the "fragmentState" pickTrack returned last time. The section is shown
        // first, then a saved album, artist or playlist drill-down is opened over it.
        Bundle state = getIntent().getBundleExtra("fragmentState");
        showSection(state == null ? SONGS : state.getInt("section", SONGS));
        if (state != null && (state.containsKey("album_id") || state.containsKey("artist") || state.containsKey("tracks_within_playlist")))
            showSongs(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
        // The method name "browseCommand" and JNI signature "(I)V" must match browseCommand(int).
        // onPause removes the listener, so commands arrive only while the activity is in front.
        CrossDJApplication.cross.registerListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, "browse", "CollectionActivity", "browseCommand", "(I)V", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CrossDJApplication.cross.unRegisterListener(CrossInstanceAbstraction.CBTarget.COLLECTION_COMMAND, this);
    }

    /** A controller's browse command moves the selection of the song list shown. */
    public void browseCommand(int direction) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.collection_fragment);
        // Grid and list sections ignore controller browse commands; only a visible fragment gets
        // them.
        if (f instanceof CrossFragmentInterface && mFragmentFrame.getVisibility() == View.VISIBLE)
            ((CrossFragmentInterface) f).performNavigation(direction);
    }

    public void setTitlesFromFragment(String title, String subtitle, Fragment fragment) {
        // A null subtitle clears the previous one.
        getActionBar().setTitle(title);
        getActionBar().setSubtitle(subtitle);
    }

    void showSection(int section) {
        // mDrilled resets because every section opens at its top level.
        mSection = section;
        mDrilled = false;
        ViewGroup sections = (ViewGroup) findViewById(R.id.collection_sections);
        for (int i = 0; i < sections.getChildCount(); i++)
            sections.getChildAt(i).setSelected(i == section);
        // SECTIONS has no entry for HISTORY_TRACKS, so the shown callers map it to HISTORY before
        // calling.
        setTitlesFromFragment(SECTIONS[section], null, null);
        // Lets onPrepareOptionsMenu show the search only in SoundCloud.
        invalidateOptionsMenu();
        switch (section) {
            case SONGS:
                showSongs(new Bundle());
                break;
            case ALBUMS:
                showList(mGrid, new AlbumsAdapter(this, null, 0, mImageResizer), ALBUMS, null);
                break;
            case ARTISTS:
                showList(mGrid, new ArtistsAdapter(this, null, 0, mImageResizer), ARTISTS, null);
                break;
            case FOLDERS:
                // Cleared so the folder view opens at the root once the loader delivers its
                // cursor.
                mFolder = null;
                showList(mList, new FileAdapter(this), FOLDERS, null);
                break;
            case PLAYLISTS:
                showList(mList, new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                        new String[]{Playlists.NAME}, new int[]{android.R.id.text1}, 0), PLAYLISTS, null);
                break;
            case HISTORY:
                showList(mList, new HistoryAdapter(this, null, 0), HISTORY, null);
                break;
            case SOUNDCLOUD:
                // Loader id -1 starts no loader; showRemoteFolder fills this adapter instead.
                showList(mList, new RemoteMediaAdapter(this), -1, null);
                showRemoteFolder(null);
                break;
        }
    }

    private void showList(AbsListView list, BaseAdapter adapter, int loaderId, Bundle args) {
        // The fragment must go first, or its frame would stay visible over the list.
        removeFragment();
        mGrid.setVisibility(list == mGrid ? View.VISIBLE : View.GONE);
        mList.setVisibility(list == mList ? View.VISIBLE : View.GONE);
        mAdapter = adapter;
        list.setAdapter(adapter);
        // restartLoader, not initLoader, so a reused id still delivers a fresh cursor to the new
        // adapter.
        if (loaderId >= 0)
            getSupportLoaderManager().restartLoader(loaderId, args, this);
    }

    private void removeFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.collection_fragment);
        // commitNow removes the fragment synchronously, before the views are toggled or another
        // fragment is added.
        if (f != null)
            getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        mFragmentFrame.setVisibility(View.GONE);
    }

    private void showFragment(Fragment fragment) {
        mGrid.setVisibility(View.GONE);
        mList.setVisibility(View.GONE);
        mFragmentFrame.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.collection_fragment, fragment).commitNow();
    }

    /** Songs of the whole collection, or of the album_id, artist or tracks_within_playlist in args. */
    private void showSongs(Bundle args) {
        // Empty args mean the whole collection, a top level; any key means a drill-down that back
        // returns from.
        mDrilled = !args.isEmpty();
        SongsFragment songs = new SongsFragment();
        songs.setArguments(args);
        showFragment(songs);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every case but the default returns a whole table; the default serves HISTORY_TRACKS and
        // needs args.
        switch (id) {
            case ALBUMS:
                return new CursorLoader(this, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, null, null, null, "album");
            case ARTISTS:
                return new CursorLoader(this, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, null, null, null, "artist");
            case FOLDERS:
                return new CursorLoader(this, CrossMediaStore.Collection.CONTENT_URI, null, null, null, "_data");
            case PLAYLISTS:
                return new CursorLoader(this, Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID, Playlists.NAME},
                        Playlists.NAME + " != ?", new String[]{TEMP_PLAYLIST_NAME}, Playlists.NAME);
            case HISTORY:
                // Newest sessions first.
                return new CursorLoader(this, CrossMediaStore.HistorySessions.CONTENT_URI, null, null, null, "_id DESC");
            default:
                // Column order matters: HistorySongsAdapter's index constants and onItemClick read
                // by position, and index 10 is track_id.
                return new CursorLoader(this, CrossMediaStore.HistoryTracks.CONTENT_URI, new String[]{"track_number", "_id",
                        "title", "ref_table", "artist_album", "_data", "cover_art", "bpm", "duration", "start_time", "track_id"},
                        "session_id = ?", new String[]{String.valueOf(args.getLong("session_id"))}, "track_number");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The folder cursor is kept rather than swapped in, because showFolder builds FileAdapter
        // entries from it.
        if (loader.getId() == FOLDERS) {
            mFolderCursor = data;
            showFolder(mFolder);
        } else if (mAdapter instanceof android.widget.CursorAdapter) {
            ((android.widget.CursorAdapter) mAdapter).swapCursor(data);
        } else if (mAdapter instanceof HistorySongsAdapter) {
            ((HistorySongsAdapter) mAdapter).swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null makes the adapter release the cursor before the loader closes it.
        if (loader.getId() == FOLDERS)
            mFolderCursor = null;
        else
            onLoadFinished(loader, null);
    }

    /**
     * Lists a folder of the collection's track paths: its sub-folders, then its tracks. The top
     * folder (null) is the deepest one holding every track.
     */
    private void showFolder(String folder) {
        // Returns while the cursor is still loading or another section is shown; onLoadFinished
        // calls again once data arrives.
        if (mFolderCursor == null || !(mAdapter instanceof FileAdapter))
            return;
        Cursor c = mFolderCursor;
        int data = c.getColumnIndexOrThrow("_data");
        mRootFolder = null;
        // Example: the first track's parent "/s/M/a/" becomes the root; for "/s/M/b/y.mp3" the
        // root climbs to "/s/M/", a prefix of both. Because folders end in '/', a prefix match
        // never stops mid-name. An empty cursor leaves the root null.
        for (c.moveToPosition(-1); c.moveToNext(); ) {
            String parent = parentOf(c.getString(data));
            while (mRootFolder != null && !parent.startsWith(mRootFolder))
                mRootFolder = parentOf(mRootFolder);
            if (mRootFolder == null)
                mRootFolder = parent;
        }
        // At the root mDrilled is false, so back leaves the section.
        mFolder = folder == null ? mRootFolder : folder;
        mDrilled = mFolder != null && !mFolder.equals(mRootFolder);
        FileAdapter adapter = (FileAdapter) mAdapter;
        adapter.clear();
        // TreeMaps keep folder names in sorted order.
        Map<String, Set<String>> subFolders = new TreeMap<>();
        Map<String, Integer> files = new TreeMap<>();
        // With mFolder null, which happens only for an empty collection, the loop ends at once and
        // nothing is listed.
        for (c.moveToPosition(-1); c.moveToNext() && mFolder != null; ) {
            String path = c.getString(data);
            if (!path.startsWith(mFolder))
                continue;
            // Example with mFolder "/s/M/": "/s/M/x.mp3" splits to one part and is a track here;
            // "/s/M/a/x.mp3" gives two and counts a file in "a"; "/s/M/a/b/z.mp3" gives three and
            // adds "b" to the sub-folders of "a".
            String[] rest = path.substring(mFolder.length()).split("/");
            if (rest.length == 1) {
                // Tracks are added in cursor order, which the loader sorts by path.
                adapter.add(new FileDesc(c.getLong(c.getColumnIndexOrThrow("album_id")), c.getString(c.getColumnIndexOrThrow("track_id")),
                        c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("artist")),
                        c.getString(c.getColumnIndexOrThrow("album")), c.getLong(c.getColumnIndexOrThrow("duration")),
                        c.getString(c.getColumnIndexOrThrow("bpm")), path));
                continue;
            }
            if (!subFolders.containsKey(rest[0])) {
                subFolders.put(rest[0], new HashSet<String>());
                files.put(rest[0], 0);
            }
            if (rest.length == 2)
                files.put(rest[0], files.get(rest[0]) + 1);
            else
                subFolders.get(rest[0]).add(rest[1]);
        }
        // Inserting at positions 0, 1, 2 puts the sorted folders ahead of the tracks. Each shows
        // its count of direct sub-folders and direct tracks.
        int position = 0;
        for (String name : subFolders.keySet())
            adapter.insert(new FileDesc(mFolder + name + "/", name, subFolders.get(name).size(), files.get(name)), position++);
        // The subtitle shows the full path of the folder listed.
        setTitlesFromFragment(SECTIONS[FOLDERS], mFolder, null);
    }

    /** In the SoundCloud section, a search of its tracks, highlighted in the results. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SearchView search = new SearchView(this);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The query is appended as a "?q=" path, which showRemoteFolder recognizes to
                // highlight the search term.
                showRemoteFolder(RemoteMediaServices.SOUNDCLOUD_ROOT + "explore?q=" + query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        menu.add("Search").setActionView(search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Item 0 is the search item onCreateOptionsMenu adds, the only item in the menu.
        menu.getItem(0).setVisible(mSection == SOUNDCLOUD);
        return true;
    }

    /** Lists a SoundCloud folder (null: the root folders), fetched off the main thread. */
    private void showRemoteFolder(final String folder) {
        // Set before the fetch starts, so a later call supersedes this one.
        mRemoteFolder = folder;
        if (mAdapter instanceof RemoteMediaAdapter)
            ((RemoteMediaAdapter) mAdapter).setSearchQuery(folder != null && folder.contains("?q=") ? folder.substring(folder.indexOf("?q=") + 3) : null);
        mDrilled = folder != null;
        // The subtitle shows the path relative to the SoundCloud root.
        setTitlesFromFragment(SECTIONS[SOUNDCLOUD], folder == null ? null : folder.substring(RemoteMediaServices.SOUNDCLOUD_ROOT.length()), null);
        new AsyncTask<Void, Void, List<RemoteMediaDesc>>() {
            @Override
            protected List<RemoteMediaDesc> doInBackground(Void... params) {
                try {
                    return CrossDJApplication.remoteMediaServices.browse(folder);
                } catch (Exception e) {
                    // Any failure becomes null, which onPostExecute reports as a toast.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<RemoteMediaDesc> entries) {
                // The result is dropped if the section changed or a newer folder was requested
                // meanwhile; the identity check succeeds only for the String last stored.
                if (!(mAdapter instanceof RemoteMediaAdapter) || folder != mRemoteFolder)
                    return;
                ((RemoteMediaAdapter) mAdapter).clear();
                if (entries == null)
                    Toast.makeText(CollectionActivity.this, "Cannot reach SoundCloud: sign in from My Mixes, Share", Toast.LENGTH_LONG).show();
                else
                    ((RemoteMediaAdapter) mAdapter).addAll(entries, false);
                // Also refreshes the list when the fetch failed, so it shows empty.
                mAdapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /** "/a/b/" and "/a/x.mp3" give "/a/"; "/" gives "". */
    private static String parentOf(String path) {
        // Searching from length - 2 skips a trailing '/', so a folder yields its parent rather
        // than itself.
        return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof RemoteMediaDesc) {
            RemoteMediaDesc remote = (RemoteMediaDesc) item;
            // An entry that may hold anything is browsed into; only a leaf is picked as a track.
            if (remote.mightContainSubFolders() || remote.mightContainSubItems()) {
                showRemoteFolder(remote.getFullpath());
                return;
            }
            // The unique id gets '@', ':', '\' and '/' replaced by '-', so the track id holds none
            // of them.
            String trackId = remote.getTrackUniqueID().replace("@", "-").replace(":", "-").replace("\\", "-").replace("/", "-");
            // Long.parseLong throws on a missing or non-numeric duration. TRACK_SOURCE points BPM
            // lookups at the cloud table.
            pickTrack(track(trackId, remote.getProperty("streamUrl"), remote.getName(), remote.getProperty("artist"), null, null,
                    Long.parseLong(remote.getProperty("duration"))).putExtra(TRACK_SOURCE, CrossMediaStore.CollectionCloud.TABLE), -1);
            return;
        }
        if (item instanceof FileDesc) {
            FileDesc file = (FileDesc) item;
            // A directory entry's path ends with '/', keeping mFolder's form.
            if (file.isFileDirectory())
                showFolder(file.getPath());
            else
                pickTrack(track(file.getTrackId(), file.getPath(), file.getAudioTitle(), file.getArtistStr(), file.getAlbumStr(),
                        String.valueOf(file.getCoverId()), file.getDuration()), -1);
            return;
        }
        // Every other section here is cursor-backed, and id is the row's _id.
        Cursor c = (Cursor) item;
        Bundle args = new Bundle();
        switch (mSection) {
            case ALBUMS:
                // The keys album_id, artist and tracks_within_playlist are the ones onCreate
                // checks when restoring a drill-down.
                args.putLong("album_id", id);
                args.putString("title", c.getString(c.getColumnIndexOrThrow("album")));
                showSongs(args);
                break;
            case ARTISTS:
                args.putString("artist", c.getString(c.getColumnIndexOrThrow("artist")));
                args.putString("title", args.getString("artist"));
                showSongs(args);
                break;
            case PLAYLISTS:
                args.putLong("tracks_within_playlist", id);
                args.putString("title", c.getString(c.getColumnIndexOrThrow(Playlists.NAME)));
                showSongs(args);
                break;
            case HISTORY:
                args.putLong("session_id", id);
                // Switching to HISTORY_TRACKS routes the next click to the track case below, and
                // back to the session list.
                mSection = HISTORY_TRACKS;
                mDrilled = true;
                setTitlesFromFragment(SECTIONS[HISTORY], c.getString(c.getColumnIndexOrThrow("name")), null);
                showList(mList, new HistorySongsAdapter(this, null, 0), HISTORY_TRACKS, args);
                break;
            case HISTORY_TRACKS:
                // Column 10 of the HISTORY_TRACKS projection is track_id.
                pickTrack(track(c.getString(10), c.getString(HistorySongsAdapter.TRACK_PATH_COL_INDEX),
                        c.getString(HistorySongsAdapter.TITLE_COL_INDEX), c.getString(HistorySongsAdapter.ARTIST_COL_INDEX), null,
                        c.getString(HistorySongsAdapter.COVER_ART_COL_INDEX), c.getLong(HistorySongsAdapter.DURATION_COL_INDEX))
                        .putExtra(TRACK_SOURCE, c.getString(HistorySongsAdapter.REF_TABLE_COL_INDEX)), -1);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only a fling counts as scrolling. When it ends the adapter is told and the list is
        // redrawn.
        boolean scrolling = scrollState == SCROLL_STATE_FLING;
        if (mAdapter instanceof FileAdapter)
            ((FileAdapter) mAdapter).setScrolling(scrolling);
        else if (mAdapter instanceof ArtistsAdapter)
            ((ArtistsAdapter) mAdapter).setScrolling(scrolling);
        else if (mAdapter instanceof RemoteMediaAdapter)
            ((RemoteMediaAdapter) mAdapter).setScrolling(scrolling);
        if (!scrolling)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 0 to 2 are the cases of onContextItemSelected; Delete has id 2 although it is
        // listed first.
        if (v == mList && mSection == PLAYLISTS) {
            menu.add(MENU_GROUP, 0, 0, "Edit playlist");
            menu.add(MENU_GROUP, 1, 1, "Add songs");
        } else if (v == mList && mSection == HISTORY) {
            menu.add(MENU_GROUP, 2, 0, "Delete");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != MENU_GROUP)
            return false;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row that was long-pressed; info.id is its _id.
        Cursor c = (Cursor) mList.getItemAtPosition(info.position);
        switch (item.getItemId()) {
            case 0:
                editPlaylist(info.id, c.getString(c.getColumnIndexOrThrow(Playlists.NAME)));
                break;
            case 1:
                SongsToAddFragment toAdd = new SongsToAddFragment();
                toAdd.setPlaylistId(info.id);
                toAdd.setPlaylistName(c.getString(c.getColumnIndexOrThrow(Playlists.NAME)));
                // Set so back returns to the playlist list.
                mDrilled = true;
                showFragment(toAdd);
                break;
            case 2:
                // The session's tracks are deleted first, then the session row itself.
                getContentResolver().delete(CrossMediaStore.HistoryTracks.CONTENT_URI, "session_id = ?", new String[]{String.valueOf(info.id)});
                getContentResolver().delete(ContentUris.withAppendedId(CrossMediaStore.HistorySessions.CONTENT_URI, info.id), null, null);
                break;
        }
        return true;
    }

    /** Edits a copy of the playlist, named TEMP_PLAYLIST_NAME, in EditPlaylistActivity. */
    private void editPlaylist(long playlistId, String name) {
        // The copy is a new playlist holding the same audio ids and play orders. The original id
        // goes along with it, so EditPlaylistActivity has both.
        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, TEMP_PLAYLIST_NAME);
        long tempId = ContentUris.parseId(resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values));
        Cursor c = resolver.query(Playlists.Members.getContentUri("external", playlistId),
                new String[]{Playlists.Members.AUDIO_ID, Playlists.Members.PLAY_ORDER}, null, null, Playlists.Members.PLAY_ORDER);
        // The array is sized from the cursor count before the rows are read.
        ContentValues[] members = new ContentValues[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            members[i] = new ContentValues();
            members[i].put(Playlists.Members.AUDIO_ID, c.getLong(0));
            members[i].put(Playlists.Members.PLAY_ORDER, c.getInt(1));
        }
        c.close();
        resolver.bulkInsert(Playlists.Members.getContentUri("external", tempId), members);
        Intent intent = new Intent(this, EditPlaylistActivity.class);
        intent.putExtra("playlistName", name);
        intent.putExtra(EditPlaylistActivity.TEMPORARY_PLAYLIST_ID, tempId);
        intent.putExtra(EditPlaylistActivity.ORIGINAL_PLAYLIST_ID, playlistId);
        startActivityForResult(intent, EDIT_PLAYLIST_REQUEST);
    }

    /** The TRACK_* extras a deck loads. */
    public static Intent track(String id, String path, String title, String artist, String album, String albumId, long durationMs) {
        // Duration must be a long: the automix code reads it with getLongExtra. Each putExtra
        // returns the same Intent, so the chain builds one object.
        return new Intent().putExtra(TRACK_ID, id).putExtra(TRACK_PATH, path).putExtra(TRACK_TITLE, title).putExtra(TRACK_ARTIST, artist)
                .putExtra(TRACK_ALBUM, album).putExtra(TRACK_ALBUM_ID, albumId).putExtra(TRACK_DURATION, durationMs);
    }

    /** The track of the current row of a cursor with the Collection's column names. */
    public static Intent trackFromCursor(Cursor c) {
        // Needs the columns track_id, _data, title, artist, album, album_id and duration; the
        // automix code aliases the playlist's audio id as track_id to meet this.
        return track(c.getString(c.getColumnIndexOrThrow("track_id")), c.getString(c.getColumnIndexOrThrow("_data")),
                c.getString(c.getColumnIndexOrThrow("title")), c.getString(c.getColumnIndexOrThrow("artist")),
                c.getString(c.getColumnIndexOrThrow("album")), c.getString(c.getColumnIndexOrThrow("album_id")),
                c.getLong(c.getColumnIndexOrThrow("duration")));
    }

    /**
     * Returns the track to the deck playerIdx; -1 means the deck the collection was opened for,
     * or a choice between both when it was opened for none. A locked track is refused.
     */
    public void pickTrack(final Intent track, int playerIdx) {
        // A locked track is ignored without any message.
        if (isTrackLocked(track.getStringExtra(TRACK_ID)))
            return;
        if (playerIdx < 0)
            playerIdx = mPlayerIdx;
        // The default 10 falls through to the dialog below.
        if (playerIdx == 0 || playerIdx == 1) {
            Bundle state = new Bundle();
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.collection_fragment);
            // Only a plain SongsFragment's state is saved; a SongsToAddFragment's is not.
            if (f instanceof SongsFragment && !(f instanceof SongsToAddFragment))
                state.putAll(((SongsFragment) f).dataToSave);
            // HISTORY_TRACKS is saved as HISTORY because onCreate hands the section to
            // showSection.
            state.putInt("section", mSection == HISTORY_TRACKS ? HISTORY : mSection);
            track.putExtra("playerIdx", playerIdx);
            track.putExtra("fragmentState", state);
            setResult(RESULT_OK, track);
            finish();
        } else {
            // which is 0 for Deck A and 1 for Deck B, so the recursive call takes the branch
            // above.
            new AlertDialog.Builder(this).setItems(new String[]{"Deck A", "Deck B"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pickTrack(track, which);
                }
            }).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (!mDrilled) {
            super.onBackPressed();
        } else if (mSection == FOLDERS) {
            // One level below the root, this gives the root, and showFolder then clears mDrilled.
            showFolder(parentOf(mFolder));
        } else if (mSection == SOUNDCLOUD) {
            // Drops the last '/' segment; a result shorter than the root means the root folders,
            // shown with null.
            String parent = mRemoteFolder.substring(0, mRemoteFolder.lastIndexOf('/'));
            showRemoteFolder(parent.length() < RemoteMediaServices.SOUNDCLOUD_ROOT.length() ? null : parent);
        } else {
            // Re-showing the section resets it to its top level.
            showSection(mSection == HISTORY_TRACKS ? HISTORY : mSection);
        }
    }
}
