/*
 * STAND-IN for the SMS gateway (a SIM-card device), which this repository can't have. It is not
 * the device: a small HTTP server answering GET /api.jsp?act=... from its own state, which starts
 * from the ports in stubs/gateway-ports.json. An SMS sent to a number that one of its ports holds
 * arrives on that port; port settings, calls and SIM switches change that state.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayStub {
    public static final int DEFAULT_PORT = 11186;
    private static final int SIM_SLOTS = 8;

    private final HttpServer server;
    /** The ports as getPortList shows them. */
    public final JSONArray ports;
    /** Incoming SMS, oldest first. */
    public final List<JSONObject> messages = new CopyOnWriteArrayList<>();
    /** Sent SMS, indexed by the ID sendSms returned minus one. */
    public final List<JSONObject> sent = new CopyOnWriteArrayList<>();
    /** Calls placed with Atd and AtdByPort. */
    public final List<JSONObject> calls = new CopyOnWriteArrayList<>();
    /** Every act received, in order. */
    public final List<String> acts = new CopyOnWriteArrayList<>();
    /** Acts answered as failed, as a busy device answers them; tests may fill it. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();
    private int lastMessageId = 100;

    public GatewayStub(int port, Path portsFile) throws IOException {
        ports = JSON.parseArray(Files.readString(portsFile));
        for (int i = 0; i < ports.size(); i++) {
            ports.getJSONObject(i).fluentPut("State", "1").fluentPut("SimPool", "0")
                    .fluentPut("SimIndex", "1").fluentPut("Reboots", 0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.jsp", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = Stubs.parseForm(rawQuery == null ? "" : rawQuery);
        System.out.println("[gateway] " + query);
        JSONObject body;
        try {
            body = act(query);
        } catch (IllegalArgumentException e) {
            body = new JSONObject().fluentPut("Code", 0).fluentPut("Msg", e.getMessage());
        }
        Stubs.reply("gateway", exchange, 200, body);
    }

    private JSONObject act(Map<String, String> query) {
        String act = query.getOrDefault("act", "");
        acts.add(act);
        if (failing.contains(act)) {
            throw new IllegalArgumentException("Busy");
        }
        JSONObject ok = new JSONObject().fluentPut("Code", 1).fluentPut("Msg", "OK");
        switch (act) {
            case "ping":
                return ok;
            case "checkID":
                return ok.fluentPut("StartID", lastMessageId);
            case "getSmsList":
                int startId = Integer.parseInt(required(query, "StartID"));
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject message : messages) {
                    if (message.getIntValue("ID") > startId) {
                        list.add(0, message);
                    }
                }
                return ok.fluentPut("List", list);
            case "sendSms":
                return ok.fluentPut("ID", sendSms(byPhone(required(query, "Phone")),
                        required(query, "Receiver"), required(query, "Content")));
            case "getSendStatus":
                String id = required(query, "ID");
                for (JSONObject sms : sent) {
                    if (sms.getString("ID").equals(id)) {
                        return ok.fluentPut("ID", id).fluentPut("Status", sms.getString("Status"));
                    }
                }
                throw new IllegalArgumentException("Unknown ID " + id);
            case "getPortList":
                return ok.fluentPut("List", ports);
            case "setPhoneByPort":
                byPort(required(query, "Port")).put("Phone", required(query, "Phone"));
                return ok;
            case "rebootByPort":
                JSONObject rebooted = byPort(required(query, "Port"));
                rebooted.put("Reboots", rebooted.getIntValue("Reboots") + 1);
                return ok;
            case "setPortState":
                byPort(required(query, "Port")).put("State", required(query, "State"));
                return ok;
            case "Atd":
                return ok.fluentPut("CallID", call(byPhone(required(query, "Phone")), query));
            case "AtdByPort":
                return ok.fluentPut("CallID", call(byPort(required(query, "Port")), query));
            case "runUssd":
                return ok.fluentPut("Reply", ussd(byPhone(required(query, "Phone")), required(query, "Code")));
            case "runUssdByPort":
                return ok.fluentPut("Reply", ussd(byPort(required(query, "Port")), required(query, "Code")));
            case "runAt":
                return ok.fluentPut("Reply", at(byPhone(required(query, "Phone")), required(query, "Code")));
            case "runAtByPort":
                return ok.fluentPut("Reply", at(byPort(required(query, "Port")), required(query, "Code")));
            case "setSimPoolByPhone":
                byPhone(required(query, "Phone")).put("SimPool", "1");
                return ok;
            case "setSimPoolByPort":
                byPort(required(query, "Port")).fluentPut("SimPool", "1").put("SimIndex", required(query, "Index"));
                return ok;
            case "fromCSChannelAllNext":
                for (int i = 0; i < ports.size(); i++) {
                    nextSim(ports.getJSONObject(i));
                }
                return ok;
            case "fromCSChannelAllNextByPort":
                nextSim(byPort(required(query, "Port")));
                return ok;
            default:
                throw new IllegalArgumentException("Unknown act " + act);
        }
    }

    /** Records the SMS; one to a number of these ports arrives on that port. Returns its ID. */
    private int sendSms(JSONObject sender, String receiver, String content) {
        JSONObject target = findPhone(receiver);
        int id = sent.size() + 1;
        sent.add(new JSONObject().fluentPut("ID", String.valueOf(id)).fluentPut("From", sender.getString("Phone"))
                .fluentPut("Receiver", receiver).fluentPut("Content", content)
                .fluentPut("Status", target != null ? "Delivered" : "Sent"));
        if (target != null) {
            messages.add(new JSONObject().fluentPut("ID", ++lastMessageId)
                    .fluentPut("Time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")))
                    .fluentPut("Port", target.getString("Port")).fluentPut("Phone", target.getString("Phone"))
                    .fluentPut("From", sender.getString("Phone")).fluentPut("Message", escape(content)));
        }
        return id;
    }

    private int call(JSONObject port, Map<String, String> query) {
        calls.add(new JSONObject().fluentPut("Port", port.getString("Port"))
                .fluentPut("ToPhone", required(query, "ToPhone")).fluentPut("Time", query.getOrDefault("Time", "")));
        return calls.size();
    }

    private static String ussd(JSONObject port, String code) {
        if (!code.matches("[*#][0-9*#]*#")) {
            throw new IllegalArgumentException("Invalid USSD code " + code);
        }
        return "Port " + port.getString("Port") + " (" + port.getString("Phone") + "): USSD " + code + " accepted";
    }

    private static String at(JSONObject port, String code) {
        switch (code.trim().toUpperCase()) {
            case "AT":
                return "OK";
            case "AT+CIMI":
                return port.getString("IMSI") + " OK";
            case "AT+CCID":
                return "+CCID: " + port.getString("ICCID") + " OK";
            case "AT+CNUM":
                return "+CNUM: \"\",\"" + port.getString("Phone") + "\" OK";
            case "AT+COPS?":
                return "+COPS: 0,0,\"" + port.getString("Operator") + "\" OK";
            default:
                return "ERROR";
        }
    }

    private static void nextSim(JSONObject port) {
        port.put("SimIndex", String.valueOf(Integer.parseInt(port.getString("SimIndex")) % SIM_SLOTS + 1));
    }

    private JSONObject byPort(String port) {
        for (int i = 0; i < ports.size(); i++) {
            if (ports.getJSONObject(i).getString("Port").equals(port)) {
                return ports.getJSONObject(i);
            }
        }
        throw new IllegalArgumentException("Unknown port " + port);
    }

    private JSONObject byPhone(String phone) {
        JSONObject port = findPhone(phone);
        if (port == null) {
            throw new IllegalArgumentException("Unknown phone " + phone);
        }
        return port;
    }

    /** Matches by digits, so the E.164 form and the local form of a number are the same phone. */
    private JSONObject findPhone(String phone) {
        String digits = phone.replaceAll("\\D", "");
        for (int i = 0; i < ports.size(); i++) {
            // The local form may carry a trunk prefix 0 that the E.164 form drops.
            String own = ports.getJSONObject(i).getString("Phone").replaceAll("\\D", "").replaceFirst("^0+", "");
            if (!digits.isEmpty() && !own.isEmpty() && (digits.endsWith(own) || own.endsWith(digits))) {
                return ports.getJSONObject(i);
            }
        }
        return null;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter " + name);
        }
        return value;
    }

    /** The JavaScript escape() form in which the device sends SMS text. */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "@*_+-./".indexOf(c) >= 0) {
                escaped.append(c);
            } else if (c < 256) {
                escaped.append(String.format("%%%02X", (int) c));
            } else {
                escaped.append(String.format("%%u%04X", (int) c));
            }
        }
        return escaped.toString();
    }

}
