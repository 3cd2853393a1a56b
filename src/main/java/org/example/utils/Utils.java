package org.example.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

/**
 * 工具类: logging, the app-data folder and small string helpers.
 */
public class Utils {
    public static final Logger logger = Logger.getLogger("org.example");

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Writes to the logger and, when an area is given, appends a time-stamped line to it on the
     * JavaFX application thread.
     */
    public static void log(String text, TextArea logArea) {
        logger.info(text);
        if (logArea != null) {
            String line = "[" + LocalDateTime.now().format(TIME_FORMAT) + "] " + text + "\n";
            Platform.runLater(() -> logArea.appendText(line));
        }
    }

    /**
     * APPDATA where it is set (Windows), else a writable folder under the user's home.
     */
    public static String getWindowsAppDataPath() {
        String appData = System.getenv("APPDATA");
        if (appData != null && !appData.isEmpty()) {
            return appData;
        }
        return System.getProperty("user.home") + File.separator + ".local" + File.separator + "share";
    }

    /**
     * The value as a string, or "" when the object or the value is missing.
     */
    public static String getJsonString(JSONObject json, String key) {
        if (json == null || json.get(key) == null) {
            return "";
        }
        return json.get(key).toString();
    }

    /**
     * "--" for a null or empty value.
     */
    public static String getOrDefault(String value) {
        return value == null || value.isEmpty() ? "--" : value;
    }

    /**
     * Decodes the JavaScript escape() form: %uXXXX and %XX give the character of that code, any
     * other character stays as it is.
     */
    public static String unescape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, 4)) {
                result.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else if (c == '%' && isHex(text, i + 1, 2)) {
                result.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                result.append(c);
                i++;
            }
        }
        return result.toString();
    }

    private static boolean isHex(String text, int start, int length) {
        if (start + length > text.length()) {
            return false;
        }
        for (int i = start; i < start + length; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }
}
