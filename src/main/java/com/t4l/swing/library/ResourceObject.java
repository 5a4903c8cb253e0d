package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * A manager capable of proving basic resource information about an
 * object to a LibraryPanel.  You could adapt a URL to discern it as
 * a node and query it in the LibraryPanel --
 * Pics4LearningLibraryObject is a class that does this.
 *
 */
public interface ResourceObject {
    /**
     * Returns the name of the object.
     */
    public String getName();
    
 /**
  * Returns a key for localized lookup, or null if this node has none.
  */
 public String getLibraryKey();   
    /**
     * Returns <tt>true</tt> if the object no longer exists (or can't
     * be found).
     */
    public boolean isMissing();
    
    /**
     * Returns <tt>true</tt> if it looks like the object can have children.
     * Note you should cache any children you found during this check so
     * <tt>listChildren</tt> is super fast.
     * 
     * @return <tt>true</tt> if this is a container, <tt>false</tt> if not.
     */
    public boolean isResourceContainer();
    
    /**
     * If <tt>isResourceContainer</tt> returns <tt>true</tt>, this method
     * is called to get the children of the ResourceObject.
     * @param lm <tt>null</tt> if you want the children
     *   returned as a ResourceObject[], assuming all children should
     *   be included (folders included).  You might want to use a filter
     *   and query the stored FileFilter passed at the creation of the parent
     *   LibraryPanel.  Or a non-<tt>null</tt> reference to a SortedListModel
     *   which the objects can be immediately added into.
     */
    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable);
    
    /**
     * Allows you to return <b>FAST</b> the number of children for this node.
     * This method is used to determine if the objects of the node should
     * even be displayed (if some level of filtering causes all of the children
     * to have been filtered out, there won't be any point in listing the node!).
     * If you don't know the number of children, return <tt>-1</tt>, which will
     * trigger a call to <tt>listChildren</tt>, which is expensive and shouldn't be called
     * otherwise.
     */
    public int getChildCount();
    
    /**
     * Returns an array of ResourceObject nodes that result from
     * a search.  This method allows the library node to be more flexible
     * in implementation with external engines.  In essence, there is
     * a global search vs. a node-based search.  A global search call is
     * initiated from a certain well-chosen root node and queries
     * every item in the node and sub-nodes of the currently listed node
     * (only, could be recursive).
     * @param query
     * @param lm The SortedListModel to add resulting nodes to.  If <tt>null</tt>,
     *   nodes are added directly to an array (and could be returned immediately).
     * @param recursive <tt>true</tt> if the query should be recursive (on folders,
     *   for example), <tt>false</tt> if the query should be non-recursive (and only search
     *   the referenced node).  In other words, <tt>recursive</tt> determines it this
     *   is a "fast search" vs. a "full search."  The former is usually faster
     *   because it might not search live data.
     * @return  A ResourceObject array of results (could be of zero-length).
     */
    public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable);
    
    /**
     * Returns a reference to the object that your ResourceObject takes.
     * For example, if you pass in a File, you'd return the File object.
     * @return Can be <tt>null</tt>.
     */
    public Object getObject();
    
    /**
     * Returns the parent object that this one is attached to.
     * @return <tt>null</tt> if there is no known parent.
     */
    public ResourceObject getParentObject();
    
    /**
     * As the name suggests, a <tt>ResourceObject</tt> has a corresponding
     * <tt>ResourceLabel</tt>.
     */
    public ResourceLabel getResourceLabel();
        
    /**
     * Returns the sort order that should be maintained in the list when this
     * object is added to or removed from a SortedListModel.  Relevant because
     * only this object knows how to find its sort order!
     *
     * @return <tt>null</tt> if there is no sort order.  If not <tt>null</tt>,
     *  every ResourceObject is added to a data model
     *  (even if they are different classes!) in the order discerned by the return
     *  value of this method.
     * @see #getWeight
     */
    public Comparator getSortOrderForChildren();
    
    /**
     * Gets the relative weight of a given search.  Used to sort a list 
     * of search results.  A weight of zero means excellent and 
     * increasing results are added to the weight (levenshtein algorithms,
     * added to a media end weight).
     */
    public int getWeight();
    
    /**
     * Sets the relative weight of a given search.  Used to sort a list 
     * of search results.  A weight of zero means excellent and 
     * increasing results are added to the weight (levenshtein algorithms,
     * added to a media end weight).
     */
    public void setWeight(int weight);
}
