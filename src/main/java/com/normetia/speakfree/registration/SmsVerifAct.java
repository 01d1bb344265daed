/*
 * Collects the user's one or two mobile numbers and, on releases below the version cut-off, each
 * SIM's operator, then validates them and hands them to a registration presenter. onCreate looks
 * up the views and attaches listeners. setViews then uses the OS version to decide whether the
 * operator choices and SIM-count selector are shown and whether a second SIM is expected. The
 * submit button runs checkRegEntries, which fills the UserDetails passed in the launching intent
 * and calls regUser. The presenter reports back through showProgress, hideProgress, setAlertError
 * and onUserRegistered; the last one records the login, opens the dialer, drops the SMS receiver
 * and closes the screen.
 */
package com.normetia.speakfree.registration;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normetia.speakfree.R;
import com.normetia.speakfree.dialer.DialerActivity;
import com.normetia.speakfree.utils.Constants;
import com.normetia.speakfree.utils.LoadingDialog;
import com.normetia.speakfree.utils.UserDetails;
import com.normetia.speakfree.utils.Utils;

public class SmsVerifAct extends AppCompatActivity {

    final String TAG = "SmsVerifAct ";
    RadioGroup simCountRg, sim1OperRg, sim2OperRg;
    RadioButton singleSimRb, dualSimRb, oper1Rb, oper2Rb;
    /**
     * Stays null until regUser registers it on newer releases; onUserRegistered and onDestroy
     * unregister it only when it is non-null.
     */
    RegInteractorImpl.IncomingSmsReceiver incomingSms;
    LinearLayout oper1Ll, oper2Ll;
    RelativeLayout sim1DetailsRl, sim2DetailsRl;
    Button subBtn;
    String oper1, oper2;
    EditText mob1Et, mob2Et;
    TextView oper1Tv, oper2Tv, headTv;
    private LoadingDialog mLoadingDialog;
    /**
     * The operator flags become true on the first change in their group and are never reset.
     * isDualSim is set in setViews and then by the SIM-count buttons, while greaterThanLolli is
     * fixed once in setViews.
     */
    boolean oper1Checked = false, oper2Checked = false, isDualSim, greaterThanLolli;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verif);
        initViews();
        setViews();

        mLoadingDialog = new LoadingDialog(this);
    }


    public void initViews() {
        headTv = (TextView) findViewById(R.id.head_tv);
        simCountRg = (RadioGroup) findViewById(R.id.sim_rg);
        sim1DetailsRl = (RelativeLayout) findViewById(R.id.sim1_info_rl);
        sim2DetailsRl = (RelativeLayout) findViewById(R.id.sim2_info_rl);
        mob1Et = (EditText) findViewById(R.id.mob1_et);
        oper1Tv = (TextView) findViewById(R.id.oper1_tv);
        oper1Ll = (LinearLayout) findViewById(R.id.oper1_ll);
        sim1OperRg = (RadioGroup) findViewById(R.id.oper1_rg);
        mob2Et = (EditText) findViewById(R.id.mob2_et);
        oper2Tv = (TextView) findViewById(R.id.oper2_tv);
        oper2Ll = (LinearLayout) findViewById(R.id.oper2_ll);
        sim2OperRg = (RadioGroup) findViewById(R.id.oper2_rg);
        singleSimRb = (RadioButton) findViewById(R.id.single_rb);
        dualSimRb = (RadioButton) findViewById(R.id.double_rb);
        subBtn = (Button) findViewById(R.id.sub_btn);

        // Called last because every listener it attaches needs a view looked up above.
        setOnClick();

    }

    private void setOnClick() {

        singleSimRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setSimIpFields shows the second SIM only for the exact text "Dual sim", so any
                // other label such as "Single" hides it.
                setSimIpFields("Single");
                isDualSim = false;
            }
        });

        dualSimRb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSimIpFields("Dual sim");
                isDualSim = true;
            }
        });

        sim1OperRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The flag is set before the switch, so an unmatched id still counts as a chosen
                // operator while oper1 keeps its earlier value, which may be null.
                oper1Checked = true;
                switch (checkedId) {
                    case R.id.airtel_1_rb:
                        oper1 = "Airtel";
                        break;
                    case R.id.bsnl_1_rb:
                        oper1 = "BSNL";
                        break;
                    case R.id.idea_1_rb:
                        oper1 = "IDEA";
                        break;
                    case R.id.reliance_1_rb:
                        oper1 = "Reliance";
                        break;
                    case R.id.docomo_1_rb:
                        oper1 = "Docomo";
                        break;
                    case R.id.vodafone_1_rb:
                        oper1 = "Vodafone";
                        break;
                    default:
                        break;
                }
            }
        });

        sim2OperRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                oper2Checked = true;
                switch (checkedId) {
                    case R.id.airtel_2_rb:
                        oper2 = "Airtel";
                        break;
                    case R.id.bsnl_2_rb:
                        oper2 = "BSNL";
                        break;
                    case R.id.idea_2_rb:
                        oper2 = "IDEA";
                        break;
                    case R.id.reliance_2_rb:
                        oper2 = "Reliance";
                        break;
                    case R.id.docomo_2_rb:
                        oper2 = "Docomo";
                        break;
                    case R.id.vodafone_2_rb:
                        oper2 = "Vodafone";
                        break;
                    default:
                        break;
                }
            }
        });

        subBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkRegEntries();
            }
        });


    }

    private void setViews() {

        // On newer releases the operator groups and SIM-count selector are hidden, and the SIM
        // count comes from the device instead of the user.
        greaterThanLolli = UserDetails.isVersionGreaterThanLolli();
        if (greaterThanLolli) {
            headTv.setText("Mobile number details");
            isDualSim = UserDetails.isLollipopDualSim();
            sim1OperRg.setVisibility(View.GONE);
            sim2OperRg.setVisibility(View.GONE);
            simCountRg.setVisibility(View.GONE);
            oper1Tv.setVisibility(View.GONE);
            oper2Tv.setVisibility(View.GONE);

            if (!isDualSim) {
                sim2DetailsRl.setVisibility(View.GONE);
            }
        } else {
            // Older releases start as dual SIM, and the user can switch to one SIM with the
            // single-SIM button.
            isDualSim = true;
        }
    }

    private void checkRegEntries() {
        // Requires the launching intent to carry a UserDetails under the key "userDetails"; the
        // fields written below go into that object.
        UserDetails userDetails = (UserDetails) this.getIntent().getSerializableExtra("userDetails");

        Animation animationShake = AnimationUtils.loadAnimation(this, R.anim.shake);

        String mob1 = mob1Et.getText().toString();
        String mob2 = mob2Et.getText().toString();

        // Only the length is checked: "9876543210" passes, while "12345" or the 11-character
        // "+9198765432" is rejected.
        if (mob1.length() != 10) {
            mob1Et.setError("Incorrect number");
            mob1Et.startAnimation(animationShake);
            mob1Et.setFocusable(true);
        } else if (!oper1Checked && !greaterThanLolli) {
            oper1Ll.setFocusable(true);
            mob1Et.setFocusable(true);
            oper1Ll.startAnimation(animationShake);
            Utils.showSnackbar(this, "Please select operator for first sim");
        } else {

            // Checks stop at the first failure, so the second SIM is validated only after the
            // first SIM passes.
            if (isDualSim) {
                if (mob2.length() != 10) {
                    mob2Et.setError("Incorrect number");
                    mob2Et.startAnimation(animationShake);
                    mob2Et.setFocusable(true);
                } else if (!oper2Checked && !greaterThanLolli) {
                    oper2Ll.setFocusable(true);
                    oper2Ll.startAnimation(animationShake);
                    Utils.showSnackbar(this, "Please select operator for second sim");
                } else {
                    // On newer releases no operator group is shown, so oper1 and oper2 stay null
                    // and are stored as null.
                    userDetails.oper1 = oper1;
                    userDetails.oper2 = oper2;

                    regUser(userDetails, mob1, mob2);

                }
            } else {
                userDetails.oper1 = oper1;
                // A single-SIM registration stores empty strings for both the second operator and
                // the second number.
                userDetails.oper2 = "";
                regUser(userDetails, mob1, "");
            }
        }
    }


    public void setSimIpFields(String textRb) {

        if (textRb.equals("Dual sim")) {
            sim2DetailsRl.setVisibility(View.VISIBLE);
        } else {
            sim2DetailsRl.setVisibility(View.GONE);
        }
    }

    public void regUser(UserDetails userDetails, String n1, String n2) {
        userDetails.mob1 = n1;
        userDetails.mob2 = n2;

        // The SMS receiver is registered only on newer releases, once, and before the presenter
        // starts, so an SMS arriving during registration can reach it.
        if(greaterThanLolli && incomingSms == null)
            registerSmsReceiver();

        // A new presenter is built on every valid submit and is given this activity, so it can
        // call back the progress and result methods below.
        RegPresenter regPre = new RegPresenterImpl(this);
        regPre.registerUser(userDetails, isDualSim);
    }

    public void showProgress(String status) {
        mLoadingDialog.show(status, "Registration Process will take few Minutes");
    }


    public void hideProgress() {
        if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
        }
    }

    public void setAlertError(String error) {
        Utils.showSnackbar(this, error);
    }

    public void onUserRegistered() {
        // Posts the work to the UI thread, so the presenter may call this method from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The login flag is set before the dialer starts, so the dialer already sees the
                // user as logged in.
                Constants.setUserLogin(true);
                startActivity(new Intent(SmsVerifAct.this, DialerActivity.class));

                if (incomingSms != null) {
                    unregisterReceiver(incomingSms);
                    // Clearing the field stops onDestroy, which runs after finish, from
                    // unregistering the same receiver again; Android throws
                    // IllegalArgumentException for a receiver that is not registered.
                    incomingSms = null;
                }

                finish();
            }
        });
    }

    public boolean onUserRegSendSms() {
        // Always returns true.
        return true;
    }


    private void registerSmsReceiver() {
        // Listens for the system SMS_RECEIVED broadcast; priority 999 places this receiver ahead
        // of lower-priority receivers when the broadcast is delivered in order.
        IntentFilter smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        smsFilter.setPriority(999);
        incomingSms = new RegInteractorImpl.IncomingSmsReceiver();
        registerReceiver(incomingSms, smsFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (incomingSms != null)
            unregisterReceiver(incomingSms);
    }
}
