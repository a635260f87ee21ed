/*
 * Wraps three package tasks: checking whether a package is installed, and starting the system
 * screens that uninstall a package or install an APK file.
 */
package com.app.revenda.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.support.v4.content.FileProvider
import java.io.File

object AndroidUtils {

    /**
     * A package counts as installed when getPackageInfo succeeds. Only NameNotFoundException
     * counts as absent; any other exception propagates to the caller.
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun uninstallApp(context: Context, packageName: String) {
        val intent = Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
        // NEW_TASK lets a context that is not an activity, such as the application, start the
        // system screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }

    /**
     * From Android N on the APK is handed over through the app's FileProvider, before that as a
     * plain file uri.
     */
    fun installApp(context: Context, apkPath: String) {
        val file = File(apkPath)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            // The authority must name a FileProvider declared by the app, and the file must lie
            // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
            FileProvider.getUriForFile(context, "com.app.revenda.fileprovider", file)
        else
            Uri.fromFile(file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the installer open the content uri, which it could not read
        // otherwise.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
