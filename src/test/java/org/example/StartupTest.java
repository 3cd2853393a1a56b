/*
 * Starts a new app for each test against stubs that hold no account and checks what the version
 * check at startup leads to: the up-to-date case, an optional and a forced update offer, and a
 * warning followed by exit when the platform is down. The tests run in their Order because stub
 * state carries over: the version set in the second test stays, and the third stops the platform.
 */
package org.example;

import static org.example.AppDriver.dialog;
import static org.example.AppDriver.fx;
import static org.example.AppDriver.platform;
import static org.example.AppDriver.press;
import static org.example.AppDriver.startApp;
import static org.example.AppDriver.waitForLog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Job 1: the window opens and the version check against the platform decides what follows.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartupTest {

    @BeforeAll
    static void stubs() throws Exception {
        // With an empty account ID and key, the version check works without an account.
        AppDriver.startStubs("", "");
    }

    @Test
    @Order(1)
    void opensTheWindowAndFindsItUpToDate() throws Exception {
        Main main = startApp();
        waitForLog(main, "已是最新版本");
        // The gateway URL field shows localhost on GatewayStub.DEFAULT_PORT.
        assertEquals("http://localhost:11186", fx(() -> main.uiComponents.getApiUrlField().getText()));
        assertTrue(fx(() -> main.uiComponents.getAuthStatusLabel().getText()).contains("RootURL: http://127.0.0.1"));
    }

    @Test
    @Order(2)
    void offersTheUpdateWhenThePlatformVersionDiffers() throws Exception {
        // A version other than the app's own gives the optional offer, whose header names that
        // version.
        platform.version.put("version", "1.1.0");
        startApp();
        DialogPane optional = dialog("发现新版本");
        assertTrue(optional.getHeaderText().contains("1.1.0"));
        press(optional, "稍后再说");

        // forced is added to the 1.1.0 kept from above. The forced dialog offers just one button,
        // so the test hides its window instead of pressing anything.
        platform.version.put("forced", true);
        startApp();
        DialogPane forced = dialog("强制更新");
        assertEquals(1, forced.getButtonTypes().size());
        fx(() -> {
            forced.getScene().getWindow().hide();
            return null;
        });
    }

    @Test
    @Order(3)
    void warnsAndExitsWhenThePlatformCannotBeReached() throws Exception {
        // The platform is not started again, so this test has to run last.
        platform.stop();
        Main main = startApp();
        DialogPane warning = dialog("检测失败");
        waitForLog(main, "版本检测失败");
        // Pressing OK ends the app, and waitForExit waits for that.
        AppDriver.later(() -> ((Button) warning.lookupButton(ButtonType.OK)).fire());
        AppDriver.waitForExit();
    }
}
