/*
 * A Condition whose JSON form is a single-entry object. Its key and value come from a two-entry
 * string table built when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

public class StringPairRecord extends Condition {

    // An array of size 2.
    private static final String strings[];

    // Decodes the key and value strings
    static {
        String[] encoded = { "", "" };
        String[] s = new String[2];
        for (int n = 0; n < s.length; n++) {
            StringBuilder builder = new StringBuilder();

            char[] mobile = encoded[n].toCharArray();
	    int mobileCount = mobile.length;
	    int mobileLength = 0;
	    while (mobileLength != mobileCount){
	        // Each character is XOR-ed in place with one of five keys chosen by its index mod 5,
	        // then appended.
	        mobile[mobileLength] ^= (char) (mobileLength%5 == 1 ? 28 : mobileLength%5 == 3 ? 44 : mobileLength%5 == 2 ? 52 : mobileLength%5 == 4 ? 107 : 71);
	        builder.append(mobile[mobileLength]);
	        mobileLength++;
            }

            String temp = builder.toString();
            String temp2 = temp.intern();

            s[n] = temp2;
        }

        strings = s;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        // Table entry 1 is the key and entry 0 the value, and each call builds a new object.
        object.put(strings[1], strings[0]);
        return object;
    }

}
