/*
 * Replaces com.google.android.gms.auth.api.signin.GoogleSignInAccount of Google Play services
 * (play-services-auth, not available here): the signed-in account.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
