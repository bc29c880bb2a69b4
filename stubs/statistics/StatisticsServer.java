/*
 * Stand-in for the statistics server, whose real host ReaderStatistics.ENDPOINT only names as a
 * placeholder. A single-file HTTP server on 127.0.0.1:
 *
 *     java stubs/statistics/StatisticsServer.java PORT
 *
 * with the app pointed at it by -Dreader.statistics.endpoint=http://127.0.0.1:PORT/reader/statistiche.php.
 * It takes the POSTed JSON events, answers 204 to a valid start, pdf or revoke event and 400 to
 * anything else, keeps per installation what it sent, forgets an installation on revoke and prints
 * each event with what it then holds.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatisticsServer {
    private static final Map<String, List<String>> INSTALLATIONS = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/reader/statistiche.php", StatisticsServer::handle);
        server.start();
        System.out.println("Statistics stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/reader/statistiche.php");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String event = field(body, "event");
        String installation = field(body, "installation");
        String version = field(body, "version");
        String day = field(body, "day");
        boolean valid = "POST".equals(exchange.getRequestMethod()) && installation != null && !installation.isEmpty()
                && ("revoke".equals(event)
                || "start".equals(event) && version != null
                || "pdf".equals(event) && version != null && day != null && day.matches("\\d{4}-\\d{2}-\\d{2}"));
        if (valid && event.equals("revoke")) {
            INSTALLATIONS.remove(installation);
        } else if (valid) {
            INSTALLATIONS.computeIfAbsent(installation, key -> new ArrayList<>())
                    .add(event + " " + (day != null ? day : version));
        }
        System.out.println((valid ? "204 " : "400 ") + body + " -> " + INSTALLATIONS);
        exchange.sendResponseHeaders(valid ? 204 : 400, -1);
        exchange.close();
    }

    /** The string value of a top-level key of a flat JSON object, or null. */
    private static String field(String json, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replace("\\/", "/") : null;
    }
}
