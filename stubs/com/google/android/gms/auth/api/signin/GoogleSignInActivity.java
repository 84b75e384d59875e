/*
 * Stands in for the account screen of Google Play services' sign-in (play-services-auth, not
 * available here): shows the one local account of this machine and the access asked for; its
 * button signs that account in and answers RESULT_OK, back answers RESULT_CANCELED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;

import polis.app.callrecorder.unlimited.R;

public class GoogleSignInActivity extends Activity {

    static final String EXTRA_SCOPES = "scopes";

    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_sign_in_stand_in);
        account = System.getProperty("user.name", "user") + "@localhost";
        ((TextView) findViewById(R.id.sign_in_account)).setText(account);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        if (scopes != null)
            ((TextView) findViewById(R.id.sign_in_scopes)).setText(TextUtils.join("\n", scopes));
        findViewById(R.id.sign_in_button).setOnClickListener(v -> signIn());
    }

    private void signIn() {
        GoogleSignIn.setSignedInAccount(this, account);
        setResult(RESULT_OK);
        finish();
    }
}
