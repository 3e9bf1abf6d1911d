/*
 * Drives the store inside Robolectric against the replacement server. startServer must run first
 * so that every host list and the look-up URL point at loopback. runSync then creates the service
 * the application queued and waits until the device is authorised and the catalogue holds
 * com.android.vending. waitFor polls 500 times at 20 ms, about 10 s, and idles the main looper on
 * each round because the server's replies arrive on other threads. The device's own parts, meaning
 * the download transfer, the package install and the installer results, are played by shadow
 * calls. installerAnswers replays the last broadcast that carried installPkgName. The screenshot
 * is written to target/ under the screen property's value, so home, account or install.
 */
package server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.asappstore.store.R;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.DownloadInfo;
import com.evrirel.stroe.service.BackRunningService;
import com.evrirel.stroe.ui.HomeActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import account.AccountPool;
import util.DbManager;
import util.DownloadManager2;
import util.PrefUtil;
import util.ServerConfig;
import util.ServerUrls;

/**
 * Starts the store as the device would, with Robolectric as its host and the replacement server on loopback:
 * the application, BackRunningService syncing the catalogue, then the home screen, or with -Dscreen=account
 * the give-away account screen, opened by its component as the TV launcher does. Prints the screen and saves
 * it to target/SCREEN.png; -Dscreen=install then downloads, installs, opens and uninstalls the selected app. Not part of the test run: mvn test -Dtest=StoreLauncher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StoreLauncher {
    private static ReplacementServer server;

    /** Starts the replacement server once and points every server address of the app at it. */
    public static String startServer() throws IOException {
        if (server == null) {
            server = new ReplacementServer(Path.of("stubs"), 0);
        }
        String address = server.address();
        ServerUrls.domains = new String[]{address};
        ServerUrls.authHosts = new String[]{address};
        ServerConfig.Lookup.URL = "http://" + address + "/resolve?name=";
        AccountPool.candidates = new String[]{address};
        return address;
    }

    /** Runs the main looper until the condition holds, while requests are answered on other threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /** The device's installer answers the last install that the app committed. */
    public static void installerAnswers(int status) {
        Intent result = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            result = sent.hasExtra("installPkgName") ? sent : result;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(result).putExtra(PackageInstaller.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's installer answers the last uninstall of the package. */
    public static void uninstallerAnswers(String pkg, int status) throws IntentSender.SendIntentException {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(pkg)
                .sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates the service that the application started, and lets it authorise the device and sync. */
    public static void runSync() throws InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(BackRunningService.class, started).create().startCommand(0, 1);
        waitFor(() -> PrefUtil.getBoolean(RuntimeEnvironment.getApplication(), "is_device_auth", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> DbManager.getInstance().findAppInfo("com.android.vending") != null);
    }

    private static void printHome(Activity home, String step) {
        StringBuilder line = new StringBuilder(step + ":");
        for (int id : new int[]{R.id.tv_appName, R.id.tv_appVersion, R.id.tv_appState, R.id.btn_openApp,
                R.id.btn_downloadApp, R.id.btn_uninstallApp}) {
            TextView view = home.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                line.append(view instanceof Button ? " [" + view.getText() + "]" : " " + view.getText());
            }
        }
        System.out.println(line);
    }

    /** The user's Download, Open and Uninstall on the selected app, with the device's part played here. */
    private static void installFlow(HomeActivity home) throws Exception {
        home.findViewById(R.id.btn_downloadApp).performClick();
        DownloadInfo download = DownloadManager2.getInstance().getDownloadInfos().get(0);
        DownloadManager.Request request = shadowOf(home.getSystemService(DownloadManager.class))
                .getRequest(download.getDownloadid());
        printHome(home, "download");
        try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
            Files.copy(in, Path.of(download.getFilePath()), StandardCopyOption.REPLACE_EXISTING);
        }
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getDownloadid()));
        shadowOf(Looper.getMainLooper()).idle();
        PackageInfo installed = new PackageInfo();
        installed.packageName = download.getPkgName();
        shadowOf(home.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName(installed.packageName, installed.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(main, launcher);
        installerAnswers(PackageInstaller.STATUS_SUCCESS);
        printHome(home, "installed");
        home.findViewById(R.id.btn_openApp).performClick();
        System.out.println("open: started " + shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.btn_uninstallApp).performClick();
        shadowOf(home.getPackageManager()).deletePackage(download.getPkgName());
        uninstallerAnswers(download.getPkgName(), PackageInstaller.STATUS_SUCCESS);
        printHome(home, "uninstalled");
    }

    @Test
    public void start() throws Exception {
        System.out.println("replacement server on " + startServer());
        runSync();
        String screen = System.getProperty("screen", "home");
        Activity activity;
        if (screen.equals("account")) {
            Intent intent = new Intent().setComponent(new ComponentName(
                    ServerConfig.PACKAGE_NAME, "com.evrirel.stroe.ui.GiveAwayAccountActivity"));
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
            activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
            TextView account = activity.findViewById(R.id.txt_account);
            waitFor(() -> account.getText().length() > 0);
            Thread.sleep(500);
            for (int id : new int[]{R.id.txt_account, R.id.txt_passwd, R.id.txt_status, R.id.txt_info}) {
                System.out.println(((TextView) activity.findViewById(id)).getText());
            }
        } else {
            activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
            GridView grid = activity.findViewById(R.id.appList);
            for (int i = 0; i < grid.getCount(); i++) {
                System.out.println("grid: " + ((AppInfo) grid.getItemAtPosition(i)).getName());
            }
            Thread.sleep(500);
            printHome(activity, "shown");
            if (screen.equals("install")) {
                installFlow((HomeActivity) activity);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/" + screen + ".png");
    }
}
