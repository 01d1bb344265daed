/*
 * Decides where the app goes at launch. On API 23 and above it first asks for the CALL_PHONE
 * permission. Once that is granted, or on older versions, allPermGranted triggers the service-info
 * request and checks that an installer package is recorded. It then either shows a blocking dialog
 * pointing to the store, or waits 1.5 seconds before opening DialerActivity or
 * RegistrationActivity. That choice depends on the stored login flag and on whether the current
 * SIM serials match those saved in shared preferences. Every path ends by finishing this activity.
 */
package com.normetia.speakfree.splash;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.normetia.speakfree.R;
import com.normetia.speakfree.dialer.DialerActivity;
import com.normetia.speakfree.registration.RegistrationActivity;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.SharedPreferencesHelper;
import com.normetia.speakfree.utils.UserDetails;

import java.util.List;

public class SplashScreen extends AppCompatActivity {
    /**
     * Set in allPermGranted and again in checkLogin. lolliSimChanged reads it on the single-SIM
     * path, so it must be assigned before that runs.
     */
    TelephonyManager tm;
    private SplashInteractor splashInteractor = new SplashInteractorImpl();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // isVerMorAbove is true only above API 22, where runtime permissions must be requested;
        // older devices go straight to allPermGranted.
        if (UserDetails.isVerMorAbove()) {
            if (ActivityCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult, which does not check the
                // request code.
                ActivityCompat.requestPermissions(SplashScreen.this, new
                        String[]{
                        Manifest.permission.CALL_PHONE
                }, Constants.PERMISSION_CALL);
            } else
                allPermGranted();
        } else
            allPermGranted();
    }


    /**
     * The dialog is not cancelable, so the only way out is its button, which opens the store page
     * and finishes the activity.
     */
    private void showNotGenuine() {
        new AlertDialog.Builder(SplashScreen.this)
                .setTitle("Speakfree")
                .setMessage("Download Speakfree from Google Play")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goToLink();
                    }
                }
                )
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .create()
                .show();
    }

    private void checkLogin() {
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // The 1500 ms delay keeps the splash visible. The destination is decided when the runnable
        // runs, not when it is posted.
        new Handler().postDelayed(new Runnable() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
            public void run() {
                // From API 22, a logged-in user reaches the dialer only if lolliSimChanged reports
                // the same SIMs; anyone else goes to registration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (Constants.getUserLogin()) {
                        if (!lolliSimChanged()) {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, DialerActivity.class));
                            SplashScreen.this.finish();
                        } else {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, RegistrationActivity.class));
                            SplashScreen.this.finish();
                        }
                    } else {
                        SplashScreen.this.startActivity(new Intent(SplashScreen.this, RegistrationActivity.class));
                        SplashScreen.this.finish();
                    }
                } else {
                    try {
                        // getUserLogin is checked first, so the serial is read only for logged-in
                        // users. When no serial was saved, the "no value" default fails to match
                        // and the user is sent to registration.
                        if (Constants.getUserLogin() && tm.getSimSerialNumber().equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_1_SERIAL, "no value"))) {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, DialerActivity.class));
                            SplashScreen.this.finish();
                        } else {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, RegistrationActivity.class));
                            SplashScreen.this.finish();
                        }
                    } catch (NullPointerException n) {
                        if (!Constants.getUserLogin()) {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, RegistrationActivity.class));
                            SplashScreen.this.finish();
                        } else {
                            SplashScreen.this.startActivity(new Intent(SplashScreen.this, DialerActivity.class));
                            SplashScreen.this.finish();
                        }
                    }
                }

                SplashScreen.this.finish();
            }
        }, 1500);
    }

    private void goToLink() {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.normetia.speakfree")));
        finish();
    }

    /**
     * The installer name is null when no installer is recorded, as with a sideloaded package; any
     * non-null installer passes.
     */
    private boolean isFromPlay() {
        return this.getPackageManager().getInstallerPackageName("com.normetia.speakfree") != null;
    }

    /**
     * Returns false when the active SIMs match the saved serials. With two subscriptions, both
     * ICCIDs must match the saved pair in either order: with Sim1Serial=A and Sim2Serial=B saved,
     * [A, B] and [B, A] pass, but [A, C] reports a change. With any other non-zero count, the
     * TelephonyManager serial is compared with Sim1Serial. A NullPointerException, such as a null
     * TelephonyManager serial, counts as unchanged.
     */
    public boolean lolliSimChanged() {
        boolean simChanged;
        SubscriptionManager subscriptionManager;
        subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> activeSubscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

        try {
            if (activeSubscriptionInfoList != null && !activeSubscriptionInfoList.isEmpty()) {
                int simCount = activeSubscriptionInfoList.size();
                if (simCount == 2) {
                    String serialSim1 = activeSubscriptionInfoList.get(0).getIccId();
                    String serialSim2 = activeSubscriptionInfoList.get(1).getIccId();
                    if (serialSim1.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_1_SERIAL, "no value")) && serialSim2.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_2_SERIAL, "no value"))
                            || (serialSim1.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_2_SERIAL, "no value")) && serialSim2.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_1_SERIAL, "no value")))) {
                        simChanged = false;
                    } else {
                        simChanged = true;
                    }
                } else {
                    // Both slot branches run the same comparison, so the slot index does not
                    // change the result. Three or more subscriptions also end up here.
                    int simSlotNumber = activeSubscriptionInfoList.get(0).getSimSlotIndex();
                    if (simSlotNumber == 1) {
                        String serialSim1 = tm.getSimSerialNumber();
                        if (serialSim1.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_1_SERIAL, "no value"))) {
                            simChanged = false;
                        } else {
                            simChanged = true;
                        }
                    } else {
                        String serialSim1 = tm.getSimSerialNumber();
                        if (serialSim1.equals(SharedPreferencesHelper.getString(SplashScreen.this, Constants.SIM_1_SERIAL, "no value"))) {
                            simChanged = false;
                        } else {
                            simChanged = true;
                        }
                    }
                }
            } else {
                // A null or empty subscription list counts as a changed SIM, which sends a
                // logged-in user to registration.
                simChanged = true;
            }
        } catch (NullPointerException e) {
            simChanged = false;
        }
        return simChanged;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, so an empty grantResults array, as from an interrupted request, proceeds as
        // if the permission were granted.
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                granted = false;
        }

        if (!granted) showGrantPermPop();
        else allPermGranted();

    }


    /**
     * The dialog is not cancelable; pressing Ok finishes the activity.
     */
    public void showTimeOutPop() {
        new AlertDialog.Builder(this)
                .setTitle("Alert")
                .setMessage("Speakfree works from 9am to 9pm")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * The permission is not requested again. The dialog only closes the activity, leaving the user
     * to change the permission in settings.
     */
    public void showGrantPermPop() {
        new AlertDialog.Builder(this)
                .setTitle("Permission")
                .setMessage("These permissions are required for running these app. Please change the permissions in settings")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }
                )
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();

    }

    public void allPermGranted() {
        // The service request is queued before the installer check, so it is sent even when the
        // not-genuine dialog follows.
        splashInteractor.checkServiceInfo();
        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (isFromPlay()) checkLogin();
        else showNotGenuine();
    }
}
