/*
 * Passes fill operations on to the group's direct children. setFill gives the paint to each child
 * that is Fillable, skipping the rest, then asks the renderer to invalidate the whole group.
 * getFill reports the fill of the last Fillable child, or null when there is none. Every child is
 * cast to VisualMember, so a child of another type throws ClassCastException. All constructors
 * defer to VisualTransformableGroup.
 */
package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.awt.HasMultipleFills;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Paint;
import java.net.URL;
import java.util.Map;

/**
 * <p>VisualFillableGroup is a VisualMember that is composed of
 * a recursive set of VisualMembers. It implements HasMultipleFills,
 * and sends calls for changing its fill to its children.</p>
 */
class VisualFillableGroup
    extends VisualTransformableGroup
    implements HasMultipleFills {

    static public final long serialVersionUID = -345122L;

    protected VisualFillableGroup (Object[] obj,
				   StaxDocumentReader docReader,
				   DocumentAttributes groupProperties,
				   DocumentNodeParseContext context) {
	super (obj, docReader, groupProperties, context);
    }

    protected VisualFillableGroup (Object[] obj,
				   XMLTag tag,
				   Map<String, URL> r) {
	super(obj, tag, r);
    }

    protected VisualFillableGroup (VisualGroup g) {
	super(g);
    }

    protected VisualFillableGroup (VisualFillableGroup g) {
	super(g);
    }

    protected VisualFillableGroup (){
	super();
    }

    /**
     * Copies through the copy constructor, so the clone keeps this class and its fill delegation.
     */
    public DocumentNode cloneNode() {
	return(new VisualFillableGroup(this));
    }

    public void setFill(Paint p) {
	for (int i=0; i<getChildCount(); i++){
	    VisualMember m = (VisualMember) getChildAt(i);
	    if (m instanceof Fillable) {
		((Fillable) m).setFill(p);
	    }
	}
	
	getRenderer().invalidate(this,null,true);
    }
    public Paint getFill(){
	// Scanning runs from the end: with children A (Fillable), B (not) and C (Fillable), C's fill
	// is returned.
	for (int i=getChildCount()-1; i>=0; i--) {
	    VisualMember m = (VisualMember) getChildAt(i);
	    if (m instanceof Fillable) {
		return((Fillable) m).getFill();
	    }
	} 
        return(null);
    }
}
