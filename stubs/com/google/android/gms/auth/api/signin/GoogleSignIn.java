/*
 * Replaces com.google.android.gms.auth.api.signin.GoogleSignIn of Google Play services
 * (play-services-auth, not available here): a plain stand-in that remembers the one local account
 * GoogleSignInActivity signs in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {

    private static final String ACCOUNT = "account";

    private GoogleSignIn() {
    }

    /**
     * null while no account is signed in.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = store(context).getString(ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context.getApplicationContext(), options);
    }

    static void setSignedInAccount(Context context, String email) {
        store(context).edit().putString(ACCOUNT, email).apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences("google_sign_in", Context.MODE_PRIVATE);
    }
}
