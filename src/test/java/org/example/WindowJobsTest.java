/*
 * Runs ordered tests against one app that starts connected but with no saved account, so each test
 * finds the state the earlier ones left. The second test saves an account, the fourth clears the
 * log the earlier ones wrote, and the sixth closes the window and ends the app, so it must stay
 * last. Reads and direct clicks go through fx, which hands back what its code returns. Clicks that
 * open a dialog go through later and are followed by a wait for that dialog or log line.
 */
package org.example;

import static org.example.AppDriver.dialog;
import static org.example.AppDriver.fill;
import static org.example.AppDriver.fx;
import static org.example.AppDriver.later;
import static org.example.AppDriver.log;
import static org.example.AppDriver.press;
import static org.example.AppDriver.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javafx.event.Event;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.example.utils.Utils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 2 to 6: language, log, authentication, the hidden function panel and closing the window,
 * starting with no account saved.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowJobsTest {
    /**
     * One app serves the whole class, and the tests depend on running in order.
     */
    private static Main main;

    @BeforeAll
    static void start() throws Exception {
        AppDriver.startStubs("", "");
        main = AppDriver.startConnected();
    }

    private static String text(String key) {
        return main.resourceManager.getString(key);
    }

    private static Stage window() {
        return (Stage) main.uiComponents.getLogArea().getScene().getWindow();
    }

    @Test
    @Order(1)
    void uploadsNeedAnAccount() throws Exception {
        // Both upload buttons refuse without an account, and the init button also logs the
        // refusal.
        later(() -> main.uiComponents.getInitButton().fire());
        DialogPane warning = dialog(text("error"));
        assertEquals(text("authRequired"), warning.getContentText());
        press(warning, ButtonType.OK.getText());
        waitForLog(main, text("authRequired"));

        later(() -> main.uiComponents.getUploadNumbersButton().fire());
        warning = dialog(text("error"));
        assertEquals(text("authRequired"), warning.getContentText());
        press(warning, ButtonType.OK.getText());
    }

    @Test
    @Order(2)
    void authenticationIsSavedAndShownMasked() throws Exception {
        later(() -> main.uiComponents.getAuthButton().fire());
        DialogPane incomplete = dialog(text("authentication"));
        // An empty API key leaves the info incomplete, so the app logs that and stays
        // unauthenticated.
        fill(incomplete, "10001", "", AppDriver.platformUrl());
        press(incomplete, text("save"));
        waitForLog(main, text("authInfoIncomplete"));
        assertFalse(main.authManager.isAuthenticated());

        later(() -> main.uiComponents.getAuthButton().fire());
        DialogPane auth = dialog(text("authentication"));
        fill(auth, "12345678901", "a12231e98423790fa70c83313aaf2de8", "http://platform.local:8080/api/");
        press(auth, text("save"));
        waitForLog(main, text("authInfoSaved"));
        // The label masks each value. The 11-digit account keeps its first and last 4 digits
        // around 3 stars, and the 32-character key keeps its first and last 6 around 8 stars. The
        // URL shows its dot as *.
        assertEquals("认证状态: 账户: 1234***8901 | API Key: a1b2c3********b4c5d6 | RootURL: http://platform*local:8080/api/",
                fx(() -> main.uiComponents.getAuthStatusLabel().getText()));
        // The file in the config directory keeps both values in full.
        String saved = Files.readString(AppDriver.configDir().resolve("auth_config.properties"));
        assertTrue(saved.contains("accountId=12345678901") && saved.contains("apcUai=q3i1f5s5m6g4h9u2i4w8e3g5m4z1c2p7"), saved);
    }

    @Test
    @Order(3)
    void languageSwitchFlipsCaptionsTreeAndTitle() throws Exception {
        // One press switches the window title, the buttons, the function tree's root and the
        // column captions to English; a second press must bring the Chinese back.
        fx(() -> {
            main.uiComponents.getLangSwitchButton().fire();
            return null;
        });
        assertEquals("SMS Gateway Manager", fx(() -> window().getTitle()));
        assertEquals("Clear Log", fx(() -> main.uiComponents.getClearLogButton().getText()));
        assertEquals("All Functions", fx(() -> main.uiComponents.getFunctionTree().getRoot().getValue()));
        assertEquals("Port", fx(() -> main.uiComponents.getPortCol().getText()));

        fx(() -> {
            main.uiComponents.getLangSwitchButton().fire();
            return null;
        });
        assertEquals("短信网关管理", fx(() -> window().getTitle()));
        assertEquals("全部功能", fx(() -> main.uiComponents.getFunctionTree().getRoot().getValue()));
    }

    @Test
    @Order(4)
    void clearLogEmptiesTheLog() throws Exception {
        // The earlier tests have logged, so there is something to clear.
        assertFalse(log(main).isEmpty());
        fx(() -> {
            main.uiComponents.getClearLogButton().fire();
            return null;
        });
        assertEquals("", log(main));
    }

    private static void clickStatus(int times) throws Exception {
        fx(() -> {
            // All clicks go in one fx call, each a synthetic primary-button click with clickCount
            // 1, so they count as quick successive clicks.
            for (int i = 0; i < times; i++) {
                Event.fireEvent(main.uiComponents.getAuthStatusLabel(), new MouseEvent(MouseEvent.MOUSE_CLICKED,
                        0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false,
                        false, false, null));
            }
            return null;
        });
    }

    private static boolean panelShown() throws Exception {
        return fx(() -> main.uiComponents.getMainSplitPane().getItems().contains(main.uiComponents.getLeftPanel()));
    }

    @Test
    @Order(5)
    void fiveQuickClicksOnTheStatusToggleTheFunctionPanel() throws Exception {
        // The panel starts hidden.
        assertFalse(panelShown());
        clickStatus(4);
        // A pause of 2.1 s drops the 4 clicks already counted, so the next click counts as the
        // first again and the panel stays hidden. Four more clicks then make 5 in a row and show
        // the panel, and 5 more hide it again.
        Thread.sleep(2100);
        clickStatus(1);
        assertFalse(panelShown());
        clickStatus(4);
        assertTrue(panelShown());
        clickStatus(5);
        assertFalse(panelShown());
    }

    @Test
    @Order(6)
    void closingTheWindowStopsPollingAndEndsTheApp() throws Exception {
        List<String> logged = new CopyOnWriteArrayList<>();
        // Messages are collected from Utils.logger because the app ends before they could be read
        // in the window. The list is copy-on-write since the logger may publish from other
        // threads.
        Utils.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Both pollers are started so the close has something to stop.
        fx(() -> {
            main.pollingManager.startSmsPolling();
            main.pollingManager.startPortPolling();
            return null;
        });
        // The close request is sent as if the user closed the window; the app must exit and log
        // both pollers stopped.
        later(() -> window().fireEvent(new WindowEvent(window(), WindowEvent.WINDOW_CLOSE_REQUEST)));
        AppDriver.waitForExit();
        assertTrue(logged.containsAll(List.of(text("smsPollingStopped"), text("portPollingStopped"))), logged.toString());
        // Closing also shuts down the app's scheduler and executor.
        assertTrue(main.getScheduler().isShutdown());
        assertTrue(main.getExecutorService().isShutdown());
    }
}
