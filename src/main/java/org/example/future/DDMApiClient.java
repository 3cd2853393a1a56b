/*
 * Wraps an HTTP client that sends GET requests of the form api.jsp?act=<action>&<params> to a
 * remote server, and keeps a small properties file holding the last server URL and the SMS start
 * ID. The constructor resolves the config file path and then loads the file, or creates it with
 * defaults. connectToApi pings the server, flips the connect button, stores the URL, fetches and
 * saves the start ID, and fills the port table. Every action method builds a query string and
 * passes through callApi, which sends nothing while isConnected is false. callApi returns the body
 * only for HTTP 200 with a JSON Code of "1". The texts of the connect and upload buttons double as
 * toggle state, and switching either one off stops all polling.
 */
package org.example.future;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javafx.application.Platform;
import javafx.scene.control.Alert;

import org.example.Main;
import org.example.entity.PortInfo;
import org.example.utils.Utils;

/**
 * DDM API客户端类
 * 负责与DDM Server进行HTTP通信，实现各种API调用功能
 * 处理连接管理、配置保存、数据交互等核心功能
 */
public class DDMApiClient {
    // 主应用程序实例
    private Main main;
    
    // HTTP客户端
    private HttpClient httpClient;
    
    // 当前连接的API URL
    private String currentApiUrl;
    
    // 连接状态
    private boolean isConnected = false;
    
    // 配置属性
    private Properties config;
    
    // 配置文件名和路径
    private static final String CONFIG_FILE_NAME = "config.properties";
    /**
     * Set once by initConfigFilePath, to a file under the app data folder or, if resolving that
     * folder throws, to a file in the working directory.
     */
    private File configFile;
    
    // 静态属性，国家代码转换映射
    private static final Map<String, String> alpha3ToAlpha2 = new HashMap<>();
    
    // 电话号码处理工具
    private static final PhoneNumberUtil phoneUtil;
    
    /**
     * 静态初始化块
     * 初始化ISO-3166 Alpha-3到Alpha-2的国家代码映射
     * 初始化libphonenumber的PhoneNumberUtil实例
     */
    static {
        // 初始化ISO-3166 Alpha-3到Alpha-2的映射
        for (String alpha2 : Locale.getISOCountries()) {
            // A locale with only a country part, built so its three-letter ISO code can be asked
            // for.
            Locale l = new Locale("", alpha2);
            // getISO3Country throws when a country has no three-letter code; the catch skips that
            // country and the loop moves on.
            try {
                String alpha3 = l.getISO3Country().toUpperCase();
                // Empty results are skipped so that no blank key maps to a country.
                if (!alpha3.isEmpty()) {
                    // Maps each three-letter code to its two-letter code, for example "USA" to
                    // "US", so that getPortList can turn CountryID into a region libphonenumber
                    // accepts.
                    alpha3ToAlpha2.put(alpha3, alpha2);
                }
            } catch (Exception e) {
                // 忽略异常，继续处理下一个国家
            }
        }
        // 获取libphonenumber的PhoneNumberUtil实例
        phoneUtil = PhoneNumberUtil.getInstance();
    }

    /**
     * 构造函数
     * 初始化DDM API客户端实例
     * 
     * @param main 主应用程序实例
     */
    public DDMApiClient(Main main) {
        // Order matters: initConfigFilePath must set configFile before loadConfig calls
        // configFile.exists().
        this.main = main;
        // 初始化HTTP客户端
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .version(HttpClient.Version.HTTP_2)
                .build();
        // 初始化配置文件路径
        initConfigFilePath();
        // 加载配置
        loadConfig();
    }
    
    /**
     * 初始化配置文件路径
     * 创建Windows应用数据目录
     */
    private void initConfigFilePath() {
        // Any exception from the path lookup or directory creation falls back to a relative file
        // name.
        try {
            // 获取Windows应用数据路径
            String appDataPath = Utils.getWindowsAppDataPath();
            // The folder name is fixed, so every instance reads and writes the same file.
            File configDir = new File(appDataPath, "SpeedSMS_Maker");
            // 创建目录（如果不存在）
            if (!configDir.exists()) {
                // The result of mkdirs is ignored; if the folder still does not exist, the later
                // write fails inside saveConfig, which swallows the error.
                configDir.mkdirs();
            }
            // Created as a path only; the file itself is written by saveConfig.
            configFile = new File(configDir, CONFIG_FILE_NAME);
        } catch (Exception e) {
            // 回退到当前目录
            configFile = new File(CONFIG_FILE_NAME);
        }
    }
    
    /**
     * 加载配置
     * 从配置文件加载应用程序配置
     */
    private void loadConfig() {
        // A fresh Properties each load, so no keys from earlier calls remain.
        config = new Properties();
        try {
            // When the file is missing, defaults are written at once, so the file exists on the
            // next start.
            if (configFile.exists()) {
                // 配置文件存在，加载配置
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    // Keys read here replace the defaults; a file without api_url still falls back
                    // through getSavedApiUrl.
                    config.load(fis);
                }
            } else {
                // 配置文件不存在，设置默认配置
                config.setProperty("api_url", "http://localhost:11186");
                config.setProperty("currentStartID", "0");
                // Runs only for the missing-file branch; a load failure sets defaults in memory
                // but does not overwrite the unreadable file.
                saveConfig();
            }
        } catch (Exception e) {
            // 发生异常，设置默认配置
            config.setProperty("api_url", "http://localhost:11186");
            // Both keys are set again even if load read part of the file before failing, so the
            // two keys that are used always hold the defaults afterwards.
            config.setProperty("currentStartID", "0");
        }
    }
    
    /**
     * 保存配置
     * 将配置保存到配置文件
     */
    private void saveConfig() {
        // Guard so that a missing path makes saving a no-op instead of throwing.
        if (configFile == null) {
            return;
        }
        
        // Rewrites the whole file each time, so every key currently in config is persisted
        // together.
        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            // Properties.store writes the comment and a timestamp line before the keys; write
            // errors are dropped, so memory and disk can differ.
            config.store(fos, "DDM API Client Configuration");
        } catch (Exception e) {
            // 忽略异常
        }
    }

    /**
     * 获取保存的API URL
     * 
     * @return API URL，默认为http://localhost:11186
     */
    public String getSavedApiUrl() {
        // The default applies only when the key is absent, not when it is stored as an empty
        // string.
        return config.getProperty("api_url", "http://localhost:11186");
    }

    /**
     * 保存API URL
     * 
     * @param url 要保存的API URL
     */
    private void saveApiUrl(String url) {
        config.setProperty("api_url", url);
        saveConfig();
    }
    
    /**
     * 获取当前起始ID
     * 
     * @return 当前起始ID，默认为0
     */
    public int getCurrentStartID() {
        try {
            // The stored value is text; for example "42" gives 42.
            return Integer.parseInt(config.getProperty("currentStartID", "0"));
        } catch (NumberFormatException e) {
            // A value that is not a number, or too big for an int such as "99999999999", reads as
            // 0.
            return 0;
        }
    }

    /**
     * 保存当前起始ID
     * 
     * @param id 要保存的起始ID
     */
    public void saveCurrentStartID(String id) {
        // Stored unchecked; getCurrentStartID converts it back and maps bad input to 0.
        config.setProperty("currentStartID", id);
        saveConfig();
    }
    
    /**
     * 初始化当前起始ID
     * 调用DDM API获取短信起始ID
     */
    public void initCurrentStartID() {
        // 调用DDM API获取短信起始ID并保存
        int currentStartID = checkSmsStartID();
        // checkSmsStartID returns 0 on any failure, so a failed checkID call resets the saved ID
        // to 0.
        saveCurrentStartID(String.valueOf(currentStartID));
    }

    /**
     * 连接/断开与DDM API的连接
     * 连接时初始化currentStartID并获取端口列表
     */
    public void connectToApi() {
        // The button label is the only connection toggle, so the comparison uses the localized
        // resource string; a label matching neither string makes this method do nothing.
        if (main.uiComponents.getConnectButton().getText().equals(main.resourceManager.getString("connect"))) {
            // 连接操作
            String selectedUrl = main.uiComponents.getApiUrlField().getText().trim();
            // After trim the text cannot be null; an empty field only logs and leaves the
            // connection state unchanged.
            if (selectedUrl == null || selectedUrl.isEmpty()) {
                Utils.log(main.resourceManager.getString("noApiUrlSelected"), main.uiComponents.getLogArea());
                return;
            }

            // 确保URL包含协议
            if (!selectedUrl.startsWith("http://") && !selectedUrl.startsWith("https://")) {
                selectedUrl = "http://" + selectedUrl;
            }

            // 确保URL以斜杠结尾
            this.currentApiUrl = selectedUrl.endsWith("/") ? selectedUrl : selectedUrl + "/";

            // The ping uses its own 5 second request timeout on top of the client's 10 second
            // connect timeout.
            try {
                // 测试连接
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(currentApiUrl + "api.jsp?act=ping"))
                        .timeout(Duration.ofSeconds(5))
                        .GET()
                        .build();

                // Synchronous send: the calling thread waits for the reply or the timeout.
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

                // Only the status code is checked here; unlike callApi, the body's Code field is
                // not read.
                if (response.statusCode() == 200) {
                    // Must be set before initCurrentStartID and getPortList, because callApi
                    // returns null while isConnected is false.
                    this.isConnected = true;
                    // The label switch is what makes the next click take the disconnect branch.
                    main.uiComponents.getConnectButton().setText(main.resourceManager.getString("disconnect"));
                    main.uiComponents.getConnectButton().setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-weight: bold;");
                    // Logs the normalized URL with its trailing slash, while the saved URL below
                    // has the protocol but no added slash.
                    Utils.log(main.resourceManager.getString("connectedTo") + " " + currentApiUrl, main.uiComponents.getLogArea());

                    // 保存API URL到配置
                    saveApiUrl(selectedUrl);
                    
                    // 初始化当前起始ID
                    main.apiClient.initCurrentStartID();
                    
                    // 连接成功后获取端口列表并填充到port table中
                    getPortList();

                } else {
                    // Non-200 status: isConnected stays false, but currentApiUrl keeps the
                    // attempted URL until the next try.
                    Alert alert = new Alert(Alert.AlertType.WARNING);
                    alert.setTitle(main.resourceManager.getString("error"));
                    alert.setHeaderText(null);
                    alert.setContentText(main.resourceManager.getString("connectionError"));
                    alert.showAndWait();
                    // The log records the numeric status for diagnosis, while the alert shows only
                    // the generic message.
                    Utils.log(main.resourceManager.getString("failedToConnect") + ": HTTP " + response.statusCode(), main.uiComponents.getLogArea());
                }
            } catch (Exception e) {
                // Reached for a malformed URL that URI.create rejects, for timeouts and for I/O
                // errors; state is left as in the non-200 case.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(main.resourceManager.getString("error"));
                alert.setHeaderText(null);
                alert.setContentText(main.resourceManager.getString("connectionError"));
                alert.showAndWait();
                // The exception message goes only to the log, not to the dialog.
                Utils.log(main.resourceManager.getString("connectionError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
            }
        } else if (main.uiComponents.getConnectButton().getText().equals(main.resourceManager.getString("disconnect"))) {
            // 断开连接操作
            this.isConnected = false;
            // Cleared after isConnected goes false, and callApi checks isConnected first, so no
            // request is built from a null base URL.
            this.currentApiUrl = null;
            // The blue style and the connect label go back together, mirroring the connect branch.
            main.uiComponents.getConnectButton().setText(main.resourceManager.getString("connect"));
            main.uiComponents.getConnectButton().setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
            // Logged after the button reset and before port data and polling are cleared.
            Utils.log(main.resourceManager.getString("disconnected"), main.uiComponents.getLogArea());
            
            // 清除端口信息
            main.uiComponents.getPortStatisticsLabel().setText(main.resourceManager.getString("portStatistics"));
            // The table and the statistics label are reset, but the saved start ID and URL stay in
            // the config file.
            main.uiComponents.getPortTable().getItems().clear();
            
            // 停止所有轮询
            main.pollingManager.stopAllPolling();
        }
    }

    /**
     * 初始化/停止数据上传
     * 启动/停止激活状态轮询和短信轮询
     */
    public void initData() {
        // Same label-as-state toggle as connectToApi, using the upload start and stop strings.
        if (main.uiComponents.getInitButton().getText().equals(main.resourceManager.getString("uploadStart"))) {
            // 校验是否已登录
            if (!main.authManager.isAuthenticated()) {
                // Authentication is checked before the connection, so an unauthenticated user sees
                // only the auth warning.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(main.resourceManager.getString("error"));
                alert.setHeaderText(null);
                alert.setContentText(main.resourceManager.getString("authRequired"));
                alert.showAndWait();
                Utils.log(main.resourceManager.getString("authRequired"), main.uiComponents.getLogArea());
                return;
            }

            // 校验是否已连接到API
            if (!isConnected) {
                // Upload needs an active connection, because polling calls go through callApi.
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(main.resourceManager.getString("error"));
                alert.setHeaderText(null);
                alert.setContentText(main.resourceManager.getString("noApiConnected"));
                alert.showAndWait();
                Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
                return;
            }

            // 开始轮询activated API
            main.pollingManager.startActivatedPolling();
            
            // 开始轮询getSmsList
            main.pollingManager.startSmsPolling();
            
            // The label changes only after both polling tasks have been started.
            main.uiComponents.getInitButton().setText(main.resourceManager.getString("uploadStop"));
            // The red style marks the button as the stop action, matching the disconnect style.
            main.uiComponents.getInitButton().setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-weight: bold;");
            // Logged only after both checks have passed and polling has begun.
            Utils.log(main.resourceManager.getString("uploadStarted"), main.uiComponents.getLogArea());
        } else if (main.uiComponents.getInitButton().getText().equals(main.resourceManager.getString("uploadStop"))) {
            // 停止初始化轮询
            main.uiComponents.getInitButton().setText(main.resourceManager.getString("uploadStart"));
            // Restores the start label first, so a later click enters the start branch again.
            main.uiComponents.getInitButton().setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-weight: bold;");
            // Logged before polling is stopped.
            Utils.log(main.resourceManager.getString("uploadStopped"), main.uiComponents.getLogArea());
            
            // 停止所有轮询
            main.pollingManager.stopAllPolling();
        }
    }

    /**
     * 调用DDM API
     * 
     * @param act API操作类型
     * @param params API参数
     * @return API响应字符串，失败时返回null
     */
    public String callApi(String act, String params) {
        // 检查连接状态
        if (!isConnected) {
            // Returns the same null as any failure, so callers cannot tell "not connected" apart
            // from an error response.
            Utils.log(main.resourceManager.getString("noApiConnected"), main.uiComponents.getLogArea());
            return null;
        }

        // 日志记录API调用开始
        Utils.log("--- " + main.resourceManager.getString("startInvoking") + " DDM API: " + act + " ---", main.uiComponents.getLogArea());

        // JSON parsing in checkResponse runs inside this try, so a body that is not JSON ends in
        // the request-failed branch.
        try {
            // 构建API URL
            String url = currentApiUrl + "api.jsp?act=" + act;
            // Params are appended as given, so callers must encode values themselves; for example
            // act "getSmsList" with "StartID=5" gives base URL +
            // "api.jsp?act=getSmsList&StartID=5".
            if (params != null && !params.isEmpty()) {
                url += "&" + params;
            }

            // 创建HTTP请求
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .GET()
                    .build();

            // 发送请求并获取响应
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

            // A 30 second request timeout applies here, longer than the ping's 5 seconds.
            if (response.statusCode() == 200) {
                // 记录响应内容
                Utils.log(act + " " + main.resourceManager.getString("response") + ": " + response.body(), main.uiComponents.getLogArea());
                // 检查响应
                if (checkResponse(act, response.body())) {
                    // 日志记录API调用成功
                    Utils.log("--- " + main.resourceManager.getString("stopInvoking") + " DDM API: " + act + " (" + main.resourceManager.getString("success") + ") ---", main.uiComponents.getLogArea());
                    // Callers receive the raw JSON text and parse it again themselves.
                    return response.body();
                } else {
                    // 日志记录API调用失败
                    Utils.log("--- " + main.resourceManager.getString("stopInvoking") + " DDM API: " + act + " (" + main.resourceManager.getString("apiResponseError") + ") ---", main.uiComponents.getLogArea());
                    // HTTP succeeded but Code was not "1"; checkResponse has already logged the
                    // server's Msg.
                    return null;
                }
            } else {
                // 日志记录API调用失败
                Utils.log("--- " + main.resourceManager.getString("stopInvoking") + " DDM API: " + act + " (" + main.resourceManager.getString("apiResponseError") + ") ---", main.uiComponents.getLogArea());
                // Non-200 status; the status code itself is not logged.
                return null;
            }

        } catch (Exception e) {
            // 日志记录API调用异常
            Utils.log("--- " + main.resourceManager.getString("stopInvoking") + " DDM API: " + act + " (" + main.resourceManager.getString("apiRequestFailed") + ") ---", main.uiComponents.getLogArea());
            // The exception message is not logged, only the action name and a generic failure
            // text.
            return null;
        }
    }

    /**
     * Accepts the body only when its Code field, read as a string, equals "1"; otherwise it logs
     * the Msg field and returns false, and any parse exception is left for callApi to catch.
     */
    private boolean checkResponse(String act, String responseBody) {
        JSONObject json = JSON.parseObject(responseBody);
        // 检查响应码
        if (!Utils.getJsonString(json, "Code").equals("1")) {
            Utils.log(act + ": " + Utils.getJsonString(json, "Msg"), main.uiComponents.getLogArea());
            return false;
        }
        return true;
    }

    /**
     * 检查短信起始ID
     * 
     * @return 起始ID
     */
    public int checkSmsStartID() {
        // No parameters: the server replies with the current start ID.
        String response = callApi("checkID", null);
        // Stays 0 when the call fails or the reply cannot be read.
        int currentStartID = 0;

        if (response != null) {
            try {
                JSONObject json = JSON.parseObject(response);
                // getInteger yields null for a missing StartID, and unboxing that into an int
                // throws; the catch then logs a parse error and 0 is kept.
                currentStartID = json.getInteger("StartID");
                Utils.log(main.resourceManager.getString("smsStartIDUpdated") + ": " + currentStartID, main.uiComponents.getLogArea());
            } catch (Exception e) {
                Utils.log(main.resourceManager.getString("parseError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
            }
        }

        return currentStartID;
    }
    
    /**
     * 获取短信列表
     * 
     * @return API响应字符串
     */
    public String getSmsList() {
        // Uses the persisted ID rather than asking the server, so the query only moves forward
        // after saveCurrentStartID stores a newer value.
        int currentStartID = getCurrentStartID();
        String response = callApi("getSmsList", "StartID=" + currentStartID);
        // A null response means callApi has already logged why.
        if (response != null) {
            Utils.log(main.resourceManager.getString("smsListUpdated"), main.uiComponents.getLogArea());
        }
        return response;
    }
    
    /**
     * 发送短信
     * 
     * @param phone 发送手机号
     * @param receiver 接收手机号
     * @param content 短信内容
     */
    public void sendSms(String phone, String receiver, String content) {
        // URL编码短信内容和号码，号码的加号不会变成空格
        String encodedContent = URLEncoder.encode(String.valueOf(content), StandardCharsets.UTF_8);
        // URLEncoder turns "+" into %2B, so a leading plus survives, and spaces become "+"; null
        // content is sent as the text "null" through String.valueOf, but a null phone or receiver
        // throws before callApi runs.
        callApi("sendSms", "Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8) + "&Receiver="
                + URLEncoder.encode(receiver, StandardCharsets.UTF_8) + "&Content=" + encodedContent);
    }
    
    /**
     * 获取发送状态
     * 
     * @param id 任务ID
     */
    public void getSendStatus(String id) {
        // The ID is appended without encoding.
        callApi("getSendStatus", "ID=" + id);
    }
    
    /**
     * 获取端口列表
     * 
     * @return 端口信息列表
     */
    public List<PortInfo> getPortList() {
        // Counts only the ports whose number passed validation and was rewritten to E.164.
        int succCount = 0;
        List<PortInfo> portInfoList = new ArrayList<>();
        // callApi returns null on any failure; the next steps then produce an empty list.
        String response = callApi("getPortList", null);

        // A failed call, or a body without a List, reads as no ports.
        JSONObject json = JSON.parseObject(response);
        // A null response, or a reply without a List array, leaves list null, and the loop
        // condition then ends at once.
        JSONArray list = json == null ? null : json.getJSONArray("List");
        for (int i = 0; list != null && i < list.size(); i++) {
            // Each entry is read as an object; missing string fields below become empty strings.
            JSONObject portJson = list.getJSONObject(i);
            PortInfo info = new PortInfo();
            // A missing Port becomes an empty string rather than null, as do the other text
            // fields.
            info.setPort(portJson.getString("Port") == null ? "" : portJson.getString("Port"));

            String originalPhone = portJson.getString("Phone") == null ? "" : portJson.getString("Phone");
            // Upper-cased before lookup, so "chn" becomes "CHN" and then "CN" through the map.
            String originalCountryID = portJson.getString("CountryID") == null ? "" : portJson.getString("CountryID").toUpperCase();
            // Codes not in the map, such as ones already two letters long, pass through unchanged
            // because getOrDefault returns the key itself.
            info.setCountryID(alpha3ToAlpha2.getOrDefault(originalCountryID, originalCountryID));
            // Parsing needs both a number and a region; if either is empty, the raw number is
            // kept.
            if (!originalPhone.isEmpty() && !info.getCountryID().isEmpty()) {
                try {
                    // The region interprets numbers written without a country prefix; numbers with
                    // a leading "+" carry their own country code.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(originalPhone, info.getCountryID());
                    if (phoneUtil.isValidNumber(number)) {
                        // E.164 form, for example "13800138000" with region "CN" gives
                        // "+8613800138000".
                        info.setPhone(phoneUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.E164));
                        succCount++;
                    } else {
                        // The number parsed but failed validation, so the raw text is kept and the
                        // counter is not increased.
                        info.setPhone(originalPhone); // 解析后但验证失败，保留原始
                    }
                } catch (NumberParseException e) {
                    // Parse failures are logged per port, and the loop continues with the next
                    // port.
                    Utils.log("Phone parse error for " + originalPhone + ": " + e.getMessage(), main.uiComponents.getLogArea());
                    info.setPhone(originalPhone); // 解析失败，保留原始
                }
            } else {
                info.setPhone(originalPhone); // 缺少国家代码或原始号码，保留原始
            }

            // Operator, IMSI and ICCID are copied as given, with null turned into an empty string.
            info.setOperator(portJson.getString("Operator") == null ? "" : portJson.getString("Operator"));
            info.setImsi(portJson.getString("IMSI") == null ? "" : portJson.getString("IMSI"));
            info.setIccid(portJson.getString("ICCID") == null ? "" : portJson.getString("ICCID"));
            portInfoList.add(info);
        }
        // An empty result leaves the table and the label as they were, so a failed refresh keeps
        // the earlier rows.
        if (!portInfoList.isEmpty()) {
            // runLater queues the table update on the JavaFX application thread; the label below
            // is set on the calling thread instead.
            Platform.runLater(() -> {
                main.uiComponents.getPortTable().getItems().clear();
                main.uiComponents.getPortTable().getItems().addAll(portInfoList);
                Utils.log(main.resourceManager.getString("portInfoUpdated") + ": " + portInfoList.size() + " " + main.resourceManager.getString("ports"), main.uiComponents.getLogArea());
            });
            // For example, 8 ports with 6 valid numbers reads as loaded 8 ports, read 6 phones.
            main.uiComponents.getPortStatisticsLabel().setText(main.resourceManager.getString("loaded") + " " + portInfoList.size() + main.resourceManager.getString("ports") + "，" + main.resourceManager.getString("readed") + " " + succCount + main.resourceManager.getString("phones") + "。");
        }
        // The same list is handed to the table and returned, and it is empty when the call fails.
        return portInfoList;

    }

    /**
     * 通过端口设置手机号
     * 
     * @param port 端口号
     * @param phone 手机号
     */
    public void setPhoneByPort(String port, String phone) {
        // The port goes in as given, while the phone is encoded so a "+" is kept.
        callApi("setPhoneByPort", "Port=" + port + "&Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8));
    }

    /**
     * 通过端口重启端口
     * 
     * @param port 端口号
     */
    public void rebootByPort(String port) {
        // The port is appended without encoding.
        callApi("rebootByPort", "Port=" + port);
    }
    
    /**
     * 设置端口状态
     * 
     * @param port 端口号
     * @param state 状态
     */
    public void setPortState(String port, String state) {
        // Port and state are both appended without encoding.
        callApi("setPortState", "Port=" + port + "&State=" + state);
    }
    
    /**
     * 通过手机号拨打电话
     * 
     * @param phone 拨打手机号
     * @param toPhone 接听手机号
     * @param time 拨打时间
     */
    public void atdByPhone(String phone, String toPhone, String time) {
        // Both numbers are encoded, so leading "+" signs survive.
        String params = "Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8)
                + "&ToPhone=" + URLEncoder.encode(toPhone, StandardCharsets.UTF_8);
        // Time is sent only when it is given; an empty value leaves the parameter out.
        if (time != null && !time.isEmpty()) {
            params += "&Time=" + time;
        }
        // The server action name is "Atd".
        callApi("Atd", params);
    }
    
    /**
     * 通过端口拨打电话
     * 
     * @param port 端口号
     * @param toPhone 接听手机号
     * @param time 拨打时间
     */
    public void atdByPort(String port, String toPhone, String time) {
        // Only the target number is encoded; the port goes in as given.
        String params = "Port=" + port + "&ToPhone=" + URLEncoder.encode(toPhone, StandardCharsets.UTF_8);
        if (time != null && !time.isEmpty()) {
            // Time is appended without encoding.
            params += "&Time=" + time;
        }
        // The server action name is "AtdByPort".
        callApi("AtdByPort", params);
    }
    
    /**
     * 运行USSD代码（通过Phone）
     * 
     * @param phone 拨打手机号
     * @param code USSD代码
     */
    public void runUssdByPhone(String phone, String code) {
        // The charset-name form of URLEncoder.encode declares UnsupportedEncodingException, which
        // is why this try is here.
        try {
            // URL编码code
            String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name());
            // The phone is encoded with the Charset form, which declares no checked exception.
            callApi("runUssd", "Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8) + "&Code=" + encodedCode);
        } catch (Exception e) {
            // Only encoding errors reach this catch; callApi handles request failures on its own.
            Utils.log(main.resourceManager.getString("encodeError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
        }
    }
    
    /**
     * 运行USSD代码（通过端口号）
     * 
     * @param port 端口号
     * @param code USSD代码
     */
    public void runUssdByPort(String port, String code) {
        // Same pattern as runUssdByPhone, keyed by port; the port is not encoded.
        try {
            // URL编码code
            String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name());
            // Port is appended raw, while the code is encoded.
            callApi("runUssdByPort", "Port=" + port + "&Code=" + encodedCode);
        } catch (Exception e) {
            // The log shows the encoding error message from the exception.
            Utils.log(main.resourceManager.getString("encodeError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
        }
    }

    /**
     * 运行AT代码（通过Phone）
     * 
     * @param phone 拨打手机号
     * @param code AT代码
     */
    public void runAtByPhone(String phone, String code) {
        // Same pattern again, for AT commands by phone.
        try {
            // URL编码code
            String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name());
            // The phone is encoded too, so a leading "+" is kept.
            callApi("runAt", "Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8) + "&Code=" + encodedCode);
        } catch (Exception e) {
            // Only encoding errors are logged here.
            Utils.log(main.resourceManager.getString("encodeError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
        }
    }
    
    /**
     * 运行AT代码（通过端口号）
     * 
     * @param port 端口号
     * @param code AT代码
     */
    public void runAtByPort(String port, String code) {
        // By-port variant; the port is sent as given.
        try {
            // URL编码code
            String encodedCode = URLEncoder.encode(code, StandardCharsets.UTF_8.name());
            // The port is unencoded and the AT code is encoded.
            callApi("runAtByPort", "Port=" + port + "&Code=" + encodedCode);
        } catch (Exception e) {
            // Logged with the same message key as the other code runners.
            Utils.log(main.resourceManager.getString("encodeError") + ": " + e.getMessage(), main.uiComponents.getLogArea());
        }
    }

    /**
     * 通过手机号设置SIM池
     * 
     * @param phone 手机号
     */
    public void setSimPoolByPhone(String phone) {
        // The phone is encoded so a leading "+" is kept.
        callApi("setSimPoolByPhone", "Phone=" + URLEncoder.encode(phone, StandardCharsets.UTF_8));
    }

    /**
     * 通过端口设置SIM池
     * 
     * @param port 端口号
     * @param index 索引
     */
    public void setSimPoolByPort(String port, String index) {
        // Port and index are both appended without encoding.
        callApi("setSimPoolByPort", "Port=" + port + "&Index=" + index);
    }
    
    /**
     * 启动所有端口切卡
     */
    public void fromCSChannelAllNext() {
        // No parameters: the action applies to all ports.
        callApi("fromCSChannelAllNext", null);
    }
    
    /**
     * 启动指定端口切卡
     * 
     * @param port 端口号
     */
    public void fromCSChannelAllNextByPort(String port) {
        // The port is appended without encoding.
        callApi("fromCSChannelAllNextByPort", "Port=" + port);
    }

    /**
     * 获取连接状态
     * 
     * @return 连接状态
     */
    public boolean isConnected() {
        // Changes only through connectToApi, on a successful ping or on disconnect.
        return isConnected;
    }
}
