/*
 * Shows a modal product picker that pages through products fetched from a remote API and lets the
 * user pick one row with a radio column. After the pick it uploads the phone numbers currently on
 * the ports to that product. showProductListDialog builds the search bar, table and pager, and
 * every control calls loadProductsFromAPI. That method queries on the application executor and
 * fills the table back on the FX thread. Confirming a pick runs startUploadProcess, which reads
 * the port list, asks again and opens a progress dialog fed by a callback from the upload client;
 * on completion a result dialog shows counts and previews, closes the picker and logs a summary.
 * Fields hold the state these steps share: the picked product, paging numbers and the picker
 * dialog, whose window owns every later alert.
 */
package org.example.manager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.example.Main;
import org.example.entity.PortInfo;
import org.example.entity.Product;
import org.example.future.BrandApiClient;
import org.example.future.DDMApiClient;
import org.example.utils.Utils;

/**
 * 商品管理器类，负责商品管理功能
 */
public class ProductManager {
    /**
     * Entry point to shared application services used below: the auth manager, its API client and
     * resources, the dialog manager, the executor and the UI log area.
     */
    private Main main;
    private ResourceManager resourceManager;
    /**
     * Replaced on every showProductListDialog call; the alerts, progress errors and result dialog
     * all read this dialog's scene window to set their owner, so they rely on it having been built
     * first.
     */
    private Dialog<Void> productListDialog;
    /**
     * Built once in the constructor around the shared DDM client; used both for paged product
     * queries and for the asynchronous batch upload.
     */
    private BrandApiClient productApiClient;

    /**
     * Compared by identity (==) with table rows, not by id. A reload fills the table with new
     * Product objects, so no radio shows as checked afterwards while this field still holds the
     * earlier pick and the select button still uses it.
     */
    public Product selectedProduct;
    /**
     * Source of the port list read in startUploadProcess.
     */
    private DDMApiClient apiClient;

    // 分页控制变量
    public int currentProductPage = 0;
    /**
     * Recomputed only from a non-empty product response; it starts at 1 so that, with the
     * zero-based currentProductPage at 0, the next and last buttons do nothing before the first
     * load. Neither paging field is reset when the dialog reopens, so it opens on the page and
     * size last used.
     */
    public int totalProductPages = 1;
    /**
     * Public and kept across dialog openings; the page-size combo writes it and every load passes
     * it as the request size.
     */
    public int pageSize = 10;

    /**
     * Only stores references and wraps the given DDM client in a BrandApiClient, so the product
     * queries and the port list share one connection object.
     */
    public ProductManager(Main main, ResourceManager resourceManager, DDMApiClient apiClient) {
        this.main = main;
        this.resourceManager = resourceManager;
        this.apiClient = apiClient;
        this.productApiClient = new BrandApiClient(main, apiClient);
    }

    /**
     * 显示商品列表选择对话框，用于选择要上传端口号码的商品
     */
    public void showProductListDialog() {
        // Authentication is checked before the connection, and either failure shows a blocking
        // warning and returns before selectedProduct or the dialog field is touched.
        if (!main.authManager.isAuthenticated()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(resourceManager.getString("error"));
            alert.setHeaderText(null);
            alert.setContentText(resourceManager.getString("authRequired"));
            alert.showAndWait();
            return;
        }

        // The connection check and its messages go through the main application's client and
        // resource manager.
        if (!main.apiClient.isConnected()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(main.resourceManager.getString("error"));
            alert.setHeaderText(null);
            alert.setContentText(main.resourceManager.getString("noApiConnected"));
            alert.showAndWait();
            return;
        }

        // 创建商品列表选择对话框
        selectedProduct = null;
        // A fresh dialog is built on every call; selectedProduct was cleared just before, so no
        // pick from an earlier opening carries over.
        productListDialog = new Dialog<>();
        productListDialog.setTitle(resourceManager.getString("productList"));
        productListDialog.setHeaderText(resourceManager.getString("selectProductToUpload"));

        // 设置对话框大小
        productListDialog.getDialogPane().setPrefSize(1100, 700);

        // 添加取消按钮
        ButtonType cancelButtonType = new ButtonType(resourceManager.getString("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // Cancel is the only button in the dialog's button bar; pressing it ends the showAndWait
        // below.
        productListDialog.getDialogPane().getButtonTypes().add(cancelButtonType);

        // 创建对话框内容
        BorderPane contentPane = new BorderPane();
        contentPane.setPadding(new Insets(10));

        // 创建商品表格
        TableView<Product> productTable = new TableView<>();

        // 创建分页控件
        Label pageLabel = new Label("1 / 1");
        // Stays empty until the first successful load writes the total item count.
        Label totalItemsLabel = new Label("");

        // 创建搜索区
        GridPane searchGrid = new GridPane();
        searchGrid.setHgap(10);
        searchGrid.setVgap(10);
        searchGrid.setPadding(new Insets(0, 0, 10, 0));

        TextField idField = new TextField();
        idField.setPromptText(resourceManager.getString("productId"));
        idField.setPrefWidth(150);

        TextField softwareField = new TextField();
        softwareField.setPromptText(resourceManager.getString("softwareName"));
        softwareField.setPrefWidth(150);

        TextField productField = new TextField();
        productField.setPromptText(resourceManager.getString("searchProduct"));
        productField.setPrefWidth(150);

        Button searchButton = new Button(resourceManager.getString("search"));
        searchButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white;");

        Button resetButton = new Button(resourceManager.getString("reset"));
        resetButton.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white;");

        // 添加每页条数选择
        Label pageSizeLabel = new Label(resourceManager.getString("pageSize"));
        ComboBox<Integer> pageSizeCombo = new ComboBox<>();
        // The combo starts at the current pageSize; choosing a value fires its action handler
        // further down, which reloads from page 0.
        pageSizeCombo.getItems().addAll(5, 10, 20, 50, 100);
        pageSizeCombo.setValue(pageSize);

        // The select button sits in the search bar, not the dialog's button bar, so choosing a
        // product does not close the picker; the result dialog closes it after a completed upload.
        Button selectButton = new Button(resourceManager.getString("select"));
        selectButton.setStyle("-fx-background-color: #28a745; -fx-text-fill: white;");
        selectButton.setPrefWidth(100);

        // All search controls share row 0 of the grid, in columns 0 to 10 from left to right.
        searchGrid.add(new Label("ID:"), 0, 0);
        searchGrid.add(idField, 1, 0);
        searchGrid.add(new Label(resourceManager.getString("softwareName") + ":"), 2, 0);
        searchGrid.add(softwareField, 3, 0);
        searchGrid.add(new Label(resourceManager.getString("productName") + ":"), 4, 0);
        searchGrid.add(productField, 5, 0);
        searchGrid.add(searchButton, 6, 0);
        searchGrid.add(resetButton, 7, 0);
        searchGrid.add(pageSizeLabel, 8, 0);
        searchGrid.add(pageSizeCombo, 9, 0);
        searchGrid.add(selectButton, 10, 0);

        // 创建表格列
        TableColumn<Product, Boolean> selectCol = new TableColumn<>(resourceManager.getString("select"));
        // The cell value marks whether the row is the current pick, but the cell factory below
        // reads selectedProduct directly when drawing the radio button.
        selectCol.setCellValueFactory(cellData ->
                new SimpleBooleanProperty(cellData.getValue() == selectedProduct));
        selectCol.setCellFactory(col -> new TableCell<Product, Boolean>() {
            // Each cell owns one radio button and there is no toggle group; only one row looks
            // checked because the choice lives in the single selectedProduct field and refresh
            // redraws every visible cell.
            private final RadioButton radioButton = new RadioButton();

            {
                radioButton.setOnAction(e -> {
                    // getIndex is the row this cell shows at click time; refresh then reruns
                    // updateItem on all cells, which unchecks the previously picked row.
                    selectedProduct = getTableView().getItems().get(getIndex());
                    getTableView().refresh();
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    // The row's product is fetched by index rather than from the cell value, so
                    // the check state always matches selectedProduct at draw time.
                    Product product = getTableView().getItems().get(getIndex());
                    radioButton.setSelected(product == selectedProduct);
                    setGraphic(radioButton);
                }
            }
        });

        // ID列
        TableColumn<Product, String> idCol = new TableColumn<>("ID");
        idCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(Utils.getOrDefault(cellData.getValue().getId())));
        idCol.setPrefWidth(100);
        // This cell pattern repeats for every text column: a wrapping label is the only graphic,
        // so long values grow the row height instead of being cut, and GRAPHIC_ONLY hides the
        // cell's own text.
        idCol.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so empty or null cells must clear the label or
                // they would keep text from an earlier row.
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 软件列
        TableColumn<Product, String> brandCol = new TableColumn<>(resourceManager.getString("software"));
        brandCol.setCellValueFactory(cellData ->
                new SimpleStringProperty(Utils.getOrDefault(cellData.getValue().getBrand())));
        brandCol.setPrefWidth(150);
        brandCol.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 服务信息列（合并分钟、最多、周期等）
        TableColumn<Product, String> productInfoCol = new TableColumn<>(resourceManager.getString("productInfo"));
        // Joins two fields and three localized fragments into one string: cycle, the minutes text,
        // the most text, count, then the cycle text; for cycle 30 and count 5 the numbers appear
        // in that order as "30" and "5" between the fragments.
        productInfoCol.setCellValueFactory(cellData -> {
            Product product = cellData.getValue();
            StringBuilder info = new StringBuilder();
            info.append(Utils.getOrDefault(product.getCycle())).append(resourceManager.getString("minutes"));
            info.append(resourceManager.getString("most")).append(Utils.getOrDefault(product.getCount())).append(resourceManager.getString("cycle"));
            return new SimpleStringProperty(info.toString());
        });
        productInfoCol.setPrefWidth(120);
        productInfoCol.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 交易模型列
        TableColumn<Product, String> modelCol = new TableColumn<>(resourceManager.getString("交易模型"));
        // RECEIVE and CHARTER match case-insensitively and are shown as localized words, "--" is
        // kept as it is, and any other model value is shown raw; for example "receive" becomes the
        // localized receive string.
        modelCol.setCellValueFactory(cellData -> {
            Product product = cellData.getValue();
            String model = Utils.getOrDefault(product.getModel());

            // 将API返回的模型值转换为本地化显示
            if ("RECEIVE".equalsIgnoreCase(model)) {
                return new SimpleStringProperty(resourceManager.getString("receive"));
            } else if ("CHARTER".equalsIgnoreCase(model)) {
                return new SimpleStringProperty(resourceManager.getString("charter"));
            } else if ("--".equals(model)) {
                return new SimpleStringProperty("--");
            } else {
                return new SimpleStringProperty(model);
            }
        });
        modelCol.setPrefWidth(120);
        modelCol.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 价格列
        TableColumn<Product, String> money00Col = new TableColumn<>(resourceManager.getString("moneyCol"));
        // The price, index and issue columns show the response strings as they are, with no number
        // formatting.
        money00Col.setCellValueFactory(cellData ->
                new SimpleStringProperty(Utils.getOrDefault(cellData.getValue().getMoney00())));
        money00Col.setPrefWidth(100);
        money00Col.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 指数列
        TableColumn<Product, String> refer00Col = new TableColumn<>(resourceManager.getString("referCol"));
        refer00Col.setCellValueFactory(cellData ->
                new SimpleStringProperty(Utils.getOrDefault(cellData.getValue().getRefer00())));
        refer00Col.setPrefWidth(100);
        refer00Col.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 发行价列
        TableColumn<Product, String> issue00Col = new TableColumn<>(resourceManager.getString("issueCol"));
        issue00Col.setCellValueFactory(cellData ->
                new SimpleStringProperty(Utils.getOrDefault(cellData.getValue().getIssue00())));
        issue00Col.setPrefWidth(100);
        issue00Col.setCellFactory(col -> new TableCell<Product, String>() {
            private final Label label = new Label();
            {
                label.setWrapText(true);
                setGraphic(label);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    label.setText("");
                } else {
                    label.setText(item);
                }
            }
        });

        // 添加所有列到表格
        productTable.getColumns().addAll(selectCol, idCol, brandCol, productInfoCol, modelCol,
                money00Col, refer00Col, issue00Col);

        // 设置表格行高自适应内容
        productTable.setRowFactory(tv -> new TableRow<Product>() {
            // Rows with and without an item both get the computed height, so a reused row does not
            // keep a size from content it showed earlier.
            @Override
            protected void updateItem(Product item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // USE_COMPUTED_SIZE makes each row take the height of its wrapped labels.
                    setPrefHeight(Region.USE_COMPUTED_SIZE); // 使用首选高度，自动适应内容
                } else {
                    setPrefHeight(Region.USE_COMPUTED_SIZE);
                }
            }
        });

        // 创建分页控件容器
        HBox paginationBox = new HBox(10);
        paginationBox.setAlignment(Pos.CENTER);
        paginationBox.setPadding(new Insets(10, 0, 0, 0));

        // The pager buttons are never disabled; each handler checks the page bounds itself and
        // does nothing when already at the edge.
        Button firstPageBtn = new Button("<<");
        Button prevPageBtn = new Button("<");
        Button nextPageBtn = new Button(">");
        Button lastPageBtn = new Button(">>");

        paginationBox.getChildren().addAll(firstPageBtn, prevPageBtn, pageLabel,
                totalItemsLabel, nextPageBtn, lastPageBtn);

        contentPane.setTop(searchGrid);
        contentPane.setCenter(productTable);
        contentPane.setBottom(paginationBox);
        // The first load is requested right after this, before showAndWait. It posts its work with
        // Platform.runLater, so the loading stage and table update run once the dialog's event
        // loop is running.
        productListDialog.getDialogPane().setContent(contentPane);

        // 加载商品数据
        loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                softwareField.getText(), productField.getText(),
                productTable, pageLabel, totalItemsLabel);

        // 设置事件处理
        firstPageBtn.setOnAction(e -> {
            // Only reloads when not already on page 0, so pressing it on the first page sends no
            // request.
            if (currentProductPage > 0) {
                currentProductPage = 0;
                loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                        softwareField.getText(), productField.getText(),
                        productTable, pageLabel, totalItemsLabel);
            }
        });

        prevPageBtn.setOnAction(e -> {
            if (currentProductPage > 0) {
                currentProductPage--;
                loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                        softwareField.getText(), productField.getText(),
                        productTable, pageLabel, totalItemsLabel);
            }
        });

        nextPageBtn.setOnAction(e -> {
            // Bounded by totalProductPages - 1; for example with 3 pages, next stops at page index
            // 2. An empty response leaves totalProductPages at its earlier value.
            if (currentProductPage < totalProductPages - 1) {
                currentProductPage++;
                loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                        softwareField.getText(), productField.getText(),
                        productTable, pageLabel, totalItemsLabel);
            }
        });

        lastPageBtn.setOnAction(e -> {
            if (currentProductPage < totalProductPages - 1) {
                // Jumps straight to the last page index known from the most recent non-empty
                // response.
                currentProductPage = totalProductPages - 1;
                loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                        softwareField.getText(), productField.getText(),
                        productTable, pageLabel, totalItemsLabel);
            }
        });

        searchButton.setOnAction(e -> {
            // New filters change how many items match, so a search always restarts from the first
            // page.
            currentProductPage = 0;
            loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                    softwareField.getText(), productField.getText(),
                    productTable, pageLabel, totalItemsLabel);
        });

        resetButton.setOnAction(e -> {
            // Clearing the fields and passing empty strings makes loadProductsFromAPI leave out
            // every filter, so the reload is unfiltered from page 0.
            idField.clear();
            softwareField.clear();
            productField.clear();
            currentProductPage = 0;
            loadProductsFromAPI(currentProductPage, pageSize, "", "", "",
                    productTable, pageLabel, totalItemsLabel);
        });

        pageSizeCombo.setOnAction(e -> {
            // A new page size changes page numbering, so the current page index is reset to 0
            // before reloading.
            pageSize = pageSizeCombo.getValue();
            currentProductPage = 0;
            loadProductsFromAPI(currentProductPage, pageSize, idField.getText(),
                    softwareField.getText(), productField.getText(),
                    productTable, pageLabel, totalItemsLabel);
        });

        selectButton.setOnAction(e -> {
            // Without a pick a non-blocking warning appears, owned by the picker so it stays in
            // front of it.
            if (selectedProduct == null) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(resourceManager.getString("warning"));
                alert.setHeaderText(null);
                alert.setContentText(resourceManager.getString("selectProductFirst"));
                alert.initOwner(productListDialog.getDialogPane().getScene().getWindow());
                alert.show();
            } else {
                // 显示确认对话框，包含商品信息
                Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
                confirmAlert.setTitle(resourceManager.getString("uploadConfirmation"));
                confirmAlert.setHeaderText(resourceManager.getString("confirmUploadNumbers"));
                // The localized template is filled with the product's name and brand in that
                // order.
                confirmAlert.setContentText(String.format(main.resourceManager.getString("uploadProductInfo"),
                        selectedProduct.getName(), selectedProduct.getBrand()));
                confirmAlert.initOwner(productListDialog.getDialogPane().getScene().getWindow());

                // 自定义按钮
                ButtonType confirmButton = new ButtonType(main.resourceManager.getString("yes"), ButtonBar.ButtonData.OK_DONE);
                ButtonType cancelButton = new ButtonType(main.resourceManager.getString("no"), ButtonBar.ButtonData.CANCEL_CLOSE);
                confirmAlert.getButtonTypes().setAll(confirmButton, cancelButton);

                // Only the yes button starts the upload; startUploadProcess then asks a second
                // time, showing how many numbers were found.
                confirmAlert.showAndWait().ifPresent(result -> {
                    if (result == confirmButton) {
                        startUploadProcess(selectedProduct);
                    }
                });
            }
        });

        // 显示对话框
        productListDialog.showAndWait();

        // 清理选择
        selectedProduct = null;
    }

    /**
     * 从API加载商品数据
     */
    private void loadProductsFromAPI(int page, int pageSize, String id, String software,
                                     String productName, TableView<Product> productTable,
                                     Label pageLabel, Label totalItemsLabel) {
        // The whole body is posted to the FX thread, so the loading stage is created there. The
        // request itself runs on the application executor.
        Platform.runLater(() -> {
            Stage stage = main.dialogManager.createLoadingStage("获取商品", "正在查询商品信息，请稍后。");
            stage.show();

            // Runs on main.getExecutorService(); an exception from building the filters or from
            // the request reaches the outer catch and produces the load-failure alert.
            CompletableFuture.runAsync(() -> {
                try {
                    // 获取商品列表
                    Map<String, String> searchParams = new HashMap<>();
                    // Null or empty filters are left out of the map, so the API gets only the
                    // filters the user actually typed.
                    if (id != null && !id.isEmpty()) {
                        searchParams.put("id", id);
                    }
                    if (software != null && !software.isEmpty()) {
                        searchParams.put("software", software);
                    }
                    if (productName != null && !productName.isEmpty()) {
                        searchParams.put("productName", productName);
                    }

                    // Blocking call made on the executor thread; its response is only read inside
                    // the runLater below.
                    JSONObject response = productApiClient.getProducts(page, pageSize, searchParams);

                    // Response handling returns to the FX thread and closes the loading stage
                    // first, so the stage closes whether parsing succeeds or fails.
                    Platform.runLater(() -> {
                        stage.close();

                        try {
                            // Any exception while reading the response is caught below and only
                            // printed and logged; no alert is shown and the table keeps its rows.
                            JSONArray content = response.getJSONArray("content");
                            // An empty page counts as a failure: the message field from the
                            // response is logged and shown. The table is not cleared and the page
                            // count is not recomputed.
                            if (!content.isEmpty()) {
                                List<Product> productList = new ArrayList<>();

                                for (int i = 0; i < content.size(); i++) {
                                    JSONObject item = content.getJSONObject(i);
                                    Product product = new Product();
                                    product.setId(Utils.getJsonString(item, "id"));
                                    product.setSoftwareId(Utils.getJsonString(item, "idSoftware"));
                                    product.setMarketId(Utils.getJsonString(item, "idMarket"));
                                    product.setMarketStyle(Utils.getJsonString(item, "styleMarket"));

                                    // 从 obSoftware 对象中获取商品名称和品牌
                                    JSONObject obSoftware = item.getJSONObject("obSoftware");
                                    product.setName(Utils.getJsonString(obSoftware, "name"));
                                    product.setBrand(Utils.getJsonString(obSoftware, "brand"));

                                    product.setMoney00(Utils.getJsonString(item, "money00"));
                                    product.setRefer00(Utils.getJsonString(item, "refer00"));
                                    product.setIssue00(Utils.getJsonString(item, "issue00"));
                                    product.setCycle(Utils.getJsonString(item, "cycle"));
                                    product.setCount(Utils.getJsonString(item, "count"));
                                    product.setStateSecret(Utils.getJsonString(item, "stateSecret"));
                                    product.setOffer(Utils.getJsonString(item, "offer"));
                                    product.setModel(Utils.getJsonString(item, "model"));

                                    productList.add(product);
                                }

                                // 更新总页数
                                int totalItems = response.getIntValue("element");
                                // The element field is the total item count across pages; for
                                // example 23 items with pageSize 10 gives ceil(2.3) = 3 pages.
                                totalProductPages = (int) Math.ceil((double) totalItems / pageSize);

                                // If the total shrank below the current page, the index is pulled
                                // back to the new last page; with 3 pages, index 5 becomes 2.
                                if (currentProductPage > totalProductPages - 1 && totalProductPages > 0) {
                                    currentProductPage = totalProductPages - 1;
                                }

                                productTable.getItems().setAll(productList);
                                // The label is one-based and built from the requested page
                                // argument; requesting page index 2 of 3 shows "3 / 3".
                                pageLabel.setText((page + 1) + " / " + totalProductPages);
                                totalItemsLabel.setText(resourceManager.getString("totalItems") + ": " + totalItems);

                                // Logs how many rows this page actually holds, which may be fewer
                                // than pageSize on the last page.
                                Utils.log(resourceManager.getString("loadedProducts") + ": " + productList.size() + " " + resourceManager.getString("items"),
                                        main.uiComponents.getLogArea());
                            } else {
                                Utils.log("获取商品列表失败: " + response.getString("message"), main.uiComponents.getLogArea());
                                Alert alert = new Alert(Alert.AlertType.ERROR);
                                alert.setTitle(resourceManager.getString("error"));
                                alert.setHeaderText(null);
                                alert.setContentText("获取商品列表失败: " + response.getString("message"));
                                alert.initOwner(productListDialog.getDialogPane().getScene().getWindow());
                                alert.show();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Utils.log("解析商品数据失败: " + e1.getMessage(), main.uiComponents.getLogArea());
                        }
                    });
                } catch (Exception e) {
                    // A failed request closes the loading stage and is both logged and shown in an
                    // alert owned by the picker, which stays open.
                    Platform.runLater(() -> {
                        stage.close();
                        Utils.log("加载商品数据失败: " + e.getMessage(), main.uiComponents.getLogArea());

                        Alert alert = new Alert(Alert.AlertType.ERROR);
                        alert.setTitle(resourceManager.getString("error"));
                        alert.setHeaderText(null);
                        alert.setContentText("加载商品数据失败: " + e.getMessage());
                        alert.initOwner(productListDialog.getDialogPane().getScene().getWindow());
                        alert.show();
                    });
                }
            }, main.getExecutorService());
        });
    }

    /**
     * 开始上传流程
     */
    private void startUploadProcess(Product product) {
        // Runs on the FX thread from the confirmation callback, so the port list below is fetched
        // synchronously on that thread.
        Utils.log("开始为商品 [" + product.getName() + "] 上传端口中的电话号码", main.uiComponents.getLogArea());

        // 获取端口中的电话号码列表
        List<PortInfo> phoneNumbersWithInfo = apiClient.getPortList();

        // With no numbers on the ports a warning appears and nothing further happens; the picker
        // stays open.
        if (phoneNumbersWithInfo.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(resourceManager.getString("warning"));
            alert.setHeaderText(null);
            alert.setContentText(resourceManager.getString("noPhoneNumbersInPorts"));
            alert.initOwner(productListDialog.getDialogPane().getScene().getWindow());
            alert.show();
            return;
        }

        Utils.log("准备上传 " + phoneNumbersWithInfo.size() + " 个电话号码到商品 [" + product.getName() + "]",
                main.uiComponents.getLogArea());

        // 显示确认对话框
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle(resourceManager.getString("uploadConfirmation"));
        confirmAlert.setHeaderText(resourceManager.getString("confirmUploadNumbers"));
        // Second confirmation, this time including the number of phone numbers that would be
        // uploaded.
        confirmAlert.setContentText(String.format(
                "商品：%s\n供应软件：%s\n\n检测到 %d 个电话号码，确定要开始上传吗？",
                product.getName(), product.getBrand(), phoneNumbersWithInfo.size()
        ));
        confirmAlert.initOwner(productListDialog.getDialogPane().getScene().getWindow());

        // 自定义按钮
        ButtonType confirmButton = new ButtonType("开始上传", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        confirmAlert.getButtonTypes().setAll(confirmButton, cancelButton);

        // Blocks until the user answers; only the start-upload button opens the progress dialog,
        // and closing the alert any other way counts as no.
        Optional<ButtonType> result = confirmAlert.showAndWait();
        if (result.isPresent() && result.get() == confirmButton) {
            showUploadProgressDialog(product, phoneNumbersWithInfo);
        }
    }

    /**
     * 显示上传进度对话框
     */
    private void showUploadProgressDialog(Product product, List<PortInfo> phoneNumbersWithInfo) {
        // 创建进度对话框
        Dialog<Void> progressDialog = new Dialog<>();
        // Owns one upload run: it exists from the upload start until completion, error or the user
        // closing it.
        progressDialog.setTitle("上传进度");
        progressDialog.setHeaderText("正在上传电话号码到商品: " + product.getName());

        // 设置对话框大小
        progressDialog.getDialogPane().setPrefSize(600, 400);

        // 添加取消按钮
        ButtonType cancelButtonType = new ButtonType("取消上传", ButtonBar.ButtonData.CANCEL_CLOSE);
        // Closing the dialog, with this button or otherwise, cancels the upload started below.
        progressDialog.getDialogPane().getButtonTypes().add(cancelButtonType);

        // 创建对话框内容
        BorderPane contentPane = new BorderPane();
        contentPane.setPadding(new Insets(10));

        // 进度信息区域
        Label progressLabel = new Label("准备开始上传...");
        // Starts at 0; the callback feeds it values from 0 to 1.
        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(500);

        // 日志区域
        TextArea logArea = new TextArea();
        logArea.setPrefHeight(200);
        logArea.setEditable(false);

        // 布局
        VBox progressBox = new VBox(10);
        progressBox.setPadding(new Insets(10));
        progressBox.getChildren().addAll(
                progressLabel,
                progressBar,
                new Label("上传日志:"),
                logArea
        );

        contentPane.setCenter(progressBox);
        progressDialog.getDialogPane().setContent(contentPane);

        // 进度回调
        ProgressCallback progressCallback = new ProgressCallback() {
            @Override
            public void onProgress(int current, int total, int progress, String currentPhone) {
                Platform.runLater(() -> {
                    progressLabel.setText(String.format("正在上传第 %d/%d 个号码: %s",
                            current, total, currentPhone));
                    // The client reports progress as a percentage; 45 becomes a bar fill of 0.45.
                    progressBar.setProgress(progress / 100.0);

                    // 添加到日志
                    logArea.appendText(String.format("上传进度: %d/%d (%s)\n",
                            current, total, currentPhone));
                });
            }

            @Override
            public void onComplete(Map<String, Object> result) {
                Platform.runLater(() -> {
                    // The progress dialog is closed before the result dialog opens. The result
                    // dialog then closes the list dialog. It opens once the progress dialog's
                    // nested event loop has ended, as opening it inside that loop hangs the UI.
                    progressDialog.close();
                    Platform.runLater(() -> showUploadResultDialog(product, result));
                });
            }

            @Override
            public void onError(Exception e) {
                Platform.runLater(() -> {
                    // An error closes the progress dialog and shows the message in an alert owned
                    // by the picker, which stays open for another try.
                    progressDialog.close();

                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("上传错误");
                    alert.setHeaderText(null);
                    alert.setContentText("上传过程中发生错误: " + e.getMessage());
                    alert.initOwner(productListDialog.getDialogPane().getScene().getWindow());
                    alert.show();
                });
            }
        };

        // 开始上传（异步执行）
        Future<?> upload = productApiClient.batchUploadPhoneNumbersAsync(product.getId(), phoneNumbersWithInfo, progressCallback);

        // 显示对话框
        progressDialog.showAndWait();
        // Reached once the progress dialog closes for any reason. Future.cancel changes nothing on
        // a task that has already finished, so after completion or an error this call has no
        // effect.
        upload.cancel(true);
    }

    /**
     * 显示上传结果对话框
     */
    private void showUploadResultDialog(Product product, Map<String, Object> result) {
        // The result map must hold Integer values under these keys; each cast unboxes one of them.
        int totalCount = (int) result.get("totalCount");
        int successCount = (int) result.get("successCount");
        int failureCount = (int) result.get("failureCount");

        // These lists may be absent; both previews below check for null before reading them.
        List<Map<String, Object>> successfulUploads =
                (List<Map<String, Object>>) result.get("successfulUploads");
        List<Map<String, Object>> failedUploads =
                (List<Map<String, Object>>) result.get("failedUploads");

        Alert resultDialog = new Alert(Alert.AlertType.INFORMATION);
        resultDialog.setTitle("上传完成");
        resultDialog.setHeaderText("商品: " + product.getName());

        // 设置对话框大小
        resultDialog.getDialogPane().setPrefSize(500, 600);

        // 创建内容面板
        VBox contentBox = new VBox(15);
        contentBox.setPadding(new Insets(15));

        // 标题
        Label titleLabel = new Label("上传完成！");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #007bff;");

        // 简洁的统计卡片
        HBox statsBox = new HBox(10);
        statsBox.setAlignment(Pos.CENTER);

        VBox totalCard = createSimpleStatCard("总数量", String.valueOf(totalCount));
        VBox successCard = createSimpleStatCard("成功", String.valueOf(successCount));
        VBox failureCard = createSimpleStatCard("失败", String.valueOf(failureCount));
        // A total of 0 gives a rate of 0 rather than dividing by zero; 7 of 8 gives 87.5, shown as
        // "87.5%". Locale.ROOT keeps the decimal point a dot so createSimpleStatCard can parse it
        // back.
        double successRate = totalCount > 0 ? successCount * 100.0 / totalCount : 0;
        VBox rateCard = createSimpleStatCard("成功率", String.format(Locale.ROOT, "%.1f%%", successRate));

        statsBox.getChildren().addAll(totalCard, successCard, failureCard, rateCard);

        // 成功记录 - 只显示前3条
        VBox successPreview = new VBox(5);
        if (successfulUploads != null && !successfulUploads.isEmpty()) {
            Label successLabel = new Label("成功记录（前3条）:");
            successLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #28a745;");
            successPreview.getChildren().add(successLabel);

            // At most three records are listed; with 5 successes, three are shown followed by a
            // line saying 2 more.
            int limit = Math.min(3, successfulUploads.size());
            for (int i = 0; i < limit; i++) {
                Map<String, Object> record = successfulUploads.get(i);
                Label recordLabel = new Label(String.format("  %d. %s (端口: %s)",
                        i + 1, record.get("phone"), record.get("port")));
                recordLabel.setStyle("-fx-font-size: 12px;");
                successPreview.getChildren().add(recordLabel);
            }

            if (successfulUploads.size() > 3) {
                Label moreLabel = new Label(String.format("  ... 还有 %d 条成功记录",
                        successfulUploads.size() - 3));
                moreLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d; -fx-font-style: italic;");
                successPreview.getChildren().add(moreLabel);
            }
        }

        // 失败记录 - 只显示前3条
        VBox failurePreview = new VBox(5);
        // Failures are listed only when both the count and the list say there are some.
        if (failureCount > 0 && failedUploads != null && !failedUploads.isEmpty()) {
            Label failureLabel = new Label("失败记录（前3条）:");
            failureLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #dc3545;");
            failurePreview.getChildren().add(failureLabel);

            int limit = Math.min(3, failedUploads.size());
            for (int i = 0; i < limit; i++) {
                Map<String, Object> record = failedUploads.get(i);
                String error = (String) record.get("error");
                // Error texts longer than 30 characters are cut to their first 30 plus "...";
                // shorter ones are shown whole.
                if (error != null && error.length() > 30) {
                    error = error.substring(0, 30) + "...";
                }

                Label recordLabel = new Label(String.format("  %d. %s (端口: %s)",
                        i + 1, record.get("phone"), record.get("port")));
                recordLabel.setStyle("-fx-font-size: 12px;");
                failurePreview.getChildren().add(recordLabel);

                if (error != null && !error.isEmpty()) {
                    Label errorLabel = new Label("    错误: " + error);
                    errorLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #dc3545;");
                    failurePreview.getChildren().add(errorLabel);
                }
            }

            if (failedUploads.size() > 3) {
                Label moreLabel = new Label(String.format("  ... 还有 %d 条失败记录",
                        failedUploads.size() - 3));
                moreLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d; -fx-font-style: italic;");
                failurePreview.getChildren().add(moreLabel);
            }
        }

        contentBox.getChildren().addAll(titleLabel, statsBox, successPreview, failurePreview);

        // 同时有成功和失败记录时，在两者之间添加分隔线
        if (failureCount > 0 && successCount > 0) {
            Separator separator = new Separator();
            separator.setPadding(new Insets(10, 0, 10, 0));
            contentBox.getChildren().add(3, separator);
        }

        // 如果内容太多，使用滚动面板
        ScrollPane scrollPane = new ScrollPane(contentBox);
        scrollPane.setFitToWidth(true);
        scrollPane.setStyle("-fx-background-color: transparent;");

        resultDialog.getDialogPane().setContent(scrollPane);

        // 自定义按钮
        ButtonType okButton = new ButtonType("确定", ButtonBar.ButtonData.OK_DONE);
        resultDialog.getButtonTypes().setAll(okButton);

        // Blocks until OK. Afterwards the picker is closed, which lets showProductListDialog's
        // showAndWait return and clear the pick; the summary is then written to the main log.
        resultDialog.initOwner(productListDialog.getDialogPane().getScene().getWindow());
        resultDialog.showAndWait();

        // 关闭商品选择对话框
        productListDialog.close();

        // 记录日志
        logUploadResult(product, result);
    }

    /**
     * 创建简单的统计卡片 - 简洁版
     */
    private VBox createSimpleStatCard(String title, String value) {
        // Builds a small bordered card: a grey title above a large bold value.
        VBox card = new VBox(3);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(10));
        card.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; -fx-border-radius: 5;");

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        // The colour is chosen by matching the title text exactly, so the titles passed from
        // showUploadResultDialog must stay identical to the ones tested here.
        Label valueLabel = new Label(value);

        // 不同颜色表示不同类型
        if ("成功".equals(title)) {
            valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #28a745;");
        } else if ("失败".equals(title)) {
            valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #dc3545;");
        } else if ("成功率".equals(title)) {
            // 根据成功率设置颜色
            if (value.contains("%")) {
                // The percent sign is stripped and the rest parsed; 95.0 is green, 75.0 amber and
                // 50.0 red, using the bounds 90 and 70.
                double rate = Double.parseDouble(value.replace("%", ""));
                if (rate >= 90) {
                    valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #28a745;");
                } else if (rate >= 70) {
                    valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #ffc107;");
                } else {
                    valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #dc3545;");
                }
            } else {
                // A rate value without a percent sign falls back to the default blue.
                valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #007bff;");
            }
        } else {
            valueLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #007bff;");
        }

        card.getChildren().addAll(titleLabel, valueLabel);
        return card;
    }

    /**
     * 记录上传结果
     */
    private void logUploadResult(Product product, Map<String, Object> result) {
        // Reads the same three Integer counts as the result dialog and writes them to the main log
        // as one line with the product name.
        int totalCount = (int) result.get("totalCount");
        int successCount = (int) result.get("successCount");
        int failureCount = (int) result.get("failureCount");

        StringBuilder logMessage = new StringBuilder();
        logMessage.append("批量上传完成 - 商品: [").append(product.getName()).append("], ");
        logMessage.append("总数量: ").append(totalCount).append(", ");
        logMessage.append("成功: ").append(successCount).append(", ");
        logMessage.append("失败: ").append(failureCount);

        Utils.log(logMessage.toString(), main.uiComponents.getLogArea());
    }
}
