/*
 * Opens the SMS screen with the numbers passed in "extra_numbers" and with a stored phone number
 * and name in preferences. It checks the count sentence, including the singular for one contact,
 * and the message preview. It then checks the ACTION_SENDTO intent handed to the messaging app:
 * the recipients are comma-joined in an sms: URI and the text is in sms_body. Last, it checks that
 * a RESULT_OK reply finishes the screen with RESULT_SENT and logs an smsContact action.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pribezo.AppTest;
import com.pribezo.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class SendSMSActivityTest extends AppTest {

    private SendSMSActivity open(String... numbers) {
        // commit() writes synchronously, so the activity built next reads this profile at
        // creation.
        preferences().edit().putString("msisdn", "5551230001").putString("firstName", "Ana").putString("lastName", "Lopez").commit();
        // The list is copied into an ArrayList, since putStringArrayListExtra takes that type and
        // List.of is immutable.
        return Robolectric.buildActivity(SendSMSActivity.class, new Intent(app(), SendSMSActivity.class)
                .putStringArrayListExtra("extra_numbers", new ArrayList<>(List.of(numbers)))).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void handsTheNumbersAndTextToTheMessagingAppAndReportsItSent() {
        SendSMSActivity activity = open("(555) 123-4567", "(555) 765-4321");
        assertEquals("You have selected to share your info with 2 contacts. This is how your message will appear.", text(activity, R.id.lblSMSDetail));
        // The stored "5551230001" appears formatted as "(555) 123-0001".
        String message = "Hey! It's Ana Lopez; this is my new phone number: (555) 123-0001. Please update your contact information.";
        assertEquals(message, text(activity, R.id.lblSMSPreview));

        activity.findViewById(R.id.btnSend).performClick();
        Intent sms = nextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Recipients are joined by a comma with no space, in the format they were passed.
        assertEquals("sms:(555) 123-4567,(555) 765-4321", sms.getDataString());
        assertEquals(message, sms.getStringExtra("sms_body"));

        // The messaging app's RESULT_OK becomes RESULT_SENT for the caller, which is the code that
        // closes the contact picker.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        assertEquals(ActivityBase.RESULT_SENT, shadowOf(activity).getResultCode());
        // The action is logged in the background, so the log is polled until the smsContact entry
        // appears.
        waitFor(() -> actionsLogged().stream().anyMatch(line -> line.contains("\"action_type\":\"smsContact\"")));
    }

    @Test
    public void oneContactIsNotPlural() {
        SendSMSActivity activity = open("(555) 123-4567");
        assertEquals("You have selected to share your info with 1 contact. This is how your message will appear.", text(activity, R.id.lblSMSDetail));
        activity.findViewById(R.id.btnSend).performClick();
        assertEquals("sms:(555) 123-4567", nextStartedActivity().getDataString());
    }
}
