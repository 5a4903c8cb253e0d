/*
 * Base type for locks, with helpers that test whether any lock in one collection conflicts with
 * any lock in another, stopping at the first colliding pair; an empty collection on either side
 * yields false.
 */
package com.t4l.collaboration.locking;

import com.t4l.debug.Debugger;

import java.io.Serializable;
import java.util.Collection;

public abstract class Lock implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract boolean conflicts(Lock rhs);

    public static boolean conflicts(Collection<? extends Lock> lhs, Collection<? extends Lock> rhs) {
        for (Lock lhsLock : lhs) {
            if (conflicts(lhsLock, rhs)) {
                return true;
            }
        }

        return false;
    }

    public static boolean conflicts(Lock lhs, Collection<? extends Lock> rhs) {
        for (Lock rhsLock : rhs) {
            // Only lhs.conflicts is asked; DocumentNodeLock makes that check symmetric itself.
            if (lhs.conflicts(rhsLock)) {
                if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                    System.out.println("Lock:: conflicts: " + lhs + " " + rhsLock);
                }
                return true;
            }
        }

        if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
            System.out.println("Lock:: no conflict: " + lhs + " " + rhs);
        }
        return false;
    }
}
