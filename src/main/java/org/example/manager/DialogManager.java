/*
 * Builds and runs the modal JavaFX dialogs through which the user sends commands to the API client
 * held on main.apiClient, plus a non-blocking loading window. Each show method keeps the same
 * order: log to the UI log area and stop when apiClient reports no connection, build a dialog
 * whose text comes from main.resourceManager, fill any port or phone combo from a fresh
 * apiClient.getPortList() call, block in showAndWait, then forward the entered values to one
 * apiClient method only when the required ones are non-empty. Cancelling makes the result
 * converter return null, so the Optional stays empty and no call is made. All shared state is
 * reached through the Main reference; nothing is kept here between calls.
 */
package org.example.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.example.Main;
import org.example.entity.PortInfo;
import org.example.utils.Utils;

/**
 * The methods are independent of each other: none needs another to have run first, and each builds
 * fresh controls, so no selection or typed text carries over from one opening to the next.
 */
public class DialogManager {
    /**
     * Shared application object; every method reads apiClient, resourceManager and uiComponents
     * from it at call time, so those members must be set before any dialog is opened, or the first
     * access throws a NullPointerException.
     */
    private Main main;

    /**
     * Only stores the reference and reads nothing from main, so this object can be built before
     * main's members are ready, as long as they exist by the time a dialog is requested.
     */
    public DialogManager(Main main) {
        this.main = main;
    }

    /**
     * Collects a sender phone, a receiver and the message text, and sends only when all three are
     * non-empty. Example: pick a phone, type a receiver, leave the text empty, press Send: content
     * is "" so nothing is sent and nothing is logged.
     */
    public void showSendSmsDialog() {
        // This guard opens every dialog method in this class: without a connection the user only
        // gets a localized line in the log area, and no window or port list request happens.
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("sendSms"));
        dialog.setHeaderText(main.resourceManager.getString("sendSmsPrompt"));

        // OK_DONE lets the button bar place Send where the platform puts its default action; the
        // result converter compares this exact instance by identity, so it must be the same object
        // that was added to the pane.
        ButtonType sendButtonType = new ButtonType(main.resourceManager.getString("send"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(sendButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        // Insets are top, right, bottom, left, so the 150 on the right leaves room beside the
        // input column; the same gaps and padding repeat in every grid dialog below.
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> phoneCombo = new ComboBox<>();
        phoneCombo.setPrefWidth(200);

        // The list is fetched on each opening, so the choices follow the client's current list. An
        // empty list leaves the combo empty, its value stays null, and pressing Send does nothing.
        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            // Phones are added in list order with no de-duplication, so two ports that report the
            // same phone show it twice.
            phoneCombo.getItems().add(portInfo.getPhone());
        }

        TextField receiverField = new TextField();
        // Prompt text is only a greyed hint; an untouched field returns an empty string, not this
        // example number.
        receiverField.setPromptText("e.g. +8612345678901");

        TextArea contentArea = new TextArea();
        contentArea.setPromptText(main.resourceManager.getString("smsContent"));
        contentArea.setWrapText(true);
        contentArea.setPrefHeight(100);

        // Column 0 holds the labels and column 1 the inputs; each row index pairs one label with
        // its control.
        grid.add(new Label(main.resourceManager.getString("formPhone") + ":"), 0, 0);
        grid.add(phoneCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("receiver") + ":"), 0, 1);
        grid.add(receiverField, 1, 1);
        grid.add(new Label(main.resourceManager.getString("smsContent") + ":"), 0, 2);
        grid.add(contentArea, 1, 2);

        dialog.getDialogPane().setContent(grid);

        // Runs when the dialog closes, so the controls are read only then. Any button other than
        // Send yields null, and showAndWait turns a null result into an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == sendButtonType) {
                Map<String, String> values = new HashMap<>();
                // A combo with no selection returns null here; the check after the dialog rejects
                // that case.
                values.put("phone", phoneCombo.getValue());
                values.put("receiver", receiverField.getText());
                values.put("content", contentArea.getText());
                return values;
            }
            return null;
        });

        // showAndWait blocks until the user closes the dialog, so the API call below always runs
        // after the window is gone.
        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String phone = params.get("phone");
            String receiver = params.get("receiver");
            String content = params.get("content");

            // Values are checked only for null and emptiness, never trimmed, so a receiver of a
            // single space passes and is handed to sendSms as typed.
            if (phone != null && !phone.isEmpty() &&
                    receiver != null && !receiver.isEmpty() &&
                    content != null && !content.isEmpty()) {
                // Any exception from sendSms is caught and written to the log area with the
                // encodeError text and the exception message; the dialog is already closed, so the
                // user is not asked again.
                try {
                    // The message, phone and receiver are passed as typed; sendSms URL-encodes
                    // each of them once.
                    main.apiClient.sendSms(phone, receiver, content);
                } catch (Exception e) {
                    Utils.log(main.resourceManager.getString("encodeError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
                }
            }
        });
    }

    /**
     * Asks for one ID in a single-field dialog and passes it to getSendStatus.
     */
    public void showGetSendStatusDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(main.resourceManager.getString("getSendStatus"));
        dialog.setHeaderText(main.resourceManager.getString("getSendStatusPrompt"));
        dialog.setContentText(main.resourceManager.getString("formID") + ":");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(id -> {
            // Unlike the grid dialogs, this input is trimmed before both the check and the call: "
            // 42 " becomes "42", and an entry of only spaces does nothing.
            if (!id.trim().isEmpty()) {
                main.apiClient.getSendStatus(id.trim());
            }
        });
    }

    /**
     * Assigns a typed phone number to a port picked from the current port list; both values must
     * be non-empty.
     */
    public void showSetPhoneByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("setPhoneByPort"));
        dialog.setHeaderText(main.resourceManager.getString("setPhoneByPortPrompt"));

        ButtonType setButtonType = new ButtonType(main.resourceManager.getString("set"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(setButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            // This combo lists port strings rather than phones, taken from the same PortInfo
            // entries.
            portCombo.getItems().add(portInfo.getPort());
        }

        TextField phoneField = new TextField();
        phoneField.setPromptText("e.g. 13800138000");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formPhone") + ":"), 0, 1);
        grid.add(phoneField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        // Only the Set button produces a map; Cancel or closing the window returns null and skips
        // the call.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == setButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("phone", phoneField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String phone = params.get("phone");

            // The port comes only from the non-editable combo, so it is either null or one of the
            // listed ports; the phone is raw, untrimmed text.
            if (port != null && !port.isEmpty() && phone != null && !phone.isEmpty()) {
                main.apiClient.setPhoneByPort(port, phone);
            }
        });
    }

    /**
     * Reboots one port; with a single input the dialog's result is the port string itself rather
     * than a map.
     */
    public void showRebootByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("rebootByPort"));
        dialog.setHeaderText(main.resourceManager.getString("rebootByPortPrompt"));

        ButtonType rebootButtonType = new ButtonType(main.resourceManager.getString("reboot"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(rebootButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            // No selection returns null, which showAndWait already turns into an empty Optional.
            if (dialogButton == rebootButtonType) {
                return portCombo.getValue();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(port -> {
            // A null result never reaches this point, so this check matters for a port entry that
            // is an empty string in the list.
            if (port != null && !port.isEmpty()) {
                main.apiClient.rebootByPort(port);
            }
        });
    }

    /**
     * Sets a port's state to one of two fixed values picked from a combo.
     */
    public void showSetPortStateDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("setPortState"));
        dialog.setHeaderText(main.resourceManager.getString("setPortStatePrompt"));

        ButtonType setButtonType = new ButtonType(main.resourceManager.getString("set"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(setButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        ComboBox<String> stateCombo = new ComboBox<>();
        // The only choices are the strings "0" and "1" and none is preselected, so unless the user
        // picks one the state is null and the call is skipped.
        stateCombo.getItems().addAll("0", "1");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formState") + ":"), 0, 1);
        grid.add(stateCombo, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == setButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("state", stateCombo.getValue());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String state = params.get("state");

            if (port != null && !port.isEmpty() && state != null && !state.isEmpty()) {
                main.apiClient.setPortState(port, state);
            }
        });
    }

    /**
     * Places a call from a phone picked from the list to a typed number, with a separate time
     * field.
     */
    public void showAtdByPhoneDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("atdByPhone"));
        dialog.setHeaderText(main.resourceManager.getString("atdByPhonePrompt"));

        ButtonType callButtonType = new ButtonType(main.resourceManager.getString("call"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(callButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> phoneCombo = new ComboBox<>();
        phoneCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            phoneCombo.getItems().add(portInfo.getPhone());
        }

        TextField toPhoneField = new TextField();
        toPhoneField.setPromptText("e.g. +8612345678901");

        TextField timeField = new TextField();
        // Hint only: an untouched time field yields "" rather than 30.
        timeField.setPromptText("30");

        grid.add(new Label(main.resourceManager.getString("formPhone") + ":"), 0, 0);
        grid.add(phoneCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("toPhone") + ":"), 0, 1);
        grid.add(toPhoneField, 1, 1);
        grid.add(new Label(main.resourceManager.getString("formTime") + ":"), 0, 2);
        grid.add(timeField, 1, 2);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == callButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("phone", phoneCombo.getValue());
                values.put("toPhone", toPhoneField.getText());
                values.put("time", timeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String phone = params.get("phone");
            String toPhone = params.get("toPhone");
            String time = params.get("time");

            // The time is not part of this check: a blank field forwards "" and a non-numeric
            // entry such as "abc" is passed to atdByPhone unchanged.
            if (phone != null && !phone.isEmpty() && toPhone != null && !toPhone.isEmpty()) {
                main.apiClient.atdByPhone(phone, toPhone, time);
            }
        });
    }

    /**
     * Same form as showAtdByPhoneDialog, except that the calling side is picked by port and the
     * values go to atdByPort.
     */
    public void showAtdByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("atdByPort"));
        dialog.setHeaderText(main.resourceManager.getString("atdByPortPrompt"));

        ButtonType callButtonType = new ButtonType(main.resourceManager.getString("call"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(callButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        TextField toPhoneField = new TextField();
        toPhoneField.setPromptText("e.g. +8612345678901");

        TextField timeField = new TextField();
        timeField.setPromptText("30");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("toPhone") + ":"), 0, 1);
        grid.add(toPhoneField, 1, 1);
        grid.add(new Label(main.resourceManager.getString("formTime") + ":"), 0, 2);
        grid.add(timeField, 1, 2);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == callButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("toPhone", toPhoneField.getText());
                values.put("time", timeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String toPhone = params.get("toPhone");
            String time = params.get("time");

            // As in the by-phone dialog, only port and target number are required; the time is
            // forwarded as typed, empty or not.
            if (port != null && !port.isEmpty() && toPhone != null && !toPhone.isEmpty()) {
                main.apiClient.atdByPort(port, toPhone, time);
            }
        });
    }

    /**
     * Sends a typed USSD code through runUssdByPhone for a phone picked from the list.
     */
    public void showRunUssdByPhoneDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("runUssdByPhone"));
        dialog.setHeaderText(main.resourceManager.getString("runUssdByPhonePrompt"));

        ButtonType runButtonType = new ButtonType(main.resourceManager.getString("run"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(runButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> phoneCombo = new ComboBox<>();
        phoneCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            phoneCombo.getItems().add(portInfo.getPhone());
        }

        TextField codeField = new TextField();
        // The hint shows the expected shape of a code; leaving the field empty skips the call
        // rather than sending this example.
        codeField.setPromptText("*100#");

        grid.add(new Label(main.resourceManager.getString("formPhone") + ":"), 0, 0);
        grid.add(phoneCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formCode") + ":"), 0, 1);
        grid.add(codeField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == runButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("phone", phoneCombo.getValue());
                values.put("code", codeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String phone = params.get("phone");
            String code = params.get("code");

            // Both must be non-empty; the code is sent exactly as typed, including any surrounding
            // spaces.
            if (phone != null && !phone.isEmpty() && code != null && !code.isEmpty()) {
                main.apiClient.runUssdByPhone(phone, code);
            }
        });
    }

    /**
     * Port-based twin of showRunUssdByPhoneDialog; only the combo's source field and the API
     * method differ.
     */
    public void showRunUssdByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("runUssdByPort"));
        dialog.setHeaderText(main.resourceManager.getString("runUssdByPortPrompt"));

        ButtonType runButtonType = new ButtonType(main.resourceManager.getString("run"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(runButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        TextField codeField = new TextField();
        codeField.setPromptText("*100#");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formCode") + ":"), 0, 1);
        grid.add(codeField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == runButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("code", codeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String code = params.get("code");

            if (port != null && !port.isEmpty() && code != null && !code.isEmpty()) {
                main.apiClient.runUssdByPort(port, code);
            }
        });
    }

    /**
     * Sends a typed AT command string through runAtByPhone for a phone picked from the list.
     */
    public void showRunAtByPhoneDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("runAtByPhone"));
        dialog.setHeaderText(main.resourceManager.getString("runAtByPhonePrompt"));

        ButtonType runButtonType = new ButtonType(main.resourceManager.getString("run"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(runButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> phoneCombo = new ComboBox<>();
        phoneCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            phoneCombo.getItems().add(portInfo.getPhone());
        }

        TextField codeField = new TextField();
        // Hint only; an empty field returns "" and the call below is skipped.
        codeField.setPromptText("AT+CGMI");

        grid.add(new Label(main.resourceManager.getString("formPhone") + ":"), 0, 0);
        grid.add(phoneCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formCode") + ":"), 0, 1);
        grid.add(codeField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == runButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("phone", phoneCombo.getValue());
                values.put("code", codeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String phone = params.get("phone");
            String code = params.get("code");

            // The command text is passed untouched, so its case and spacing reach runAtByPhone
            // exactly as entered.
            if (phone != null && !phone.isEmpty() && code != null && !code.isEmpty()) {
                main.apiClient.runAtByPhone(phone, code);
            }
        });
    }

    /**
     * Port-based twin of showRunAtByPhoneDialog; the chosen port and the typed command go to
     * runAtByPort.
     */
    public void showRunAtByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("runAtByPort"));
        dialog.setHeaderText(main.resourceManager.getString("runAtByPortPrompt"));

        ButtonType runButtonType = new ButtonType(main.resourceManager.getString("run"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(runButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        TextField codeField = new TextField();
        codeField.setPromptText("AT+CGMI");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formCode") + ":"), 0, 1);
        grid.add(codeField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == runButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("code", codeField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String code = params.get("code");

            if (port != null && !port.isEmpty() && code != null && !code.isEmpty()) {
                main.apiClient.runAtByPort(port, code);
            }
        });
    }

    /**
     * Single-field variant: the phone is typed rather than picked from the port list, so any
     * string is accepted once trimmed and non-empty.
     */
    public void showSetSimPoolByPhoneDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle(main.resourceManager.getString("setSimPoolByPhone"));
        dialog.setHeaderText(main.resourceManager.getString("setSimPoolByPhonePrompt"));
        dialog.setContentText(main.resourceManager.getString("formPhone") + ":");

        Optional<String> result = dialog.showAndWait();
        result.ifPresent(phone -> {
            if (!phone.trim().isEmpty()) {
                main.apiClient.setSimPoolByPhone(phone.trim());
            }
        });
    }

    /**
     * Sends a port picked from the list and a typed index to setSimPoolByPort.
     */
    public void showSetSimPoolByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }

        Dialog<Map<String, String>> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("setSimPoolByPort"));
        dialog.setHeaderText(main.resourceManager.getString("setSimPoolByPortPrompt"));

        ButtonType setButtonType = new ButtonType(main.resourceManager.getString("set"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(setButtonType, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        TextField indexField = new TextField();
        // The index is free text and never checked to be a number: "abc" passes the emptiness test
        // and is forwarded, while an untouched field gives "" and skips the call.
        indexField.setPromptText("3");

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);
        grid.add(new Label(main.resourceManager.getString("formIndex") + ":"), 0, 1);
        grid.add(indexField, 1, 1);

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == setButtonType) {
                Map<String, String> values = new HashMap<>();
                values.put("port", portCombo.getValue());
                values.put("index", indexField.getText());
                return values;
            }
            return null;
        });

        Optional<Map<String, String>> result = dialog.showAndWait();
        result.ifPresent(params -> {
            String port = params.get("port");
            String index = params.get("index");

            if (port != null && !port.isEmpty() && index != null && !index.isEmpty()) {
                main.apiClient.setSimPoolByPort(port, index);
            }
        });
    }

    /**
     * Single-input dialog laid out like the reboot one; the chosen port goes to
     * fromCSChannelAllNextByPort.
     */
    public void showFromCSChannelAllNextByPortDialog() {
        if (!main.apiClient.isConnected()) {
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return;
        }


        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(main.resourceManager.getString("fromCSChannelAllNextByPort"));
        dialog.setHeaderText(main.resourceManager.getString("fromCSChannelAllNextByPortPrompt"));

        ButtonType nextButtonType = new ButtonType(main.resourceManager.getString("next"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(nextButtonType, ButtonType.CANCEL);


        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));


        ComboBox<String> portCombo = new ComboBox<>();
        portCombo.setPrefWidth(200);

        List<PortInfo> portInfoList = main.apiClient.getPortList();
        for (PortInfo portInfo : portInfoList) {
            portCombo.getItems().add(portInfo.getPort());
        }

        grid.add(new Label(main.resourceManager.getString("formPort") + ":"), 0, 0);
        grid.add(portCombo, 1, 0);


        dialog.getDialogPane().setContent(grid);


        // Only the Next button yields the selected port; any other button yields null and leaves
        // the Optional empty.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == nextButtonType) {
                return portCombo.getValue();
            }
            return null;
        });


        Optional<String> result = dialog.showAndWait();
        result.ifPresent(port -> {
            // A null selection is already dropped by showAndWait, so this check only guards
            // against an empty port string in the list.
            if (port != null && !port.isEmpty()) {
                main.apiClient.fromCSChannelAllNextByPort(port);
            }
        });
    }

    /**
     * Builds but does not show a small window with a message and a spinner; the caller shows it
     * and must close it in code, because the user cannot.
     */
    public Stage createLoadingStage(String title, String content) {
        Stage loadingStage = new Stage();
        loadingStage.setTitle(title);
        // Modality.NONE leaves every other window usable while this one is open, so the main UI is
        // not blocked by it.
        loadingStage.initModality(Modality.NONE);
        loadingStage.setResizable(false);


        // An indeterminate indicator spins without showing a percentage.
        ProgressIndicator progressIndicator = new ProgressIndicator(ProgressIndicator.INDETERMINATE_PROGRESS);
        progressIndicator.setPrefSize(50, 50);

        // The message sits above the spinner, 10 pixels apart, centred in a fixed 300 by 150 scene
        // that the user cannot resize.
        VBox contentBox = new VBox(10, new Label(content), progressIndicator);
        contentBox.setAlignment(Pos.CENTER);
        contentBox.setPadding(new Insets(20));

        Scene scene = new Scene(contentBox, 300, 150);
        loadingStage.setScene(scene);


        // The user cannot close the loading window; it is closed by the caller
        loadingStage.setOnCloseRequest(event -> {
            event.consume();
        });

        // Each call creates a new stage, so a caller that needs to close it later must keep this
        // reference.
        return loadingStage;
    }

}
