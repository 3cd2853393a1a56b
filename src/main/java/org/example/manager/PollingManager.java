package org.example.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.example.Main;
import org.example.entity.Message;
import org.example.entity.PortInfo;
import org.example.utils.Utils;

public class PollingManager {
    private Main main;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> smsPollingFuture;
    private ScheduledFuture<?> portPollingFuture;
    private ScheduledFuture<?> activatedFuture;

    public PollingManager(Main main, ScheduledExecutorService scheduler) {
        this.main = main;
        this.scheduler = scheduler;
    }

    public void startActivatedPolling() {
        if (!main.apiClient.isConnected()) {
            return; // 如果没有连接，则不启动轮询
        }

        // 日志记录开始信息
        Utils.log(main.resourceManager.getString("activatedPollingStarted"), main.uiComponents.getLogArea());

        // 如果之前的轮询任务正在运行，则取消它
        if (activatedFuture != null && !activatedFuture.isCancelled()) {
            activatedFuture.cancel(false);
        }

        activatedFuture = scheduler.scheduleAtFixedRate(() -> {
            List<PortInfo> portInfoList=main.apiClient.getPortList();
            String wholeNumbers = portInfoList.stream()
                    .map(PortInfo::getPhone) // 获取电话号码
                    .filter(phone -> phone != null && !phone.isEmpty()) // 过滤掉null和空字符串
                    .collect(Collectors.joining(","));
            main.productApiClient.keepActivated(wholeNumbers);
        }, 0, 1, TimeUnit.MINUTES);

    }

    public void stopActivatedPolling() {
        if (activatedFuture != null && !activatedFuture.isCancelled()) {
            activatedFuture.cancel(false);
            activatedFuture = null;
            Utils.log(main.resourceManager.getString("activatedPollingStopped"), main.uiComponents.getLogArea());
        }
    }


    public void startSmsPolling() {
        if (!main.apiClient.isConnected()) {
            return; // 如果没有连接，则不启动轮询
        }

        // 日志记录开始信息
        Utils.log(main.resourceManager.getString("smsPollingStarted"), main.uiComponents.getLogArea());

        // 如果之前的轮询任务正在运行，则取消它
        if (smsPollingFuture != null && !smsPollingFuture.isCancelled()) {
            smsPollingFuture.cancel(false);
        }


        smsPollingFuture = scheduler.scheduleAtFixedRate(() -> {
            String response = main.apiClient.getSmsList();
            JSONObject jsonObject = JSON.parseObject(response);
            // A failed call gives no body; the next round asks again.
            if (jsonObject == null) {
                return;
            }
            String code = jsonObject.get("Code").toString();
            String msg = jsonObject.get("Msg").toString();
            if (code.equals("1") && msg.equals("OK")) {
                JSONArray content = jsonObject.getJSONArray("List");
                if (!content.isEmpty()) {
                    List<Message> messages = new ArrayList<>();
                    boolean isFirst = true;

                    for (int i = 0; i < content.size(); i++) {
                        JSONObject item = content.getJSONObject(i);
                        String id = Utils.getJsonString(item, "ID");
                        String time = Utils.getJsonString(item, "Time");
                        String port = Utils.getJsonString(item, "Port");
                        String phone = Utils.getJsonString(item, "Phone");
                        String from = Utils.getJsonString(item, "From");
                        String message = Utils.unescape(Utils.getJsonString(item, "Message"));

                        Message messageEntity = new Message(id, time, port, phone, from, message);
                        messages.add(messageEntity);

                        if (isFirst) {
                            isFirst = false;
                            main.apiClient.saveCurrentStartID(id);
                        }
                    }
                    main.productApiClient.batchUploadMessageAsync(messages);

                }
            }

        }, 0, 3, TimeUnit.SECONDS);
    }

    public void stopSmsPolling() {
        if (smsPollingFuture != null && !smsPollingFuture.isCancelled()) {
            smsPollingFuture.cancel(false);
            smsPollingFuture = null;
            Utils.log(main.resourceManager.getString("smsPollingStopped"), main.uiComponents.getLogArea());
        }
    }

    public void startPortPolling() {
        if (portPollingFuture != null && !portPollingFuture.isCancelled()) {
            portPollingFuture.cancel(false);
        }

        portPollingFuture = scheduler.scheduleAtFixedRate(() -> {
            main.apiClient.getPortList();
        }, 0, 3, TimeUnit.SECONDS);
        Utils.log(main.resourceManager.getString("portPollingStarted"), main.uiComponents.getLogArea());
    }

    public void stopPortPolling() {
        if (portPollingFuture != null && !portPollingFuture.isCancelled()) {
            portPollingFuture.cancel(false);
            portPollingFuture = null;
            Utils.log(main.resourceManager.getString("portPollingStopped"), main.uiComponents.getLogArea());
        }
    }

    public void stopAllPolling() {
        stopSmsPolling();
        stopPortPolling();
        stopActivatedPolling();
    }
}
