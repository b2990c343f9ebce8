/*
 * Turns two kinds of broadcast into gdService starts. The ACTION_START_UP alarm becomes
 * RECOVERY_DOWNLOAD; every other intent is taken as a package install, and its package name goes
 * to the service in an "extra" bundle.
 */
package com.altavel.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands package installs (registered by gdService) and the recovery alarm that gdService.onTaskRemoved
 * sets on to gdService.
 */
public class PackageAddReceiver extends BroadcastReceiver {
    public static final String ACTION_START_UP = "altavel_action_start_up";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, gdService.class);
        if (ACTION_START_UP.equals(intent.getAction())) {
            service.putExtra("action", gdService.RECOVERY_DOWNLOAD);
        } else {
            Bundle extra = new Bundle();
            // For a package broadcast the data URI has the form package:<name>, so its
            // scheme-specific part is the bare name.
            extra.putString("pkg", intent.getData().getSchemeSpecificPart());
            service.putExtra("action", gdService.ACTION_PKG_ADD);
            service.putExtra("extra", extra);
        }
        context.startService(service);
    }
}
