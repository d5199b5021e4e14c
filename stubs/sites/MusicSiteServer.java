/*
 * Stand-in for the music sites the app searches (Sogou, SoundCloud, Xiami, NetEase, Grooveshark
 * and the YouTube feed), which can't be reached here. One small HTTP server on this machine's
 * loopback port 80 answers every request the app's clients send, from the catalogue in
 * catalogue.tsv beside this file; stubs/hosts maps the sites' host names to this machine and is
 * handed to the JVM as -Djdk.net.hosts.file. A keyword matches title, artist or album,
 * case-insensitively. Every track's file serves a short generated WAV tone, every cover a small
 * generated JPEG.
 */
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MusicSiteServer {

    private static final int FIRST_ID = 1000;

    private final List<String[]> catalogue = new ArrayList<>();
    private HttpServer server;

    public MusicSiteServer(File catalogueFile) throws IOException {
        List<String> lines = Files.readAllLines(catalogueFile.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            catalogue.add(line.split("\t"));
        }
    }

    /** Serves the catalogue in stubs/sites/ on loopback port 80 (the sites' plain HTTP port). */
    public static MusicSiteServer startDefault() throws IOException {
        MusicSiteServer sites = new MusicSiteServer(new File("stubs/sites/catalogue.tsv"));
        sites.start(80);
        return sites;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = params(query, path.equals("/music.so") ? "GBK" : "UTF-8");
            Matcher m;
            if (path.equals("/music.so")) {
                sogouSearch(exchange, params);
            } else if (path.equals("/download")) {
                // The page holds nothing but the one download link inside div.down_info2, unlike
                // Sogou's full download page. The id only has to name a catalogue row; an unknown
                // one makes id() throw, which answers 400.
                reply(exchange, "text/html; charset=GB2312", ("<html><body><div class=\"down_info2\"><a href=\""
                        + media("mp3.sogou.com", id(params.get("id"))) + "\">download</a></div></body></html>")
                        .getBytes("GB2312"));
            } else if (path.equals("/tracks.json")) {
                soundCloudSearch(exchange, params);
            } else if ((m = match("/web/search-songs/page/(\\d+)", path)) != null) {
                xiamiWebApiSearch(exchange, params.get("key"), Integer.parseInt(m.group(1)));
            } else if (path.equals("/app/android/search-part")) {
                xiamiApiSearch(exchange, params.get("key"), Integer.parseInt(params.get("page")));
            } else if ((m = match("/search/song/page/(\\d+)", path)) != null) {
                xiamiWebSearch(exchange, params.get("key"), Integer.parseInt(m.group(1)));
            } else if ((m = match("/song/playlist/id/(\\d+)/.*", path)) != null) {
                reply(exchange, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><playlist><trackList>"
                        + "<track><location>" + encodeLocation(media("www.xiami.com", id(m.group(1))))
                        + "</location></track></trackList></playlist>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feeds/api/videos")) {
                youTubeSearch(exchange, params);
            } else if (path.equals("/api/search/get/web")) {
                netEaseSearch(exchange, params);
            } else if (path.equals("/api/song/detail/")) {
                // Only one ID is read here. The brackets are stripped and the rest is parsed as a
                // single number, so ids=[1001] works. But ids=[1001,1002] leaves "1001,1002",
                // which fails to parse and answers 400, whereas NetEase's endpoint returns details
                // for every ID in the list.
                int id = id(params.get("ids").replaceAll("[\\[\\]]", ""));
                json(exchange, "{\"songs\":[{\"id\":" + id + ",\"mp3Url\":" + str(media("music.163.com", id)) + "}]}");
            } else if (path.equals("/more.php") && params.containsKey("getResultsFromSearch")) {
                groovesharkSearch(exchange, params.get("query"));
            } else if (path.equals("/more.php") && params.containsKey("getStreamKeyFromSongIDEx")) {
                int id = id(params.get("songID"));
                // The stream key is just the song ID, and the stream host is grooveshark.com
                // itself, which the hosts file points here, so /stream.php recovers the track from
                // the key alone. Grooveshark gives a per-request key and a separate stream server
                // address.
                json(exchange, "{\"result\":{\"ip\":\"grooveshark.com\",\"streamKey\":\"" + id + "\"}}");
            } else if (path.equals("/stream.php")) {
                audio(exchange, id(params.get("streamKey")));
            } else if ((m = match("/(?:media|tracks)/(\\d+)(?:\\.wav|/stream)", path)) != null) {
                audio(exchange, id(m.group(1)));
            } else if ((m = match("/(?:covers|static/albums)/(\\d+)\\.jpg", path)) != null) {
                cover(exchange, id(m.group(1)));
            } else {
                reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // Sites ------------------------------------------------------------------

    private void sogouSearch(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><table id=\"otherTable\"><tbody>"
                + "<tr><th>No.</th><th>Song</th><th>Artist</th><th>Album</th><th>Listen</th></tr>");
        for (int id : page(params.get("query"), Integer.parseInt(params.get("page")), 30)) {
            String[] t = track(id);
            html.append("<tr><td>").append(id).append("</td><td><a>").append(t[0])
                    .append("</a></td><td><a title=\"").append(t[1]).append("\">").append(t[1])
                    .append("</a></td><td><a title=\"").append(t[2]).append("\">").append(t[2])
                    .append("</a></td><td><span><a onclick=\"listen,#")
                    .append(media("mp3.sogou.com", id)).append(",").append(id).append("\">play</a></span></td></tr>");
        }
        html.append("</tbody></table></body></html>");
        reply(exchange, "text/html; charset=GB2312", html.toString().getBytes("GB2312"));
    }

    private void soundCloudSearch(HttpExchange exchange, Map<String, String> params) throws IOException {
        int offset = Integer.parseInt(params.get("offset"));
        int limit = Integer.parseInt(params.get("limit"));
        List<String> rows = new ArrayList<>();
        List<Integer> ids = matches(params.get("q"));
        for (int id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()))) {
            String[] t = track(id);
            // Every track gets the same fixed values: a duration of 500 ms (the length of the
            // generated tone), user ID 1 and no download URL, where SoundCloud gives each track
            // its own.
            rows.add("{\"id\":" + id + ",\"title\":" + str(t[0]) + ",\"duration\":500,\"streamable\":true,"
                    + "\"user\":{\"id\":1,\"username\":" + str(t[1]) + "},"
                    + "\"stream_url\":\"http://api.soundcloud.com/tracks/" + id + "/stream\","
                    + "\"download_url\":null,\"artwork_url\":" + str(cover("api.soundcloud.com", "covers", id)) + "}");
        }
        json(exchange, "[" + String.join(",", rows) + "]");
    }

    private void xiamiWebApiSearch(HttpExchange exchange, String key, int page) throws IOException {
        List<String> rows = new ArrayList<>();
        for (int id : page(key, page, 10)) {
            String[] t = track(id);
            rows.add("{\"id\":\"" + id + "\",\"title\":" + str(t[0]) + ",\"src\":" + str(media("www.xiami.com", id))
                    + ",\"author\":" + str(t[1]) + ",\"cover\":" + str(cover("www.xiami.com", "covers", id)) + "}");
        }
        json(exchange, "[" + String.join(",", rows) + "]");
    }

    private void xiamiApiSearch(HttpExchange exchange, String key, int page) throws IOException {
        List<String> rows = new ArrayList<>();
        for (int id : page(key, page, 20)) {
            String[] t = track(id);
            rows.add("{\"id\":\"" + id + "\",\"name\":" + str(t[0]) + ",\"album_name\":" + str(t[2])
                    + ",\"artist_name\":" + str(t[1]) + ",\"location\":" + str(media("api.xiami.com", id))
                    + ",\"logo\":" + str(cover("api.xiami.com", "covers", id)) + "}");
        }
        json(exchange, "{\"status\":\"ok\",\"data\":[" + String.join(",", rows) + "]}");
    }

    private void xiamiWebSearch(HttpExchange exchange, String key, int page) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><table class=\"track_list\"><tbody>");
        for (int id : page(key, page, 20)) {
            String[] t = track(id);
            html.append("<tr><td class=\"chkbox\"><input type=\"checkbox\" checked=\"checked\" value=\"").append(id)
                    .append("\"></td><td class=\"song_name\"><a title=\"").append(t[0]).append("\">").append(t[0])
                    .append("</a></td><td class=\"song_artist\"><a title=\"").append(t[1]).append("\">").append(t[1])
                    .append("</a></td><td class=\"song_album\"><a title=\"").append(t[2]).append("\">").append(t[2])
                    .append("</a></td></tr>");
        }
        html.append("</tbody></table></body></html>");
        reply(exchange, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void youTubeSearch(HttpExchange exchange, Map<String, String> params) throws IOException {
        int start = Integer.parseInt(params.get("start-index"));
        int max = Integer.parseInt(params.get("max-results"));
        List<Integer> ids = matches(params.get("vq"));
        List<String> entries = new ArrayList<>();
        for (int id : ids.subList(Math.min(start - 1, ids.size()), Math.min(start - 1 + max, ids.size()))) {
            String[] t = track(id);
            // Each entry reports a fixed duration of 1 second and a 32x32 thumbnail, to suit the
            // half-second tone and the generated cover, rather than the per-video values YouTube's
            // feed carries. The video ID is "v" followed by the track ID.
            entries.add("{\"id\":{\"$t\":\"http://gdata.youtube.com/feeds/api/videos/v" + id + "\"},"
                    + "\"title\":{\"$t\":" + str(t[0]) + "},\"author\":[{\"name\":{\"$t\":" + str(t[1]) + "}}],"
                    + "\"media$group\":{\"yt$duration\":{\"seconds\":\"1\"},\"media$thumbnail\":[{\"url\":"
                    + str(cover("gdata.youtube.com", "covers", id)) + ",\"height\":32,\"width\":32}]}}");
        }
        json(exchange, "{\"version\":\"1.0\",\"encoding\":\"UTF-8\",\"feed\":{"
                + "\"openSearch$totalResults\":{\"$t\":" + ids.size() + "},"
                + "\"openSearch$startIndex\":{\"$t\":" + start + "},"
                + "\"openSearch$itemsPerPage\":{\"$t\":" + max + "},"
                + "\"entry\":[" + String.join(",", entries) + "]}}");
    }

    private void netEaseSearch(HttpExchange exchange, Map<String, String> params) throws IOException {
        int offset = Integer.parseInt(params.get("offset"));
        int limit = Integer.parseInt(params.get("limit"));
        List<Integer> ids = matches(params.get("s"));
        List<String> songs = new ArrayList<>();
        for (int id : ids.subList(Math.min(offset, ids.size()), Math.min(offset + limit, ids.size()))) {
            String[] t = track(id);
            songs.add("{\"id\":" + id + ",\"name\":" + str(t[0]) + ",\"artists\":[{\"name\":" + str(t[1]) + "}],"
                    + "\"album\":{\"name\":" + str(t[2]) + ",\"picUrl\":" + str(cover("music.163.com", "covers", id)) + "}}");
        }
        json(exchange, "{\"result\":{\"songCount\":" + ids.size() + ",\"songs\":[" + String.join(",", songs) + "]},\"code\":200}");
    }

    private void groovesharkSearch(HttpExchange exchange, String query) throws IOException {
        List<String> songs = new ArrayList<>();
        for (int id : matches(query)) {
            String[] t = track(id);
            songs.add("{\"SongID\":\"" + id + "\",\"SongName\":" + str(t[0]) + ",\"ArtistName\":" + str(t[1])
                    + ",\"AlbumName\":" + str(t[2]) + ",\"CoverArtFilename\":\"" + id + ".jpg\"}");
        }
        json(exchange, "{\"result\":{\"result\":[" + String.join(",", songs) + "]}}");
    }

    // Catalogue --------------------------------------------------------------

    private List<Integer> matches(String keyword) {
        String key = keyword.toLowerCase(Locale.ROOT);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < catalogue.size(); i++) {
            for (String field : catalogue.get(i)) {
                // The whole keyword must occur as one substring of a single field. So "beatles
                // yesterday" finds nothing when "Beatles" is the artist and "Yesterday" the title,
                // unlike the sites' own search, which matches words across fields.
                if (field.toLowerCase(Locale.ROOT).contains(key)) {
                    ids.add(FIRST_ID + i);
                    break;
                }
            }
        }
        return ids;
    }

    /** The matches on a 1-based page of the given size. */
    private List<Integer> page(String keyword, int page, int size) {
        List<Integer> ids = matches(keyword);
        int from = Math.min((page - 1) * size, ids.size());
        return ids.subList(from, Math.min(from + size, ids.size()));
    }

    private String[] track(int id) {
        return catalogue.get(id - FIRST_ID);
    }

    private int id(String text) {
        int id = Integer.parseInt(text);
        track(id);
        return id;
    }

    private static String media(String host, int id) {
        return "http://" + host + "/media/" + id + ".wav";
    }

    private static String cover(String host, String folder, int id) {
        return "http://" + host + "/" + folder + "/" + id + ".jpg";
    }

    /**
     * Xiami's location text: the URL-encoded address (with '0' written as '^') laid out row by
     * row in a grid of 1 to 9 rows, read out column by column, after a digit giving the rows.
     */
    static String encodeLocation(String url) throws IOException {
        String text = URLEncoder.encode(url.replace('0', '^'), "UTF-8");
        int rows = 1 + text.length() % 9;
        int cols = text.length() / rows + 1;
        int longRows = text.length() % rows;
        char[] grid = new char[text.length()];
        int k = 0;
        for (int m = 0; m < cols; m++) {
            for (int n = 0; n < rows; n++) {
                if (m != cols - 1 || n < longRows) {
                    int start = n < longRows ? n * cols : cols * longRows + (n - longRows) * (cols - 1);
                    grid[start + m] = text.charAt(k++);
                }
            }
        }
        return rows + new String(grid);
    }

    // Media ------------------------------------------------------------------

    /** Half a second of a 16-bit mono 8 kHz sine tone, its pitch set by the track. */
    private void audio(HttpExchange exchange, int id) throws IOException {
        int samples = 4000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(wav, 36 + samples * 2, 4);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(wav, 16, 4);
        le(wav, 1, 2);
        le(wav, 1, 2);
        le(wav, 8000, 4);
        le(wav, 16000, 4);
        le(wav, 2, 2);
        le(wav, 16, 2);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        le(wav, samples * 2, 4);
        double pitch = 220 + (id % 24) * 20;
        for (int i = 0; i < samples; i++) {
            le(wav, (int) (8000 * Math.sin(2 * Math.PI * pitch * i / 8000)), 2);
        }
        reply(exchange, "audio/wav", wav.toByteArray());
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** A 32x32 square of one colour, set by the track. */
    private void cover(HttpExchange exchange, int id) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((id % 12) / 12f, 0.6f, 0.9f);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        reply(exchange, "image/jpeg", jpeg.toByteArray());
    }

    // HTTP -------------------------------------------------------------------

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> params(String query, String charset) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return params;
    }

    private static String str(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        reply(exchange, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        reply(exchange, 200, type, body);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
