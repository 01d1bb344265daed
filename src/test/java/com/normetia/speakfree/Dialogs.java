/*
 * Helpers that read and answer whatever dialog the app showed last.
 */
package com.normetia.speakfree;

import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The app's latest AlertDialog, as the tests read and answer it. */
public final class Dialogs {

    public static AlertDialog latestDialog() {
        // The cast fails if the latest dialog is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    public static void clickOk() {
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work posted by the button's handler runs before the test checks
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
