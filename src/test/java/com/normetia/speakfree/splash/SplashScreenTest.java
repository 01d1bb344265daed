/*
 * Drives SplashScreen through its gates in order. First comes the Play Store install check, then
 * the CALL_PHONE permission, then a navigation after 1.5 s to registration or the dialer,
 * depending on the login flag and whether the saved SIM serial still matches. Alongside this run a
 * background service-info request, which stores the provider's numbers, and a one-time shortcut
 * broadcast. Tests that want to get past the permission gate grant CALL_PHONE before
 * `setupActivity`, and `setUp` starts the backend that the sync test seeds.
 */
package com.normetia.speakfree.splash;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.normetia.speakfree.Backend;
import com.normetia.speakfree.dialer.DialerActivity;
import com.normetia.speakfree.registration.RegistrationActivity;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import server.BackendServer;

import static com.normetia.speakfree.Dialogs.clickOk;
import static com.normetia.speakfree.Dialogs.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void notFromStoreShowsTheGateWhoseOkOpensTheStore() {
        // The permission is granted, but no installer package is set, so the store gate is what
        // stops the splash here.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        assertEquals("Download Speakfree from Google Play", message());

        clickOk();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.normetia.speakfree"), store.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedCallPermissionShowsThePermissionDialogWhoseOkFinishes() {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // Without the grant, the splash asks for CALL_PHONE as the first permission requested.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is fed in directly with the `Constants.PERMISSION_CALL` request code, as if
        // the system dialog had been refused.
        splash.onRequestPermissionsResult(Constants.PERMISSION_CALL, new String[]{Manifest.permission.CALL_PHONE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(message().startsWith("These permissions are required"));
        clickOk();
        assertTrue(splash.isFinishing());
    }

    /** From the store (set by this test's own call), the next screen follows after 1.5 s. */
    private String nextScreenFromStore() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // "com.android.vending" as the installer package is what lets the store check pass.
        app.getPackageManager().setInstallerPackageName("com.normetia.speakfree", "com.android.vending");
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        // Nothing starts at once. Only after the main looper has run 1500 ms of delayed work does
        // the next screen start.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void fromStoreGoesToTheDialerOnlyWhenLoggedInWithTheRegisteredSim() {
        assertEquals(RegistrationActivity.class.getName(), nextScreenFromStore());

        // Here the user is logged in, slot 0 is active, and the SIM serial equals the saved
        // SIM_1_SERIAL, so this is the only case that reaches the dialer. Each call builds a fresh
        // splash, so state changed between calls takes effect.
        Constants.setUserLogin(true);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8991000000000000001");
        SharedPreferencesHelper.putString(app, Constants.SIM_1_SERIAL, "8991000000000000001");
        assertEquals(DialerActivity.class.getName(), nextScreenFromStore());

        // A different SIM serial from the saved one sends a logged-in user back to registration.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8991000000000000009");
        assertEquals(RegistrationActivity.class.getName(), nextScreenFromStore());

        // With the subscription list emptied as well, the splash still goes to registration.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        assertEquals(RegistrationActivity.class.getName(), nextScreenFromStore());
    }

    @Test
    public void serviceInfoSyncStoresTheAnswerForTheRegisteredNumber() throws Exception {
        // The registration seeded under the stored SIM_1_NUM makes the service-info request answer
        // with Airtel's provider row.
        backend.registrations.put("9876500001", Collections.singletonMap("NWProvider", "Airtel"));
        SharedPreferencesHelper.putString(app, Constants.SIM_1_NUM, "9876500001");
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.setupActivity(SplashScreen.class);

        // The sync runs in the background, so the test waits for the dial number to arrive before
        // checking the other stored fields.
        Backend.waitFor(() -> "04846500200".equals(Constants.getDialNo()));
        assertEquals("Airtel", Constants.getProviderName());
        assertEquals("9995000202", Constants.getSMSNo());
        assertEquals("AT02", Constants.getSMSRoute());
    }

    @Test
    public void shortcutIsInstalledOnceAcrossTwoStarts() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Two starts in the same test must give exactly one INSTALL_SHORTCUT broadcast, so the
        // second start has to see that the first already installed the shortcut.
        Robolectric.setupActivity(SplashScreen.class);
        Robolectric.setupActivity(SplashScreen.class);

        long shortcuts = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
        assertEquals(1, shortcuts);
    }
}
