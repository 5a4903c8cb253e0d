/*
 * Pairs a lock with the owner and transaction holding it and decides whether a new request
 * collides with it. A request never conflicts with a lock from its own transaction or its own
 * owner, even if the locks themselves would; only requests from other owners in other transactions
 * reach the lock-level check. equals and hashCode cover all three fields, so a freshly built
 * HeldLock finds a held one in a hashed set.
 */
package com.t4l.collaboration.locking;

import com.google.common.base.Objects;
import com.t4l.debug.Debugger;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

public class HeldLock implements Serializable {
    private static final long serialVersionUID = 1L;

    public final String owner;
    public final long transactionID;

    public final Lock lock;

    public HeldLock(String owner, long transactionID, Lock lock) {
        this.owner = owner;
        this.transactionID = transactionID;
        this.lock = lock;
    }

    public boolean hasConflict(String owner, long transactionID, Lock lock) {
        if (transactionID == this.transactionID) {
            return false; // same transaction
        }

        // Objects.equal treats two null owners as the same owner.
        if (Objects.equal(owner, this.owner)) {
            return false; // same owner
        }

        if (this.lock.conflicts(lock)) {
            if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                System.out.println("Locking:: Held lock: tx" + this.transactionID + " " + this.owner + " " + this.lock
                        + "\nLocking:: conflicts with attempted lock: tx" + transactionID + " " + owner + " " + lock);
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof HeldLock)) {
            return false;
        }

        HeldLock other = (HeldLock) obj;
        return other.transactionID == transactionID && Objects.equal(owner, other.owner)
                && Objects.equal(lock, other.lock);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(transactionID, lock, owner);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
