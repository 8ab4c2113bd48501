// Stand-in for the Google account state that Play services keeps on a device: the signed-in account,
// the scopes each account granted, and the access tokens issued.
package standin.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Accounts
{
    public static final String TYPE = "com.google";
    /** The one scope that needs the user's consent before a token is issued. */
    public static final String FULL_DRIVE = "oauth2:https://www.googleapis.com/auth/drive";
    private static String signedIn;
    private static final Set<String> grants = new HashSet<>();
    private static final Map<String, String> tokens = new HashMap<>(); // token -> "account scope"

    public static boolean onDevice(Context context, String name)
    {
        for (Account a : AccountManager.get(context).getAccountsByType(TYPE)) {
            if (a.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized String signedIn()
    {
        return signedIn;
    }

    public static synchronized void signIn(String account)
    {
        signedIn = account;
    }

    public static synchronized void signOut()
    {
        signedIn = null;
    }

    /** Signs out and drops the account's grants and tokens. */
    public static synchronized void revoke(String account)
    {
        signedIn = null;
        grants.removeIf(g -> g.startsWith(account + " "));
        tokens.values().removeIf(v -> v.startsWith(account + " "));
    }

    public static synchronized boolean granted(String account, String scope)
    {
        return !FULL_DRIVE.equals(scope) || grants.contains(account + " " + scope);
    }

    public static synchronized void grant(String account, String scope)
    {
        grants.add(account + " " + scope);
    }

    /** The cached token of this account and scope, or a new one. */
    public static synchronized String token(String account, String scope)
    {
        String key = account + " " + scope;
        for (Map.Entry<String, String> e : tokens.entrySet()) {
            if (e.getValue().equals(key)) {
                return e.getKey();
            }
        }
        String token = "ya29." + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, key);
        return token;
    }

    /** For a token server: {account, scope} of a live token, or null. */
    public static synchronized String[] tokenInfo(String token)
    {
        String v = tokens.get(token);
        return v == null ? null : v.split(" ", 2);
    }

    public static synchronized void clearToken(String token)
    {
        tokens.remove(token);
    }
}
