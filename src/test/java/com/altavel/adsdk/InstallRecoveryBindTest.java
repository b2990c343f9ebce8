/*
 * Tests gdService under Robolectric, using the base class's fake ad server and host.Android to
 * hand each started Intent on to the running service. The first test downloads record 5 and
 * installs two launchable packages. It then broadcasts PACKAGE_ADDED, first for an unrelated
 * package and then for the downloaded one, and expects the install reports, a notification and a
 * launch of PKG only. The second test removes the task, fires the scheduled alarm and checks two
 * things: the recovery Intent notifies without fetching while today's file exists, and downloads
 * again once the file is gone. The third test checks that binding returns the service itself.
 */
package com.altavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.altavel.adsdk.info.DeviceInfo;
import host.Android;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The downloaded app is installed; recovery after the task is removed; bind. */
public class InstallRecoveryBindTest extends GdServiceTestBase {
    /**
     * True only for an Intent with an explicit component in pkg; an Intent that names no component
     * never counts as a launch.
     */
    private static boolean launches(Intent intent, String pkg) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(pkg);
    }

    @Test
    public void anInstalledDownloadIsReportedAndLaunched() {
        server.putFile(APK, apk);
        server.addRecord(app, 5, APK, NAME);
        gdService service = Android.startService(downloadIntent(5));
        awaitReport(530, 5);
        // Both packages get a MAIN/LAUNCHER activity, so either could be launched; because the
        // test later proves only PKG was, the service has to go by the package named in the
        // broadcast.
        for (String pkg : new String[]{PKG, "com.example.other"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        }

        // The unrelated package is announced first. It still starts the service with
        // ACTION_PKG_ADD, but it must add no report and no launch, which the final count of 3
        // reports checks.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.other")));
        // Idling runs the receiver on the main looper; its startService is only recorded by the
        // shadow, so startNextService has to deliver it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(gdService.ACTION_PKG_ADD, Android.startNextService(service).getStringExtra("action"));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        shadowOf(Looper.getMainLooper()).idle();
        Android.startNextService(service);
        awaitReport(531, 5);
        awaitReport(532, 5);
        awaitNotification(NAME + "已安装成功,点击进入!");
        // The launch is checked only after 2.5 s of simulated time, so a launch the service posts
        // with a delay of up to that long has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(startedActivities().stream().anyMatch(intent -> launches(intent, PKG)));
        assertTrue(startedActivities().stream().noneMatch(intent -> launches(intent, "com.example.other")));
        // Three reports: 530 from the download, and 531 and 532 from installing PKG;
        // com.example.other adds none.
        assertEquals(3, server.reports().size());
    }

    @Test
    public void theRecoveryAlarmNotifiesOrDownloadsTodaysUnfinishedApps() throws Exception {
        // The complete APK already sits in the files dir, so the row points at a finished file.
        File ready = new File(app.getFilesDir(), "ready.apk");
        Files.write(ready.toPath(), apk);
        server.addRecord(app, 6, APK, NAME);
        ContentValues unfinished = new ContentValues();
        unfinished.put("pkg_name", PKG);
        unfinished.put("file_path", ready.getPath());
        // The row is stamped with today's day of year, matching the "today's" apps that the test
        // name says recovery handles.
        unfinished.put("dayofyear", DeviceInfo.getToday());
        updateRow(6, unfinished);
        // Created but never started, so onTaskRemoved is the only call that can schedule the
        // alarm.
        gdService service = Robolectric.buildService(gdService.class).create().get();
        service.onTaskRemoved(new Intent());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Nothing advanced the simulated clock after onTaskRemoved, so the trigger must be exactly
        // 15 × 60 × 1000 = 900000 ms past the current elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60 * 1000, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent fires it at once instead of waiting 15 minutes; idling
        // lets the resulting service start be recorded.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent recovery = Android.startNextService(service);
        assertEquals(gdService.RECOVERY_DOWNLOAD, recovery.getStringExtra("action"));
        awaitNotification(NAME + "已下载完成,点击请安装!");
        // Zero requests prove the notification came from the existing file and nothing was
        // fetched.
        assertEquals(0, server.fileRequests(APK));

        // The same recovery Intent is delivered again, with startId 3, after the file is deleted.
        // This takes the other path: the APK is fetched (one request), the installer opens and 530
        // is reported for id 6.
        assertTrue(ready.delete());
        server.putFile(APK, apk);
        service.onStartCommand(recovery, 0, 3);
        awaitActivity("the installer", GdServiceTestBase::isInstaller);
        awaitReport(530, 6);
        assertEquals(1, server.fileRequests(APK));
    }

    @Test
    public void bindingHandsOutTheService() {
        gdService service = Robolectric.buildService(gdService.class).create().get();
        // The binder from onBind must hand back this very instance, not a new service.
        assertSame(service, ((gdService.DownloadBinder) service.onBind(new Intent(app, gdService.class))).getService());
    }
}
