// Stand-in for the image archive and gallery web services (www.bing.com and the az*.vo.msecnd.net picture hosts):
// they can't be reached here. A loopback HTTP server answers from archive.json, and start() routes those host
// names to it for this JVM, so the app's URLs stay as written.
package archive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ArchiveServer {
    private static final List<String> HOSTS = Arrays.asList("www.bing.com", "az608707.vo.msecnd.net", "az619519.vo.msecnd.net", "az619822.vo.msecnd.net");
    // BrowseData's parallel arrays and the gallery item key each is read from
    private static final String[][] BROWSE = {{"imageIds", "id"}, {"shortNames", "shortName"}, {"imageNames", "imageName"}, {"regions", "region"},
            {"countries", "country"}, {"categories", "category"}, {"tags", "tag"}, {"holidays", "holiday"}, {"colors", "color"}};
    private static final Pattern JPG = Pattern.compile(".*/([^/]+)_(\\d{1,4})x(\\d{1,4})\\.jpg");
    private static final Map<String, byte[]> jpegs = new ConcurrentHashMap<>();
    private static JsonObject data;

    /** Starts the server and the routing once per JVM (also across Robolectric sandboxes); returns its port. */
    public static synchronized int start() throws IOException {
        String known = System.getProperty("archive.port");
        if (known != null)
            return Integer.parseInt(known);
        try (Reader reader = new InputStreamReader(ArchiveServer.class.getResourceAsStream("archive.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ArchiveServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "archive-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        int port = server.getAddress().getPort();
        // URLs made before the factory is set keep the JDK's own handlers; new URLs made against them inherit those.
        URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (HOSTS.contains(u.getHost().toLowerCase()))
                    return new URL(http, "http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
                return new URL(protocol.equals("http") ? http : https, u.toExternalForm()).openConnection();
            }

            @Override
            protected int getDefaultPort() {
                return protocol.equals("http") ? 80 : 443;
            }
        });
        System.setProperty("archive.port", String.valueOf(port));
        return port;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), type = "application/json; charset=utf-8", text = null;
        Matcher jpg = JPG.matcher(path);
        byte[] body = null;
        if (path.equals("/HPImageArchive.aspx"))
            text = archive(exchange.getRequestURI().getQuery());
        else if (path.equals("/gallery/home/browsedata"))
            text = "(function(w,n){var a=w[n]=w[n]||{};a.browseData=" + browseData() + ";})(window, 'BingGallery');";
        else if (path.startsWith("/gallery/home/imagedetails/"))
            text = details(path.substring("/gallery/home/imagedetails/".length()));
        else if (jpg.matches()) {
            body = jpeg(jpg.group(1), Integer.parseInt(jpg.group(2)), Integer.parseInt(jpg.group(3)));
            type = "image/jpeg";
        }
        if (text != null)
            body = text.getBytes(StandardCharsets.UTF_8);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String day(int daysBack) {
        return LocalDate.now().minusDays(daysBack).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Entries idx..idx+n-1 of the market, entry k dated k days before today; none for an unknown market or past the end. */
    private static String archive(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&"))
            q.put(pair.split("=", 2)[0], pair.contains("=") ? pair.split("=", 2)[1] : "");
        JsonArray all = data.getAsJsonObject("markets").getAsJsonArray(q.getOrDefault("mkt", "")), images = new JsonArray();
        int idx = Integer.parseInt(q.getOrDefault("idx", "0")), n = Integer.parseInt(q.getOrDefault("n", "1"));
        for (int k = Math.max(idx, 0); all != null && k < Math.min(all.size(), idx + n); k++) {
            JsonObject entry = all.get(k).getAsJsonObject().deepCopy();
            entry.addProperty("startdate", day(k));
            entry.addProperty("fullstartdate", day(k) + "0800");
            images.add(entry);
        }
        JsonObject result = new JsonObject();
        result.add("images", images);
        return result.toString();
    }

    /** The gallery items as BrowseData's parallel arrays, item i dated i days before today. */
    private static String browseData() {
        JsonArray items = data.getAsJsonArray("gallery"), dates = new JsonArray();
        JsonObject result = new JsonObject();
        for (String[] key : BROWSE) {
            JsonArray values = new JsonArray();
            for (JsonElement item : items)
                values.add(item.getAsJsonObject().get(key[1]));
            result.add(key[0], values);
        }
        for (int i = 0; i < items.size(); i++)
            dates.add(day(i));
        result.add("dates", dates);
        return result.toString();
    }

    private static String details(String id) {
        for (JsonElement item : data.getAsJsonArray("gallery"))
            if (item.getAsJsonObject().get("id").getAsString().equals(id))
                return item.getAsJsonObject().get("details").toString();
        return null;
    }

    /** A JPEG of the asked size in one colour that follows the picture's name. */
    private static byte[] jpeg(String name, int width, int height) {
        if (width == 0 || height == 0)
            return null;
        return jpegs.computeIfAbsent(name + "_" + width + "x" + height, key -> {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int hash = name.hashCode();
            Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0x404040 | (hash & 0xbfbfbf));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        });
    }
}
