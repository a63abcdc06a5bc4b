/*
 * Adapts Volley's Request to a JSON POST API. The constructor fixes the method, URL and error
 * listener. getBody serialises the stored request object with Gson. parseNetworkResponse decodes
 * the reply bytes into the target class on a Volley worker thread. deliverResponse then passes the
 * result to the listener on the delivery thread. When no headers are given, Volley's default
 * headers are sent.
 */
package com.pribezo.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * POSTs the request object as JSON and parses the reply into the given class. API replies are
 * never cached, since every POST asks for the current state.
 */
public class GsonRequest<T> extends Request<T> {
    private final Gson _gson = new Gson();
    private final Object _request;
    private final Class<T> _clazz;
    private final Map<String, String> _headers;
    private final Response.Listener<T> _listener;

    public GsonRequest(String url, Object request, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, errorListener);
        this._request = request;
        this._clazz = clazz;
        this._headers = headers;
        this._listener = listener;
        // Turning caching off means two identical POST bodies never share a stored reply.
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return _headers != null ? _headers : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return _gson.toJson(_request).getBytes(Charset.forName("UTF-8"));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset is taken from the reply's Content-Type header, falling back to UTF-8
            // when none is named.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Volley requires cache headers in a success response, so they are parsed even though
            // this request is not cached.
            return Response.success(_gson.fromJson(json, _clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            // An unknown charset name or malformed JSON becomes a ParseError, which Volley routes
            // to the error listener instead of the success listener.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Callers that ignore the reply pass no listener.
     */
    @Override
    protected void deliverResponse(T response) {
        if (_listener != null) {
            _listener.onResponse(response);
        }
    }
}
