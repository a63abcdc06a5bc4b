// Stand-in for the support SDK's support module (a ticketing service, not served here): knows the
// requests created on this device and which one its RequestActivity shows.
package zendesk.support;

import android.content.Context;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private final SupportProvider _provider = new SupportProvider();
    private String _shownRequestId;

    public void init(Zendesk zendesk) {
    }

    public SupportProvider provider() {
        return _provider;
    }

    /**
     * True only while RequestActivity shows that request, which then refreshes itself.
     */
    public boolean refreshRequest(String requestId, Context context) {
        return requestId != null && requestId.equals(_shownRequestId);
    }

    /**
     * Called by the stand-in's RequestActivity as it shows a request (null once it no longer does).
     */
    public void setShownRequestId(String requestId) {
        _shownRequestId = requestId;
    }

    public static class SupportProvider {
        private final RequestProvider _requestProvider = new RequestProvider();

        public RequestProvider requestProvider() {
            return _requestProvider;
        }
    }
}
