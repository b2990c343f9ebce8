/*
 * Reads package names and labels from APK files on disk, checks installed packages and opens the
 * system installer. Both archive readers go through getArchiveInfo, which returns null for a file
 * that is missing or cannot be parsed.
 */
package com.altavel.adsdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class AppUtils {
    public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    public static boolean isPkgInstalled(Context context, String pkg) {
        // Flags 0 fetch only basic info; the lookup's exception is the not-installed answer.
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The package name of the APK at path; "" when the file is no APK.
     */
    public static String isValidApk(String path, Context context) {
        PackageInfo info = getArchiveInfo(path, context);
        return info == null ? "" : info.packageName;
    }

    /**
     * The label of the APK at path; "" when the file is no APK.
     */
    public static String getAppName(String path, Context context) {
        PackageInfo info = getArchiveInfo(path, context);
        if (info == null) {
            return "";
        }
        ApplicationInfo appInfo = info.applicationInfo;
        // Archive info carries no source paths, and loadLabel needs them to read the label from
        // the file's resources.
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        return appInfo.loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Sets the APK file at path, with the APK mime type, on the intent.
     */
    public static Intent getIntent(Context context, String path, Intent intent) {
        intent.setDataAndType(Uri.fromFile(new File(path)), APK_MIME_TYPE);
        return intent;
    }

    /**
     * Opens the system installer on the APK at path.
     */
    public static void installApk(Context context, String path) {
        Intent intent = getIntent(context, path, new Intent(Intent.ACTION_VIEW));
        // Needed to start an activity from a context that is not an activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static PackageInfo getArchiveInfo(String path, Context context) {
        // Blank paths and directories give null before the package manager parses anything; an
        // unparseable file gives null from getPackageArchiveInfo.
        if (!Utils.apkExists(path)) {
            return null;
        }
        return context.getPackageManager().getPackageArchiveInfo(path, 0);
    }
}
