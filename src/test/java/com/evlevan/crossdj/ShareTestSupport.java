package com.evlevan.crossdj;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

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
    static final int SHARE = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog;
    static final int EDIT = android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert;

    private ShareTestSupport() {
    }

    /** A finished recording, as the recorder leaves it: its file and its My Mixes row. */
    static long addMix(String title, String comment, String cover) throws IOException {
        File file = new File(CrossDJApplication.cross.getRecorder().getRecordDirectory(), title + ".wav");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[40000]);
        ContentValues mix = new ContentValues();
        mix.put("title", title);
        mix.put("_data", file.getPath());
        mix.put("comments", comment);
        mix.put("cover_art", cover);
        mix.put("duration", 95000);
        return ContentUris.parseId(MediaTracks.resolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix));
    }

    static MyMixesActivity myMixes() {
        return Robolectric.setupActivity(MyMixesActivity.class);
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
    static String browserSignIn(Uri page, String user, String password) throws IOException {
        Uri signedIn = page.buildUpon().appendQueryParameter("username", user).appendQueryParameter("password", password).build();
        HttpURLConnection connection = (HttpURLConnection) new URL(signedIn.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return connection.getHeaderField("Location");
    }

    /** A new account of the stand-in, signed in to SoundCloud as AuthTask leaves it. */
    static void signInToSoundCloud(String user) throws IOException {
        RemoteApiStandIn.addAccount(user, "secret");
        String token = CrossDJApplication.remoteMediaServices.getApiWrapper(RemoteMediaServices.RemoteServices.SOUNDCLOUD)
                .login(user, "secret", "non-expiring").access;
        AuthTask.saveTokenSetting(RemoteMediaServices.RemoteServices.SOUNDCLOUD, token,
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }
}
