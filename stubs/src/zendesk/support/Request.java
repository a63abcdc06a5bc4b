// Stand-in for the support SDK's support request: its id.
package zendesk.support;

public class Request {
    private final String _id;

    Request(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }
}
