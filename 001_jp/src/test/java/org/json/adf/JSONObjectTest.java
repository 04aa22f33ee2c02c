/*
 * Checks the JSON classes: parsing into JSONObject and JSONArray with typed getters, compact and
 * indented writing, and unchecked JSONException for malformed text and for wrong or missing keys.
 */
package org.json.adf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class JSONObjectTest {

    @Test
    public void parsesNestedValuesAsAdfTypesAndNumbersAsCallersCastThem() {
        JSONObject root = new JSONObject("\uFEFF{\"st\": 1700000000.125, \"id\": 12, \"big\": 12345678901,"
                + " \"list\": [{\"a\": \"x\\u0041\\n\"}, true, null], \"inner\": {\"k\": \"v\"}}");
        assertEquals(Double.valueOf(1700000000.125), (Double) root.get("st"));
        assertEquals(Integer.valueOf(12), root.get("id"));
        assertEquals(12345678901L, root.getLong("big"));
        JSONArray list = root.getJSONArray("list");
        assertEquals("xA\n", list.getJSONObject(0).getString("a"));
        assertTrue(list.getBoolean(1));
        assertTrue(list.isNull(2));
        assertEquals("v", root.getJSONObject("inner").getString("k"));
        // getValues lists an object's values, here the single "v".
        assertEquals(Arrays.asList("v"), JSONObject.getValues(root.getJSONObject("inner")));
    }

    @Test
    public void writesEscapesAndKeepsOrder() {
        JSONObject object = new JSONObject();
        // The quote, backslash and tab are escaped, while the slash is written as is.
        object.put("text", "a\"b\\c\t/");
        // 3.0 is written as 3, insertion order is kept, and putting null leaves the key out.
        object.put("n", 3.0);
        object.put("d", 0.5);
        object.put("arr", new JSONArray().put(1).put("x"));
        object.put("gone", (Object) null);
        String json = object.toString();
        assertEquals("{\"text\":\"a\\\"b\\\\c\\t/\",\"n\":3,\"d\":0.5,\"arr\":[1,\"x\"]}", json);
        // Indented output parsed again gives the same compact text.
        assertEquals(json, new JSONObject(object.toString(2)).toString());
    }

    @Test
    public void errorsAreUncheckedJSONExceptions() {
        JSONObject object = new JSONObject("{\"s\": \"abc\"}");
        assertFalse(object.has("missing"));
        // A missing value, an unclosed object, a top-level array, trailing text and single-quoted
        // keys are each rejected.
        String[] bad = {"{\"a\":}", "{\"a\":1", "[1,2]", "{\"a\":1} x", "{'a':1}"};
        for (String text : bad) {
            try {
                new JSONObject(text);
                fail(text);
            } catch (JSONException expected) {
                // 期待どおり
            }
        }
        try {
            // Reading "abc" as an int fails with a message naming the key in quotes; a missing key
            // reports "not found".
            object.getInt("s");
            fail();
        } catch (JSONException expected) {
            assertTrue(expected.getMessage().contains("\"s\""));
        }
        try {
            object.getString("missing");
            fail();
        } catch (JSONException expected) {
            assertTrue(expected.getMessage().contains("not found"));
        }
    }
}
