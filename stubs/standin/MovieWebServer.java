// Stand-in for the movie web API (api.themoviedb.org, version 3) that WebProvider asks: search, movie with
// releases and credits, credits, configuration, and the images under the configured base URL. Answers on
// loopback from stubs/standin/catalogue.json; images are solid-colour PNGs made in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Reads the catalogue once, when start() first runs, and then answers only from it; unlike the
 * real API it has no paging and no language handling, and it publishes its loopback base URL in
 * the mediacase.webapi.host system property on every start() call.
 */
public class MovieWebServer {
    private static final String[] SIZES = {"w92", "w154", "w185", "w342", "w500", "w780", "original"};
    private static final Pattern MOVIE = Pattern.compile("/3/movie/(\\d+)(/credits)?");
    private static final Pattern IMAGE = Pattern.compile("/t/p/(w(\\d+)|original)(/[^/]+)");

    private static HttpServer server;
    private static String host;

    private final String apiKey;
    private final Map<String, JSONObject> movies = new HashMap<>();
    private final Map<String, Float> imageAspects = new HashMap<>();

    public static synchronized String start() {
        if (server == null) {
            try {
                MovieWebServer ws = new MovieWebServer(new JSONObject(new String(
                        Files.readAllBytes(Paths.get("stubs/standin/catalogue.json")), StandardCharsets.UTF_8)));
                HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                s.createContext("/", ws::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
                // started from a daemon thread so the dispatcher thread is a daemon too
                Thread t = new Thread(s::start);
                t.setDaemon(true);
                t.start();
                t.join();
                server = s;
                host = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
            } catch (Exception e) {
                throw new IllegalStateException("movie web API stand-in not started", e);
            }
        }
        System.setProperty("mediacase.webapi.host", host);
        return host;
    }

    private MovieWebServer(JSONObject catalogue) throws Exception {
        apiKey = catalogue.getString("api_key");
        JSONArray list = catalogue.getJSONArray("movies");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            movies.put(m.getString("id"), m);
            imageAspects.put(m.getString("poster_path"), 1.5f);
            imageAspects.put(m.getString("backdrop_path"), 0.5625f);
            imageAspects.put(m.getJSONObject("director").getString("profile_path"), 1.5f);
            JSONArray cast = m.getJSONArray("cast");
            for (int j = 0; j < cast.length(); j++) imageAspects.put(cast.getJSONObject(j).getString("profile_path"), 1.5f);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Matcher im = IMAGE.matcher(path);
            if (im.matches()) {
                Float aspect = imageAspects.get(im.group(3));
                if (aspect == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                int w = im.group(2) == null ? 500 : Math.min(Integer.parseInt(im.group(2)), 1000);
                send(ex, 200, "image/png", png(w, Math.max(1, Math.round(w * aspect)), im.group(3).hashCode()));
                return;
            }
            if (!apiKey.equals(q.get("api_key"))) {
                json(ex, 401, new JSONObject().put("status_code", 7).put("success", false)
                        .put("status_message", "Invalid API key: You must be granted a valid key."));
                return;
            }
            Matcher mm = MOVIE.matcher(path);
            if (path.equals("/3/search/movie")) {
                json(ex, 200, search(q.get("query"), q.get("year")));
            } else if (path.equals("/3/configuration")) {
                String base = host + "t/p/";
                // Unlike the real API, secure_base_url is the same plain http loopback URL, and
                // poster, backdrop and profile sizes share one list, so a size offered for one
                // kind of image is offered for all.
                json(ex, 200, new JSONObject().put("images", new JSONObject().put("base_url", base)
                        .put("secure_base_url", base).put("poster_sizes", new JSONArray(SIZES))
                        .put("backdrop_sizes", new JSONArray(SIZES)).put("profile_sizes", new JSONArray(SIZES))));
            } else if (mm.matches() && movies.containsKey(mm.group(1))) {
                JSONObject m = movies.get(mm.group(1));
                if (mm.group(2) != null) {
                    json(ex, 200, credits(m));
                } else {
                    JSONObject d = summary(m).put("runtime", m.getInt("runtime"))
                            .put("genres", m.getJSONArray("genres")).put("vote_average", m.getDouble("vote_average"));
                    String append = q.containsKey("append_to_response") ? q.get("append_to_response") : "";
                    for (String part : append.split(",")) {
                        if (part.equals("credits")) d.put("credits", credits(m));
                        // Only a single US entry is given, built from the catalogue's
                        // certification and date, where the real API lists release data for many
                        // countries.
                        if (part.equals("releases")) d.put("releases", new JSONObject().put("countries", new JSONArray()
                                .put(new JSONObject().put("iso_3166_1", "US").put("certification", m.getString("certification"))
                                        .put("release_date", m.getString("release_date")))));
                    }
                    json(ex, 200, d);
                }
            } else {
                json(ex, 404, new JSONObject().put("status_code", 34).put("success", false)
                        .put("status_message", "The resource you requested could not be found."));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Every word of the query must be a word of the title (case-insensitive); a year must be the release year.
    private JSONObject search(String query, String year) throws Exception {
        JSONArray results = new JSONArray();
        String[] words = words(query == null ? "" : query);
        for (JSONObject m : movies.values()) {
            String title = " " + String.join(" ", words(m.getString("title"))) + " ";
            boolean match = words.length > 0 && (year == null || m.getString("release_date").startsWith(year + "-"));
            for (String w : words) match &= title.contains(" " + w + " ");
            if (match) {
                JSONArray genreIds = new JSONArray();
                JSONArray genres = m.getJSONArray("genres");
                for (int i = 0; i < genres.length(); i++) genreIds.put(genres.getJSONObject(i).getInt("id"));
                results.put(summary(m).put("genre_ids", genreIds).put("vote_average", m.getDouble("vote_average")));
            }
        }
        // Any page parameter is ignored: every match comes back on page 1 with total_pages 1,
        // whereas the real API splits results into pages.
        return new JSONObject().put("page", 1).put("results", results)
                .put("total_results", results.length()).put("total_pages", 1);
    }

    private static JSONObject summary(JSONObject m) throws Exception {
        // original_title just repeats the title and adult is always false, fixed values where the
        // real API reports the original-language title and the real flag.
        return new JSONObject().put("id", m.getInt("id")).put("title", m.getString("title"))
                .put("original_title", m.getString("title")).put("adult", false)
                .put("release_date", m.getString("release_date")).put("overview", m.getString("overview"))
                .put("poster_path", m.getString("poster_path")).put("backdrop_path", m.getString("backdrop_path"));
    }

    private static JSONObject credits(JSONObject m) throws Exception {
        JSONArray cast = new JSONArray();
        JSONArray list = m.getJSONArray("cast");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            cast.put(new JSONObject().put("name", c.getString("name")).put("character", c.getString("character"))
                    .put("order", i).put("profile_path", c.getString("profile_path")));
        }
        JSONObject d = m.getJSONObject("director");
        // The crew holds only the director, where real credits list the whole crew.
        JSONArray crew = new JSONArray().put(new JSONObject().put("name", d.getString("name")).put("job", "Director")
                .put("department", "Directing").put("profile_path", d.getString("profile_path")));
        return new JSONObject().put("id", m.getInt("id")).put("cast", cast).put("crew", crew);
    }

    private static String[] words(String s) {
        String w = s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return w.isEmpty() ? new String[0] : w.split(" ");
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] png(int w, int h, int seed) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((seed & 0xFFFF) / 65536f, 0.6f, 0.4f + ((seed >>> 16) & 0xFF) / 512f)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json;charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
