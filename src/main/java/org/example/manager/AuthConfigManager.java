/*
 * Stores the account ID, API key and root URL in a properties file and keeps one shared AuthInfo
 * in step with it. The private constructor resolves the file path before it loads anything, so
 * callers reach the data only through getInstance. saveAuthInfo writes the file first and updates
 * the in-memory copy only after the write succeeds.
 */
package org.example.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.example.entity.AuthInfo;
import org.example.utils.Utils;

public class AuthConfigManager {
    /**
     * volatile, so the double-checked locking in getInstance does not publish a partly built
     * instance.
     */
    private static volatile AuthConfigManager instance;
    private AuthInfo authInfo;
    private static final String CONFIG_FILE_NAME = "auth_config.properties";
    /**
     * Shared by load and save, so extra keys read from the file are written back on the next save.
     */
    private Properties authProperties = new Properties();
    private File configFile;

    private AuthConfigManager() {
        // 初始化配置文件路径
        initConfigFilePath();
        // 加载保存的认证信息
        loadAuthInfo();
    }

    private void initConfigFilePath() {
        try {
            String appDataPath = Utils.getWindowsAppDataPath();
            File configDir = new File(appDataPath, "SpeedSMS_Maker");
            if (!configDir.exists()) {
                boolean created = configDir.mkdirs();
                if (created) {
                    Utils.logger.info("创建配置目录: " + configDir.getAbsolutePath());
                } else {
                    Utils.logger.warning("创建配置目录失败: " + configDir.getAbsolutePath());
                    // 尝试使用替代路径
                    configDir = new File(System.getProperty("user.home"), "SpeedSMS_Maker");
                    configDir.mkdirs();
                }
            }
            // The file is not created here; it first appears on the first successful save.
            configFile = new File(configDir, CONFIG_FILE_NAME);
            Utils.logger.info("配置文件路径: " + configFile.getAbsolutePath());
        } catch (Exception e) {
            // Any exception while resolving the folder falls back to a bare file name, which
            // resolves against the process working directory.
            Utils.logger.warning("初始化配置路径失败: " + e.getMessage());
            // 使用当前目录作为备选路径
            configFile = new File(CONFIG_FILE_NAME);
        }
    }

    /**
     * Always replaces authInfo with a new object. A readable file that lacks a key gives an empty
     * string for that field.
     */
    public void loadAuthInfo() {
        authInfo = new AuthInfo();
        if (configFile != null && configFile.exists()) {
            try (FileInputStream fis = new FileInputStream(configFile)) {
                authProperties.load(fis);
                authInfo.setAccountId(authProperties.getProperty("accountId", ""));
                authInfo.setApiKey(authProperties.getProperty("apiKey", ""));
                authInfo.setRootUrl(authProperties.getProperty("rootUrl", ""));
                Utils.logger.info("从配置文件加载认证信息: " + configFile.getAbsolutePath());
            } catch (IOException e) {
                Utils.logger.warning("加载认证配置失败: " + e.getMessage());
            }
        } else {
            Utils.logger.info("配置文件不存在: " + (configFile != null ? configFile.getAbsolutePath() : "null"));
        }
    }

    /**
     * The unsynchronised check keeps later calls lock-free. The second check inside the lock stops
     * two threads that both saw null from building two instances.
     */
    public static AuthConfigManager getInstance() {
        if (instance == null) {
            synchronized (AuthConfigManager.class) {
                if (instance == null) {
                    instance = new AuthConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false when no path is set or the write fails. The arguments must be non-null,
     * because Properties rejects null values.
     */
    public boolean saveAuthInfo(String accountId, String apiKey, String rootUrl) {
        if (configFile == null) {
            Utils.logger.warning("配置文件路径为空，无法保存认证信息");
            return false;
        }

        authProperties.setProperty("accountId", accountId);
        authProperties.setProperty("apiKey", apiKey);
        authProperties.setProperty("rootUrl", rootUrl);

        // FileOutputStream truncates the file, so the file afterwards holds exactly what
        // authProperties contains.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            authProperties.store(fos, "Authentication Configuration");
            Utils.logger.info("认证信息保存成功: " + configFile.getAbsolutePath());
            // 更新内存中的认证信息
            authInfo.setAccountId(accountId);
            authInfo.setApiKey(apiKey);
            authInfo.setRootUrl(rootUrl);
            return true;
        } catch (IOException e) {
            Utils.logger.warning("保存认证配置失败: " + e.getMessage());
            return false;
        }
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }
}
