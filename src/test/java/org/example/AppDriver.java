package org.example;

import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.example.manager.AuthConfigManager;
import org.example.utils.Utils;

import stubs.GatewayStub;
import stubs.PlatformStub;
import stubs.Stubs;

/**
 * Drives the app as a user would: starts the stand-ins on free ports, starts Main on a real
 * stage, runs actions on the JavaFX thread and finds, fills and answers the dialogs they open.
 * The app's config folder lies under target/, where the build points user.home.
 */
public final class AppDriver {
    static final JSONObject ACCOUNT = readAccount();

    static GatewayStub gateway;
    static PlatformStub platform;

    private AppDriver() {
    }

    /** Starts both stand-ins and saves the account and the platform's root URL as the app's config. */
    static void startStubs(String accountId, String apiKey) throws Exception {
        gateway = new GatewayStub(0, Stubs.GATEWAY_PORTS);
        platform = new PlatformStub(0, Stubs.PLATFORM_DATA);
        AuthConfigManager.getInstance().saveAuthInfo(accountId, apiKey, platformUrl());
        Files.deleteIfExists(configDir().resolve("config.properties"));
    }

    /** The folder the app made for its config: the one under the app-data path holding the account. */
    static Path configDir() throws IOException {
        try (Stream<Path> dirs = Files.list(Path.of(Utils.getWindowsAppDataPath()))) {
            return dirs.filter(dir -> Files.exists(dir.resolve("auth_config.properties"))).findFirst().orElseThrow();
        }
    }

    static String gatewayUrl() {
        return "http://127.0.0.1:" + gateway.getPort();
    }

    static String platformUrl() {
        return "http://127.0.0.1:" + platform.getPort() + "/";
    }

    /** Starts the app on a new stage, under the JavaFX launcher as main does. */
    static Main startApp() throws Exception {
        if (!Launcher.STARTED.await(0, TimeUnit.SECONDS)) {
            new Thread(() -> Application.launch(Launcher.class)).start();
            Launcher.STARTED.await(20, TimeUnit.SECONDS);
            Platform.setImplicitExit(false);
        }
        Main main = new Main();
        fx(() -> {
            main.start(new Stage());
            return null;
        });
        return main;
    }

    /** Brings up JavaFX the way Main.main does, so that Platform.exit ends it as in the app. */
    public static class Launcher extends Application {
        static final CountDownLatch STARTED = new CountDownLatch(1);

        @Override
        public void start(Stage stage) {
            STARTED.countDown();
        }
    }

    /** Starts the app and connects it to the gateway stand-in. */
    static Main startConnected() throws Exception {
        Main main = startApp();
        waitForLog(main, "已是最新版本");
        toggleConnection(main);
        waitForLog(main, "6 个端口");
        return main;
    }

    /** Puts the gateway stand-in's URL in the field and clicks connect, which connects or disconnects. */
    static void toggleConnection(Main main) throws Exception {
        fx(() -> {
            main.uiComponents.getApiUrlField().setText(gatewayUrl());
            main.uiComponents.getConnectButton().fire();
            return null;
        });
    }

    /** Runs the task on the JavaFX thread and waits for its result. */
    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get(20, TimeUnit.SECONDS);
    }

    /** Runs an action that may open a dialog, without waiting for it. */
    static void later(Runnable action) {
        Platform.runLater(action);
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Waits until JavaFX has exited, that is until its application thread has ended. */
    static void waitForExit() throws InterruptedException {
        waitFor("JavaFX to exit", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("JavaFX Application Thread")));
    }

    static String log(Main main) throws Exception {
        return fx(() -> main.uiComponents.getLogArea().getText());
    }

    static void waitForLog(Main main, String text) throws Exception {
        waitFor("log line " + text, () -> {
            try {
                return log(main).contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The open dialog whose window has this title. */
    static DialogPane dialog(String title) throws Exception {
        DialogPane[] found = new DialogPane[1];
        waitFor("dialog " + title, () -> {
            try {
                found[0] = fx(() -> {
                    for (Window window : Window.getWindows()) {
                        if (window.isShowing() && window instanceof Stage && title.equals(((Stage) window).getTitle())
                                && window.getScene().getRoot() instanceof DialogPane) {
                            return (DialogPane) window.getScene().getRoot();
                        }
                    }
                    return null;
                });
            } catch (Exception e) {
                return false;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static boolean dialogOpen(String title) throws Exception {
        return fx(() -> Window.getWindows().stream().anyMatch(window -> window.isShowing()
                && window instanceof Stage && title.equals(((Stage) window).getTitle())));
    }

    /** The controls of this type in the dialog's content, in the order they were laid out. */
    static <T extends Node> List<T> controls(DialogPane pane, Class<T> type) throws Exception {
        return fx(() -> {
            List<T> result = new ArrayList<>();
            collect(pane.getContent(), type, result);
            return result;
        });
    }

    private static <T extends Node> void collect(Node node, Class<T> type, List<T> result) {
        if (type.isInstance(node)) {
            result.add(type.cast(node));
        } else if (node instanceof ScrollPane) {
            collect(((ScrollPane) node).getContent(), type, result);
        } else if (node instanceof Parent && !(node instanceof Control)) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, result);
            }
        }
    }

    /** Selects the function tree's leaf with this caption key, without waiting for what it opens. */
    static void selectLeaf(Main main, String key) throws InterruptedException {
        // a leaf chosen again within the tree's 500 ms cool-down is ignored
        Thread.sleep(600);
        later(() -> {
            TreeView<String> tree = main.uiComponents.getFunctionTree();
            for (TreeItem<String> category : tree.getRoot().getChildren()) {
                for (TreeItem<String> leaf : category.getChildren()) {
                    if (leaf.getValue().equals(main.resourceManager.getString(key))) {
                        tree.getSelectionModel().clearSelection();
                        tree.getSelectionModel().select(leaf);
                        return;
                    }
                }
            }
            throw new AssertionError("no leaf " + key);
        });
    }

    /** Fills the dialog's combo boxes and text fields in their order; a null value is left alone. */
    static void fill(DialogPane pane, String... values) throws Exception {
        List<Control> inputs = controls(pane, Control.class);
        fx(() -> {
            int next = 0;
            for (Control input : inputs) {
                if (input instanceof ComboBox || input instanceof TextInputControl) {
                    String value = values[next++];
                    if (value != null && input instanceof ComboBox) {
                        @SuppressWarnings("unchecked")
                        ComboBox<String> combo = (ComboBox<String>) input;
                        combo.setValue(value);
                    } else if (value != null) {
                        ((TextInputControl) input).setText(value);
                    }
                }
            }
            return null;
        });
    }

    /** The button with this text in the dialog's content. */
    static Button button(DialogPane pane, String text) throws Exception {
        return controls(pane, Button.class).stream().filter(button -> button.getText().equals(text)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + text));
    }

    /** The texts of the labels in the dialog's content. */
    static List<String> labels(DialogPane pane) throws Exception {
        List<String> texts = new ArrayList<>();
        for (Label label : controls(pane, Label.class)) {
            texts.add(fx(label::getText));
        }
        return texts;
    }

    /** Presses the dialog's button with this text. */
    static void press(DialogPane pane, String text) throws Exception {
        fx(() -> {
            for (ButtonType type : pane.getButtonTypes()) {
                if (type.getText().equals(text)) {
                    ((Button) pane.lookupButton(type)).fire();
                    return null;
                }
            }
            throw new AssertionError("no button " + text + " in " + pane.getButtonTypes());
        });
    }

    private static JSONObject readAccount() {
        try {
            return JSON.parseObject(Files.readString(Stubs.PLATFORM_DATA)).getJSONObject("account");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
