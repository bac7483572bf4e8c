// Stand-in for the base-services module's transaction helpers: run work in a transaction, rolled back if it throws.
package kd.epm.epbs.common.util;

import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class TXUtils {

    /** Runs the work in the thread's transaction, or a new one. */
    public static void required(Consumer<TXHandle> work) {
        run(TX.required(), tx -> {
            work.accept(tx);
            return null;
        });
    }

    /** Runs the work in a transaction of its own. */
    public static void requiresNew(Consumer<TXHandle> work) {
        run(TX.requiresNew(), tx -> {
            work.accept(tx);
            return null;
        });
    }

    public static <T> T requiresNew(Function<TXHandle, T> work) {
        return run(TX.requiresNew(), work);
    }

    private static <T> T run(TXHandle handle, Function<TXHandle, T> work) {
        try (TXHandle tx = handle) {
            try {
                return work.apply(tx);
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}
