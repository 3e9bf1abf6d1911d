package com.evrirel.stroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;
import com.evrirel.stroe.service.BackRunningService;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StoreLauncher;
import util.AppUtil;
import util.DbManager;
import util.PrefUtil;
import util.ServerUrls;

/** Catalogue sync, device authorisation, start on boot. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DbManager db = DbManager.getInstance();
    private String address;

    @Before
    public void setUp() throws Exception {
        address = StoreLauncher.startServer();
    }

    private void installOnDevice(String pkg, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void syncUpdatesAddsAndRemovesAppsAndCategories() throws Exception {
        db.saveInstallState(new Gson().fromJson("{pkgname:'com.tvapps.notes',name:'Old notes',isInstall:1}", AppInfo.class));
        db.saveInstallState(new Gson().fromJson("{pkgname:'com.gone',name:'Gone'}", AppInfo.class));
        Category stale = new Category();
        stale.setId(9);
        stale.setName("Old");
        db.save(stale);
        int notesId = db.findAppInfo("com.tvapps.notes").getAppid();
        installOnDevice("com.tvapps.weather", 1);
        installOnDevice("com.tvapps.player", 5);

        StoreLauncher.runSync();

        assertEquals(6, db.getAllAppInfos().size());
        assertNull(db.findAppInfo("com.gone"));
        AppInfo notes = db.findAppInfo("com.tvapps.notes");
        assertEquals(notesId, notes.getAppid());
        assertEquals("Notes", notes.getName());
        assertEquals(0, notes.getIsInstall());
        AppInfo weather = db.findAppInfo("com.tvapps.weather");
        assertEquals(1, weather.getIsInstall());
        assertEquals(1, weather.getIsNewVersion());
        AppInfo player = db.findAppInfo("com.tvapps.player");
        assertEquals(1, player.getIsInstall());
        assertEquals(0, player.getIsNewVersion());
        List<Integer> categoryIds = new ArrayList<>();
        for (Category category : db.getAllCategories()) {
            categoryIds.add(category.getId());
        }
        categoryIds.sort(null);
        assertEquals(List.of(1, 2, 3), categoryIds);
        // the catalogue's store is newer than this one: it is downloaded and handed to the installer
        String storeApk = AppUtil.getApkPath(db.findAppInfo("com.asappstore.store").getDownurl());
        StoreLauncher.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> storeApk.equals(intent.getStringExtra("installPath"))));
    }

    @Test
    public void unauthorisedDeviceGetsOnlyThePlayStore() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("02:00:00:00:00:99");
        shadowOf(wifi).setConnectionInfo(info);
        Robolectric.buildService(BackRunningService.class).create();
        Thread.sleep(500); // the refusal arrives
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StoreLauncher.waitFor(() -> !db.getAllAppInfos().isEmpty());
        assertFalse(PrefUtil.getBoolean(app, "is_device_auth", false));
        assertEquals(1, db.getAllAppInfos().size());
        assertEquals("com.android.vending", db.getAllAppInfos().get(0).getPkgname());
    }

    @Test
    public void failsOverToTheNextDomainAndAuthHost() throws Exception {
        ServerUrls.domains = new String[]{"localhost:1", address};
        ServerUrls.authHosts = new String[]{"localhost:1", address};
        StoreLauncher.runSync();
        assertEquals(6, db.getAllAppInfos().size());
    }

    @Test
    public void launchAndBootStartTheService() {
        assertEquals(BackRunningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackRunningService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
