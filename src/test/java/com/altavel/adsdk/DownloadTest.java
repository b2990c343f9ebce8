/*
 * Runs gdService end to end against the test ad server. The tests cover a normal download that
 * ends in the installer, a notification and a report; a start with isdown false, an unknown id and
 * a file already on disk; and a download that fails until the file appears.
 */
package com.altavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;

import com.altavel.adsdk.utils.DatabaseUtils;
import com.altavel.adsdk.utils.Record;
import host.Android;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Downloading and installing an advertised app. */
public class DownloadTest extends GdServiceTestBase {
    @Test
    public void downloadsInstallsReportsAndRecords() {
        server.putFile(APK, apk);
        server.addRecord(app, 7, APK, NAME);
        Android.startService(downloadIntent(7));

        Intent installer = awaitActivity("the installer", GdServiceTestBase::isInstaller);
        // DownloadManager names the file after the URL's last path segment, hence DL_PATH followed
        // by APK.
        String path = gdService.DL_PATH + APK;
        assertEquals(path, installer.getData().getPath());
        Notification done = awaitNotification(NAME + "已下载完成,点击请安装!");
        // Tapping the done notification must lead to the installer too.
        assertTrue(isInstaller(shadowOf(done.contentIntent).getSavedIntent()));
        awaitReport(530, 7);
        // The service stamped the record with today's day and stored the APK's package and path.
        List<Record> today = DatabaseUtils.getRecentRecords(app);
        assertEquals(1, today.size());
        assertEquals(PKG, today.get(0).getPkgName());
        assertEquals(path, today.get(0).getFilePath());
    }

    @Test
    public void installsAnApkOnDiskAtOnceAndDownloadsNothingUnasked() throws Exception {
        server.putFile(APK, apk);
        server.addRecord(app, 1, APK, NAME);
        Android.startService(downloadIntent(1).putExtra("isdown", false));
        // No record has id 404, so this start must leave no trace.
        Android.startService(downloadIntent(404));
        File ready = new File(app.getFilesDir(), "ready.apk");
        Files.write(ready.toPath(), apk);
        server.addRecord(app, 2, "ready.apk", NAME);
        ContentValues onDisk = new ContentValues();
        onDisk.put("file_path", ready.getPath());
        // Points record 2 at the APK already on disk, as a finished download would.
        updateRow(2, onDisk);

        Android.startService(downloadIntent(2));
        assertEquals(ready.getPath(), awaitActivity("the installer", GdServiceTestBase::isInstaller).getData().getPath());
        awaitNotification(NAME + "已下载完成,点击请安装!");
        awaitReport(530, 2);
        // One report, one activity and no file request show that only record 2 acted, and without
        // downloading.
        assertEquals(1, server.reports().size());
        assertEquals(1, startedActivities().size());
        assertEquals(0, server.fileRequests(APK) + server.fileRequests("ready.apk"));
        List<Record> today = DatabaseUtils.getRecentRecords(app);
        assertEquals(1, today.size());
        assertEquals(2, today.get(0).getId());
    }

    @Test
    public void aFailedDownloadIsQueuedAgainAndInstalled() {
        server.addRecord(app, 9, APK, NAME);
        Android.startService(downloadIntent(9));
        // Two 404 responses: the first attempt and its retry in DownloadManager.
        Android.runUntil("the manager's retry of the 404", () -> server.fileRequests(APK) == 2);
        server.putFile(APK, apk);

        awaitActivity("the installer", GdServiceTestBase::isInstaller);
        awaitReport(530, 9);
        // The third request is the service queueing the failed download again, which the server
        // now answers with the file.
        assertEquals(3, server.fileRequests(APK));
    }
}
