/*
 * Replaces com.google.android.gms.auth.api.signin.GoogleSignInClient of Google Play services
 * (play-services-auth, not available here): opens the sign-in screen and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Opens GoogleSignInActivity, which answers RESULT_OK once the account is signed in.
     */
    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes())
            scopes.add(scope.getScopeUri());
        return new Intent(context, GoogleSignInActivity.class)
                .putStringArrayListExtra(GoogleSignInActivity.EXTRA_SCOPES, scopes);
    }

    /**
     * The returned Task is already complete when returned, while Play services completes it later,
     * after signing out.
     */
    public Task<Void> signOut() {
        GoogleSignIn.setSignedInAccount(context, null);
        return Tasks.forResult(null);
    }
}
