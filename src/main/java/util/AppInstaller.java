/*
 * Downloads an app's APK on a new thread to the path AppUtil derives from its URL. On the main
 * thread it then hands an install status 2 to MyApplication.installApp. A failed download is only
 * logged, and nothing is installed.
 */
package util;

import android.os.Handler;
import android.os.Looper;

import com.evrirel.stroe.MyApplication;
import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.AppStatus;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** The store's own update: the APK downloaded in the background, then installed. */
public class AppInstaller {
    private static final AppInstaller instance = new AppInstaller();
    private final AppLogger logger = AppLogger.getInstance();

    public static AppInstaller getInstance() {
        return instance;
    }

    public void install(AppInfo app) {
        // The path is worked out on the calling thread before the worker starts, which needs the
        // application object to exist already.
        String path = AppUtil.getApkPath(app.getDownurl());
        new Thread(() -> {
            try (InputStream in = new URL(app.getDownurl()).openStream();
                 OutputStream out = new FileOutputStream(path)) {
                in.transferTo(out);
            } catch (IOException e) {
                logger.debug("store update download failed: " + e);
                return;
            }
            AppStatus status = new AppStatus(app.getPkgname(), 2);
            status.setName(app.getName());
            status.setFilePath(path);
            // installApp runs on the main thread, where its failure toast can be shown.
            new Handler(Looper.getMainLooper()).post(() -> MyApplication.getInstance().installApp(status));
        }).start();
    }
}
