/*
 * Runs the registration work behind the screens. checkPhoneState tests the SIM, roaming and the
 * last known location in that order, and registerUser posts each SIM to the server through the
 * shared Volley queue. The posts are chained: slot 1's answer triggers slot 2's post when two SIMs
 * are registered, and only the last answer stores the numbers and may send the verification SMS.
 * On newer versions the registration then waits in the static awaitingSms until
 * IncomingSmsReceiver sees the server's SMS. Any failed post ends the chain with an alert on the
 * view.
 */
package com.normetia.speakfree.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.normetia.speakfree.splash.SplashInteractorImpl;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.MyApplication;
import com.normetia.speakfree.utils.Pref;
import com.normetia.speakfree.utils.SharedPreferencesHelper;
import com.normetia.speakfree.utils.URL;
import com.normetia.speakfree.utils.UserDetails;
import com.normetia.speakfree.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class RegInteractorImpl {
    /** The screen whose registration waits for the service's SMS. */
    private static SmsVerifAct awaitingSms;

    /**
     * Returns the Constants message of the first phone-state problem, or Constants.ALL_OK.
     */
    public String checkPhoneState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The first failing check wins, so an absent SIM reports SIM_ERROR even if the phone is
        // also roaming.
        if (tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return Constants.SIM_ERROR;
        }
        if (tm.isNetworkRoaming()) {
            return Constants.ROAMING_ERROR;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Keeps the first provider, in getAllProviders order, that has a last known location;
        // later providers are still visited but cannot replace it.
        for (String provider : lm.getAllProviders()) {
            if (location == null) {
                location = lm.getLastKnownLocation(provider);
            }
        }
        if (location != null) {
            try {
                // Asks for one address, and only an admin area of exactly "Kerala" passes. An
                // empty result, any other area, a geocoder IOException or no location at all falls
                // through to KERALA_ERROR.
                List<Address> addresses = new Geocoder(context, Locale.ENGLISH)
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty() && "Kerala".equals(addresses.get(0).getAdminArea())) {
                    return Constants.ALL_OK;
                }
            } catch (IOException ignored) {
            }
        }
        return Constants.KERALA_ERROR;
    }

    public void registerUser(SmsVerifAct view, UserDetails userDetails, boolean isDualSim) {
        postSim(view, userDetails, isDualSim, 1);
    }

    /**
     * Posts one SIM's registration; the first SIM's answer posts the second when there are two,
     * and the last answer stores the numbers and serials and sends the verification SMS.
     */
    private void postSim(final SmsVerifAct view, final UserDetails userDetails, final boolean isDualSim, final int slot) {
        Context context = MyApplication.getContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String serial = tm.getSimSerialNumber();
        String network = tm.getNetworkOperatorName();
        // TelephonyManager values are the default. Only when exactly two active subscriptions are
        // listed does slot N read subscription N-1, so with one subscription both slots post the
        // same serial.
        if (UserDetails.isVersionGreaterThanLolli()) {
            List<SubscriptionInfo> subs = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (subs != null && subs.size() == 2) {
                serial = subs.get(slot - 1).getIccId();
                network = String.valueOf(subs.get(slot - 1).getCarrierName());
            }
        }
        // Final copy so the response listener stores the serial that was actually posted.
        final String simSerial = serial;
        String mobileNo = slot == 1 ? userDetails.mob1 : userDetails.mob2;
        String operator = slot == 1 ? userDetails.oper1 : userDetails.oper2;
        String url = URL.BASE_URL + URL.REG_URL;
        // A dual-SIM post goes to the version-specific URL as a whole, without BASE_URL in front.
        if (isDualSim) {
            url = UserDetails.isVersionGreaterThanLolli() ? URL.GREATER_THAN_LOLLI_URL : URL.LESS_THAN_LOLLI_URL;
        }

        JSONObject params = new JSONObject();
        try {
            params.put(Pref.NAME, userDetails.userName);
            params.put(Pref.FACEBOOK_ID, userDetails.fbId);
            params.put(Pref.AGE, userDetails.age);
            params.put(Pref.DISTRICT_NAME, userDetails.dist);
            params.put(Pref.SEX, userDetails.isMale ? "Male" : "Female");
            params.put(Pref.MOBILE_NUM, mobileNo);
            // The operator the user gave wins; a null or empty one falls back to the network name
            // read above.
            params.put(Pref.NETWORK_PROVIDER, operator != null && !operator.isEmpty() ? operator : network);
            params.put(Pref.SIM, String.valueOf(slot));
            params.put(Pref.SIM_CARD_NO, simSerial);
            params.put(Pref.HAND_SET_NAME, Build.MANUFACTURER);
            params.put(Pref.HAND_SET_MODEL, Build.MODEL);
            params.put(Pref.OS_VER, Build.VERSION.RELEASE);
            params.put(Pref.APP_VER_NAME, SplashInteractorImpl.apkVerName);
            params.put(Pref.APP_VER_CODE, String.valueOf(SplashInteractorImpl.apkVerCode));
            params.put(Pref.APP_TYPE, "Android");
        } catch (JSONException ignored) {
        }

        // Volley delivers both listeners on the main thread, so the view callbacks below run
        // there.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The first SIM's provider serves the app, as the service-info sync keeps it.
                if (slot == 1) {
                    SplashInteractorImpl.storeServiceInfo(response);
                }
                // Each slot stores its serial as soon as its own post succeeds, so SIM_1_SERIAL is
                // already written if slot 2 then fails.
                SharedPreferencesHelper.putString(MyApplication.getContext(),
                        slot == 1 ? Constants.SIM_1_SERIAL : Constants.SIM_2_SERIAL, simSerial);
                // Example: a dual SIM runs slot 1, then slot 2, then onSimsRegistered; a single
                // SIM goes from slot 1 straight to onSimsRegistered.
                if (isDualSim && slot == 1) {
                    postSim(view, userDetails, true, 2);
                } else {
                    onSimsRegistered(view, userDetails, isDualSim);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure in either slot ends the chain here and nothing later runs.
                view.hideProgress();
                view.setAlertError("Registration failed. Please check your connection and try again");
            }
        });
        Utils.getRequestQueue().add(request);
    }

    private void onSimsRegistered(SmsVerifAct view, UserDetails userDetails, boolean isDualSim) {
        Context context = MyApplication.getContext();
        // Both numbers are stored even for a single SIM, whatever mob2 holds at that point.
        SharedPreferencesHelper.putString(context, Constants.SIM_1_NUM, userDetails.mob1);
        SharedPreferencesHelper.putString(context, Constants.SIM_2_NUM, userDetails.mob2);
        // The view's answer only decides whether the SMS goes out; the completion step below runs
        // either way.
        if (view.onUserRegSendSms()) {
            // The SMS text is the registered numbers, comma-separated for two SIMs, for example
            // "9876543210,9123456780".
            String numbers = isDualSim ? userDetails.mob1 + "," + userDetails.mob2 : userDetails.mob1;
            SmsManager.getDefault().sendTextMessage(Constants.getSMSNo(), null, numbers, null, null);
        }
        // From LOLLIPOP_MR1 up, IncomingSmsReceiver completes the registration instead.
        if (!UserDetails.isVersionGreaterThanLolli()) {
            view.hideProgress();
            view.onUserRegistered();
        } else {
            // Kept in a static field because the receiver is a separate instance; a later
            // registration replaces any view still waiting.
            awaitingSms = view;
        }
    }

    /**
     * Registered by SmsVerifAct: the service's SMS from Constants.getSMSNo() completes the
     * registration that waits for it.
     */
    public static class IncomingSmsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                String sender = sms.getOriginatingAddress();
                SmsVerifAct view = awaitingSms;
                // endsWith lets a sender written with a country prefix still match. An SMS that
                // arrives while nothing is waiting does nothing.
                if (view != null && sender != null && sender.endsWith(Constants.getSMSNo())) {
                    // Cleared before calling the view, so a second matching SMS cannot complete
                    // the same registration twice.
                    awaitingSms = null;
                    view.hideProgress();
                    view.onUserRegistered();
                    return;
                }
            }
        }
    }
}
