/*
 * Builds a send intent for an image file, exposed through a FileProvider, and launches it. The
 * intent goes either to one installed package or through the system chooser, and the result comes
 * back under the caller's request code.
 */
package com.tordevik.watermark.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareUtils {

    private static Intent imageIntent(Activity activity, File file) {
        // The package name is used as the authority, so a FileProvider must be registered under
        // exactly that authority, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // Only a name ending in .png, in any case, gets image/png. Any other name, such as
        // photo.webp, is sent as image/jpeg.
        intent.setType(file.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    // Sends the image to one app when it is installed, else says that it is not
    public static void shareToPackages(Activity activity, File file, String packageName, int requestCode) {
        if (!AppUtils.isPackageInstalled(activity, packageName)) {
            Toast.makeText(activity, "App not installed", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.startActivityForResult(imageIntent(activity, file).setPackage(packageName), requestCode);
    }

    public static void shareImage(Activity activity, File file, int requestCode) {
        activity.startActivityForResult(Intent.createChooser(imageIntent(activity, file), "Share image"), requestCode);
    }
}
