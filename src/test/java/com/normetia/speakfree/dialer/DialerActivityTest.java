/*
 * Drives DialerActivity and CallService under Robolectric. A test contacts provider answers
 * lookups, the shadow WindowManager exposes the overlay views, and the shadow ContentResolver
 * records the call-log insert. The dialer tests check the started service and call intents and the
 * stop on resume. The service tests check the overlay text, the logged row and the overlay's
 * removal on destroy.
 */
package com.normetia.speakfree.dialer;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.normetia.speakfree.R;
import com.normetia.speakfree.service.CallService;
import com.normetia.speakfree.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {
    private Application app;

    /** The phone's contacts: one contact, Anu, at 9876543210. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers any query with the requested columns. Only a URI whose last segment is
         * 9876543210 gets a row, so every other number finds no contact.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("9876543210".equals(uri.getLastPathSegment())) {
                // The row holds two values, so a MatrixCursor accepts it only for a two-column
                // projection: the name, then 0.
                cursor.addRow(new Object[]{"Anu", 0});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered under the contacts authority before each test, so lookups through
        // ContactsContract reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void tenDigitNumberStartsTheOverlayAndCallsThroughTheDialNumberAndResumeStopsIt() {
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class).setup();
        DialerActivity dialer = controller.get();
        // setup() already ran onResume, which called stopService. Draining that record now means
        // the final getNextStoppedService returns the stop caused by the later resume.
        shadowOf(app).getNextStoppedService();
        dialer.numEt.setText("9876543210");
        dialer.findViewById(R.id.call_btn).performClick();

        Intent service = shadowOf(dialer).getNextStartedService();
        assertEquals(CallService.class.getName(), service.getComponent().getClassName());
        assertEquals("9876543210", service.getStringExtra("calledNumber"));
        // deviceHeight travels as an int and must equal the display height in pixels.
        assertEquals(dialer.getResources().getDisplayMetrics().heightPixels, service.getIntExtra("deviceHeight", 0));
        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + Constants.getDialNo() + ",9876543210", call.getData().toString());

        // Pausing then resuming runs onResume again, which must stop CallService.
        controller.pause().resume();
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void numberThatIsNotTenDigitsShowsTheErrorAndCallsNothing() {
        DialerActivity dialer = Robolectric.setupActivity(DialerActivity.class);
        // The space makes the text fail the ten-digit check, so no service or activity is started.
        dialer.numEt.setText("98765 4321");
        dialer.findViewById(R.id.call_btn).performClick();
        assertEquals("Incorrect number", dialer.numEt.getError().toString());
        assertNull(shadowOf(dialer).getNextStartedService());
        assertNull(shadowOf(dialer).getNextStartedActivity());
    }

    private ServiceController<CallService> startCallService(String number) {
        // Builds the same extras DialerActivity sends, with a fixed height of 1920.
        Intent intent = new Intent(app, CallService.class).putExtra("calledNumber", number).putExtra("deviceHeight", 1920);
        // create() followed by startCommand(flags 0, startId 1) delivers the intent, so the
        // overlay exists when this returns.
        return Robolectric.buildService(CallService.class, intent).create().startCommand(0, 1);
    }

    private List<View> overlays() {
        // The views currently added through the shadow WindowManager, which are the overlays the
        // service shows.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void callServiceShowsTheContactInAnOverlayLogsTheCallAndRemovesTheOverlay() {
        ServiceController<CallService> controller = startCallService("9876543210");
        List<View> views = overlays();
        assertEquals(1, views.size());
        assertEquals("Anu", text(views.get(0), R.id.nameTv));
        // The overlay shows the number with a +91 prefix, while the call log below keeps the ten
        // digits as typed.
        assertEquals("+919876543210", text(views.get(0), R.id.numTv));

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(controller.get().getBaseContext().getContentResolver()).getInsertStatements();
        // Uses the last insert, so earlier inserts on the same resolver do not affect the checks.
        ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
        assertEquals(CallLog.Calls.CONTENT_URI, inserts.get(inserts.size() - 1).getUri());
        assertEquals("9876543210", row.getAsString(CallLog.Calls.NUMBER));
        assertEquals("Anu", row.getAsString(CallLog.Calls.CACHED_NAME));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, (int) row.getAsInteger(CallLog.Calls.TYPE));
        // DATE must be recent: within 60000 ms of now.
        assertTrue(System.currentTimeMillis() - row.getAsLong(CallLog.Calls.DATE) < 60000);

        // Destroying the service must remove its overlay window.
        controller.destroy();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void callServiceNamesAnUnknownNumberUnknown() {
        // 9000000000 gets an empty cursor from Contacts, so the overlay falls back to the name
        // "Unknown".
        startCallService("9000000000");
        View overlay = overlays().get(0);
        assertEquals("Unknown", text(overlay, R.id.nameTv));
    }
}
