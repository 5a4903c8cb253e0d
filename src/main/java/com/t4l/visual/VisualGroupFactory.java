/*
 * Builds group nodes from a set of visual members through two parallel paths: one driven by a StAX
 * reader and parse context, the other by an XMLTag tree and a resource map. Each read method
 * gathers the children and hands them to group. group works out where the members sit in their
 * parent, calls createGroup to pick the group class, and inserts the result back at that position.
 * createGroup chooses the class by inspecting every member's type. The protected construct methods
 * are the only places each class is instantiated, so a subclass can swap in its own types.
 */
package com.t4l.visual;

import com.t4l.UserCancelledException;
import com.t4l.awt.CanTransform;
import com.t4l.awt.Fillable;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.events.XMLEvent;

public class VisualGroupFactory
{
    public VisualGroupFactory()
	{
	}

	/**
	 * The reader must be positioned on the group's start element, or this throws before consuming
	 * anything. Children are read and grouped first, and only then are the loaded keys copied onto
	 * the new group, so those values are applied after the group constructor has run.
	 */
	public AbstractVisualGroup read( StaxDocumentReader docReader, DocumentNodeParseContext context, TaskDescription td )
	{
		XMLEvent event = null;
		Long ID = null;
		DocumentAttributes properties = new DocumentAttributes();

		event = docReader.currentEvent();
		if( !event.isStartElement() )
			throw new RuntimeException( "Invalid paring call to AbstractVisualGroup" );

		XMLUtils.getAttribute( event, "type", null );
		// Long.decode accepts decimal, hex with 0x or #, and octal with a leading 0, so an id of
		// "0x1F" yields 31; a malformed id throws NumberFormatException out of this method.
		String cid = XMLUtils.getAttribute( event, "id", null );
		if( cid != null )
			ID = Long.decode( cid );

		properties.loadKeys( docReader, context );

		List<VisualMember> kiddos = DocumentNode.readChildren( docReader, context, td, true, VisualMember.class );
		VisualMember[] vc = kiddos.toArray( new VisualMember[ kiddos.size() ] );
		AbstractVisualGroup g = group( vc, docReader, properties, context );
		for( String key : properties.getValues().keySet() )
		{
			// Each key is set inside its own try, so a value the group rejects does not stop the
			// remaining keys from being applied.
			try
			{
				Object value = properties.getValues().get( key );
				// Values stored under these three names are not pushed onto the group; every other
				// key is set.
				boolean ignore = 
					"transformed member bounds".equals( key ) || 
					"transformed member outline".equals( key ) || 
					"untransformed member outline".equals( key );
				if( !ignore )
					g.setValue( key, value );
			}
			catch( Exception e )
			{
				
			}
		}
		if( ID != null )
		{
			// The decoded id replaces the group's own id, and the same value is also kept as a
			// transient "original id" entry.
			g.setID( ID );
			g.setTransientValue( "original id", new Long( g.getID() ) );
		}

		// Cancellation is checked only once the whole group has been built, so a cancel request
		// surfaces as UserCancelledException after this group is complete.
		if( td != null )
		{
			td.checkCancellation();
			if( td.isFinished() )
				throw new UserCancelledException();
		}

		if( g instanceof VisualGroup && ((VisualGroup) g).isButton() )
			((VisualGroup) g).proofButton();
		return g;
	}

	public AbstractVisualGroup read( XMLTag tag, Map<String,URL> map, TaskDescription td )
	{
		// Members are collected in tag order. Only child tags whose name is "child", compared
		// case-insensitively, become members.
		Vector v = new Vector();
		XMLTag t;

		// Load all the children in one fell swoop
		for( int tagIndex = 0; tagIndex < tag.getTagCount(); tagIndex++ )
		{
			// Cancellation is polled before each child tag, so a large group can be abandoned
			// between members rather than only at the end.
			if( td != null )
			{
				td.checkCancellation();
				if( td.isFinished() )
					throw new UserCancelledException();
			}
			t = tag.getTag( tagIndex );
			if( t.getName().toLowerCase().equals( "child" ) )
			{
				// Add it to the vector of items found
				VisualMember m = DocumentNodeFactory.createVisualMember( t, map, td );
				v.add( m );
			}
		}

		// Now group them
		Object[] children = v.toArray( new Object[ v.size() ] );
		// Unlike the reader path, no id or key copying happens here; the tag itself goes to the
		// group constructor.
		AbstractVisualGroup g = group( children, tag, map );
		if( td != null )
		{
			td.checkCancellation();
			if( td.isFinished() )
				throw new UserCancelledException();
		}

		if( g instanceof VisualGroup && ((VisualGroup) g).isButton() )
			((VisualGroup) g).proofButton();
		return g;
	}

	public AbstractVisualGroup group( Object[] object )
	{
		return group( object, null, null, null );
	}

	/**
	 * parent ends up as the parent of the last non-null VisualMember in the array. If that member
	 * has no parent, no insertion happens, even when earlier members have one. highestIndex is the
	 * largest index any member holds in its own parent.
	 */
	public AbstractVisualGroup group( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		DocumentNode parent = null;
		int highestIndex = -1;
		int memberCounter = 0;

		for( int memberIndex = 0; memberIndex < obj.length; memberIndex++ )
		{
			if( obj[ memberIndex ] == null )
				continue;

			if( obj[ memberIndex ] instanceof VisualMember )
			{
				parent = ((VisualMember) obj[ memberIndex ]).getParent();
				memberCounter++;
				if( parent != null )
				{
					int i = parent.getIndex( (VisualMember) obj[ memberIndex ] );
					highestIndex = Math.max( highestIndex, i );
				}
			}
		}

		AbstractVisualGroup newGroup = createGroup( obj, docReader, groupProperties, context );

		if( parent != null )
		{
			// Add the group to the parent in the same place as the first of the
			// selection
			((VisualCanvas) parent).insert( newGroup, (highestIndex - memberCounter) + 1, false );
		}

		return newGroup;
	}

	public AbstractVisualGroup group( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		DocumentNode parent = null;
		int highestIndex = -1;
		int memberCounter = 0;

		for( int memberIndex = 0; memberIndex < obj.length; memberIndex++ )
		{
			if( obj[ memberIndex ] == null )
				continue;

			if( obj[ memberIndex ] instanceof VisualMember )
			{
				parent = ((VisualMember) obj[ memberIndex ]).getParent();
				memberCounter++;
				if( parent != null )
				{
					int i = parent.getIndex( (VisualMember) obj[ memberIndex ] );
					highestIndex = Math.max( highestIndex, i );
				}
			}
		}

		AbstractVisualGroup newGroup = createGroup( obj, tag, map );
		if( parent != null )
		{
			// Add the group to the parent in the same place as the first of the
			// selection
			((VisualCanvas) parent).insert( newGroup, (highestIndex - memberCounter) + 1, false );
		}

		return newGroup;
	}

	public AbstractVisualGroup createGroup( Object[] obj )
	{
		return createGroup( obj, null, null, null );
	}

	/**
	 * Four category flags start true, and any member that fails a test clears the matching flag.
	 * Scroll panes are unwrapped to their first child for the shape, text and fillable tests, but
	 * the transformable test looks at the pane itself. The first netcast channel ends the scan
	 * because it decides the result outright. An empty array leaves every flag true and yields a
	 * shape group. Without a netcast channel, a null entry fails every instanceof test and forces
	 * a plain VisualGroup.
	 */
	public AbstractVisualGroup createGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		boolean allMembersAreShapes = true, allMembersAreText = true, allMembersAreFillable = true, allMembersAreTransformable = true;
		boolean isNetcast = false;
		for( int memberIndex = 0; memberIndex < obj.length; memberIndex++ )
		{
			Object o = obj[ memberIndex ];
			if( !( o instanceof CanTransform ) )
			{
				allMembersAreTransformable = false;
			}

			if( o instanceof VisualScrollPane )
				o = ((VisualScrollPane) o).getChildAt( 0 );

			if( !( o instanceof VisualShape ) && !(o instanceof VisualShapeGroup))
			{
				allMembersAreShapes = false;
			}
			if( !( o instanceof VisualTextBox ) && !(o instanceof VisualTextGroup))
			{
				allMembersAreText = false;
			}
			if( !( o instanceof Fillable ) && !(o instanceof VisualFillableGroup))
			{
				allMembersAreFillable = false;
			}
			// A clip-art shape group counts as neither shape nor fillable, so any set containing
			// one cannot become a shape or fillable group.
			if( o instanceof VisualShapeGroup && ((VisualShapeGroup) o).isClipArt() )
			{
				allMembersAreShapes = false;
				allMembersAreFillable = false;
			}
			if( o instanceof VisualNetcastChannel )
			{
				isNetcast = true;
				break;
			}
		}

		AbstractVisualGroup newGroup;
		if( isNetcast )
		{
			newGroup = constructVisualNetcast( obj, docReader, groupProperties, context );
		}
		else if( allMembersAreShapes )
			newGroup = constructVisualShapeGroup( obj, docReader, groupProperties, context );
		else if( allMembersAreText )
		{
			newGroup = constructVisualTextGroup( obj, docReader, groupProperties, context );
		}
		else if( allMembersAreFillable && allMembersAreTransformable )
			newGroup = constructVisualFillableGroup( obj, docReader, groupProperties, context );
		else if( allMembersAreTransformable )
			newGroup = constructVisualTransformableGroup( obj, docReader, groupProperties, context );
		else
			newGroup = constructVisualGroup( obj, docReader, groupProperties, context );
		return newGroup;
	}

	/**
	 * Applies the same tests in the same priority order as the reader-based createGroup; only the
	 * construct overloads it calls differ.
	 */
	public AbstractVisualGroup createGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		boolean allMembersAreShapes = true, allMembersAreText = true, allMembersAreFillable = true, allMembersAreTransformable = true;
		boolean isNetcast = false;
		for( int memberIndex = 0; memberIndex < obj.length; memberIndex++ )
		{
			Object o = obj[ memberIndex ];
			if( !( o instanceof CanTransform ) )
			{
				allMembersAreTransformable = false;
			}

			if( o instanceof VisualScrollPane )
				o = ((VisualScrollPane) o).getChildAt( 0 );

			if( !( o instanceof VisualShape ) && !(o instanceof VisualShapeGroup))
			{
				allMembersAreShapes = false;
			}
			if( !( o instanceof VisualTextBox ) && !(o instanceof VisualTextGroup))
			{
				allMembersAreText = false;
			}
			if( !( o instanceof Fillable ) && !(o instanceof VisualFillableGroup))
			{
				allMembersAreFillable = false;
			}
			if( o instanceof VisualShapeGroup && ((VisualShapeGroup) o).isClipArt() )
			{
				allMembersAreShapes = false;
				allMembersAreFillable = false;
			}
			if( o instanceof VisualNetcastChannel )
			{
				isNetcast = true;
				break;
			}
		}

		AbstractVisualGroup newGroup;
		if( isNetcast )
		{
			newGroup = constructVisualNetcast( obj, tag, map );
		}
		else if( allMembersAreShapes )
			newGroup = constructVisualShapeGroup( obj, tag, map );
		else if( allMembersAreText )
		{
			newGroup = constructVisualTextGroup( obj, tag, map );
		}
		else if( allMembersAreFillable && allMembersAreTransformable )
			newGroup = constructVisualFillableGroup( obj, tag, map );
		else if( allMembersAreTransformable )
			newGroup = constructVisualTransformableGroup( obj, tag, map );
		else
			newGroup = constructVisualGroup( obj, tag, map );
		return newGroup;
	}

	/**
	 * Overriding a construct method lets a subclass return its own group type without changing the
	 * selection logic in createGroup.
	 */
	protected VisualNetcast constructVisualNetcast( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualNetcast( obj, docReader, groupProperties, context );
	}

	protected VisualShapeGroup constructVisualShapeGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualShapeGroup( obj, docReader, groupProperties, context );
	}

	protected VisualTextGroup constructVisualTextGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualTextGroup( obj, docReader, groupProperties, context );
	}

	protected VisualFillableGroup constructVisualFillableGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualFillableGroup( obj, docReader, groupProperties, context );
	}

	protected VisualTransformableGroup constructVisualTransformableGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualTransformableGroup( obj, docReader, groupProperties, context );
	}

	protected VisualGroup constructVisualGroup( Object[] obj, StaxDocumentReader docReader, DocumentAttributes groupProperties, DocumentNodeParseContext context )
	{
		return new VisualGroup( obj, docReader, groupProperties, context );
	}

	protected VisualNetcast constructVisualNetcast( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualNetcast( obj, tag, map );
	}

	protected VisualShapeGroup constructVisualShapeGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualShapeGroup( obj, tag, map );
	}

	protected VisualTextGroup constructVisualTextGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualTextGroup( obj, tag, map );
	}

	protected VisualTransformableGroup constructVisualTransformableGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualTransformableGroup( obj, tag, map );
	}

	protected VisualFillableGroup constructVisualFillableGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualFillableGroup( obj, tag, map );
	}

	protected VisualGroup constructVisualGroup( Object[] obj, XMLTag tag, Map<String,URL> map )
	{
		return new VisualGroup( obj, tag, map );
	}
}
