/*
 * Drives RegistrationActivity through its permission chain, phone-state check, DND dialog,
 * district picker and form validation under Robolectric. Permissions, app-ops, overlay rights, SIM
 * state, roaming, subscriptions and the last known location are set on shadows before each
 * activity is set up. The shadow Geocoder turns any location into the admin area a test chooses.
 * Each test reads the latest dialog through Dialogs, or the fields' errors, then clicks OK to move
 * on or checks that the activity finishes.
 */
package com.normetia.speakfree.registration;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.normetia.speakfree.R;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.UserDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.normetia.speakfree.Dialogs.clickOk;
import static com.normetia.speakfree.Dialogs.latestDialog;
import static com.normetia.speakfree.Dialogs.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RegistrationActivityTest.AdminAreaGeocoder.class)
public class RegistrationActivityTest {
    /** Reverse-geocodes every location to the admin area that the test sets. */
    @Implements(Geocoder.class)
    public static class AdminAreaGeocoder {
        /**
         * Static so a test can set it before the activity runs its check; every address returned
         * carries it.
         */
        static String adminArea;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAdminArea(adminArea);
            return Collections.singletonList(address);
        }
    }


    /**
     * The permissions the activity is expected to request; the chain test checks that it asks for
     * exactly this many.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Switches the write-settings app-op for this app between allowed and errored.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Every step of the chain granted, the SIM ready and the phone last seen in the given state. */
    private RegistrationActivity startAllowed(String adminArea) {
        // Grants every step, so setupActivity runs straight through to the phone-state check.
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        // Any coordinates work because AdminAreaGeocoder ignores them; the location only needs to
        // exist.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(9.98);
        location.setLongitude(76.28);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        AdminAreaGeocoder.adminArea = adminArea;
        return Robolectric.setupActivity(RegistrationActivity.class);
    }

    @Test
    public void permissionChainReachesThePhoneStateCheckAfterEachGrant() {
        // Both settings start refused, so the first dialog is the one leading to the
        // write-settings screen.
        allowWriteSettings(false);
        ShadowSettings.setCanDrawOverlays(false);
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        assertEquals("Please grant write over apps permission from settings", message());
        clickOk();
        Intent writeSettings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());

        allowWriteSettings(true);
        // The result code is RESULT_CANCELED, yet the chain moves on to the permission request, so
        // the activity re-checks the setting itself rather than trusting the code.
        shadowOf(activity).receiveResult(writeSettings, RegistrationActivity.RESULT_CANCELED, null);
        assertEquals(PERMISSIONS.length, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 5 with an all-zero result array, 0 being PERMISSION_GRANTED, reports every
        // permission as granted.
        activity.onRequestPermissionsResult(5, PERMISSIONS, new int[PERMISSIONS.length]);
        assertEquals("Please grant write permission from settings", message());
        clickOk();
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(overlay, RegistrationActivity.RESULT_CANCELED, null);
        // No location was set in this test, so the check ends on KERALA_ERROR, which shows the
        // chain reached it past the SIM and roaming checks.
        assertEquals(Constants.KERALA_ERROR, message());
    }

    @Test
    public void refusedPermissionShowsThePermissionDialogWhoseOkFinishes() {
        allowWriteSettings(true);
        RegistrationActivity activity = Robolectric.setupActivity(RegistrationActivity.class);
        // -1 is PERMISSION_DENIED, so a single refusal is enough to bring up the dialog.
        activity.onRequestPermissionsResult(5, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        assertTrue(message().startsWith("These permissions are required"));
        clickOk();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void phoneStateCheckReportsEachErrorElseAsksForDnd() {
        startAllowed("Kerala");
        // With every check passing, the presenter calls deactDND, and the dialog shown is titled
        // "Speakfree".
        assertEquals("Speakfree", ((TextView) latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        RegistrationActivity activity = startAllowed("Tamil Nadu");
        assertEquals(Constants.KERALA_ERROR, message());
        clickOk();
        assertTrue(activity.isFinishing());

        // Each step below keeps the failures set before it, so the expected error shows which
        // check wins: the location goes first, then roaming is added, then the SIM is removed.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.setupActivity(RegistrationActivity.class);
        assertEquals(Constants.KERALA_ERROR, message());

        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(true);
        Robolectric.setupActivity(RegistrationActivity.class);
        // Roaming is reported even though the location is also missing, because roaming is checked
        // first.
        assertEquals(Constants.ROAMING_ERROR, message());

        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        Robolectric.setupActivity(RegistrationActivity.class);
        // SIM_ERROR wins over roaming for the same reason.
        assertEquals(Constants.SIM_ERROR, message());
    }

    @Test
    public void dndTickedSendsStopFromEachSimAndShowsTheTermsElseFinishes() {
        // Two active subscriptions, ids 1 and 2, give the DND step two SIMs to send from.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        startAllowed("Kerala");
        ListView items = latestDialog().getListView();
        // Ticks the first item of the dialog's list before pressing OK.
        items.performItemClick(null, 0, 0);
        clickOk();
        // Checks each subscription's own SmsManager, so a message sent from only one SIM fails the
        // test.
        for (int subscriptionId = 1; subscriptionId <= 2; subscriptionId++) {
            SmsManager sim = SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            assertEquals("1909", shadowOf(sim).getLastSentTextMessageParams().getDestinationAddress());
            assertEquals("STOP", shadowOf(sim).getLastSentTextMessageParams().getText());
        }
        assertEquals("Terms & Conditions", ((TextView) latestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        RegistrationActivity unticked = startAllowed("Kerala");
        // Pressing OK without ticking the item finishes the activity.
        clickOk();
        assertTrue(unticked.isFinishing());
    }

    @Test
    public void districtPickerListsTheDistrictsAndFillsTheField() {
        RegistrationActivity activity = startAllowed("Kerala");
        activity.districtTV.performClick();
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.contextLV);
        assertEquals(14, list.getAdapter().getCount());
        // Clicking position 6 must copy that entry's text into districtTV.
        list.performItemClick(null, 6, 6);
        assertEquals("Ernakulam", activity.districtTV.getText().toString());
    }

    @Test
    public void formReportsOnlyTheFirstFailingCheckThenGoesToNumberVerification() {
        RegistrationActivity activity = startAllowed("Kerala");
        // Each click reports only the first failing check in the presenter's order, so fields are
        // fixed one at a time.
        activity.nextBtn.performClick();
        assertEquals("Please enter your name", activity.regNameET.getError().toString());
        // The login field stays free of errors while the name still fails.
        assertNull(activity.loginET.getError());

        activity.regNameET.setText("Anu");
        activity.nextBtn.performClick();
        assertEquals("Please enter your login id", activity.loginET.getError().toString());

        activity.loginET.setText("anu.k");
        // A letter O in place of a zero fails the digits-only age check.
        activity.ageET.setText("2O");
        activity.nextBtn.performClick();
        assertEquals("Please enter your age", activity.ageET.getError().toString());

        activity.ageET.setText("25");
        activity.nextBtn.performClick();
        // The gender error goes to a Snackbar, not to a field; idling lets it appear before its
        // text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Please select your gender", snackbar.getText().toString());

        activity.femaleRB.performClick();
        activity.nextBtn.performClick();
        assertEquals("Please select your district", activity.districtTV.getError().toString());

        activity.districtTV.setText("Kollam");
        activity.nextBtn.performClick();
        assertEquals("Please accept the terms and conditions", activity.agreeCB.getError().toString());

        activity.agreeCB.setChecked(true);
        activity.nextBtn.performClick();
        // With every check passing, the next screen is SmsVerifAct, carrying the details as a
        // Serializable extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsVerifAct.class.getName(), next.getComponent().getClassName());
        UserDetails details = (UserDetails) next.getSerializableExtra("userDetails");
        assertEquals("Anu", details.userName);
        assertEquals("Kollam", details.dist);
        // Female was chosen, so isMale is false while isGenderChecked and isAgreed are both true.
        assertTrue(!details.isMale && details.isGenderChecked && details.isAgreed);
    }
}
