/*
 * Handles the results of package installs. It reads the status together with the "installPkgName"
 * and "installPath" extras and releases the path from AppUtil.installingPaths. A conflict hands
 * the APK to MyApplication.onReinstall. Otherwise the install counts as done if the status is
 * success or the package turns out to be installed anyway. In that case it updates the stored
 * AppInfo flags, shows a toast and posts AppStatus 1; a real failure posts 0. The APK file is
 * deleted only when its path was still registered as installing.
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

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import util.AppLogger;
import util.AppUtil;
import util.DbManager;

public class InstallResultReceiver extends BroadcastReceiver {
    private AppLogger logger = AppLogger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // A missing status extra counts as STATUS_FAILURE.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            logger.log("Install status=" + status);

            String packageName = "";
            String path = "";

            if (intent.hasExtra("installPkgName")) {
                packageName = intent.getStringExtra("installPkgName");
                logger.log("Install packageName=" + packageName);
            }
            if (intent.hasExtra("installPath")) {
                path = intent.getStringExtra("installPath");
                logger.log("Install path=" + path);
            }

            // Set.remove returns true only if the path was present, so this also decides whether
            // this result may delete the file. A repeated result for the same path deletes
            // nothing. The path is released even on the conflict branch below.
            boolean pathInstalling = AppUtil.installingPaths.remove(path);

            // On a conflict the database, the events and the file are left alone, and the file
            // path goes along for the reinstall.
            if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
                AppStatus state = new AppStatus();
                state.setPkgName(packageName);
                state.setFilePath(path);
                state.setName(intent.getStringExtra("installAppName"));
                state.setReInstall(true);
                MyApplication.getInstance().onReinstall(state);
                return;
            }

            final AppInfo appInfo = DbManager.getInstance()
                    .findAppInfo(packageName);
            String msg = "";
            if (status == PackageInstaller.STATUS_SUCCESS) {
                if (appInfo != null) {
                    appInfo.setIsNewVersion(0);
                    appInfo.setIsInstall(1);
                    DbManager.getInstance().getDao().update(appInfo);
                }

                MyApplication.getInstance().showToast(
                        context.getString(R.string.install_success));

                EventBus.getDefault().post(
                        new AppStatus(packageName, 1));

                msg = intent
                        .getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.log(packageName + " install success, msg: " + msg);
            } else if (AppUtil.isAppInstalled(MyApplication.getInstance(),
                    packageName)) {

                if (appInfo != null) {
                    appInfo.setIsNewVersion(0);
                    appInfo.setIsInstall(1);
                    DbManager.getInstance().getDao().update(appInfo);
                }
                EventBus.getDefault().post(
                        new AppStatus(packageName, 1));

                msg = intent
                        .getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.log(packageName + " install success, msg: " + msg);

                MyApplication.getInstance().showToast(
                        context.getString(R.string.install_success));
            } else {
                // The failure toast needs the stored name, so it appears only when an AppInfo
                // exists; the status-0 event is posted either way.
                if (appInfo != null) {
                    MyApplication
                            .getInstance()
                            .showToast(
                                    appInfo.getName()
                                            + " "
                                            + context.getResources()
                                                    .getString(
                                                            R.string.install_fail));
                }

                EventBus.getDefault().post(
                        new AppStatus(packageName, 0));
                msg = intent
                        .getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.log(packageName + " install failed, msg: " + msg);
            }

            // The file is deleted only if the path is non-empty and it was still in
            // installingPaths when this result arrived.
            if (!TextUtils.isEmpty(path) && pathInstalling) {
                logger.log(path + " delete....");
                File file = new File(path);
                if (file.exists())
                    file.delete();
            }
        }
    }
}
