/*
 * Runs an in-process collaboration group's message handling on one dedicated worker thread, so
 * messages are handled one at a time in submission order. sendMessage queues a task that calls the
 * inherited distributeMessage, and do-action messages make the caller wait for that task.
 * sendAction wraps an action in a message that keeps the live Action object. close shuts the
 * worker down and records where, so a later rejected send can print it.
 */
package com.t4l.collaboration.local;

import com.t4l.action.Action;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.util.concurrent.NamedThreadFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * A local collaboration group which uses a SingleThreadExecutor to perform all
 * collaboration message processing, thereby guaranteeing sequential processing.
 */
public class LocalCollaborationGroup extends CollaborationGroup {
    /**
     * The ID is "local-" followed by the signed decimal of a random long, so a negative draw gives
     * a double hyphen, e.g. "local--42".
     */
    private static String generateGroupID() {
        return "local-" + new Random().nextLong();
    }

    public LocalCollaborationGroup() {
        this(Strings.Get("LocalCollaborationGroup.DefaultName"));
    }

    public LocalCollaborationGroup(String name) {
        super(generateGroupID(), name, "",
                new LocalCollaborator(), new LocalCollaborator(), null, null, null,
                new LocalCollaborationTransportLayer(),
                new LocalCollaborationTransportLayer(), null, null);
    }

    /**
     * One thread means queued tasks run strictly in submission order; this initializer runs after
     * the super constructor returns.
     */
    ExecutorService messageExecutor = Executors
            .newSingleThreadExecutor(new NamedThreadFactory("LocalCollaborationGroup.MessageThread"));

    /**
     * Stays null until close; sendMessage prints it only when a submission is rejected.
     */
    String shutdownStackTrace = null;

    public synchronized void close() throws CollaborationException {
        super.close();
        // Recorded before shutdown, so a submission refused by the shut-down executor finds the
        // trace already set.
        shutdownStackTrace = ErrorManager.getStackTrace();
        // shutdown lets queued messages finish but makes later submit calls throw
        // RejectedExecutionException.
        messageExecutor.shutdown();
    }

    @Override
    public void sendMessage(CollaborationMessage m) throws CollaborationException {
        sendMessage(null, m);
    }

    @Override
    public void sendMessage(Collaborator c, final CollaborationMessage m) throws CollaborationException {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                distributeMessage(m);
            }
        };

        Future<?> task;
        try {
            task = messageExecutor.submit(r);
        } catch (RejectedExecutionException e) {
            if (shutdownStackTrace != null) {
                System.err.println("Executor previously shutdown:");
                System.err.println(shutdownStackTrace);
            }
            // The RejectedExecutionException is rethrown unchecked rather than wrapped in
            // CollaborationException.
            throw e;
        }

        // Only do-action messages are synchronous: the caller blocks until distributeMessage has
        // run on the worker thread, and an interruption or any exception from the task surfaces as
        // CollaborationException. Other message types return as soon as they are queued.
        if (CollaborationActionMessage.DO_ACTION.equals(m.getMessageType())) {
            try {
                task.get();
            } catch (Exception e) {
                throw new CollaborationException(e);
            }
        }
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void sendAction(Action action, DocumentEditor docEditor) throws Exception {
        String messageType = CollaborationActionMessage.DO_ACTION;

        // Built with a null application version; sendMessage(message) goes through the null-target
        // overload and, because the type is DO_ACTION, waits for delivery.
        CollaborationMessage message = new LocalCollaborationDoActionMessage(getSelf(), messageType,
                null, action, docEditor);
        sendMessage(message);
    }

    static class LocalCollaborationDoActionMessage extends CollaborationActionMessage.CollaborationDoActionMessage {
        private static final long serialVersionUID = 1L;
        /**
         * Kept so getAction returns the very Action instance that was sent; the superclass
         * receives only its ID and published resources.
         */
        private Action action;

        public LocalCollaborationDoActionMessage(Collaborator self, String messageType,
                String applicationVersion, Action action, DocumentEditor docEditor) throws Exception {
            super(self, messageType, applicationVersion, null, action.getActionID(),
                    createPublishedResources(action, docEditor));

            this.action = action;
        }

        @Override
        public Object getAction() {
            return action;
        }

        /**
         * This is a zero-copy action, so make sure it doesn't get serialized.
         *
         * @param out
         * @throws IOException
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * This is a zero-copy action, so make sure it doesn't get deserialized.
         *
         * @param in
         * @throws IOException
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            throw new UnsupportedOperationException();
        }
    }

}
