/*
 * Talks to the forum server and keeps the ForumSession of each module. login opens one server
 * session, whose id and cookie are held here and sent by open with every later request for any
 * module. loadForum and loadUser fill a module's session from key=value answers, and signOut drops
 * the user and ends the session on the server. Only getSession is synchronized, and the other
 * calls block on the network, so they run off the UI thread.
 */
package com.wellaren.manager;

import com.wellaren.context.Settings;
import com.wellaren.entity.forum.ForumSession;
import com.wellaren.helper.ErrorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * HTTP client of the forum server at the address the settings give. It holds one session per
 * module and the server session (id and cookies) that each request carries. Answers are
 * key=value lines.
 */
public class ForumSessionStore {
    /**
     * These are shared by all modules: once any module logs in, loadUser for another module finds
     * the same user.
     */
    public String sessionId;
    public String cookies;
    private final Settings settings;
    private final Map<Long, ForumSession> sessions = new HashMap<>();

    public ForumSessionStore(Settings settings) {
        this.settings = settings;
    }

    /**
     * The session is created on its first request, so every caller for a module id gets the same
     * object.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    public void loadForum(long moduleId) throws IOException {
        // read throws an IOException when the server answers with an error status, and it reaches
        // the caller before any session is touched.
        Properties answer = read(open("GET", "/forum", null));
        ForumSession.Forum forum = new ForumSession.Forum();
        forum.signUpEnabled = answer.getProperty("signUpEnabled");
        forum.peopleEnabled = answer.getProperty("peopleEnabled");
        forum.searchEnabled = answer.getProperty("searchEnabled");
        forum.restricted = answer.getProperty("restricted");
        getSession(moduleId).forum = forum;
    }

    public boolean isLoggedIn() {
        return sessionId != null;
    }

    /** Opens a server session; returns false when the server refuses the user name or password. */
    public boolean login(String userName, String password) throws IOException {
        HttpURLConnection connection = open("POST", "/login",
                "userName=" + encode(userName) + "&password=" + encode(password));
        // On a refusal, sessionId and cookies keep their earlier values.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return false;
        // Only the name=value pair before the first ';' is kept, so "sid=abc; Path=/" becomes
        // "sid=abc".
        cookies = connection.getHeaderField("Set-Cookie").split(";")[0];
        sessionId = read(connection).getProperty("sessionId");
        return true;
    }

    /** Loads the user of the server session; without one, or when the server ends it, there is no user. */
    public void loadUser(long moduleId) throws IOException {
        ForumSession session = getSession(moduleId);
        // The user is cleared first, so returning early or throwing leaves the module with no
        // user.
        session.user = null;
        if (sessionId == null)
            return;
        HttpURLConnection connection = open("GET", "/user", null);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            return;
        Properties answer = read(connection);
        ForumSession.User user = new ForumSession.User();
        user.userName = answer.getProperty("userName");
        user.userId = answer.getProperty("userId");
        user.avatarUrl = answer.getProperty("avatarUrl");
        user.canMessage = answer.getProperty("canMessage");
        user.canConversation = answer.getProperty("canConversation");
        session.user = user;
    }

    /** Ends the server session; returns whether the server ended it. */
    public boolean signOut(long moduleId) {
        // The user is cleared before the request, so it is gone even when the request fails;
        // sessionId and cookies are left as they are here.
        getSession(moduleId).user = null;
        try {
            return open("POST", "/logout", null).getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return false;
        }
    }

    private HttpURLConnection open(String method, String path, String body) throws IOException {
        // The path is appended to settings.forumUrl as it stands, so an address ending in
        // "/missing" yields "/missing/forum".
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.forumUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (cookies != null)
            connection.setRequestProperty("Cookie", cookies);
        if (sessionId != null)
            connection.setRequestProperty("X-Session-Id", sessionId);
        if (body != null) {
            connection.setDoOutput(true);
            // Writing the body sends the request; a GET with no body goes out only when the caller
            // asks for the response code or stream.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static Properties read(HttpURLConnection connection) throws IOException {
        Properties answer = new Properties();
        try (InputStream in = connection.getInputStream()) {
            // A UTF-8 reader is needed because Properties.load on a raw stream decodes ISO-8859-1.
            answer.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return answer;
    }

    private static String encode(String value) throws IOException {
        // null is sent as an empty value, so login(null, null) posts "userName=&password=".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
