// Stand-in for Play services' GoogleSignInStatusCodes (SIGN_IN_REQUIRED is inherited).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GoogleSignInStatusCodes extends CommonStatusCodes
{
}
