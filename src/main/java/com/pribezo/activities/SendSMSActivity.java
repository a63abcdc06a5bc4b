/*
 * Shows a preview of a text telling contacts the user's new phone number, then hands it to the
 * device's messaging app addressed to every number in the "extra_numbers" extra. The message is
 * built once from stored preferences and used for both the preview and the SMS body. When the
 * messaging app returns, the action is logged and RESULT_SENT is passed back before the screen
 * closes.
 */
package com.pribezo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.pribezo.R;

import java.util.List;

public class SendSMSActivity extends ActivityBase
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final List<String> listNumbers = getIntent().getStringArrayListExtra("extra_numbers");
        // Built once before the layout, so the preview label and the sms_body extra carry exactly
        // the same text.
        final String message = String.format("Hey! It's %s %s; this is my new phone number: %s. Please update your contact information.",
                getPreference("firstName"),
                getPreference("lastName"),
                formatPhoneNumber(getPreference("msisdn")));

        setContentView(R.layout.activity_sendsms);

        ((TextView)findViewById(R.id.lblSMSDetail)).setText(String.format("You have selected to share your info with %s contact%s. This is how your message will appear.",
                listNumbers.size(), listNumbers.size() > 1 ? "s" : ""));
        ((TextView)findViewById(R.id.lblSMSPreview)).setText(message);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StringBuilder sb = new StringBuilder();

                sb.append("sms:");
                for (int i = 0; i < listNumbers.size(); i++)
                {
                    // The prefix "sms:" is 4 characters, so any longer length means a number is
                    // already present and a comma must come first; numbers "555" and "777" give
                    // "sms:555,777".
                    if (sb.length() > 4)
                        sb.append(",");
                    sb.append(listNumbers.get(i));
                }

                // ACTION_SENDTO with an sms: URI opens a messaging app with the recipients filled
                // in, and the text goes in the sms_body extra.
                Intent intent = new Intent(Intent.ACTION_SENDTO,
                        Uri.parse(sb.toString()));
                intent.putExtra("sms_body", message);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any return from the messaging app logs the action and reports RESULT_SENT to the caller
        // before this screen closes.
        logAction(this, "smsContact");
        setResult(RESULT_SENT);
        finish();
    }

    private class SendSMSTask extends AsyncTask<Void, Void, Void>
    {
        private List<String> _listNumbers;
        private String _message;

        public SendSMSTask(List<String> listNumbers, String message)
        {
            _listNumbers = listNumbers;
            _message = message;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            for (String number : _listNumbers)
            {
                SmsManager sms = SmsManager.getDefault();
                sms.sendTextMessage(number, null, _message, null, null);
            }
            logAction(SendSMSActivity.this, "smsContact");
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... text)
        {
        }

        @Override
        protected void onPostExecute(Void result)
        {
            dismissProgressDialog();

            AlertDialog.Builder builder = new AlertDialog.Builder(SendSMSActivity.this);
            builder.setMessage("Your messages have been sent.");
            builder.setNegativeButton(R.string.dlg_button_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                    setResult(RESULT_SENT);
                    finish();
                }});
            builder.show();
        }
    }
}
