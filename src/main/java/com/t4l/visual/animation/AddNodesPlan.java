/*
 * Records a plan that inserts groups of new nodes into a document, and shows the visual and audio
 * tracks as they would look with those nodes added. Each addNodes call stores an Insertion holding
 * a serialized position, the new nodes and their IDs, kept in the order added. createActions turns
 * every Insertion into an AddAction against the editor's document, then appends the superclass's
 * actions and sets the selection. The track iterators and getCanvases wrap the superclass's
 * results and splice in stubs for the inserted nodes, either after their sibling or at the front
 * when no sibling is given. getInsertionPosition lets a later insertion under the same parent
 * follow the previous one.
 */
package com.t4l.visual.animation;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.math.NumberRange;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * an implementation of Plan whose exclusive responsibility is to insert new
 * nodes into a document
 */
public class AddNodesPlan extends Plan {

  private static final long serialVersionUID = 1;
  /**
   * represents one insertion of one or more contiguous nodes.
   */
  static class Insertion implements Serializable {
    private static final long serialVersionUID = 1;
    /**
     * The position is kept in serialized form so the Insertion can be serialized; createActions
     * rebuilds a live TreePosition from it against the editor's current document.
     */
    TreePosition.SerializedTreePosition pos;
    /**
     * Transient, so after default deserialization this is null and only childrenIDs survive;
     * getNewObjectIDs depends on the IDs alone for that reason.
     */
    transient DocumentNode[] newChildren;
    long[] childrenIDs;
    AddAction.AddType type;

    /**
     * The new nodes may not include the position's sibling or parent, or an
     * IllegalArgumentException is thrown; a null type is stored as NORMAL.
     */
    Insertion( TreePosition insertionPosition, DocumentNode[] newChildren, AddAction.AddType type ) {
      this.pos = insertionPosition.getSerializedCopy();
      this.newChildren = newChildren;
      childrenIDs = new long[newChildren.length];
      for (int i=0; i<childrenIDs.length; i++) {
        childrenIDs[i] = newChildren[i].getID();
        if (newChildren[i] == insertionPosition.sibling) throw new IllegalArgumentException();
        if (newChildren[i] == insertionPosition.parent) throw new IllegalArgumentException();
      }
      if (type == null) type = AddAction.AddType.NORMAL;
      this.type = type;
    }
  }
  /**
   * Order matters: createActions emits AddActions in this order, getInsertionPosition uses the
   * last matching entry, and the iterators splice entries in this order.
   */
  List<Insertion> insertions = new Vector<Insertion>();
  /**
   * if set, this will be the selection after each contained action,
   * as they appear in the plan.
   */
  DocumentNode[] selectionAfterAction;

  public AddNodesPlan() {}

  /**
   * Builds a plan holding exactly one insertion; the selection is stored before addNodes runs.
   */
  public AddNodesPlan( TreePosition insertionPosition, DocumentNode[] newChildren, AddAction.AddType type, DocumentNode[] selectionAfterAction ) {
    this();
    this.selectionAfterAction = selectionAfterAction;
    addNodes( insertionPosition, newChildren, type );
  }

  public void addNodes( TreePosition insertionPosition, DocumentNode[] newChildren, AddAction.AddType type ) {
    // Every node is checked for null before the Insertion is created, so a failing call adds
    // nothing to the list.
    for (int i=0; i<newChildren.length; i++) {
      if (newChildren[i] == null) throw new NullPointerException();
    }
    insertions.add( new Insertion(insertionPosition, newChildren, type) );
  }

  /**
   * use an insertion position for an earlier insert in this plan, if
   * the sibling is not already set.
   */
  public TreePosition getInsertionPosition( TreePosition originalPosition ) {
    // With no sibling, the position is pointed at the last node of the most recent insertion under
    // the same parent, so the new nodes land after it. Example: inserting [A,B] under P, then [C]
    // under P, means a later position under P with no sibling gets C. The given position object
    // itself is changed and returned.
    if (originalPosition.sibling == null) {
      List<Insertion> siblings = new ArrayList<Insertion>();
      for (Insertion insertion : insertions) {
        if (insertion.pos.getParentID() == originalPosition.parent.getID())
          siblings.add( insertion );
      }
      if (siblings.size() > 0) {
        DocumentNode[] siblingGroupToAssociateWith = siblings.get(siblings.size()-1).newChildren;
        DocumentNode closestSibling = siblingGroupToAssociateWith[ siblingGroupToAssociateWith.length-1 ];
        originalPosition.sibling = closestSibling;
      }
    }
    return originalPosition;
  }
  /**
   * see superclass.
   */
  protected List<Action> createActions( DocumentEditor docEditor, Object eventKey ) throws LockedException {
    // Each insertion becomes its own AddAction with a fresh action context; the superclass's
    // actions come after all of them in the returned list.
    List<Action> returnValue = new Vector<Action>();
    for (int i=0; i<insertions.size(); i++) {
      Insertion insertion = insertions.get(i);
      TreePosition treePosition = insertion.pos.create( docEditor.getDocument() );
      returnValue.add( new AddAction( docEditor.getActionManager().newActionContext(), treePosition, insertion.newChildren, false, insertion.type ) );
    }
    List<Action> actions = super.createActions( docEditor, eventKey );
    returnValue.addAll( actions );
    long[] newObjects = getNewObjectIDs();
    if (selectionAfterAction==null) {
      // Only the last action from the superclass's list gets the new IDs as its selection; the
      // AddActions keep their own.
      actions.get( actions.size()-1 ).setSelectionAfterAction( newObjects );
    } else {
      // With an explicit selection, every action, the AddActions included, is given the same
      // selection.
      for (Action action : returnValue)
        action.setSelectionAfterAction(selectionAfterAction);
    }
    return returnValue;
  }
  /**
   * get newly created object ids.
   */
  public long[] getNewObjectIDs() {
    // The set drops duplicate IDs, so IDs 5, 7, 5 give an array of length 2; the array's order
    // follows the HashSet's iteration, not insertion order.
    Set<Long> ids = new HashSet<Long>();
    for (int i=0; i<insertions.size(); i++) {
      Insertion insertion = insertions.get(i);
      for (int j=0; j<insertion.childrenIDs.length; j++)
        ids.add( new Long(insertion.childrenIDs[j]) );
    }
    long[] array = new long[ids.size()];
    int ctr=0;
    for (Iterator<Long> iter = ids.iterator(); iter.hasNext(); )
      array[ctr++] = iter.next().longValue();
    return array;
  }
  /**
   * see superclass.
   */
  public Iterator<VisualStubNode> getVisualTrackIterator( Document document ) {
    Iterator<VisualStubNode> origIterator = super.getVisualTrackIterator( document );
    // The root must be a VisualTreeAnimation; its canvas group is the parent whose direct
    // insertions the iterator splices in.
    VisualCanvasGroup visualTrack = ((VisualTreeAnimation)document.getRoot()).getVisualCanvasGroup();
    return new InsertionVisualIterator( origIterator, visualTrack, document );
  }
  /**
   * see superclass.
   */
  protected VisualStubNode[] getCanvases( VisualStubNode canvasGroupNode, Document doc ) {
    // First pass: if the requested group is itself one of the new nodes, it is not in the document
    // yet, so its canvases are read straight from the inserted object.
    for (int i=0; i<insertions.size(); i++) {
      Insertion insertion = insertions.get(i);
      for (int j=0; j<insertion.newChildren.length; j++) {
        if (insertion.newChildren[j].getID()==canvasGroupNode.id) {
          VisualCanvasGroup vcg = (VisualCanvasGroup)insertion.newChildren[j];
          VisualStubNode[] canvasStubs = new VisualStubNode[vcg.getCanvasCount()];
          for (int c=0; c<vcg.getCanvasCount(); c++)
            canvasStubs[c] = new VisualStubNode(vcg.getCanvas(c));
          return canvasStubs;
        }
      }
    }
    // Second pass: the first insertion whose parent is this group is spliced into the superclass's
    // list, and the method returns there.
    for (int i=0; i<insertions.size(); i++) {
      Insertion insertion = insertions.get(i);
      if (canvasGroupNode.getID() == insertion.pos.getParentID()) {
        List<VisualStubNode> returnValue = new Vector<VisualStubNode>();
        VisualStubNode[] inherited = super.getCanvases(canvasGroupNode,doc);
        for (VisualStubNode node : inherited)
          returnValue.add( node );
        int index=-1;
        // No sibling means the new canvases go at the front of the list.
        if (insertion.pos.getSiblingID()==null) {
          index = 0;
        } else {
          // The loop does not stop at a match, so the last matching stub decides the index, which
          // is one past the sibling.
          for (int j=0; j<returnValue.size(); j++) {
            VisualStubNode existing = returnValue.get(j);
            if (existing.getID() == insertion.pos.getSiblingID()) {
              index = j+1;
            }
          }
          if (index==-1) throw new RuntimeException( "unexpected condition" );
        }
        // Canvases are inserted in order and groups are flattened into their canvases; other node
        // types are skipped. Example: sibling at index 1, inserting canvas X then a group holding
        // Y and Z, puts X at 2, Y at 3 and Z at 4.
        for (int j=0; j<insertion.newChildren.length; j++) {
          if (insertion.newChildren[j] instanceof VisualCanvas) {
            VisualCanvas canvas = (VisualCanvas)insertion.newChildren[j];
            VisualStubNode stub = new VisualStubNode(canvas);
            returnValue.add(index,stub);
            index++;
          } else if (insertion.newChildren[j] instanceof VisualCanvasGroup) {
            VisualCanvasGroup vcg = (VisualCanvasGroup)insertion.newChildren[j];
            VisualCanvas[] canvases = vcg.getCanvases();
            for (int c=0; c<canvases.length; c++) {
              VisualStubNode stub = new VisualStubNode(canvases[c]);
              returnValue.add(index,stub);
              index++;
            }
          }
        }
        return returnValue.toArray(new VisualStubNode[returnValue.size()]);
      }
    }
    // Groups no insertion touches fall back to the superclass's canvases.
    return super.getCanvases(canvasGroupNode,doc);
  }

  /**
   * see superclass.
   */
  public Iterator<AudioStubNode> getAudioTrackIterator( Document document, int audioTrackIndex ) {
    Iterator<AudioStubNode> origIterator = super.getAudioTrackIterator( document, audioTrackIndex );
    // The track is chosen by index from the root, and its ID decides which insertions belong to
    // this iterator.
    AudioTrack audioTrack = ((VisualTreeAnimation)document.getRoot()).getAudioTrack(audioTrackIndex);
    return new InsertionAudioIterator( origIterator, audioTrack, document );
  }

  /**
   * an iterator that merges the inserted nodes into the visual track.
   */
  class InsertionVisualIterator implements Iterator<VisualStubNode> {

    Iterator<VisualStubNode> origIterator;
    /**
     * Buffer of stubs ready to return; prepNext refills it one original node at a time, plus any
     * insertions tied to that node.
     */
    List<VisualStubNode> elements = new Vector<VisualStubNode>();
    Document doc;
    long parentID;

    InsertionVisualIterator( Iterator<VisualStubNode> origIterator, VisualCanvasGroup parent, Document doc ) {
      this.origIterator = origIterator;
      this.doc = doc;
      parentID = parent.getID();
      prepNext();
    }

    /**
     * The buffer is refilled as soon as it empties, so an empty buffer means both the original
     * nodes and the insertions are used up.
     */
    public boolean hasNext() {
      return elements.size() > 0;
    }

    public VisualStubNode next() {
      VisualStubNode returnValue = elements.remove(0);
      if (elements.size()==0) prepNext();
      return returnValue;
    }

    /**
     * Guards the front insertions: only the first insertion with no sibling under this parent is
     * emitted, and only once, on the constructor's call to prepNext.
     */
    private boolean insertedZeroethNodes = false;

    /**
     * The emitted order per call is: front insertions (first call only), then the next original
     * node, then insertions whose sibling is that node.
     */
    private void prepNext() {
      VisualStubNode nextNode = origIterator.hasNext() ? origIterator.next() : null;
      for (int i=0; i<insertions.size(); i++) {
        Insertion insertion = insertions.get(i);
        if (insertion.pos.getSiblingID()==null && insertion.pos.getParentID()==parentID && (!insertedZeroethNodes)) {
          insertNewNodes(insertion.newChildren, parentID);
          insertedZeroethNodes=true;
        }
      }
      if (nextNode != null) { // null once the original iterator is exhausted.
        // A canvas group's stub grows by the durations of nodes inserted into it. Example: a group
        // of 4.0 with inserted nodes of 1.5 and 2.0 reports 7.5. The stub from the original
        // iterator is changed in place.
        if (nextNode.getType() == VisualElementType.CANVAS_GROUP) {
          for (int i=0; i<insertions.size(); i++) {
            Insertion insertion = insertions.get(i);
            if (insertion.pos.getParentID()==nextNode.getID()) {
              nextNode.setDuration(nextNode.getDuration()+getDuration(insertion.newChildren));
            }
          }
        }
        elements.add( nextNode );
      }
      for (int i=0; i<insertions.size(); i++) {
        // Once the original iterator is exhausted there is no sibling left to match, so no
        // insertion is added after it.
        if (nextNode==null) break;
        Insertion insertion = insertions.get(i);
        if (insertion.pos.getSiblingID()!=null && insertion.pos.getParentID()==parentID && insertion.pos.getSiblingID()==nextNode.getID()) {
          insertNewNodes(insertion.newChildren,parentID);
        }
      }
    }

    private double getDuration(DocumentNode[] nodes) {
      double sum = 0.0;
      for (DocumentNode node : nodes) {
        // Each node's duration is read through a VisualStubNode built from it.
        sum += new VisualStubNode(node).getDuration();
      }
      return sum;
    }

    private void insertNewNodes( DocumentNode[] nodes, long parentID ) {
      for (int i=0; i<nodes.length; i++) {
        VisualStubNode newStub = new VisualStubNode( nodes[i] );
        // The stub is given the track's group as its parent, matching where the insertion lands.
        newStub.setParentID( parentID );
        elements.add( newStub );
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
  /**
   * an iterator that merges the inserted nodes into an audio track.
   * todo: redundant with InsertionVisualIterator.  perhaps unify.
   */
  class InsertionAudioIterator implements Iterator<AudioStubNode> {

    Iterator<AudioStubNode> origIterator;
    List<AudioStubNode> elements = new Vector<AudioStubNode>();
    Document doc;
    long audioTrackID;

    InsertionAudioIterator( Iterator<AudioStubNode> origIterator, AudioTrack parent, Document doc ) {
      this.origIterator = origIterator;
      this.doc = doc;
      audioTrackID = parent.getID();
      prepNext();
    }

    public boolean hasNext() {
      return elements.size() > 0;
    }

    public AudioStubNode next() {
      AudioStubNode returnValue = elements.remove(0);
      if (elements.size()==0) prepNext();
      return returnValue;
    }

    private boolean insertedZeroethNodes = false;
    /**
     * Records which insertions were already emitted so the catch-up step after exhaustion adds
     * each remaining one once, even though prepNext runs again each time the buffer empties.
     */
    private List<Insertion> insertionsAdded = new ArrayList<Insertion>();

    private void prepNext() {
      AudioStubNode nextNode = origIterator.hasNext() ? origIterator.next() : null;
      for (int i=0; i<insertions.size(); i++) {
        Insertion insertion = insertions.get(i);
        if (insertion.pos.getSiblingID()==null && insertion.pos.getParentID()==audioTrackID && (!insertedZeroethNodes)) {
          insertNewNodes(insertion.newChildren, audioTrackID);
          insertionsAdded.add( insertion );
          insertedZeroethNodes=true;
        }
      }
      if (nextNode != null) { // null once the original iterator is exhausted.
        elements.add( nextNode );
        for (int i=0; i<insertions.size(); i++) {
          if (nextNode==null) break;
          Insertion insertion = insertions.get(i);
          if (insertion.pos.getSiblingID()!=null && insertion.pos.getParentID()==audioTrackID && insertion.pos.getSiblingID()==nextNode.getID()) {
            insertNewNodes(insertion.newChildren,audioTrackID);
            insertionsAdded.add( insertion );
          }
        }
      } else {
        // After the original nodes run out, sibling-based insertions for this track that never
        // matched are appended at the end.
        for (Insertion insertion : insertions) {
          if (insertion.pos.getSiblingID()!=null && insertion.pos.getParentID()==audioTrackID && (!insertionsAdded.contains(insertion))) {
            insertNewNodes(insertion.newChildren,audioTrackID);
            insertionsAdded.add( insertion );
          }
        }
      }
    }

    private void insertNewNodes( DocumentNode[] nodes, long parentID ) {
      for (int i=0; i<nodes.length; i++) {
        // Every node inserted under an audio track must be an AudioEntry, or the cast fails.
        AudioStubNode newStub = new AudioStubNode( (AudioEntry)nodes[i] );
        newStub.setParentID( parentID );
        elements.add( newStub );
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
  /**
   * adds the entries of an audio track to another track, shifted by startTime.
   */
  public void addAudioTrack( AudioTrack trackToInsert, AudioTrack destinationTrack, double startTime, AddAction.AddType type ) {
    // Start times are shifted on the node objects returned by getChildArray. Example: an entry at
    // 2.0 with startTime 10.0 becomes 12.0.
    DocumentNode[] children = trackToInsert.getChildArray();
    AudioEntry[] entries = new AudioEntry[ children.length ];
    for (int i=0; i<children.length; i++) {
      entries[i] = (AudioEntry)children[i];
      entries[i].setStartTime( entries[i].getStartTime() + startTime );
    }
    // An empty source track adds no insertion at all.
    TreePosition pos = TreePosition.forNewChild( destinationTrack );
    if (entries.length > 0)
      addNodes( pos, entries, type );
  }
  /**
   * see superclass.
   */
  protected void toString( StringBuffer stringBuffer, boolean includeClassID ) {
    // Produces text such as "AddNodesPlan[ ids={5 7 } …]", the superclass's part written without
    // its own class prefix.
    if (includeClassID) stringBuffer.append( "AddNodesPlan[ " );
    stringBuffer.append( "ids={" );
    long[] ids = getNewObjectIDs();
    for (int i=0; i<ids.length; i++) {
      stringBuffer.append( ids[i] + " " );
    }
    stringBuffer.append( "} " );
    super.toString(stringBuffer,false);
    if (includeClassID) stringBuffer.append( "]" );

  }

  /**
   * Tests the range against every stub of the merged track, inserted entries included, and returns
   * false at the first collision; an empty track always gives true.
   */
  public boolean isAudioTimeSpanAvailable( Document doc, int audioTrackIndex, double startTime, double endTime ) {
    Iterator<AudioStubNode> iter = getAudioTrackIterator( doc, audioTrackIndex );
    NumberRange desiredRange = new NumberRange( startTime, endTime );
    while (iter.hasNext()) {
      AudioStubNode node = iter.next();
      if (desiredRange.collidesWith( node.getStartTime(), node.getStartTime()+node.getDuration() ))
        return false;
    }
    return true;
  }

}
