/*
 * Wraps a byte array holding UTF-8 text so it can be hashed, compared and ordered by its raw
 * bytes. Instances come only from the two static factories, which pick the class through
 * createInstance and then set the data, so a HashChachingByteString gets its cached hash computed
 * in setData. Ordering for both instances and plain byte arrays goes through
 * BYTE_ARRAY_COMPARATOR.
 */
package de.valvoria.hpi.isg.utils.datatypes;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

public class Utf8String implements Cloneable, Comparable<Utf8String>{

    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static final boolean USE_HASH_CACHING = false;

    public static byte[] toBytes(String s) {
        return s.getBytes(Utf8String.UTF8_CHARSET);
    }

    public static String toString(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    /**
     * Orders byte by byte as signed Java bytes, so a UTF-8 lead byte such as 0xC3 (-61) sorts
     * before 'A' (65), and a null array sorts after any non-null one. Each difference lies in
     * -255..255, so the subtraction cannot overflow.
     */
    public static Comparator<byte[]> BYTE_ARRAY_COMPARATOR = new Comparator<byte[]>() {

        @Override
        public int compare(byte[] byteString1, byte[] byteString2) {
            if (byteString1 == null)
                return byteString2 == null ? 0 : 1;
            if (byteString2 == null)
                return -1;

            // Compare each byte.
            final int minLength = Math.min(byteString1.length, byteString2.length);
            for (int i = 0; i < minLength; ++i) {
                int diff = byteString1[i] - byteString2[i];
                if (diff != 0)
                    return diff;
            }

            // So far both byte strings were the same. So the shorter one is "less" than the latter.
            return byteString1.length - byteString2.length;
        }
    };

    public static Utf8String createUtf8For(String s) {
        Utf8String instance = createInstance();
        instance.setDataUtf8Encoded(s);
        return instance;
    }

    public static Utf8String createFor(byte[] data) {
        Utf8String instance = createInstance();
        instance.setData(data);
        return instance;
    }

    private static Utf8String createInstance() {
        // While USE_HASH_CACHING is false this returns a plain Utf8String.
        return USE_HASH_CACHING ? new HashChachingByteString() : new Utf8String();
    }

    private byte[] data;

    private Utf8String() { }

    /**
     * Stores the array itself, so later changes to the caller's array change this string's
     * equality, hash and order.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    public void setDataUtf8Encoded(String s) {
        setData(s.getBytes(UTF8_CHARSET));
    }

    public byte[] getData() { return this.data; }

    @Override
    public Utf8String clone() {
        Utf8String clone = new Utf8String();
        clone.data = this.data.clone();
        return clone;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode gives 0 for null, so null data hashes to 1 here.
        return Arrays.hashCode(this.data) + 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null || !(obj instanceof Utf8String)) return false;
        return Arrays.equals(((Utf8String) obj).data, this.data);
    }

    @Override
    public int compareTo(Utf8String that) {
        return BYTE_ARRAY_COMPARATOR.compare(this.data, that.data);
    }

    public String toString() {
        // The inner call resolves to the static toString(byte[]), decoding the bytes as UTF-8.
        return new StringBuilder("ByteString[").append(toString(this.data)).append("]").toString();
    }

    public static class HashChachingByteString extends Utf8String {
        private int hashCode;

        public HashChachingByteString() {
            super();
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }

        @Override
        public void setData(byte[] data) {
            super.setData(data);
            // Recomputed on every setData, since hashCode returns only this cached value.
            this.hashCode = super.hashCode();
        }
    }

}
