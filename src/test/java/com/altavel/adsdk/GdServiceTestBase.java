/*
 * Sets up each Robolectric test with the application, the APK bytes and a fresh AdServer, and
 * offers helpers that wait for an installer activity, a notification text or a report.
 * startedActivities collects intents into started, which awaitActivity then searches.
 */
package com.altavel.adsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import adserver.AdServer;
import com.altavel.adsdk.utils.AppUtils;
import com.altavel.adsdk.utils.DatabaseUtils;
import host.Android;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * What the gdService tests share: the stand-in ad server with the advertised APK, and what Android records of the
 * service's activities and notifications.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GdServiceTestBase {
    static final String PKG = "com.example.advertised";
    static final String NAME = "Sample Game";
    static final String APK = "advertised.apk";
    Application app;
    AdServer server;
    byte[] apk;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // The APK comes from the file named by the advertised.apk system property.
        apk = Files.readAllBytes(Paths.get(System.getProperty("advertised.apk")));
        server = new AdServer();
        // Deletes a download left over from an earlier test, so that such a file cannot satisfy
        // this test.
        new File(gdService.DL_PATH, APK).delete();
    }

    @After
    public void stopServer() {
        server.close();
    }

    Intent downloadIntent(long id) {
        // Sets only the action and the id; tests add isdown themselves where they need it.
        return new Intent(app, gdService.class).putExtra("action", gdService.ACTION_DOWNLOAD_START).putExtra("id", id);
    }

    /** Sets values on the record's row, as the SDK's ad-loading part (not in this project) would. */
    void updateRow(long id, ContentValues values) {
        DatabaseUtils helper = new DatabaseUtils(app);
        helper.getWritableDatabase().update(DatabaseUtils.TABLE, values, "id = ?", new String[]{String.valueOf(id)});
        helper.close();
    }

    static boolean isInstaller(Intent intent) {
        // The same action and MIME type that AppUtils.installApk sets.
        return Intent.ACTION_VIEW.equals(intent.getAction()) && AppUtils.APK_MIME_TYPE.equals(intent.getType());
    }

    /** The activities started so far. */
    List<Intent> startedActivities() {
        // getNextStartedActivity removes each intent from Robolectric's queue, so the intents are
        // kept in started for later calls.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        return started;
    }

    Intent awaitActivity(String what, Predicate<Intent> match) {
        Android.runUntil(what, () -> startedActivities().stream().anyMatch(match));
        // Returns the first started activity that matches, even one started before this call.
        return started.stream().filter(match).findFirst().get();
    }

    Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // NotificationUtils posts every message under one id, so each message replaces the last
        // and the first entry is the current one.
        return all.isEmpty() ? null : all.get(0);
    }

    Notification awaitNotification(String text) {
        Android.runUntil("notification " + text, () -> notification() != null
                && text.equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        return notification();
    }

    boolean reported(int type, long id) {
        for (Map<String, String> report : server.reports()) {
            // Compares string forms, because each report is a map of the query parameters type and
            // id that Utils.sendRequest appends.
            if (report.get("type").equals(String.valueOf(type)) && report.get("id").equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    void awaitReport(int type, long id) {
        Android.runUntil("report " + type + " of " + id, () -> reported(type, id));
    }
}
