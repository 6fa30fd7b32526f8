package org.talnovik.wfdownloader.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Easy parsing of json with Gson
 */
public final class JsonUtils {

    private JsonUtils() {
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

    public static JsonElement parse(String json) {
        return JsonParser.parseString(json);
    }

    /**
     * The value under key in an object, or null.
     */
    public static JsonElement getElement(JsonElement parent, String key) {
        if (parent == null || !parent.isJsonObject()) {
            return null;
        }
        return parent.getAsJsonObject().get(key);
    }

    /**
     * The first value under key at any depth, or null.
     */
    public static JsonElement getChild(JsonElement parent, String key) {
        List<JsonElement> found = findElements(parent, key, true, false);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * The string values under key at any depth, in document order.
     */
    public static Collection<String> collectValues(JsonElement parent, String key) {
        List<String> values = new ArrayList<>();
        for (JsonElement el : findElements(parent, key, true, false)) {
            if (isStringPrimitive(el)) {
                values.add(el.getAsString());
            }
        }
        return values;
    }

    /**
     * Every primitive value of the document, in document order.
     */
    public static List<JsonElement> rootElements(JsonElement root) {
        List<JsonElement> leaves = new ArrayList<>();
        collectLeaves(root, leaves);
        return leaves;
    }

    private static void collectLeaves(JsonElement el, List<JsonElement> leaves) {
        if (el == null || el.isJsonNull()) {
            return;
        }
        if (el.isJsonPrimitive()) {
            leaves.add(el);
        } else if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) {
                collectLeaves(child, leaves);
            }
        } else {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                collectLeaves(e.getValue(), leaves);
            }
        }
    }

    /**
     * The values whose key is name (a regex when idSelector), directly under parent or, with
     * anyDepth, under any descendant. Arrays are searched through; an array value is given as
     * the array, whose items the link-fetch index selections ([], [n], [a-b]) pick.
     */
    public static List<JsonElement> findElements(JsonElement parent, String name, boolean anyDepth, boolean idSelector) {
        List<JsonElement> found = new ArrayList<>();
        find(parent, name, anyDepth, idSelector, found);
        return found;
    }

    private static void find(JsonElement parent, String name, boolean anyDepth, boolean idSelector, List<JsonElement> found) {
        if (parent == null) {
            return;
        }
        if (parent.isJsonArray()) {
            for (JsonElement item : parent.getAsJsonArray()) {
                find(item, name, anyDepth, idSelector, found);
            }
        } else if (parent.isJsonObject()) {
            JsonObject obj = parent.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                boolean match = idSelector ? e.getKey().matches(name) : e.getKey().equals(name);
                JsonElement value = e.getValue();
                if (match) {
                    found.add(value);
                } else if (anyDepth) {
                    find(value, name, true, idSelector, found);
                }
            }
        }
    }

    public static boolean isStringPrimitive(JsonElement el) {
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isString();
    }
}
