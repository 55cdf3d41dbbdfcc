// Stand-in for the host platform's thread pools: fixed pools of daemon threads in this process.
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    private ThreadPools() {
    }

    /** A pool of that many daemon threads named after the pool. */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        return new ThreadPool(name, Executors.newFixedThreadPool(size, runnable -> {
            Thread thread = new Thread(runnable, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }

    /**
     * Runs the task once on a new daemon thread that carries the caller's request context. The
     * stand-in then waits for it (at most 10 s), so that scripts print repeatable results.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        kd.bos.context.RequestContext context = kd.bos.context.RequestContext.get();
        Thread thread = new Thread(() -> {
            kd.bos.context.RequestContext.set(context);
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[threads] " + name + " failed: " + e);
            }
        }, name + "-once");
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
