// Stand-in for the base-services module's thread pools: daemon pools that run the work with the caller's request context.
package kd.epm.epbs.common.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;

public class EpbsThreadPools {
    private static final ExecutorService COMMON = pool("epbs-common");
    private static final ExecutorService INTEGRATE = pool("epbs-integrate");
    private static final ExecutorService MQ = pool("epbs-mq");
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Object LOCK = new Object();

    private static ExecutorService pool(String name) {
        AtomicInteger n = new AtomicInteger();
        return Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public static void commonExecute(Runnable task) {
        run(COMMON, task);
    }

    public static void runInIntegrateThread(Runnable task) {
        run(INTEGRATE, task);
    }

    /** Runs a message consumer (see the MQ publisher). */
    public static void runMqConsumer(Runnable task) {
        run(MQ, task);
    }

    static <T> CompletableFuture<T> supply(Supplier<T> supplier) {
        CompletableFuture<T> f = new CompletableFuture<>();
        run(COMMON, () -> {
            try {
                f.complete(supplier.get());
            } catch (Throwable e) {
                f.completeExceptionally(e);
            }
        });
        return f;
    }

    private static void run(ExecutorService pool, Runnable task) {
        RequestContext ctx = RequestContext.get();
        PENDING.incrementAndGet();
        pool.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } catch (Throwable e) {
                Logger.getLogger(EpbsThreadPools.class.getName()).log(Level.SEVERE, "task failed", e);
            } finally {
                if (PENDING.decrementAndGet() == 0) {
                    synchronized (LOCK) {
                        LOCK.notifyAll();
                    }
                }
            }
        });
    }

    /** Waits until no task of these pools is queued or running (also tasks they start); false on timeout. */
    public static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (PENDING.get() > 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
        }
        return true;
    }
}
