// Stand-in for the support SDK's anonymous user: a name identifier.
package zendesk.core;

/**
 * Builds an identity holding just the name identifier set on its builder, null if never set.
 */
public class AnonymousIdentity implements Identity {
    private final String _nameIdentifier;

    private AnonymousIdentity(String nameIdentifier) {
        _nameIdentifier = nameIdentifier;
    }

    public static class Builder {
        private String _nameIdentifier;

        public Builder withNameIdentifier(String nameIdentifier) {
            _nameIdentifier = nameIdentifier;
            return this;
        }

        public Identity build() {
            return new AnonymousIdentity(_nameIdentifier);
        }
    }
}
