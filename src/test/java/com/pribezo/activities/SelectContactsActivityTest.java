/*
 * Tests the contact picker against a fake contacts provider registered under the ContactsContract
 * authority. The provider gives three phone rows, and the list is expected to show two entries,
 * because Alice's two rows are the same number once formatted. The test ticks rows and checks that
 * Next is enabled only while a row is ticked. It then reloads the list with pause and resume and
 * checks that ticks survive. Finally it follows the Next and Add buttons, and checks that only a
 * RESULT_SENT reply from the SMS screen finishes the picker.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pribezo.AppTest;
import com.pribezo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

public class SelectContactsActivityTest extends AppTest {

    /**
     * The device's contacts: one row per phone number, by name.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Ignores the URI, projection, selection and sort order, and returns the same rows in the
         * order they were added, with only the name and number columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            rows.addRow(new Object[] {"Alice", "555-123-4567"});
            // Same digits as the row above in another format; after formatting both read "(555)
            // 123-4567".
            rows.addRow(new Object[] {"Alice", "(555) 123-4567"});
            // Carries a country code; the test expects it to reach the SMS screen as "(555)
            // 765-4321".
            rows.addRow(new Object[] {"Bob", "+1 555 765 4321"});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void ticksTheContactsToShareWithAndClosesOnceSent() {
        // Registered before the activity is built, so its first contacts query reaches this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granted before setup(), which runs the activity through onResume, so the list is filled
        // when the assertions start.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<SelectContactsActivity> controller = Robolectric.buildActivity(SelectContactsActivity.class).setup();
        SelectContactsActivity activity = controller.get();
        ListView contacts = activity.findViewById(R.id.listViewContact);
        View next = activity.findViewById(R.id.btnNext);

        // Three rows give two entries: the two Alice rows merge into one.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("(555) 123-4567", ((TextView) contacts.getChildAt(0).findViewById(R.id.number)).getText().toString());
        assertEquals("Bob", ((TextView) contacts.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertFalse(next.isEnabled());
        // Clicking the same row twice ticks it and then unticks it, and Next follows whether any
        // tick remains.
        shadowOf(contacts).performItemClick(0);
        assertTrue(((CheckBox) contacts.getChildAt(0).findViewById(R.id.checkContact)).isChecked());
        assertTrue(next.isEnabled());
        shadowOf(contacts).performItemClick(0);
        assertFalse(next.isEnabled());

        // Both rows are ticked again before the reload, so the ticks can be checked afterwards.
        shadowOf(contacts).performItemClick(0);
        shadowOf(contacts).performItemClick(1);
        // Coming back reloads the contacts; the ticks stay.
        controller.pause().resume();
        // Runs work that the reload posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) contacts.getChildAt(1).findViewById(R.id.checkContact)).isChecked());
        next.performClick();
        Intent send = nextStartedActivity();
        assertEquals(SendSMSActivity.class.getName(), send.getComponent().getClassName());
        List<String> numbers = send.getStringArrayListExtra("extra_numbers");
        // One number per ticked entry, given in formatted form rather than as the provider stored
        // it.
        assertEquals(2, numbers.size());
        assertTrue(numbers.contains("(555) 765-4321"));

        // Add hands off to the system contact editor through ACTION_INSERT with the contacts
        // directory type.
        activity.findViewById(R.id.btnAdd).performClick();
        Intent add = nextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, add.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, add.getType());

        // Results come back under the send intent; a cancel keeps the picker open, while
        // RESULT_SENT from SendSMSActivity closes it.
        shadowOf(activity).receiveResult(send, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(send, ActivityBase.RESULT_SENT, null);
        assertTrue(activity.isFinishing());
    }
}
