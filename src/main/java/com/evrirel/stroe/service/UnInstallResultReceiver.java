/*
 * Handles the results of uninstall requests. It first removes the package from
 * AppUtil.uninstallingPkgs. The uninstall counts as done when the status is success, or when the
 * package is gone even though the status reports failure. A finished uninstall whose intent has a
 * non-empty "installPath" and "isReinstallApp" set to true goes on to install that file through
 * MyApplication.postAppStatus with status 2. Otherwise the stored AppInfo is reset and AppStatus 4
 * is posted. If the package is still installed, a toast is shown and status 3 is posted.
 */
package com.evrirel.stroe.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.asappstore.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;

import org.greenrobot.eventbus.EventBus;

import util.AppLogger;
import util.AppUtil;
import util.DbManager;

public class UnInstallResultReceiver extends BroadcastReceiver {
    private AppLogger logger = AppLogger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra counts as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        logger.debug("UnInstall code =" + status);

        String packageName = "";
        if (intent.hasExtra("unInstallPkgName")) {
            packageName = intent.getStringExtra("unInstallPkgName");
            logger.log("UnInstall packageName=" + packageName);
        }
        // Removed before the outcome is known, so the package is no longer marked as uninstalling
        // in every branch.
        AppUtil.uninstallingPkgs.remove(packageName);

        AppInfo appInfo = DbManager.getInstance()
                .findAppInfo(packageName);
        if (PackageInstaller.STATUS_SUCCESS == status) {// 成功
            logger.debug("UnInstall Success!");
            // Without the "installPath" extra the method returns before resetting the stored row
            // or posting any event, even though the uninstall succeeded.
            if (!intent.hasExtra("installPath"))
                return;
            String installPath = intent.getStringExtra("installPath");
            if (!TextUtils.isEmpty(installPath)
                    && intent.getBooleanExtra("isReinstallApp", false)) {
                logger.debug("UnInstall Success to installPath=" + installPath);
                AppStatus state = new AppStatus();
                // Falls back to the package name when there is no stored app.
                state.setName(appInfo != null ? appInfo.getName() : packageName);
                state.setPkgName(packageName);
                state.setInstallStatus(2);
                state.setFilePath(installPath);
                MyApplication.getInstance().postAppStatus(state);
            } else {
                // Marks the stored app as not installed and not new, and sets both its download
                // and install status to -1.
                if (appInfo != null) {
                    appInfo.setIsNewVersion(0);
                    appInfo.setIsInstall(0);
                    appInfo.setDownloadStatus(-1);
                    appInfo.setInstallStatus(-1);
                    DbManager.getInstance()
                            .getDao().update(appInfo);
                }
                EventBus.getDefault().post(
                        new AppStatus(packageName, 4));
            }
        } else {// FAILURE
            // The status reports failure and the package is still present, so the uninstall really
            // failed.
            if (AppUtil.isAppInstalled(MyApplication.getInstance(), packageName)) {
                if (appInfo != null) {
                    MyApplication
                            .getInstance()
                            .showToast(
                                    appInfo.getName()
                                            + " "
                                            + context.getResources()
                                            .getString(
                                                    R.string.uninstall_fail));
                }
                // Status 3 is posted for a failed uninstall, with the name falling back to the
                // package name.
                AppStatus failed = new AppStatus(packageName, 3);
                failed.setName(appInfo != null ? appInfo.getName() : packageName);
                EventBus.getDefault().post(failed);
                String statusMessage = intent
                        .getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.debug("UnInstall FAILURE statusMessage="
                        + statusMessage);
            } else {
                // The package is gone despite the failure status, so this branch repeats the
                // success handling above, including the early return when "installPath" is
                // missing.
                logger.debug("UnInstall Success!");
                if (!intent.hasExtra("installPath"))
                    return;
                String installPath = intent.getStringExtra("installPath");
                if (!TextUtils.isEmpty(installPath)
                        && intent.getBooleanExtra("isReinstallApp",
                        false)) {
                    logger.debug("UnInstall Success to installPath="
                            + installPath);
                    AppStatus state = new AppStatus();
                    state.setName(appInfo != null ? appInfo.getName() : packageName);
                    state.setPkgName(packageName);
                    state.setInstallStatus(2);
                    state.setFilePath(installPath);
                    MyApplication.getInstance().postAppStatus(state);
                } else {
                    if (appInfo != null) {
                        appInfo.setIsNewVersion(0);
                        appInfo.setIsInstall(0);
                        appInfo.setDownloadStatus(-1);
                        appInfo.setInstallStatus(-1);
                        DbManager.getInstance()
                                .getDao().update(appInfo);
                    }
                    EventBus.getDefault().post(
                            new AppStatus(packageName, 4));
                }
            }
        }
    }
}
