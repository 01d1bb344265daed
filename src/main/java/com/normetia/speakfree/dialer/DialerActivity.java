/*
 * Checks the typed number, then starts CallService with that number and the screen height in
 * pixels, and places an ACTION_CALL whose URI joins the dial number and the typed number with a
 * comma. Returning to this screen stops the service again.
 */
package com.normetia.speakfree.dialer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.normetia.speakfree.R;
import com.normetia.speakfree.service.CallService;
import com.normetia.speakfree.utils.Constants;

/**
 * Calls a number through the service's dial number, with CallService showing the call overlay.
 */
public class DialerActivity extends AppCompatActivity {
    EditText numEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);
        numEt = (EditText) findViewById(R.id.dialer_num_et);
        findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                call(numEt.getText().toString());
            }
        });
    }

    private void call(String number) {
        // Only exactly ten ASCII digits pass. For example, "98765 4321" fails because of the
        // space, and "+919876543210" fails because of the plus sign and extra digits.
        if (!number.matches("\\d{10}")) {
            numEt.setError("Incorrect number");
            return;
        }
        startService(new Intent(this, CallService.class)
                .putExtra("calledNumber", number)
                .putExtra("deviceHeight", getResources().getDisplayMetrics().heightPixels));
        // Builds "tel:" + dial number + "," + typed number, for example tel:<dial
        // number>,9876543210.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Constants.getDialNo() + "," + number)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on first start, so every return to this screen, including after the
        // call, stops any CallService still running.
        stopService(new Intent(this, CallService.class));
    }
}
