// Stand-in for Play services' GoogleSignInOptions: which account sign-in should use, if one is named.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);
    private final String accountName;

    private GoogleSignInOptions(String accountName)
    {
        this.accountName = accountName;
    }

    public Account getAccount()
    {
        return accountName == null ? null : new Account(accountName, "com.google");
    }

    public static final class Builder
    {
        private String accountName;

        public Builder(GoogleSignInOptions options)
        {
            accountName = options.accountName;
        }

        // Profile, id and email are what a signed-in account always carries here.
        public Builder requestEmail()
        {
            return this;
        }

        public Builder requestId()
        {
            return this;
        }

        public Builder requestProfile()
        {
            return this;
        }

        public Builder setAccountName(String name)
        {
            accountName = name;
            return this;
        }

        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions(accountName);
        }
    }
}
