/*
 * Application singleton that opens the database, registers the home-key receiver and starts the
 * background service at startup, then acts as the hub for installs and uninstalls. installApp
 * streams a downloaded APK into a PackageInstaller session and commits it with a broadcast to
 * InstallResultReceiver, and uninstallApp hands the uninstall to the system with a broadcast to
 * UnInstallResultReceiver. Both record the pending file or package in AppUtil's sets before
 * handing off. postAppStatus sends status 2 to installApp and posts every other status on
 * EventBus. The signed-in UserInfo and the keep-downloading flag are also kept here for other
 * screens.
 */
package com.evrirel.stroe;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

import com.aitak.model.UserInfo;
import com.asappstore.store.R;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.service.BackRunningService;
import com.evrirel.stroe.service.HomeWatcherReceiver;
import com.evrirel.stroe.service.InstallResultReceiver;
import com.evrirel.stroe.service.UnInstallResultReceiver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;

import util.AppLogger;
import util.AppUtil;
import util.DbManager;
import util.DownloadManager2;

public class MyApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null until the application object has been created.
     */
    private static MyApplication instance;
    private final AppLogger logger = AppLogger.getInstance();
    /** Set by "keep downloading" on exit: downloads that finish then install on their own. */
    private boolean silentInstall;
    private UserInfo userInfo;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The database is opened first so that the receiver and service started afterwards find it
        // ready.
        DbManager.getInstance().init(this);
        // ACTION_CLOSE_SYSTEM_DIALOGS is broadcast when system dialogs close, for example when
        // Home is pressed.
        registerReceiver(new HomeWatcherReceiver(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        startService(new Intent(this, BackRunningService.class));
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Writes the APK into an installer session; InstallResultReceiver gets the result. */
    public void installApp(AppStatus status) {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        try {
            // MODE_FULL_INSTALL replaces the whole package, so the session must receive a complete
            // APK.
            int sessionId = installer.createSession(
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                try (InputStream in = new FileInputStream(status.getFilePath());
                     OutputStream out = session.openWrite("base.apk", 0, -1)) {
                    in.transferTo(out);
                    // fsync forces the written bytes to storage before the stream closes, so
                    // commit sees the whole file.
                    session.fsync(out);
                }
                Intent result = new Intent(this, InstallResultReceiver.class)
                        .putExtra("installPkgName", status.getPkgName())
                        .putExtra("installPath", status.getFilePath())
                        .putExtra("installAppName", status.getName());
                // The path is recorded only after the copy has succeeded, so an IOException during
                // the copy leaves the set unchanged.
                AppUtil.installingPaths.add(status.getFilePath());
                // The session id serves as the request code, so two installs get separate
                // PendingIntents instead of FLAG_UPDATE_CURRENT overwriting one's extras with the
                // other's. FLAG_MUTABLE lets the installer add its result extras to the intent.
                session.commit(PendingIntent.getBroadcast(this, sessionId, result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
            }
        } catch (IOException e) {
            // Any IO failure while creating, writing or committing the session is reported as
            // install status 0 for this package, along with a toast.
            logger.log(status.getPkgName() + " install failed: " + e);
            showToast(status.getName() + " " + getString(R.string.install_fail));
            EventBus.getDefault().post(new AppStatus(status.getPkgName(), 0));
        }
    }

    /** Uninstalls the package; UnInstallResultReceiver gets the result and, for a reinstall, installs the path. */
    public void uninstallApp(AppStatus status) {
        Intent result = new Intent(this, UnInstallResultReceiver.class)
                .putExtra("unInstallPkgName", status.getPkgName())
                .putExtra("installPath", status.getFilePath())
                .putExtra("isReinstallApp", status.isReInstall());
        // The package hash serves as the request code, so different packages normally get separate
        // PendingIntents. The result arrives later through the broadcast.
        AppUtil.uninstallingPkgs.add(status.getPkgName());
        getPackageManager().getPackageInstaller().uninstall(status.getPkgName(),
                PendingIntent.getBroadcast(this, status.getPkgName().hashCode(), result,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
    }

    /** An install that conflicts with the installed package: uninstalled first, then installed again. */
    public void onReinstall(AppStatus status) {
        uninstallApp(status);
    }

    /** A status 2 is an install to run; any other is told to the screens. */
    public void postAppStatus(AppStatus status) {
        // Example: a status 2 from AppInstaller goes to installApp and never reaches EventBus,
        // while a status 1 or 4 is posted unchanged.
        if (status.getInstallStatus() == 2) {
            installApp(status);
        } else {
            EventBus.getDefault().post(status);
        }
    }

    public DownloadManager2 getDownloadManager() {
        return DownloadManager2.getInstance();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void saveUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The keep-downloading choice and silent install are one flag read under two names.
     */
    public void setKeepDownloading(boolean keepDownloading) {
        silentInstall = keepDownloading;
    }

    public boolean isSilentInstall() {
        return silentInstall;
    }
}
