/*
 * Starts the JavaFX application. start loads the ResourceManager's resources, then creates both
 * HTTP clients and the managers, giving each this Main so they can reach one another through its
 * public fields, and builds the window last. Background work runs on the two pools held here.
 * Closing the window stops polling, shuts both pools down and exits JavaFX, after which main ends
 * the process.
 */
package org.example;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.example.future.BrandApiClient;
import org.example.future.DDMApiClient;
import org.example.manager.AuthManager;
import org.example.manager.DialogManager;
import org.example.manager.FunctionTreeHandler;
import org.example.manager.PollingManager;
import org.example.manager.ProductManager;
import org.example.manager.ResourceManager;
import org.example.manager.UIComponents;

/**
 * 程序入口: creates the managers and the two clients, builds the window and ends the process when
 * the window closes.
 */
public class Main extends Application {
    /**
     * Public so that the managers and clients can read each other through the Main they were
     * given; BrandApiClient, for example, reads uiComponents and resourceManager from here.
     */
    public ResourceManager resourceManager;
    public UIComponents uiComponents;
    public DDMApiClient apiClient;
    public BrandApiClient productApiClient;
    public AuthManager authManager;
    public PollingManager pollingManager;
    public DialogManager dialogManager;
    public FunctionTreeHandler functionTreeHandler;
    public ProductManager productManager;
    public String currentVersion = "1.0.0";

    /**
     * Runs background tasks such as BrandApiClient's uploads; the close handler shuts it down.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool();
    /**
     * Two threads for timed work; PollingManager receives it.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    @Override
    public void start(Stage primaryStage) {
        // Created first because the later managers take it in their constructors.
        resourceManager = new ResourceManager();
        resourceManager.initializeResources();
        apiClient = new DDMApiClient(this);
        productApiClient = new BrandApiClient(this, apiClient);
        authManager = new AuthManager(this, resourceManager);
        pollingManager = new PollingManager(this, scheduler);
        dialogManager = new DialogManager(this);
        functionTreeHandler = new FunctionTreeHandler(this, resourceManager);
        productManager = new ProductManager(this, resourceManager, apiClient);
        // Created after authManager, which it takes as an argument.
        uiComponents = new UIComponents(this, resourceManager, authManager);

        // 关闭窗口时停止所有轮询并结束程序
        primaryStage.setOnCloseRequest(event -> {
            pollingManager.stopAllPolling();
            // shutdownNow interrupts running tasks, so a number upload in progress ends through
            // its InterruptedException branch without calling back.
            scheduler.shutdownNow();
            executorService.shutdownNow();
            Platform.exit();
        });
        uiComponents.buildUI(primaryStage);
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public static void main(String[] args) {
        launch(args);
        // launch returns once JavaFX has exited; System.exit then ends the process even if pool
        // threads are still alive.
        System.exit(0);
    }
}
