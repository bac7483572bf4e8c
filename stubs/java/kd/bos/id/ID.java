// Stand-in for the platform's id generator: unique, increasing long ids (and their text form).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() << 20);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static String genStringId() {
        return Long.toString(genLongId(), 36).toUpperCase();
    }
}
