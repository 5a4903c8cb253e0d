/*
 * Tracks held locks in one set guarded by the manager's monitor. acquireLocks tests every
 * requested lock against each held lock through HeldLock.hasConflict and adds the requested locks
 * only when none collides. Releases remove entries matched by owner, transaction and lock
 * equality. Because the set ignores duplicates, acquiring the same lock twice in one transaction
 * needs only one release. A nested debugger, switched by a debug mask, prints the held locks every
 * two seconds.
 */
package com.t4l.collaboration.locking;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.debug.Debugger;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleLockManager implements LockManager {

    public static class LockOwnedBy implements Predicate<HeldLock> {
        private final String owner;

        public LockOwnedBy(String owner) {
            this.owner = owner;
        }

        @Override
        public boolean apply(HeldLock lock) {
            // Used by releaseLocksOwnedBy to select an owner's locks across all of its
            // transactions.
            return lock.owner.equals(owner);
        }
    }

    Set<HeldLock> heldLocks = new HashSet<HeldLock>();

    LockManagerDebugger debugger = new LockManagerDebugger();

    @Override
    public synchronized boolean acquireLocks(String owner, long transactionID,
            Collection<? extends Lock> locks) {
        if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
            System.out.println("Locking:: Acquiring locks: " + transactionID + " " + owner);
        }
        // All-or-nothing: if any requested lock collides, nothing is added. Requested locks are
        // not tested against one another; sharing owner and transaction, HeldLock.hasConflict
        // would pass them anyway.
        if (hasConflict(owner, transactionID, locks)) {
            return false;
        }

        for (Lock lock : locks) {
            if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                System.out.println("Locking:: acquired " + lock);
            }
            heldLocks.add(new HeldLock(owner, transactionID, lock));
        }

        return true;
    }

    @Override
    public synchronized boolean releaseLocks(String owner, long transactionID,
            Collection<? extends Lock> locks) {
        if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
            System.out.println("Locking:: Releasing locks: " + transactionID + " " + owner);
        }

        boolean anyReleased = false;
        for (Lock lock : locks) {
            // releaseLock runs before the ||, so every listed lock is released even after an
            // earlier one succeeded; locks not held are skipped, and the result is true if at
            // least one was removed.
            boolean released = releaseLock(owner, transactionID, lock);
            if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                System.out.println("Locking:: released " + lock + " " + released + " " + owner);
            }

            anyReleased = anyReleased || released;
        }

        return anyReleased;
    }

    private synchronized boolean releaseLock(String owner, long transactionID, Lock lock) {
        // Matches through a freshly built HeldLock's equals, so owner, transaction and an equal
        // lock must all agree.
        return heldLocks.remove(new HeldLock(owner, transactionID, lock));
    }

    /**
     * Release all of this owner's locks.
     * @param owner The owner of the locks
     */
    @Override
    public synchronized void releaseLocksOwnedBy(String owner) {
        // Matches are copied first; removing from heldLocks while iterating the filtered live view
        // would throw ConcurrentModificationException.
        List<HeldLock> locksForOwner = Lists.newArrayList(Iterables.filter(heldLocks,
                new LockOwnedBy(owner)));
        for (HeldLock lock : locksForOwner) {
            releaseLock(lock.owner, lock.transactionID, lock.lock);
        }
    }

    @Override
    public boolean containsLocks(String owner, long transactionID, Collection<? extends Lock> locks) {
        for (Lock lock : locks) {
            // True only if every requested lock is held under this exact owner and transaction; an
            // empty collection gives true.
            if (!heldLocks.contains(new HeldLock(owner, transactionID, lock))) {
                if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                    System.out.println("Locking:: Contains locks: false " + transactionID + " "
                            + owner + " " + locks);
                }
                return false;
            }
        }

        if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
            System.out.println("Locking:: Contains locks: true " + transactionID + " " + owner + " "
                    + locks);
        }
        return true;
    }

    @Override
    public synchronized boolean hasConflict(String owner, long transactionID,
            Collection<? extends Lock> locks) {
        for (Lock lock : locks) {
            if (hasConflict(owner, transactionID, lock)) {
                return true;
            }
        }

        return false;
    }

    private synchronized boolean hasConflict(String owner, long transactionID, Lock lock) {
        for (HeldLock heldLock : heldLocks) {
            if (heldLock.hasConflict(owner, transactionID, lock)) {
                if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
                    System.out.println("Locking:: Conflicts true: " + transactionID + " " + owner
                            + " " + lock);
                }
                return true;
            }
        }

        if (Debugger.Mask.LOG_LOCK_MANAGER.isActive()) {
            System.out.println("Locking:: Conflicts false: " + transactionID + " " + owner + " "
                    + lock);
        }
        return false;
    }

    public synchronized void setCurrentLocks(Set<HeldLock> locks) {
        // Stores a copy, so later changes to the caller's set do not reach the manager.
        heldLocks = Sets.newHashSet(locks);
    }

    public synchronized Set<HeldLock> getCurrentLocks() {
        return Sets.newHashSet(heldLocks);
    }

    class LockManagerDebugger implements ChangeListener {
        private boolean running;
        private ScheduledExecutorService service;

        LockManagerDebugger() {
            // stateChanged then starts or stops the printer as the sampling mask toggles.
            Debugger.Mask.LOG_LOCK_MANAGER_SAMPLING.addWeakChangeListener(this);
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            if (Debugger.Mask.LOG_LOCK_MANAGER_SAMPLING.isActive()) {
                start();
            } else {
                stop();
            }
        }

        public void start() {
            // Prevents a second executor when the mask reports active twice in a row.
            if (running) {
                return;
            }

            running = true;
            service = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(
                    "LockManagerDebugger"));
            Runnable printLocks = new Runnable() {
                @Override
                public void run() {
                    System.out.println("Debugging: " + SimpleLockManager.this);
                    // Holding the manager's monitor keeps acquire and release calls from changing
                    // the set mid-print.
                    synchronized (SimpleLockManager.this) {
                        for (final HeldLock heldLock : heldLocks) {
                            System.out.println("\t" + heldLock.owner + " " + heldLock.lock + " "
                                    + heldLock.transactionID);
                        }
                    }
                }
            };
            // The first print is immediate, then one every two seconds until stop shuts the
            // executor down.
            service.scheduleAtFixedRate(printLocks, 0, 2, TimeUnit.SECONDS);
        }

        private void stop() {
            running = false;
            // Null before the first start, so a stop without a start only clears the flag.
            if (service != null) {
                service.shutdown();
                service = null;
            }
        }
    }
}
