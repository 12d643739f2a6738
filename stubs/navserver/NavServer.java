// Stand-in for the navigation server (see README): serves the GPX tracks of a folder on 127.0.0.1,
// matching each by following its own points.
package navserver;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public final class NavServer {
    private static final Map<String, Double> SPEED_KMH = Map.of("foot", 5.0, "bike", 15.0, "car", 50.0);
    private static final Pattern MATCH = Pattern.compile(".*/tracks/(\\d+)/match");
    private static final double TURN_DEG = 30, TURN_SPAN_M = 20;

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("Navigation server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free one. With a token, requests must carry it as a Bearer header. */
    public static HttpServer start(int port, File dir, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            Matcher m = MATCH.matcher(ex.getRequestURI().getPath());
            Map<String, String> q = new HashMap<>();
            for (String kv : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) {
                String[] p = kv.split("=", 2);
                if (p.length == 2) q.put(p[0], URLDecoder.decode(p[1], StandardCharsets.UTF_8));
            }
            File gpx = new File(dir, (m.matches() ? m.group(1) : "-") + ".gpx");
            int code = 200;
            String body;
            if (token != null && !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                body = "Token refused";
            } else if (!gpx.isFile()) {
                code = 404;
                body = "Unknown track";
            } else {
                body = match(gpx, q.get("name"), SPEED_KMH.getOrDefault(q.getOrDefault("profile", "car"), 50.0) / 3.6);
            }
            byte[] bytes = (code == 200 ? body : "{\"error\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /** The track points of a GPX file as {lat, lon}, in order. */
    public static List<double[]> readPoints(Document gpx) {
        NodeList nodes = gpx.getElementsByTagName("trkpt");
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            points.add(new double[] {Double.parseDouble(e.getAttribute("lat")), Double.parseDouble(e.getAttribute("lon"))});
        }
        return points;
    }

    public static Document parse(File gpx) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx);
        } catch (Exception e) {
            throw new IOException("Unreadable track " + gpx, e);
        }
    }

    private static String match(File file, String name, double mps) throws IOException {
        Document gpx = parse(file);
        List<double[]> p = readPoints(gpx);
        NodeList names = gpx.getElementsByTagName("name");
        if (name == null && names.getLength() > 0) name = names.item(0).getTextContent().trim();
        double total = 0, sinceLast = 0;
        StringJoiner maneuvers = new StringJoiner(","), geometry = new StringJoiner(",");
        for (int i = 1, bend = 0; i < p.size(); i++) {
            double d = dist(p.get(i - 1), p.get(i));
            total += d;
            sinceLast += d;
            if (i == p.size() - 1) break;
            if (i <= bend) continue;
            // The bearings in and out over some metres on each side, so GPS jitter makes no turn.
            int back = i - 1, ahead = i + 1;
            while (back > 0 && dist(p.get(back), p.get(i)) < TURN_SPAN_M) back--;
            while (ahead < p.size() - 1 && dist(p.get(i), p.get(ahead)) < TURN_SPAN_M) ahead++;
            double turn = (bearing(p.get(i), p.get(ahead)) - bearing(p.get(back), p.get(i)) + 540) % 360 - 180;
            double a = Math.abs(turn);
            if (a < TURN_DEG) continue;
            boolean right = turn > 0;
            String text = a >= 160 ? "Make a U-turn" : (a < 60 ? "Bear " : a < 120 ? "Turn " : "Sharp turn ") + (right ? "right" : "left");
            // Types as Valhalla numbers them: 9-12 slight, plain, sharp right, U-turn; 13-16 U-turn back to slight left.
            int type = a >= 160 ? 12 : a < 60 ? 9 : a < 120 ? 10 : 11;
            maneuvers.add(maneuver(right ? type : 25 - type, text, text + " ahead", text + " now", p.get(i), sinceLast, mps));
            sinceLast = 0;
            // The points within the same bend belong to this turn.
            bend = i;
            while (bend < p.size() - 2 && dist(p.get(i), p.get(bend + 1)) < TURN_SPAN_M) bend++;
        }
        maneuvers.add(maneuver(4, "Arrive at your destination", "Your destination is ahead", "You have arrived",
                p.get(p.size() - 1), sinceLast, mps));
        for (double[] pt : p) geometry.add("[" + pt[0] + "," + pt[1] + "]");
        return String.format(Locale.ROOT, "{\"mode\":\"follow-line\",\"name\":%s,\"distanceKm\":%.3f,\"durationSec\":%d,"
                + "\"reason\":\"No road network here: the route follows the track's own points\","
                + "\"maneuvers\":[%s],\"geometry\":[%s]}", quote(name), total / 1000, Math.round(total / mps), maneuvers, geometry);
    }

    private static String maneuver(int type, String text, String voice, String arrival, double[] at, double m, double mps) {
        return String.format(Locale.ROOT, "{\"type\":%d,\"text\":\"%s\",\"voice\":\"%s\",\"arrival\":\"%s\",\"lat\":%s,\"lon\":%s,"
                + "\"distMeters\":%d,\"timeSec\":%d}", type, text, voice, arrival, at[0], at[1], Math.round(m), Math.round(m / mps));
    }

    private static double dist(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double la = Math.toRadians(a[0]), lb = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lb),
                Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dLon)));
    }

    private static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ") + "\"";
    }
}
