/*
 * Tests the gateway functions through the app's window against the gateway stub that AppDriver
 * starts. One app instance is started and connected once and shared by every test. Because JUnit
 * fixes no particular order, each test that disconnects, makes the stub fail or edits a port puts
 * it back. Actions run on the JavaFX thread through AppDriver. The test then polls the stub's
 * recorded lists (sent, messages, calls, acts, ports) or the log area until the expected change
 * shows up.
 */
package org.example;

import static org.example.AppDriver.dialog;
import static org.example.AppDriver.fill;
import static org.example.AppDriver.fx;
import static org.example.AppDriver.gateway;
import static org.example.AppDriver.later;
import static org.example.AppDriver.log;
import static org.example.AppDriver.press;
import static org.example.AppDriver.selectLeaf;
import static org.example.AppDriver.waitFor;
import static org.example.AppDriver.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.example.entity.PortInfo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 7 to 27: the gateway's jobs, driven through the window, its function tree and dialogs,
 * against the gateway stand-in.
 */
class GatewayJobsTest {
    private static Main main;

    @BeforeAll
    static void start() throws Exception {
        // Saves an empty account ID and key in the app's config. startConnected returns only after
        // the version-check line and the port count have been logged.
        AppDriver.startStubs("", "");
        main = AppDriver.startConnected();
    }

    /**
     * Reads texts through the app's own resources, so assertions match whatever language its
     * strings are in.
     */
    private static String text(String key) {
        return main.resourceManager.getString(key);
    }

    /**
     * Returns the stub's live record for the port. Tests edit it to change what the gateway
     * reports and read it to see what a dialog changed; a missing port fails the test through
     * orElseThrow.
     */
    private static JSONObject port(String port) {
        return gateway.ports.stream().map(JSONObject.class::cast)
                .filter(item -> item.getString("Port").equals(port)).findFirst().orElseThrow();
    }

    /** Selects the leaf and returns the dialog it opens, whose title is the leaf's caption. */
    private static DialogPane open(String key) throws Exception {
        // The dialog is found by its title, which equals the leaf's caption.
        selectLeaf(main, key);
        return dialog(text(key));
    }

    /** Clicks connect and waits for what it does, unless it opens a dialog. */
    private static void clickConnect(boolean opensDialog) throws Exception {
        // fx waits for the click's handler to return, which an opened dialog would hold up; later
        // returns at once, so the caller can then find and answer the dialog.
        if (opensDialog) {
            later(() -> main.uiComponents.getConnectButton().fire());
        } else {
            fx(() -> {
                main.uiComponents.getConnectButton().fire();
                return null;
            });
        }
    }

    @Test
    void connectFillsThePortTableAndDisconnectClearsIt() throws Exception {
        List<String> phones = fx(() -> main.uiComponents.getPortTable().getItems().stream()
                .map(PortInfo::getPhone).collect(Collectors.toList()));
        // The expected label counts 4 numbers, although five ports have a non-empty phone; "12345"
        // is not counted.
        assertEquals(List.of("+8613800138000", "+8613912345678", "+447400123456", "+4915123456789", "12345", ""), phones);
        assertEquals("已加载 6个端口，读取到 4个号码。", fx(() -> main.uiComponents.getPortStatisticsLabel().getText()));

        // The first click disconnects, because start left the app connected; the table empties and
        // the label returns to its template text.
        clickConnect(false);
        waitForLog(main, text("disconnected"));
        assertTrue(fx(() -> main.uiComponents.getPortTable().getItems().isEmpty()));
        assertEquals(text("portStatistics"), fx(() -> main.uiComponents.getPortStatisticsLabel().getText()));

        fx(() -> {
            // A blank URL counts as none and is refused with noApiUrlSelected.
            main.uiComponents.getApiUrlField().setText(" ");
            return null;
        });
        clickConnect(false);
        waitForLog(main, text("noApiUrlSelected"));

        fx(() -> {
            // No scheme and port 1, so connecting fails, an error dialog opens and the client
            // stays disconnected.
            main.uiComponents.getApiUrlField().setText("127.0.0.1:1");
            return null;
        });
        clickConnect(true);
        DialogPane warning = dialog(text("error"));
        assertEquals(text("connectionError"), warning.getContentText());
        press(warning, ButtonType.OK.getText());
        assertFalse(main.apiClient.isConnected());
        // Other tests rely on the app being connected.
        reconnect();

        // The two clicks disconnect and then connect. The connection succeeds while the port list
        // read fails, so the client is connected but the table stays empty.
        gateway.failing.add("getPortList");
        clickConnect(false);
        clickConnect(false);
        gateway.failing.clear();
        assertTrue(main.apiClient.isConnected());
        assertTrue(fx(() -> main.uiComponents.getPortTable().getItems().isEmpty()));
    }

    private static void reconnect() throws Exception {
        AppDriver.toggleConnection(main);
        assertTrue(main.apiClient.isConnected());
    }

    @Test
    void dialogsNeedAConnection() throws Exception {
        // Disconnects so that the tree leaf is refused.
        clickConnect(false);
        // Only log text added after this point is checked.
        String before = log(main);
        selectLeaf(main, "setPortState");
        waitFor("the refusal", () -> {
            try {
                return log(main).length() > before.length();
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(log(main).substring(before.length()).contains(text("noApiConnected")));
        assertFalse(AppDriver.dialogOpen(text("setPortState")));
        reconnect();
    }

    @Test
    void refreshShowsTheGatewaysCurrentPorts() throws Exception {
        // Edits port 6 in the stub; the table is expected to show the number as "+12015550123".
        // The edit is undone afterwards for the other tests.
        port("6").put("Phone", "2015550123");
        fx(() -> {
            main.uiComponents.getRefreshPortsButton().fire();
            return null;
        });
        waitFor("port 6's number", () -> {
            try {
                return fx(() -> main.uiComponents.getPortTable().getItems().get(5).getPhone()).equals("+12015550123");
            } catch (Exception e) {
                return false;
            }
        });
        port("6").put("Phone", "");

        // A rise in the stub's getPortList count shows that the tree leaf triggered a port read.
        long before = gateway.acts.stream().filter("getPortList"::equals).count();
        selectLeaf(main, "getPortList");
        waitFor("getPortList from the tree", () -> gateway.acts.stream().filter("getPortList"::equals).count() > before);
    }

    @Test
    void sendSmsDeliversTheTextEncodedOnceAndItArrivesOnTheReceivingPort() throws Exception {
        // The new SMS is expected at this index of the stub's sent list.
        int sent = gateway.sent.size();
        DialogPane send = open("sendSms");
        // Fields are sender, receiver and text. The '%' and the non-ASCII characters check that
        // the text arrives exactly as typed.
        fill(send, "+8613800138000", "+447400123456", "hi there, 你好 100%");
        press(send, text("send"));
        waitFor("the SMS", () -> gateway.sent.size() > sent);
        JSONObject sms = gateway.sent.get(sent);
        assertEquals("hi there, 你好 100%", sms.getString("Content"));
        assertEquals("+447400123456", sms.getString("Receiver"));
        assertEquals("Delivered", sms.getString("Status"));
        // The stub delivers the SMS to the receiving number's port (3), with the sender recorded
        // without its +86 prefix.
        JSONObject arrived = gateway.messages.get(gateway.messages.size() - 1);
        assertEquals("3", arrived.getString("Port"));
        assertEquals("13800138000", arrived.getString("From"));

        DialogPane empty = open("sendSms");
        // With an empty text nothing is sent; after the pause the count is still one above the
        // start.
        fill(empty, "+8613800138000", "+447400123456", "");
        press(empty, text("send"));
        Thread.sleep(500);
        assertEquals(sent + 1, gateway.sent.size());
    }

    @Test
    void smsIdListAndSendStatusAreRead() throws Exception {
        // Creates an SMS with a known ID for the status query.
        gatewaySends("+8613912345678", "status check");
        String id = gateway.sent.get(gateway.sent.size() - 1).getString("ID");

        selectLeaf(main, "getSmsStartID");
        // The logged start ID must equal the ID of the stub's newest message.
        waitForLog(main, text("smsStartIDUpdated") + ": " + gateway.messages.get(gateway.messages.size() - 1).getIntValue("ID"));

        selectLeaf(main, "getSmsList");
        // The list is logged with the content escaped, so the space appears as %20.
        waitForLog(main, "status%20check");

        DialogPane status = open("getSendStatus");
        // The ID is padded with spaces, and the status is still found.
        fill(status, " " + id + " ");
        press(status, ButtonType.OK.getText());
        waitForLog(main, "\"Status\":\"Delivered\"");
    }

    /** An SMS from port 1 to the given number, sent as the app's send dialog does. */
    private static void gatewaySends(String receiver, String content) throws Exception {
        int sent = gateway.sent.size();
        // Calls the client directly from the test thread, skipping the dialog.
        main.apiClient.sendSms("+8613800138000", receiver, content);
        waitFor("the SMS", () -> gateway.sent.size() > sent);
    }

    @Test
    void portSettingsChangeTheGatewayState() throws Exception {
        DialogPane phone = open("setPhoneByPort");
        fill(phone, "6", "+12015550123");
        press(phone, text("set"));
        waitFor("port 6's number", () -> port("6").getString("Phone").equals("+12015550123"));
        port("6").put("Phone", "");

        DialogPane reboot = open("rebootByPort");
        fill(reboot, "2");
        press(reboot, text("reboot"));
        // Expects exactly one reboot, so it holds only while no other test reboots port 2.
        waitFor("port 2 to reboot", () -> port("2").getIntValue("Reboots") == 1);

        DialogPane state = open("setPortState");
        fill(state, "4", "0");
        press(state, text("set"));
        waitFor("port 4's state", () -> port("4").getString("State").equals("0"));
    }

    @Test
    void callsArePlacedByPhoneAndByPort() throws Exception {
        DialogPane byPhone = open("atdByPhone");
        // The caller +447400123456 is on port 3; an empty duration is recorded as an empty Time.
        fill(byPhone, "+447400123456", "+8613912345678", "");
        press(byPhone, text("call"));
        waitFor("the call", () -> gateway.calls.stream().anyMatch(call -> call.getString("Port").equals("3")
                && call.getString("ToPhone").equals("+8613912345678") && call.getString("Time").isEmpty()));

        DialogPane byPort = open("atdByPort");
        fill(byPort, "2", "+447400123456", "30");
        press(byPort, text("call"));
        waitFor("the call", () -> gateway.calls.stream().anyMatch(call -> call.getString("Port").equals("2")
                && call.getString("ToPhone").equals("+447400123456") && call.getString("Time").equals("30")));
    }

    @Test
    void ussdAndAtCommandsAreAnswered() throws Exception {
        // Each expected reply is the text the stub gives for that code and port, and it must
        // appear in the log.
        run("runUssdByPhone", "+4915123456789", "*100#", "Port 4 (015123456789): USSD *100# accepted");
        run("runUssdByPort", "1", "*#06#", "Port 1 (13800138000): USSD *#06# accepted");
        run("runAtByPhone", "+8613912345678", "AT+CIMI", "460001234567802 OK");
        run("runAtByPort", "3", "AT+CCID", "+CCID: 89440012345678901203 OK");
    }

    /** Runs a code in the dialog of this leaf, for this phone or port, and waits for its reply in the log. */
    private static void run(String key, String target, String code, String reply) throws Exception {
        DialogPane dialog = open(key);
        fill(dialog, target, code);
        press(dialog, text("run"));
        waitForLog(main, reply);
    }

    @Test
    void simPoolsAreSetAndSwitched() throws Exception {
        DialogPane byPhone = open("setSimPoolByPhone");
        fill(byPhone, "+447400123456");
        press(byPhone, ButtonType.OK.getText());
        // Setting by phone puts the pool of the number's port (3) to 1.
        waitFor("port 3's SIM pool", () -> port("3").getString("SimPool").equals("1"));

        DialogPane byPort = open("setSimPoolByPort");
        fill(byPort, "5", "3");
        press(byPort, text("set"));
        waitFor("port 5's SIM", () -> port("5").getString("SimIndex").equals("3"));

        // After the switch to the next SIM, port 5 must move from 3 to 4 and port 1 must differ
        // from its earlier index.
        String before = port("1").getString("SimIndex");
        selectLeaf(main, "fromCSChannelAllNext");
        waitFor("every port on its next SIM", () -> port("5").getString("SimIndex").equals("4")
                && !port("1").getString("SimIndex").equals(before));

        DialogPane next = open("fromCSChannelAllNextByPort");
        fill(next, "5");
        press(next, text("next"));
        // Switching port 5 alone moves it one further, from 4 to 5.
        waitFor("port 5's next SIM", () -> port("5").getString("SimIndex").equals("5"));
    }

    @Test
    void smsPollingFollowsTheIncomingMessages() throws Exception {
        // The first poll fails with the stub's "Busy" answer, which is logged. Polling keeps
        // going, because after the failures are cleared the start ID follows the new message.
        gateway.failing.add("getSmsList");
        selectLeaf(main, "startSmsPolling");
        waitForLog(main, "getSmsList: Busy");
        gateway.failing.clear();
        gatewaySends("+4915123456789", "polled");
        int id = gateway.messages.get(gateway.messages.size() - 1).getIntValue("ID");
        // The client's start ID must reach the newest message's ID.
        waitFor("the start ID to follow", () -> main.apiClient.getCurrentStartID() == id);

        selectLeaf(main, "stopSmsPolling");
        waitForLog(main, text("smsPollingStopped"));
    }

    @Test
    void portPollingReadsThePortsUntilStopped() throws Exception {
        selectLeaf(main, "startPortPolling");
        waitForLog(main, text("portPollingStarted"));
        long before = gateway.acts.stream().filter("getPortList"::equals).count();
        // Two further reads after the start line show that the reads repeat.
        waitFor("two more port reads", () -> gateway.acts.stream().filter("getPortList"::equals).count() >= before + 2);

        selectLeaf(main, "stopPortPolling");
        // Stops the polling so that its reads do not go on during the other tests.
        waitForLog(main, text("portPollingStopped"));
    }
}
