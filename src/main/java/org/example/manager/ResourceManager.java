package org.example.manager;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.stage.Stage;

import org.example.utils.Utils;

public class ResourceManager {
    private Locale currentLocale = Locale.CHINESE;
    private ResourceBundle bundle;

    public void initializeResources() {
        try {
            bundle = ResourceBundle.getBundle("messages", currentLocale);
        } catch (MissingResourceException e) {
            Utils.log("资源文件未找到.", null);
        }
    }

    public void switchLanguage(Stage primaryStage, UIComponents uiComponents) {
        if ("zh".equals(currentLocale.getLanguage())) {
            currentLocale = Locale.ROOT;
        } else {
            currentLocale = Locale.CHINESE;
        }
        try {
            bundle = ResourceBundle.getBundle("messages", currentLocale);
        } catch (MissingResourceException e) {
            Utils.log("资源文件未找到.", null);
        }

        primaryStage.setTitle(getString("appTitle"));
        uiComponents.updateUIText();
    }

    public String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            Utils.logger.warning("Missing resource key: " + key);
            return key;
        }
    }
}
