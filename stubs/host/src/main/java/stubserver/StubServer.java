// Stand-in for the app's web API server (www.roadwatch.example/api/*.php) and its sound themes; see the class comment.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's web API server (www.roadwatch.example/api/*.php) and, through TileHandler,
 * the tile and licence hosts. The app reaches it as its HTTP proxy, so requests keep their URLs.
 * Users and traps persist in stubserver-data.txt in the data folder; the server version is read
 * from version.txt there ("version [date]") or the system property stubserver.version.
 * Usage: java stubserver.StubServer port dataFolder
 */
public final class StubServer implements HttpHandler {
    static final String API_HOST = "www.roadwatch.example";
    static final String[] TYPES = {"lp", "rlc", "sc", "hp", "cb", "msc", "ckp"};
    static final String RES = "/stubserver/";

    private final File dataFile;
    private final File dataDir;
    private final Map<String, String[]> users = new LinkedHashMap<>(); // name -> {password, email, confirmed, code}
    private final Map<Integer, Trap> traps = new LinkedHashMap<>();
    private final HttpHandler tiles = new TileHandler();
    private HttpServer server;
    private ExecutorService pool;
    private int nextId = 1;

    static final class Trap {
        int id, type, num;
        double lat, lng;
        String owner, lastUser, address;
        long lastVote;
    }

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        dataFile = new File(dataDir, "stubserver-data.txt");
        load();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubserver-data"));
        System.out.println("Stand-in server on 127.0.0.1:" + s.getPort() + ", data in " + s.dataFile);
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free port). */
    public static StubServer start(int port, File dataDir) throws IOException {
        StubServer s = new StubServer(dataDir);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.pool = Executors.newCachedThreadPool();
        s.server.setExecutor(s.pool);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        }
        if (!API_HOST.equalsIgnoreCase(host)) {
            tiles.handle(ex);
            return;
        }
        try {
            String path = uri.getPath();
            int semi = path.indexOf(';');
            if (semi >= 0) {
                path = path.substring(0, semi); // connection suffix such as ;deviceside=true
            }
            if (path.startsWith("/themes/")) {
                InputStream in = StubServer.class.getResourceAsStream(RES + path.substring(1));
                if (in == null || path.contains("..")) {
                    send(ex, 404, "text/plain", "Not found".getBytes());
                } else {
                    send(ex, 200, "audio/mpeg", readAll(in));
                }
            } else if (path.equals("/admin/addtrap")) {
                Map<String, String> q = formParams(uri.getRawQuery());
                int id = addTrap(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")),
                        Integer.parseInt(q.get("type")), q.containsKey("owner") ? q.get("owner") : "admin");
                send(ex, 200, "text/plain", ("Added trap " + id + "\n").getBytes());
            } else if (path.startsWith("/api/") && path.endsWith(".php")) {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                String xml = formParams(body).get("request");
                String name = path.substring(5, path.length() - 4);
                String reply = api(name, xml != null ? xml : body);
                if (reply == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes());
                } else {
                    send(ex, 200, "text/xml; charset=UTF-8",
                            ("<dranobex>" + reply + "</dranobex>").getBytes(StandardCharsets.UTF_8));
                }
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private synchronized String api(String name, String request) throws IOException {
        String auth = tag(request, "auth"), xml = tag(request, "params");
        auth = auth != null ? auth : request;
        xml = xml != null ? xml : request;
        String uname = tag(auth, "uname");
        String user = null;
        boolean bad = false;
        if (uname != null && !uname.equals("demo")) {
            String[] u = users.get(uname);
            String hash = tag(auth, "hash");
            if (u != null && hash != null && hash.equalsIgnoreCase(md5(uname + "ROADWATCH" + u[0]))) {
                user = uname;
            } else {
                bad = true;
            }
        }
        switch (name) {
            case "version": {
                String[] v = version();
                return ok() + "<version>" + esc(v[0]) + "</version><date>" + esc(v[1]) + "</date>";
            }
            case "themes":
                return ok() + themes();
            case "checkLogin": {
                if (user == null) {
                    return error("BAD");
                }
                String[] u = users.get(user);
                if (!"1".equals(u[2])) {
                    String code = tag(auth, "code");
                    if (code == null || !code.trim().equals(u[3])) {
                        return error("UNCONFCODE");
                    }
                    u[2] = "1";
                    save();
                }
                return ok();
            }
            case "signup":
                return signup(xml);
            case "geocode": {
                double[] p = geocode(tag(xml, "address"));
                return p == null ? error("Address not found") : ok() + "<lat>" + p[0] + "</lat><lng>" + p[1] + "</lng>";
            }
            case "iamhere":
                if (tag(xml, "lat") == null || tag(xml, "lng") == null) {
                    return error("Invalid request");
                }
                System.out.println("[stubserver] " + (user != null ? user : "demo") + " is at "
                        + tag(xml, "lat") + "," + tag(xml, "lng"));
                return ok();
            case "alrtserv":
                return bad ? error("BAD") : alerts(xml);
            default:
                break;
        }
        Trap t = null;
        switch (name) {
            case "trapserv":
                if (user == null) {
                    return error("BAD");
                }
                int type = Integer.parseInt(tag(xml, "obj").trim());
                if (type < 0 || type >= TYPES.length) {
                    return error("Invalid trap type");
                }
                addTrap(Double.parseDouble(tag(xml, "lat")), Double.parseDouble(tag(xml, "lng")), type, user);
                return ok();
            case "vote":
            case "deltrap":
                if (user == null) {
                    return error("BAD");
                }
                t = traps.get(Integer.valueOf(tag(xml, "trapid").trim()));
                if (t == null) {
                    return error("Unknown trap");
                }
                if (name.equals("deltrap")) {
                    if (!t.owner.equals(user)) {
                        return error("Not your trap");
                    }
                    traps.remove(t.id);
                } else if ("Y".equals(tag(xml, "vote"))) {
                    t.num++;
                    t.lastVote = System.currentTimeMillis();
                    t.lastUser = user;
                } else if (--t.num <= 0) {
                    traps.remove(t.id);
                }
                save();
                return ok();
            default:
                return null;
        }
    }

    private String signup(String xml) throws IOException {
        String uname = tag(xml, "uname"), pwd = tag(xml, "pwd"), email = tag(xml, "email");
        if (uname == null || uname.trim().isEmpty() || uname.equals("demo") || uname.contains("\t")) {
            return error("Invalid username");
        }
        if (users.containsKey(uname)) {
            return error("Username already taken");
        }
        if (email == null || !email.contains("@")) {
            return error("Invalid email");
        }
        if (pwd == null || pwd.isEmpty() || !pwd.equals(tag(xml, "cpwd"))) {
            return error("Passwords do not match");
        }
        if (!"Y".equals(tag(xml, "agree"))) {
            return error("You must agree to the Terms of Use");
        }
        String code = String.valueOf(100000 + new Random().nextInt(900000));
        users.put(uname, new String[] {pwd, email.replace('\t', ' '), "0", code});
        save();
        System.out.println("[stubserver] confirmation code for " + uname + " <" + email + ">: " + code);
        return ok();
    }

    private String alerts(String xml) {
        final double lat = Double.parseDouble(tag(xml, "lat")), lng = Double.parseDouble(tag(xml, "lng"));
        double radius = Double.parseDouble(tag(xml, "radius"));
        List<Trap> near = new ArrayList<>();
        for (Trap t : traps.values()) {
            if (miles(lat, lng, t.lat, t.lng) <= radius) {
                near.add(t);
            }
        }
        near.sort(Comparator.comparingDouble(t -> miles(lat, lng, t.lat, t.lng)));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder sb = new StringBuilder(ok());
        for (Trap t : near) {
            sb.append("<marker><id>").append(t.id).append("</id><lat>").append(t.lat).append("</lat><lng>")
                    .append(t.lng).append("</lng><typeid>").append(t.type).append("</typeid><num>").append(t.num)
                    .append("</num><address>").append(esc(t.address)).append("</address><lvote>")
                    .append(f.format(new Date(t.lastVote))).append("</lvote><ouname>").append(esc(t.owner))
                    .append("</ouname><luname>").append(esc(t.lastUser)).append("</luname></marker>");
        }
        return sb.toString();
    }

    /** Adds a trap (used by tests and the /admin/addtrap request), saves the data file, returns its id. */
    public synchronized int addTrap(double lat, double lng, int type, String owner) throws IOException {
        Trap t = new Trap();
        t.id = nextId++;
        t.lat = lat;
        t.lng = lng;
        t.type = type;
        t.num = 1;
        t.owner = t.lastUser = owner;
        t.address = "";
        t.lastVote = System.currentTimeMillis();
        traps.put(t.id, t);
        save();
        return t.id;
    }

    private String themes() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (String line : lines(StubServer.class.getResourceAsStream(RES + "themes/themes.txt"))) {
            String[] f = line.split("\\|");
            sb.append("<theme><id>").append(f[0]).append("</id><name>").append(esc(f[1])).append("</name><version>")
                    .append(esc(f[2])).append("</version><description>").append(esc(f[3]))
                    .append("</description><author>").append(esc(f[4])).append("</author>");
            for (String type : TYPES) {
                if (StubServer.class.getResource(RES + "themes/" + f[0] + "/" + type + ".mp3") != null) {
                    sb.append('<').append(type).append(">http://").append(API_HOST).append("/themes/").append(f[0])
                            .append('/').append(type).append(".mp3</").append(type).append('>');
                }
            }
            sb.append("</theme>");
        }
        return sb.toString();
    }

    private double[] geocode(String address) throws IOException {
        if (address == null) {
            return null;
        }
        String a = address.trim().toLowerCase(Locale.ROOT);
        double[] best = null;
        int bestLen = 0;
        for (String line : lines(StubServer.class.getResourceAsStream(RES + "places.txt"))) {
            String[] f = line.split("\\|");
            String place = f[0].toLowerCase(Locale.ROOT);
            if (!a.isEmpty() && (a.contains(place) || place.startsWith(a)) && place.length() > bestLen) {
                best = new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[2])};
                bestLen = place.length();
            }
        }
        return best;
    }

    private String[] version() throws IOException {
        File f = new File(dataDir, "version.txt");
        String v = f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim()
                : System.getProperty("stubserver.version", "3.7.6");
        String[] p = v.split("\\s+", 2);
        return new String[] {p[0], p.length > 1 ? p[1] : new SimpleDateFormat("yyyy-MM-dd").format(new Date())};
    }

    // ---- data file: "user<TAB>name<TAB>password<TAB>email<TAB>confirmed(0/1)<TAB>code" and
    // "trap<TAB>id<TAB>lat<TAB>lng<TAB>type[<TAB>num<TAB>owner<TAB>lastUser<TAB>lastVoteMillis<TAB>address]";
    // an empty trap id gets the next free one.
    private void load() throws IOException {
        if (!dataFile.exists()) {
            return;
        }
        List<Trap> loaded = new ArrayList<>();
        for (String line : lines(new FileInputStream(dataFile))) {
            String[] f = line.split("\t", -1);
            if (f[0].equals("user") && f.length >= 6) {
                users.put(f[1], new String[] {f[2], f[3], f[4], f[5]});
            } else if (f[0].equals("trap") && f.length >= 5) {
                Trap t = new Trap();
                t.id = f[1].trim().isEmpty() ? 0 : Integer.parseInt(f[1].trim());
                t.lat = Double.parseDouble(f[2].trim());
                t.lng = Double.parseDouble(f[3].trim());
                t.type = Integer.parseInt(f[4].trim());
                t.num = f.length > 5 && !f[5].isEmpty() ? Integer.parseInt(f[5].trim()) : 1;
                t.owner = f.length > 6 && !f[6].isEmpty() ? f[6] : "admin";
                t.lastUser = f.length > 7 && !f[7].isEmpty() ? f[7] : t.owner;
                t.lastVote = f.length > 8 && !f[8].isEmpty() ? Long.parseLong(f[8].trim()) : System.currentTimeMillis();
                t.address = f.length > 9 ? f[9] : "";
                loaded.add(t);
                nextId = Math.max(nextId, t.id + 1);
            }
        }
        for (Trap t : loaded) {
            if (t.id == 0) {
                t.id = nextId++;
            }
            traps.put(t.id, t);
        }
    }

    private void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String[]> e : users.entrySet()) {
            sb.append("user\t").append(e.getKey()).append('\t').append(String.join("\t", e.getValue())).append('\n');
        }
        for (Trap t : traps.values()) {
            sb.append("trap\t").append(t.id).append('\t').append(t.lat).append('\t').append(t.lng).append('\t')
                    .append(t.type).append('\t').append(t.num).append('\t').append(t.owner).append('\t')
                    .append(t.lastUser).append('\t').append(t.lastVote).append('\t').append(t.address).append('\n');
        }
        Files.write(dataFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers
    private static String ok() {
        return "<status>OK</status>";
    }

    private static String error(String text) {
        return "<status>Error</status><error>" + esc(text) + "</error>";
    }

    /** First element text like the app's own reader; CDATA is unwrapped. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return null;
        }
        String s = m.group(1);
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
            s = s.substring(9, s.length() - 3);
        }
        return s;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> formParams(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s != null) {
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) {
                    m.put(URLDecoder.decode(p.substring(0, i), "UTF-8"), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
                }
            }
        }
        return m;
    }

    static List<String> lines(InputStream in) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : new String(readAll(in), StandardCharsets.UTF_8).split("\r?\n")) {
            if (!l.trim().isEmpty() && !l.startsWith("#")) {
                out.add(l);
            }
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
        ex.close();
    }
}
