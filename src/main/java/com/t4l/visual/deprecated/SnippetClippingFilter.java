package com.t4l.visual.deprecated;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * For groups in files created by twist, this filter removes any clipping
 *  that totally contains the clipped member's outline, and removes members
 *  that lie entirely outside their clipping.  If members were removed, the
 *  group's outline is recalculated.
 */
public class SnippetClippingFilter implements DeprecationFilter
{
	/**
	 * Progress messages print unless the roaming preference turns them off; they also print when
	 * no preferences are loaded.
	 */
	boolean output=PreferenceManager.roaming==null ||
		PreferenceManager.roaming.getBoolean("SnippetClippingFilter.output",true);

	public void filter(DocumentNode m, String creator, String creatorVersion,
		WarningContainer warning)
	{
		if (!(m instanceof VisualGroup))
			return;

		if (creator==null || !creator.toLowerCase().contains("twist"))
			return;

		if (!RemoveType.NONE.equals(stripClipping(m)))
		{
			if (output)
				System.out.println("SnippetClippingFilter: recalculating outline for ID "+m.getID());
			
			((VisualGroup)m).recalculateOutline();
		}
	}



	/**
	 * ONE means the node itself should be removed by its parent; SOME means at least one child of
	 * it was removed.
	 */
	enum RemoveType
	{
		NONE,
		ONE,
		SOME
	}


	private RemoveType stripClipping(DocumentNode n)
	{
		if (n instanceof VisualMember)
		{
			VisualMember m=(VisualMember)n;

			Shape clipping=m.getClipping();
			
			if (clipping!=null)
			{
				GeneralPath path=new GeneralPath();
				m.getOutline(true,false,false,path);

				// Bounds are compared, not exact shapes, so clipping is removed only when it
				// covers the whole bounding box.
				if (clipping.contains(path.getBounds2D()))
				{
					m.setClipping(null);
					
					if (output)
						System.out.println("SnippetClippingFilter: removing clipping for ID "+n.getID());
				}
				else
				if (!clipping.intersects(path.getBounds2D()))
					return RemoveType.ONE;
			}
		}
		
		RemoveType returnValue=RemoveType.NONE;

		// ctr only advances when no child was removed
		for (int ctr=0; ctr<n.getChildCount(); )
		{
			RemoveType t=stripClipping(n.getChildAt(ctr));

			if (RemoveType.ONE.equals(t))
			{
				if (output)
					System.out.println("SnippetClippingFilter: removing ID "+n.getID());

				// Removing shifts later children down, so the index is kept to visit the child
				// that moved into this slot.
				n.remove(ctr);
				returnValue=RemoveType.SOME;
			}
			else
				ctr++;
		}

		return returnValue;
	}
}
