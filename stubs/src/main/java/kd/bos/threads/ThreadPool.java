// Stand-in for the host platform's named thread pool: a java.util.concurrent executor in this process.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

/**
 * A named pool. Work submitted runs with the request context of the thread that submitted it.
 */
public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, ExecutorService executor) {
        this.name = name;
        this.executor = executor;
    }

    public String getName() {
        return name;
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext context = RequestContext.get();
        return executor.submit(() -> {
            RequestContext before = RequestContext.get();
            RequestContext.set(context);
            try {
                return task.call();
            } finally {
                RequestContext.set(before);
            }
        });
    }
}
