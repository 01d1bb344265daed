/*
 * Runs the splash-time startup work. It installs a home-screen shortcut once, then posts the
 * stored service settings, the app version and the first SIM number to the server. The reply's
 * provider name, dial number, SMS number and SMS route are written back through Constants, so the
 * next request sends what the server last returned. Network errors are dropped, which leaves the
 * stored values untouched.
 */
package com.normetia.speakfree.splash;

import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.normetia.speakfree.R;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.MyApplication;
import com.normetia.speakfree.utils.Pref;
import com.normetia.speakfree.utils.SharedPreferencesHelper;
import com.normetia.speakfree.utils.URL;
import com.normetia.speakfree.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashInteractorImpl implements SplashInteractor {
    /**
     * Version name and code are sent with every service request, both as strings in the JSON body.
     */
    public static final String apkVerName = "1.4";
    public static final int apkVerCode = 5;

    @Override
    public void checkServiceInfo() {
        // The shortcut check runs synchronously before the request is queued, so it happens even
        // when the network call later fails.
        checkIfShortcutPresent();

        //Receiving service info
        JSONObject contentUpdateJson = new JSONObject();
        try {
            contentUpdateJson.put("ProviderName", Constants.getProviderName());
            contentUpdateJson.put("SMSNo", Constants.getSMSNo());
            contentUpdateJson.put("DailNo", Constants.getDialNo());
            contentUpdateJson.put("SMSRoutNo", Constants.getSMSRoute());
            contentUpdateJson.put("AppVersionCode", String.valueOf(apkVerCode));
            contentUpdateJson.put("AppVersionName", apkVerName);
            // Defaults to "0" when no number for SIM 1 has been stored.
            contentUpdateJson.put("MobileNo", SharedPreferencesHelper.getString(MyApplication.getContext(), Constants.SIM_1_NUM, "0"));
        } catch (JSONException ignored) {

        }

        JsonObjectRequest serviceInfoRequest = new JsonObjectRequest(Request.Method.POST, URL.BASE_URL + URL.SERVICE_URL, contentUpdateJson, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                storeServiceInfo(response);
            }
        }, new Response.ErrorListener() {
            // Failures are ignored, so Constants keeps returning the previously stored values or
            // its defaults.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        Utils.getRequestQueue().add(serviceInfoRequest);
    }

    /**
     * Stores the service info of a server answer; registration stores its answers the same way.
     */
    public static void storeServiceInfo(JSONObject response) {
        // Keys are read and stored one at a time. For example, a reply missing DIAL_NO keeps the
        // new provider name but skips the dial, SMS and route updates.
        try {
            Constants.setProviderName(response.getString(Pref.PROVIDER_NAME));
            Constants.setDialNo(response.getString(Pref.DIAL_NO));
            Constants.setSMSNo(response.getString(Pref.SMS_NO));
            Constants.setSMSRoute(response.getString(Pref.SMS_ROUT_NO));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void checkIfShortcutPresent() {
        // The key spelling "shorcutpresent" must match the one in setShortcutPresentSharedpref, or
        // the shortcut would be re-broadcast on every launch.
        boolean isShortcutPresent = SharedPreferencesHelper.getBoolean(MyApplication.getContext(), "shorcutpresent", false);

        if (!isShortcutPresent) {
            createShortcut();
        }
    }

    @Override
    public void createShortcut() {
        Intent shortcutIntent = new Intent(MyApplication.getContext(), SplashScreen.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Speakfree");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(
                        MyApplication.getContext(), R.drawable.logo_icon_06112015));
        // This is a launcher broadcast, and nothing reports back whether a launcher accepted it.
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        MyApplication.getContext().sendBroadcast(addIntent);
        // The flag is set right after sending, so the broadcast is attempted only once while the
        // stored flag survives.
        setShortcutPresentSharedpref();
    }

    @Override
    public void setShortcutPresentSharedpref() {
        SharedPreferencesHelper.putBoolean(MyApplication.getContext(), "shorcutpresent", true);
    }
}
