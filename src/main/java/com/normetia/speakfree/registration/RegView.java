/*
 * Callbacks the registration screens implement. Each form field has its own error setter.
 * onUserRegSendSms is asked before the verification SMS, and only a true result lets it go out.
 * hideProgress with onUserRegistered ends a successful registration.
 */
package com.normetia.speakfree.registration;

import android.text.SpannableString;

import com.normetia.speakfree.utils.UserDetails;

public interface RegView {

    void showProgress(String status);

    void hideProgress();

    void setAlertError(String error);

    void setOnNameError(String error);

    void setOnLoginIdError(String error);

    void setOnGenderError(String error);

    void setOnAgeError(String error);

    void setOnDistrictSelectError(String error);

    void setOnTermsError(String error);

    void showPhoneStateError(SpannableString error);

    void showError(String error);

    void onUserRegistered();

    boolean onUserRegSendSms();

    void goToSmsVerif(UserDetails userDetails);

    void setErrorShake();

    void deactDND();
}
