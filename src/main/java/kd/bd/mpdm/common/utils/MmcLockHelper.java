/*
 * Creates, tries and releases distributed locks keyed by caller-chosen strings. Callers create the
 * locks, try them, and act only on the returned subset. They then unlock what they hold.
 */
package kd.bd.mpdm.common.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;

/**
 * 分布式锁工具
 */
public class MmcLockHelper {

    /**
     * 按锁标识创建锁（key -> 锁），withAccount 为 true 时锁名前加账套 id
     */
    public static Map<String, DLock> createDLocks(Collection<String> keys, boolean withAccount) {
        Map<String, DLock> dLocks = new HashMap<>(keys.size());
        // The account id is joined directly to the key with no separator, so the same key is
        // locked per account.
        String prefix = withAccount ? RequestContext.get().getAccountId() : "";
        for (String key : keys) {
            // Duplicate keys collapse into one map entry, so each key yields one lock.
            dLocks.put(key, DLock.create(prefix + key));
        }
        return dLocks;
    }

    /**
     * 逐个尝试加锁，返回加锁成功的锁
     */
    public static Map<String, DLock> tryDLocks(Map<String, DLock> dLocks, long waitMillis) {
        Map<String, DLock> success = new HashMap<>(dLocks.size());
        for (Map.Entry<String, DLock> entry : dLocks.entrySet()) {
            // Each lock waits up to waitMillis, so the worst-case total wait grows with the number
            // of locks. A failed lock is left out of the result, and the locks already taken stay
            // held.
            if (entry.getValue().tryLock(waitMillis)) {
                success.put(entry.getKey(), entry.getValue());
            }
        }
        return success;
    }

    /**
     * 释放锁（未持有的锁不受影响）
     */
    public static void unDLocks(List<DLock> dLocks) {
        for (DLock dLock : dLocks) {
            dLock.unlock();
        }
    }
}
