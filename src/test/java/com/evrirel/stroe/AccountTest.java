package com.evrirel.stroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.aitak.model.UserInfo;
import com.asappstore.store.R;
import com.evrirel.stroe.ui.GiveAwayAccountActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import account.AccountPool;
import server.StoreLauncher;
import util.ServerConfig;

/** The give-away account screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private GiveAwayAccountActivity screen;

    @Before
    public void setUp() throws Exception {
        StoreLauncher.startServer();
        AccountPool.usedDirect.clear();
        AccountPool.usedLookup.clear();
        AccountPool.useCurrent = false;
    }

    private void open() {
        screen = Robolectric.buildActivity(GiveAwayAccountActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void waitForText(int id, String expected) throws InterruptedException {
        StoreLauncher.waitFor(() -> text(id).equals(expected));
    }

    @Test
    public void showsTheDevicesAccountFromTheServer() throws Exception {
        open();
        waitForText(R.id.txt_account, "Account: tv-guest-0417");
        assertEquals("Password: k7Qm2x", text(R.id.txt_passwd));
        assertEquals("Status: Active", text(R.id.txt_status));
        assertEquals("Free streaming account, valid for 30 days.", text(R.id.txt_info));
        assertEquals("tv-guest-0417", app.getUserInfo().getUsername());
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void descriptionIsInPortugueseOnPortugueseDevices() throws Exception {
        open();
        waitForText(R.id.txt_info, "Conta de streaming gratuita, válida por 30 dias.");
    }

    @Test
    public void hostThatDoesNotAnswerIsLookedUp() throws Exception {
        AccountPool.candidates = new String[]{"localhost:1"};
        open();
        waitForText(R.id.txt_account, "Account: tv-guest-0417");
        assertTrue(AccountPool.usedLookup.contains("localhost:1"));
    }

    @Test
    public void errorsWhenNoHostAnswersAndWhenTheServerRefuses() throws Exception {
        AccountPool.candidates = new String[]{"localhost:1"};
        ServerConfig.Lookup.URL = "http://localhost:1/resolve?name=";
        open();
        waitForText(R.id.txt_info, "No account server answered (101)");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        StoreLauncher.startServer();
        AccountPool.usedDirect.clear();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setMacAddress("02:00:00:00:00:99");
        shadowOf(wifi).setConnectionInfo(info);
        open();
        waitForText(R.id.txt_info, "The account server refused the request (102)");
    }

    @Test
    public void offlineShowsNetworkError() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open();
        assertEquals(app.getString(R.string.network_error), text(R.id.txt_info));
    }

    @Test
    public void recentAccountIsShownWithoutRequestAndUnboundOneCannotBeUnbound() {
        UserInfo cached = new Gson().fromJson("{username:'kept',password:'p',status:2,binding:0}", UserInfo.class);
        cached.setLastTime(System.currentTimeMillis());
        app.saveUserInfo(cached);
        open();
        assertEquals("Account: kept", text(R.id.txt_account));
        assertEquals("Status: Expired", text(R.id.txt_status));
        assertTrue(AccountPool.usedDirect.isEmpty());
        screen.findViewById(R.id.btn_unbinding).performClick();
        assertEquals(app.getString(R.string.account_unbind), ShadowToast.getTextOfLatestToast());
    }
}
