/*
 * Static helpers for bytes and text: reading a stream fully, gzip to and from strings, hex
 * encoding, public-key encryption in fixed-size chunks encoded as Base64, a digest over the union
 * of several string lists, and order-independent Adler-32 checksums of nested collections and
 * maps. Failures in encryption and list hashing are logged and give an empty string, while I/O
 * errors in readAll and compress are rethrown unchecked through sneakyThrow. Charset, algorithm,
 * cipher and format names and log messages all come from the strings table.
 */
package com.apptimize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.Checksum;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CryptoUtils {
    /**
     * Entries are read by index across the class: as charset, digest, key and cipher names, a
     * format pattern, log messages, and the text hashed in place of null.
     */
    private static final String[] strings = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    private static final String tag =
            CryptoUtils.class.getSimpleName();

    // DER-encoded X.509 public key used for encryption
    public static final byte[] publicKey = {
    };

    public static byte[] readAll(final InputStream input) {
        try {
            final ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                // Copies in 4096-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[4096];
                int n = 0;
                while (-1 != (n = input.read(buffer))) {
                    output.write(buffer, 0, n);
                }
                input.close();
                return output.toByteArray();
            } finally {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            // The original IOException escapes unchanged without a throws clause, and the return
            // type lets callers write throw.
            throw sneakyThrow(e);
        }
    }

    public static byte[] compress(final String str) {
        try {
            final ByteArrayOutputStream tmpbaos = new ByteArrayOutputStream();
            // The text is encoded with the charset named in the table before it is gzipped.
            final byte[] in = str.getBytes(strings[0]);
            final GZIPOutputStream out = new GZIPOutputStream(tmpbaos);
            try {
                out.write(in);
            } finally {
                // Closing the gzip stream writes its trailer, and the buffer is read only after
                // that, so the returned bytes hold a complete gzip stream.
                out.close();
                tmpbaos.close();
            }
            return tmpbaos.toByteArray();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static String decompress(final byte[] bytes) throws IOException {
        // readAll drains the decompressed stream and closes it, and its bytes are then decoded
        // with the charset named in the table.
        final byte[] result = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        return new String(result, strings[7]);
    }

    public static String toHex(final byte[] bytes){
        final StringBuilder sb = new StringBuilder();
        for (final byte b : bytes) {
            sb.append(String.format(strings[8], b));
        }
        return sb.toString();
    }

    public static String encrypt(final String s) {

        try {
            // The key is parsed from the embedded X.509 bytes on every call, then the encoded text
            // is encrypted chunk by chunk and the joined ciphertext is Base64-encoded.
            final PublicKey publicKey = KeyFactory.getInstance(strings[10]).generatePublic(new X509EncodedKeySpec(CryptoUtils.publicKey));
            final Cipher cipher = Cipher.getInstance(strings[12]);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encode(cipherInBlocks(s.getBytes(strings[9]), Cipher.ENCRYPT_MODE, cipher));
        } catch (final GeneralSecurityException e) {
            AppLog.errorForcedWithThrowable(tag, strings[11], e);
        } catch (final UnsupportedEncodingException e) {
            AppLog.errorForcedWithThrowable(tag, strings[13], e);
        }
        // Reached only after a logged failure, so callers get an empty string instead of an
        // exception.
        return "";
    }

    /**
     * Cuts the input into 100-byte chunks when encrypting and 128-byte chunks otherwise, runs
     * doFinal on each and joins the outputs. For example, 250 bytes in encrypt mode give chunks of
     * 100, 100 and 50: at i=100 and i=200 the full block is flushed, and the new block is sized
     * min(100, remaining). An empty input still makes one doFinal call on an empty block.
     */
    private static byte[] cipherInBlocks(final byte[] bytes, final int mode, final Cipher cipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] result = {};
        byte[] tmp = {};
        final int keySize = Cipher.ENCRYPT_MODE == mode ? 100 : 128;
        byte[] block = new byte[Math.min(keySize, bytes.length)];
        for (int i = 0; i < bytes.length; ++i) {
            // A block is flushed only when the next byte begins a new chunk, so the last chunk,
            // which may be shorter, is handled after the loop.
            if (i > 0 && 0 == i % keySize) {
                tmp = concat(tmp, cipher.doFinal(block));
                block = new byte[i + keySize > bytes.length ? bytes.length - i : keySize];
            }
            // i % keySize is the byte's offset inside the current chunk.
            block[i % keySize] = bytes[i];
        }
        return concat(tmp, cipher.doFinal(block));
    }

    /**
     * Returns a new array with a's bytes followed by b's, leaving both inputs untouched.
     */
    private static byte[] concat(final byte[] a, final byte[] b) {
        final byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * All non-null lists go into one sorted set, so duplicates collapse, and neither the input
     * order nor which list a string came from changes the digest.
     */
    public static String hashStringLists(final List<String> features, final List<String> variants, final List<String> attributes, final List<String> customAttributes) {
        try {
            final SortedSet<String> combinedSet = new TreeSet<String>();

            if(null != features) {
                combinedSet.addAll(features);
            }
            if(null != variants) {
                combinedSet.addAll(variants);
            }
            if(null != attributes) {
                combinedSet.addAll(attributes);
            }
            if(null != customAttributes) {
                combinedSet.addAll(customAttributes);
            }

            final MessageDigest md = MessageDigest.getInstance(strings[1]);

            for (final String s : combinedSet) {
                // Two zero bytes before each string keep neighbours apart: {"ab","c"} feeds 00 00
                // a b 00 00 c while {"a","bc"} feeds 00 00 a 00 00 b c.
                md.update((byte) 0);
                md.update((byte) 0);
                md.update(s.getBytes(strings[2]));
            }
            return toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            AppLog.errorWithThrowable(tag, strings[3], e);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorWithThrowable(tag, strings[4], e);
        }
        return "";
    }

    /**
     * Turns a whole-valued Double or Float into a Long, so 3.0 and the integer 3 both hash the
     * text "3". A value like 3.5 is returned unchanged.
     */
    private static Object normalizeNumber(final Object o) {
        if(o instanceof Double) {
            final double dbl = (Double)o;
            if(dbl == (long)dbl) {
                return (long)dbl;
            }
        }
        if(o instanceof Float) {
            final float flt = (Float)o;
            if(flt == (long)flt) {
                return (long)flt;
            }
        }
        return o;
    }

    /**
     * Collections and maps are hashed by structure, and anything else by the default-charset bytes
     * of its toString after number normalization. null hashes a fixed entry from the table.
     */
    public static long hashObject(final Object o) {
        final Adler32 adler32 = new Adler32();
        if (o instanceof Collection) {
            long sum = 0;
            for (final Object e : (Collection)o) {
                // xor-ing keeps the hash independent of element order
                sum ^= hashObject(e);
            }
            // The xor of the element hashes is checksummed as 8 bytes by a fresh Adler32, so a
            // collection's result does not depend on iteration order.
            updateChecksum(adler32, sum);
            return adler32.getValue();
        }
        if (o instanceof Map) {
            // A map gets its xor-combined entry value from hashMap, which is then checksummed once
            // more, just as a collection's is.
            updateChecksum(adler32, hashMap((Map) o));
            return adler32.getValue();
        }
        if (null == o) {
            adler32.update(strings[6].getBytes());
        } else {
            adler32.update(normalizeNumber(o).toString().getBytes());
        }
        return adler32.getValue();
    }

    public static long hashMap(final Map<?, ?> map) {
        //hash of hashmap created by hashing keys and hashing values, xor-ing the hashed values in an arbitrary order
        long sum = 0;
        final Adler32 adler32 = new Adler32();
        for (final Object entryObj : map.entrySet()) {
            final Map.Entry entry = (Map.Entry)entryObj;

            updateChecksum(adler32, hashObject(entry.getKey()));
            updateChecksum(adler32, hashObject(entry.getValue()));

            sum ^= adler32.getValue();
            // Resetting after each entry keeps every entry's checksum free of the entries visited
            // before it, which the order-free xor depends on.
            adler32.reset();
        }
        // An empty map yields 0.
        return sum;
    }

    public static void updateChecksum(final Checksum adler32, final long value) {
        // ByteBuffer writes the long big-endian, so a given value always feeds the same 8 bytes to
        // the checksum.
        final byte[] adlerValueBytes = ByteBuffer.allocate(8).putLong(value).array();
        adler32.update(adlerValueBytes, 0, adlerValueBytes.length);
    }

    /**
     * Only while offline-storage debugging is on, writes the object graph with Java serialization
     * into a throwaway buffer and logs the IOException if it cannot be written.
     */
    public static void checkSerializable(final Object obj) {
        if(Common.debugOfflineStorage) {
            try {
                final ObjectOutputStream os = new ObjectOutputStream(new ByteArrayOutputStream());
                os.writeObject(obj);
            } catch (IOException e) {
                AppLog.errorWithThrowable(tag, strings[5], e);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is erased at runtime, so this cast checks nothing and the original exception is thrown
        // as is, and the method never returns normally.
        throw (T) thrown;
    }
}
