/*
 * Returns MurmurHash.hash64A of the bytes with a fixed seed, so equal bytes give equal hashes.
 */
package kd.epm.epdm.business.datamodel.util;

public class Hash {
    public static long mur64(final byte[] bytes) {
        // 固定seed
        return MurmurHash.hash64A(bytes, 0x73746172);
    }
}
