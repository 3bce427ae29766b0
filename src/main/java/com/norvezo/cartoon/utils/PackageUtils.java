/*
 * Package helpers: a lookup that tells whether the input method's package is installed, and the
 * building and starting of a view intent that hands an apk file path to the system installer.
 */
package com.norvezo.cartoon.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PackageUtils {
    private static final String INPUT_PACKAGE_NAME = "com.tencent.qqpinyin";

    /** Whether the input method whose skins this app applies is installed. */
    public static boolean isInstallInput(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so the exception,
            // not a return value, is the not-installed signal.
            context.getPackageManager().getPackageInfo(INPUT_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent getInstallApkIntent(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void installApk(Context context, String path) {
        context.startActivity(getInstallApkIntent(path));
    }
}
