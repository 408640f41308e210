package com.apptimize;

// Base64 as the SDK writes it (no line breaks); Android's codec does the work.
final class Base64 {
    static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    static byte[] decode(String encoded) {
        return android.util.Base64.decode(encoded, android.util.Base64.DEFAULT);
    }
}
