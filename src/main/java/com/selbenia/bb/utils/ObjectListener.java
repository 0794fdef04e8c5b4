/*
 * Volley success and error callback that records its own type argument, so ObjectRequest knows
 * what to parse a reply into; the default callbacks only log.
 */
package com.selbenia.bb.utils;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class ObjectListener<T> implements Response.Listener<T>, Response.ErrorListener {
    private String tag = "ObjectListener";

    private Type type;
    @SuppressWarnings("rawtypes")
    public ObjectListener() {
        Class cls = this.getClass();
        // The cast needs a parameterized superclass, so instances must be subclasses such as new
        // ObjectListener<Bitmap>() {}.
        ParameterizedType pt = (ParameterizedType) cls.getGenericSuperclass();
        type = pt.getActualTypeArguments()[0];
    }
    public Type getType(){
        return type;
    }
    @Override
    public void onErrorResponse(VolleyError error) {

        Log.d(tag,error.getMessage(),error);
    }

    @Override
    public void onResponse(T response) {

        Log.d(tag,response.toString());
    }
}
