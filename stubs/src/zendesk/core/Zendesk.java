// Stand-in for the support SDK's core (a ticketing service, not served here): keeps its settings and
// the identity it is given, and registers push identifiers on this device only.
package zendesk.core;

import android.content.Context;

import com.zendesk.service.ZendeskCallback;

public enum Zendesk {
    INSTANCE;

    private boolean _initialized;
    private Identity _identity;
    private final ProviderStore _providerStore = new ProviderStore();

    public void init(Context context, String url, String appId, String clientId) {
        _initialized = true;
    }

    public boolean isInitialized() {
        return _initialized;
    }

    public void setIdentity(Identity identity) {
        _identity = identity;
    }

    public ProviderStore provider() {
        return _providerStore;
    }

    public static class ProviderStore {
        private final PushRegistrationProvider _pushRegistrationProvider = new PushRegistrationProvider();

        public PushRegistrationProvider pushRegistrationProvider() {
            return _pushRegistrationProvider;
        }
    }

    public static class PushRegistrationProvider {
        private String _identifier;

        public void registerWithDeviceIdentifier(String identifier, ZendeskCallback<String> callback) {
            _identifier = identifier;
            callback.onSuccess(identifier);
        }
    }
}
