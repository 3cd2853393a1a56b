/*
 * Builds a two-level JavaFX tree of functions grouped by category and turns a leaf selection into
 * a call on main's apiClient, dialogManager or pollingManager. Each leaf is a FunctionTreeItem
 * that pairs a localized label with a fixed key. The selection listener reads that key and
 * dispatches through the switch in handleFunctionSelection. Three fields gate dispatch: the last
 * key and its time give a per-key cooldown, and a busy flag, cleared about 100 ms after each
 * dispatch, drops selections that arrive in between. initializeFunctionTree may be called again on
 * the same tree, because it first detaches the listener it added before.
 */
package org.example.manager;

import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

import org.example.Main;

public class FunctionTreeHandler {

    private Main main;
    private ResourceManager resourceManager;
    /**
     * Kept so a rebuild can remove it. Without that, each rebuild on the same TreeView would add
     * another listener, and one selection would dispatch once per listener.
     */
    private ChangeListener<TreeItem<String>> treeSelectionListener;
    /**
     * Read and written only on the JavaFX thread. While it is true, any selection is dropped, even
     * one for a different function.
     */
    private boolean isProcessingTreeSelection = false;
    private String lastSelectedFunction = null;
    /**
     * Milliseconds from System.currentTimeMillis. Together with lastSelectedFunction, it stops the
     * same key from firing twice within SELECTION_COOLDOWN.
     */
    private long lastSelectionTime = 0;
    private static final long SELECTION_COOLDOWN = 500; // 500ms冷却时间

    public FunctionTreeHandler(Main main, ResourceManager resourceManager) {
        this.main = main;
        this.resourceManager = resourceManager;
    }

    /**
     * Rebuilds the whole tree from resourceManager strings on each call, so labels follow the
     * current resources. The keys stay fixed, and the switch matches on the keys.
     */
    public void initializeFunctionTree(TreeView<String> functionTree) {
        // 移除之前的监听器
        if (treeSelectionListener != null) {
            functionTree.getSelectionModel().selectedItemProperty().removeListener(treeSelectionListener);
        }

        // 创建根节点
        TreeItem<String> rootItem = new TreeItem<>(resourceManager.getString("allFunctions"));
        rootItem.setExpanded(true);

        // 创建功能分类
        TreeItem<String> smsCategory = new TreeItem<>(resourceManager.getString("smsManagement"));
        // The second argument is the dispatch key and must match a case in
        // handleFunctionSelection. A key with no case can be selected but does nothing.
        smsCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("getSmsStartID"), "checkID"),
                new FunctionTreeItem(resourceManager.getString("getSmsList"), "getSmsList"),
                new FunctionTreeItem(resourceManager.getString("sendSms"), "sendSms"),
                new FunctionTreeItem(resourceManager.getString("getSendStatus"), "getSendStatus")
        );

        TreeItem<String> portCategory = new TreeItem<>(resourceManager.getString("portManagement"));
        portCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("getPortList"), "getPortList"),
                new FunctionTreeItem(resourceManager.getString("setPhoneByPort"), "setPhoneByPort"),
                new FunctionTreeItem(resourceManager.getString("rebootByPort"), "rebootByPort"),
                new FunctionTreeItem(resourceManager.getString("setPortState"), "setPortState")
        );

        TreeItem<String> callCategory = new TreeItem<>(resourceManager.getString("callManagement"));
        callCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("atdByPhone"), "Atd"),
                new FunctionTreeItem(resourceManager.getString("atdByPort"), "AtdByPort")
        );

        TreeItem<String> ussdCategory = new TreeItem<>(resourceManager.getString("ussdOperations"));
        ussdCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("runUssdByPhone"), "runUssd"),
                new FunctionTreeItem(resourceManager.getString("runUssdByPort"), "runUssdByPort")
        );

        TreeItem<String> atCategory = new TreeItem<>(resourceManager.getString("atCommands"));
        atCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("runAtByPhone"), "runAt"),
                new FunctionTreeItem(resourceManager.getString("runAtByPort"), "runAtByPort")
        );

        TreeItem<String> simPoolCategory = new TreeItem<>(resourceManager.getString("simPoolManagement"));
        simPoolCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("setSimPoolByPhone"), "setSimPoolByPhone"),
                new FunctionTreeItem(resourceManager.getString("setSimPoolByPort"), "setSimPoolByPort"),
                new FunctionTreeItem(resourceManager.getString("fromCSChannelAllNext"), "fromCSChannelAllNext"),
                new FunctionTreeItem(resourceManager.getString("fromCSChannelAllNextByPort"), "fromCSChannelAllNextByPort")
        );

        TreeItem<String> pollingCategory = new TreeItem<>(resourceManager.getString("autoPolling"));
        pollingCategory.getChildren().addAll(
                new FunctionTreeItem(resourceManager.getString("startSmsPolling"), "startSmsPolling"),
                new FunctionTreeItem(resourceManager.getString("stopSmsPolling"), "stopSmsPolling"),
                new FunctionTreeItem(resourceManager.getString("startPortPolling"), "startPortPolling"),
                new FunctionTreeItem(resourceManager.getString("stopPortPolling"), "stopPortPolling")
        );

        // Categories appear in the tree in this order.
        rootItem.getChildren().addAll(
                smsCategory, portCategory, callCategory,
                ussdCategory, atCategory, simPoolCategory, pollingCategory
        );

        // The root is set before the new listener is attached, so any selection change caused by
        // swapping the root does not dispatch.
        functionTree.setRoot(rootItem);

        // 创建新的监听器
        treeSelectionListener = (observable, oldValue, newValue) -> {
            // Only leaves that are FunctionTreeItem instances carry a key. Categories and the root
            // are plain TreeItems and are passed over, and a cleared selection arrives as null.
            if (newValue != null && newValue.isLeaf() &&
                    !newValue.getValue().equals(resourceManager.getString("allFunctions")) &&
                    newValue instanceof FunctionTreeItem) {

                FunctionTreeItem selected = (FunctionTreeItem) newValue;
                String functionKey = selected.getFunctionKey();
                long currentTime = System.currentTimeMillis();

                // 检查冷却时间
                if (functionKey.equals(lastSelectedFunction) &&
                        (currentTime - lastSelectionTime) < SELECTION_COOLDOWN) {
                    return; // 在冷却时间内，忽略相同的选择
                }

                // 如果正在处理其他选择，忽略
                if (isProcessingTreeSelection) {
                    return;
                }

                // 更新状态并处理选择
                lastSelectedFunction = functionKey;
                lastSelectionTime = currentTime;
                isProcessingTreeSelection = true;

                // The reset is in finally, so an exception from a handler cannot leave the flag
                // set and block every later selection.
                try {
                    handleFunctionSelection(functionKey);
                } finally {
                    // 在短延迟后重置标志，防止快速重复点击
                    main.getScheduler().schedule(() -> {
                        Platform.runLater(() -> isProcessingTreeSelection = false);
                    }, 100, TimeUnit.MILLISECONDS);
                }
            }
        };

        // 添加新的监听器
        functionTree.getSelectionModel().selectedItemProperty().addListener(treeSelectionListener);
    }

    /**
     * Data requests go straight to apiClient, actions that need input open a dialog through
     * dialogManager, and polling keys start or stop pollingManager. A key that matches no case
     * falls through without effect.
     */
    private void handleFunctionSelection(String functionKey) {
        switch (functionKey) {
            case "checkID":
                main.apiClient.checkSmsStartID();
                break;
            case "getSmsList":
                main.apiClient.getSmsList();
                break;
            case "sendSms":
                main.dialogManager.showSendSmsDialog();
                break;
            case "getSendStatus":
                main.dialogManager.showGetSendStatusDialog();
                break;
            case "getPortList":
                main.apiClient.getPortList();
                break;
            case "setPhoneByPort":
                main.dialogManager.showSetPhoneByPortDialog();
                break;
            case "rebootByPort":
                main.dialogManager.showRebootByPortDialog();
                break;
            case "setPortState":
                main.dialogManager.showSetPortStateDialog();
                break;
            case "Atd":
                main.dialogManager.showAtdByPhoneDialog();
                break;
            case "AtdByPort":
                main.dialogManager.showAtdByPortDialog();
                break;
            case "runUssd":
                main.dialogManager.showRunUssdByPhoneDialog();
                break;
            case "runUssdByPort":
                main.dialogManager.showRunUssdByPortDialog();
                break;
            case "runAt":
                main.dialogManager.showRunAtByPhoneDialog();
                break;
            case "runAtByPort":
                main.dialogManager.showRunAtByPortDialog();
                break;
            case "setSimPoolByPhone":
                main.dialogManager.showSetSimPoolByPhoneDialog();
                break;
            case "setSimPoolByPort":
                main.dialogManager.showSetSimPoolByPortDialog();
                break;
            case "fromCSChannelAllNext":
                main.apiClient.fromCSChannelAllNext();
                break;
            case "fromCSChannelAllNextByPort":
                main.dialogManager.showFromCSChannelAllNextByPortDialog();
                break;
            case "startSmsPolling":
                main.pollingManager.startSmsPolling();
                break;
            case "stopSmsPolling":
                main.pollingManager.stopSmsPolling();
                break;
            case "startPortPolling":
                main.pollingManager.startPortPolling();
                break;
            case "stopPortPolling":
                main.pollingManager.stopPortPolling();
                break;
            case "uploadNumbers":
                main.productManager.showProductListDialog();
                break;
        }
    }

    // 自定义TreeItem，用于存储功能键
    private static class FunctionTreeItem extends TreeItem<String> {
        /**
         * Final and set once, so a leaf's key cannot change. The label the tree displays is the
         * ordinary TreeItem value.
         */
        private final String functionKey;

        /**
         * displayText becomes the TreeItem value shown in the tree; functionKey is never
         * displayed.
         */
        public FunctionTreeItem(String displayText, String functionKey) {
            super(displayText);
            this.functionKey = functionKey;
        }

        public String getFunctionKey() {
            return functionKey;
        }
    }
}
