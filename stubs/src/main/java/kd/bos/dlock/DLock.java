// Stand-in for the host platform's distributed lock: named locks held by this process.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock by name. One DLock object locks at most once; close releases it if it holds the lock.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final String name;
    private final ReentrantLock lock;
    private boolean held;

    private DLock(String name) {
        this.name = name;
        this.lock = LOCKS.computeIfAbsent(name, n -> new ReentrantLock());
    }

    public static DLock create(String name) {
        return new DLock(name);
    }

    public String getName() {
        return name;
    }

    /** Takes the lock if it is free now. */
    public boolean tryLock() {
        if (!held) {
            held = lock.tryLock();
        }
        return held;
    }

    /** Takes the lock, waiting at most that many milliseconds. */
    public boolean tryLock(long waitMillis) {
        if (!held) {
            try {
                held = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return held;
    }

    /** Takes the lock, waiting as long as needed. */
    public void lock() {
        if (!held) {
            lock.lock();
            held = true;
        }
    }

    public void unlock() {
        if (held) {
            held = false;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
