/*
 * Starts the two STAND-INS, the SMS gateway (GatewayStub) and the number platform (PlatformStub),
 * on their default ports or on the ports given as arguments, and holds what both use.
 */
package stubs;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class Stubs {
    public static final Path GATEWAY_PORTS = Path.of("stubs", "gateway-ports.json");
    public static final Path PLATFORM_DATA = Path.of("stubs", "platform-data.json");

    public static void main(String[] args) throws IOException {
        int gatewayPort = args.length > 0 ? Integer.parseInt(args[0]) : GatewayStub.DEFAULT_PORT;
        int platformPort = args.length > 1 ? Integer.parseInt(args[1]) : PlatformStub.DEFAULT_PORT;
        new GatewayStub(gatewayPort, GATEWAY_PORTS);
        new PlatformStub(platformPort, PLATFORM_DATA);
        System.out.println("Gateway stand-in on http://localhost:" + gatewayPort
                + ", platform stand-in on http://localhost:" + platformPort + "/");
    }

    /** Decodes a query string or a form body. */
    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void reply(String name, HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        System.out.println("[" + name + "] -> " + status + " " + body.toJSONString());
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
