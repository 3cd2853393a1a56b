/*
 * STAND-IN for the number platform, which this repository can't have. It is not the real
 * platform: a small HTTP server that does the platform's work from its own data file
 * (stubs/platform-data.json) and its memory, for the app to run and be tested against.
 * It serves the version record, lists products with paging and filters, checks the account ID
 * and the request signature, and records kept-alive numbers, uploaded SMS and uploaded numbers.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;

public class PlatformStub {
    public static final int DEFAULT_PORT = 8080;

    private final HttpServer server;
    /** The latest version record; tests may change it. */
    public final JSONObject version;
    private final JSONObject account;
    private final JSONArray products;
    /** Number -> time of its last keep-alive. */
    public final Map<String, Long> activeNumbers = new ConcurrentHashMap<>();
    /** The uploaded SMS, decoded, in the order they came. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Product ID -> the numbers uploaded to it. */
    public final Map<String, Set<String>> uploadedNumbers = new ConcurrentHashMap<>();

    public PlatformStub(int port, Path dataFile) throws IOException {
        JSONObject data = JSON.parseObject(Files.readString(dataFile));
        version = data.getJSONObject("version");
        account = data.getJSONObject("account");
        products = data.getJSONArray("products");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = Stubs.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("[platform] " + exchange.getRequestMethod() + " " + path + " " + params);

        if (path.equals("/api/version")) {
            Stubs.reply("platform", exchange, 200, version);
            return;
        }
        String refusal = checkSignature(params);
        if (refusal != null) {
            Stubs.reply("platform", exchange, 401, answer(refusal));
            return;
        }
        switch (path) {
            case "/api/products":
                Stubs.reply("platform", exchange, 200, listProducts(params));
                break;
            case "/api/activated":
                long now = System.currentTimeMillis();
                for (String number : params.getOrDefault("numbers", "").split(",")) {
                    if (!number.isEmpty()) {
                        activeNumbers.put(number, now);
                    }
                }
                Stubs.reply("platform", exchange, 200, answer("OK").fluentPut("active", activeNumbers.size()));
                break;
            case "/api/messages":
                JSONArray received = JSON.parseArray(params.getOrDefault("messages", "[]"));
                for (int i = 0; i < received.size(); i++) {
                    messages.add(received.getJSONObject(i));
                }
                Stubs.reply("platform", exchange, 200, answer("OK").fluentPut("count", received.size()));
                break;
            case "/api/numbers":
                uploadNumber(exchange, params);
                break;
            default:
                Stubs.reply("platform", exchange, 404, answer("Unknown path " + path));
        }
    }

    /** Null when the account and the signature hold, else the reason of the refusal. */
    private String checkSignature(Map<String, String> params) {
        if (!account.getString("accountId").equals(params.get("accountId"))) {
            return "Unknown account";
        }
        TreeMap<String, String> signed = new TreeMap<>(params);
        signed.remove("sign");
        signed.values().removeIf(String::isEmpty);
        String original = signed.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&")) + "&secret=" + account.getString("apiKey");
        if (!DigestUtils.md5Hex(original).toUpperCase().equals(params.get("sign"))) {
            return "Invalid signature";
        }
        return null;
    }

    private JSONObject listProducts(Map<String, String> params) {
        List<JSONObject> matched = new ArrayList<>();
        for (int i = 0; i < products.size(); i++) {
            JSONObject product = products.getJSONObject(i);
            JSONObject software = product.getJSONObject("obSoftware");
            if (matches(product.getString("id"), params.get("id"), true)
                    && matches(software.getString("brand"), params.get("software"), false)
                    && matches(software.getString("name"), params.get("productName"), false)) {
                matched.add(product);
            }
        }
        int page = Integer.parseInt(params.getOrDefault("page", "0"));
        int size = Integer.parseInt(params.getOrDefault("size", "10"));
        int from = Math.min(page * size, matched.size());
        int to = Math.min(from + size, matched.size());
        return answer(matched.isEmpty() ? "No matching product" : "OK")
                .fluentPut("content", matched.subList(from, to))
                .fluentPut("element", matched.size());
    }

    private static boolean matches(String value, String filter, boolean exact) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return exact ? filter.equals(value) : value.toLowerCase().contains(filter.toLowerCase());
    }

    private void uploadNumber(HttpExchange exchange, Map<String, String> params) throws IOException {
        String productId = params.getOrDefault("productId", "");
        String phone = params.getOrDefault("phone", "");
        boolean known = false;
        for (int i = 0; i < products.size(); i++) {
            known |= products.getJSONObject(i).getString("id").equals(productId);
        }
        if (!known) {
            Stubs.reply("platform", exchange, 404, answer("Unknown product " + productId));
        } else if (!isValid(phone)) {
            Stubs.reply("platform", exchange, 400, answer("Invalid number: " + phone));
        } else if (!uploadedNumbers.computeIfAbsent(productId, id -> ConcurrentHashMap.newKeySet()).add(phone)) {
            Stubs.reply("platform", exchange, 409, answer("Number " + phone + " already uploaded to product " + productId));
        } else {
            Stubs.reply("platform", exchange, 200, answer("OK"));
        }
    }

    private static boolean isValid(String phone) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse(phone, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    private static JSONObject answer(String message) {
        return new JSONObject().fluentPut("message", message);
    }


}
