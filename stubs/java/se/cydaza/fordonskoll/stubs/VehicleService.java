/*
 * Stand-in for the vehicle service that the maker's libread points at, which can't be had here.
 * It answers the addresses that stubs/libread.c hands out from the invented records in
 * stubs/vehicles:
 *   /fordon/<key>        {"response": the record without tekniskaData}
 *   /tekniskadata/<key>  {"response": {"tekniskaData": the record's}}
 *   /foto/<key>          the photo <regNr>.png beside the records, 404 where there is none
 * A key is a registration number, a personal plate or a chassis number. An unknown key gets the
 * service's error, and a request without libread's header gets 401.
 */
package se.cydaza.fordonskoll.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleService {
    /** The header that stubs/libread.c hands out. */
    private static final String HEADER_NAME = "X-Stub-Key";
    private static final String HEADER_VALUE = "stub-key-1";

    private final File folder;
    private final List<JSONObject> records = new ArrayList<>();
    private final HttpServer server;

    /**
     * Serves the records of folder on the loopback address; port 0 takes a free one.
     */
    public VehicleService(File folder, int port) throws IOException, JSONException {
        this.folder = folder;
        for (File file : folder.listFiles((dir, name) -> name.endsWith(".json"))) {
            records.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address, as the system property fordonskoll.service takes it. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject find(String key) {
        for (JSONObject record : records) {
            JSONObject identification = record.optJSONObject("fordonsIdentifikation");
            for (String field : new String[] { "regNr", "personligtSkyltNr", "chassiNr" }) {
                if (key.equalsIgnoreCase(identification.optString(field, null))) {
                    return record;
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // "", the kind of answer, the key
        String[] path = exchange.getRequestURI().getPath().split("/", 3);
        int code = 200;
        byte[] body = new byte[0];
        try {
            JSONObject record = path.length == 3 ? find(path[2]) : null;
            if (!HEADER_VALUE.equals(exchange.getRequestHeaders().getFirst(HEADER_NAME))) {
                code = 401;
            } else if (path.length < 3 || !path[1].matches("fordon|tekniskadata|foto")) {
                code = 404;
            } else if (path[1].equals("foto")) {
                File photo = record == null ? null
                        : new File(folder, record.getJSONObject("fordonsIdentifikation").getString("regNr") + ".png");
                if (photo != null && photo.isFile()) {
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    body = Files.readAllBytes(photo.toPath());
                } else {
                    code = 404;
                }
            } else {
                JSONObject answer = new JSONObject();
                if (record == null) {
                    answer.put("error", new JSONObject()
                            .put("message", "Uppgifter kan inte lämnas. Det finns inget fordon med beteckningen "
                                    + path[2] + ". Kontakta kundtjänst vid frågor.")
                            .put("temporary", false));
                } else if (path[1].equals("fordon")) {
                    JSONObject vehicle = new JSONObject(record.toString());
                    vehicle.remove("tekniskaData");
                    answer.put("response", vehicle);
                } else {
                    answer.put("response", new JSONObject().put("tekniskaData", record.get("tekniskaData")));
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            code = 500;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
