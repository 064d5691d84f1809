/*
 * Each request goes through the synchronized handle. It merges the query and form parameters, then
 * picks the service from the path: Mixcloud for /upload/ and /oauth/ paths, SoundCloud otherwise.
 * It then serves an artwork, a sign-in redirect, a token, an upload or a list. Tokens and codes
 * are random ids mapped to their user in sGrants, and a JSONException or RuntimeException thrown
 * while handling comes back as status 400.
 */
package com.evlevan.crossdj;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the SoundCloud and Mixcloud web APIs: a local HTTP server (the JDK's HttpServer)
 * on a free localhost port, answering what the app sends: the sign-in page (as submitted, with
 * username and password), the token (password and authorization-code grants), SoundCloud's lists
 * and artworks, and both services' uploads. Accounts, tracks, sets and favorites live in memory.
 * start(context) empties them and points both services' base-URL settings at the server;
 * addAccount, addTrack, addSet and addFavorite fill them.
 */
public final class RemoteApiStandIn {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static HttpServer sServer;
    private static String sBaseUrl;
    private static final Map<String, String> sPasswords = new HashMap<>();
    /** User of each token and pending authorization code; both start with their service's name. */
    private static final Map<String, String> sGrants = new HashMap<>();
    /** Every track of both services, uploaded or added; its id is its position + 1. */
    public static final List<JSONObject> TRACKS = new ArrayList<>();
    private static final List<JSONObject> sSets = new ArrayList<>();
    private static final Map<String, byte[]> sArtworks = new HashMap<>();

    private RemoteApiStandIn() {
    }

    public static synchronized String start(Context context) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    try {
                        RemoteApiStandIn.handle(exchange);
                    } catch (JSONException | RuntimeException e) {
                        send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
            });
            sServer.start();
            // The server speaks plain HTTP on the loopback address, unlike the real services,
            // which are reached over HTTPS.
            sBaseUrl = "http://" + sServer.getAddress().getAddress().getHostAddress() + ":" + sServer.getAddress().getPort();
        }
        sPasswords.clear();
        sGrants.clear();
        TRACKS.clear();
        sSets.clear();
        sArtworks.clear();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("soundcloud_base_url", sBaseUrl)
                .putString("mixcloud_base_url", sBaseUrl).commit();
        return sBaseUrl;
    }

    public static synchronized void addAccount(String user, String password) {
        sPasswords.put(user, password);
    }

    /** A SoundCloud track of the user, with an artwork when one is given; returns the track. */
    public static synchronized JSONObject addTrack(String user, String title, long durationMs, Integer bpm, byte[] artwork) throws JSONException {
        return track("SoundCloud", user, title, "", 0, artwork).put("duration", durationMs).put("bpm", bpm);
    }

    public static synchronized void addSet(String user, String title, JSONObject... tracks) throws JSONException {
        sSets.add(new JSONObject().put("id", sSets.size() + 1).put("title", title).put("user", user)
                .put("tracks", new JSONArray(Arrays.asList(tracks))));
    }

    public static synchronized void addFavorite(String user, JSONObject track) throws JSONException {
        track.getJSONArray("favoriters").put(user);
    }

    private static JSONObject track(String service, String user, String title, String description, int size, byte[] artwork) throws JSONException {
        int id = TRACKS.size() + 1;
        JSONObject track = new JSONObject().put("id", id).put("service", service).put("title", title)
                .put("description", description).put("size", size).put("duration", 0).put("user", new JSONObject().put("username", user))
                .put("favoriters", new JSONArray()).put("stream_url", sBaseUrl + "/tracks/" + id + "/stream");
        if (artwork != null) {
            sArtworks.put("/artworks/" + id, artwork);
            track.put("artwork_url", sBaseUrl + "/artworks/" + id);
        }
        TRACKS.add(track);
        return track;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] body = read(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded"))
            params.putAll(params(new String(body, StandardCharsets.UTF_8)));
        boolean post = exchange.getRequestMethod().equals("POST");
        String service = path.equals("/upload/") || path.startsWith("/oauth/") ? "Mixcloud" : "SoundCloud";
        boolean signedIn = params.get("password") != null && params.get("password").equals(sPasswords.get(params.get("username")));

        if (sArtworks.containsKey(path)) {
            send(exchange, 200, sArtworks.get(path));
        } else if (path.equals("/connect") || path.equals("/oauth/authorize")) {
            if (signedIn)
                exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + grant(service, params.get("username")));
            send(exchange, signedIn ? 302 : 401, signedIn ? new byte[0] : "Wrong e-mail or password".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/oauth2/token") || path.equals("/oauth/access_token")) {
            String code = String.valueOf(params.get("code"));
            String user = "password".equals(params.get("grant_type")) ? signedIn ? params.get("username") : null
                    : code.startsWith(service) ? sGrants.remove(code) : null;
            JSONObject token = user == null ? new JSONObject().put("error", "invalid_grant")
                    : new JSONObject().put("access_token", grant(service, user)).put("scope", "non-expiring");
            send(exchange, user == null ? 401 : 200, token);
        } else {
            String token = params.containsKey("oauth_token") ? params.get("oauth_token") : String.valueOf(params.get("access_token"));
            String user = token.startsWith(service) ? sGrants.get(token) : null;
            if (user == null && (post || !path.equals("/tracks")))
                send(exchange, 401, new JSONObject().put("error", "invalid_token"));
            else if (post)
                upload(exchange, service, user, parts(body, type.replaceAll(".*boundary=([^;]+).*", "$1")));
            else
                list(exchange, path, user, params.containsKey("q") ? params.get("q").toLowerCase() : "");
        }
    }

    private static void upload(HttpExchange exchange, String service, String user, Map<String, byte[]> parts) throws IOException, JSONException {
        boolean soundCloud = service.equals("SoundCloud");
        byte[] audio = parts.get(soundCloud ? "track[asset_data]" : "mp3");
        JSONObject track = track(service, user, text(parts.get(soundCloud ? "track[title]" : "name")),
                text(parts.get(soundCloud ? "track[description]" : "description")), audio.length,
                parts.get(soundCloud ? "track[artwork_data]" : "picture"));
        send(exchange, soundCloud ? 201 : 200, soundCloud ? track
                : new JSONObject().put("result", new JSONObject().put("success", true).put("key", "/" + user + "/" + track.get("id") + "/")));
    }

    /**
     * /tracks (every SoundCloud track, or those whose title holds the query), /me/tracks,
     * /me/favorites, /me/activities/tracks (the others' tracks), /me/playlists and
     * /playlists/{id}/tracks.
     */
    private static void list(HttpExchange exchange, String path, String user, String query) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        Matcher set = Pattern.compile("/playlists/(\\d+)/tracks").matcher(path);
        for (JSONObject playlist : path.equals("/me/playlists") ? sSets : new ArrayList<JSONObject>()) {
            if (playlist.getString("user").equals(user))
                list.put(playlist);
        }
        if (set.matches() && Integer.parseInt(set.group(1)) <= sSets.size())
            list = sSets.get(Integer.parseInt(set.group(1)) - 1).getJSONArray("tracks");
        for (JSONObject track : TRACKS) {
            String owner = track.getJSONObject("user").getString("username");
            if (!track.getString("service").equals("SoundCloud"))
                continue;
            if (path.equals("/tracks") && track.getString("title").toLowerCase().contains(query) || path.equals("/me/tracks") && owner.equals(user)
                    || path.equals("/me/favorites") && track.getJSONArray("favoriters").toString().contains("\"" + user + "\""))
                list.put(track);
            else if (path.equals("/me/activities/tracks") && !owner.equals(user))
                list.put(new JSONObject().put("type", "track").put("origin", track));
        }
        if (!set.matches() && !path.matches("/tracks|/me/(tracks|favorites|playlists|activities/tracks)"))
            send(exchange, 404, new JSONObject().put("error", "not found"));
        else
            send(exchange, 200, path.equals("/me/activities/tracks") ? new JSONObject().put("collection", list) : list);
    }

    private static String grant(String service, String user) {
        String grant = service + "-" + UUID.randomUUID();
        sGrants.put(grant, user);
        return grant;
    }

    private static String text(byte[] part) {
        return part == null ? "" : new String(part, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by field name, bytes kept as sent. */
    private static Map<String, byte[]> parts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (head > 0 && name.find() && name.start() < head)
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, Object json) throws IOException {
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
