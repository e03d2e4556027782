/*
 * Base for the app's JSON POST calls. A subclass supplies the URL, whether a login token is sent
 * and the callback, and fixes the response class through its type argument. httpPost stores an
 * optional request object, then execute builds the headers and serializes the object with Jackson,
 * Base64-wrapping it when needEncode is true. It then tags the request, sets a 20-second no-retry
 * policy and queues it on HttpContext. Response text goes through decode, and the parsed result is
 * routed by result code to the callback's onSuccess or onError.
 */
package com.dordenor.teachrec.net.http;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dordenor.teachrec.R;
import com.dordenor.teachrec.comm.Constants;
import com.dordenor.teachrec.net.comm.ResultEntity;
import com.dordenor.teachrec.ui.MainApplication;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsRequest<Res> implements JsonRequest.ResultDecoder {
    /**
     * Per-attempt timeout in milliseconds, 20 * 1000 = 20000, handed to the retry policy below.
     */
    private static final int SOCKET_TIMEOUT = 20 * 1000;
    /**
     * One Jackson mapper per request object, used only to turn mReqParam into the JSON body.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Serialized as the body when non-null; it stays set after a call, so a later httpPost() on
     * the same instance sends it again.
     */
    private Object mReqParam;
    /**
     * Applied to the Volley request only when non-null.
     */
    private String mTag;

    public AbsRequest() {
    }

    public AbsRequest(String tag) {
        mTag = tag;
    }

    public void httpPost() {
        execute();
    }

    public void httpPost(Object req) {
        mReqParam = req;
        execute();
    }


    private void execute() {

        Map<String, String> headers = new HashMap<String, String>();

        // Only "zh" selects the Chinese-first Accept-Language; "en" and every other value send the
        // same English header.
        String lang = MainApplication.getInstance().getLanguage();
        switch (lang) {
            case "zh":
                headers.put("Accept-Language", "zh-CN,zh;q=0.8,en-US;q=0.6,en;q=0.4");
                break;
            case "en":
                headers.put("Accept-Language", "en-US;q=0.8,en;q=0.6");
                break;
            default:
                headers.put("Accept-Language", "en-US;q=0.8,en;q=0.6");
                break;
        }

        // The token is read from default shared preferences on every call; if none is stored, the
        // header is put with a null value.
        if (needLogin()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
            String token = sharedPreferences.getString(Constants.SharedPreference.PREF_TOKEN, null);
            headers.put("token", token);
        }

        // Response class comes from the subclass's type argument
        Type type = ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // getGenericSuperclass is a ParameterizedType only when the runtime class directly extends
        // AbsRequest with a type argument, and that argument must be a plain class, as in the
        // request classes here; a generic argument or one more subclass level makes one of these
        // casts fail.
        Class<Res> clazz = (Class<Res>) type;
        JsonRequest<Res> jsonRequest = new JsonRequest<Res>(Request.Method.POST, getUrl(),
                clazz,
                headers, new Response.Listener<Res>() {
            @Override
            public void onResponse(Res response) {
                if (getCallback() != null) {

                    // Res must be a ResultEntity subtype, or this cast throws.
                    ResultEntity res = (ResultEntity) response;
                    // Code 0 is success; 1 passes the server message, or connect_err when it is
                    // empty; 2 passes the message as is; -1 is logged and shown as connect_err;
                    // any other code, say 7, arrives as onError(3, unknown_error text).
                    switch (res.getResultCode()) {
                        case 0:
                            getCallback().onSuccess(response);
                            break;
                        case 1:
                            getCallback().onError(1, TextUtils.isEmpty(res.getMessage()) ? MainApplication.getInstance().getString(R.string.connect_err) : res.getMessage());
                            break;
                        case 2:
                            getCallback().onError(res.getResultCode(), res.getMessage());
                            break;
                        case -1:
                            Log.e("Server exception", "exception:" + res.getMessage());
                            getCallback().onError(-1, MainApplication.getInstance().getString(R.string.connect_err));
                            break;
                        default:
                            getCallback().onError(3, MainApplication.getInstance().getString(R.string.unknown_error));
                            break;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getCallback() != null) {
                    // Any VolleyError reaches the callback as -1 with the connect_err text, and
                    // the Volley message goes only to the log.
                    Log.e("Http connection err", "message:" + error.getMessage());
                    getCallback().onError(-1, MainApplication.getInstance().getText(R.string.connect_err).toString());
                }
            }
        });


        // Stays null when no request object was given, which the log below prints as "null".
        String body = null;
        if (mReqParam != null) {
            try {
                body = mapper.writeValueAsString(mReqParam);
                // With needEncode the JSON text is Base64 encoded before being set; if
                // serialization throws, the request is still queued without a body.
                jsonRequest.setParams(needEncode() ? encodeParam(body) : body);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        if (mTag != null) {
            jsonRequest.setTag(mTag);
        }

        // Hands this object to JsonRequest as its ResultDecoder, so response text can pass through
        // decode below.
        jsonRequest.setResultDecoder(this);

        // 20000 ms timeout, 0 retries and a 1.0 backoff multiplier mean a single attempt, so a
        // slow server produces exactly one timeout error.
        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(
                SOCKET_TIMEOUT,
                0,
                1.0f
        );

        jsonRequest.setRetryPolicy(retryPolicy);
        HttpContext.getInstance().addToRequestQueue(jsonRequest);

        Log.i("Http request", "----------Http request----------\nurl: " + getUrl()
                        + "\ntag: " + mTag
                        + "\nencode: " + needEncode()
                        + "\nlogin: " + needLogin()
                        + "\nbody: " + body
                        + "\n"

        );
    }

    /**
     * Looked up when a response or error arrives; a null result means the outcome is silently
     * dropped.
     */
    protected abstract HttpCallback<Res> getCallback();

    protected abstract String getUrl();

    /**
     * When true, the stored token is sent as a "token" header.
     */
    protected abstract boolean needLogin();

    public interface HttpCallback<T> {
        void onSuccess(T res);

        void onError(int errCode, String msg);
    }

    /**
     * Overriding this to return true Base64-encodes the request body and decodes the response; the
     * default false sends plain JSON both ways.
     */
    protected boolean needEncode() {
        return false;
    }

    /**
     * Base64.DEFAULT decoding tolerates line breaks; the bytes become text in the platform default
     * charset.
     */
    protected String decodeResult(String resStr) {
        return new String(Base64.decode(resStr.getBytes(), Base64.DEFAULT));
    }

    protected String encodeParam(String paramStr) {
        // NO_WRAP keeps the encoded body on one line with no trailing newline.
        return new String(Base64.encode(paramStr.getBytes(), Base64.NO_WRAP));
    }

    @Override
    public String decode(String res) {
        Log.i("Http response:", "----------Http response----------\nurl: " + getUrl()
                        + "\nencode: " + needEncode()
                        + "\nresponse: " + res
        );
        return needEncode() ? decodeResult(res) : res;
    }
}
