/*
 * Holds registration form data and answers platform checks about API level and dual-SIM state.
 */
package com.normetia.speakfree.utils;

import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.io.Serializable;
import java.util.List;

public class UserDetails implements Serializable {

    public String userName,fbId,age,dist, mob1, oper1, mob2, oper2;
    public boolean isMale,isAgreed,isGenderChecked;

    /**
     * mob1, oper1, mob2 and oper2 are not set here and stay null until assigned.
     */
    public UserDetails(String userName, String fbId, String age, String dist, boolean isGenderChecked, boolean isMale, boolean isAgreed){
        this.userName=userName;
        this.fbId=fbId;
        this.age=age;
        this.dist=dist;
        this.isGenderChecked=isGenderChecked;
        this.isMale=isMale;
        this.isAgreed=isAgreed;
    }

    /**
     * True from API 22, while isVerMorAbove needs API 23 or above; SplashScreen uses the latter to
     * decide whether to request permissions.
     */
    public static boolean isVersionGreaterThanLolli() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        else return false;
    }

    public static boolean isVerMorAbove() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            return true;
        else return false;
    }


    public static boolean isLollipopDualSim() {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(MyApplication.getContext());
        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        // Only exactly two active subscriptions count; a null list, one SIM or three SIMs give
        // false.
        if (activeSubscriptionInfoList != null && activeSubscriptionInfoList.size() == 2) return true;
        else return false;
    }


}
