/*
 * Shared account-server state as static fields that any caller can read and change: a list of host
 * candidates and two sets of hosts. It also turns a refusal code into a localized message.
 */
package account;

import android.content.Context;

import com.asappstore.store.R;

import java.util.HashSet;
import java.util.Set;

/** The account servers: each host is tried directly, then through the DNS look-up, until one answers. */
public class AccountPool {
    public static String[] candidates = {"localhost:8680"};
    public static Set<String> usedDirect = new HashSet<>();
    public static Set<String> usedLookup = new HashSet<>();
    /** The host (or looked-up address) that the next request goes to. */
    public static String current;
    /** Whether current answered the last request. */
    public static boolean useCurrent;

    /** 101: no account server answered; any other code is the server's refusal. */
    public static String getErrorMessage(Context context, int code) {
        // Code 101 is checked first. Every other value, 0 included, is passed as the format
        // argument of the refusal string.
        if (code == 101) {
            return context.getString(R.string.error_no_server);
        }
        return context.getString(R.string.error_refused, code);
    }
}
