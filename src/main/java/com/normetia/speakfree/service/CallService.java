/*
 * Shows a translucent overlay during a call with the called number and the contact name found for
 * it, and adds the call to the call log through SFCallLogAdapter. On each start it reads the
 * screen height and number from the intent, looks up the name and logs the call. It then sizes the
 * window to a third of the height and moves it vertically by an offset that depends on the
 * manufacturer, model and release before adding it. Destroying the service removes the overlay
 * view.
 */
package com.normetia.speakfree.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.normetia.speakfree.R;
import com.normetia.speakfree.calllogadapter.SFCallLogAdapter;
import com.normetia.speakfree.utils.Constants;

public class CallService extends Service {
    WindowManager.LayoutParams callingNumberParams;
    private WindowManager windowManager;
    View onCallView;
    TextView nameTv, numTv;
    TelephonyManager telephonyManager;
    SFCallLogAdapter sfCallLogAdapter;
    /**
     * contactName starts as "Unknown" and is replaced only when the contact lookup returns a row.
     */
    String contactName = "Unknown", calledNum, deviceModel;
    int idleOccured;
    public CallService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        idleOccured = 0;
        int deviceHeight = 0, quarterDeviceHeight = 0, serviceWindowHeight;
        deviceModel = Build.MODEL;

        try {
            // A null intent (for example after a START_STICKY restart) throws here, and the
            // service then stops without an overlay. A deviceHeight of 1920 gives 480.
            deviceHeight = intent.getIntExtra("deviceHeight", 0);
            calledNum = intent.getStringExtra("calledNumber");
            quarterDeviceHeight = deviceHeight / 4;

        } catch (NullPointerException ne) {
            stopSelf();
            return START_NOT_STICKY;
        }

        Constants.setLog("service onStartCommand");


        if (Build.MANUFACTURER.equals("samsung")) {
            Constants.setLog("service samsung");
            // With a deviceHeight of 1920, the window is 640 pixels tall.
            serviceWindowHeight = deviceHeight / 3;
        } else
            serviceWindowHeight = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? deviceHeight / 3 : deviceHeight / 3;

        onCallView = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.oncall_service, null);
        nameTv = (TextView) onCallView.findViewById(R.id.nameTv);
        numTv = (TextView) onCallView.findViewById(R.id.numTv);
        sfCallLogAdapter = new SFCallLogAdapter();
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // The +91 prefix is added for display only; the contact lookup and call log use calledNum
        // without it.
        numTv.setText("+91" + calledNum);
        getContactName();

        try {
            sfCallLogAdapter.addNumToCallLog(getBaseContext().getContentResolver(), contactName, calledNum);
        }catch (NullPointerException ns){

        }

        nameTv.setText(contactName);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // The window fills the screen width and is drawn as a system overlay above other apps.
        // FLAG_LAYOUT_NO_LIMITS lets the y offsets below push it past the screen edges.
        callingNumberParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, serviceWindowHeight, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);

        callingNumberParams.x = 0;
        // Offsets are per device, for example quarterDeviceHeight 480 gives y -510 on samsung and
        // -380 on asus. Because && binds tighter than ||, model C6602 matches with any manufacturer.
        if (Build.MANUFACTURER.equals("samsung"))
            callingNumberParams.y = -quarterDeviceHeight - 30;
        else if (Build.MANUFACTURER.equals("HTC") && Build.MODEL.contains("Desire 828 dual") || deviceModel.equalsIgnoreCase("C6602"))
            callingNumberParams.y = 0;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (Build.MANUFACTURER.equals("asus"))
                callingNumberParams.y = -quarterDeviceHeight + 100;
            else
                callingNumberParams.y = -quarterDeviceHeight - 30;
        } else
            callingNumberParams.y = (Build.MANUFACTURER.equals("asus")) ? -quarterDeviceHeight + 100 : -quarterDeviceHeight;

        windowManager.addView(onCallView, callingNumberParams);

        return START_STICKY;
    }

    public void getContactName() {

        // Uri.encode escapes characters such as + and spaces, so the number forms a single path
        // segment of the PhoneLookup filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(calledNum));
        try {
            Cursor contactNameCur = getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup.PHOTO_ID},
                    null, null, null);
            // When several contacts match, the name from the last row wins.
            while (contactNameCur.moveToNext()) {

                contactName = contactNameCur.getString(0);
            }
            contactNameCur.close();
        } catch (IllegalStateException ise) {
            Constants.setLog("getContactName RuntimeException " + ise.toString());
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeView();
    }

    /**
     * Any error from removing the view is swallowed, and stopSelf runs only when the removal
     * succeeds.
     */
    public void removeView() {
        if (onCallView != null) {
            try {
                windowManager.removeView(onCallView);
                stopSelf();
            } catch (Exception e) {

            }
        }
    }
}
