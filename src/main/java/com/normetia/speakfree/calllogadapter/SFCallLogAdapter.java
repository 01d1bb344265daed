/*
 * Inserts one outgoing-call row into the system call log through the given ContentResolver,
 * carrying the dialled number, the cached name and the current time.
 */
package com.normetia.speakfree.calllogadapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.CallLog;

/**
 * Writes the app's calls into the phone's call log.
 */
public class SFCallLogAdapter {

    public void addNumToCallLog(ContentResolver resolver, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.CACHED_NAME, name);
        // DATE is wall-clock milliseconds taken when the row is written.
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        resolver.insert(CallLog.Calls.CONTENT_URI, values);
    }
}
