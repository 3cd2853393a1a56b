package org.example.manager;

import java.awt.Taskbar;
import java.io.InputStream;

import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class IconSetup {

    /**
     * Any failure is swallowed and the window keeps its current icons. A missing resource yields a
     * null stream, which the Image constructor rejects, so the taskbar step is skipped as well.
     */
    public static void setupApplicationIcon(Stage primaryStage) {
        // 设置应用程序图标
        try (InputStream iconStream = IconSetup.class.getResourceAsStream("/logo.ico")) {
            // Created before clear(), so a failed load leaves the existing icons in place. Image
            // reports an undecodable file as an error instead of throwing, so that is thrown here.
            Image icon = new Image(iconStream);
            if (icon.isError()) {
                throw icon.getException();
            }

            // 清除默认图标并设置自定义图标
            primaryStage.getIcons().clear();
            primaryStage.getIcons().add(icon);

            setupTaskbarIcon();
        } catch (Exception e) {
        }
    }

    private static void setupTaskbarIcon() {
        try {
            if (Taskbar.isTaskbarSupported()) {
                Taskbar taskbar = Taskbar.getTaskbar();
                if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                    // 加载ICO文件并转换为AWT Image
                    try (InputStream iconStream = IconSetup.class.getResourceAsStream("/logo.ico")) {
                        if (iconStream != null) {
                            // 使用ImageIO读取ICO文件
                            java.awt.Image awtIcon = ImageIO.read(iconStream);
                            if (awtIcon != null) {
                                // 设置任务栏图标
                                taskbar.setIconImage(awtIcon);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
