// Stand-in for the Google Drive v2 REST service (www.googleapis.com/drive/v2) that GoogleDriveProvider asks:
// files list (q: '<id>' in parents, mimeType contains/= '<s>', trashed=false; maxResults, pageToken), permissions
// list and insert, and each file's content at its webContentLink. Serves a folder of this machine (system property
// mediacase.drive.folder, default stubs/media) on loopback; ids are Base64url of the relative path, "root" the folder.
package standin;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final Pattern PERMS = Pattern.compile("/drive/v2/files/([^/]+)/permissions");
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Pattern MIME = Pattern.compile("mimeType (contains|=) '([^']*)'");
    private static final Pattern TRASHED = Pattern.compile("trashed ?= ?false");
    private static final Pattern HEIGHT = Pattern.compile("(\\d{3,4})p");
    private static final Map<String, String> MIMES = new HashMap<>();
    static {
        String[] m = {"mkv", "video/x-matroska", "mp4", "video/mp4", "m4v", "video/mp4", "avi", "video/x-msvideo",
                "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg",
                "webm", "video/webm", "ts", "video/mp2t", "flv", "video/x-flv", "txt", "text/plain", "srt", "application/x-subrip"};
        for (int i = 0; i < m.length; i += 2) MIMES.put(m[i], m[i + 1]);
    }
    private static final JsonFactory JSON = new JsonFactory();
    // Permissions per file id; files not yet in the map have only their owner's.
    private static final Map<String, List<Map<String, Object>>> permissions = new HashMap<>();
    private static HttpServer server;
    private static String rootUrl;

    public static synchronized String start() {
        if (server != null) return rootUrl;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", DriveServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "DriveServer"); t.setDaemon(true); return t; }));
            // Started from a daemon thread, so that the server's dispatcher thread is a daemon too.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("mediacase.drive.rooturl", rootUrl);
        return rootUrl;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty bearer token counts as logged in; the real service checks the token
            // itself.
            boolean authorized = auth != null && auth.startsWith("Bearer ") && auth.length() > 7;
            if (path.equals("/uc")) {
                File f = file(query.get("id"));
                if (f == null || !f.isFile()) { error(ex, 404, "notFound", "File not found: " + query.get("id")); return; }
                if (!authorized && !isShared(query.get("id"))) { error(ex, 403, "forbidden", "The file is not shared"); return; }
                ex.getResponseHeaders().set("Content-Type", mimeType(f));
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
                return;
            }
            if (!path.startsWith("/drive/v2/")) { error(ex, 404, "notFound", "Not Found"); return; }
            if (!authorized) { error(ex, 401, "required", "Login Required"); return; }
            Matcher pm = PERMS.matcher(path);
            if (path.equals("/drive/v2/files") && method.equals("GET")) {
                listFiles(ex, query);
            } else if (pm.matches()) {
                String id = pm.group(1);
                if (file(id) == null) { error(ex, 404, "notFound", "File not found: " + id); return; }
                if (method.equals("GET")) {
                    Map<String, Object> list = new LinkedHashMap<>();
                    list.put("kind", "drive#permissionList");
                    list.put("items", permissionsOf(id));
                    send(ex, 200, list);
                } else if (method.equals("POST")) {
                    insertPermission(ex, id);
                } else error(ex, 405, "methodNotAllowed", "Method not allowed");
            } else error(ex, 404, "notFound", "Not Found");
        } catch (RuntimeException e) {
            error(ex, 500, "backendError", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void listFiles(HttpExchange ex, Map<String, String> query) throws IOException {
        String q = query.getOrDefault("q", "");
        String parent = null, mimeOp = null, mime = null;
        for (String term : q.isEmpty() ? new String[0] : q.split(" and ")) {
            term = term.trim();
            Matcher m;
            if ((m = PARENT.matcher(term)).matches()) parent = m.group(1);
            else if ((m = MIME.matcher(term)).matches()) { mimeOp = m.group(1); mime = m.group(2); }
            else if (!TRASHED.matcher(term).matches()) { error(ex, 400, "invalid", "Invalid query: " + term); return; }
        }
        List<File> found = new ArrayList<>();
        if (parent != null) {
            File dir = file(parent);
            if (dir != null && dir.isDirectory()) found.addAll(children(dir));
        } else {
            collect(base(), found);
        }
        List<Map<String, Object>> items = new ArrayList<>();
        for (File f : found) {
            String type = mimeType(f);
            if (mime == null || (mimeOp.equals("=") ? type.equals(mime) : type.contains(mime))) items.add(toJson(f));
        }
        int max, from;
        try {
            max = Math.max(1, Math.min(1000, Integer.parseInt(query.getOrDefault("maxResults", "100"))));
            from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        } catch (NumberFormatException e) {
            error(ex, 400, "invalid", "Invalid value"); return;
        }
        if (from < 0 || from > items.size()) { error(ex, 400, "invalid", "Invalid pageToken"); return; }
        int to = Math.min(items.size(), from + max);
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("kind", "drive#fileList");
        list.put("items", items.subList(from, to));
        // Page tokens here are plain offsets into the filtered list, unlike the opaque tokens of
        // the real service: with 100 matches and maxResults 40, the pages are 0 to 40 with token
        // "40", then 40 to 80 with token "80", then 80 to 100 with no token.
        if (to < items.size()) list.put("nextPageToken", String.valueOf(to));
        send(ex, 200, list);
    }

    private static void insertPermission(HttpExchange ex, String fileId) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        Map<String, Object> body = new LinkedHashMap<>();
        try (JsonParser p = JSON.createParser(in)) {
            if (p.nextToken() != JsonToken.START_OBJECT) { error(ex, 400, "parseError", "Parse Error"); return; }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                JsonToken t = p.nextToken();
                if (t == JsonToken.START_OBJECT || t == JsonToken.START_ARRAY) p.skipChildren();
                else body.put(name, t.isBoolean() ? (Object) p.getBooleanValue() : p.getText());
            }
        }
        Object type = body.get("type"), role = body.get("role");
        if (type == null || role == null) { error(ex, 400, "required", "Permission type and role are required"); return; }
        if (!body.containsKey("id")) body.put("id", "anyone".equals(type) ? (Boolean.TRUE.equals(body.get("withLink")) ? "anyoneWithLink" : "anyone") : String.valueOf(body.get("value")));
        Map<String, Object> perm = new LinkedHashMap<>();
        perm.put("kind", "drive#permission");
        perm.putAll(body);
        synchronized (permissions) {
            List<Map<String, Object>> list = permissionsOf(fileId);
            // Inserting a permission whose id is already present replaces the earlier entry
            // instead of adding a second one.
            list.removeIf(p -> p.get("id").equals(perm.get("id")));
            list.add(perm);
        }
        send(ex, 200, perm);
    }

    private static List<Map<String, Object>> permissionsOf(String fileId) {
        synchronized (permissions) {
            return permissions.computeIfAbsent(fileId, k -> {
                Map<String, Object> owner = new LinkedHashMap<>();
                owner.put("kind", "drive#permission");
                owner.put("id", "owner");
                owner.put("type", "user");
                owner.put("role", "owner");
                return new ArrayList<>(List.of(owner));
            });
        }
    }

    private static boolean isShared(String fileId) {
        synchronized (permissions) {
            return permissionsOf(fileId).stream().anyMatch(p -> "anyone".equals(p.get("type")));
        }
    }

    private static Map<String, Object> toJson(File f) {
        String id = id(f), type = mimeType(f);
        File parent = f.getParentFile();
        Map<String, Object> parentRef = new LinkedHashMap<>();
        parentRef.put("kind", "drive#parentReference");
        parentRef.put("id", id(parent));
        parentRef.put("isRoot", id(parent).equals("root"));
        Map<String, Object> labels = new LinkedHashMap<>();
        labels.put("trashed", false);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#file");
        m.put("id", id);
        m.put("title", f.getName());
        m.put("mimeType", type);
        m.put("parents", List.of(parentRef));
        m.put("labels", labels);
        m.put("modifiedDate", Instant.ofEpochMilli(f.lastModified()).toString());
        if (f.isFile()) {
            String name = f.getName();
            m.put("originalFilename", name);
            if (name.lastIndexOf('.') > 0) m.put("fileExtension", name.substring(name.lastIndexOf('.') + 1));
            m.put("fileSize", String.valueOf(f.length()));
            // The link points at this loopback server's /uc handler rather than at Google's
            // download host.
            m.put("webContentLink", rootUrl + "uc?id=" + id + "&export=download");
            if (type.startsWith("video/")) {
                // The sample files hold no real video: 100 s, size from a "1080p"-style tag of the name.
                Map<String, Object> video = new LinkedHashMap<>();
                video.put("durationMillis", "100000");
                Matcher h = HEIGHT.matcher(name);
                // For example, "clip.720p.mp4" reports 1280 by 720, and a name without such a tag
                // gives no width or height, while the real service reads both from the video
                // itself.
                if (h.find()) { int height = Integer.parseInt(h.group(1)); video.put("width", height * 16 / 9); video.put("height", height); }
                m.put("videoMediaMetadata", video);
            }
        }
        return m;
    }

    private static File base() {
        return new File(System.getProperty("mediacase.drive.folder", "stubs/media")).toPath().toAbsolutePath().normalize().toFile();
    }

    private static String id(File f) {
        String rel = base().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "root" : Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    // The file of an id, or null when the id names nothing inside the served folder.
    private static File file(String id) {
        if (id == null) return null;
        if (id.equals("root")) return base();
        try {
            String rel = new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
            File f = new File(base(), rel);
            return f.toPath().normalize().startsWith(base().toPath()) && f.exists() ? f : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static List<File> children(File dir) {
        File[] list = dir.listFiles(f -> !f.getName().startsWith("."));
        if (list == null) return new ArrayList<>();
        Arrays.sort(list, Comparator.comparing(File::getName));
        return Arrays.asList(list);
    }

    private static void collect(File dir, List<File> out) {
        for (File f : children(dir)) {
            out.add(f);
            if (f.isDirectory()) collect(f, out);
        }
    }

    private static String mimeType(File f) {
        if (f.isDirectory()) return FOLDER_MIME;
        String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = MIMES.get(ext);
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("domain", "global");
        detail.put("reason", reason);
        detail.put("message", message);
        Map<String, Object> err = new LinkedHashMap<>();
        err.put("errors", List.of(detail));
        err.put("code", code);
        err.put("message", message);
        if (code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\"");
        send(ex, code, Map.of("error", err));
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = JSON.createGenerator(out)) { write(g, body); }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, out.size());
        try (OutputStream os = ex.getResponseBody()) { out.writeTo(os); }
    }

    private static void write(JsonGenerator g, Object o) throws IOException {
        if (o instanceof Map) {
            g.writeStartObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) { g.writeFieldName(e.getKey().toString()); write(g, e.getValue()); }
            g.writeEndObject();
        } else if (o instanceof List) {
            g.writeStartArray();
            for (Object item : (List<?>) o) write(g, item);
            g.writeEndArray();
        } else if (o instanceof Boolean) g.writeBoolean((Boolean) o);
        else if (o instanceof Integer) g.writeNumber((Integer) o);
        else if (o == null) g.writeNull();
        else g.writeString(o.toString());
    }
}
