/*
 * Sends a request whose body is a preset string and maps the reply into an instance of T with
 * Jackson. Volley calls getHeaders, getBodyContentType and getBody to build the request. It then
 * calls parseNetworkResponse off the main thread, and finally deliverResponse with the parsed
 * object. setParams and setResultDecoder must be called before the request is queued, because the
 * body and the decoder are read when it runs.
 */
package com.dordenor.teachrec.net.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A Volley request that posts a JSON (or encoded) body and parses the decoded reply into T.
 */
public class JsonRequest<T> extends Request<T> {

    /**
     * One mapper is shared by every request. Unknown JSON properties are skipped, so extra fields
     * in a reply do not cause a ParseError.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final Class<T> mClazz;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;
    private String mParams;
    private ResultDecoder mResultDecoder;

    public JsonRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mClazz = clazz;
        mHeaders = headers;
        mListener = listener;
    }

    public void setParams(String params) {
        mParams = params;
    }

    public void setResultDecoder(ResultDecoder decoder) {
        mResultDecoder = decoder;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // A null params string sends no body; otherwise the text goes out as UTF-8 bytes.
            return mParams == null ? null : mParams.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            if (mResultDecoder != null) {
                // The decoder runs on the raw reply text before JSON mapping, so it must return
                // plain JSON.
                json = mResultDecoder.decode(json);
            }
            return Response.success(MAPPER.readValue(json, mClazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        mListener.onResponse(response);
    }

    public interface ResultDecoder {
        String decode(String res);
    }
}
