package org.talnovik.wfdownloader.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;

/**
 * Easy parsing of json with Gson
 */
public final class JsonUtils2 {

    private JsonUtils2() {
    }

    /**
     * Converts obj to a JSON string
     *
     * @param <T> - The type of object we want to create json off. Must not be
     * null
     * @param obj to create json off
     * @param prettyPrint set to true if json should be pretty printed. default
     * is not
     * @param disableHtmlEscaping by default html characters like <,> or & are
     * converted to unicode. If you want plain text and not encoded characters
     * set to true. default is false
     * @return created json
     *
     */
    public static <T> String toJsonFormatted(T obj, boolean prettyPrint, boolean disableHtmlEscaping) {

        GsonBuilder builder = new GsonBuilder();

        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        if(disableHtmlEscaping) {
            builder.disableHtmlEscaping();
        }
        Gson gson = builder.create();

        return gson.toJson(obj);
    }

    /**
     * Converts obj to a readable JSON string. Non-ASCII characters in JSON
     * strings are not escaped either.
     *
     * @param <T> - The type of object we want to create json off. Must not be
     * null
     * @param obj to create json off
     * @return created json
     *
     */
    public static <T> String toJson(T obj) {
        Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .setPrettyPrinting()
                .create();
        return gson.toJson(obj);
    }
    
     /**
     *
     * Creates an instance of T from a json-array
     *
     * @param <T the type of the object to be created>
     * @param json to parse. Must not be null
     * @param classOf type of the object to create. Must not be null
     * @return instance of T
     */
    public static <T> T fromJson(Reader json, Class<T> classOf) {

        Gson gson = new Gson();
        return gson.fromJson(json, classOf);
    }

    /**
     *
     * Creates an instance of T from a json-array
     *
     * @param <T the type of the object to be created>
     * @param json to parse. Must not be null
     * @param classOf type of the object to create. Must not be null
     * @return instance of T
     */
    public static <T> T fromJson(String json, Class<T> classOf) {

        Gson gson = new Gson();
        return gson.fromJson(json, classOf);

    }
}
