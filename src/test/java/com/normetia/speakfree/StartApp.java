/*
 * A single runnable check that launches SplashScreen against the local BackendServer. It prints
 * the first dialog shown and the service info stored once the server has answered.
 */
package com.normetia.speakfree;

import android.Manifest;
import android.app.Application;
import android.support.v7.app.AlertDialog;

import com.normetia.speakfree.splash.SplashScreen;
import com.normetia.speakfree.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the app launched as a phone would, with Robolectric as its host and CALL_PHONE
 * granted, against the back-end stand-in on 127.0.0.1. Prints what the screen shows and the
 * service info the app stored. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Must come before SplashScreen is set up, so that base_url points at the local server
        // when the app first reads URL.
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // CALL_PHONE is the only permission granted here, so the splash screen runs with every
        // other permission refused.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.setupActivity(SplashScreen.class);

        // Reads the dialog the splash screen shows once set up, together with its positive
        // button's label.
        System.out.println("Screen: dialog \"" + Dialogs.message() + "\" ["
                + Dialogs.latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        // Waits until the dial number no longer equals this literal, which this check takes as the
        // sign that the server's service info was stored.
        Backend.waitFor(() -> !"18001231312".equals(Constants.getDialNo()));
        System.out.println("Service info stored: ProviderName=" + Constants.getProviderName()
                + " DailNo=" + Constants.getDialNo() + " SMSNo=" + Constants.getSMSNo()
                + " SMSRoutNo=" + Constants.getSMSRoute());
    }
}
