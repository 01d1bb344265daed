/*
 * Turns screen events into interactor calls and view callbacks. The phone-state result chooses
 * between asking about DND and showing the error. Form details are validated in a fixed order.
 * Registration shows progress before the interactor's posts begin.
 */
package com.normetia.speakfree.registration;

import android.content.Context;
import android.text.SpannableString;

import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.UserDetails;

public class RegPresenterImpl implements RegPresenter {
    private RegView regView;
    private SmsVerifAct smsVerifAct;
    private RegInteractorImpl regInteractor = new RegInteractorImpl();

    /**
     * Each constructor sets one view only. The form screen's instance serves
     * checkForPhoneStateErrors and reg1Details, and the SMS screen's instance serves registerUser.
     */
    public RegPresenterImpl(RegView regView) {
        this.regView = regView;
    }

    public RegPresenterImpl(SmsVerifAct smsVerifAct) {
        this.smsVerifAct = smsVerifAct;
    }

    @Override
    public void checkForPhoneStateErrors(Context context) {
        String error = regInteractor.checkPhoneState(context);
        if (error.equals(Constants.ALL_OK)) {
            regView.deactDND();
        } else {
            regView.showPhoneStateError(new SpannableString(error));
        }
    }

    @Override
    public void reg1Details(UserDetails userDetails) {
        // Only the first failing check is reported, in this order; for example, an empty name
        // hides every other problem.
        if (userDetails.userName.trim().isEmpty()) {
            regView.setOnNameError("Please enter your name");
        } else if (userDetails.fbId.trim().isEmpty()) {
            regView.setOnLoginIdError("Please enter your login id");
        } else if (!userDetails.age.matches("\\d+")) {
            regView.setOnAgeError("Please enter your age");
        } else if (!userDetails.isGenderChecked) {
            regView.setOnGenderError("Please select your gender");
        } else if (userDetails.dist.trim().isEmpty()) {
            regView.setOnDistrictSelectError("Please select your district");
        } else if (!userDetails.isAgreed) {
            regView.setOnTermsError("Please accept the terms and conditions");
        } else {
            regView.goToSmsVerif(userDetails);
        }
    }

    @Override
    public void registerUser(UserDetails userDetails, boolean isDualSim) {
        // Progress is shown first; the interactor hides it when registration fails or completes.
        smsVerifAct.showProgress("Registering");
        regInteractor.registerUser(smsVerifAct, userDetails, isDualSim);
    }
}
