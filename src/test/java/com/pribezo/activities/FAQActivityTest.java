/*
 * Runs the FAQ screen in Robolectric after logging a number in. It checks that the
 * question-and-answer rows fill in from the reply and that the Spanish locale changes their text.
 * It also checks that a refused login code shows the server's message in an alert.
 */
package com.pribezo.activities;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribezo.AppTest;
import com.pribezo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class FAQActivityTest extends AppTest {

    /**
     * The login comes before the activity is built. The rows are filled in after setup returns, so
     * the two children are awaited rather than counted at once.
     */
    private LinearLayout faqsOf(String msisdn) throws Exception {
        logIn(msisdn);
        LinearLayout faqs = Robolectric.buildActivity(FAQActivity.class).setup().get().findViewById(R.id.layoutFAQ);
        waitFor(() -> faqs.getChildCount() == 2);
        return faqs;
    }

    private static String text(LinearLayout faqs, int index, int id) {
        return ((TextView) faqs.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheQuestionsWithTheirAnswers() throws Exception {
        LinearLayout faqs = faqsOf("5551230001");
        assertEquals("How do I check my balance?", text(faqs, 0, R.id.lblQuestion));
        assertEquals("Tap Buy a plan on the home page.", text(faqs, 1, R.id.lblAnswer));
    }

    @Test
    @Config(qualifiers = "es")
    public void asksForTheSpanishOnesOnASpanishPhone() throws Exception {
        assertEquals("¿Cómo consulto mi saldo?", text(faqsOf("5551230001"), 0, R.id.lblQuestion));
    }

    @Test
    public void aRefusalShowsTheServersMessage() {
        // The stored code is one the server refuses. No alert exists yet, so the baseline handed
        // to waitForAlert is null.
        preferences().edit().putString("msisdn", "5551230001").putString("login_code", "not-a-code").commit();
        Robolectric.buildActivity(FAQActivity.class).setup();
        assertEquals("Please log in again.", messageOf(waitForAlert(null)));
    }
}
