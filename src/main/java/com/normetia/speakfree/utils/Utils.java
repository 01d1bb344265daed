/*
 * Holds the app's single Volley queue and small view and timing helpers.
 */
package com.normetia.speakfree.utils;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.util.TypedValue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class Utils {
    private static RequestQueue requestQueue;

    /**
     * Created on first use and then shared. It is synchronized so two threads cannot create two
     * queues, and it needs MyApplication's context to be set already.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(MyApplication.getContext());
        }
        return requestQueue;
    }

    public static void showSnackbar(Activity activity, String message) {
        Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Example: 16 dp on a screen with density 2.0 gives 32.0 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Blocks the calling thread for a moment, to space out messages sent one after another.
     */
    public static void delay() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so the caller still
            // sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
