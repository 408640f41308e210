/*
 * Turns a Number into an Integer only when its int value matches one of the values in a given
 * JSONObject, so the object works as a list of allowed codes. Serialization passes the Integer
 * through unchanged.
 */
package com.apptimize;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonIntegerConverter implements Converter<Number, Integer> {
    private JSONObject json;

    private static final String FORMAT = decode("");

    // Decodes a string stored XOR-scrambled with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 101;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    public JsonIntegerConverter(JSONObject json) {
        this.json = json;
    }

    @Override
    public Number serialize(Integer o) {
        return o;
    }

    @Override
    public Integer deserialize(Number from) throws JSONException {
        // Linear scan over every key, accepting on the first equal value. For example, with
        // {"a":1,"b":2} the number 2 returns 2 and 3 throws. If a value cannot be read as an int,
        // getInt throws JSONException before any later keys are checked.
        for (final Iterator<String> iterator = json.keys(); iterator.hasNext(); ) {
            final String next = iterator.next();
            // intValue() truncates, so 2.7 is compared and returned as 2.
            if (json.getInt(next) == from.intValue()) {
                return from.intValue();
            }
        }

        // Reached when nothing matches, including when the object is empty; the message is
        // formatted from the number and the whole JSON object.
        throw new JSONException(String.format(FORMAT, from.intValue(), json));
    }

    @Override
    public Class<Number> serializedClass() {
        return Number.class;
    }

    @Override
    public Class<Integer> deserializedClass() {
        return Integer.class;
    }
}
