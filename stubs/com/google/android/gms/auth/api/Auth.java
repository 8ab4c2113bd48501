// Stand-in for Play services' Auth: Google sign-in against the device's "com.google" accounts (standin.google.Accounts).
package com.google.android.gms.auth.api;

import android.accounts.Account;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import standin.google.Accounts;
import standin.google.SignInActivity;

public class Auth
{
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi()
    {
        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client)
        {
            // Succeeds for the account the options name, if it is on the device, else for the signed-in one.
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            String name = options != null && options.getAccount() != null ? options.getAccount().name : Accounts.signedIn();
            OptionalPendingResult<GoogleSignInResult> res = new OptionalPendingResult<>(s -> new GoogleSignInResult(null, s));
            if (name != null && Accounts.onDevice(client.getContext(), name)) {
                Accounts.signIn(name);
                res.setResult(new GoogleSignInResult(new GoogleSignInAccount(new Account(name, Accounts.TYPE)),
                        new Status(GoogleSignInStatusCodes.SUCCESS)));
            }
            else {
                res.setResult(new GoogleSignInResult(null, new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
            }
            // The result is always set before return, so it is already done; Play services may
            // hand back one still pending.
            return res;
        }

        @Override
        public Intent getSignInIntent(GoogleApiClient client)
        {
            // Opens a local activity in the app's own process, not Play services' sign-in screen.
            return new Intent(client.getContext(), SignInActivity.class);
        }

        @Override
        public PendingResult<Status> revokeAccess(GoogleApiClient client)
        {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            String name = Accounts.signedIn();
            if (name == null && options != null && options.getAccount() != null) {
                name = options.getAccount().name;
            }
            Accounts.revoke(name);
            return done(new Status(GoogleSignInStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client)
        {
            Accounts.signOut();
            return done(new Status(GoogleSignInStatusCodes.SUCCESS));
        }

        private PendingResult<Status> done(Status status)
        {
            PendingResult<Status> res = new PendingResult<>(s -> s);
            res.setResult(status);
            return res;
        }
    };
}
