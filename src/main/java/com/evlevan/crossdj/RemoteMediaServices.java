/*
 * Builds the SoundCloud and Mixcloud sign-in URLs, API clients, uploads and SoundCloud listings
 * from the app's default shared preferences. The enum holds each service's hosts, paths and upload
 * form fields, and url() picks the host for a request. getApiWrapper adapts the SoundCloud client
 * to either service. upload and browse each build a Request, run it through a newly built wrapper
 * and pass the response through checked. Tokens and base URLs are read from preferences on every
 * call, so a token that AuthTask stores is used by the next request without rebuilding anything.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.evlevan.crossdj.objects.RemoteMediaDesc;
import com.evlevan.crossdj.utils.AuthTask;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.Endpoints;
import com.soundcloud.api.Http;
import com.soundcloud.api.Request;
import com.soundcloud.api.Token;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The services mixes are shared to (SoundCloud, Mixcloud) and SoundCloud is browsed from, all
 * reached through the SoundCloud client. The setting "soundcloud_base_url" or "mixcloud_base_url",
 * when set, points every endpoint of that service at one host; by default the real hosts are used.
 */
public class RemoteMediaServices {

    /** The sign-in page sends the browser back here with ?code=, to ShareActivity. */
    public static final String REDIRECT_URI = "crossdjvirtual://oauth";
    /**
     * Prefix of every browse path; browse strips it to find the folder, and every entry path it
     * returns starts with it.
     */
    public static final String SOUNDCLOUD_ROOT = "remote-track://SoundCloud/";
    /**
     * FOLDERS and ENDPOINTS are parallel: the folder at index i lists endpoint i, e.g. "sets"
     * (index 3) reads MY_PLAYLISTS. Reordering one without the other changes what each folder
     * shows.
     */
    private static final String[] FOLDERS = {"explore", "tracks", "streams", "sets", "favorites"};
    private static final String[] ENDPOINTS = {Endpoints.TRACKS, Endpoints.MY_TRACKS, Endpoints.MY_ACTIVITIES,
            Endpoints.MY_PLAYLISTS, Endpoints.MY_FAVORITES};

    public enum RemoteServices {
        /**
         * Each constant needs four upload fields (title, comment, audio, cover), since upload
         * reads indexes 0 to 3. The "%s" in the upload path takes the URL-encoded token.
         */
        SOUNDCLOUD("SoundCloud", "https://api.soundcloud.com", "https://soundcloud.com", Endpoints.CONNECT,
                "/tracks?oauth_token=%s", "track[title]", "track[description]", "track[asset_data]", "track[artwork_data]"),
        MIXCLOUD("Mixcloud", "https://api.mixcloud.com", "https://www.mixcloud.com", "/oauth/authorize",
                "/upload/?access_token=%s", "name", "description", "mp3", "picture");

        private final String mName, mApiUrl, mWebUrl, mAuthorizePath, mUploadPath;
        /** Title, comment, audio file and cover fields of the upload form. */
        private final String[] mUploadFields;

        RemoteServices(String name, String apiUrl, String webUrl, String authorizePath, String uploadPath, String... uploadFields) {
            mName = name;
            mApiUrl = apiUrl;
            mWebUrl = webUrl;
            mAuthorizePath = authorizePath;
            mUploadPath = uploadPath;
            mUploadFields = uploadFields;
        }
    }

    /**
     * Read on every call, never cached, so changed base URLs and tokens take effect at once.
     */
    private final SharedPreferences mPreferences;

    public RemoteMediaServices(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getServiceName(RemoteServices service) {
        return service.mName;
    }

    private String url(RemoteServices service, boolean web) {
        // The key is the constant's name lowercased, e.g. "mixcloud_base_url"; Locale.ENGLISH
        // keeps the "I" from lowercasing to a dotless letter under a Turkish locale. An override
        // serves as both the web and the API host.
        String base = mPreferences.getString(service.name().toLowerCase(Locale.ENGLISH) + "_base_url", null);
        return base != null ? base : web ? service.mWebUrl : service.mApiUrl;
    }

    /** The token AuthTask stored for the service, null when not signed in. */
    public String getToken(RemoteServices service) {
        return mPreferences.getString(service == RemoteServices.SOUNDCLOUD ? AuthTask.AUTH_SOUNDCLOUD_KEY : AuthTask.AUTH_MIXCLOUD_KEY, null);
    }

    /** The browser page where the user signs in and allows the app. */
    public Uri getAuthorizationUri(RemoteServices service) {
        // The Uri builder encodes each query value, so the redirect URI's ":" and "/" are escaped.
        return Uri.parse(url(service, true) + service.mAuthorizePath).buildUpon()
                .appendQueryParameter("client_id", AuthTask.client_id)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code").build();
    }

    /**
     * The client AuthTask signs in with. Relative requests go to the service's API host; Mixcloud
     * trades an authorization code at its own endpoint.
     */
    public ApiWrapper getApiWrapper(final RemoteServices service) {
        // Both hosts are fixed when the wrapper is built; a base URL changed later reaches only
        // wrappers built after it.
        final URI api = URI.create(url(service, false));
        final String web = url(service, true);
        return new ApiWrapper(AuthTask.client_id, AuthTask.client_secret, URI.create(REDIRECT_URI), null) {
            @Override
            public HttpResponse safeExecute(HttpHost target, HttpUriRequest request) throws IOException {
                // Requests built from endpoint paths, and the upload post whose URI is
                // "/tracks?..." or "/upload/?...", are relative and go to the API host. An
                // absolute URI, such as Mixcloud's token URL, keeps its own host.
                if (!request.getURI().isAbsolute())
                    target = new HttpHost(api.getHost(), api.getPort(), api.getScheme());
                return super.safeExecute(target, request);
            }

            @Override
            public Token authorizationCode(String code, String... scopes) throws IOException {
                // SoundCloud trades the code with the library's own token request.
                if (service == RemoteServices.SOUNDCLOUD)
                    return super.authorizationCode(code, scopes);
                // Mixcloud trades the code with a GET on its web host that carries all four values
                // as query parameters. The JSON body becomes the Token only when checked lets the
                // response through.
                Request request = Request.to(web + "/oauth/access_token").with("client_id", AuthTask.client_id,
                        "redirect_uri", REDIRECT_URI, "client_secret", AuthTask.client_secret, "code", code);
                return new Token(Http.getJSON(checked(safeExecute(null, request.buildRequest(HttpGet.class)))));
            }
        };
    }

    private static HttpResponse checked(HttpResponse response) throws IOException {
        // Any status of 300 or more, redirects included, becomes an IOException carrying the
        // status line, e.g. "HTTP/1.1 401 Unauthorized".
        if (response.getStatusLine().getStatusCode() >= 300)
            throw new IOException(response.getStatusLine().toString());
        return response;
    }

    /**
     * Posts the mix file, title, comment and cover (when it exists) as a form; the stored token
     * goes in the URL, where the library's requests would move it into the form.
     */
    public void upload(RemoteServices service, String mixPath, String title, String comment, String coverPath,
                       Request.TransferProgressListener listener) throws IOException {
        String[] fields = service.mUploadFields;
        // The form is built on the path alone, split at "?", e.g. "/upload/" for Mixcloud; its URI
        // is replaced below.
        Request request = Request.to(service.mUploadPath.split("\\?")[0]).add(fields[0], title).add(fields[1], comment)
                .withFile(fields[2], new File(mixPath)).setProgressListener(listener);
        // A missing or absent cover just leaves the field out of the form.
        if (coverPath != null && new File(coverPath).exists())
            request.withFile(fields[3], new File(coverPath));
        HttpPost post = request.buildRequest(HttpPost.class);
        // For Mixcloud the URI becomes "/upload/?access_token=" plus the encoded token. It stays
        // relative, so the wrapper's safeExecute sends it to the API host.
        post.setURI(URI.create(String.format(service.mUploadPath, URLEncoder.encode(getToken(service), "UTF-8"))));
        // Only the status is checked; the body is not read. Failure surfaces as an IOException to
        // the caller.
        checked(getApiWrapper(service).execute(post));
    }

    /**
     * The SoundCloud root folders for a null path, else the entries of a folder: the sets as
     * folders, or tracks. "explore?q=text" searches the tracks.
     */
    public List<RemoteMediaDesc> browse(String fullpath) throws IOException, JSONException {
        List<RemoteMediaDesc> entries = new ArrayList<>();
        if (fullpath == null) {
            for (String folder : FOLDERS)
                entries.add(new RemoteMediaDesc(folder.substring(0, 1).toUpperCase(Locale.ENGLISH) + folder.substring(1),
                        SOUNDCLOUD_ROOT + folder, null, folder.equals("sets"), !folder.equals("sets")));
            return entries;
        }
        // The folder is the text after the root and before any search, e.g. ".../explore?q=house"
        // gives "explore" and ".../sets/123" gives "sets/123".
        String folder = fullpath.substring(SOUNDCLOUD_ROOT.length()).split("\\?q=")[0];
        // "sets/123" lists playlist 123's tracks, and a non-numeric id throws
        // NumberFormatException. Any other folder must be one of FOLDERS, otherwise indexOf gives
        // -1 and the array lookup throws.
        String endpoint = folder.startsWith("sets/") ? String.format(Locale.ENGLISH, Endpoints.PLAYLIST_TRACKS, Long.parseLong(folder.substring(5)))
                : ENDPOINTS[Arrays.asList(FOLDERS).indexOf(folder)];
        Request request = Request.to(endpoint).with("oauth_token", getToken(RemoteServices.SOUNDCLOUD));
        // Everything after "?q=" is the search text, e.g. "house".
        if (fullpath.contains("?q="))
            request.add("q", fullpath.substring(fullpath.indexOf("?q=") + 3));
        Object json = new JSONTokener(Http.getString(checked(getApiWrapper(RemoteServices.SOUNDCLOUD).get(request)))).nextValue();
        // Some endpoints answer with a bare array and others with an object holding the items
        // under "collection". An object without that key throws JSONException.
        JSONArray items = json instanceof JSONArray ? (JSONArray) json : ((JSONObject) json).getJSONArray("collection");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Activity items wrap their track or playlist in "origin"; other items are used as
            // they are.
            item = item.optJSONObject("origin") != null ? item.getJSONObject("origin") : item;
            String path = fullpath + "/" + item.getLong("id");
            // Under the sets root each playlist is listed as a folder, and its path "sets/<id>"
            // leads to the playlist branch above.
            if (folder.equals("sets")) {
                entries.add(new RemoteMediaDesc(item.getString("title"), path, null, false, true));
                continue;
            }
            RemoteMediaDesc track = new RemoteMediaDesc(item.getString("title"), path, "soundcloud:tracks:" + item.getLong("id"), false, false);
            track.setProperty("artist", item.getJSONObject("user").optString("username"));
            track.setProperty("duration", item.optString("duration", null));
            // The isNull checks turn JSON null into Java null; optString alone would give the text
            // "null".
            track.setProperty("bpm", item.isNull("bpm") ? null : item.optString("bpm"));
            track.setProperty("artworkUrl", item.isNull("artwork_url") ? null : item.optString("artwork_url"));
            // The stream URL carries the token so that it can be fetched directly.
            track.setProperty("streamUrl", item.optString("stream_url") + "?oauth_token=" + getToken(RemoteServices.SOUNDCLOUD));
            entries.add(track);
        }
        return entries;
    }
}
