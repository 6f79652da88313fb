// Stand-in for APRS-IS and the tracker web API, on loopback only, for runs and tests; not the real services.
// Usage: java stubs/AprsStandIn.java <tcp-port> <http-port> [code name notes url]   (0 = any free port)
// TCP: banner, login `user CALL pass N ...`, `# logresp CALL verified|unverified, server STANDIN`;
// packet lines of verified clients go to the other clients, within each one's `r/lat/lon/km` filter.
// HTTP: /api/stations?hours=N, /api/station/<call>, /api/app/latest (the release from the arguments).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsStandIn {
    record Heard(String call, double lat, double lon, String symbol, String comment, long secs, String owner) {}

    static class Client {
        final Writer out;
        volatile double[] range; // lat, lon, km; null = no filter
        Client(Writer out) { this.out = out; }
        synchronized void send(String line) throws IOException { out.write(line + "\r\n"); out.flush(); }
        void setFilter(String f) {
            String[] r = f.trim().split("/");
            // Only an r/ range filter is read here, and any other filter leaves the range as it
            // was; APRS-IS servers also act on other filter kinds, such as b/ for callsigns and p/
            // for prefixes.
            if (r.length >= 4 && r[0].equals("r")) range = new double[]{Double.parseDouble(r[1]), Double.parseDouble(r[2]), Double.parseDouble(r[3])};
        }
    }

    static final List<Client> clients = new CopyOnWriteArrayList<>();
    static final List<Heard> heard = Collections.synchronizedList(new ArrayList<>());
    static String[] release = {"0", "", "", ""};

    public static void main(String[] a) throws Exception {
        if (a.length >= 6) release = Arrays.copyOfRange(a, 2, 6);
        InetAddress lo = InetAddress.getLoopbackAddress();
        ServerSocket tcp = new ServerSocket(Integer.parseInt(a[0]), 50, lo);
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(a[1])), 0);
        http.createContext("/", AprsStandIn::answer);
        http.start();
        System.out.println("stand-in ready tcp " + tcp.getLocalPort() + " http " + http.getAddress().getPort());
        while (true) { Socket s = tcp.accept(); new Thread(() -> serve(s)).start(); }
    }

    /** The public APRS-IS passcode: a 15-bit hash over the callsign without its SSID. */
    static int passcode(String call) {
        String c = call.toUpperCase().split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < c.length(); i += 2) {
            hash ^= c.charAt(i) << 8;
            if (i + 1 < c.length()) hash ^= c.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    static void serve(Socket s) {
        Client c = null;
        try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            c = new Client(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            c.send("# aprsc stand-in");
            String login = in.readLine();
            if (login == null) return;
            List<String> w = Arrays.asList(login.trim().split("\\s+"));
            String call = w.size() > 1 ? w.get(1) : "";
            int p = w.indexOf("pass");
            boolean verified = p > 0 && p + 1 < w.size() && w.get(p + 1).equals(String.valueOf(passcode(call)));
            int f = w.indexOf("filter");
            if (f > 0 && f + 1 < w.size()) c.setFilter(w.get(f + 1));
            c.send("# logresp " + call + (verified ? " verified" : " unverified") + ", server STANDIN");
            clients.add(c);
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#filter ")) c.setFilter(line.substring(8));
                else if (!line.startsWith("#") && verified && line.indexOf('>') > 0 && line.indexOf(':') > 0) relay(c, line);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent a bad filter
        } finally {
            clients.remove(c);
        }
    }

    static void relay(Client from, String line) {
        int colon = line.indexOf(':');
        String header = line.substring(0, colon);
        if (!header.contains(",qA")) line = header + ",qAC,STANDIN" + line.substring(colon);
        Heard h = position(header.substring(0, header.indexOf('>')), line.substring(line.indexOf(':') + 1));
        if (h != null) heard.add(h);
        // Lines whose position is not read here, messages among them, go to every other client
        // whatever its filter, and a repeated line is relayed again. APRS-IS servers send a
        // filtered client only matching packets and messages addressed to it, and drop a packet
        // repeated within 30 seconds.
        for (Client c : clients) {
            double[] r = c.range;
            if (c == from || (h != null && r != null && km(r[0], r[1], h.lat, h.lon) > r[2])) continue;
            try { c.send(line); } catch (IOException e) { clients.remove(c); }
        }
    }

    /** Uncompressed positions `! = / @` and objects `;`; null for anything else. */
    static Heard position(String src, String d) {
        String name = src, owner = null;
        int at;
        if (d.startsWith("!") || d.startsWith("=")) at = 1;
        else if (d.startsWith("/") || d.startsWith("@")) at = 8;
        else if (d.startsWith(";") && d.length() > 18) { name = d.substring(1, 10).trim(); owner = src; at = 18; }
        else return null;
        if (d.length() < at + 19) return null;
        String s = d.substring(at);
        try {
            double lat = Integer.parseInt(s.substring(0, 2)) + Double.parseDouble(s.substring(2, 7)) / 60;
            double lon = Integer.parseInt(s.substring(9, 12)) + Double.parseDouble(s.substring(12, 17)) / 60;
            if (s.charAt(7) == 'S') lat = -lat;
            if (s.charAt(17) == 'W') lon = -lon;
            return new Heard(name, lat, lon, "" + s.charAt(8) + s.charAt(18), s.substring(19), System.currentTimeMillis() / 1000, owner);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double x = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(x));
    }

    static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), query = Objects.toString(ex.getRequestURI().getQuery(), "");
        String body = null;
        if (path.equals("/api/app/latest")) {
            body = "{\"code\":" + Long.parseLong(release[0]) + ",\"name\":" + q(release[1]) + ",\"notes\":" + q(release[2]) + ",\"url\":" + q(release[3]) + "}";
        } else if (path.equals("/api/stations")) {
            double hours = query.startsWith("hours=") ? Double.parseDouble(query.substring(6)) : 1;
            long since = System.currentTimeMillis() / 1000 - (long) (hours * 3600);
            StringJoiner list = new StringJoiner(",", "{\"stations\":[", "]}");
            for (List<Heard> track : tracks(since).values()) {
                StringJoiner tail = new StringJoiner(",", "[", "]");
                for (Heard h : track) tail.add("[" + h.lat + "," + h.lon + "," + h.secs + "]");
                list.add(fields(track.get(track.size() - 1)).replaceFirst("}$", ",\"tail\":" + tail + "}"));
            }
            body = list.toString();
        } else if (path.startsWith("/api/station/")) {
            List<Heard> track = tracks(0).get(URLDecoder.decode(path.substring(13), StandardCharsets.UTF_8));
            if (track != null) body = fields(track.get(track.size() - 1));
        }
        byte[] out = (body == null ? "{\"error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(body == null ? 404 : 200, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    /** Positions heard since [since] (unix seconds), by station, oldest first. */
    static Map<String, List<Heard>> tracks(long since) {
        Map<String, List<Heard>> by = new LinkedHashMap<>();
        synchronized (heard) {
            for (Heard h : heard) if (h.secs >= since) by.computeIfAbsent(h.call, k -> new ArrayList<>()).add(h);
        }
        return by;
    }

    static String fields(Heard h) {
        return "{\"callsign\":" + q(h.call) + ",\"lat\":" + h.lat + ",\"lon\":" + h.lon + ",\"symbol\":" + q(h.symbol)
            + ",\"comment\":" + q(h.comment) + ",\"last_heard\":" + h.secs + ",\"owner\":" + (h.owner == null ? "null" : q(h.owner)) + "}";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }
}
