/*
 * Defines the contract for a selection of document nodes, leaving storage, listeners and the
 * leading selection to subclasses. The concrete methods are conveniences. The single-node and
 * Collection forms wrap their argument into an array and delegate to the abstract array methods.
 * The class-filtering getSelection variants read the full selection once and keep only the nodes
 * of the wanted types.
 */
package com.t4l.doc;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** A selection model that holds a collection of objects.
*/

public abstract class SelectionModel
{
    public abstract void addChangeListener( SelectionListener l );
	
 	public abstract void removeChangeListener( SelectionListener l );

    public abstract void addPreChangeListener( SelectionListener l );
	
 	public abstract void removePreChangeListener( SelectionListener l );
    
    public abstract boolean setSelection( DocumentNode[] items );
    
    public abstract int getSelectionSize();
    
    public abstract DocumentNode[] getSelection();
    
    public DocumentNode[] getSelection( Class<? extends Object> c1, Class<? extends Object> c2 )
    {
        return getSelection( new Class[]{ c1, c2 } );
    }
    
    /**
     * Collects nodes that are instances of any given class into a HashSet. A node matching two
     * classes therefore appears once, and the result does not keep the selection's order.
     */
    public DocumentNode[] getSelection( Class<? extends Object> c[] )
    {
        DocumentNode[] selections = getSelection();
        
        Set<DocumentNode> selectionSet = new HashSet<DocumentNode>();
        
        for( Class<? extends Object> clazz : c )
        {
            for( DocumentNode selection : selections )
            {
                if( clazz.isInstance( selection ) )
                {
                    selectionSet.add( selection );
                }
            }
        }
        
        return selectionSet.toArray( new DocumentNode[ selectionSet.size() ] );
    }
 
    /**
     * Counts the matches first, then fills an array created with Array.newInstance so its runtime
     * component type is c. For a selection of nodes n1, n2, n3 where n1 and n3 are instances of c,
     * the result is [n1, n3] in selection order.
     */
    public <T> T[] getSelection( Class<T> c )
    {
        DocumentNode[] selections = getSelection();
        
        
        int size = 0;
        
        for( int ctr = 0; ctr < selections.length; ctr++ )
        {
            if( c.isInstance( selections[ ctr ] ) )
            {
                size++;
            }
        }
        
        T[] filteredSelections = (T[])Array.newInstance( c, size );
        
        size = 0;
        
        for( int ctr = 0; ctr < selections.length; ctr++ )
        {
            if( c.isInstance( selections[ ctr ] ) )
            {
                filteredSelections[ size++ ] = (T)selections[ ctr ];
            }
        }
      
        return filteredSelections;
    }
    
    public abstract DocumentNode getLeadingSelection();
    
    public abstract boolean contains( DocumentNode[] items );
	
	public abstract boolean setLeadingSelection( DocumentNode lead );
	
	public abstract DocumentNode[] getLeafObjects();
	
	public abstract DocumentNode[] getRootObjects();
		
	public abstract void addObjects( DocumentNode[] items );
    
    public abstract void removeObjects( DocumentNode[] items );
    
    public final void addObject( DocumentNode item )
    {
        addObjects( new DocumentNode[]{ item } );
    }
	
	public final void addObjects( Collection c )
	{
	    addObjects( DocumentNodeUtils.toDocumentNodeArray( c ) );
    }
	
    public final boolean contains( DocumentNode item )
    {
        return contains( new DocumentNode[]{ item } );
    }
	
    public final boolean contains( Collection c )
	{
	    return contains( DocumentNodeUtils.toDocumentNodeArray( c ) );
    }
    
    public final void removeObject( DocumentNode item )
    {
        removeObjects( new DocumentNode[]{ item } );
    }
	
	public final void removeObjects( Collection c )
	{
	    removeObjects( DocumentNodeUtils.toDocumentNodeArray( c ) );
    }
    
    /**
     * Replaces the whole selection with just this node and returns whatever setSelection reports.
     */
    public final boolean setSingleSelection( DocumentNode item )
    {
        return setSelection( new DocumentNode[]{ item } );
    }
    
    
}
