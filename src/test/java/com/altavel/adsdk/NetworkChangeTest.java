/*
 * Tests that switching to mobile data pauses a running download and asks the user through
 * NetworkChangeActivity. startHeldDownload keeps the fake server from finishing the file, so the
 * download is still running when the network changes. switchToMobileData waits for the pause
 * notification and the question activity, and answer opens that activity and clicks a dialog
 * button. Accepting restarts the download at once. Declining keeps it paused until a Wi-Fi
 * broadcast, and a later broadcast after the download has finished must not restart it.
 */
package com.altavel.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import host.Android;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** On mobile data the downloads pause and the user is asked; Wi-Fi restarts them, and not once finished. */
public class NetworkChangeTest extends GdServiceTestBase {
    /**
     * hold() is called before the start, so the very first request sends only half the file;
     * waiting for the "已下载 " progress text means bytes have arrived and the rest is blocked.
     */
    private gdService startHeldDownload(long id) {
        server.putFile(APK, apk);
        server.hold();
        server.addRecord(app, id, APK, NAME);
        gdService service = Android.startService(downloadIntent(id).putExtra("hidedtip", 1));
        Android.runUntil("the progress", () -> notification() != null
                && notification().extras.getCharSequence("android.text").toString().startsWith(NAME + "已下载 "));
        return service;
    }

    /** Android's default active network under Robolectric is connected mobile data. */
    private Intent switchToMobileData() {
        // The broadcast carries no extras, so the receiver can only see whatever active network
        // the connectivity manager reports.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitNotification(NAME + "您当前在非WIFI网络环境下，已暂停下载");
        // The question is recognised by its explicit component class.
        return awaitActivity("the question", intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(NetworkChangeActivity.class.getName()));
    }

    /**
     * setup() runs the activity through create, start and resume, so its dialog is showing; idling
     * afterwards lets the click's follow-up run on the main looper.
     */
    private ActivityController<NetworkChangeActivity> answer(Intent question, int button) {
        ActivityController<NetworkChangeActivity> activity =
                Robolectric.buildActivity(NetworkChangeActivity.class, question).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mobileDataPausesCancelsAndGoingOnRestarts() throws Exception {
        gdService service = startHeldDownload(3);
        Intent question = switchToMobileData();
        // The ids extra lists exactly the paused download, 3.
        assertArrayEquals(new long[]{3}, question.getLongArrayExtra("ids"));
        // Releasing lets the held half go out. The sleep gives the server thread time to write it,
        // and idling runs what the service posted. No installer may start, because the pause
        // cancelled that download.
        server.release();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("the cancelled download installed", startedActivities().stream().anyMatch(GdServiceTestBase::isInstaller));

        // Accepting finishes the activity and starts the service for id 3 with isdown true. The
        // latch is gone, so the new request gets the whole file and reaches the installer.
        assertTrue(answer(question, DialogInterface.BUTTON_POSITIVE).get().isFinishing());
        Intent restart = Android.startNextService(service);
        assertEquals(gdService.ACTION_DOWNLOAD_START, restart.getStringExtra("action"));
        assertEquals(3, restart.getLongExtra("id", -1));
        assertTrue(restart.getBooleanExtra("isdown", false));
        awaitActivity("the installer", GdServiceTestBase::isInstaller);
    }

    @Test
    public void decliningKeepsThePauseUntilWifiRestarts() {
        gdService service = startHeldDownload(4);
        Intent question = switchToMobileData();
        // Declining finishes the activity and starts no service, so the download stays paused.
        assertTrue(answer(question, DialogInterface.BUTTON_NEGATIVE).get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches the active network to connected Wi-Fi; the server is released before the
        // broadcast, so the restarted request is not held.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        server.release();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = Android.startNextService(service);
        assertEquals(4, restart.getLongExtra("id", -1));
        awaitActivity("the installer", GdServiceTestBase::isInstaller);
        // Two requests: the paused one and the restart after Wi-Fi.
        assertEquals(2, server.fileRequests(APK));

        // Clearing the recorded starts means only a start caused by the next broadcast would show;
        // with id 4 finished, none may come.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("the finished download restarted", shadowOf(app).getNextStartedService());
    }
}
