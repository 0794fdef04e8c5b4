/*
 * Sends an encrypted form POST through Volley and turns the encrypted reply into the listener's
 * type. The constructor serializes the map to JSON. getBody encrypts that JSON with keys into one
 * "text" field, and getHeaders adds the user id. parseNetworkResponse checks X-Status, decrypts
 * with the same keys, and yields nothing, a Bitmap or a Gson object. Successes reach the listener
 * through deliverResponse, and errors reach it as the error listener passed to Request.
 */
package com.selbenia.bb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selbenia.bb.listener.HttpStatusListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ObjectRequest<T> extends Request<T> {

    private final String tag = "ObjectRequest";
    private byte[] keys;
    private ObjectListener<T> listener;
    private HttpStatusListener statusListener;
    private Type type;
    private String text;
    private String xid;

    public ObjectRequest(String url, Map map, String xid, byte[] keys, ObjectListener<T> listener, HttpStatusListener statusListener) {
        // The listener doubles as Volley's error listener, so error responses from
        // parseNetworkResponse reach its onErrorResponse.
        super(Method.POST, url, listener);
        Log.d(tag, "url is " + url);
        this.type = listener.getType();
        this.listener = listener;
        this.statusListener = statusListener;
        text = GsonUtils.toJson(map);
        this.xid = xid;
        this.keys = keys;
        // Caching is off, so every call goes to the network.
        setShouldCache(false);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        byte[] result = null;
        try {
            // The body is "text=" followed by Base64 AES ciphertext, encoded in Volley's default
            // UTF-8; an OutOfMemoryError yields a null body.
            String str = "text=" + AESUtils.encryptToBase64(keys, text);
            if (str != null) {
                result = encodeParameters(str, getParamsEncoding());
            }
        } catch (OutOfMemoryError err) {
            Log.d(tag, "http 内存溢出");
        }

        return result;

    }

    private byte[] encodeParameters(String text, String paramsEncoding) {
        try {
            return text.getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> map = new HashMap<String, String>();
        // Every request carries the caller's xid under this header.
        map.put("X-User-ID", xid);
        return map;
    }


    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result = null;
        String status = response.headers.get("X-Status");
        // The status listener hears every X-Status value, success or not, and null when the header
        // is missing. Only "1" counts as success.
        statusListener.onResponse(status);
        if ("1".equals(status)) {
            // A Void type means only the status matters, so the body is never read.
            if (type.equals(Void.class)) {
                result = Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                String text = null;
                try {
                    text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                } catch (UnsupportedEncodingException e) {
                    text = new String(response.data);
                }

                // The reply is decrypted with the same keys that encrypted the request.
                text = AESUtils.decryptFromBase64(keys, text);
                // A Bitmap reply is JSON whose "file" field holds URL-safe Base64 image bytes; a
                // missing field, an undecodable image or an OutOfMemoryError each becomes an error
                // response.
                if (type.equals(Bitmap.class)) {
                    Map<String, Object> map = GsonUtils.fromJson(text, Map.class);
                    Object bt = map.get("file");
                    if (bt == null) {
                        return Response.error(new VolleyError(response));
                    } else {
                        byte[] base64 = Base64.decode(bt.toString(), Base64.URL_SAFE);
                        try {
                            Bitmap bitmap = BitmapFactory.decodeByteArray(base64, 0, base64.length);
                            if (bitmap == null) {
                                return Response.error(new VolleyError(response));
                            } else {
                                return (Response<T>) Response.success(bitmap, HttpHeaderParser.parseCacheHeaders(response));
                            }
                        } catch (OutOfMemoryError e) {
                            Log.d("bitamp", "内存不够了");
                            return Response.error(new VolleyError(response));
                        }
                    }
                }

                // Any other type is parsed from the decrypted JSON with Gson, using the type
                // captured from the listener.
                T tempResult = GsonUtils.fromJson(text, type);
                result = Response.success(tempResult, HttpHeaderParser.parseCacheHeaders(response));
            }

        } else {
            // Any status other than "1", including a missing header, becomes an error.
            Log.d(tag, "X-Status is " + status);
            result = Response.error(new VolleyError(response));

        }

        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
