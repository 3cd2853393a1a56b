package org.example.manager;

import java.util.Map;

public interface ProgressCallback {
    void onProgress(int current, int total, int progress, String currentPhone);
    void onComplete(Map<String, Object> result);
    void onError(Exception e);
}
