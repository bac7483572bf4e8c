// Stand-in for the platform's ORM assertions.
package kd.bos.orm.util;

public class Assert {

    public static void notNull(Object o, String message) {
        if (o == null) {
            throw new IllegalArgumentException(message);
        }
    }
}
