/*
 * Stand-in for the forum server that ForumSessionStore talks to: a small HTTP server on this
 * machine answering in key=value lines, its forum flags and accounts from a data file.
 * GET /forum: the flags. POST /login (userName, password): a session, its id in the answer and
 * the cookie sid, or 403. GET /user: the session's user, or 401. POST /logout: ends the session,
 * or 401. GET /avatar/NAME: the account's image. A session is named by cookie and X-Session-Id.
 * Run alone: java -cp target/classes forumserver.ForumServer PORT [DATA_FILE]
 */
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ForumServer {
    public static final File DATA_FILE = new File("stubs/forumserver/forum.properties");

    /** The data file's forum flags and accounts, as the server answers from them. */
    public final Properties data = new Properties();
    /** Open sessions: session id to user name. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final File directory;
    private final HttpServer http;

    /** Binds the port (0 for any free one) on this machine; requests wait until start(). */
    public ForumServer(int port, File dataFile) throws IOException {
        try (InputStream in = new FileInputStream(dataFile)) {
            data.load(in);
        }
        directory = dataFile.getAbsoluteFile().getParentFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/forum", exchange -> answer(exchange, 200, section("forum.")));
        http.createContext("/login", this::login);
        http.createContext("/user", this::user);
        http.createContext("/logout", exchange -> answer(exchange, sessions.remove(sessionId(exchange)) != null ? 200 : 401, ""));
        http.createContext("/avatar/", this::avatar);
    }

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(Integer.parseInt(args[0]), args.length > 1 ? new File(args[1]) : DATA_FILE);
        server.start();
        System.out.println("forum server at " + server.url());
    }

    public String url() {
        InetSocketAddress address = http.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String userName = form.get("userName");
        String password = data.getProperty("password." + userName);
        if (password == null || !password.equals(form.get("password"))) {
            answer(exchange, 403, "");
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, userName);
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + id + "; Path=/; HttpOnly");
        answer(exchange, 200, "sessionId=" + id + "\n");
    }

    private void user(HttpExchange exchange) throws IOException {
        String userName = sessions.get(sessionId(exchange));
        if (userName == null) {
            answer(exchange, 401, "");
            return;
        }
        answer(exchange, 200, "userName=" + userName + "\n" + section("user." + userName + ".")
                + "avatarUrl=" + url() + "/avatar/" + userName + "\n");
    }

    private void avatar(HttpExchange exchange) throws IOException {
        String userName = exchange.getRequestURI().getPath().substring("/avatar/".length());
        String file = data.getProperty("avatar." + userName);
        if (file == null) {
            answer(exchange, 404, "");
            return;
        }
        byte[] image = Files.readAllBytes(new File(directory, file).toPath());
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    /** The session that both the cookie sid and X-Session-Id name, or "". */
    private static String sessionId(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("X-Session-Id");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        return id != null && cookie != null && cookie.contains("sid=" + id) ? id : "";
    }

    /** The data's keys under prefix, without it, as key=value lines. */
    private String section(String prefix) {
        StringBuilder lines = new StringBuilder();
        for (String key : data.stringPropertyNames())
            if (key.startsWith(prefix))
                lines.append(key.substring(prefix.length())).append('=').append(data.getProperty(key)).append('\n');
        return lines.toString();
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
