// Stand-in for Play services' GoogleSignInApi (implemented in Auth).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi
{
    OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> revokeAccess(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);
}
