// Stand-in for com.kcode.lib.utils.gson.GsonUtils (kcode utility library): JSON to object and back, on Gson.
package com.kcode.lib.utils.gson;

import com.google.gson.Gson;

public class GsonUtils {

    private static final Gson sGson = new Gson();

    public static <T> T jsonToObject(String json, Class<T> clazz) {
        return sGson.fromJson(json, clazz);
    }

    public static String jsonToString(Object object) {
        return sGson.toJson(object);
    }
}
