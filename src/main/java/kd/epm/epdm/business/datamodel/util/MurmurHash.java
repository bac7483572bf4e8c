/*
 * Computes the 64-bit MurmurHash64A of a byte array with a 32-bit seed. It reads the input as
 * little-endian 8-byte blocks, folds in the leftover bytes, and finishes with a
 * shift-multiply-shift mix.
 */
package kd.epm.epdm.business.datamodel.util;

/**
 * MurmurHash64A
 */
public class MurmurHash {

    public static long hash64A(byte[] data, int seed) {
        final long m = 0xc6a4a7935bd1e995L;
        final int r = 47;
        int length = data.length;
        // The seed is taken as unsigned 32 bits and mixed with the length before any data is read.
        long h = (seed & 0xffffffffL) ^ (length * m);
        int blocks = length >>> 3;
        for (int i = 0; i < blocks; i++) {
            int o = i << 3;
            long k = (data[o] & 0xffL) | (data[o + 1] & 0xffL) << 8 | (data[o + 2] & 0xffL) << 16
                    | (data[o + 3] & 0xffL) << 24 | (data[o + 4] & 0xffL) << 32 | (data[o + 5] & 0xffL) << 40
                    | (data[o + 6] & 0xffL) << 48 | (data[o + 7] & 0xffL) << 56;
            k *= m;
            k ^= k >>> r;
            k *= m;
            h ^= k;
            h *= m;
        }
        int tail = blocks << 3;
        // These are the leftover bytes after the last full block; 11 bytes, for example, give one
        // block and 3 tail bytes at offsets 8 to 10.
        int rest = length & 7;
        if (rest > 0) {
            for (int i = rest - 1; i >= 0; i--) {
                h ^= (data[tail + i] & 0xffL) << (i * 8);
            }
            h *= m;
        }
        h ^= h >>> r;
        h *= m;
        h ^= h >>> r;
        return h;
    }

    private MurmurHash() {
    }
}
