// Stand-in for the base-services module's future: work run on the common pool with the caller's request context.
package kd.epm.epbs.common.thread;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class EpbsFuture<T> {
    private final CompletableFuture<T> future;

    private EpbsFuture(CompletableFuture<T> future) {
        this.future = future;
    }

    public static <T> EpbsFuture<T> supplyAsync(Supplier<T> supplier) {
        return new EpbsFuture<>(EpbsThreadPools.supply(supplier));
    }

    public <U, R> EpbsFuture<R> thenCombine(EpbsFuture<U> other, BiFunction<? super T, ? super U, ? extends R> fn) {
        return new EpbsFuture<>(future.thenCombine(other.future, fn));
    }

    public T join() {
        return future.join();
    }
}
