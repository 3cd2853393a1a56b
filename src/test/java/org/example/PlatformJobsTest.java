/*
 * Drives one running app through its JavaFX controls and checks what reaches the platform and
 * gateway stubs that AppDriver exposes as platform and gateway. It covers three things: the init
 * button starting and stopping number and SMS polling, paging and searching in the product list
 * dialog, and uploading the gateway ports' numbers to a picked product. Each step fires a control
 * through click and then waits, with dialog, waitFor or waitForLog, for the dialog, log line or
 * stub state that should follow. All tests share the app and the stubs and run in no set order, so
 * a test that disconnects, empties the ports or saves another key puts it back before it ends.
 */
package org.example;

import static org.example.AppDriver.ACCOUNT;
import static org.example.AppDriver.button;
import static org.example.AppDriver.controls;
import static org.example.AppDriver.dialog;
import static org.example.AppDriver.dialogOpen;
import static org.example.AppDriver.fx;
import static org.example.AppDriver.gateway;
import static org.example.AppDriver.labels;
import static org.example.AppDriver.later;
import static org.example.AppDriver.platform;
import static org.example.AppDriver.press;
import static org.example.AppDriver.toggleConnection;
import static org.example.AppDriver.waitFor;
import static org.example.AppDriver.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.example.entity.Product;
import org.example.manager.AuthConfigManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 28 and 29: keeping numbers active, uploading SMS and uploading the port numbers to a
 * product, against both stand-ins, with a saved account.
 */
class PlatformJobsTest {
    /**
     * Started once for the class, already connected; every test expects to find it connected and
     * leaves it so.
     */
    private static Main main;

    @BeforeAll
    static void start() throws Exception {
        // The stubs get the same account ID and key that ACCOUNT gives the app; the last test
        // saves a different key to get an Invalid signature refusal and then saves this one again.
        AppDriver.startStubs(ACCOUNT.getString("accountId"), ACCOUNT.getString("apiKey"));
        main = AppDriver.startConnected();
    }

    /**
     * Expected captions come from the app's own resource manager, so they follow its language; the
     * fixed Chinese strings used further down mean these tests expect the Chinese texts to be
     * active.
     */
    private static String text(String key) {
        return main.resourceManager.getString(key);
    }

    private static void click(Button button) {
        // Fires through later; callers never read a result right after a click but wait for the
        // dialog, log line or state it leads to.
        later(button::fire);
    }

    private static void expectWarning(String title, String key) throws Exception {
        // Waits for the dialog titled title and checks that its text holds the localized text of
        // key, giving the whole content as the failure message. It then closes the dialog with OK
        // so it does not cover the next one.
        DialogPane warning = dialog(title);
        assertTrue(warning.getContentText().contains(text(key)), warning.getContentText());
        press(warning, ButtonType.OK.getText());
    }

    /** Disconnects, clicks the button, expects the not-connected warning and connects again. */
    private static void expectNotConnectedWarning(Button button) throws Exception {
        // Each toggle flips the connection, so the pair ends connected, as the other tests need.
        toggleConnection(main);
        click(button);
        expectWarning(text("error"), "noApiConnected");
        toggleConnection(main);
    }

    @Test
    void uploadKeepsTheNumbersActiveAndUploadsIncomingSmsUntilStopped() throws Exception {
        // The refusal while disconnected is checked first, before the real run.
        expectNotConnectedWarning(main.uiComponents.getInitButton());

        // The same button starts the run here and stops it at its second click below; the final
        // caption check shows it is back in its start state.
        click(main.uiComponents.getInitButton());
        waitForLog(main, text("uploadStarted"));
        // Uses containsAll, so the platform may hold other active numbers too, but all four must
        // be there.
        waitFor("the numbers kept active", () -> platform.activeNumbers.keySet()
                .containsAll(List.of("+8613800138000", "+8613912345678", "+447400123456", "+4915123456789")));

        // The gateway stub delivers an SMS sent to a number one of its ports holds, and passes its
        // text on in JavaScript escape() form, here "code%204711%2C%20%u9A8C%u8BC1%u7801". The
        // platform must get it back as the plain text, tagged with port 2.
        main.apiClient.sendSms("+8613800138000", "+8613912345678", "code 4711, 验证码");
        waitFor("the SMS on the platform", () -> platform.messages.stream()
                .anyMatch(message -> message.getString("message").equals("code 4711, 验证码")
                        && message.getString("port").equals("2")));

        click(main.uiComponents.getInitButton());
        // Stopping must end both pollers, and each logs its own line.
        waitForLog(main, text("activatedPollingStopped"));
        waitForLog(main, text("smsPollingStopped"));
        assertEquals(text("uploadStart"), fx(() -> main.uiComponents.getInitButton().getText()));
    }

    /** Opens the product list and waits for its first page. */
    private static DialogPane openProductList() throws Exception {
        // The list loads its rows after the dialog shows, so openProductList waits for a first
        // row.
        click(main.uiComponents.getUploadNumbersButton());
        DialogPane list = dialog(text("productList"));
        waitFor("the products", () -> rows(list).size() > 0);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Product> rows(DialogPane list) {
        try {
            // Copies the items on the JavaFX thread, giving callers a snapshot they can compare
            // while pages change.
            TableView<Product> table = controls(list, TableView.class).get(0);
            return fx(() -> List.copyOf(table.getItems()));
        } catch (Exception e) {
            // Wrapped as an unchecked exception so rows fits into lambdas and into ids without a
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> ids(DialogPane list) {
        return rows(list).stream().map(Product::getId).collect(Collectors.toList());
    }

    private static String page(DialogPane list) throws Exception {
        // The pager label reads "current / total", e.g. "2 / 3"; with no such label orElseThrow
        // throws, which waitForPage takes as not ready yet.
        return labels(list).stream().filter(label -> label.matches("\\d+ / \\d+")).findFirst().orElseThrow();
    }

    private static void waitForPage(DialogPane list, String page, int rows) throws Exception {
        // The label and the rows are checked together since one may update before the other; any
        // exception counts as not ready, and waitFor tries again.
        waitFor("page " + page, () -> {
            try {
                return page(list).equals(page) && rows(list).size() == rows;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void productListPagesAndSearches() throws Exception {
        DialogPane list = openProductList();
        // 12 products at 10 rows a page give 2 pages, the first with 10 rows.
        waitForPage(list, "1 / 2", 10);
        assertTrue(labels(list).contains(text("totalItems") + ": 12"));

        // "<" on the first page must not move, and ">>" then goes to the last page, which holds
        // the remaining 2 rows. Only the state after each pair of clicks is waited for.
        click(button(list, "<"));
        click(button(list, ">>"));
        waitForPage(list, "2 / 2", 2);
        // ">" on the last page must not move either, and "<<" goes back to page 1.
        click(button(list, ">"));
        click(button(list, "<<"));
        waitForPage(list, "1 / 2", 10);

        // The first ComboBox sets the page size. At 5 rows, 12 products need 3 pages, and page 2
        // holds products 6 to 10, IDs 1006 to 1010.
        ComboBox<?> pageSize = controls(list, ComboBox.class).get(0);
        fx(() -> {
            ((ComboBox<Integer>) pageSize).setValue(5);
            return null;
        });
        waitForPage(list, "1 / 3", 5);
        click(button(list, ">"));
        waitForPage(list, "2 / 3", 5);
        assertEquals(List.of("1006", "1007", "1008", "1009", "1010"), ids(list));

        // Field 1 with "meta" matches three products, 1002, 1006 and 1007, which fit on one page
        // of 5.
        List<TextField> fields = controls(list, TextField.class);
        fx(() -> {
            fields.get(1).setText("meta");
            return null;
        });
        click(button(list, text("search")));
        waitForPage(list, "1 / 1", 3);
        assertEquals(List.of("1002", "1006", "1007"), ids(list));

        fx(() -> {
            fields.get(0).setText("1001");
            // Field 1 is cleared so "meta" does not narrow the next search, in which ID 1001
            // together with "tele" in field 2 leaves only Telegram.
            fields.get(1).clear();
            fields.get(2).setText("tele");
            return null;
        });
        click(button(list, text("search")));
        waitForPage(list, "1 / 1", 1);
        assertEquals("Telegram", rows(list).get(0).getName());

        // Reset clears the search but keeps the page size, so the list shows 1 / 3 with 5 rows;
        // setting 10 again must bring back 1 / 2.
        click(button(list, text("reset")));
        waitForPage(list, "1 / 3", 5);
        fx(() -> {
            ((ComboBox<Integer>) pageSize).setValue(10);
            return null;
        });
        waitForPage(list, "1 / 2", 10);
        press(list, text("cancel"));
    }

    @Test
    void numbersAreUploadedToThePickedProduct() throws Exception {
        DialogPane list = openProductList();
        // With no product picked, select only warns, and the list stays open.
        click(button(list, text("select")));
        expectWarning(text("warning"), "selectProductFirst");

        pick(list);
        // pick fires the radio button inside fx, so the selection is already set when it returns.
        Product product = main.productManager.selectedProduct;
        // Holding this monitor keeps the upload from running to its end before the cancel, so the
        // check below allows at most one number on the platform.
        synchronized (platform) {
            // the platform holds the first number's request while the upload is cancelled
            startUpload(list);
            // The progress dialog and its button have fixed Chinese captions that are not looked
            // up through text.
            press(dialog("上传进度"), "取消上传");
        }
        // Waits a second so that an upload that went on despite the cancel would have shown 上传完成
        // by now; no such dialog may be open.
        Thread.sleep(1000);
        assertFalse(dialogOpen("上传完成"));
        assertTrue(platform.uploadedNumbers.getOrDefault(product.getId(), Set.of()).size() <= 1);
        // Cleared so the count after the second upload holds only that upload's numbers.
        platform.uploadedNumbers.clear();

        // With Germany as the default FORMAT locale, default number formatting would give "66,7%".
        // The result must still read 66.7% (4 of 6 is 66.67, rounded to one decimal). The finally
        // block restores the locale for the other tests.
        Locale format = Locale.getDefault(Locale.Category.FORMAT);
        Locale.setDefault(Locale.Category.FORMAT, Locale.GERMANY);
        try {
            startUpload(list);
            DialogPane result = dialog("上传完成");
            List<String> texts = labels(result);
            // The labels must show total 6, success 4 and failure 2, with the platform's reason
            // Invalid number: 12345 for a failure, and list +8613800138000 on port 1.
            assertTrue(texts.containsAll(List.of("6", "4", "2", "66.7%", "    错误: Invalid number: 12345")), texts.toString());
            assertTrue(texts.contains("  1. +8613800138000 (端口: 1)"), texts.toString());
            press(result, "确定");
        } finally {
            Locale.setDefault(Locale.Category.FORMAT, format);
        }
        // The log line carries the product's name and the same three counts.
        waitForLog(main, "批量上传完成 - 商品: [" + product.getName() + "], 总数量: 6, 成功: 4, 失败: 2");
        // Only the 4 accepted numbers are kept for the product.
        assertEquals(4, platform.uploadedNumbers.get(product.getId()).size());
    }

    /** Selects the picked product, confirms it and the ports' numbers, which starts the upload. */
    private static void startUpload(DialogPane list) throws Exception {
        // Select asks twice under the same title. The first dialog confirms the product and is
        // answered yes. The second states how many phone numbers were found on the gateway's
        // ports, 6 here, before 开始上传 starts the upload.
        click(button(list, text("select")));
        press(dialog(text("uploadConfirmation")), text("yes"));
        DialogPane confirm = dialog(text("uploadConfirmation"));
        assertTrue(confirm.getContentText().contains("检测到 6 个电话号码"), confirm.getContentText());
        press(confirm, "开始上传");
    }

    private static void pick(DialogPane list) throws Exception {
        TableView<?> table = controls(list, TableView.class).get(0);
        // the rows' cells come with the table's next layout pass
        waitFor("the rows' radio buttons", () -> {
            try {
                return fx(() -> table.lookup(".radio-button") != null);
            } catch (Exception e) {
                return false;
            }
        });
        // lookup gives the first radio button it finds, so pick takes the product of that row.
        fx(() -> {
            ((RadioButton) table.lookup(".radio-button")).fire();
            return null;
        });
    }

    @Test
    void uploadNumbersWarnsWhenItCannotGoOn() throws Exception {
        expectNotConnectedWarning(main.uiComponents.getUploadNumbersButton());

        // gateway.ports is the array the gateway answers getPortList with, so its entries are
        // copied before it is emptied and added back after the warning; the other tests need the
        // six numbers.
        JSONArray ports = new JSONArray(List.copyOf(gateway.ports));
        DialogPane list = openProductList();
        pick(list);
        // The ports are emptied after the pick, so only the number check after the confirmation
        // can fail: the app finds no numbers and warns noPhoneNumbersInPorts.
        gateway.ports.clear();
        click(button(list, text("select")));
        press(dialog(text("uploadConfirmation")), text("yes"));
        expectWarning(text("warning"), "noPhoneNumbersInPorts");
        gateway.ports.addAll(ports);
        press(list, text("cancel"));

        // A wrong key makes the platform refuse the product request. The error dialog shows the
        // refusal's reason, and the product list dialog still opens and is cancelled.
        AuthConfigManager.getInstance().saveAuthInfo(ACCOUNT.getString("accountId"), "wrong key", AppDriver.platformUrl());
        click(main.uiComponents.getUploadNumbersButton());
        DialogPane refusal = dialog(text("error"));
        assertEquals("加载商品数据失败: Invalid signature", refusal.getContentText());
        press(refusal, ButtonType.OK.getText());
        press(dialog(text("productList")), text("cancel"));
        // Saving the right key again leaves the other tests able to sign their requests.
        AuthConfigManager.getInstance().saveAuthInfo(ACCOUNT.getString("accountId"), ACCOUNT.getString("apiKey"), AppDriver.platformUrl());
    }
}
