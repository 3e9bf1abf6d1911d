/*
 * Opens an installed app by package name and does nothing when the package has no launch intent.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class AppLauncher {

    /** Starts the package's launch intent, the TV one first. */
    public static void launch(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLeanbackLaunchIntentForPackage(pkgName);
        if (intent == null) {
            intent = pm.getLaunchIntentForPackage(pkgName);
        }
        if (intent != null) {
            // NEW_TASK is needed because context may be the application and not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
