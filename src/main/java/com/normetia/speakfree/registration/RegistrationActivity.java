/*
 * Registration screen that acts as the RegView for a RegPresenterImpl. onCreate binds the views
 * and runs checkForPerm. Where UserDetails.isVerMorAbove() holds, that method walks a fixed chain:
 * system write-settings access, then ten runtime permissions, then overlay drawing. Missing steps
 * resume through onActivityResult or onRequestPermissionsResult, and the presenter is only built
 * and asked for its phone-state check once the chain completes. Pressing Next hands the form
 * values to the presenter. The presenter answers through the callbacks here, which show field
 * errors, progress, a DND consent dialog, or move on to SmsVerifAct or DialerActivity.
 */
package com.normetia.speakfree.registration;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.normetia.speakfree.R;
import com.normetia.speakfree.dialer.DialerActivity;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.LoadingDialog;
import com.normetia.speakfree.utils.MyApplication;
import com.normetia.speakfree.utils.UserDetails;
import com.normetia.speakfree.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener, RegView {

    /**
     * Shown as-is in the app_ver_tv label during onCreate.
     */
    static final String apkVerName = "1.4";
    /**
     * Request codes passed to startActivityForResult by the two settings dialogs and matched again
     * in onActivityResult, so the two values must stay distinct.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 1234;
    public static int WRITE_SETT_PERMISSION_REQ_CODE = 12345;
    @Bind(R.id.regNameET)
    AppCompatEditText regNameET;
    @Bind(R.id.loginET)
    AppCompatEditText loginET;
    @Bind(R.id.ageET)
    AppCompatEditText ageET;
    @Bind(R.id.maleRB)
    AppCompatRadioButton maleRB;
    @Bind(R.id.femaleRB)
    AppCompatRadioButton femaleRB;
    @Bind(R.id.districtTV)
    AppCompatEditText districtTV;
    @Bind(R.id.agreeCB)
    CheckBox agreeCB;
    @Bind(R.id.next_btn)
    AppCompatButton nextBtn;
    @Bind(R.id.radioBtnLL)
    LinearLayout radioBtnLL;
    /**
     * Loaded in checkForPerm and replayed by every field error callback below.
     */
    Animation animationShake;
    private ListView mContextMenuLV;
    private PopupWindow popUpMessage;
    private View layoutOfPopup;
    private LoadingDialog mLoadingDialog;
    private RegPresenter mRegPresenter;
    /**
     * Set to true once either gender button is clicked and never reset, so it records only that a
     * choice was made. Which gender was chosen is read from maleRB when Next is pressed.
     */
    private Boolean isGenderChecked = false;
    /**
     * Clears a field's error text once the user leaves it. The cast assumes the listener is
     * attached only to AppCompatEditText views, as it is for the name, login and age fields.
     */
    private View.OnFocusChangeListener myFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                ((AppCompatEditText) v).setError(null);
            }
        }
    };
    /**
     * Mirrors the single checkbox in the deactDND dialog and is read when that dialog's OK button
     * is pressed.
     */
    boolean dndAccepted;
    /**
     * Holds exactly one entry, so the multi-choice listener in deactDND has no need for the
     * selected index.
     */
    final CharSequence[] items = {"I agree to activate DND and Speakfree can send deactivation sms for receiving promotional SMS"};

    /**
     * View binding has to happen before checkForPerm, because that method attaches listeners to
     * the bound fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        ButterKnife.bind(this);
        ((TextView) findViewById(R.id.app_ver_tv)).setText(apkVerName);
        checkForPerm();
    }


    /**
     * Gates presenter creation behind the needed grants and also wires up the form. When
     * isVerMorAbove is false, the presenter is built at once and its phone-state check runs at the
     * end of this method. Otherwise each missing grant opens a dialog or a permission request and
     * returns here later, so mRegPresenter stays null until the whole chain succeeds.
     */
    private void checkForPerm() {
        mLoadingDialog = new LoadingDialog(this);
        if (!UserDetails.isVerMorAbove()) {
            mRegPresenter = new RegPresenterImpl(this);
        } else {
            if (Settings.System.canWrite(this)) {
                // Collects only the permissions still missing, so the system prompt lists just
                // those. When all ten are already held, no request is made and the overlay check
                // follows directly.
                List<String> notGranted = new ArrayList<>();
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.CALL_PHONE);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.READ_CALL_LOG);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.WRITE_CALL_LOG);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.READ_CONTACTS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.WRITE_CONTACTS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.READ_SMS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.SEND_SMS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.RECEIVE_SMS);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    notGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                if (notGranted.size() > 0) {
                    // onRequestPermissionsResult does not compare request code 5, so it treats any
                    // permission result as the answer to this request.
                    ActivityCompat.requestPermissions(this, notGranted.toArray(new String[]{}), 5);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!android.provider.Settings.canDrawOverlays(this)) {
                            showDrawAppPermPop();
                        } else {
                            mRegPresenter = new RegPresenterImpl(this);
                            mRegPresenter.checkForPhoneStateErrors(this);
                        }
                    }
                }
            } else {
                // Without write-settings access nothing else is checked yet. onActivityResult
                // calls this method again once that access is granted.
                showWriteSettPermPop();
            }
        }
        // Everything from here runs on every path, including repeat calls from onActivityResult,
        // so the loading dialog, popup and listeners are rebuilt on each call.
        animationShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        // Clicking either gender button clears the other, keeping at most one checked, and marks
        // that a gender was chosen.
        maleRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                femaleRB.setChecked(false);
                isGenderChecked = true;
            }
        });
        femaleRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGenderChecked = true;
                maleRB.setChecked(false);
            }
        });
        initPopUpLayout();
        districtTV.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        regNameET.setOnFocusChangeListener(myFocusChangeListener);
        loginET.setOnFocusChangeListener(myFocusChangeListener);
        ageET.setOnFocusChangeListener(myFocusChangeListener);
        // In the branch that built the presenter up front, the phone-state check waits until here,
        // after the views and listeners are ready.
        if (!UserDetails.isVerMorAbove()) {
            if (mRegPresenter != null) {
                mRegPresenter.checkForPhoneStateErrors(this);
            }
        }
    }


    /**
     * The grant counts only if every entry in grantResults is PERMISSION_GRANTED, and an empty
     * array leaves granted true. One denial leads to showGrantPermPop, whose button closes the
     * activity. On success the overlay check runs, matching the tail of checkForPerm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    showDrawAppPermPop();
                } else {
                    mRegPresenter = new RegPresenterImpl(this);
                    mRegPresenter.checkForPhoneStateErrors(this);
                }
            }
        } else {
            showGrantPermPop();
        }
    }

    /**
     * Opens the system write-settings screen for this package. The dialog cannot be cancelled, so
     * OK is the only way on, and onActivityResult re-checks the setting when the user returns.
     */
    public void showWriteSettPermPop() {
        new AlertDialog.Builder(this)
                .setTitle("Permission")
                .setMessage("Please grant write over apps permission from settings")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, WRITE_SETT_PERMISSION_REQ_CODE);
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Same pattern for the overlay permission screen, answered under OVERLAY_PERMISSION_REQ_CODE.
     */
    public void showDrawAppPermPop() {
        new AlertDialog.Builder(this)
                .setTitle("Permission")
                .setMessage("Please grant write permission from settings")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Dead-end dialog: with cancel disabled, its only button finishes the activity.
     */
    public void showGrantPermPop() {
        new AlertDialog.Builder(this)
                .setTitle("Permission")
                .setMessage("These permissions are required for running these app. Please change" +
                        " the permissions in settings")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Shown after the DND text is sent. Cancel is disabled and the OK handler is empty, so the
     * button only closes the dialog and the user stays on the form.
     */
    public void showPolicyPop() {
        new AlertDialog.Builder(this)
                .setTitle("Terms & Conditions")
                .setMessage("a. Registration will send SMS which may cost you as per your SMS plan\n" +
                        "b. Speakfree will work between 9am to 9pm only\n" +
                        "c. Connection of Calls from Speakfree is depending on available network connectivity\n" +
                        "d. Speakfree is not responsible if your call is not connected\n" +
                        "e. You may get maximum 5 calls per day\n" +
                        "f. Number of Calls will increase gradually")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .show();
    }

    /**
     * Builds one reusable popup around a list view. onClick refills that list from the states
     * array each time the district field is tapped. The width is 360dp converted to pixels, and
     * the height wraps the list.
     */
    private void initPopUpLayout() {
        layoutOfPopup = getLayoutInflater().inflate(R.layout.context_menu_layout, null);
        popUpMessage = new PopupWindow(this);
        mContextMenuLV = (ListView) layoutOfPopup.findViewById(R.id.contextLV);
        popUpMessage.setContentView(layoutOfPopup);
        popUpMessage.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popUpMessage.setWidth(Math.round(Utils.convertDpToPixel(360, this)));
        popUpMessage.setFocusable(true);
        popUpMessage.setTouchable(true);
        popUpMessage.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_container_shadow));
    }

    @Override
    public void onClick(View v) {
        // The adapter and the item click handler both read the same states array, so position
        // indexes the entry the user actually tapped. Choosing a state also clears any district
        // error.
        switch (v.getId()) {
            case R.id.districtTV: {
                ArrayAdapter statesAdapter = new ArrayAdapter(this, R.layout.context_menu_item
                        , getResources().getStringArray(R.array.states));
                mContextMenuLV.setAdapter(statesAdapter);
                popUpMessage.showAtLocation(districtTV, Gravity.CENTER, 0, 0);
                mContextMenuLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        districtTV.setText(getResources().getStringArray(R.array.states)[position]);
                        popUpMessage.dismiss();
                        districtTV.setError(null);
                    }
                });
                break;
            }
            // Passes the raw text of every field, plus the gender and terms flags, to the
            // presenter with no checks of its own. Problems come back through the setOn...Error
            // callbacks below.
            case R.id.next_btn: {
                UserDetails userDetails = new UserDetails(regNameET.getText().toString(),
                        loginET.getText().toString(), ageET.getText().toString(),
                        districtTV.getText().toString(), isGenderChecked, maleRB.isChecked(), agreeCB.isChecked());
                mRegPresenter.reg1Details(userDetails);
                break;
            }
            default:
                break;
        }
    }

    /**
     * mLoadingDialog is created in checkForPerm, which onCreate always runs, so it exists before
     * any presenter callback.
     */
    @Override
    public void showProgress(String status) {
        mLoadingDialog.show(status, "");
    }

    @Override
    public void hideProgress() {
        mLoadingDialog.cancel();
    }

    @Override
    public void setAlertError(String error) {
        Utils.showSnackbar(this, error);
    }

    /**
     * Each text field error pairs setError with the shake animation. myFocusChangeListener clears
     * the error once focus leaves the field.
     */
    @Override
    public void setOnNameError(String error) {
        regNameET.setError(error);
        regNameET.startAnimation(animationShake);
    }

    @Override
    public void setOnLoginIdError(String error) {
        loginET.setError(error);
        loginET.startAnimation(animationShake);
    }

    /**
     * The radio row has no error slot, so it is focused and shaken, and the message goes to a
     * snackbar instead.
     */
    @Override
    public void setOnGenderError(String error) {
        radioBtnLL.requestFocus();
        radioBtnLL.startAnimation(animationShake);
        Utils.showSnackbar(this, error);
    }

    @Override
    public void setOnAgeError(String error) {
        ageET.setError(error);
        ageET.startAnimation(animationShake);
    }

    /**
     * The district field is filled from the popup rather than typed, so it takes focus first to
     * make the error visible. Picking a state from the popup clears the error.
     */
    @Override
    public void setOnDistrictSelectError(String error) {
        districtTV.requestFocus();
        districtTV.setError(error);
        districtTV.startAnimation(animationShake);
    }

    /**
     * Focuses the terms checkbox before setting its error, so the error is shown on that control.
     */
    @Override
    public void setOnTermsError(String error) {
        agreeCB.requestFocus();
        agreeCB.setError(error);
        agreeCB.startAnimation(animationShake);
    }

    /**
     * Blocking alert: the styled dialog cannot be cancelled and its button finishes the activity,
     * so registration cannot go on after a phone-state error.
     */
    @Override
    public void showPhoneStateError(SpannableString error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.alert));
        builder.setMessage(error);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void showError(String error) {

    }

    /**
     * Marks the user as logged in before navigating. The navigation is posted with runOnUiThread,
     * so this callback may arrive from any thread. Finishing takes the registration screen off the
     * back stack.
     */
    @Override
    public void onUserRegistered() {
        Constants.setUserLogin(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(RegistrationActivity.this, DialerActivity.class));
                finish();
            }
        });
    }

    /**
     * Returns true unconditionally, so any caller that branches on it always takes the true path.
     */
    @Override
    public boolean onUserRegSendSms() {
        return true;
    }

    /**
     * putExtra requires UserDetails to be Parcelable or Serializable. Finishing here means Back
     * from SmsVerifAct does not return to this form.
     */
    @Override
    public void goToSmsVerif(UserDetails userDetails) {
        startActivity(new Intent(this, SmsVerifAct.class).putExtra("userDetails", userDetails));
        finish();
    }

    @Override
    public void setErrorShake() {

    }

    /**
     * Cancels the loading dialog so it does not outlive the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
        }
    }


    /**
     * The result code is ignored, and each branch queries the current setting instead. A refused
     * overlay grant ends in showGrantPermPop, which closes the activity. A refused write-settings
     * grant re-opens its own dialog, so that step repeats until access is given.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
                if (!android.provider.Settings.canDrawOverlays(this)) {
                    showGrantPermPop();
                } else {
                    mRegPresenter = new RegPresenterImpl(this);
                    mRegPresenter.checkForPhoneStateErrors(this);
                }
            }
            if (requestCode == WRITE_SETT_PERMISSION_REQ_CODE) {
                if (!Settings.System.canWrite(this)) {
                    showWriteSettPermPop();
                } else {
                    checkForPerm();
                }
            }
        }
    }

    /**
     * Asks for DND consent with a single checkbox. On OK with the box ticked, it sends a STOP text
     * to the fixed number and then shows the terms dialog. On OK without the tick, the activity
     * finishes.
     */
    @Override
    public void deactDND() {
        new AlertDialog.Builder(this)
                .setTitle("Speakfree")
                .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected,
                                        boolean isChecked) {
                        if (isChecked) {
                            dndAccepted = true;
                        } else {
                            dndAccepted = false;
                        }
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dndAccepted) {
                            // With two active SIMs the STOP message is sent from each of them
                            if (UserDetails.isVersionGreaterThanLolli()) {
                                // SubscriptionManager.from and getSmsManagerForSubscriptionId need
                                // API level 22. When the enclosing check fails, the default
                                // SmsManager is used instead.
                                SubscriptionManager subscriptionManager = SubscriptionManager.from(MyApplication.getContext());
                                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();

                                // A null list means no active subscription info was returned, so
                                // the single send goes through the default manager.
                                if (subscriptionInfoList != null) {
                                    if (subscriptionInfoList.size() == 2) {
                                        // A NullPointerException on the first SIM is swallowed
                                        // with no fallback. One on the second SIM falls back to
                                        // the default manager. Utils.delay is called between the
                                        // two sends.
                                        int subscriptionId = subscriptionInfoList.get(0).getSubscriptionId();
                                        try {
                                            SmsManager.getSmsManagerForSubscriptionId(subscriptionId).sendTextMessage("1909", null, "STOP", null, null);
                                        } catch (NullPointerException e) {
                                        }
                                        Utils.delay();

                                        subscriptionId = subscriptionInfoList.get(1).getSubscriptionId();
                                        try {
                                            SmsManager.getSmsManagerForSubscriptionId(subscriptionId).sendTextMessage("1909", null, "STOP", null, null);
                                        } catch (NullPointerException e) {
                                            SmsManager.getDefault().sendTextMessage("1909", null, "STOP", null, null);
                                        }

                                    } else {
                                        // With one active SIM, or more than two, a single message
                                        // goes through the default manager.
                                        SmsManager.getDefault().sendTextMessage("1909", null, "STOP", null, null);
                                    }
                                } else {
                                    SmsManager.getDefault().sendTextMessage("1909", null, "STOP", null, null);
                                }

                            } else {
                                SmsManager.getDefault().sendTextMessage("1909", null, "STOP", null, null);
                            }
                            // The terms dialog appears only after a send attempt, and its OK
                            // leaves the user on the form.
                            showPolicyPop();
                        } else {
                            finish();
                        }
                    }
                })
                .setIcon(R.drawable.ic_dialog_alert)
                .setCancelable(false)
                .create()
                .show();
    }
}
