/*
 * Static helpers for installed packages and download paths. Its two shared sets are filled by
 * MyApplication when it hands work to the system installer.
 */
package util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.SysApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppUtil {
    /** APK files handed to the installer and not yet answered. */
    public static Set<String> installingPaths = new HashSet<>();
    /** Packages handed to the uninstaller and not yet answered. */
    public static Set<String> uninstallingPkgs = new HashSet<>();

    public static List<SysApp> getSysApps(Context context) {
        List<SysApp> apps = new ArrayList<>();
        // Flag 0 asks for basic package info only, and each package becomes a SysApp with its long
        // version code.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            apps.add(new SysApp(info.packageName, info.getLongVersionCode()));
        }
        return apps;
    }

    public static boolean isAppInstalled(Context context, String pkgName) {
        try {
            // Only the lookup matters: a NameNotFoundException means the package is not installed.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The file that the download of this URL is saved to. */
    public static String getApkPath(String downUrl) {
        File dir = MyApplication.getInstance().getExternalFilesDir("AIAppStore");
        // The file name is the URL's last path segment, so URLs ending in the same name share one
        // file. Example: .../v2/app.apk is saved as AIAppStore/app.apk.
        return new File(dir, Uri.parse(downUrl).getLastPathSegment()).getPath();
    }
}
