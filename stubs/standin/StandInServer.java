/*
 * Answers each request by its first path segment (reddit, imgur, gfycat, giphy or media), and
 * sends a 404 with a small JSON error body whenever that part finds nothing.
 */
package standin;

import com.ixsatec.android.pok.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the services the app reads over the internet, none of which can be reached here:
 * the reddit listing, imgur's image and album API, gfycat, giphy, and a media host for the files
 * their answers name. One HTTP server on a loopback port answers all of them from the sample data
 * in posts.json beside this file; pointSettingsHere() points the app's URL settings at it.
 * Answers are worked out from the data on each request; pictures are solid colours made at start
 * (the colour is the file name's first six hex digits) and .mp4 files are small MP4 containers.
 */
public class StandInServer {
    public static final File DATA = new File("stubs/standin/posts.json");
    private static final int PAGE = 25;

    private final HttpServer server;
    private final JSONObject data;
    private final String media;
    private final Map<String, byte[]> files = new HashMap<>();

    public StandInServer(File dataFile) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        media = url("media/");
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)
                .replace("{media}", media);
        data = new JSONObject(text);
        makeMedia(text);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + path;
    }

    /** Points the app's four service settings at this server. */
    public void pointSettingsHere() {
        System.setProperty(Constants.REDDIT_URL_SETTING, url("reddit/"));
        System.setProperty(Constants.IMGUR_URL_SETTING, url("imgur/"));
        System.setProperty(Constants.GFYCAT_URL_SETTING, url("gfycat/"));
        System.setProperty(Constants.GIPHY_URL_SETTING, url("giphy/"));
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        int slash = path.indexOf('/');
        String service = slash < 0 ? path : path.substring(0, slash);
        String rest = slash < 0 ? "" : path.substring(slash + 1);
        try {
            Object body = null;
            String type = "application/json";
            switch (service) {
                case "reddit":
                    body = listing(rest, query);
                    break;
                case "imgur":
                    body = imgur(rest);
                    break;
                case "gfycat":
                    String mp4 = data.getJSONObject("gfycat").optString(rest, null);
                    body = mp4 == null ? null : new JSONObject().put("gfyItem",
                            new JSONObject().put("gfyName", rest).put("mp4Url", mp4));
                    break;
                case "giphy":
                    String clip = data.getJSONObject("giphy").optString(rest, null);
                    body = clip == null ? null : new JSONObject().put("data", new JSONObject().put("id", rest)
                            .put("images", new JSONObject().put("original", new JSONObject().put("mp4", clip))));
                    break;
                case "media":
                    body = files.get(rest);
                    type = mimeType(rest);
                    break;
            }
            send(ex, body == null ? 404 : 200, type, body == null ? "{\"error\":404}" : body);
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString());
        }
    }

    private void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** [r/a+b/][sort/].json with t=, limit= and after= */
    private JSONObject listing(String path, Map<String, String> query) throws JSONException {
        List<String> parts = new ArrayList<>(Arrays.asList(path.split("/")));
        // Empty segments, as in "//top/.json", are passed over
        parts.removeIf(String::isEmpty);
        if (!parts.remove(parts.size() - 1).equals(".json")) {
            return null;
        }
        List<String> subs = null;
        if (parts.size() > 0 && parts.get(0).equals("r")) {
            subs = Arrays.asList(parts.get(1).toLowerCase().split("\\+"));
            parts = parts.subList(2, parts.size());
        }
        String sort = parts.isEmpty() ? "" : parts.get(0);
        // Here t= narrows every sort, hot and new included, by each post's age in hours, whereas
        // reddit applies t only to top and controversial.
        long maxAge = maxAge(query.get("t"));

        JSONArray all = data.getJSONArray("posts");
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject post = all.getJSONObject(i);
            if ((subs == null || subs.contains(post.getString("sub").toLowerCase())) && post.getLong("age") <= maxAge) {
                posts.add(post);
            }
        }
        if (sort.equals("new")) {
            posts.sort(Comparator.comparingLong(p -> p.optLong("age")));
        } else if (sort.equals("top") || sort.equals("controversial")) {
            // controversial is ranked exactly like top, by descending score, unlike reddit's own
            // controversial ranking. Any other sort keeps the data file's order.
            posts.sort(Comparator.comparingLong(p -> -p.optLong("score")));
        }

        int from = 0;
        for (int i = 0; i < posts.size(); i++) {
            if (("t3_" + posts.get(i).getString("id")).equals(query.get("after"))) {
                from = i + 1;
            }
        }
        // limit is taken as given with no upper bound, unlike reddit, which caps a listing at 100.
        int to = Math.min(posts.size(), from + (query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : PAGE));
        JSONArray children = new JSONArray();
        for (JSONObject post : posts.subList(from, to)) {
            String id = post.getString("id");
            // Each child carries only id, name, title, url, subreddit, score and permalink, far
            // fewer fields than a reddit post has.
            children.put(new JSONObject().put("kind", "t3").put("data", new JSONObject()
                    .put("id", id).put("name", "t3_" + id).put("title", post.getString("title"))
                    .put("url", post.getString("url")).put("subreddit", post.getString("sub"))
                    .put("score", post.getLong("score"))
                    .put("permalink", "/r/" + post.getString("sub") + "/comments/" + id + "/")));
        }
        Object after = to < posts.size() ? "t3_" + posts.get(to - 1).getString("id") : JSONObject.NULL;
        return new JSONObject().put("kind", "Listing")
                .put("data", new JSONObject().put("children", children).put("after", after));
    }

    private static long maxAge(String t) {
        if (t == null) {
            return Long.MAX_VALUE;
        }
        switch (t) {
            case "hour": return 1;
            case "day": return 24;
            case "week": return 24 * 7;
            case "month": return 24 * 31;
            case "year": return 24 * 366;
            default: return Long.MAX_VALUE;
        }
    }

    /** image/<id>.json or album/<id>.json */
    private JSONObject imgur(String path) throws JSONException {
        String[] parts = path.split("/");
        if (parts.length != 2 || !parts[1].endsWith(".json")) {
            return null;
        }
        String id = parts[1].substring(0, parts[1].length() - ".json".length());
        JSONObject item;
        if (parts[0].equals("image")) {
            item = imgurImage(id);
        } else if (parts[0].equals("album") && data.getJSONObject("imgur_albums").has(id)) {
            JSONArray ids = data.getJSONObject("imgur_albums").getJSONArray(id);
            JSONArray images = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                images.put(imgurImage(ids.getString(i)));
            }
            item = new JSONObject().put("id", id).put("images_count", images.length()).put("images", images);
        } else {
            item = null;
        }
        return item == null ? null : new JSONObject().put("data", item).put("success", true).put("status", 200);
    }

    private JSONObject imgurImage(String id) throws JSONException {
        JSONObject image = data.getJSONObject("imgur_images").optJSONObject(id);
        if (image == null) {
            return null;
        }
        return new JSONObject(image.toString()).put("id", id).put("width", 64).put("height", 48);
    }

    /** Makes every media file that the data names. */
    private void makeMedia(String text) throws IOException {
        int at = 0;
        while ((at = text.indexOf(media, at)) >= 0) {
            at += media.length();
            int end = at;
            while (end < text.length() && text.charAt(end) != '"') {
                end++;
            }
            String name = text.substring(at, end);
            files.put(name, name.endsWith(".mp4") ? mp4(name) : picture(name));
        }
    }

    private static byte[] picture(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int rgb;
        try {
            rgb = Integer.parseInt(name.substring(0, 6), 16);
        } catch (NumberFormatException e) {
            rgb = name.hashCode() & 0xffffff;
        }
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        ImageIO.write(image, ext.equals("jpg") ? "jpeg" : ext, out);
        return out.toByteArray();
    }

    /** An ftyp box and an mdat box holding the name, padded past the app's 100-byte floor. */
    private static byte[] mp4(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file has no moov box, only the name padded with zero bytes to 1024 in mdat, so
        // unlike real MP4 media it cannot be decoded or played.
        byte[] ftyp = "ftypisom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1);
        byte[] payload = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 1024);
        box(out, ftyp);
        box(out, concat("mdat".getBytes(StandardCharsets.ISO_8859_1), payload));
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, byte[] typeAndBody) throws IOException {
        int size = typeAndBody.length + 4;
        out.write(new byte[]{(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size});
        out.write(typeAndBody);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return ext.equals("mp4") ? "video/mp4" : ext.equals("jpg") ? "image/jpeg" : "image/" + ext;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return out;
    }
}
