/*
 * Builds a TextTranslator from a small nested translation map and checks how dotted keys, an
 * optional value key and pipe-separated value lists are resolved, including each fallback.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.JtrApplication;

@RunWith(RobolectricTestRunner.class)
public class TextTranslatorTest {

    @Test
    public void dottedKeysWalkTheNestedTranslations() {
        // The app's Gson turns this into nested maps: weekdays holds short, which holds mon and
        // tue.
        Map<Object, Object> translations = JtrApplication.createGson().fromJson(
                "{\"weekdays\":{\"short\":{\"mon\":\"man\",\"tue\":\"tir\"}},\"title\":\"Tittel\"}", Map.class);
        TextTranslator translator = new TextTranslator(translations);

        assertEquals("Tittel", translator.translate("title"));
        // Here the second argument is looked up in the map that weekdays.short reaches.
        assertEquals("man", translator.translate("weekdays.short", "mon"));
        assertArrayEquals(new String[]{"man", "tir"}, translator.translatePipeSeparated("weekdays.short", "mon|tue"));
        // An empty list yields an empty array rather than one entry.
        assertArrayEquals(new String[0], translator.translatePipeSeparated("weekdays.short", ""));
        // a missing last segment gives null, a missing or non-map middle segment the key itself
        assertNull(translator.translate("weekdays.short.sun"));
        assertEquals("weekdays.long.mon", translator.translate("weekdays.long.mon"));
        assertEquals("title.x", translator.translate("title.x"));
        // A null value key, like a null translation map below, gives null.
        assertNull(translator.translate("weekdays.short", null));
        assertNull(new TextTranslator(null).translate("title"));
    }
}
