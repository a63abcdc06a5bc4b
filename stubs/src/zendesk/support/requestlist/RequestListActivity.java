// Stand-in for the support SDK's request list screen: lists the requests created on this device.
package zendesk.support.requestlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

import zendesk.support.Request;
import zendesk.support.Support;

public class RequestListActivity extends Activity {
    public static Builder builder() {
        return new Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        setContentView(textView);
        // Lists only requests made by this stub's RequestActivity in this process and never calls
        // onError, while the SDK fetches the user's requests from its server.
        Support.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                for (Request request : requests) {
                    textView.append("Request " + request.getId() + "\n");
                }
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
            }
        });
    }

    public static class Builder {
        public void show(Context context) {
            context.startActivity(new Intent(context, RequestListActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
