/*
 * Stand-in for the two vehicle count feeds the app reads: the bike-share stations feed
 * (Velib) and the app's own car feed (Autolib), which can't be reached here.
 * Serves on this machine the counts of a station-state file, one station a line:
 *   bike;NUMBER;AVAILABLE_BIKES;AVAILABLE_BIKE_STANDS;STATUS
 *   car;STATION_ID;CARS;PARKS;TECHNICAL_NAME
 * Start: java stubs/FeedServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class FeedServer {

    public static void main(String[] args) throws IOException {
        List<String> stations = Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8);
        StringBuilder bikes = new StringBuilder();
        StringBuilder cars = new StringBuilder();
        for (String line : stations) {
            String[] f = line.split(";");
            if (f[0].equals("bike")) {
                bikes.append(bikes.length() > 0 ? "," : "").append("{\"number\":").append(f[1])
                        .append(",\"available_bikes\":").append(f[2])
                        .append(",\"available_bike_stands\":").append(f[3])
                        .append(",\"status\":").append(quote(f[4])).append('}');
            } else if (f[0].equals("car")) {
                cars.append(cars.length() > 0 ? "," : "").append("{\"station_id\":").append(f[1])
                        .append(",\"cars\":").append(f[2])
                        .append(",\"parks\":").append(f[3])
                        .append(",\"name\":").append(quote(f[4])).append('}');
            }
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        final String bikeJson = "[" + bikes + "]";
        final String carJson = "[" + cars + "]";
        // Any query string is ignored here, even one with the contract and apiKey parameters the
        // public bike stations service requires. Each station object also carries only a number,
        // the two counts and a status, while the service's objects also give the name, address and
        // position.
        server.createContext("/vls/v1/stations", exchange -> answer(exchange, bikeJson));
        server.createContext("/content/paris-transport/autolib.php", exchange -> answer(exchange, carJson));
        server.start();
        System.out.println("Feeds on http://127.0.0.1:" + args[0]);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
