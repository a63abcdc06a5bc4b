// Stand-in for the support SDK's user identity.
package zendesk.core;

public interface Identity {
}
