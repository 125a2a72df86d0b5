// Stand-in for the values server (getvaluesgraph2.php), which can't be had here: a small HTTP
// server on 127.0.0.1 that holds the sensor readings handed to it and answers the graph query.
//   java -cp target/classes valuesserver.ValuesServer 8080
// GET /add?cid=C&mid=M&time=SECONDS&temp=T&light=L&hum=H  stores one reading
// GET /i/ais/getvaluesgraph2.php?cid=C&mid=M&type=temp&interval=HOURS  answers
//   {"ais_sensor_values":[{"row":1,"ais_temp":"21","ais_light":"40","ais_hum":"55","time":"1765500000"},...]}
// with the readings of that central ID and MID of the last HOURS hours, oldest first; every row
// holds all three values, whatever the type.
package valuesserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValuesServer implements HttpHandler {

    private final List<String[]> readings = new ArrayList<>();
    private final HttpServer server;

    public ValuesServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addReading(String cid, int mid, long timeSeconds, int temp, int light, int hum) {
        readings.add(new String[]{cid, "" + mid, "" + timeSeconds, "" + temp, "" + light, "" + hum});
        readings.sort((a, b) -> Long.compare(Long.parseLong(a[2]), Long.parseLong(b[2])));
    }

    synchronized String answer(String cid, String mid, long hours) {
        long from = System.currentTimeMillis() / 1000 - hours * 3600;
        StringBuilder json = new StringBuilder("{\"ais_sensor_values\":[");
        int row = 0;
        for (String[] r : readings) {
            if (r[0].equals(cid) && r[1].equals(mid) && Long.parseLong(r[2]) >= from) {
                json.append(row == 0 ? "" : ",").append("{\"row\":").append(++row)
                        .append(",\"ais_temp\":\"").append(r[3]).append("\",\"ais_light\":\"").append(r[4])
                        .append("\",\"ais_hum\":\"").append(r[5]).append("\",\"time\":\"").append(r[2]).append("\"}");
            }
        }
        return json.append("]}").toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        int status = 200;
        try {
            if (exchange.getRequestURI().getPath().endsWith("/add")) {
                addReading(q.get("cid"), Integer.parseInt(q.get("mid")), Long.parseLong(q.get("time")),
                        Integer.parseInt(q.get("temp")), Integer.parseInt(q.get("light")), Integer.parseInt(q.get("hum")));
                body = "ok";
            } else if (exchange.getRequestURI().getPath().endsWith("/getvaluesgraph2.php")) {
                body = answer(q.get("cid"), q.get("mid"), Long.parseLong(q.get("interval")));
            } else {
                status = 404;
                body = "not found";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "bad request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ValuesServer server = new ValuesServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("values server on http://127.0.0.1:" + server.getPort() + "/i/ais/");
    }
}
