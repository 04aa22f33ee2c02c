/*
 * Hands out one Lock object per key and counts its users, so threads working on the same key
 * synchronize on the same object. Each acquireLock must be matched by one releaseLock. At zero
 * users the map entry is removed. Both the map and the counts are guarded by synchronizing on the
 * locks map.
 */
package jp.ralnovio.abook.abv.bl.common;

import java.util.HashMap;
import java.util.Map;

/**
 * キーごとのロックオブジェクトを払い出します。同じキーには同じ Lock を返すので、
 * 呼び出し側はそれで synchronized し、使い終わったら releaseLock で返却します。
 * 誰も使っていないキーの Lock は返却時に破棄されます。
 */
public class MultiLock {

    /**
     * キー1つ分のロックです。使用数を数えます。
     */
    public static class Lock {
        private final Object key;
        private int users;

        private Lock(Object key) {
            this.key = key;
        }

        public Object getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Lock[" + key + "]";
        }
    }

    private final String name;
    private final Map<Object, Lock> locks = new HashMap<Object, Lock>();

    /**
     * @param name ログ・デバッグ用の名前（キーの種類）
     */
    public MultiLock(String name) {
        this.name = name;
    }

    /**
     * Keys follow HashMap equality, so equal keys share a Lock even when they are different
     * objects.
     */
    public Lock acquireLock(Object key) {
        synchronized (locks) {
            Lock lock = locks.get(key);
            if (lock == null) {
                lock = new Lock(key);
                locks.put(key, lock);
            }
            lock.users++;
            return lock;
        }
    }

    public void releaseLock(Lock lock) {
        if (lock == null) {
            return;
        }
        synchronized (locks) {
            lock.users--;
            // The identity check stops a stale Lock, already removed and replaced by a newer one
            // for the same key, from removing that newer entry. Example: two acquires make users
            // 2, and two releases bring it to 0 and drop the entry.
            if (lock.users <= 0 && locks.get(lock.key) == lock) {
                locks.remove(lock.key);
            }
        }
    }

    @Override
    public String toString() {
        return "MultiLock[" + name + "]";
    }
}
