/*
 * Static helpers that read the running store's identity through the MyApplication instance, so
 * they only work once it has been created. getSign combines these values into one hex digest.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import com.evrirel.stroe.MyApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppConfig {
    /**
     * Changeable static flag that is true unless some caller sets it to false.
     */
    public static boolean authEnabled = true;

    public static String getStorePkgName() {
        return MyApplication.getInstance().getPackageName();
    }

    public static String getVersionCode() {
        MyApplication app = MyApplication.getInstance();
        try {
            return String.valueOf(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info gives the version "0", and that value then also goes into the
            // sign.
            return "0";
        }
    }

    public static String getMacAddress() {
        WifiManager wifi = (WifiManager) MyApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();
        // A null MAC becomes the empty string, so the sign text can still be built.
        return mac == null ? "" : mac;
    }

    /** SHA-256 of package, MAC without colons and version code: the server checks the version request by it. */
    public static String getSign() {
        // Example: package p, MAC aa:bb and version 7 give the text "paabb7" before hashing.
        String text = getStorePkgName() + getMacAddress().replaceAll(":", "") + getVersionCode();
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two lowercase hex digits, so the sign is always 64 characters.
                sign.append(String.format("%02x", b));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
