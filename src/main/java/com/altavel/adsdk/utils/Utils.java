/*
 * Small helpers for blank strings, APK paths and running services, plus sendRequest. sendRequest
 * builds a report URL on the caller's thread and sends it on one background thread.
 */
package com.altavel.adsdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Utils {
    /**
     * A single thread sends reports one at a time, in the order they were queued.
     */
    private static final ExecutorService REPORTS = Executors.newSingleThreadExecutor();

    public static boolean stringIsEmpty(String s) {
        // Whitespace-only strings count as empty, so "  " gives true.
        return s == null || s.trim().length() == 0;
    }

    public static boolean apkExists(String path) {
        // True only for an existing regular file; a directory or a blank path gives false, and the
        // file's content is not checked.
        return !stringIsEmpty(path) && new File(path).isFile();
    }

    public static boolean isServiceExisted(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a step (type) of the record's ad to the ad server, with the id and the package,
     * off the main thread.
     */
    public static void sendRequest(Context context, Record record, int type, long id) {
        // Parameters are appended to reportUrl. For a reportUrl without a query, type 3, id 7 and
        // no package give ?type=3&id=7&pkg=.
        final String url = Uri.parse(record.reportUrl).buildUpon()
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("id", String.valueOf(id))
                .appendQueryParameter("pkg", record.pkgName == null ? "" : record.pkgName)
                .build().toString();
        REPORTS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    // Reading the status makes the request go out. The body is ignored, and a
                    // failure is dropped without a retry.
                    conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                }
            }
        });
    }
}
