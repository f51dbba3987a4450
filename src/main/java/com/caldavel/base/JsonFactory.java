/*
 * Serializes objects to JSON through one shared Gson instance, which Gson allows to be used from
 * several threads.
 */
package com.caldavel.base;

import com.google.gson.Gson;

/**
 * JSON 序列化（Gson）
 */
public class JsonFactory {
    private static final JsonFactory instance = new JsonFactory();
    private final Gson gson = new Gson();

    private JsonFactory() {
    }

    public static JsonFactory getInstance() {
        return instance;
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
