/*
 * Tracks which collaborator holds which locks, so that members of a group can reserve shared
 * objects. Requests to lock and unlock go out as messages to the whole group, and each member,
 * including the sender, applies them to its own lock manager in handleMessage. acquireLocks blocks
 * until its own request comes back or about two seconds pass, and then reads the result from the
 * local manager. Listeners get every locking message after the manager has been updated, each
 * flagged with whether this collaborator sent it.
 */
package com.t4l.collaboration;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.collaboration.CollaborationGroup.LockMessage;
import com.t4l.collaboration.CollaborationGroup.LockingListener;
import com.t4l.collaboration.CollaborationGroup.LockingMessage;
import com.t4l.collaboration.CollaborationGroup.UnlockMessage;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.locking.LockManager;
import com.t4l.collaboration.locking.SimpleLockManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class CollaborationLockService extends AbstractCollaborationService<LockingMessage>
{
    /**
     * Local record of who holds which locks. acquireLocks and releaseLocks only send requests;
     * this record changes only through handleMessage, setCurrentLocks and releaseLocksOwnedBy.
     */
    private LockManager lockManager;
    /**
     * IDs of lock requests this collaborator has sent and not yet seen come back. The set is also
     * the monitor that acquireLocks waits on and that handleMessage notifies.
     */
    private Set<Long> waitingLocks = new HashSet<Long>();
    /**
     * Listeners are called in the order they were added; adding the same listener twice has no
     * effect.
     */
    private LinkedHashSet<LockingListener> lockingListeners = Sets.newLinkedHashSet();
    
    public CollaborationLockService(String collaborationGroupID, Collaborator collaborator, CollaborationTransportLayer transportLayer, Executor collaborationThread)
    {
        super(collaborationGroupID, collaborator, transportLayer, LockingMessage.class, collaborationThread);
        lockManager = new SimpleLockManager(); 
    }
    
    /**
     * Returns false at once on a conflict, and true at once if the locks are already held under
     * this ID. Otherwise it sends a request to every collaborator, blocks until the echo is
     * handled or the timeout passes, and then asks the local manager whether the locks were
     * granted.
     */
    public boolean acquireLocks(long lockID, Collection<? extends Lock> locks)
    {
        // check for conflict
        if (lockManager.hasConflict(getCollaborator().getCollaboratorID(), lockID, locks))
        {
            return false;
        }
        
        // check if have them already
        if (lockManager.containsLocks(getCollaborator().getCollaboratorID(), lockID, locks))
        {
            return true;
        }
        
        // try to get locks
        LockMessage lockMessage = new LockMessage(getCollaborator().getCollaboratorID(), lockID, locks.toArray(new Lock[0]));
        // set up completion notification
        synchronized (waitingLocks)
        {
            waitingLocks.add(lockID);
        }
        
        TransportMessage transportMessage = CollaborationGroup.createTransportMessage(getCollaborator(), CollaborationGroup.ALL_COLLABORATORS, lockMessage);
        try
        {
            getTransportLayer().sendMessage(transportMessage);
        }
        catch (CollaborationException e)
        {
            e.printStackTrace();
            return false;
        }
        
        // Waits at most about 2000 ms in slices of up to 100 ms, so the timeout is checked even if
        // no notify arrives. An interrupt is printed and the loop goes on until the ID is removed
        // or time runs out.
        long startTime = System.currentTimeMillis();
        long lockTimeout = 2000;
        while (true)
        {
            // stop waiting for the lock after this timeout.
            if (System.currentTimeMillis() - startTime > lockTimeout)
            {
                System.out.println("Lock acquisition timed out:  " + lockID + " " + locks );
                // clear the locks
                releaseLocks(lockID, locks);
                return false;
            }
            synchronized (waitingLocks)
            {
                if (waitingLocks.contains(lockID))
                {
                    try
                    {
                        waitingLocks.wait(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    break;
                }
            }
        }
        
        
        // okay do we have them?
        return lockManager.containsLocks(getCollaborator().getCollaboratorID(), lockID, locks);
    }
    
    /**
     * The unlock goes to every collaborator, and the local manager changes only when that message
     * comes back through handleMessage, so true means sent, not applied. An ID of -1 sends nothing
     * and returns true.
     */
    public boolean releaseLocks(long lockID, Collection<? extends Lock> locks)
    {
        // if lockid is -1, then not worried about it since it was not issued.
        if (lockID == -1)
        {
            return true;
        }
        UnlockMessage unlockMessage = new UnlockMessage(getCollaborator().getCollaboratorID(), lockID, locks.toArray(new Lock[0]));
        TransportMessage transportMessage = CollaborationGroup.createTransportMessage(getCollaborator(), CollaborationGroup.ALL_COLLABORATORS, unlockMessage);
        try
        {
            getTransportLayer().sendMessage(transportMessage);
        }
        catch (CollaborationException e)
        {
            e.printStackTrace();
            return false;
        }
        
        return true;
    }

    public boolean hasLocks(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockManager.containsLocks(owner, transactionID, locks);
    }

    public boolean hasConflict(String owner, long transactionID, Collection<? extends Lock> locks)
    {
        return lockManager.hasConflict(owner, transactionID, locks);
    }

    /**
     * Together with setCurrentLocks, this reads or replaces the whole local lock table held by the
     * manager.
     */
    public Set<HeldLock> getCurrentLocks()
    {
        return lockManager.getCurrentLocks();
    }

    public void setCurrentLocks(Set<HeldLock> locks)
    {
        lockManager.setCurrentLocks(locks);
    }

    @Override
    public void handleMessage(TransportMessage original, LockingMessage lockingMessage)
    {
        // Lock and unlock messages go out to all collaborators, including the sender,
        // and each one applies them to its local lock manager.
        if (lockingMessage instanceof LockMessage)
        {
            // Applied for every sender, not only this collaborator, so each member also records
            // grants made to others.
            lockManager.acquireLocks(lockingMessage.collaboratorID, lockingMessage.lockID, Arrays.asList(lockingMessage.locks));
            
            // notify anyone waiting for it
            synchronized (waitingLocks)
            {
                // Wakes every waiting acquireLocks call; each one rechecks whether its own ID is
                // still present. Matching is by lock ID alone.
                waitingLocks.remove(lockingMessage.lockID);
                waitingLocks.notifyAll();
            }
        }
        else if (lockingMessage instanceof UnlockMessage)
        {
            // unlock
            List<Lock> releasedLocks = Arrays.asList(lockingMessage.locks);
            lockManager.releaseLocks(lockingMessage.collaboratorID, lockingMessage.lockID, releasedLocks);
        }

        // distribute the event
        dispatchLockEvent(lockingMessage);
    }
    
    /**
     * Dispatches a LockingMessage to listeners
     * @param lockingMessage
     */
    private void dispatchLockEvent(LockingMessage lockingMessage)
    {
       // Marks the message as this collaborator's own when the sender ID matches, before any
       // listener sees it.
       boolean isSelf = getCollaborator().getCollaboratorID().equals(lockingMessage.collaboratorID);
       lockingMessage.setSelf(isSelf);
       // Iterates over a copy, so a listener may add or remove listeners during its callback.
       List<LockingListener> toDispatch = Lists.newArrayList(lockingListeners);
        for (LockingListener lockingListener : toDispatch)
        {
            lockingListener.onLockingMessage(lockingMessage);
        }
    }
    
    public void addLockingListener(LockingListener listener)
    {
        lockingListeners.add(listener);
    }
    
    public void removeLockingListener(LockingListener listener)
    {
        lockingListeners.remove(listener);
    }
    
    /**
     * Releases all locks held by the given source.
     */
    public void releaseLocksOwnedBy(Collaborator source)
    {
        // Changes only the local manager; no message is sent to other collaborators.
        lockManager.releaseLocksOwnedBy(source.getCollaboratorID());
    }

}
