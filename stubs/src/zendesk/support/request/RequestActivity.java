// Stand-in for the support SDK's request screen: shows the request it is given, or opens a new one.
package zendesk.support.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import zendesk.support.Support;

public class RequestActivity extends Activity {
    public static final String ACTION_DEEP_LINK = "zendesk.support.request.DEEP_LINK";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_FALLBACK_INTENT = "fallback_intent";

    private String _requestId;

    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _requestId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
        if (_requestId == null) {
            // Without an id, this stub at once adds a local request with the next count as its id;
            // the SDK instead shows a new-request form and creates the request on its server when
            // sent.
            _requestId = Support.INSTANCE.provider().requestProvider().createRequest().getId();
        }
        TextView textView = new TextView(this);
        textView.setText("Request " + _requestId);
        setContentView(textView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Support.INSTANCE.setShownRequestId(_requestId);
    }

    @Override
    protected void onPause() {
        Support.INSTANCE.setShownRequestId(null);
        super.onPause();
    }

    public static class Builder {
        private String _requestId;

        public Builder withRequestId(String requestId) {
            _requestId = requestId;
            return this;
        }

        /**
         * A broadcast that carries the request id and the intent to open when the request can't be.
         */
        public Intent deepLinkIntent(Context context, Intent fallbackIntent) {
            return new Intent(ACTION_DEEP_LINK)
                    .setPackage(context.getPackageName())
                    .putExtra(EXTRA_REQUEST_ID, _requestId)
                    .putExtra(EXTRA_FALLBACK_INTENT, fallbackIntent);
        }

        public void show(Context context) {
            context.startActivity(new Intent(context, RequestActivity.class)
                    .putExtra(EXTRA_REQUEST_ID, _requestId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
