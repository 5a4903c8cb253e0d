package com.t4l.visual;

import com.t4l.awt.HasStroke;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

public class VisualMemberUtils
{
	public static boolean isTextBubble( Object obj )
	{
		// Return true if this object is a bubble of type text
		if( obj instanceof VisualBubble && obj instanceof HasText )
			return true;

		return false;
	}

	public static VisualTextBox getTextBox( VisualMember m )
	{
		// For a bubble, child 1 holds the text.
		if( m instanceof VisualBubble && m.getChildAt( 1 ) instanceof HasText )
			m = (VisualMember) m.getChildAt( 1 );

		if( m instanceof VisualTextBox )
			return (VisualTextBox) m;

		// Assumes a scroll pane's child 0 is a VisualTextBox; anything else throws
		// ClassCastException.
		if( m instanceof VisualScrollPane )
			return (VisualTextBox) m.getChildAt( 0 );

		if( !( m instanceof VisualGroup ) )
			return null;

		// Search the group for a textbox
		VisualGroup g = (VisualGroup) m;
		int c = g.getChildCount();
		// Searches from the topmost child down, so the front-most text box wins.
		for( int i = c - 1; i >= 0; i-- )	// Z-weighted descending order
		{
			DocumentNode node = g.getChildAt( i );
			if( node instanceof VisualScrollPane )
				node = ((VisualScrollPane) node).getChildAt( 0 );
			if( node instanceof VisualTextBox )
				return (VisualTextBox) node;
		}
		return null;
	}

	public static HasStroke getShape( VisualMember m )
	{
		if( m instanceof HasStroke )
			return (HasStroke) m;

		if( !( m instanceof VisualGroup ) )
			return null;

		// Search the group for a shape
		VisualGroup g = (VisualGroup) m;
		int c = g.getChildCount();
		// Searches from the bottom child up, so the back-most shape wins, unlike getTextBox.
		for( int i = 0; i < c; i++ )
		{
			DocumentNode node = g.getChildAt( i );
			if( node instanceof VisualScrollPane )
				node = ((VisualScrollPane) node).getChildAt( 0 );
			if( node instanceof HasStroke )
				return (HasStroke) node;
		}
		return null;
	}

	public static DocumentNode getParentBubbleOrSelf( DocumentNode m )
	{
		DocumentNode bubble = getParentBubble( m );
		if( bubble != null )
			return bubble;
		return m;
	}

	public static boolean isInsideButton( DocumentNode m )
	{
		// Search up the tree for a button group
		DocumentNode p = m.getParent();
		while( p != null )
		{
			if( p instanceof VisualGroup && ((VisualGroup) p).isButton() )
				return true;
			p = p.getParent();
		}
		return false;
	}

	public static VisualBubble getParentBubble( DocumentNode m )
	{
		if( m == null )
			return null;

		DocumentNode parent = m.getParent();
		if( parent instanceof VisualBubble )
			return (VisualBubble) parent;

		if( parent == null )
			return null;

		return getParentBubble( parent );
	}

	public static boolean isTextOrTextBubble( Object obj )
	{
		if( obj instanceof VisualScrollPane )
			obj = ((VisualScrollPane) obj).getChildAt( 0 );
		else if( obj instanceof VisualTextGroup )
			obj = ((VisualTextGroup) obj).getChildAt( 0 );

		// A non-DocumentNode argument throws ClassCastException here.
		DocumentNode m = (DocumentNode) obj;
		if( obj instanceof VisualTextBox )
			return !isInsideButton( m );
		return isTextBubble( obj );
	}

	public static VisualScrollPane getScrollPane( DocumentNode[] nodes )
	{
		Vector v = new Vector();

		getTextBoxes( nodes, v );
		for( int index = 0; index < v.size(); index++ )
		{
			DocumentNode d = (DocumentNode) v.get( index );
			if( d instanceof VisualTextBox )
				d = d.getParent();
			if( d instanceof VisualBubble )
				d = d.getChildAt( 1 );
			if( d instanceof VisualScrollPane )
				return (VisualScrollPane) d;
		}
		return null;
	}

	public static Vector<VisualScrollPane> getScrollPanes( DocumentNode[] selection )
	{
		Vector<VisualScrollPane> scrollPanes = new Vector();
		Vector<VisualTextBox> textBoxes = new Vector();

		getTextBoxes( selection, textBoxes );

		// For each textbox, see if it has a parent VisualScrollPane
		for( int index = 0; index < textBoxes.size(); index++ )
		{
			VisualTextBox b = textBoxes.get( index );
			if( b.getParent() instanceof VisualScrollPane )
				scrollPanes.add( (VisualScrollPane) b.getParent() );
		}

		return scrollPanes;
	}

	/**
	 * Writes into the caller's array: bubbles are replaced by child 1 and scroll panes by child 0.
	 * Groups other than buttons and clip art are searched recursively. Duplicates are skipped.
	 */
	public static void getTextBoxes( DocumentNode[] nodes, Vector<VisualTextBox> v )
	{
		for( int index = 0; index < nodes.length; index++ )
		{
			// If it's a group other than a button or clip art, then expand it to search subchildren
			if( nodes[ index ] instanceof VisualGroup )
			{
				VisualGroup g = (VisualGroup) nodes[ index ];
				if( !g.isButton() && !g.isClipArt() )
					getTextBoxes( nodes[ index ].getChildArray(), v );
			}

			// Replace it with a call to the bubble if it's a bubble.
			if( nodes[ index ] instanceof VisualBubble )
				nodes[ index ] = nodes[ index ].getChildAt( 1 );

			// Replace it with a call to to scroll pane if it's a scroll pane.
			if( nodes[ index ] instanceof VisualScrollPane )
				nodes[ index ] = nodes[ index ].getChildAt( 0 );

			// If it's a textbox, and if it hasn't been added to the vector, then do so.
			if( nodes[ index ] instanceof VisualTextBox && !v.contains( nodes[ index ] ) )
			{
				v.add( (VisualTextBox) nodes[ index ] );
			}
		}
	}
}
