/*
 * Connects the shared AuthConfigManager state to the JavaFX interface. A dialog collects the three
 * credentials, saveAuthInfo persists them, and updateAuthStatusDisplay rebuilds the status label
 * from the stored values in masked form. Each method reads the current AuthInfo from the singleton
 * instead of keeping its own copy, so the label and isAuthenticated reflect whatever was last
 * loaded or saved. Messages go to the log area and text comes from resourceManager, both reached
 * through main.
 */
package org.example.manager;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import org.example.Main;
import org.example.entity.AuthInfo;
import org.example.utils.Utils;

public class AuthManager {
    private Main main;
    private ResourceManager resourceManager;

    public AuthManager(Main main, ResourceManager resourceManager) {
        this.main = main;
        this.resourceManager = resourceManager;
    }

    /**
     * A failed write is also logged as authInfoIncomplete, so that message covers both missing
     * input and I/O errors.
     */
    public void saveAuthInfo(String accountId, String apiKey, String rootUrl) {
        if (AuthConfigManager.getInstance().saveAuthInfo(accountId, apiKey, rootUrl)) {
            Utils.log(resourceManager.getString("authInfoSaved"), main.uiComponents.getLogArea());
            // 重新加载认证信息以确保同步
            AuthConfigManager.getInstance().loadAuthInfo();
            updateAuthStatusDisplay();
        } else {
            Utils.log(resourceManager.getString("authInfoIncomplete"), main.uiComponents.getLogArea());
        }
    }

    public void showAuthDialog() {
        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(resourceManager.getString("authentication"));
        dialog.setHeaderText(resourceManager.getString("authDialogHeader"));

        // Only the OK_DONE button is checked in the result converter. Cancel or closing the window
        // yields null, which showAndWait turns into an empty Optional, so nothing is saved.
        ButtonType saveButtonType = new ButtonType(resourceManager.getString("save"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(resourceManager.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // 获取当前认证信息
        AuthInfo authInfo = AuthConfigManager.getInstance().getAuthInfo();

        TextField accountField = new TextField();
        accountField.setPromptText(resourceManager.getString("accountPrompt"));
        // Fields are prefilled from the stored values, so reopening the dialog shows the current
        // settings.
        accountField.setText(authInfo.getAccountId());

        PasswordField apiKeyField = new PasswordField();
        apiKeyField.setPromptText(resourceManager.getString("apiKeyPrompt"));
        apiKeyField.setText(authInfo.getApiKey());

        TextField rootUrlField = new TextField();
        rootUrlField.setPromptText(resourceManager.getString("rootUrlPrompt"));
        rootUrlField.setText(authInfo.getRootUrl());
        rootUrlField.setPrefWidth(300);

        grid.add(new Label(resourceManager.getString("accountId") + ":"), 0, 0);
        grid.add(accountField, 1, 0);
        grid.add(new Label(resourceManager.getString("apiKey") + ":"), 0, 1);
        grid.add(apiKeyField, 1, 1);
        grid.add(new Label(resourceManager.getString("rootUrl") + ":"), 0, 2);
        grid.add(rootUrlField, 1, 2);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                Map<String, String> result = new HashMap<>();
                result.put("accountId", accountField.getText());
                result.put("apiKey", apiKeyField.getText());
                result.put("rootUrl", rootUrlField.getText());
                return result;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String account = params.get("accountId");
            String key = params.get("apiKey");
            String url = params.get("rootUrl");

            // All three values must be non-empty; otherwise the stored values stay unchanged and
            // only the incomplete message is logged. Whitespace-only text passes this check.
            if (account != null && !account.isEmpty() &&
                    key != null && !key.isEmpty() &&
                    url != null && !url.isEmpty()) {
                saveAuthInfo(account, key, url);
            } else {
                Utils.log(resourceManager.getString("authInfoIncomplete"), main.uiComponents.getLogArea());
            }
        });
    }

    /**
     * Produces one line of the form "authStatus account: … | API Key: … | RootURL: …", with notSet
     * for a missing value. It writes to a live label, so it belongs on the JavaFX application
     * thread.
     */
    public void updateAuthStatusDisplay() {
        StringBuilder status = new StringBuilder();
        status.append(resourceManager.getString("authStatus") + " ");

        // 从AuthConfigManager获取最新的认证信息
        AuthInfo authInfo = AuthConfigManager.getInstance().getAuthInfo();

        // Each field keeps a different number of characters visible at each end: 4 for the
        // account, 6 for the key, 15 for the URL.
        if (authInfo.getAccountId() != null && !authInfo.getAccountId().isEmpty()) {
            status.append(resourceManager.getString("account") + ": " + maskString(authInfo.getAccountId(), 4));
        } else {
            status.append(resourceManager.getString("account") + ": " + resourceManager.getString("notSet"));
        }
        status.append(" | ");
        if (authInfo.getApiKey() != null && !authInfo.getApiKey().isEmpty()) {
            status.append("API Key: " + maskString(authInfo.getApiKey(), 6));
        } else {
            status.append("API Key: " + resourceManager.getString("notSet"));
        }
        status.append(" | ");
        if (authInfo.getRootUrl() != null && !authInfo.getRootUrl().isEmpty()) {
            status.append("RootURL: " + maskString(authInfo.getRootUrl(), 15));
        } else {
            status.append("RootURL: " + resourceManager.getString("notSet"));
        }

        main.uiComponents.getAuthStatusLabel().setText(status.toString());
    }

    /**
     * Keeps visibleChars characters at each end and puts at most 8 asterisks between them, so a
     * long value does not show its hidden length. A 20-character key with visibleChars 6 gives 6
     * characters, 8 stars, 6 characters; a 14-character key gives 6, 2 stars, 6.
     */
    private String maskString(String input, int visibleChars) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        // Values no longer than twice visibleChars are shown in full, for example an 8-character
        // account ID, or any URL of up to 30 characters.
        if (input.length() <= visibleChars * 2) {
            return input; // 如果字符串太短，直接返回
        }

        int maskLength = input.length() - (visibleChars * 2);
        StringBuilder masked = new StringBuilder();

        // 添加前面的可见字符
        masked.append(input.substring(0, visibleChars));

        // 添加掩码
        for (int i = 0; i < Math.min(maskLength, 8); i++) {
            masked.append("*");
        }

        // 添加后面的可见字符
        masked.append(input.substring(input.length() - visibleChars));

        return masked.toString();
    }

    /**
     * True only when all three stored values are non-null and non-empty. It checks that they are
     * present, not that a server accepts them.
     */
    public boolean isAuthenticated() {
        AuthInfo authInfo = AuthConfigManager.getInstance().getAuthInfo();
        return authInfo.getRootUrl() != null && !authInfo.getRootUrl().isEmpty() &&
                authInfo.getAccountId() != null && !authInfo.getAccountId().isEmpty() &&
                authInfo.getApiKey() != null && !authInfo.getApiKey().isEmpty();
    }
}
