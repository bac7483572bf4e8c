// Stand-in for the base-services module's batch splitter.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class BatchProcessHelper {

    /** Hands the list to the consumer in slices of at most size elements. */
    public static <T> void batchConsume(List<T> list, int size, Consumer<List<T>> consumer) {
        for (int i = 0; list != null && i < list.size(); i += size) {
            consumer.accept(list.subList(i, Math.min(i + size, list.size())));
        }
    }

    /**
     * Runs fn on slices of at most size elements, one after another, trying a failed slice again up to
     * retryTimes times; returns the joined results. threads is the parallelism the caller allows.
     */
    public static <T, R> List<R> batchHandle(List<T> list, int size, Function<List<T>, List<R>> fn, int retryTimes, int threads) {
        List<R> all = new ArrayList<>();
        batchConsume(list, size, slice -> {
            for (int tries = 0; ; tries++) {
                try {
                    all.addAll(fn.apply(slice));
                    return;
                } catch (RuntimeException e) {
                    if (tries >= retryTimes) {
                        throw e;
                    }
                }
            }
        });
        return all;
    }
}
