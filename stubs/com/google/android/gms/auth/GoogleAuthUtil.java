// Stand-in for Play services' GoogleAuthUtil: OAuth2 access tokens for the device's Google accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

import standin.google.Accounts;
import standin.google.ConsentActivity;

public class GoogleAuthUtil
{
    /**
     * Runs on any thread here, while Play services' getToken throws IllegalStateException on the
     * main thread.
     */
    public static String getToken(Context context, Account account, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        if (account == null || !Accounts.onDevice(context, account.name)) {
            throw new GoogleAuthException("BadUsername");
        }
        if (!Accounts.granted(account.name, scope)) {
            throw new UserRecoverableAuthException("NeedPermission", ConsentActivity.intent(context, account.name, scope));
        }
        return Accounts.token(account.name, scope);
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException
    {
        return getToken(context, new Account(accountName, Accounts.TYPE), scope);
    }

    public static void clearToken(Context context, String token)
    {
        Accounts.clearToken(token);
    }
}
