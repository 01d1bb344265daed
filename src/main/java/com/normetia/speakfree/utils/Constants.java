/*
 * Holds shared constants plus static accessors over shared preferences for the login flag and the
 * server-supplied provider name, dial number, SMS number and SMS route. Each getter falls back to
 * a built-in default until storeServiceInfo writes a server value, and checkServiceInfo sends
 * those values back to the server.
 */
package com.normetia.speakfree.utils;

import android.util.Log;

public class Constants {
    public static final String ALL_OK = "all_ok";

    public static final String KERALA_ERROR = "You cannot      outside Kerala.";

    public static final String SIM_ERROR = "No active SimUtils found. Please insert one to use     ";

    public static final String ROAMING_ERROR = "You cannot      while you are roaming.";

    /**
     * Request codes for permission requests; SplashScreen passes PERMISSION_CALL when asking for
     * CALL_PHONE.
     */
    public static final int PERMISSION_CALL = 1;
    public static final int PERMISSION_FINE_LOC = 2;
    public static final int PERMISSION_COARSE_LOC = 3;
    public static final int PERMISSION_READ_CALL_LOG = 4;
    public static final int PERMISSION_WRITE_CALL_LOG = 5;
    public static final int PERMISSION_READ_SMS = 6;
    public static final int PERMISSION_WRITE_SMS = 7;
    static public final int ALL_PERMISSIONS = 8;


    public static final String SIM_SLOT_NUMBER_1 = "0";
    /**
     * Preference keys for saved SIM serials and numbers. SplashScreen compares the current serials
     * against the two serial keys, in either order for dual SIM.
     */
    public static final String SIM_1_SERIAL = "Sim1Serial";
    public static final String SIM_2_SERIAL = "Sim2Serial";
    public static final String SIM_1_NUM="Sim1Num";
    public static final String SIM_2_NUM="Sim2Num";


    /**
     * Defaults to false, so a fresh install always goes to registration.
     */
    public static Boolean getUserLogin() {
        return SharedPreferencesHelper.getBoolean(MyApplication.getContext(), Pref.USER_LOGIN, false);
    }

    public static void setUserLogin(Boolean status) {
        SharedPreferencesHelper.putBoolean(MyApplication.getContext(), Pref.USER_LOGIN, status);
    }

    /**
     * Returns the default until a server reply has been stored; all four service getters follow
     * this pattern.
     */
    public static String getProviderName() {
        return SharedPreferencesHelper.getString(MyApplication.getContext(), Pref.PROVIDER_NAME, "Vodafone");

    }

    public static void setProviderName(String providerName) {
        SharedPreferencesHelper.putString(MyApplication.getContext(), Pref.PROVIDER_NAME, providerName);
    }

    public static String getDialNo() {
        return SharedPreferencesHelper.getString(MyApplication.getContext(), Pref.DIAL_NO, "18001231312");
    }

    public static void setDialNo(String dialNo) {
        SharedPreferencesHelper.putString(MyApplication.getContext(), Pref.DIAL_NO, dialNo);
    }

    public static String getSMSRoute() {
        return SharedPreferencesHelper.getString(MyApplication.getContext(), Pref.SMS_ROUT_NO, "NIL");
    }

    public static void setSMSRoute(String SMSRoute) {
        SharedPreferencesHelper.putString(MyApplication.getContext(), Pref.SMS_ROUT_NO, SMSRoute);
    }

    public static String getSMSNo() {
        return SharedPreferencesHelper.getString(MyApplication.getContext(), Pref.SMS_NO, "8086080205");
    }

    public static void setSMSNo(String SMSNo) {
        SharedPreferencesHelper.putString(MyApplication.getContext(), Pref.SMS_NO, SMSNo);
    }

    /**
     * Logs at error level under the tag "dial".
     */
    public static void setLog(String s) {
        Log.e("dial", s);
    }
}
