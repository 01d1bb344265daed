/*
 * Keys shared between shared preferences and server JSON. PROVIDER_NAME, DIAL_NO, SMS_NO and
 * SMS_ROUT_NO are the fields storeServiceInfo reads from a reply and also the preference keys
 * Constants stores them under, so changing a value changes both.
 */
package com.normetia.speakfree.utils;

//Shared pref constants
public class Pref {

    public static final String USER_LOGIN = "user_login";
    public static final String NAME ="Name" ;
    public static final String FACEBOOK_ID ="FacebookID" ;
    public static final String GMAIL_ID ="GmailID" ;
    public static final String AGE ="Age" ;
    public static final String DISTRICT_NAME ="DistrictName" ;
    public static final String SEX ="Sex" ;
    public static final String MOBILE_NUM ="MobileNo" ;
    public static final String HAND_SET_NAME ="HandsetName" ;
    public static final String HAND_SET_MODEL ="HandsetModel" ;
    public static final String OS_VER ="OSVer" ;
    public static final String APP_VER_NAME ="AppVersionName" ;
    public static final String APP_VER_CODE ="AppVersionCode" ;
    public static final String NETWORK_PROVIDER ="NWProvider" ;
    public static final String PROVIDER_NAME ="ProviderName" ;
    public static final String SIM ="SIM" ;
    public static final String SIM_CARD_NO ="SimCardNo" ;
    public static final String IMEI_NO ="IMEINo" ;
    public static final String APP_TYPE ="AppType" ;
    public static final String SMS_ROUT_NO ="SMSRoutNo" ;
    public static final String SMS_NO ="SMSNo" ;
    /**
     * The spelling "DailNo" matches the field name checkServiceInfo sends, so both must change
     * together.
     */
    public static final String DIAL_NO ="DailNo" ;
    public static final String IS_VERIFIED ="IsVerified" ;

}
