/*
 * Talks to the number platform over HTTP. version is a plain GET. Every other call goes through
 * post, which adds the account ID and a timestamp from the saved AuthInfo, signs the parameters
 * with the API key and sends them as a form. answer logs each response body and turns any non-200
 * status into a PlatformException. The two async methods run on Main's executor; the number upload
 * reports progress per port and sorts numbers into accepted and rejected.
 */
package org.example.future;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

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
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.example.Main;
import org.example.entity.AuthInfo;
import org.example.entity.Message;
import org.example.entity.PortInfo;
import org.example.manager.AuthConfigManager;
import org.example.manager.ProgressCallback;
import org.example.utils.SignatureKit;
import org.example.utils.Utils;

/**
 * 号码平台客户端类
 * 负责与号码平台进行HTTP通信: 版本检测、商品列表、号码保活、短信上传和号码上传
 * 除版本检测外，每个请求都带有账户ID和用API Key计算的签名
 */
public class BrandApiClient {
    // 未保存根地址时使用的平台地址
    private static final String DEFAULT_ROOT_URL = "http://localhost:8080/";

    /**
     * Gives access to the log area, the resource strings and the executor.
     */
    private Main main;

    /**
     * Shared by every request, with a 10 s connect timeout; each request sets its own overall
     * timeout (10 s for version, 30 s for post).
     */
    private HttpClient httpClient;

    public BrandApiClient(Main main, DDMApiClient apiClient) {
        this.main = main;
        httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * 获取平台的最新版本信息
     */
    public JSONObject version() throws Exception {
        // Sends neither the account nor a signature, only the root URL from the saved config.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(getRootUrl() + "api/version"))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        return answer("version", httpClient.send(request, HttpResponse.BodyHandlers.ofString()));
    }

    /**
     * 分页获取商品列表，页码从0开始
     *
     * @param filters id、software、productName，只含非空的条件
     */
    public JSONObject getProducts(int page, int pageSize, Map<String, String> filters) throws Exception {
        // Copies the filters so the caller's map is left unchanged; page and size overwrite any
        // filter with the same key.
        Map<String, String> params = new HashMap<>(filters);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(pageSize));
        return post("api/products", params);
    }

    /**
     * 保持号码激活
     *
     * @param numbers 逗号分隔的电话号码
     */
    public void keepActivated(String numbers) {
        Map<String, String> params = new HashMap<>();
        params.put("numbers", numbers);
        try {
            // Failures are only logged; the caller gets no result.
            post("api/activated", params);
        } catch (Exception e) {
            Utils.log("keepActivated: " + e.getMessage(), main.uiComponents.getLogArea());
        }
    }

    /**
     * 异步上传短信
     */
    public void batchUploadMessageAsync(List<Message> messages) {
        // The whole list goes as one JSON string in the single messages parameter.
        CompletableFuture.runAsync(() -> {
            Map<String, String> params = new HashMap<>();
            params.put("messages", JSON.toJSONString(messages));
            try {
                post("api/messages", params);
            } catch (Exception e) {
                Utils.log("uploadMessages: " + e.getMessage(), main.uiComponents.getLogArea());
            }
        }, main.getExecutorService());
    }

    /**
     * 异步逐个上传端口中的电话号码到商品。平台拒绝的号码记入失败记录，其他错误交给onError
     *
     * @return 上传任务；取消它(cancel(true))会停止上传，不再回调
     */
    public Future<?> batchUploadPhoneNumbersAsync(String productId, List<PortInfo> ports, ProgressCallback callback) {
        // cancel(true) on the returned Future interrupts this thread; HttpClient.send then throws
        // InterruptedException, and the loop ends with neither onComplete nor onError.
        return main.getExecutorService().submit(() -> {
            try {
                List<Map<String, Object>> successfulUploads = new ArrayList<>();
                List<Map<String, Object>> failedUploads = new ArrayList<>();
                for (int i = 0; i < ports.size(); i++) {
                    PortInfo port = ports.get(i);
                    // Reported before each upload, with the percentage from integer division: for
                    // 3 ports, 1*100/3=33, 2*100/3=66, 3*100/3=100. An empty list skips the loop
                    // and completes with zero counts.
                    callback.onProgress(i + 1, ports.size(), (i + 1) * 100 / ports.size(), port.getPhone());

                    Map<String, Object> record = new HashMap<>();
                    record.put("phone", port.getPhone());
                    record.put("port", port.getPort());
                    Map<String, String> params = new HashMap<>();
                    params.put("productId", productId);
                    params.put("phone", port.getPhone());
                    params.put("port", port.getPort());
                    try {
                        post("api/numbers", params);
                        successfulUploads.add(record);
                    } catch (PlatformException e) {
                        record.put("error", e.getMessage());
                        failedUploads.add(record);
                    }
                }
                Map<String, Object> result = new HashMap<>();
                result.put("totalCount", ports.size());
                result.put("successCount", successfulUploads.size());
                result.put("failureCount", failedUploads.size());
                result.put("successfulUploads", successfulUploads);
                result.put("failedUploads", failedUploads);
                callback.onComplete(result);
            } catch (InterruptedException e) {
                // 上传已取消
            } catch (Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * 发送签名的表单请求。签名覆盖除sign外的全部参数
     */
    private JSONObject post(String path, Map<String, String> params) throws Exception {
        // Read on each call, so a newly saved account applies to the next request.
        AuthInfo authInfo = AuthConfigManager.getInstance().getAuthInfo();
        Map<String, String> signed = new HashMap<>(params);
        signed.put("accountId", authInfo.getAccountId());
        signed.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The signature covers accountId and timestamp too, because sign is added only after it
        // has been computed.
        signed.put("sign", SignatureKit.doSignatureUpper(signed, authInfo.getApiKey()));

        // Null values are dropped, since URLEncoder.encode cannot take null; only values are
        // encoded, not keys.
        String form = signed.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(getRootUrl() + path))
                .timeout(Duration.ofSeconds(30))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        return answer(path, httpClient.send(request, HttpResponse.BodyHandlers.ofString()));
    }

    /**
     * 记录平台的回答。非200的回答作为平台拒绝抛出，带平台给出的消息
     */
    private JSONObject answer(String path, HttpResponse<String> response) {
        // The raw body is logged before parsing, so the log shows it even when the body is not
        // JSON.
        Utils.log(path + " " + main.resourceManager.getString("response") + ": " + response.body(), main.uiComponents.getLogArea());
        JSONObject json = JSON.parseObject(response.body());
        if (response.statusCode() != 200) {
            String message = Utils.getJsonString(json, "message");
            // getJsonString gives "" when the body or its message is missing. For example, 403
            // with {"message":"bad sign"} throws "bad sign"; 502 with no message throws "HTTP
            // 502".
            throw new PlatformException(message.isEmpty() ? "HTTP " + response.statusCode() : message);
        }
        return json;
    }

    private String getRootUrl() {
        String rootUrl = AuthConfigManager.getInstance().getAuthInfo().getRootUrl();
        if (rootUrl == null || rootUrl.isEmpty()) {
            return DEFAULT_ROOT_URL;
        }
        return rootUrl.endsWith("/") ? rootUrl : rootUrl + "/";
    }

    /**
     * 平台拒绝请求
     */
    private static class PlatformException extends RuntimeException {
        /**
         * Unchecked, so post and answer throw it without declaring it;
         * batchUploadPhoneNumbersAsync catches it by type to tell a refusal from other errors.
         */
        PlatformException(String message) {
            super(message);
        }
    }
}
