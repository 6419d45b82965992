// Stand-in for the platform: named lock shared by the threads of this process; held by one DLock instance at a time.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
    /** lock name -> the instance holding it; guarded by itself. */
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

    /** Waits at most waitMillis for another instance to release the name. */
    public boolean tryLock(long waitMillis) {
        long deadline = System.currentTimeMillis() + waitMillis;
        synchronized (OWNERS) {
            while (true) {
                DLock owner = OWNERS.get(key);
                if (owner == null || owner == this) {
                    OWNERS.put(key, this);
                    return true;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    OWNERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    public void lock() {
        synchronized (OWNERS) {
            while (!tryLock(0L)) {
                try {
                    OWNERS.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("interrupted while waiting for lock " + key, e);
                }
            }
        }
    }

    /** Releases the name if this instance holds it. */
    public void unlock() {
        synchronized (OWNERS) {
            if (OWNERS.get(key) == this) {
                OWNERS.remove(key);
                OWNERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }
}
