package com.altavel.adsdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.altavel.adsdk.download.DownloadCallback;
import com.altavel.adsdk.download.DownloadManager;
import com.altavel.adsdk.download.DownloadRequest;
import com.altavel.adsdk.download.Priority;
import com.altavel.adsdk.info.DeviceInfo;
import com.altavel.adsdk.utils.AppUtils;
import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.NetworkUtil;
import com.altavel.adsdk.utils.NotificationUtils;
import com.altavel.adsdk.utils.Record;
import com.altavel.adsdk.utils.Utils;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class gdService extends Service implements DownloadCallback {
    public static final String ACTION_PKG_ADD = "d";
    public static final String ACTION_DOWNLOAD_START = "b";
    public static final String RECOVERY_DOWNLOAD = "RECOVERY_DOWNLOAD";
    private static DownloadManager downloadManager;
    private static volatile HashMap<Integer,Long> recordIdByTaskId = new HashMap<>();
    public static final String DL_PATH =
            Environment.getExternalStorageDirectory().toString() + File.separator + "Altavel/Download/";
    private static volatile HashMap<String,Long> recordIdByPkg = new HashMap<>();
    private static HashMap<Long, Integer> backMap = new HashMap<>();
    private static ThreadPoolExecutor mNotificationThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);
    long cacheId = -1;
    ArrayList<Long> downloadIds = new ArrayList<Long>();
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private PackageAddReceiver mPackageAddReceiver;
    private NotificationManager mNotificationManager;
    private ThreadPoolExecutor mThreadPool;
    private boolean isDtimes = true;
    private boolean isFirstDtimes = true;
    private int dtimes = 1;
    private int dtimes_cont = 1;
    private int hidedtip = 0;
    private String pkg_from_other = "";
    private NotificationUtils notificationUtils;

    public gdService() {
        if (mThreadPool == null) {
            mThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (downloadManager == null) {
            downloadManager = new DownloadManager.Builder().context(this).threadPoolSize(3).build();
        }
        initNetworkChangeReceiver();
        initPackageAddReceiver();
    }

    private void cacheDownloadId(long id) {
        if (!downloadIds.contains(id)) {
            downloadIds.add(id);
        }
    }

    private void checkUnfinishRecord() {
        if (!mThreadPool.getQueue().contains(mCheckUnfinishedRunnable)) {
            mThreadPool.execute(mCheckUnfinishedRunnable);
        }
    }

    private Runnable mCheckUnfinishedRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ArrayList<Record> recents = DatabaseUtils.getRecentRecords(gdService.this);
                if (downloadManager == null) {
                    downloadManager = new DownloadManager.Builder().context(gdService.this).threadPoolSize(3).build();
                }
                for (Record record : recents) {
                    String pkg = record.getPkgName();
                    if (!Utils.stringIsEmpty(pkg) && !AppUtils.isPkgInstalled(gdService.this, pkg)) {
                        String pkgName = AppUtils.isValidApk(record.getFilePath(), gdService.this);
                        if (TextUtils.isEmpty(pkgName)) {
                            DownloadRequest downloadRequest = new DownloadRequest.Builder().url(record.getUrl())
                                    .downloadCallback(gdService.this).retryTime(1).retryInterval(5, TimeUnit.SECONDS)
                                    .progressInterval(1, TimeUnit.SECONDS).priority(Priority.HIGH).build();
                            int taskId = downloadManager.add(downloadRequest);
                            recordIdByTaskId.put(taskId,record.getId());
                        } else {
                            String name = AppUtils.getAppName(record.getFilePath(), gdService.this);
                            if (!Utils.stringIsEmpty(name)) {
                                showDownloadedNotification(gdService.this, pkgName, record.getFilePath(), name,
                                        record.getAppicon(), record.getSin());
                            } else {
                                showDownloadedNotification(gdService.this, pkgName, record.getFilePath(), record.getAppname(),
                                        record.getAppicon(), record.getSin());
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    };

    private void initPackageAddReceiver() {
        if (mPackageAddReceiver == null) {
            mPackageAddReceiver = new PackageAddReceiver();
            IntentFilter filter = new IntentFilter("android.intent.action.PACKAGE_INSTALL");
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            filter.addDataScheme("package");
            registerReceiver(mPackageAddReceiver, filter);
        }
    }

    private void initNetworkChangeReceiver() {
        if (mNetworkChangeReceiver == null) {
            mNetworkChangeReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetworkChangeReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        try {
            if (intent.hasExtra("hidedtip")) {
                hidedtip = intent.getIntExtra("hidedtip", 0);
            }

            if (intent.hasExtra("pkg")) {
                pkg_from_other = intent.getStringExtra("pkg");
            }

            String action = intent.getStringExtra("action");

            if (intent.hasExtra("dtimes")) {
                dtimes = intent.getIntExtra("dtimes", 0);
            }
            if (RECOVERY_DOWNLOAD.equals(action)) {
                checkUnfinishRecord();
            }
            if (ACTION_DOWNLOAD_START.equals(action)) {
                long id = intent.getLongExtra("id", -1);
                boolean isAlreadyDownload = false;
                Record record = DatabaseUtils.getRecordById(gdService.this, id);
                String pkgName = "";
                if (record != null) {
                    pkgName = AppUtils.isValidApk(record.getFilePath(), gdService.this);
                    isAlreadyDownload = isDownloaded(pkgName, record);
                    if (isAlreadyDownload) {
                        record.setPkgName(pkgName);
                        record.setDayofyear(DeviceInfo.getToday());
                        DatabaseUtils.updateRecord(gdService.this, record, id);
                    }
                }
                if (isAlreadyDownload) {
                    try {
                        AppUtils.installApk(gdService.this, record.getFilePath());
                        showDownloadedNotification(gdService.this, pkgName, record.getFilePath(), record.getAppname(),
                                record.getAppicon(), record.getSin());
                        Utils.sendRequest(this, record, 530, id);
                        recordIdByPkg.put(record.getPkgName(), id);
                        for (int i = 0; i < downloadIds.size(); i++) {
                            if (downloadIds.get(i) == id) {
                                downloadIds.remove(i);
                            }
                        }
                    } catch (Throwable e) {
                    }
                } else {
                    if (record != null) {
                        DownloadRequest downloadRequest = new DownloadRequest.Builder().url(record.getUrl())
                                .downloadCallback(gdService.this).retryTime(1).retryInterval(5, TimeUnit.SECONDS)
                                .progressInterval(2, TimeUnit.SECONDS).priority(Priority.HIGH).build();
                        if (intent.getBooleanExtra("isdown", true)) {
                            int taskId = downloadManager.add(downloadRequest);
                            cacheDownloadId(id);
                            recordIdByTaskId.put(taskId,id);
                        }
                    }
                }
                return super.onStartCommand(intent, flags, startId);
            }
            if (ACTION_PKG_ADD.equals(action) && intent.hasExtra("extra")) {
                Bundle bundle = intent.getBundleExtra("extra");
                String pkg = bundle.getString("pkg");
                cancelNotification(gdService.this, pkg);
                DatabaseUtils.getRecordByPkg(gdService.this, pkg);
                if (!Utils.stringIsEmpty(pkg) && recordIdByPkg.containsKey(pkg)) {
                    long id = recordIdByPkg.get(pkg);
                    Record record = DatabaseUtils.getRecordById(gdService.this, id);
                    if (record != null) {
                        Utils.sendRequest(gdService.this, record, 531, id);
                        try {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkg);
                                        launchIntent.addFlags(
                                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                        startActivity(launchIntent);
                                    } catch (Throwable e) {

                                    }
                                }
                            }, 2500);
                        } catch (Throwable e) {
                        }

                        Utils.sendRequest(gdService.this, record, 532, id);
                        showPackAddNotification(gdService.this, pkg, record.getFilePath(), record.getAppname(),
                                record.getAppicon());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (!Utils.stringIsEmpty(action) && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    if (NetworkUtil.getInstance(context).isMobileConnected() && hidedtip == 1
                            && downloadManager != null) {
                        long[] ids = new long[downloadIds.size()];
                        for (int i = 0; i < downloadIds.size(); i++) {
                            //得到下载表当中的id
                            ids[i] = downloadIds.get(i);
                            /**
                             * 通过id找到下载记录
                             */
                            Record record = DatabaseUtils.getRecordById(context, ids[i]);
                            pauseDownloadingNotification(context, record.getPkgName(), record.getAppname(),
                                    record.getAppicon());
                        }
                        downloadManager.cancelAll();
                        try {
                            Intent dialogIntent = new Intent(context, NetworkChangeActivity.class);
                            dialogIntent.putExtra("ids", ids);
                            context.startActivity(dialogIntent);
                        } catch (Throwable e) {
                            for (long id : downloadIds) {
                                try {
                                    Intent intent_service = new Intent(context.getApplicationContext(),
                                            gdService.class);
                                    intent_service.putExtra("action", ACTION_DOWNLOAD_START);
                                    intent_service.putExtra("id", id);
                                    intent_service.putExtra("dtimes", dtimes);
                                    intent_service.putExtra("isdown", true);
                                    context.getApplicationContext().startService(intent_service);
                                    if (!Utils.isServiceExisted(context, gdService.class.getName())) {
                                        intent_service = new Intent(context.getApplicationContext(),
                                                gdService.class);
                                        intent_service.putExtra("action", ACTION_DOWNLOAD_START);
                                        intent_service.putExtra("id", id);
                                        intent_service.putExtra("dtimes", dtimes);
                                        intent_service.putExtra("isdown", true);
                                        context.getApplicationContext().startService(intent_service);
                                    }
                                } catch (Throwable e2) {
                                }
                            }
                        }
                    } else {
                        if (NetworkUtil.getInstance(context).isConnected()) {
                            for (long id : downloadIds) {
                                try {
                                    Intent intent_service = new Intent(context.getApplicationContext(), gdService.class);
                                    intent_service.putExtra("action", ACTION_DOWNLOAD_START);
                                    intent_service.putExtra("id", id);
                                    intent_service.putExtra("dtimes", dtimes);
                                    intent_service.putExtra("isdown", true);
                                    context.getApplicationContext().startService(intent_service);
                                    if (!Utils.isServiceExisted(context, gdService.class.getName())) {
                                        intent_service = new Intent(context.getApplicationContext(), gdService.class);
                                        intent_service.putExtra("action", ACTION_DOWNLOAD_START);
                                        intent_service.putExtra("id", id);
                                        intent_service.putExtra("dtimes", dtimes);
                                        intent_service.putExtra("isdown", true);
                                        context.getApplicationContext().startService(intent_service);
                                    }
                                } catch (Throwable e) {

                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    private boolean isDownloaded(String pkg, Record record) {
        if (TextUtils.isEmpty(record.getFilePath())) {
            return false;
        } else {
            if (!Utils.apkExists(record.getFilePath())) {
                return false;
            }
        }
        return true;
    }

    private void cancelNotification(Context context, String pkg) {
        try {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(pkg.hashCode());
        } catch (Exception e) {
        }
    }

    private void pauseDownloadingNotification(final Context context, final String pkgName, final String appName,
                                              final String appIcon) {
        mNotificationThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = "";
                    if (!Utils.stringIsEmpty(appName)) {
                        name = appName;
                    } else if (!Utils.stringIsEmpty(pkgName)) {
                        name = pkgName;
                    }
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(notificationUtils ==null){
                            notificationUtils = new NotificationUtils(gdService.this);
                        }
                        notificationUtils.sendNotification(name, name + "您当前在非WIFI网络环境下，已暂停下载");
                    }else{
                        Notification notification = new Notification.Builder(context).setContentTitle(name)
                                .setWhen(System.currentTimeMillis()).setContentText(name + "您当前在非WIFI网络环境下，已暂停下载")
                                .setTicker(name + "您当前在非WIFI网络环境下，已暂停下载").setSmallIcon(android.R.drawable.stat_sys_download)
                                .build();
                        mNotificationManager.notify(pkgName.hashCode(), notification);
                    }

                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mNetworkChangeReceiver) {
            unregisterReceiver(mNetworkChangeReceiver);
        }
        if (mPackageAddReceiver != null) {
            unregisterReceiver(mPackageAddReceiver);
        }
    }

    /**
     * 下载成功的回调
     */
    @Override
    public void onSuccess(final int taskId, String downloadPath) {
        try {
            File downloadFile = new File(downloadPath);
            final String pkgname = AppUtils.isValidApk(downloadFile.getPath(), gdService.this);
            if (Utils.stringIsEmpty(pkg_from_other)) {
                pkg_from_other = pkgname;
            }
            if (!Utils.stringIsEmpty(pkgname)) {
                long id = recordIdByTaskId.get(taskId);
                Record record = DatabaseUtils.getRecordById(gdService.this, id);
                //下载完成就推送下载完成通知
                if (backMap.containsKey(id) && backMap.get(id) == 1) {
                    showDownloadedNotification(gdService.this, pkgname, downloadPath, record.getAppname(),
                            record.getAppicon(), record.getSin());
                    backMap.remove(id);
                } else {
                    if (record != null) {
                        AppUtils.installApk(this, downloadPath);
                        showDownloadedNotification(gdService.this, pkgname, downloadPath, record.getAppname(),
                                record.getAppicon(), record.getSin());
                        recordIdByTaskId.remove(taskId);
                    } else {
                        record = DatabaseUtils.getRecordByPkg(gdService.this, pkgname);
                        if (record != null) {
                            AppUtils.installApk(this, downloadPath);
                            showDownloadedNotification(gdService.this, pkgname, downloadPath, record.getAppname(),
                                    record.getAppicon(), record.getSin());
                            recordIdByTaskId.remove(taskId);
                        }
                    }
                }
                Utils.sendRequest(this, record, 530, id);
                record.setPkgName(pkgname);
                record.setFilePath(downloadPath);
                record.setDayofyear(DeviceInfo.getToday());
                recordIdByPkg.put(pkgname, id);
                downloadIds.remove(Long.valueOf(id));
                DatabaseUtils.updateRecord(gdService.this, record, id);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 下载错误的回调
     */
    @Override
    public void onFailure(final int taskId, final int errorCode, final String errorMessage) {
        try {
            //防止一直下载
            if (isDtimes) {
                long id = recordIdByTaskId.get(taskId);
                Record record = DatabaseUtils.getRecordById(gdService.this, id);
                DownloadRequest downloadRequest = null;
                if (isFirstDtimes) {
                    downloadRequest = new DownloadRequest.Builder().url(record.getUrl())
                            .downloadCallback(gdService.this).retryTime(1).retryInterval(10, TimeUnit.SECONDS)
                            .progressInterval(1, TimeUnit.SECONDS).priority(Priority.HIGH).build();

                    isFirstDtimes = false;
                    recordIdByTaskId.put(downloadManager.add(downloadRequest), id);
                } else {
                    downloadRequest = new DownloadRequest.Builder().url(record.getUrl())
                            .downloadCallback(gdService.this).retryTime(1).retryInterval(5, TimeUnit.SECONDS)
                            .progressInterval(1, TimeUnit.SECONDS).priority(Priority.HIGH).build();
                    recordIdByTaskId.put(downloadManager.add(downloadRequest),id);
                }
                //每次下载失败都会再次被放入队列等待再次下载
                cacheDownloadId(id);
                dtimes_cont++;

                if (dtimes_cont >= dtimes) {
                    isDtimes = false;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 总进度的回调
     */
    @Override
    public void onProgress(final int taskId, final long bytesWritten, final long totalBytes) {
        if (recordIdByTaskId.containsKey(taskId)) {
            long id = recordIdByTaskId.get(taskId);
            Record record = DatabaseUtils.getRecordById(gdService.this, id);
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(0);
            String result = numberFormat.format((float) bytesWritten / totalBytes * 100) + "%";
            showDownloadingNotification(gdService.this, record.getPkgName(), record.getAppname(), record.getAppicon(), result);
        }
    }

    /**
     * 开始下载的回调
     */
    @Override
    public void onStart(int taskId, long totalBytes) {
    }

    /**
     * 下载重试的回调
     */
    @Override
    public void onRetry(int taskId) {

    }

    private void showDownloadingNotification(final Context context, final String pkgName, final String appName,
                                             final String appIcon, final String result) {
        mNotificationThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = "";
                    if (!Utils.stringIsEmpty(appName)) {
                        name = appName;
                    } else if (!Utils.stringIsEmpty(pkgName)) {
                        name = pkgName;
                    }
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(notificationUtils ==null){
                            notificationUtils = new NotificationUtils(gdService.this);
                        }
                        notificationUtils.sendNotification(name + "已下载 " + result, name + "已下载 " + result);
                    }else{
                        if (TextUtils.isEmpty(name)) {
                            notification = new Notification.Builder(context).setContentTitle(name)
                                    .setWhen(System.currentTimeMillis()).setContentText(name + "已下载 " + result)
                                    .setTicker(name + "已下载 " + result).setSmallIcon(android.R.drawable.stat_sys_download)
                                    .build();
                        } else {
                            notification = new Notification.Builder(context).setContentTitle(name)
                                    .setContentText(name + "已下载 " + result).setTicker(name + "已下载 " + result)
                                    .setSmallIcon(android.R.drawable.stat_sys_download).build();
                        }
                        mNotificationManager.notify(pkgName.hashCode(), notification);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public class DownloadBinder extends Binder {
        public void startDownload() {

        }

        public gdService getService() {
            return gdService.this;
        }
    }

    private void showDownloadedNotification(final Context context, final String pkgName, final String apkPath,
                                            final String appName, final String appIcon, final int sin) {
        mNotificationThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String name = "";
                    if (!Utils.stringIsEmpty(appName)) {
                        name = appName;
                    } else if (!Utils.stringIsEmpty(pkgName)) {
                        name = pkgName;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent = AppUtils.getIntent(context, apkPath, intent);
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(notificationUtils ==null){
                            notificationUtils = new NotificationUtils(gdService.this);
                        }
                        notificationUtils.sendNotificationIntent(name, name + "已下载完成,点击请安装!", pIntent);
                    }else{
                        Notification.Builder ntfBuilder = new Notification.Builder(context).setContentTitle(name)
                                .setWhen(System.currentTimeMillis()).setContentText(name + "已下载完成,点击请安装!")
                                .setTicker(name + "已下载完成,点击请安装!").setSmallIcon(android.R.drawable.stat_sys_download);
                        ntfBuilder.setContentIntent(pIntent);
                        mNotificationManager.notify(pkgName.hashCode(), ntfBuilder.build());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showPackAddNotification(final Context context, final String pkgName, final String apkPath,
                                         final String appName, final String appIcon) {
        mNotificationThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        if(notificationUtils ==null){
                            notificationUtils = new NotificationUtils(gdService.this);
                        }
                        notificationUtils.sendNotificationIntent(pkgName, appName + "已安装成功,点击进入!", pIntent);
                    }else{
                        Notification.Builder ntfBuilder = new Notification.Builder(context).setContentTitle(pkgName)
                                .setWhen(System.currentTimeMillis()).setContentText(appName + "已安装成功,点击进入!")
                                .setTicker(appName + "已安装成功,点击进入!").setSmallIcon(android.R.drawable.stat_sys_download);
                        ntfBuilder.setContentIntent(pIntent);
                        mNotificationManager.notify(pkgName.hashCode(), ntfBuilder.build());
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        try {
            Intent intent = new Intent(gdService.this, PackageAddReceiver.class);
            intent.setAction(PackageAddReceiver.ACTION_START_UP);
            intent.setPackage(getPackageName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            AlarmManager alarmManager = (AlarmManager) gdService.this
                    .getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(gdService.this, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        } catch (Exception e) {
        }
    }
}
