// Stand-in for the map tile hosts and the map licence host (which always refuses); see the class comment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the map's tile and licence hosts. Road, aerial and hybrid tiles (quadkey URLs),
 * traffic overlay tiles and the OpenStreetMap fallback are answered with a generated 256x256 image
 * of the requested format that shows the map type, zoom, x and y. The map licence request is always
 * refused (403 "DENIED"). Anything else gets 404.
 */
public class TileHandler implements HttpHandler {
    private static final Pattern QUADKEY = Pattern.compile("/tiles/([rah])([0-3]+)\\.(png|jpeg)");
    private static final Pattern TRAFFIC = Pattern.compile("/Flow/t([0-3]*)\\.png");
    private static final Pattern OSM = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)\\.png");

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost()
                : String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        int semi = path.indexOf(';');
        if (semi >= 0) {
            path = path.substring(0, semi); // connection suffix such as ;deviceside=true
        }
        Matcher m;
        if (host.startsWith("license.")) {
            send(ex, 403, "text/plain", "DENIED".getBytes(StandardCharsets.US_ASCII));
        } else if (host.endsWith(".ortho.tiles.virtualearth.net") && (m = QUADKEY.matcher(path)).matches()) {
            int[] xyz = fromQuadkey(m.group(2));
            String type = m.group(1).equals("r") ? "road" : m.group(1).equals("a") ? "aerial" : "hybrid";
            String format = m.group(3).equals("png") ? "png" : "jpeg";
            send(ex, 200, "image/" + format, tile(type, xyz, format));
        } else if (host.endsWith(".traffic.virtualearth.net") && (m = TRAFFIC.matcher(path)).matches()) {
            send(ex, 200, "image/png", tile("traffic", fromQuadkey(m.group(1)), "png"));
        } else if (host.equals("tile.openstreetmap.org") && (m = OSM.matcher(path)).matches()) {
            int[] xyz = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(1))};
            send(ex, 200, "image/png", tile("osm", xyz, "png"));
        } else {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Each quadkey digit adds one zoom level: bit 0 to x, bit 1 to y. */
    static int[] fromQuadkey(String key) {
        int x = 0;
        int y = 0;
        for (int i = 0; i < key.length(); i++) {
            int d = key.charAt(i) - '0';
            x = x * 2 + (d & 1);
            y = y * 2 + (d >> 1);
        }
        return new int[] {x, y, key.length()};
    }

    /** A plain tile of the type's colour with a border and its name, zoom, x and y; traffic tiles are transparent. */
    static byte[] tile(String type, int[] xyz, String format) throws IOException {
        boolean traffic = type.equals("traffic");
        BufferedImage img = new BufferedImage(256, 256, traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Color ink = Color.BLACK;
        if (traffic) {
            g.setColor(new Color(220, 0, 0, 200));
            g.setStroke(new BasicStroke(6));
            g.drawLine(0, 200, 256, 200);
            ink = new Color(220, 0, 0);
        } else {
            g.setColor(type.equals("road") ? new Color(0xf2efe9) : type.equals("osm") ? new Color(0xe0f0d8)
                    : new Color(0x3c5a32));
            g.fillRect(0, 0, 256, 256);
            if (!type.equals("road") && !type.equals("osm")) {
                ink = Color.WHITE;
            }
            g.setColor(Color.GRAY);
            g.drawRect(0, 0, 255, 255);
            if (!type.equals("aerial")) {
                g.setColor(new Color(0xf0c040));
                g.setStroke(new BasicStroke(8));
                g.drawLine(128, 0, 128, 256);
            }
        }
        g.setColor(ink);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.drawString(type, 12, traffic ? 190 : 40);
        if (!traffic) {
            g.drawString("zoom " + xyz[2], 12, 110);
            g.drawString("x " + xyz[0], 12, 140);
            g.drawString("y " + xyz[1], 12, 170);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
