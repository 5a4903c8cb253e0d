package com.t4l.collaboration.locking;

import java.util.Collection;
import java.util.Set;

/**
 * Locks are grouped by owner and transaction ID.
 */
public interface LockManager {
    /**
     * Acquire the given locks.
     * @param owner The owner of the locks
     * @param transactionID the transaction ID for the locks
     * @param locks A collection of locks
     * @return true if successful
     */
    boolean acquireLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    /**
     * Releases only exact matches of owner, transaction and lock.
     */
    boolean releaseLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks);

    /**
     * True only if every given lock is held under this exact owner and transaction; an empty
     * collection gives true.
     */
    boolean containsLocks(String owner, long transactionID, Collection<? extends Lock> locks);

    Set<HeldLock> getCurrentLocks();

    void setCurrentLocks(Set<HeldLock> locks);

    void releaseLocksOwnedBy(String owner);
}
