/*
 * Implemented by a request's owner; DownloadManager posts each call through a main-thread Handler
 * and drops it once the task is cancelled.
 */
package com.altavel.adsdk.download;

/**
 * What a download reports, on the main thread.
 */
public interface DownloadCallback {
    void onStart(int taskId, long totalBytes);

    void onRetry(int taskId);

    void onProgress(int taskId, long bytesWritten, long totalBytes);

    void onSuccess(int taskId, String filePath);

    void onFailure(int taskId, int errorCode, String errorMessage);
}
