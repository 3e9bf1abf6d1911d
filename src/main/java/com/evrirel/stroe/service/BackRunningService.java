/*
 * Runs in the background, waits for a network connection, then fetches the app catalog on a timer
 * and reconciles it with the local database and the installed packages. It also checks device
 * authorization until that succeeds. A Handler drives the work: message 1006 polls connectivity
 * every 10 seconds, and once connected it queues 1001 for the catalog fetch, which reschedules
 * itself hourly, and 1003 for the authorization check. Each request tries the hosts in order; a
 * failure set records the hosts that failed, and its size picks the next host to try. A fetched
 * catalog replaces appInfos and is merged by syncAppInfos, which can also start a self-update.
 */
package com.evrirel.stroe.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evrirel.stroe.model.AppInfo;
import com.evrirel.stroe.model.Category;
import com.evrirel.stroe.model.SysApp;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppConfig;
import util.AppInstaller;
import util.AppLogger;
import util.AppUtil;
import util.DbManager;
import util.NetworkUtil;
import util.PrefUtil;
import util.RequestParams;
import util.ServerUrls;

import http.HttpClient;

import cache.CacheMode;

import callback.StringCallback;

import response.HttpResponse;

public class BackRunningService extends Service {
    private AppLogger logger = AppLogger.getInstance();
    private String logTag = "Store.BackService";
    private Context context;
    /**
     * Set by onDestroy, after which handleMessage drops every message; init sets it back to false.
     */
    private boolean destroyed = false;
    /**
     * Domains from ServerUrls.domains that failed in the current catalog round; the set's size is
     * the index of the next domain to try, and it is cleared on success or after every domain has
     * failed.
     */
    private Set<String> domainFailures = new HashSet<>();
    /**
     * Same role as domainFailures, but for ServerUrls.authHosts during the authorization check.
     */
    private Set<String> authFailures = new HashSet<>();
    /**
     * Latest catalog from the server; assigned only in requestAppVersion's success path and read
     * only by syncAppInfos.
     */
    private List<AppInfo> appInfos;
    /**
     * Created with the looper of the thread that builds the service, so every scheduled message
     * runs on that thread; handleMessage is also synchronized on the handler.
     */
    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.debug(logTag + " handler msg.what=" + msg.what);
            if (destroyed)
                return;

            switch (msg.what) {
                // check network
                case 1006:
                    checkNetwork();
                    break;
                // request app version infos, repeated every hour
                case 1001:
                    // Removing any pending 1001 before posting it again keeps a single hourly
                    // timer when 1001 arrives from both checkNetwork and the previous timer.
                    handler.removeMessages(1001);
                    handler.sendEmptyMessageDelayed(1001, 3600000L);
                    requestAppVersion();
                    handler.removeMessages(1007);
                    handler.sendEmptyMessageDelayed(1007, 10 * 1000);
                    break;
                // check device authorization
                case 1003:
                    // When AppConfig.authEnabled is false, 1003 does nothing.
                    if (AppConfig.authEnabled)
                        checkDeviceAuth();
                    break;
            }
            logger.debug(logTag + " handler end....");
        }
    };

    /**
     * Merges the catalog into the database. Each entry takes appid and isInstall from the stored
     * row with the same package name and is written back. Its install and new-version flags are
     * then recomputed from the packages on the device. Stored rows that no entry matched are
     * deleted, the categories are rebuilt from the catalog, and if the catalog lists this store
     * with a higher version code than its own, the installer is started for it.
     */
    private void syncAppInfos() {

        AppInfo storeApp = null;
        // Maps category id to name across all entries; when ids repeat, the name from the last
        // entry wins.
        Map<Integer, String> categoryMap = new HashMap<>();
        List<SysApp> sysApps = AppUtil.getSysApps(context);
        List<AppInfo> dbAppInfos = DbManager.getInstance().getAllAppInfos();

        for (AppInfo appInfo : appInfos) {
            logger.debug("appInfo.pkgName=" + appInfo.getPkgname());
            if (AppConfig.getStorePkgName().equals(appInfo.getPkgname())) {
                logger.debug("get store info.....");
                storeApp = appInfo;
            }
            categoryMap.put(appInfo.getCategoryid(), appInfo.getCategory());
            int dbSize = dbAppInfos.size();
            for (int i = 0; i < dbSize; i++) {
                AppInfo dbAppInfo = dbAppInfos.get(i);
                if (appInfo.getPkgname().equals(dbAppInfo.getPkgname())) {
                    appInfo.setAppid(dbAppInfo.getAppid());
                    appInfo.setIsInstall(dbAppInfo.getIsInstall());
                    DbManager.getInstance().getDao().update(appInfo);
                    // The matched row is removed, so whatever is left in dbAppInfos after the loop
                    // is a package that is no longer in the catalog. The break is needed because
                    // the list has just shrunk.
                    dbAppInfos.remove(dbAppInfo);
                    break;
                }
            }

            boolean installed = false;
            for (SysApp sysApp : sysApps) {
                if (appInfo.getPkgname().equals(sysApp.getPkgName())) {
                    // Example: a catalog versioncode of 12 against an installed 10 sets
                    // isNewVersion to 1. An equal or lower code leaves the flag as the server sent
                    // it.
                    if (appInfo.getVersioncode() > sysApp.getVersionCode()) {
                        appInfo.setIsNewVersion(1);
                    }
                    appInfo.setIsInstall(1);
                    DbManager.getInstance().saveInstallState(appInfo);
                    installed = true;
                    break;
                }
            }

            // The package is not on the device, so both flags are cleared.
            if (!installed) {
                appInfo.setIsNewVersion(0);
                appInfo.setIsInstall(0);
                DbManager.getInstance().saveInstallState(appInfo);
            }
        }
        syncCategories(categoryMap);

        if (dbAppInfos.size() > 0) {
            for (AppInfo appInfo : dbAppInfos) {
                DbManager.getInstance().deleteAppInfo(appInfo.getPkgname());
            }
        }

        // Example: own version "5" and a catalog version of 6 start the install. A version string
        // that is not numeric makes Integer.parseInt throw.
        if (storeApp != null && Integer.parseInt(AppConfig.getVersionCode()) <  storeApp.getVersioncode()) {
            AppInstaller.getInstance().install(storeApp);
        }
    }

    /**
     * Deletes stored categories whose id is missing from categoryMap, then saves a new Category
     * for each id not yet stored. Categories that already exist keep their stored name.
     */
    private void syncCategories(Map<Integer, String> categoryMap) {
        List<Category> dbCategories = DbManager.getInstance().getAllCategories();
        int dbSize = dbCategories.size();
        for (int i = 0; i < dbSize; i++) {
            Category category = dbCategories.get(i);
            if (categoryMap.get(category.getId()) == null) {
                DbManager.getInstance().deleteCategory(category.getName());
            }
        }
        for (Integer id : categoryMap.keySet()) {
            boolean contains = false;
            for (Category dbCategory : dbCategories) {
                if (id == dbCategory.getId()) {
                    contains = true;
                    break;
                }
            }

            if (!contains) {
                Category category = new Category();
                category.setId(id);
                category.setName(categoryMap.get(id));
                DbManager.getInstance().getDao().save(category);
            }
        }
    }

    /**
     * Asks one authorization host, chosen by how many hosts have already failed, whether this
     * device is authorized. A response with code 1 sets the persistent "is_device_auth"
     * preference, and after that the method returns at once. A network error or an unparseable
     * body moves to the next host, and when every host has failed the set is cleared so that the
     * next call starts from the first host.
     */
    private void checkDeviceAuth() {
        boolean isAuth = PrefUtil.getBoolean(context, "is_device_auth", false);
        logger.debug("isDeviceAuth =" + isAuth);
        if (isAuth)
            return;

        String params = RequestParams.getInstance().build(new HashMap<String, String>());
        int index = authFailures.size();
        String[] authHosts = ServerUrls.authHosts;
        // Sends nothing when the failure count already reaches the host count, for example two
        // failures with two hosts.
        if (index >= authHosts.length)
            return;

        String encryptedParams = null;
        try {
            // The request parameters are encrypted with CryptUtil and URL-encoded before they go
            // into the URL template. Java always supports UTF-8, so this catch is not reached in
            // practice.
            encryptedParams = URLEncoder.encode(new CryptUtil().ifc_encrypt(params), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String authUrl = String.format(Locale.US, ServerUrls.Templates.authUrl, authHosts[index],
                encryptedParams);
        logger.debug("checkDeviceAuth- --> url=" + authUrl);

        HttpClient.get(authUrl)
                .tag(this)
                .retryCount(1)
                .execute(new StringCallback() {
                    @Override
                    public void onError(HttpResponse<String> response) {
                        super.onError(response);

                        // Because the set's size equals the index of the host just tried,
                        // authHosts[size] is that host. Adding it moves the next call on to the
                        // following host.
                        authFailures.add(authHosts[authFailures.size()]);
                        if (authFailures.size() < authHosts.length) {
                            checkDeviceAuth();
                        } else {
                            authFailures.clear();
                            logger.debug("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getStatusMessage().toString());
                        }
                    }

                    @Override
                    public void onSuccess(HttpResponse<String> response) {
                        logger.debug("checkDeviceAuth response:" + response);
                        try {
                            JSONObject responseJson = new JSONObject(response.getBody());
                            int errorCode = responseJson.getInt("code");
                            // Any other code still counts as a completed round: the failures are
                            // reset, but the flag stays unset, so a later check asks again.
                            if (errorCode == 1) {
                                PrefUtil.putBoolean(context, "is_device_auth", true);
                            }
                            authFailures.clear();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A malformed body counts as a failure of this host, the same as
                            // onError.
                            authFailures.add(authHosts[authFailures.size()]);
                            if (authFailures.size() < authHosts.length) {
                                checkDeviceAuth();
                            } else {
                                authFailures.clear();
                                logger.debug("checkDeviceAuth errorNo=" + response.getError().getCode() + ", strMsg=" + response.getStatusMessage().toString());
                            }
                        }
                    }
                });
    }

    /**
     * When connected, schedules the first catalog fetch in 10 seconds and an immediate
     * authorization check; otherwise polls again in 10 seconds. Pending 1006 messages are removed
     * first, so at most one poll is queued even when init runs from several lifecycle callbacks.
     */
    private void checkNetwork() {
        handler.removeMessages(1006);

        if (NetworkUtil.isConnected(context)) {
            handler.removeMessages(1001);
            handler.sendEmptyMessageDelayed(1001, 10000L);
            handler.sendEmptyMessage(1003);
        } else {
            handler.sendEmptyMessageDelayed(1006, 10000L);
        }
    }

    /**
     * Sends the device identity as a JSON body to the current catalog domain: package names, its
     * own version code, the MAC address without colons, and a signature. It then decrypts the
     * "content" of the reply and parses it as a list of AppInfo. Failed domains are handled the
     * same way as in checkDeviceAuth.
     */
    private void requestAppVersion() {
        int index = domainFailures.size();
        logger.debug(logTag + "updataDomain size =" + index);
        String[] domains = ServerUrls.domains;
        if (index >= domains.length)
            return;

        String versionUrl = String.format(Locale.US, ServerUrls.Templates.versionUrl, domains[index]);


        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("pkg", "com.asappstore.store");
            json.put("launcher", "com.getmax.launcher");
            json.put("versioncode", AppConfig.getVersionCode());
            // Example: "aa:bb:cc:dd:ee:ff" is sent as "aabbccddeeff".
            json.put("mac",
                    AppConfig.getMacAddress().replaceAll(":", ""));
            json.put("sign", AppConfig.getSign());

            logger.debug(logTag + " getAppVersion json =" + json.toString());
            logger.debug(logTag + " getAppVersion--->url=" + versionUrl);

            HttpClient.get(versionUrl)
                    .setJsonBody(json.toString())
                    .cache(CacheMode.NO_CACHE)
                    .tag(this)
                    .retryCount(1)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(HttpResponse<String> response) {
                            super.onError(response);
                            logger.debug("strMsg=" + response.getMessage());
                            domainFailures.add(domains[domainFailures.size()]);
                            if (domainFailures.size() < domains.length) {
                                requestAppVersion();
                            } else {
                                domainFailures.clear();
                            }
                        }

                        @Override
                        public void onSuccess(HttpResponse<String> response) {
                            logger.debug("response:" + response.getBody());
                            try {
                                JSONObject responseJson = new JSONObject(response.getBody());
                                int errorCode = responseJson.getInt("code");
                                logger.debug("response errorCode=" + errorCode);
                                // Only code 0 with non-empty decrypted content and a non-empty
                                // list changes anything. Any other result leaves appInfos and the
                                // failure set as they were, and no other domain is tried.
                                if (errorCode == 0) {
                                    String content = responseJson.getString("content");
                                    content = new CryptUtil().ifc_decrypt(content);
                                    if (!TextUtils.isEmpty(content)) {
                                        logger.debug("response content=" + content);

                                        Type type = new TypeToken<List<AppInfo>>() {
                                        }.getType();
                                        List<AppInfo> appInfoList = new Gson().fromJson(content, type);

                                        if (appInfoList != null && appInfoList.size() > 0) {
                                            appInfos = appInfoList;
                                            boolean isDeviceAuth = PrefUtil.getBoolean(context,
                                                    "is_device_auth", false);
                                            // Until the device is authorized, the catalog is cut
                                            // down to the "com.android.vending" entry, so
                                            // syncAppInfos then deletes every other stored app.
                                            if (!isDeviceAuth) {
                                                Iterator<AppInfo> it = appInfos.iterator();
                                                while (it.hasNext()) {
                                                    AppInfo appInfo = it.next();
                                                    if (!appInfo.getPkgname().equals("com.android.vending")) {
                                                        it.remove();
                                                    }
                                                }
                                            }
                                            domainFailures.clear();
                                            syncAppInfos();
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unparseable body counts as a failure of this domain, the same
                                // as onError.
                                domainFailures.add(domains[domainFailures.size()]);
                                if (domainFailures.size() < domains.length) {
                                    requestAppVersion();
                                } else {
                                    domainFailures.clear();
                                }
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from every lifecycle entry point. It initializes the database only if DbManager has
     * none yet and restarts the connectivity poll, which then schedules the catalog and
     * authorization work.
     */
    private void init() {
        destroyed = false;
        context = getApplicationContext();
        if (DbManager.getInstance().getDatabase() == null)
            DbManager.getInstance().init(context);
        checkNetwork();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.info(logTag + " onBind");
        init();
        return null;
    }

    @Override
    public void onCreate() {
        logger.info(logTag + " onCreate");
        init();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.info(logTag + " onDestroy");
        destroyed = true;
        // Removing every queued message stops both the hourly timer and the connectivity poll.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        logger.info(logTag + " onRebind");
        init();
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.info(logTag + " startCommand");
        init();

        // START_STICKY asks the system to recreate the service if it is killed, and init then runs
        // again here.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info(logTag + " onUnbind");
        return super.onUnbind(intent);
    }

}
