/*
 * Defines document-tree locks that decide among themselves when two locks collide. Each lock
 * snapshots, at construction, its node's ID, its parent's ID and the IDs from the node up to the
 * root; conflict checks compare only these snapshots, never the live tree. conflicts asks both
 * locks' conflictsWithDocumentNode, so each subclass describes only the collisions it causes. The
 * static factories drop null nodes and build one lock per node.
 */
package com.t4l.collaboration.locking;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public abstract class DocumentNodeLock extends Lock {
    private static final long serialVersionUID = 1L;
    protected long id;
    private long parentID;
    private ArrayList<Long> ancestors;

    protected DocumentNodeLock(DocumentNode node) {
        id = node.getID();
        if (node.getParent() != null) {
            parentID = node.getParent().getID();
        } else {
            // -1 marks a root with no parent; LockChildren compares existence locks against this
            // value.
            parentID = -1L;
        }
        // The list starts with the node's own ID: node 7 under 3 under root 1 gives [7, 3, 1] and
        // parentID 3.
        ancestors = listAncestors(node);
    }

    public long getID() {
        return id;
    }

    private ArrayList<Long> listAncestors(DocumentNode node) {
        ArrayList<Long> ancestors = Lists.newArrayList();
        DocumentNode ancestor = node;
        while (ancestor != null) {
            ancestors.add(ancestor.getID());
            ancestor = ancestor.getParent();
        }
        return ancestors;
    }

    @Override
    public boolean equals(Object rhs) {
        // Reflection compares every field, subclass fields such as type included. Locks of two
        // different kinds on one node are never equal, since neither class is an instance of the
        // other, and a node moved under a new parent yields a lock unequal to its old one.
        return EqualsBuilder.reflectionEquals(this, rhs);
    }

    @Override
    public int hashCode() {
        // Reflection-based like equals, so equal locks hash alike, which HeldLock's hashCode
        // depends on in hashed sets.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    protected abstract boolean conflictsWithDocumentNode(DocumentNodeLock other);

    @Override
    public boolean conflicts(Lock rhs) {
        if (!(rhs instanceof DocumentNodeLock)) {
            return false;
        }
        DocumentNodeLock other = (DocumentNodeLock) rhs;
        // Checking both directions makes the relation symmetric: a LockExistence, which reports
        // nothing itself, still conflicts when the other lock's check finds it.
        return conflictsWithDocumentNode(other) || other.conflictsWithDocumentNode(this);
    }

    public static class LockDescendants extends DocumentNodeLock {

        private static final long serialVersionUID = 1L;

        public LockDescendants(DocumentNode node) {
            super(node);
        }

        @Override
        protected boolean conflictsWithDocumentNode(DocumentNodeLock other) {
            // Any document-node lock on this node or below it conflicts. Example: a descendants
            // lock on 3 and a properties lock on 7 with ancestors [7, 3, 1] conflict; through the
            // reverse check, a descendants lock on 1 conflicts with the one on 3, whose ancestors
            // are [3, 1].
            return other.ancestors.contains(id);
        }
    }

    public static class LockChildren extends DocumentNodeLock {

        private static final long serialVersionUID = 1L;

        public LockChildren(DocumentNode node) {
            super(node);
        }

        @Override
        protected boolean conflictsWithDocumentNode(DocumentNodeLock rhs) {
            // Another child lock on the same node conflicts, as does an existence lock on a direct
            // child; deeper descendants are caught only by a LockDescendants.
            if (rhs instanceof LockExistence) {
                // Example: a children lock on 3 conflicts with an existence lock on 7 whose
                // parentID is 3, but not with an existence lock on 3 itself.
                return this.id == rhs.parentID;
            }
            if (!(rhs instanceof LockChildren)) {
                return false;
            }

            return this.id == rhs.id;
        }
    }

    public static class LockProperties extends DocumentNodeLock {
        private static final long serialVersionUID = 1L;

        public static final String ALL_PROPERTIES = "ALL_PROPERTIES";

        public String type;

        public LockProperties(DocumentNode node) {
            this(node, ALL_PROPERTIES);
        }

        public LockProperties(DocumentNode node, String type) {
            super(node);
            this.type = type;
        }

        @Override
        protected boolean conflictsWithDocumentNode(DocumentNodeLock other) {
            if (!(other instanceof LockProperties)) {
                return false;
            }

            if (id != other.id) {
                return false;
            }

            String lhsType = type;
            String rhsType = ((LockProperties) other).type;

            // Example on one node: "color" and "size" do not conflict, while "color" and
            // ALL_PROPERTIES do. A null type on this side throws NullPointerException here.
            return lhsType.equals(rhsType) || ALL_PROPERTIES.equals(lhsType)
                   || ALL_PROPERTIES.equals(rhsType);
        }
    }

    public static class LockExistence extends DocumentNodeLock {

        private static final long serialVersionUID = 1L;

        public LockExistence(DocumentNode node) {
            super(node);
        }

        @Override
        protected boolean conflictsWithDocumentNode(DocumentNodeLock other) {
            // Two existence locks never conflict; an existence lock is blocked only by a
            // descendants lock covering its node or a children lock on its parent.
            return false;
        }
    }

    public static Collection<? extends LockProperties> lockProperties(
            final String propertyGroup, Collection<? extends DocumentNode> objectsToLock) {
        // filter and transform return lazy views; copying into a new list builds each lock once,
        // at this call, so every lock captures the tree as it stands now. An empty or all-null
        // input gives an empty list.
        Collection<? extends DocumentNode> nonNull = Collections2.filter(objectsToLock, Predicates.notNull());
        Collection<LockProperties> locks = Collections2.transform(nonNull,
                new Function<DocumentNode, LockProperties>() {

                    @Override
                    public LockProperties apply(DocumentNode node) {
                        return new LockProperties(node, propertyGroup);
                    }
                });
        return Lists.newArrayList(locks);
    }

    public static Collection<? extends LockProperties> lockProperties(
            DocumentNode... translatedObjects) {
        // Resolves to the collection overload below, which locks ALL_PROPERTIES.
        return lockProperties(Arrays.asList(translatedObjects));
    }

    public static Collection<? extends LockProperties> lockProperties(final String propertyGroup,
            DocumentNode... translatedObjects) {
        return lockProperties(propertyGroup, Arrays.asList(translatedObjects));
    }

    public static Collection<? extends LockProperties> lockProperties(
            Collection<? extends DocumentNode> objectsToLock) {
        return lockProperties(LockProperties.ALL_PROPERTIES, objectsToLock);
    }

    public static Collection<? extends LockDescendants> lockDescendants(
            Collection<? extends DocumentNode> objectsToLock) {
        Collection<? extends DocumentNode> nonNull = Collections2.filter(objectsToLock, Predicates.notNull());
        Collection<LockDescendants> locks = Collections2.transform(nonNull,
                new Function<DocumentNode, LockDescendants>() {

                    @Override
                    public LockDescendants apply(DocumentNode node) {
                        return new LockDescendants(node);
                    }
                });
        return Lists.newArrayList(locks);
    }

    public static Collection<? extends LockDescendants> lockDescendants(
            DocumentNode... objectsToLock) {
        return lockDescendants(Arrays.asList(objectsToLock));
    }

    public static Collection<? extends LockChildren> lockChildren(
            Collection<? extends DocumentNode> objectsToLock) {
        Collection<? extends DocumentNode> nonNull = Collections2.filter(objectsToLock, Predicates.notNull());
        Collection<LockChildren> locks = Collections2.transform(nonNull,
                new Function<DocumentNode, LockChildren>() {

                    @Override
                    public LockChildren apply(DocumentNode node) {
                        return new LockChildren(node);
                    }
                });
        return Lists.newArrayList(locks);
    }

    public static Collection<? extends LockChildren> lockChildren(DocumentNode... objectsToLock) {
        return lockChildren(Arrays.asList(objectsToLock));
    }

    public static Collection<? extends LockExistence> lockExistence(
            Collection<? extends DocumentNode> objectsToLock) {
        Collection<? extends DocumentNode> nonNull = Collections2.filter(objectsToLock, Predicates.notNull());
        Collection<LockExistence> locks = Collections2.transform(nonNull,
                new Function<DocumentNode, LockExistence>() {

                    @Override
                    public LockExistence apply(DocumentNode node) {
                        return new LockExistence(node);
                    }
                });
        return Lists.newArrayList(locks);
    }

    public static Collection<? extends LockExistence> lockExistence(DocumentNode... objectsToLock) {
        return lockExistence(Arrays.asList(objectsToLock));
    }
}
