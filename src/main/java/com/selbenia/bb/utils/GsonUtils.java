package com.selbenia.bb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selbenia.bb.App;

import java.lang.reflect.Type;

/**
 * JSON转换，以及按名称保存对象
 */
public class GsonUtils {

    private static Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * Stores the object's JSON under key in the "gson" preferences, apart from "config", which
     * logout clears.
     */
    public static void serialize(String key, Object object) {
        getPreferences().edit().putString(key, toJson(object)).commit();
    }

    /**
     * Null when nothing is stored under key.
     */
    public static <T> T deserialize(String key, Type type) {
        String json = getPreferences().getString(key, null);
        return json == null ? null : GsonUtils.<T>fromJson(json, type);
    }

    private static SharedPreferences getPreferences() {
        return App.getApp().getSharedPreferences("gson", Context.MODE_PRIVATE);
    }
}
