/*
 * Shows a dialog over an otherwise empty activity. Confirming starts gdService once per id from
 * the "ids" extra, with ACTION_DOWNLOAD_START and isdown true, and any way of closing the dialog
 * ends the activity.
 */
package com.altavel.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by gdService when the downloads were paused on mobile data: asks whether to go on downloading.
 */
public class NetworkChangeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the dialog is built so that the click listener can capture the final array.
        final long[] ids = getIntent().getLongArrayExtra("ids");
        new AlertDialog.Builder(this)
                .setTitle("下载已暂停")
                .setMessage("您当前在非WIFI网络环境下，是否使用移动网络继续下载？")
                .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each id gets its own start intent, because the service reads a single
                        // "id" per intent.
                        for (long id : ids) {
                            Intent service = new Intent(getApplicationContext(), gdService.class);
                            service.putExtra("action", gdService.ACTION_DOWNLOAD_START);
                            service.putExtra("id", id);
                            service.putExtra("isdown", true);
                            startService(service);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs after either button or a back press closes the dialog, so the
                        // activity never outlives its dialog.
                        finish();
                    }
                })
                .show();
    }
}
