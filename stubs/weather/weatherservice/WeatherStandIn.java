// Stand-in for the weather service that the app calls over HTTP and that this machine can't reach:
// a small HTTP server on loopback that computes its answers from stubs/weather/cities.csv and the
// request. start() binds a free port and points the JVM's http.proxyHost and http.proxyPort at it,
// so that the app's URLs stay as written.
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherStandIn {

    private WeatherStandIn() {
    }

    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, false));
        server.createContext("/data/2.5/forecast/daily", exchange -> answer(exchange, true));
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private static void answer(HttpExchange exchange, boolean daily) throws IOException {
        Map<String, String> query = new HashMap<>();
        // appid is never checked; the real OpenWeatherMap service answers 401 to a missing or
        // invalid key.
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
        }
        String[] city = null;
        for (String line : Files.readAllLines(Paths.get("stubs/weather/cities.csv"))) {
            String[] fields = line.split(",");
            // The whole of q is compared with the name only, so "London,uk" finds nothing here,
            // while the real service accepts a country code after a comma.
            if (!line.startsWith("#") && fields[0].equalsIgnoreCase(query.get("q"))) {
                city = fields;
            }
        }
        boolean metric = "metric".equals(query.get("units"));
        // An unknown city is told by the body's cod, with status 200, so each download reads it.
        String body = city == null ? "{\"cod\":\"404\",\"message\":\"city not found\"}"
                : daily ? forecast(city, metric, Integer.parseInt(query.getOrDefault("cnt", "7")))
                : current(city, metric);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Always status 200; the real service sends its city-not-found body with status 404.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** city: name, country, °C, hPa, humidity, wind, sunrise, sunset, conditions. */
    private static String current(String[] city, boolean metric) {
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return String.format(Locale.ROOT, "{\"cod\":200,\"name\":\"%s\",\"dt\":%d,"
                        + "\"main\":{\"temp\":%s,\"pressure\":%s,\"humidity\":%s},\"wind\":{\"speed\":%s},"
                        + "\"sys\":{\"country\":\"%s\",\"sunrise\":%d,\"sunset\":%d},\"weather\":[%s]}",
                city[0], System.currentTimeMillis() / 1000, temperature(Double.parseDouble(city[2]), metric),
                city[3], city[4], city[5], city[1],
                today.atTime(LocalTime.parse(city[6])).toEpochSecond(ZoneOffset.UTC),
                today.atTime(LocalTime.parse(city[7])).toEpochSecond(ZoneOffset.UTC), condition(city, 0));
    }

    /** Day i from today: its max rises 0 to 2 degrees above the city's temperature, its min falls 3 or 4 below. */
    private static String forecast(String[] city, boolean metric, int days) {
        StringBuilder list = new StringBuilder();
        double celsius = Double.parseDouble(city[2]);
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        for (int i = 0; i < days; i++) {
            list.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"dt\":%d,\"temp\":{\"min\":%s,\"max\":%s},\"humidity\":%s,\"weather\":[%s]}",
                    today.plusDays(i).atTime(12, 0).toEpochSecond(ZoneOffset.UTC),
                    temperature(celsius - 3 - i % 2, metric), temperature(celsius + i % 3, metric),
                    city[4], condition(city, i)));
        }
        return String.format("{\"cod\":\"200\",\"city\":{\"name\":\"%s\",\"country\":\"%s\"},\"cnt\":%d,\"list\":[%s]}",
                city[0], city[1], days, list);
    }

    private static String temperature(double celsius, boolean metric) {
        return String.valueOf(Math.round((metric ? celsius : celsius + 273.15) * 100) / 100.0);
    }

    private static String condition(String[] city, int day) {
        String[] conditions = city[8].split(";");
        String[] condition = conditions[day % conditions.length].split("/");
        return String.format("{\"id\":%s,\"main\":\"%s\",\"description\":\"%s\"}", condition[0], condition[1], condition[2]);
    }
}
