/*
 * Looks up translations in a nested map by dot-separated keys, each segment selecting one level.
 * The prefixed and pipe-separated forms build their keys and go through translateRaw.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import java.util.HashMap;
import java.util.Map;

public class TextTranslator {

    private final Map<Object, Object> translations;

    public TextTranslator(Map<Object, Object> translations) {
        this.translations = translations != null ? translations : new HashMap<Object, Object>();
    }

    public Object translateRaw(String key) {
        if (key == null) {
            return null;
        }

        // With {a:{b:x}}, a.b gives x and a.c gives null, while a.c.d and a.b.c return the key
        // itself because the walk meets a non-map before the segments run out; a alone gives the
        // inner map.
        String[] parts = key.split("\\.");
        Object value = translations;
        for (String part : parts) {
            if (value instanceof Map) {
                value = ((Map<?, ?>) value).get(part);
            } else {
                return key;
            }
        }
        return value;
    }

    public String translate(String key) {
        Object value = translateRaw(key);
        return value != null ? value.toString() : null;
    }

    public String translate(String prefix, String key) {
        if (key == null) {
            return null;
        }
        return translate(prefix + "." + key);
    }

    /**
     * Prefix p with input a|b gives the translations of p.a and p.b; null or empty input gives an
     * empty array.
     */
    public String[] translatePipeSeparated(String prefix, String input) {
        if (input == null || input.length() == 0) {
            return new String[0];
        }
        String[] inputParts = input.split("\\|");
        String[] translations = new String[inputParts.length];
        for (int i = 0; i < inputParts.length; i++) {
            translations[i] = translate(prefix, inputParts[i]);
        }
        return translations;
    }

}
