// Stand-in for the support SDK's request store: the requests created on this device.
package zendesk.support;

import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
    private final List<Request> _requests = new ArrayList<>();

    public void getAllRequests(ZendeskCallback<List<Request>> callback) {
        callback.onSuccess(new ArrayList<>(_requests));
    }

    /**
     * Called by the stand-in's RequestActivity when it opens a new request.
     */
    public Request createRequest() {
        Request request = new Request(String.valueOf(_requests.size() + 1));
        _requests.add(request);
        return request;
    }
}
