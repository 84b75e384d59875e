/*
 * Stands in for the account screen of Google Play services' sign-in (play-services-auth, not
 * available here): shows the one local account of this machine and the access asked for; its
 * button signs that account in and answers RESULT_OK, back answers RESULT_CANCELED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GoogleSignInActivity extends Activity {

    static final String EXTRA_SCOPES = "scopes";

    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = System.getProperty("user.name", "user") + "@localhost";
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        for (String line : new String[]{"Choose an account", account, scopes == null ? "" : TextUtils.join("\n", scopes)}) {
            TextView text = new TextView(this);
            text.setText(line);
            layout.addView(text);
        }
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Sign in");
        button.setOnClickListener(v -> signIn());
        layout.addView(button);
        setContentView(layout);
    }

    private void signIn() {
        GoogleSignIn.setSignedInAccount(this, account);
        setResult(RESULT_OK);
        finish();
    }
}
