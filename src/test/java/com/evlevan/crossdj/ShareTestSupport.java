package com.evlevan.crossdj;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.RemoteMediaServices.RemoteServices;
import com.evlevan.crossdj.utils.AuthTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Shared steps of the My Mixes, edit and share tests: mixes, their rows, signing in. */
final class ShareTestSupport {

    static final int COVER = android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Borderless;
    static final int TITLE = android.support.v7.appcompat.R.style.Base_Widget_AppCompat_Button_Small;
    static final int PLAY = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_MinWidth;

    private ShareTestSupport() {
    }

    /** The device's gallery app, answering the picked image's path. */
    public static class MediaApps extends ContentProvider {
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[]{"/sdcard/Pictures" + uri.getPath() + ".jpg"});
            return c;
        }
    }

    static File file(String title) {
        return new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(), title + ".wav");
    }

    /** A finished recording, as the recorder leaves it: its file and its My Mixes row. */
    static void addMix(String title, String comment) throws IOException {
        file(title).getParentFile().mkdirs();
        Files.write(file(title).toPath(), new byte[40000]);
        ContentValues mix = new ContentValues();
        mix.put("title", title);
        mix.put("_data", file(title).getPath());
        mix.put("comments", comment);
        mix.put("duration", 95000);
        MediaTracks.resolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
    }

    /** My Mixes, opened on a new mix, with the given button of its row clicked. */
    static MyMixesActivity openFromRow(String title, int button) throws IOException {
        addMix(title, "Live set");
        MyMixesActivity myMixes = Robolectric.setupActivity(MyMixesActivity.class);
        row(myMixes, 0).findViewById(button).performClick();
        return myMixes;
    }

    /** The list's row i, laid out as on screen. */
    static View row(MyMixesActivity activity, int i) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 640, 360);
        return list.getChildAt(i);
    }

    /** Plays the browser: signs in on the service's page and returns where it redirects to. */
    static String browserSignIn(Uri page) throws IOException {
        Uri signedIn = page.buildUpon().appendQueryParameter("username", "dj").appendQueryParameter("password", "secret").build();
        HttpURLConnection connection = (HttpURLConnection) new URL(signedIn.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /** The stand-in started with the account dj (password secret), signed in to SoundCloud if asked. */
    static void startServices(boolean signedIn) throws IOException {
        RemoteApiStandIn.start(RuntimeEnvironment.getApplication());
        RemoteApiStandIn.addAccount("dj", "secret");
        if (signedIn)
            AuthTask.saveTokenSetting(RemoteServices.SOUNDCLOUD, CrossDJApplication.remoteMediaServices.getApiWrapper(RemoteServices.SOUNDCLOUD)
                    .login("dj", "secret").access, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }
}
