/*
 * Lists store apps from the local database in a grid and shows a detail panel for the focused one.
 * Its buttons reflect whether that app is downloading, downloaded, installed, updatable or not
 * installed. A selection change calls showAppDetail, which picks one show*State method. Download
 * progress and install results arrive as EventBus events on the main thread and change the panel
 * only when they concern selectedApp. Downloads go through DownloadTaskManager and installs or
 * uninstalls through MyApplication. Back opens an exit dialog that can keep or cancel active
 * downloads.
 */
package com.evrirel.stroe.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.asappstore.store.R;
import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.ui.adapter.AppListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.ServerConfig;
import util.DownloadTaskManager;
import util.DownloadManager2;
import util.DbManager;
import util.ImageLoader;
import util.AppLogger;
import util.PrefUtil;
import util.AppUtil;
import util.AppLauncher;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	private GridView appGrid;
	private TextView appNameText;
	private RelativeLayout downloadView;
	private ProgressBar downloadProgress;
	private ImageView appIcon;
	private TextView appStateText;
	private TextView releaseDateText;
	private TextView appVersionText;
	private TextView appSizeText;
	private TextView downloadPercentText;
	private Button openButton;
	private Button downloadButton;
	private Button uninstallButton;
	private Button cancelButton;
	private Button helpButton;
	private RelativeLayout appDetailView;
	private List<AppInfo> appList;
	private AppInfo selectedApp;

	private AppLogger logger = AppLogger.getInstance();

	/**
	 * Exits this screen but flags MyApplication to keep downloads running.
	 */
	private DialogInterface.OnClickListener positiveListener = (dialog,
																	which) -> {
        MyApplication.getInstance().setKeepDownloading(true);
        finish();
    };

	/**
	 * Removes every tracked download id from the system DownloadManager, then ends the whole
	 * process with System.exit(0), not just this activity.
	 */
	private DialogInterface.OnClickListener neutralListener = (dialog, which) -> {
        List<DownloadInfo> downloadInfos = DownloadManager2
                .getInstance().getDownloadInfos();
        for (DownloadInfo downloadInfo : downloadInfos) {
            long downLoadId = downloadInfo.getDownloadid();
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.remove(downLoadId);
        }
        MyApplication.getInstance().setKeepDownloading(false);
        System.exit(0);
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		bindViews();
		initAppList();
		// Registered after the grid and views are ready, and unregistered in onDestroy, so events
		// never reach a destroyed activity.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	private void initAppList() {
		PrefUtil.getBoolean(this, "is_device_auth", false);
		appList = new ArrayList<>();
		List<AppInfo> apps = DbManager.getInstance().getAllAppInfos();

		List<AppInfo> filterApps = new ArrayList<AppInfo>();
		// Leaves out the launcher package and this store's own package.
		for (AppInfo app : apps) {
			if (!app.getPkgname().equals("com.getmax.launcher")
					&& !app.getPkgname().equals(ServerConfig.PACKAGE_NAME)) {
				filterApps.add(app);
			}
		}
		appList.addAll(filterApps);

		// Sorts by sequence, highest first: for sequences 5 and 9, compare(5, 9) returns 4, so 9
		// is placed first.
		Collections.sort(appList, new Comparator<AppInfo>() {
			@Override
			public int compare(AppInfo first, AppInfo second) {
				return second.getSequence() - first.getSequence();
			}
		});
		AppListAdapter appListAdapter = new AppListAdapter(
				getApplicationContext(), appList);
		appGrid.setAdapter(appListAdapter);
		// A click moves focus into the detail panel. Selection, e.g. moving focus across the grid,
		// is what updates selectedApp and the panel.
		appGrid.setOnItemClickListener((parent, view, position, id) -> focusFirstButton(parent, view, position, id));
		appGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				selectedApp = appList.get(position);
				showAppDetail();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Preselects the first app so the panel is filled before any input.
		if (!appList.isEmpty()) {
			appGrid.setSelection(0);
			appGrid.requestFocus();
			selectedApp = appList.get(0);
			showAppDetail();
		}

	}

	private void bindViews() {

		appDetailView = findViewById(R.id.appDetailView);
		appIcon = findViewById(R.id.iv_appIcon);
		appNameText = findViewById(R.id.tv_appName);
		appSizeText = findViewById(R.id.tv_appSize);
		appVersionText = findViewById(R.id.tv_appVersion);
		releaseDateText = findViewById(R.id.tv_releaseDate);
		appGrid = findViewById(R.id.appList);
		appStateText = findViewById(R.id.tv_appState);
		downloadView = findViewById(R.id.downloadView);
		downloadPercentText = findViewById(R.id.tv_downloadPercent);
		downloadProgress = findViewById(R.id.download_progress);
		// A maximum of 100 matches the fraction-times-100 progress set in the download event
		// handler.
		downloadProgress.setMax(100);
		openButton = findViewById(R.id.btn_openApp);
		downloadButton = findViewById(R.id.btn_downloadApp);
		uninstallButton = findViewById(R.id.btn_uninstallApp);
		cancelButton = findViewById(R.id.btn_cancelDownload);
		helpButton = findViewById(R.id.btn_help);

		openButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		uninstallButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);

	}

	private boolean isDownloading() {
		if (selectedApp == null) {
			return false;
		}
		String pkg = selectedApp.getPkgname();
		return DownloadTaskManager.getInstance().isDownloading(pkg);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			// The download button has three roles: install when the APK file exists, cancel while
			// downloading, otherwise start a download. The order matters because a finished file
			// takes priority over a running task.
			case R.id.btn_downloadApp:
				if (selectedApp != null) {
					if (isApkDownloaded()) {
						AppStatus status = new AppStatus();
						status.setName(selectedApp.getName());
						status.setPkgName(selectedApp.getPkgname());
						status.setInstallStatus(2);
						status.setFilePath(AppUtil.getApkPath(selectedApp.getDownurl()));
						MyApplication.getInstance().installApp(status);
					} else if (isDownloading()) {
						logger.debug("isDownLoading");
						DownloadTaskManager.getInstance().cancelDownload(selectedApp.getPkgname());
					} else {
						startDownload();
					}
				}
				break;
			// Restores the label that showDownloadingState replaced with "cancel".
			case R.id.btn_cancelDownload:
				if (selectedApp != null) {
					DownloadTaskManager.getInstance().cancelDownload(selectedApp.getPkgname());
					if (selectedApp.getIsNewVersion() == 1) {
						downloadButton.setText(R.string.update);
					} else {
						downloadButton.setText(R.string.download);
					}
				}
				break;
			case R.id.btn_uninstallApp:
				if (selectedApp != null) {
					// The open button is hidden at once. The final state comes later from an
					// AppStatus event, 3 for failure or 4 for removal.
					openButton.setVisibility(View.INVISIBLE);

					AppStatus info = new AppStatus();
					info.setName(selectedApp.getName());
					info.setPkgName(selectedApp.getPkgname());
					info.setInstallStatus(2);
					info.setFilePath(AppUtil.getApkPath(selectedApp.getDownurl()));
					info.setReInstall(false);
					MyApplication.getInstance().uninstallApp(info);
				}
				break;
			case R.id.btn_help:
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), NoteTipsActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				break;
			case R.id.btn_openApp:
				if (selectedApp != null
						&& AppUtil.isAppInstalled(this,
						selectedApp.getPkgname())) {
					AppLauncher.launch(this, selectedApp.getPkgname());
				}
				break;

			default:
				break;
		}

	}

	/**
	 * Only checks that a file exists at the path derived from the download URL, not that it is
	 * complete.
	 */
	private boolean isApkDownloaded() {
		if (selectedApp == null) {
			return false;
		}
		String filePath = AppUtil.getApkPath(selectedApp.getDownurl());
		File file = new File(filePath);
		if (file.exists()) {
			return true;
		}
		return false;
	}

	private void startDownload() {

		// Makes sure the AIAppStore directory under the app's external files dir exists before a
		// download starts.
		File file = new File(getExternalFilesDir(null), "AIAppStore");
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}

		logger.debug("DownUrl=" + selectedApp.getDownurl());

		// An app with an empty download URL is silently not downloaded.
		if (!TextUtils.isEmpty(selectedApp.getDownurl())) {

			// 启动下载任务并显示下载中状态
			DownloadTaskManager.getInstance().startDownload(selectedApp);
			showDownloadingState();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@SuppressLint("SetTextI18n")
	public void onEventMainThread(final DownloadInfo info) {

		logger.debug("onEvent...downloadInfo=" + info.getDownloadStatus());

		// Download status 0 is failure, 2 is progress and 1 is complete. Progress is a fraction,
		// e.g. 0.42 sets the bar to 42.
		switch (info.getDownloadStatus()) {
			case 0:
				downloadProgress.setProgress(0);
				downloadPercentText.setText("0M/0M");

				MyApplication.getInstance().showToast(
						info.getName() + " " + getString(R.string.download_fail));
				if (selectedApp != null
						&& selectedApp.getPkgname().equals(info.getPkgName())) {
					showNotInstalledState();
				}
				break;
			case 2:
				if (selectedApp != null
						&& selectedApp.getPkgname().equals(info.getPkgName())) {
					showDownloadingState();

					logger.debug("progress=" + downloadProgress);

					// 设置下载进度
					downloadProgress.setProgress((int) (info
							.getProgress() * 100));
					downloadPercentText.setText(AppDetailActivity.formatSize(info
							.getCurrentFileSize()) + "/" + AppDetailActivity.formatSize(info.getFileSize()));
				}
				break;
			case 1:
				downloadProgress.setProgress(0);
				downloadPercentText.setText("0M/0M");

				if (selectedApp != null
						&& selectedApp.getPkgname().equals(info.getPkgName())) {
					showDownloadedState();
				}

				// install apk
				AppStatus installApp = new AppStatus();
				installApp.setName(info.getName());
				installApp.setPkgName(info.getPkgName());
				installApp.setInstallStatus(2);
				installApp.setFilePath(info.getFilePath());
				MyApplication.getInstance().installApp(installApp);
				break;

		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	@SuppressLint("SetTextI18n")
	public void onEventMainThread(AppStatus status) {

		logger.debug("onEvent...installInfo=" + status.getInstallStatus());

		// Install status 1 means installed and 4 means not installed. 3 is an uninstall failure,
		// so the app is shown as still installed. 0 re-checks whether the package is installed
		// before choosing a state.
		switch (status.getInstallStatus()) {

			case 1:
				if (selectedApp != null
						&& selectedApp.getPkgname().equals(status.getPkgName())) {
					showInstalledState();
				}
				break;
			case 0:

				if (selectedApp != null
						&& selectedApp.getPkgname().equals(status.getPkgName())) {

					if (!AppUtil.isAppInstalled(MyApplication.getInstance(), status.getPkgName())) {
						showNotInstalledState();
					} else {
						showInstalledState();
					}
				}
				break;
			case 3:
				MyApplication.getInstance().showToast(
						status.getName() + " " + getString(R.string.uninstall_fail));
				if (selectedApp != null
						&& selectedApp.getPkgname().equals(status.getPkgName())) {
					showInstalledState();
				}
				break;

			case 4:
				if (selectedApp != null
						&& selectedApp.getPkgname().equals(status.getPkgName())) {
					showNotInstalledState();
				}
				break;
		}

	}

	/**
	 * Chooses the state in priority order: downloading, then APK on disk, then installed, which
	 * shows update when isNewVersion is 1, then not installed. An APK file on disk therefore shows
	 * Install even for an installed app.
	 */
	@SuppressLint("SetTextI18n")
	private void showAppDetail() {
		if (selectedApp != null) {
			ImageLoader.getInstance().display(appIcon, selectedApp.getIconurl(), 50);

			appNameText.setText(selectedApp.getName());
			if (TextUtils.isEmpty(selectedApp.getLastTime())) {
				releaseDateText.setText(getString(R.string.update_time));
			} else {
				releaseDateText.setText(getString(R.string.update_time)
						+ selectedApp.getLastTime());
			}
			appVersionText.setText(getString(R.string.soft_version)
					+ selectedApp.getVersionname());
			appSizeText
					.setText(getString(R.string.soft_size));

			if (isDownloading()) {
				showDownloadingState();
			} else if (isApkDownloaded()) {
				showDownloadedState();
			} else {
				boolean isInstall = AppUtil.isAppInstalled(this,
						selectedApp.getPkgname());
				logger.debug("app:" + selectedApp.getName() + "install="
						+ isInstall);
				if (isInstall) {
					if (selectedApp.getIsNewVersion() == 1) {
						showUpdateState();
					} else {
						showInstalledState();
					}
				} else {
					showNotInstalledState();
				}
			}
		}
	}

	/**
	 * Focuses the first direct Button child of the panel that is visible, in child order. Buttons
	 * nested inside other layouts are not found.
	 */
	private void focusFirstButton(AdapterView<?> parent, View view, int position,
								  long id) {
		logger.debug("appDetailView childSize=" + appDetailView.getChildCount());

		if (appDetailView.getChildCount() <= 0) {
			return;
		}

		for (int i = 0; i < appDetailView.getChildCount(); i++) {
			if (appDetailView.getChildAt(i) == null) {
				continue;
			}
			if (appDetailView.getChildAt(i) instanceof Button && appDetailView.getChildAt(i).getVisibility() == View.VISIBLE) {
				logger.debug("child requestFocus");
				appDetailView.getChildAt(i).requestFocus();
				break;
			}
		}
	}

	/**
	 * The show*State methods each set the full set of visibilities, so calling any one of them
	 * fully replaces the previous state.
	 */
	private void showDownloadedState() {
		appStateText.setVisibility(View.VISIBLE);
		appStateText.setText(getString(R.string.download_success));
		downloadButton.setText(R.string.install);
		openButton.setVisibility(View.INVISIBLE);
		uninstallButton.setVisibility(View.INVISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		downloadView.setVisibility(View.INVISIBLE);
	}

	private void showInstalledState() {
		appStateText.setVisibility(View.INVISIBLE);
		downloadView.setVisibility(View.INVISIBLE);
		openButton.setVisibility(View.VISIBLE);
		uninstallButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.INVISIBLE);
	}

	private void showNotInstalledState() {
		appStateText.setVisibility(View.INVISIBLE);

		downloadButton.setText(R.string.download);

		openButton.setVisibility(View.INVISIBLE);
		uninstallButton.setVisibility(View.INVISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		downloadView.setVisibility(View.INVISIBLE);
	}

	private void showUpdateState() {
		appStateText.setVisibility(View.INVISIBLE);
		downloadView.setVisibility(View.INVISIBLE);
		downloadButton.setText(R.string.update);
		downloadButton.setVisibility(View.VISIBLE);
		openButton.setVisibility(View.INVISIBLE);
		uninstallButton.setVisibility(View.INVISIBLE);
	}

	private void showDownloadingState() {
		appStateText.setVisibility(View.VISIBLE);
		appStateText.setText(getString(R.string.downloading));
		// This label matches the cancel branch that onClick takes while isDownloading is true.
		downloadButton.setText(R.string.cancels);
		openButton.setVisibility(View.INVISIBLE);
		uninstallButton.setVisibility(View.INVISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		downloadView.setVisibility(View.VISIBLE);
	}

	/**
	 * With tracked downloads the dialog offers three choices: keep downloading, cancel them and
	 * exit, or stay. Without downloads it offers a plain yes or no.
	 */
	private void showExitDialog() {
		int size = DownloadManager2.getInstance().getDownloadInfos().size();
		if (size > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exit)
					.setMessage(R.string.confirm_exit_down)
					.setPositiveButton(R.string.exit_download, positiveListener)
					.setNeutralButton(R.string.exit_close_download,
							neutralListener)
					.setNegativeButton(R.string.no, null).show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exit)
					.setMessage(R.string.confirm_exit)
					.setPositiveButton(R.string.yes, positiveListener)
					.setNegativeButton(R.string.no, null).show();
		}
	}

	/**
	 * Back never closes the screen directly; only the dialog's listeners finish it or end the
	 * process.
	 */
	@Override
	public void onBackPressed() {
		showExitDialog();
	}

}
