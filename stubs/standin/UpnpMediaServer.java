// Stand-in for a DLNA media server (MediaServer:1 with ContentDirectory:1) on the stand-in UPnP network: it serves the
// folder named by the system property mediacase.upnp.media (default stubs/media). Object ids are paths relative to that
// folder ("0" is the folder itself); children list containers first, then items, each by name. Video files are
// videoItems whose res is an http URL on 127.0.0.1 serving the file's bytes.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.fourthline.cling.model.action.ActionException;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.meta.RemoteDeviceIdentity;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDAServiceType;

/**
 * Of the ContentDirectory actions only Browse exists; GetSearchCapabilities, GetSortCapabilities,
 * GetSystemUpdateID and Search all give 401 Invalid Action.
 */
public class UpnpMediaServer {
    // The sample files are not real videos, so each video is given this duration.
    static final String VIDEO_DURATION = "1:40:00.000";
    private static final Map<String, String> VIDEO_MIMES = new HashMap<>();
    static {
        String[] m = {"mkv", "video/x-matroska", "mp4", "video/mp4", "m4v", "video/mp4", "avi", "video/x-msvideo",
                "mov", "video/quicktime", "wmv", "video/x-ms-wmv", "mpg", "video/mpeg", "mpeg", "video/mpeg", "webm", "video/webm"};
        for (int i = 0; i < m.length; i += 2) VIDEO_MIMES.put(m[i], m[i + 1]);
    }

    final RemoteDevice device;
    private final int port;

    UpnpMediaServer(int port) throws IOException {
        this.port = port;
        device = new RemoteDevice(new RemoteDeviceIdentity(new URL("http://127.0.0.1:" + port + "/dev/mediaserver.xml")),
                new UDADeviceType("MediaServer", 1), new DeviceDetails("MediaCase Test Server", new ModelDetails("StandInMS"), "MCTS-0001"),
                new Service<>(new UDAServiceType("ContentDirectory")));
    }

    public static File root() {
        return new File(System.getProperty("mediacase.upnp.media", "stubs/media")).getAbsoluteFile().toPath().normalize().toFile();
    }

    void invoke(ActionInvocation inv) throws ActionException {
        if (!"ContentDirectory".equals(inv.getService().getServiceType().getType()) || !"Browse".equals(inv.getAction()))
            throw new ActionException(401, "Invalid Action");
        File f = file(inv.getInput("ObjectID"));
        if (f == null) throw new ActionException(701, "No such object");
        long start, count;
        try {
            start = Long.parseLong(inv.getInput("StartingIndex"));
            count = Long.parseLong(inv.getInput("RequestedCount"));
        } catch (NumberFormatException e) {
            throw new ActionException(402, "Invalid Args");
        }
        // The Filter and SortCriteria inputs are ignored: every object carries all its properties,
        // and children always keep the folders-first name order.
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        int returned, total;
        if ("BrowseMetadata".equals(inv.getInput("BrowseFlag"))) {
            appendObject(didl, f);
            returned = total = 1;
        } else if ("BrowseDirectChildren".equals(inv.getInput("BrowseFlag"))) {
            if (!f.isDirectory()) throw new ActionException(710, "No such container");
            List<File> children = children(f);
            total = children.size();
            int from = (int) Math.min(start, total), to = count == 0 ? total : (int) Math.min(total, start + count);
            for (File c : children.subList(from, to)) appendObject(didl, c);
            returned = to - from;
        } else {
            throw new ActionException(402, "Invalid Args");
        }
        inv.setOutput("Result", didl.append("</DIDL-Lite>"));
        inv.setOutput("NumberReturned", returned);
        inv.setOutput("TotalMatches", total);
        // UpdateID is always 0, so a change in the folder never shows up as a new update id.
        inv.setOutput("UpdateID", 0);
    }

    private void appendObject(StringBuilder didl, File f) {
        String id = id(f), parent = f.equals(root()) ? "-1" : id(f.getParentFile());
        String title = f.equals(root()) ? "root" : f.getName();
        if (f.isDirectory()) {
            didl.append("<container id=\"").append(esc(id)).append("\" parentID=\"").append(esc(parent)).append("\" childCount=\"")
                    .append(children(f).size()).append("\" restricted=\"1\"><dc:title>").append(esc(title))
                    .append("</dc:title><upnp:class>object.container.storageFolder</upnp:class></container>");
            return;
        }
        String mime = VIDEO_MIMES.get(extension(f));
        didl.append("<item id=\"").append(esc(id)).append("\" parentID=\"").append(esc(parent)).append("\" restricted=\"1\"><dc:title>")
                .append(esc(title)).append("</dc:title><upnp:class>").append(mime != null ? "object.item.videoItem" : "object.item")
                .append("</upnp:class><res protocolInfo=\"http-get:*:").append(mime(f)).append(":*\" size=\"").append(f.length()).append('"')
                .append(mime != null ? " duration=\"" + VIDEO_DURATION + "\"" : "").append('>').append(esc(url(id))).append("</res></item>");
    }

    // GET or HEAD /media/<object id>: the file's bytes.
    void serve(HttpExchange ex) throws IOException {
        File f = file(ex.getRequestURI().getPath().substring("/media/".length()));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (f == null || f.isDirectory() || !(head || "GET".equals(ex.getRequestMethod()))) {
            ex.sendResponseHeaders(f == null || f.isDirectory() ? 404 : 405, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", mime(f));
        if (head) ex.getResponseHeaders().set("Content-Length", Long.toString(bytes.length));
        ex.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(bytes);
        }
    }

    private String url(String id) {
        try {
            return new URI("http", null, "127.0.0.1", port, "/media/" + id, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String id(File f) {
        String rel = root().toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        return rel.isEmpty() ? "0" : rel;
    }

    // The file or folder an object id names, or null (unknown, hidden or outside the folder).
    private static File file(String id) {
        if (id == null) return null;
        File root = root(), f = "0".equals(id) ? root : new File(root, id).toPath().normalize().toFile();
        if (!f.exists() || !f.toPath().startsWith(root.toPath())) return null;
        for (File p = f; !p.equals(root); p = p.getParentFile()) if (p.getName().startsWith(".")) return null;
        return f;
    }

    private static List<File> children(File dir) {
        File[] files = dir.listFiles(f -> !f.getName().startsWith("."));
        List<File> l = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        l.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase(Locale.ROOT)));
        return l;
    }

    private static String extension(File f) {
        int dot = f.getName().lastIndexOf('.');
        return dot < 0 ? "" : f.getName().substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String mime(File f) {
        String m = VIDEO_MIMES.get(extension(f));
        if (m == null) m = java.net.URLConnection.guessContentTypeFromName(f.getName());
        return m == null ? "application/octet-stream" : m;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
