/*
 * Builds the main JavaFX window and runs a version check at startup. buildUI assembles a top
 * toolbar, a split pane and an auth status bar, and shows the stage. The split pane holds a
 * function tree on the left, which starts hidden, and API, port and log panels on the right. On
 * the FX thread it then opens a loading dialog and queries the version on main's executor, passing
 * results back with Platform.runLater. Toolbar and panel buttons hand their work to main's
 * apiClient and productManager, authManager and resourceManager. Five quick clicks on the status
 * label show or hide the function tree.
 */
package org.example.manager;

import com.alibaba.fastjson.JSONObject;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import lombok.Data;

import org.example.Main;
import org.example.entity.PortInfo;
import org.example.entity.VersionInfo;
import org.example.utils.Utils;

@Data
public class UIComponents {
    /**
     * The constructor supplies these three collaborators. Handlers and the builders read them
     * without null checks, so they must be non-null before buildUI runs.
     */
    private Main main;
    private ResourceManager resourceManager;
    private AuthManager authManager;
    
    /**
     * The log area is created when the object is built rather than in createLogSection, so it
     * exists and can take log lines before the window is assembled.
     */
    private TextArea logArea = new TextArea();
    private TextField apiUrlField = new TextField();
    private Button connectButton;
    private Button initButton;
    private Button langSwitchButton;
    private Button clearLogButton;
    private Button authButton;
    private Label logLabel;
    private Label functionsLabel;
    /**
     * The tree is created when the object is built. main.functionTreeHandler fills it in
     * createLeftPanel and fills it again in updateUIText.
     */
    private TreeView<String> functionTree = new TreeView<>();
    /**
     * The status label is created when the object is built. createBottomStatusBar styles it and
     * attaches the click counter that toggles the left panel.
     */
    private Label authStatusLabel = new Label();
    private Label apiUrlLabel;
    private Label portInfoLabel;
    private Button refreshPortsButton;
    /**
     * These two fields are public as well as exposed through the generated getters. Both stay null
     * until createPortInfoSection runs.
     */
    public Label portStatisticsLabel;
    public TableView<PortInfo> portTable;
    private Button uploadNumbersButton;
    private TableColumn<PortInfo, String> portCol;
    private TableColumn<PortInfo, String> phoneCol;
    private TableColumn<PortInfo, String> countryCol;
    private TableColumn<PortInfo, String> operatorCol;
    /**
     * Both fields are set while buildUI builds the main content. hideLeftPanel and showLeftPanel
     * do nothing while either is still null.
     */
    private SplitPane mainSplitPane;
    private VBox leftPanel;
    
    /**
     * clickCount and lastClickTime hold the state of the five-click gesture across handler calls.
     * leftPanelVisible starts false, which matches the hideLeftPanel call made right after the
     * stage is shown.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;
    private boolean leftPanelVisible = false;
    
    public UIComponents(Main main, ResourceManager resourceManager, AuthManager authManager) {
        this.main = main;
        this.resourceManager = resourceManager;
        this.authManager = authManager;
    }
    
    /**
     * Must run on the JavaFX application thread, because it creates a Scene and shows the Stage.
     * createMainContent must run before hideLeftPanel, since hiding needs mainSplitPane and
     * leftPanel to be set.
     */
    public void buildUI(Stage primaryStage) {
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(10));
        
        HBox topToolbar = createTopToolbar(primaryStage);
        root.setTop(topToolbar);
        
        SplitPane mainContent = createMainContent();
        // The pane is kept in a field so that the left panel can later be removed from it and put
        // back.
        this.mainSplitPane = mainContent;
        root.setCenter(mainContent);
        
        HBox bottomStatusBar = createBottomStatusBar();
        root.setBottom(bottomStatusBar);
        
        // The initial window size is 1200 by 800 pixels. The root adds 10 pixels of padding around
        // all three regions.
        Scene scene = new Scene(root, 1200, 800);
        // 设置应用程序图标
        IconSetup.setupApplicationIcon(primaryStage);
        primaryStage.setTitle(resourceManager.getString("appTitle"));
        primaryStage.setScene(scene);
        // The left panel is fully built, with its tree already filled, and is only taken out of
        // the split pane after the stage is shown.
        primaryStage.show();
        
        // 初始隐藏左侧功能列表，只有连续点击5次登录状态后才会显示
        hideLeftPanel();
        
        // Deferring the check to a later pulse lets the main window appear before the loading
        // dialog opens on top of it.
        Platform.runLater(() -> {
            // 显示检查更新对话框
            Stage loadingDialog = main.dialogManager.createLoadingStage("检查更新", "正在检查软件更新，请稍后...");
            loadingDialog.show();
            
            // 使用CompletableFuture异步检查版本更新
            CompletableFuture.runAsync(() -> {
                // The network call runs on main's executor, so the FX thread stays responsive
                // while it waits. Any exception thrown while parsing the response also ends in the
                // catch block, which exits the application.
                try {
                    Utils.log("版本检测中..........", main.uiComponents.getLogArea());
                    JSONObject result = main.productApiClient.version();
                    VersionInfo versionInfo = new VersionInfo();
                    versionInfo.setVersion(Utils.getJsonString(result,"version"));
                    // Boolean.valueOf gives true only for "true" in any letter case. For example,
                    // "TRUE" becomes true, while "yes" or null become false.
                    versionInfo.setForced(Boolean.valueOf(Utils.getJsonString(result,"forced")));
                    // Integer.valueOf throws NumberFormatException for text such as "v2". That
                    // sends the check into the failure path, which exits the application.
                    versionInfo.setNumber(Integer.valueOf(Utils.getJsonString(result,"number")));
                    versionInfo.setSynopsis(Utils.getJsonString(result,"synopsis"));
                    versionInfo.setDownload(Utils.getJsonString(result,"download"));
                    
                    // 使用Platform.runLater确保UI操作在JavaFX应用程序线程中执行
                    Platform.runLater(() -> {
                        // 关闭加载对话框
                        loadingDialog.close();
                        
                        // 比较版本号
                        if (!versionInfo.getVersion().equals(main.currentVersion)) {
                            // Versions are compared by string equality. Any mismatch opens the
                            // dialog, not only a higher version: "1.0.1" against "1.0.0" does, and
                            // so would an older server value.
                            showUpdateDialog(versionInfo);
                        } else {
                            Utils.log("已是最新版本", main.uiComponents.getLogArea());
                        }
                    });
                } catch (Exception e) {
                    // 在异步操作中发生异常时，需要在JavaFX应用程序线程中显示错误信息
                    Platform.runLater(() -> {
                        // 关闭加载对话框
                        loadingDialog.close();
                        
                        // 显示错误信息并在关闭后退出程序
                        Utils.log("版本检测失败: " + e.getMessage(), main.uiComponents.getLogArea());
                        // When the check fails, a warning is shown. Both closing it and pressing
                        // OK call Platform.exit, so a failed check ends the session.
                        Alert errorAlert = new Alert(Alert.AlertType.WARNING);
                        errorAlert.setTitle("检测失败");
                        errorAlert.setHeaderText(null);
                        errorAlert.setContentText("无法检查版本更新，请检查网络连接。");
                        
                        // 设置关闭事件处理器
                        errorAlert.setOnCloseRequest(event -> {
                            // This handler covers closing the dialog window itself, and the
                            // showAndWait handler below covers the OK button.
                            Platform.exit();
                        });
                        
                        // showAndWait is allowed here because this code runs on the FX thread
                        // inside runLater. It blocks in a nested event loop until the alert is
                        // dismissed.
                        errorAlert.showAndWait().ifPresent(buttonType -> {
                            if (buttonType == ButtonType.OK) {
                                Platform.exit();
                            }
                        });
                    });
                }
            }, main.getExecutorService());
        });
    }
    
    /**
     * 显示更新对话框
     * @param versionInfo 版本信息对象
     */
    private void showUpdateDialog(VersionInfo versionInfo) {
        // There are two modes. In forced mode the dialog has one button and refuses to close, and
        // the app exits once the user acts. In optional mode the dialog offers update or later,
        // and the app keeps running whatever the user picks.
        Alert alert;
        if (versionInfo.getForced()) {
            // 强制更新对话框
            alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle("强制更新");
            alert.setHeaderText("发现新版本: " + versionInfo.getVersion() + "\n当前版本: " + main.currentVersion);
            alert.setContentText("当前版本已不再支持，请更新到最新版本以继续使用。");
            
            // 自定义按钮
            ButtonType confirmButton = new ButtonType("立即更新", ButtonBar.ButtonData.OK_DONE);
            
            // The forced dialog has only this OK_DONE button, so pressing it is the only way to
            // leave the dialog.
            alert.getButtonTypes().setAll(confirmButton);
            
            // 强制不可关闭
            DialogPane dialogPane = alert.getDialogPane();
            // Consuming the close request stops the window's close control from dismissing the
            // forced dialog.
            dialogPane.getScene().getWindow().setOnCloseRequest(event -> {
                event.consume(); // 阻止关闭
            });
        } else {
            // 可选更新对话框
            alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("发现新版本");
            alert.setHeaderText("发现新版本: " + versionInfo.getVersion() + "\n当前版本: " + main.currentVersion);
            alert.setContentText("是否立即下载最新版本？");
            
            // 自定义按钮
            ButtonType confirmButton = new ButtonType("立即更新", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButton = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
            
            // A CANCEL_CLOSE button lets JavaFX close the dialog from the window control as well.
            // Either way the result is not OK_DONE, so nothing else happens.
            alert.getButtonTypes().setAll(confirmButton, cancelButton);
        }
        
        Optional<ButtonType> result = alert.showAndWait();
        // Each branch creates its own ButtonType instance, so the choice is recognised by its
        // ButtonData rather than by identity.
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OK_DONE) {
            // The URI constructor throws for a malformed download string, and Desktop throws where
            // browsing is not supported. Both cases lead to the error alert.
            try {
                // 打开默认浏览器访问下载地址
                Desktop.getDesktop().browse(new URI(versionInfo.getDownload()));
                
                // 如果是强制更新，关闭程序
                if (versionInfo.getForced()) {
                    // Only a forced update exits once the browser opens. An optional update leaves
                    // the app running.
                    Platform.exit();
                }
            } catch (Exception e) {
                // The error alert prints the download address so the user can open it by hand.
                Alert errorAlert = new Alert(Alert.AlertType.ERROR);
                errorAlert.setTitle("错误");
                errorAlert.setHeaderText("无法打开浏览器");
                errorAlert.setContentText("请手动访问下载地址: " + versionInfo.getDownload());
                errorAlert.showAndWait();
                
                // 如果是强制更新且无法打开浏览器，也关闭程序
                if (versionInfo.getForced()) {
                    Platform.exit();
                }
            }
        }
    }
    
    /**
     * The toolbar has two groups. Language switch and clear log sit on the left. A growing spacer
     * pushes the init, upload and auth buttons to the right edge.
     */
    private HBox createTopToolbar(Stage primaryStage) {
        HBox toolbar = new HBox(10);
        toolbar.setPadding(new Insets(10));
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #cccccc; -fx-border-width: 0 0 1 0;");
        
        // 左侧按钮
        langSwitchButton = new Button(resourceManager.getString("switchLanguage"));
        // The stage and this instance are passed along so resourceManager can act on the window
        // and on these controls when the language changes.
        langSwitchButton.setOnAction(e -> resourceManager.switchLanguage(primaryStage, this));
        
        clearLogButton = new Button(resourceManager.getString("clearLog"));
        // Clearing removes only the text in the log area and leaves the other panels untouched.
        clearLogButton.setOnAction(e -> logArea.clear());
        
        authButton = new Button(resourceManager.getString("authentication"));
        authButton.setOnAction(e -> authManager.showAuthDialog());
        
        // 号码上传按钮
        uploadNumbersButton = new Button(resourceManager.getString("uploadNumbers"));
        uploadNumbersButton.setOnAction(e -> main.productManager.showProductListDialog());
        
        // 右侧按钮
        initButton = new Button(resourceManager.getString("uploadStart"));
        initButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
        initButton.setOnAction(e -> main.apiClient.initData());
        
        // 使用Region来占据剩余空间，确保右侧按钮靠右对齐
        Region spacer = new Region();
        // Priority.ALWAYS makes the spacer take all leftover width, which keeps rightButtons flush
        // right when the window is resized.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // 创建右侧按钮容器
        HBox rightButtons = new HBox(10);
        rightButtons.setAlignment(Pos.CENTER_RIGHT);
        rightButtons.getChildren().addAll(initButton, uploadNumbersButton, authButton);
        
        toolbar.getChildren().addAll(
            langSwitchButton,
            clearLogButton,
            spacer,
            rightButtons
        );
        
        return toolbar;
    }
    
    private SplitPane createMainContent() {
        SplitPane splitPane = new SplitPane();
        // The divider sits at 25 percent of the width. When the left panel is removed later, the
        // right panel becomes the only item and fills the pane.
        splitPane.setDividerPositions(0.25);
        
        VBox leftPanel = createLeftPanel();
        VBox rightPanel = createRightPanel();

        splitPane.getItems().addAll(leftPanel, rightPanel);
        
        return splitPane;
    }
    
    private VBox createLeftPanel() {
        VBox leftPanel = new VBox(10);
        // The local variable shadows the field, so the field is assigned explicitly. hideLeftPanel
        // and showLeftPanel rely on it.
        this.leftPanel = leftPanel;
        leftPanel.setPadding(new Insets(10));
        leftPanel.setStyle("-fx-background-color: #f8f9fa;");
        
        functionsLabel = new Label(resourceManager.getString("functions"));
        functionsLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");
        
        functionTree.setPrefWidth(300);
        functionTree.setStyle("-fx-font-size: 12px;");
        
        // The handler fills the tree's items. The same call in updateUIText fills it again after a
        // language change.
        main.functionTreeHandler.initializeFunctionTree(functionTree);
        
        // Vgrow lets the tree take all the height below its label.
        VBox.setVgrow(functionTree, Priority.ALWAYS);
        
        leftPanel.getChildren().addAll(functionsLabel, functionTree);
        
        return leftPanel;
    }
    
    private VBox createRightPanel() {
        VBox rightPanel = new VBox(15);
        rightPanel.setPadding(new Insets(15));
        
        // API地址区域
        VBox apiSection = createApiSection();
        
        // 端口信息区域
        VBox portInfoSection = createPortInfoSection();
        
        // 日志区域
        VBox logSection = createLogSection();
        // Only the log section grows vertically. The API and port sections keep their preferred
        // heights.
        VBox.setVgrow(logSection, Priority.ALWAYS);
        
        rightPanel.getChildren().addAll(apiSection, portInfoSection, logSection);
        
        return rightPanel;
    }
    
    private VBox createApiSection() {
        VBox apiSection = new VBox(10);
        apiSection.setPadding(new Insets(15));
        apiSection.setStyle("-fx-background-color: #e8f4fd; -fx-border-color: #b8daff; -fx-border-radius: 5; -fx-background-radius: 5;");
        
        apiUrlLabel = new Label(resourceManager.getString("apiUrl"));
        apiUrlLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #004085;");
        
        HBox urlBox = new HBox(10);
        urlBox.setAlignment(Pos.CENTER_LEFT);
        
        // 加载保存的API地址
        String savedUrl = main.apiClient.getSavedApiUrl();
        apiUrlField.setPrefWidth(350);
        // The field starts with the address that main.apiClient reports as saved, so the user can
        // connect without typing it again.
        apiUrlField.setText(savedUrl);
        apiUrlField.setPromptText(resourceManager.getString("apiUrlPrompt"));
        
        connectButton = new Button(resourceManager.getString("connect"));
        connectButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
        // Connecting is left entirely to main.apiClient. This class only supplies the button and
        // the address field.
        connectButton.setOnAction(e -> main.apiClient.connectToApi());
        
        urlBox.getChildren().addAll(apiUrlLabel, apiUrlField, connectButton);
        
        apiSection.getChildren().addAll(urlBox);
        
        return apiSection;
    }
    
    private VBox createPortInfoSection() {
        VBox portInfoSection = new VBox(10);
        portInfoSection.setPadding(new Insets(15));
        portInfoSection.setStyle("-fx-background-color: #fff3cd; -fx-border-color: #ffeaa7; -fx-border-radius: 5; -fx-background-radius: 5;");
        
        portInfoLabel = new Label(resourceManager.getString("portInfo"));
        portInfoLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #856404;");
        
        // 创建端口信息表格
        portTable = new TableView<>();
        portTable.setPrefHeight(200);
        
        // 配置表格列
        portCol = new TableColumn<>(resourceManager.getString("columnPort"));
        // Each cell wraps the PortInfo getter's current value in a new, unbound
        // SimpleStringProperty. Later changes to a PortInfo field appear only when the cell is
        // rebuilt.
        portCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getPort()));
        
        // 列：绑定的号码（phone）
        phoneCol = new TableColumn<>(resourceManager.getString("columnPhone"));
        phoneCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getPhone()));
        
        // 列：所属国家（countryID）
        countryCol = new TableColumn<>(resourceManager.getString("columnCountryID"));
        countryCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getCountryID()));
        
        // 列：运营商（operator）
        operatorCol = new TableColumn<>(resourceManager.getString("columnOperator"));
        operatorCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getOperator()));
        
        // 列：IMSI
        TableColumn<PortInfo, String> imsiCol = new TableColumn<>(resourceManager.getString("columnIMSI"));
        // The IMSI and ICCID columns are local variables, not fields, so only this method refers
        // to them.
        imsiCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getImsi()));
        
        // 列：ICCID
        TableColumn<PortInfo, String> iccidCol = new TableColumn<>(resourceManager.getString("columnICCID"));
        iccidCol.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getIccid()));
        
        // The column order here is the order shown: port, phone, country, operator, IMSI, ICCID.
        portTable.getColumns().addAll(portCol, phoneCol, countryCol, operatorCol, imsiCol, iccidCol);

        // 创建刷新按钮和端口统计标签
        refreshPortsButton = new Button(resourceManager.getString("refreshPorts"));
        portStatisticsLabel = new Label(resourceManager.getString("portStatistics"));

        // 设置事件处理
        refreshPortsButton.setOnAction(e -> main.apiClient.getPortList());
        
        // 创建包含刷新按钮和端口统计的水平容器
        HBox buttonAndStatsBox = new HBox(10);
        buttonAndStatsBox.setAlignment(Pos.CENTER_LEFT);
        buttonAndStatsBox.getChildren().addAll(refreshPortsButton, portStatisticsLabel);
        
        // 添加一个空白区域占据剩余空间
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        // The spacer is added after the statistics label, so it only fills the trailing width and
        // the button and label stay left-aligned.
        buttonAndStatsBox.getChildren().add(spacer);

        portInfoSection.getChildren().addAll(portInfoLabel, portTable, buttonAndStatsBox);

        return portInfoSection;
    }
    
    private VBox createLogSection() {
        VBox logSection = new VBox(10);
        logSection.setPadding(new Insets(15));
        logSection.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-radius: 5; -fx-background-radius: 5;");
        
        logLabel = new Label(resourceManager.getString("log"));
        logLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #495057;");
        
        // The log area is read-only to the user, and wrapping keeps long log lines visible without
        // horizontal scrolling.
        logArea.setEditable(false);
        logArea.setWrapText(true);
        logArea.setStyle("-fx-font-family: monospace; -fx-font-size: 12px;");
        VBox.setVgrow(logArea, Priority.ALWAYS);
        
        logSection.getChildren().addAll(logLabel, logArea);
        
        return logSection;
    }
    
    private HBox createBottomStatusBar() {
        HBox statusBar = new HBox(10);
        statusBar.setPadding(new Insets(5, 10, 5, 10));
        statusBar.setStyle("-fx-background-color: #f0f0f0; -fx-border-color: #cccccc; -fx-border-width: 1 0 0 0;");
        
        authStatusLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #666666;");
        // This runs while the status bar is being built, before the label is in a scene.
        // updateUIText calls it again after a language change.
        authManager.updateAuthStatusDisplay();
        
        // 添加点击事件处理器，连续点击5次控制左侧功能列表显示/隐藏
        authStatusLabel.setOnMouseClicked(event -> {
            // The handler delegates to handleAuthStatusLabelClick, which keeps the click count in
            // fields.
            handleAuthStatusLabelClick();
        });
        
        HBox.setHgrow(authStatusLabel, Priority.ALWAYS);
        
        statusBar.getChildren().addAll(authStatusLabel);
        
        return statusBar;
    }
    
    /**
     * 处理认证状态标签的点击事件
     * 连续点击5次在一定时间内会切换左侧功能列表的显示状态
     */
    private void handleAuthStatusLabelClick() {
        // A gap strictly longer than 2000 ms resets the count. For example, clicks at 0, 500,
        // 1000, 1500 and 2000 ms count 1 through 5 and toggle the panel. A click 2001 ms after the
        // last one restarts the count at 1, while a gap of exactly 2000 ms keeps counting.
        long currentTime = System.currentTimeMillis();
        // 如果距离上次点击超过2秒，则重置计数
        if (currentTime - lastClickTime > 2000) {
            clickCount = 0;
        }
        
        clickCount++;
        lastClickTime = currentTime;
        
        // 如果连续点击达到5次
        if (clickCount >= 5) {
            // Each completed gesture flips the panel state, and the count is reset afterwards so
            // the next toggle again needs five clicks.
            if (leftPanelVisible) {
                hideLeftPanel();
            } else {
                showLeftPanel();
            }
            // 重置点击计数
            clickCount = 0;
        }
    }
    
    /**
     * 隐藏左侧功能列表
     */
    private void hideLeftPanel() {
        // The null guard makes calls before createMainContent do nothing and leaves
        // leftPanelVisible unchanged.
        if (mainSplitPane != null && leftPanel != null) {
            // Removing the panel leaves it built in the field, so showLeftPanel can put the same
            // instance back with its tree intact.
            mainSplitPane.getItems().remove(leftPanel);
            leftPanelVisible = false;
        }
    }
    
    /**
     * 显示左侧功能列表
     */
    private void showLeftPanel() {
        if (mainSplitPane != null && leftPanel != null) {
            // The contains check keeps the panel from being added twice. The flag is set to true
            // even when the panel was already present.
            if (!mainSplitPane.getItems().contains(leftPanel)) {
                // Index 0 puts the panel back on the left. The divider is reset because the pane
                // now has two items again.
                mainSplitPane.getItems().add(0, leftPanel);
                // 重新设置分割面板的位置
                mainSplitPane.setDividerPositions(0.25);
            }
            leftPanelVisible = true;
        }
    }
    
    /**
     * Must run after buildUI: functionsLabel and the other labels and buttons before the column
     * checks are dereferenced without null checks. The later controls are guarded.
     */
    public void updateUIText() {
        functionsLabel.setText(resourceManager.getString("functions"));
        langSwitchButton.setText(resourceManager.getString("switchLanguage"));
        clearLogButton.setText(resourceManager.getString("clearLog"));
        authButton.setText(resourceManager.getString("authentication"));
        logLabel.setText(resourceManager.getString("log"));
        apiUrlLabel.setText(resourceManager.getString("apiUrl"));
        connectButton.setText(resourceManager.getString("connect"));
        portInfoLabel.setText(resourceManager.getString("portInfo"));
        refreshPortsButton.setText(resourceManager.getString("refreshPorts"));
        
        // 确保端口表格列文本及时更新
        if (portCol != null) {
            portCol.setText(resourceManager.getString("columnPort"));
        }
        if (phoneCol != null) {
            phoneCol.setText(resourceManager.getString("columnPhone"));
        }
        if (countryCol != null) {
            countryCol.setText(resourceManager.getString("columnCountryID"));
        }
        if (phoneCol != null) {
            phoneCol.setText(resourceManager.getString("columnPhone"));
        }
        if (operatorCol != null) {
            operatorCol.setText(resourceManager.getString("columnOperator"));
        }
        
        // 更新号码上传按钮文本
        if (uploadNumbersButton != null) {
            uploadNumbersButton.setText(resourceManager.getString("uploadNumbers"));
        }
        
        // 更新数据初始化按钮文本
        if (initButton != null) {
            initButton.setText(resourceManager.getString("uploadStart"));
        }
        
        // 更新端口统计标签文本
        if (portStatisticsLabel != null) {
            portStatisticsLabel.setText(resourceManager.getString("portStatistics"));
        }
        
        authManager.updateAuthStatusDisplay();
        // Rebuilding the tree through the handler replaces its items, so the function names follow
        // the newly selected language.
        main.functionTreeHandler.initializeFunctionTree(functionTree);
    }
}
