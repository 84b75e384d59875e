/*
 * Restores premium status by finding a separately installed pro package and asking its license
 * service to confirm the license. The restore button runs onRestoreClicked. If the pro package is
 * missing, a dialog offers its store page. If it is present and Native.getBool returns true,
 * bindLicenseService binds to the remote service. LicenseConnection then sends a request whose
 * replyTo is replyMessenger, and answers arriving there reach LicenseHandler, which sets premium
 * in AppSettings, refreshes the buttons and logs an analytics event. replyMessenger must exist
 * before the connection completes, because onServiceConnected attaches it to the request.
 */
package polis.app.callrecorder.billing;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import polis.app.callrecorder.codec.Native;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class BuyPremiumActivity extends AppCompatActivity
{
    /**
     * Instance from AppSettings.getInstance(), initialised in onCreate before the theme is picked;
     * LicenseHandler writes the premium flag through this same object.
     */
    AppSettings settings;
    /**
     * Assigned only in bindLicenseService; onDestroy passes this same object to unbindService, so
     * it must be the connection that was actually bound.
     */
    ServiceConnection licenseConnection;
    FirebaseAnalytics analytics;

    /**
     * Wraps the binder received in onServiceConnected and is cleared again in
     * onServiceDisconnected.
     */
    public Messenger serviceMessenger = null;
    /**
     * True only between onServiceConnected and onServiceDisconnected; onDestroy unbinds only while
     * it is true, because unbinding a connection that is not registered throws
     * IllegalArgumentException.
     */
    public boolean isLicenseBound = false;
    /**
     * Messenger over a LicenseHandler, sent as replyTo on the license request so the service's
     * answer comes back to this activity.
     */
    public Messenger replyMessenger = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Settings are initialised and the dark theme applied before super.onCreate and
        // setContentView, so views are inflated with the chosen theme.
        settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme())
            setTheme(R.style.AppThemeDark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_premium);
        analytics = FirebaseAnalytics.getInstance(this);
        Toolbar about_toolbar = (Toolbar) findViewById(R.id.toolbar_buy);
        about_toolbar.setTitle(getString(R.string.upgrade_to_premium));
        setSupportActionBar(about_toolbar);

        // getSupportActionBar can return null, so the up arrow is enabled only when an action bar
        // exists.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's navigation icon goes through onBackPressed, while the options-menu home
        // item calls finish directly.
        about_toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        Button button_buy = (Button) findViewById(R.id.button_buy_premium);
        // The buy button is hidden, leaving restore as the only action here; updateButtonState
        // still toggles its enabled state.
        button_buy.setVisibility(View.GONE);

        TextView desc = (TextView) findViewById(R.id.text_premium_description);
        // Builds the description as a header line ending in a colon, followed by one " - " line
        // per feature, all from string resources.
        desc.setText(getString(R.string.pro_description) + ":\n" +
                " - " + getString(R.string.share_recordings) + "\n" +
                " - " + getString(R.string.dropbox_upload) + "\n" +
                " - " + getString(R.string.google_drive_upload) + "\n" +
                " - " + getString(R.string.advanced_botifications) + "\n" +
                " - " + getString(R.string.no_more_ads));

        Button button_restore = (Button) findViewById(R.id.button_restore_from_pro);
        button_restore.setOnClickListener(this::onRestoreClicked);
    }

    private void onNavigationClicked(View v)
    {
        onBackPressed();
    }

    private void onRestoreClicked(View v)
    {
        // Three outcomes: pro package absent shows the restore dialog; present with getBool true
        // starts license verification; present with getBool false clears premium.
        if (isProInstalled(getApplicationContext()))
        {
            if (Native.getBool(getApplicationContext()))
            {
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Key installed - start license verification");
                bindLicenseService();
            } else
            {
                // Premium is actively set to false here rather than left as it was.
                settings.setPremium(false);

                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Premium set to false - Key was not installed");
            }
        } else
        {
            showRestoreDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("BuyPremiumActivity", "Destroying helper.");
        super.onDestroy();
        // Unbinding goes through the application context because binding was done on it.
        if (isLicenseBound)
        {
            getApplicationContext().unbindService(licenseConnection);
        }
    }

    /**
     * Called by LicenseHandler after a positive answer; with premium set it shows text_buy and
     * disables both buttons, otherwise it hides the text and enables them.
     */
    public void updateButtonState()
    {
        if (settings.isPremium())
        {
            findViewById(R.id.text_buy).setVisibility(View.VISIBLE);
            findViewById(R.id.button_buy_premium).setEnabled(false);
            findViewById(R.id.button_restore_from_pro).setEnabled(false);
        } else
        {
            findViewById(R.id.text_buy).setVisibility(View.GONE);
            findViewById(R.id.button_buy_premium).setEnabled(true);
            findViewById(R.id.button_restore_from_pro).setEnabled(true);
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the pro package is absent, which leaves the
     * result false. When it is present, the version code must be at least 66; for example, version
     * 65 returns false even though "Key is installed" is logged. From API 28 the long version code
     * is read and cast to int; earlier releases use the versionCode field.
     */
    public boolean isProInstalled(Context context)
    {
        boolean is_installed = false;
        try
        {
            PackageInfo piGP = context.getPackageManager().getPackageInfo("polis.app.callrecorder.pro", PackageManager.GET_ACTIVITIES);
            if (android.os.Build.VERSION.SDK_INT >= 28)
            {
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Key is installed");
                is_installed = (int)piGP.getLongVersionCode() >= 66;
            }
            else
            {
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Key is installed");
                is_installed = piGP.versionCode >= 66;
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Key is not installed");
        }
        return is_installed;
    }

    private void showRestoreDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.restore_license));
        builder.setMessage(getString(R.string.restore_for_purchased_users));

        // Proceed opens the pro package's store page; Cancel runs an empty handler, and
        // AlertDialog buttons dismiss the dialog themselves.
        builder.setPositiveButton(R.string.proceed, (DialogInterface.OnClickListener) (dialog, which) -> openProStorePage(dialog, which));

        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) (dialog, which) -> onDialogDismissed(dialog, which));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onDialogDismissed(DialogInterface dialog, int which)
    {

    }

    private void openProStorePage(DialogInterface dialog, int which)
    {
        try
        {
            // The store app's URI scheme is tried first; if no activity handles it,
            // ActivityNotFoundException switches to the web page in a browser.
            Uri uri = Uri.parse("market://details?id=polis.app.callrecorder.pro");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=polis.app.callrecorder.pro")));
        }
    }

    private void bindLicenseService()
    {
        // A fresh connection and reply messenger are made on every call, so each restore attempt
        // has its own handler.
        licenseConnection = new LicenseConnection();
        replyMessenger = new Messenger(new LicenseHandler(this, settings, analytics));
        Intent bindIntent = new Intent();
        // Explicit intent by package and class name; BIND_AUTO_CREATE starts the service if it is
        // not running. A false result is only logged, and exceptions such as SecurityException are
        // caught and logged.
        bindIntent.setClassName("polis.app.callrecorder.pro", "polis.app.callrecorder.pro.license.RemoteService");
        try
        {
            boolean result = getApplicationContext().bindService(bindIntent, licenseConnection, Context.BIND_AUTO_CREATE);
            polis.app.callrecorder.Logger.log("BuyPremiumActivity", "bind to License server = " + String.valueOf(result));
        } catch (Exception e)
        {
            e.printStackTrace();
            polis.app.callrecorder.Logger.log("BuyPremiumActivity", "error when connecting to the license server: \n" + e.toString());
        }
    }

    /**
     * Static nested class that holds the activity, settings and analytics explicitly. Its
     * no-argument Handler constructor binds it to the looper of the thread that creates it, the
     * main thread via the click handler, so updateButtonState can touch views.
     */
    private static class LicenseHandler extends Handler
    {
        AppSettings settings;
        BuyPremiumActivity activity;
        FirebaseAnalytics analytics;

        public LicenseHandler(BuyPremiumActivity a, AppSettings s, FirebaseAnalytics analytics)
        {
            settings = s;
            activity = a;
            this.analytics = analytics;
        }

        @Override
        public void handleMessage(Message msg)
        {
            polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Response from license server received");
            // the license service answers with code 777 when the license is valid
            if (msg.what == 777)
            {
                // Premium is stored before updateButtonState because that method reads
                // settings.isPremium.
                settings.setPremium(true);
                activity.updateButtonState();
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Response from license server is positive");

                // Logs a license_restored analytics event with a single "true" parameter.
                Bundle bundle = new Bundle();
                bundle.putString("license_restored", "true");
                analytics.logEvent("license_restored", bundle);
            } else
            {
                // Any other code only logs; the premium flag is left unchanged.
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Response from license server is negative");

            }
        }
    }

    /**
     * Inner, non-static class, so its callbacks write the activity's serviceMessenger and
     * isLicenseBound fields.
     */
    private class LicenseConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            serviceMessenger = new Messenger(service);
            isLicenseBound = true;
            // The request uses what 777 with both args zero; a RemoteException, raised when the
            // service's process has died, is only logged, and isLicenseBound stays true.
            Message msg = Message.obtain(null, 777, 0, 0);
            try
            {
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Request to check license is sent");
            } catch (RemoteException e)
            {
                polis.app.callrecorder.Logger.log("BuyPremiumActivity", "Send request to check license error: " + e.toString());
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Drops the messenger and marks the service unbound, so onDestroy will not call
            // unbindService afterwards.
            serviceMessenger = null;
            isLicenseBound = false;
            polis.app.callrecorder.Logger.log("BuyPremiumActivity", "dissconnect from License server");
        }
    }
}
