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
}
