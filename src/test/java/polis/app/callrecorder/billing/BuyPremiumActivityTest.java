/*
 * Tests the restore-from-key-app path of BuyPremiumActivity under Robolectric. The key app is
 * faked in the shadow package manager, the restore button is clicked, and the results are read
 * from AppSettings, the activity's isLicenseBound flag and the latest alert dialog. Whether the
 * two packages' signatures match decides if the license service is bound at all.
 */
package polis.app.callrecorder.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import polis.app.callrecorder.pro.license.RemoteService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class BuyPremiumActivityTest {

    /**
     * Package name of the key app the restore looks for; the license service's component lies
     * under it too.
     */
    private static final String KEY_APP = "polis.app.callrecorder.pro";

    private Application app;
    private AppSettings settings;
    private ShadowPackageManager packages;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        settings.init(app);
        packages = shadowOf(app.getPackageManager());
    }

    private void installKeyApp(String signature) {
        PackageInfo key = new PackageInfo();
        key.packageName = KEY_APP;
        // Only these fields are set, so the fake package carries just a name, a version code and
        // one signature.
        key.setLongVersionCode(66);
        key.signatures = new Signature[]{new Signature(signature)};
        packages.installPackage(key);
    }

    private BuyPremiumActivity restore() {
        BuyPremiumActivity activity = Robolectric.buildActivity(BuyPremiumActivity.class).setup().get();
        activity.findViewById(R.id.button_restore_from_pro).performClick();
        // Runs the work the click posted to the main thread, so dialogs and settings changes are
        // in place before the asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void restoreWithoutKeyAppShowsTheRestoreDialog() {
        // No key app is installed in this test, so restore ends in the dialog meant for users who
        // already purchased.
        BuyPremiumActivity activity = restore();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.restore_for_purchased_users),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void keyAppSignedOtherwiseTurnsPremiumOff() {
        settings.setPremium(true);
        installKeyApp("0a0b");
        // The app's own signature is made to differ from the key app's; premium is turned on first
        // so the test shows it being turned off.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0c0d")};

        BuyPremiumActivity activity = restore();
        assertFalse(settings.isPremium());
        assertFalse(activity.isLicenseBound);
    }

    @Test
    public void licenceServiceRefusalLeavesPremiumOff() {
        installKeyApp("0a0b");
        // Matching signatures let the restore go on to bind the license service.
        packages.getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b")};
        // Binding to the key app's service component is answered with the binder of a locally
        // created RemoteService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(KEY_APP, KEY_APP + ".license.RemoteService"),
                Robolectric.buildService(RemoteService.class).create().get().onBind(null));

        BuyPremiumActivity activity = restore();
        // A second idle delivers the bound service's answer.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isLicenseBound);
        // Bound, yet premium stays off: the service's answer does not grant it.
        assertFalse(settings.isPremium());
    }
}
