/*
 * Starts BackRunningService after boot or a network or Wi-Fi change, unless it is already running.
 * It also relays package and download broadcasts to the rest of the app. A package that was added
 * or removed becomes an AppStatus event on EventBus, with status 1 for added and 4 for removed. A
 * finished download has its stored status updated and is then either given to MyApplication for
 * silent install or posted as an event.
 */
package com.evrirel.stroe.service;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;

import org.greenrobot.eventbus.EventBus;

import util.DownloadManager2;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("Broadcast", "onReceive action=" + action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)
				|| action.equals("android.net.conn.CONNECTIVITY_CHANGE")
				|| action.equals("android.net.wifi.STATE_CHANGE")
				|| action.equals("android.net.wifi.WIFI_STATE_CHANGED")) {

			ActivityManager manager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			boolean isRunning = false;
			// Compares every running service's class name with BackRunningService, so a second
			// startService call is avoided.
			for (ActivityManager.RunningServiceInfo info : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if (info.service.getClassName().equals(BackRunningService.class.getName())) {
					isRunning = true;
					break;
				}
			}

			if (!isRunning) {
				Intent service = new Intent(context, BackRunningService.class);
				context.startService(service);
			}
		} else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// The package name is the scheme-specific part of the "package:" data URI; for
			// example, "package:com.example.app" gives "com.example.app".
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.i("Broadcast", "onReceive install=" + packageName);
			EventBus.getDefault().post(
					new AppStatus(packageName, 1));
		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.i("Broadcast", "onReceive uninstall=" + packageName);
			EventBus.getDefault().post(
					new AppStatus(packageName, 4));
		} else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// The default is -1 when the extra is missing. Only ids that DownloadManager2 recorded
			// produce a DownloadInfo; other downloads are ignored.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			DownloadInfo downloadInfo = DownloadManager2.getInstance().findById(id);
			if (downloadInfo != null) {
				int status = MyApplication.getInstance().getDownloadManager()
						.getDownloadStatus(id);

				// Any status other than successful or failed leaves the stored status unchanged,
				// but the record is still saved.
				if (status == DownloadManager.STATUS_SUCCESSFUL) {
					downloadInfo
							.setDownloadStatus(1);
				} else if (status == DownloadManager.STATUS_FAILED) {
					downloadInfo
							.setDownloadStatus(0);
				}

				DownloadManager2.getInstance().saveDownloadInfo(downloadInfo);

				// Only a successful download is handed to silent install, with status 2.
				// Everything else is posted to EventBus for the UI.
				if (MyApplication.getInstance().isSilentInstall()
						&& downloadInfo.getDownloadStatus() == 1) {
					AppStatus appStatus = new AppStatus();
					appStatus.setName(downloadInfo.getName());
					appStatus.setPkgName(downloadInfo.getPkgName());
					appStatus.setInstallStatus(2);
					appStatus.setFilePath(downloadInfo.getFilePath());
					MyApplication.getInstance().postAppStatus(appStatus);
				} else {
					EventBus.getDefault().post(downloadInfo);
				}
			}
		}
	}
}
