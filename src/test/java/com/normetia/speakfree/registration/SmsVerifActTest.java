/*
 * Drives the registration screen end to end under Robolectric. `submit` fills in and clicks the
 * form. `awaitVerificationSms` waits for the outgoing SMS that follows the server's answer.
 * `receiveSmsFrom` feeds an incoming SMS broadcast, and only one from the provider's SMS number
 * logs in and opens the dialer. `setUp` starts the backend whose `registrations` map the tests
 * read to check what was posted, and it fixes the SIM serial and operator that the single-SIM case
 * expects.
 */
package com.normetia.speakfree.registration;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.normetia.speakfree.Backend;
import com.normetia.speakfree.dialer.DialerActivity;
import com.normetia.speakfree.splash.SplashScreen;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.UserDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Map;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsVerifActTest {
    private Application app;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Clearing the last sent SMS first means `awaitVerificationSms` only returns once an SMS
        // has been sent during this test, not one left over from an earlier test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        // These two values match the slot-0 SIM that the single-SIM tests register, so the
        // SimCardNo and NWProvider asserted there agree with both the TelephonyManager and the
        // subscription list.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimSerialNumber("8991000000000000011");
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Vodafone IN");
    }

    private void activeSims(SubscriptionInfo... sims) {
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(sims);
    }

    /**
     * The subscription id is always slot + 1, so slot 0 gets id 1 and slot 1 gets id 2.
     */
    private static SubscriptionInfo sim(int slot, String iccId, String carrier) {
        return SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot)
                .setIccId(iccId).setCarrierName(carrier).buildSubscriptionInfo();
    }

    /**
     * `setup()` takes the activity through create, start and resume before the fields are filled
     * in. The UserDetails extra under "userDetails" supplies the Name "Anu" and FacebookID "anu.k"
     * that the first test reads back from the registration. An empty `mob2` stands for a
     * single-SIM user.
     */
    private SmsVerifAct submit(String mob1, String mob2) {
        UserDetails details = new UserDetails("Anu", "anu.k", "25", "Kollam", true, false, true);
        SmsVerifAct activity = Robolectric.buildActivity(SmsVerifAct.class,
                new Intent(app, SmsVerifAct.class).putExtra("userDetails", details)).setup().get();
        activity.mob1Et.setText(mob1);
        activity.mob2Et.setText(mob2);
        activity.subBtn.performClick();
        return activity;
    }

    /** The number's verification SMS, sent once the server has answered. */
    private ShadowSmsManager.TextSmsParams awaitVerificationSms() throws InterruptedException {
        // This only waits for some SMS to be recorded and returns the last one, so each test
        // expects exactly one verification SMS.
        Backend.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    /** An SMS_RECEIVED broadcast of a one-letter GSM SMS from the given ten-digit number. */
    private void receiveSmsFrom(String number) {
        // The number's digits are appended pair by pair with each pair swapped, so "9995000101" is
        // written as "9959001010". The number must have at least ten characters, or `charAt`
        // throws, and any characters past the tenth are ignored.
        StringBuilder pdu = new StringBuilder("00040A81");
        for (int i = 0; i < 10; i += 2) {
            pdu.append(number.charAt(i + 1)).append(number.charAt(i));
        }
        pdu.append("0000621016100000000141");
        // Two hex characters make each byte of the PDU.
        byte[] bytes = new byte[pdu.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(pdu.substring(2 * i, 2 * i + 2), 16);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{bytes}).putExtra("format", "3gpp"));
        // Idling the main looper runs the SMS receivers before the caller's assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean splashSeesTheSameSims() {
        // The permission is granted so the splash screen gets past its CALL_PHONE request. The
        // method returns true when `lolliSimChanged` reports no change, that is, when the SIM data
        // saved by registration still match the active SIMs.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        return !Robolectric.setupActivity(SplashScreen.class).lolliSimChanged();
    }

    @Test
    public void singleSimRegistersAndTheServiceSmsLogsIn() throws Exception {
        activeSims(sim(0, "8991000000000000011", "Vodafone IN"));
        SmsVerifAct activity = submit("9876500011", "");
        // The loading dialog is already showing right after the click, before the server has
        // answered.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        ShadowSmsManager.TextSmsParams sms = awaitVerificationSms();
        // The SMS goes to the provider's SMS number, and its body is the registered mobile number.
        assertEquals("9995000101", sms.getDestinationAddress());
        assertEquals("9876500011", sms.getText());
        Map<String, String> registration = backend.registrations.get("9876500011");
        assertEquals("Anu", registration.get("Name"));
        assertEquals("anu.k", registration.get("FacebookID"));
        assertEquals("Female", registration.get("Sex"));
        assertEquals("Vodafone IN", registration.get("NWProvider"));
        assertEquals("1", registration.get("SIM"));
        assertEquals("8991000000000000011", registration.get("SimCardNo"));
        assertEquals("04846500100", Constants.getDialNo());
        // Nothing is started until the service SMS arrives.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An SMS from any other sender must be ignored: no activity starts and the user stays
        // logged out.
        receiveSmsFrom("9000000000");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Constants.getUserLogin());

        receiveSmsFrom("9995000101");
        assertEquals(DialerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Constants.getUserLogin());
        assertFalse(loading.isShowing());
        assertTrue(splashSeesTheSameSims());
    }

    @Test
    public void dualSimRegistersEachSimAndTheServiceSmsLogsIn() throws Exception {
        // Each SIM gets its own slot, ICCID and carrier, so each registration can be told apart
        // below.
        activeSims(sim(0, "8991000000000000021", "Airtel"), sim(1, "8991000000000000022", "BSNL"));
        SmsVerifAct activity = submit("9876500021", "9876500022");

        ShadowSmsManager.TextSmsParams sms = awaitVerificationSms();
        // 9995000202 is the SMS number for Airtel, SIM 1's carrier, the same one SplashScreenTest
        // expects for Airtel. A single SMS carries both numbers, joined by a comma.
        assertEquals("9995000202", sms.getDestinationAddress());
        assertEquals("9876500021,9876500022", sms.getText());
        // The second number is registered with SIM 2's own slot, carrier and ICCID, not SIM 1's.
        assertEquals("2", backend.registrations.get("9876500022").get("SIM"));
        assertEquals("BSNL", backend.registrations.get("9876500022").get("NWProvider"));
        assertEquals("8991000000000000022", backend.registrations.get("9876500022").get("SimCardNo"));

        receiveSmsFrom("9995000202");
        assertEquals(DialerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splashSeesTheSameSims());
    }

    @Test
    public void unreachableServerShowsTheAlertAndDoesNotLogIn() throws Exception {
        activeSims(sim(0, "8991000000000000011", "Vodafone IN"));
        // With the server stopped, the registration request fails. The `finally` block restarts
        // the server even when an assertion fails, so later tests still have a backend.
        Backend.stop();
        try {
            SmsVerifAct activity = submit("9876500031", "");
            // The snackbar text view exists only once the failure has been handled, so the test
            // polls for it before reading its text.
            Backend.waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
            assertTrue(((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString()
                    .startsWith("Registration failed"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(Constants.getUserLogin());
        } finally {
            Backend.start();
        }
    }

    @Test
    public void noSubscriptionListAsksForOneNumberOnly() {
        // A null subscription list hides the second SIM's row, so only one number is asked for.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(null);
        assertEquals(View.GONE, Robolectric.setupActivity(SmsVerifAct.class).sim2DetailsRl.getVisibility());
    }

    @Test
    public void nineDigitNumberShowsTheFieldErrorAndPostsNothing() throws Exception {
        activeSims(sim(0, "8991000000000000011", "Vodafone IN"));
        // Nine digits fail validation before any request is made.
        SmsVerifAct activity = submit("987650004", "");
        assertEquals("Incorrect number", activity.mob1Et.getError().toString());
        // No loading dialog was created in this test.
        assertNull(ShadowDialog.getLatestDialog());
        // The pause gives any stray request time to reach the server before the test checks that
        // nothing was registered.
        Thread.sleep(200);
        assertFalse(backend.registrations.containsKey("987650004"));
    }
}
