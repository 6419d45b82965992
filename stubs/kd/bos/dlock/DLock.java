// Stand-in for the platform: named lock shared by the threads of this process; held by one DLock instance at a time.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    /**
     * Owners live only in this static map, so a lock holds across threads of one process, unlike
     * the platform's distributed lock, which holds across the nodes of a service.
     */
    private static final Map<String, DLock> OWNERS = new HashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public static DLock create(String key, String desc) {
        return new DLock(key);
    }

    public boolean tryLock() {
        return tryLock(0L);
    }

    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (OWNERS) {
            for (DLock owner; (owner = OWNERS.putIfAbsent(key, this)) != null && owner != this; ) {
                long left = deadline - System.currentTimeMillis();
                try {
                    if (left <= 0) {
                        return false;
                    }
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public void lock() {
        if (!tryLock(Long.MAX_VALUE / 2)) {
            throw new IllegalStateException("interrupted while waiting for lock " + key);
        }
    }

    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.remove(key, this)) {
                OWNERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
