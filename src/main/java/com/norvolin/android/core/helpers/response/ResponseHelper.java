package com.norvolin.android.core.helpers.response;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache of server responses. Each key holds a map of entities as JSON in shared preferences, so it
 * survives a restart.
 */
public class ResponseHelper {
    private static final String PREFERENCES = "com.norvolin.android.core.helpers.response.CACHE";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    ResponseHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Replaces what the key held before.
     */
    public void persistMap(HashMap<String, Object> map, String key) {
        preferences.edit().putString(key, gson.toJson(map)).commit();
    }

    /**
     * The entities under the key as the given class; an empty list when the key holds nothing.
     */
    public <T> List<T> getList(String key, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        String json = preferences.getString(key, null);
        if (json != null) {
            for (Map.Entry<String, JsonElement> entry : gson.fromJson(json, JsonObject.class).entrySet()) {
                list.add(gson.fromJson(entry.getValue(), clazz));
            }
        }
        return list;
    }

    public void deleteByKey(String key) {
        preferences.edit().remove(key).commit();
    }
}
