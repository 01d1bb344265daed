/*
 * The presenter calls the registration screens make: the phone-state check, form validation, then
 * the server registration.
 */
package com.normetia.speakfree.registration;

import android.content.Context;

import com.normetia.speakfree.utils.UserDetails;

public interface RegPresenter {

    void checkForPhoneStateErrors(Context context);

    void reg1Details(UserDetails userDetails);

    void registerUser(UserDetails userDetails, boolean isDualSim);
}
