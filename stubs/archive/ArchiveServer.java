// Stand-in for the image archive and gallery web services (www.bing.com and the az*.vo.msecnd.net picture hosts):
// they can't be reached here. A loopback HTTP server answers from archive.json, and start() routes those host
// names to it for this JVM, so the app's URLs stay as written.
package archive;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.*;

import javax.imageio.ImageIO;

public final class ArchiveServer {
    private static final String HOSTS = "www\\.bing\\.com|az(608707|619519|619822)\\.vo\\.msecnd\\.net";
    private static final Pattern JPG = Pattern.compile(".*/([^/]+)_(\\d{1,4})x(\\d{1,4})\\.jpg");
    private static JsonObject data;

    /** Starts the server and the routing once per JVM (also across Robolectric sandboxes); returns its port. */
    public static synchronized int start() throws IOException {
        if (System.getProperty("archive.port") != null)
            return Integer.getInteger("archive.port");
        data = JsonParser.parseReader(new InputStreamReader(ArchiveServer.class.getResourceAsStream("archive.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ArchiveServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        int port = server.getAddress().getPort();
        // URLs made before the factory is set keep the JDK's own handlers, and URLs made against them inherit those.
        URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                if (u.getHost().toLowerCase().matches(HOSTS))
                    return new URL(http, "http://127.0.0.1:" + port + u.getFile()).openConnection(Proxy.NO_PROXY);
                return new URL(protocol.equals("http") ? http : https, u.toExternalForm()).openConnection();
            }
        });
        System.setProperty("archive.port", String.valueOf(port));
        return port;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = "&" + exchange.getRequestURI().getQuery(), text = null;
        Matcher jpg = JPG.matcher(path);
        byte[] body = null;
        if (path.equals("/HPImageArchive.aspx"))
            text = archive(param(query, "mkt", ""), Integer.parseInt(param(query, "idx", "0")), Integer.parseInt(param(query, "n", "1")));
        else if (path.equals("/gallery/home/browsedata"))
            text = "(function(w,n){var a=w[n]=w[n]||{};a.browseData=" + browseData() + ";})(window, 'BingGallery');";
        else if (path.startsWith("/gallery/home/imagedetails/"))
            text = details(path.substring("/gallery/home/imagedetails/".length()));
        else if (jpg.matches())
            body = jpeg(jpg.group(1), Integer.parseInt(jpg.group(2)), Integer.parseInt(jpg.group(3)));
        if (text != null)
            body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text != null ? "application/json; charset=utf-8" : "image/jpeg");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String param(String query, String name, String missing) {
        Matcher m = Pattern.compile("&" + name + "=([^&]*)").matcher(query);
        return m.find() ? m.group(1) : missing;
    }

    private static String day(int daysBack) {
        return LocalDate.now().minusDays(daysBack).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    /** Entries idx..idx+n-1 of the market, entry k dated k days before today; none for an unknown market or past the end. */
    private static String archive(String market, int idx, int n) {
        // Entry dates here are always counted back from today, whereas the real archive gives each
        // entry the day it was published.
        JsonArray all = data.getAsJsonObject("markets").getAsJsonArray(market), images = new JsonArray();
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

    /** The gallery's parallel arrays, item i dated i days before today. */
    private static String browseData() {
        JsonObject result = data.getAsJsonObject("gallery").deepCopy();
        JsonArray dates = new JsonArray();
        result.remove("details");
        for (int i = 0; i < result.getAsJsonArray("imageIds").size(); i++)
            dates.add(day(i));
        result.add("dates", dates);
        return result.toString();
    }

    private static String details(String id) {
        JsonObject gallery = data.getAsJsonObject("gallery");
        int i = gallery.getAsJsonArray("imageIds").asList().indexOf(new JsonPrimitive(id));
        return i < 0 ? null : gallery.getAsJsonArray("details").get(i).toString();
    }

    /** A JPEG of the asked size in one colour that follows the picture's name. */
    private static byte[] jpeg(String name, int width, int height) throws IOException {
        // Any name, with any size whose sides have one to four digits, gets a single-colour JPEG
        // here, whereas the real picture hosts serve the photograph itself and only in the sizes
        // they publish.
        if (width == 0 || height == 0)
            return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), 0x404040 | (name.hashCode() & 0xbfbfbf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
