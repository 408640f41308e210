package com.apptimize;

// Stand-in for the native method-hook platform's payload format: a payload is Base64 text; none is shipped here.
final class PayloadDecoder {
    static byte[] decode(String payload) {
        return payload == null ? new byte[0] : android.util.Base64.decode(payload, android.util.Base64.DEFAULT);
    }
}
