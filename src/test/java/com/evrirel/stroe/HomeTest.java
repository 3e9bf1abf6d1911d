package com.evrirel.stroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.asappstore.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.service.BootBroadcastReceiver;
import com.evrirel.stroe.ui.HomeActivity;
import com.evrirel.stroe.ui.NoteTipsActivity;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import server.StoreLauncher;
import util.AppUtil;
import util.DbManager;
import util.DownloadManager2;
import util.ServerConfig;

/** The home screen: browse, download, download finished, install, uninstall, open, help, exit,
 * package added and removed, home key. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private static final String NOTES = "com.tvapps.notes";
    private static final String PLAYER = "com.tvapps.player";
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final DbManager db = DbManager.getInstance();
    private String address;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        address = StoreLauncher.startServer();
        for (DownloadInfo info : DownloadManager2.getInstance().getDownloadInfos()) {
            DownloadManager2.getInstance().remove(info.getDownloadid());
        }
        seed(NOTES, "Notes", 10, 0, false);
        seed("com.tvapps.weather", "Weather", 30, 1, true);
        seed(PLAYER, "Video Player", 20, 0, true);
        seed("com.getmax.launcher", "TV Launcher", 99, 0, false);
        seed(ServerConfig.PACKAGE_NAME, "App Store", 98, 0, false);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private void seed(String pkg, String name, int sequence, int isNewVersion, boolean installed) {
        db.saveInstallState(new Gson().fromJson(String.format("{pkgname:'%s',name:'%s',sequence:%d,isNewVersion:%d,"
                + "isInstall:%d,versionname:'2.0',downurl:'http://%s/files/%s.apk'}",
                pkg, name, sequence, isNewVersion, installed ? 1 : 0, address, pkg), AppInfo.class));
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    private void select(int position) {
        GridView grid = home.findViewById(R.id.appList);
        grid.getOnItemSelectedListener().onItemSelected(grid, null, position, position);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int visibility(int id) {
        return home.findViewById(id).getVisibility();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private File apk(String pkg) throws Exception {
        File apk = new File(AppUtil.getApkPath(db.findAppInfo(pkg).getDownurl()));
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        return apk;
    }

    private DownloadManager.Request startedDownload() {
        DownloadInfo info = DownloadManager2.getInstance().getDownloadInfos().get(0);
        return shadowOf(app.getSystemService(DownloadManager.class)).getRequest(info.getDownloadid());
    }

    private void completeDownload(DownloadManager.Request request) {
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        idle();
    }

    /** The install results sent to InstallResultReceiver, the last one last. */
    private List<Intent> installResults() {
        List<Intent> results = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra("installPkgName")) {
                results.add(intent);
            }
        }
        return results;
    }

    @Test
    public void gridListsCatalogueBySequenceAndDetailFollowsState() {
        GridView grid = home.findViewById(R.id.appList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            names.add(((AppInfo) grid.getItemAtPosition(i)).getName());
        }
        assertEquals(List.of("Weather", "Video Player", "Notes"), names);
        assertEquals("Weather", text(R.id.tv_appName));
        assertEquals("Version: 2.0", text(R.id.tv_appVersion));
        assertEquals("Update", text(R.id.btn_downloadApp));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_openApp));
        select(1);
        assertEquals(View.VISIBLE, visibility(R.id.btn_openApp));
        assertEquals(View.VISIBLE, visibility(R.id.btn_uninstallApp));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_downloadApp));
        select(2);
        assertEquals("Download", text(R.id.btn_downloadApp));
        assertEquals(View.VISIBLE, visibility(R.id.btn_downloadApp));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_uninstallApp));
    }

    @Test
    public void openStartsTheAppsLaunchIntent() {
        ComponentName main = new ComponentName(PLAYER, PLAYER + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        select(1);
        click(R.id.btn_openApp);
        assertEquals(main, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void helpOpensTheTips() {
        click(R.id.btn_help);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(NoteTipsActivity.class.getName(), intent.getComponent().getClassName());
        NoteTipsActivity tips = Robolectric.buildActivity(NoteTipsActivity.class, intent).setup().get();
        TextView text = (TextView) ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.tips), text.getText().toString());
    }

    @Test
    public void downloadShowsProgressAndCancelStopsIt() {
        select(2);
        click(R.id.btn_downloadApp);
        DownloadManager.Request request = startedDownload();
        assertEquals(Uri.parse(db.findAppInfo(NOTES).getDownurl()), shadowOf(request).getUri());
        assertEquals("Downloading…", text(R.id.tv_appState));
        assertEquals(View.VISIBLE, visibility(R.id.downloadView));
        shadowOf(request).setTotalSize(4 << 20);
        shadowOf(request).setBytesSoFar(1 << 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(25, ((ProgressBar) home.findViewById(R.id.download_progress)).getProgress());
        assertEquals("1.0M/4.0M", text(R.id.tv_downloadPercent));
        click(R.id.btn_cancelDownload);
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        assertTrue(DownloadManager2.getInstance().getDownloadInfos().isEmpty());
        assertEquals("Download", text(R.id.btn_downloadApp));
    }

    @Test
    public void finishedDownloadShowsDownloadedAndInstalls() throws Exception {
        select(2);
        click(R.id.btn_downloadApp);
        File apk = apk(NOTES);
        completeDownload(startedDownload());
        assertEquals("Downloaded", text(R.id.tv_appState));
        assertEquals(apk.getPath(), installResults().get(0).getStringExtra("installPath"));
    }

    @Test
    public void exitAsksAndKeepDownloadingInstallsFinishedDownloadsSilently() throws Exception {
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_exit), shadowOf(dialog).getMessage().toString());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.dismiss();

        select(2);
        click(R.id.btn_downloadApp);
        home.onBackPressed();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.confirm_exit_down), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(home.isFinishing());

        File apk = apk(NOTES);
        completeDownload(startedDownload());
        assertEquals("Downloading…", text(R.id.tv_appState));
        assertEquals(apk.getPath(), installResults().get(0).getStringExtra("installPath"));
    }

    @Test
    public void installResultsUpdateDbToastAndState() throws Exception {
        select(2);
        File apk = apk(NOTES);
        AppStatus status = new AppStatus(NOTES, 2);
        status.setName("Notes");
        status.setFilePath(apk.getPath());
        app.postAppStatus(status);
        idle();
        // Robolectric's installer answers without a status: a failure
        assertEquals("Notes install failed", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());
        assertEquals(View.VISIBLE, visibility(R.id.btn_downloadApp));

        StoreLauncher.installerAnswers(PackageInstaller.STATUS_SUCCESS);
        assertEquals(1, db.findAppInfo(NOTES).getIsInstall());
        assertEquals("Installed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.btn_openApp));

        // a conflict uninstalls the installed package, then installs the APK again
        apk(NOTES);
        StoreLauncher.installerAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT);
        int installs = installResults().size();
        StoreLauncher.uninstallerAnswers(NOTES, PackageInstaller.STATUS_SUCCESS);
        assertEquals(installs + 1, installResults().size());
        // the same without a record, and when the uninstaller fails but the package is gone
        apk(NOTES);
        db.deleteAppInfo(NOTES);
        StoreLauncher.uninstallerAnswers(NOTES, PackageInstaller.STATUS_SUCCESS);
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        StoreLauncher.uninstallerAnswers(NOTES, PackageInstaller.STATUS_FAILURE);
        assertEquals(installs + 3, installResults().size());
    }

    @Test
    public void uninstallFailureToastsAndSuccessShowsNotInstalled() throws Exception {
        select(1);
        click(R.id.btn_uninstallApp);
        StoreLauncher.uninstallerAnswers(PLAYER, PackageInstaller.STATUS_FAILURE);
        assertEquals("Video Player uninstall failed", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, visibility(R.id.btn_uninstallApp));

        shadowOf(app.getPackageManager()).deletePackage(PLAYER);
        StoreLauncher.uninstallerAnswers(PLAYER, PackageInstaller.STATUS_SUCCESS);
        assertEquals(0, db.findAppInfo(PLAYER).getIsInstall());
        assertEquals(View.VISIBLE, visibility(R.id.btn_downloadApp));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_uninstallApp));
    }

    @Test
    public void packageAddedAndRemovedChangeTheState() {
        select(2);
        // Robolectric drops the data scheme of manifest filters, so the package broadcasts are sent to the receiver
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + NOTES))
                .setClass(app, BootBroadcastReceiver.class));
        idle();
        assertEquals(View.VISIBLE, visibility(R.id.btn_openApp));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES))
                .setClass(app, BootBroadcastReceiver.class));
        idle();
        assertEquals(View.INVISIBLE, visibility(R.id.btn_openApp));
        assertNotEquals(View.INVISIBLE, visibility(R.id.btn_downloadApp));
    }

    @Test
    public void homeKeyEndsTheProcessRecentAppsDoesNot() {
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
