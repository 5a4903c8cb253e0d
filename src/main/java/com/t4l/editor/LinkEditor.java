/*
 * Reads and changes the hyperlink settings of the current selection in the active document editor.
 * The getters collect Hyperlink objects from the selected leaf objects through getLinks and reduce
 * them to distinct colors, types, targets or delays. Most setters first store the value as a
 * default on the document editor or the canvas group. They then stop if a text box is being edited
 * with no selected range. Otherwise they build a SetLinkAction or SetValueAction over getObjects,
 * which is the selection plus all of its descendants, and give it to the action manager, keeping
 * the current selection afterwards.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetLinkAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.Color;
import java.awt.Paint;
import java.util.Vector;

/**
 * Declared abstract, so it is only used through a subclass.
 */
public abstract class LinkEditor extends Editor{
    public LinkEditor(ApplicationFrame appFrame) {
        super(appFrame);
    }
    
    /** <!-- createUpdateModel -->
     * Creates the UpdateModel for the Editor.<BR>
     * This model is used to determine which actions and/or XML names
     * should cause the appframe to call this object back with an update()
     * notification.
     */
    public UpdateModel createUpdateModel() {
        // Requests update() callbacks after any SetLinkAction and whenever the value named by
        // Links.LINK_PAGE_TRANSITION_IDX changes, so both kinds of edit refresh the editor.
        return new DefaultUpdateModel( this,
                new Class[]{SetLinkAction.class},
                new String[]{Links.LINK_PAGE_TRANSITION_IDX} );
    }

	/**
	 * Returns the canvas group's hyperlink.color value. Falls back to blue when that value is
	 * absent or is not a Paint, or when any step of the lookup throws.
	 */
	protected Paint getDefaultPaint(){
		Paint defaultColor = Color.blue;
		try{
			Object dColor = appFrame.getCanvas().getCanvasGroup().getValue("hyperlink.color");
			if (dColor instanceof Paint)
				defaultColor = (Paint)dColor;

		}catch(Exception e){}

		return defaultColor;
	}

	/**
	 * Returns the canvas group's hyperlink.underline value, or TRUE when it is absent, is not a
	 * Boolean, or the lookup throws.
	 */
	protected Boolean getDefaultUnderline(){
		Boolean underline = Boolean.TRUE;

		try{
			Object o = appFrame.getCanvas().getCanvasGroup().getValue("hyperlink.underline");

			if(o instanceof Boolean)
				underline = (Boolean)o;

		}catch(Exception e){}

		return underline;
	}
	
	
    /**
     * Gathers the distinct hyperlinks of the selected leaf objects, in selection order, and
     * ignores entries that are not VisualMember. Returns an empty array when there is no document
     * editor or nothing is selected.
     */
    public Hyperlink[] getLinks(){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return new Hyperlink[0];

        Object[] selected = docEditor.getSelectionModel().getLeafObjects();

        if(selected==null || selected.length==0)
            return new Hyperlink[0];

        Vector list = new Vector();
        for(int i=0; i<selected.length;i++){

            if(selected[i] instanceof VisualMember){

                VisualMember component = (VisualMember)selected[i];
                VisualGroup group = component.getParentGroup(component);

                // A button is read as a whole, so any member of a button group reports the group's
                // links instead of its own.
                if(group!=null && group.isButton())
                    component = group;

                // A scroll pane whose first child is a text box is replaced by that text box,
                // which holds the links.
                if(component instanceof VisualScrollPane){
                    if(((VisualScrollPane)component).getChildAt(0) instanceof VisualTextBox)
                        component = (VisualMember)((VisualScrollPane)component).getChildAt(0);
                }

                // A text box that is currently being edited does not take this branch and is read
                // through the generic member getLinks in the else branch.
                if(component instanceof VisualTextBox && ((VisualTextBox)component).isEditing()==false){
                    Hyperlink[] links = ((VisualTextBox)component).getLinks();

                    // Vector.contains compares with equals, so equal links found on several
                    // objects are listed once.
                    for(int a=0;a<links.length;a++)
                        if( !list.contains( links[a] ) )
                            list.add(links[a]);

                }else{
                    Hyperlink[] links = component.getLinks();

                    for(int a=0;a<links.length;a++){

                        if(list != null && !list.contains( links[a] ))
                            list.add(links[a]);
                        
                    }
                }

            }
        }
        return (Hyperlink[])list.toArray(new Hyperlink[list.size()]);
    }
    
    
    /**
     * Returns the distinct delay values of the given links, in first-seen order. With
     * activeDelaysOnly set, links whose delay is inactive are skipped. For example, delays 2, 2
     * and 5 with the 5 inactive give [2] when filtering and [2, 5] otherwise.
     */
    public float[] getLinkDelays(Hyperlink[] links, boolean activeDelaysOnly){
        
        Vector list = new Vector();
        for( int i=0; i<links.length;i++ ){
            
            // Boxed so the value can be stored in the Vector and compared by equals for the
            // duplicate check.
            Float delay = new Float( links[i].getDelay() );
            
            if( (links[i].isDelayActive() || !activeDelaysOnly) && !list.contains(delay))
                list.add(delay);
        }
        float[] array = new float[list.size()];
        for( int i=0; i<list.size(); i++ )
            array[i] = ((Number)list.get(i)).floatValue();
            
        return array;
    }
    
    /**
     * Stores the delay as the editor's linkDelay default, then applies it as the delay property to
     * the selected objects and their descendants. A LockedException from the action is printed and
     * otherwise ignored.
     */
    public void setLinkDelay(float newDelay, Object eventKey){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return;
        
        docEditor.set("linkDelay", new Float(newDelay));
        
        // When a text box is in edit mode with only a caret, just the stored default changes and
        // no action is performed.
        if(isInTextBoxEditingModeWithoutSelection()){
            return;
            
        }
        
        try {
            SetLinkAction action = new SetLinkAction(
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                "delay",
                new Float(newDelay),
                eventKey);
            // Keeps the same selection once the action has run.
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Works like setLinkDelay, but for the linkDelayActive default and the delay-active property.
     */
    public void setLinkDelayActive(boolean active){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return;

        
        docEditor.set("linkDelayActive", new Boolean(active));
        
        if(isInTextBoxEditingModeWithoutSelection()){
            return;
            
        }
        
        try {
            SetLinkAction action = new SetLinkAction(
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                "delay-active",
                new Boolean(active),
                eventKey );
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
        } catch (LockedException e) {
            e.printStackTrace();
        }
    }
    
    
    public Color[] getLinkColors(){
        return getLinkColors(getLinks());
    }

    /**
     * Returns the distinct non-null colors in first-seen order, skipping links of TYPE_NONE so
     * that unset links add no color.
     */
    public Color[] getLinkColors(Hyperlink[] links){
        Vector list = new Vector();
        for(int i=0;i<links.length;i++){
            if(links[i].getType()!=Hyperlink.TYPE_NONE){
                Color color = links[i].getColor();
                if(color != null && !list.contains(color))
                    list.add(color);
            }
        }
        return (Color[])list.toArray(new Color[list.size()]);
    }
	
    /**
     * Sets the target property on the selection and its descendants. Unlike the delay and color
     * setters, it stores no default, runs even while a text box is being edited, and passes a null
     * event key.
     */
    public void setLinkTarget(String linkTarget){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return;
		
	try {
            SetLinkAction action = new SetLinkAction( 
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                "target",
                linkTarget,
                null);
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
            
        } catch (LockedException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Writes the index as a decimal string (3 becomes "3") under Links.LINK_PAGE_TRANSITION_IDX
     * through a generic SetValueAction. The update model watches that same name.
     */
    public void setLinkPageTransitionIdx(int idx){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return;
		
        try {
            SetValueAction action = new SetValueAction( 
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                Links.LINK_PAGE_TRANSITION_IDX,
                new String( idx + "" ),
                null);
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
            
        } catch (LockedException e) {
            e.printStackTrace();
        }
        
    }
    
    public int[] getLinkTypes(){
    	return getLinkTypes(getLinks());
    }
    
    /**
     * Returns the distinct type codes of the given links, in first-seen order; duplicates are
     * found by Integer equality.
     */
    public int[] getLinkTypes(Hyperlink[] links){
        Vector list = new Vector();
        for(int i=0;i<links.length;i++){
            Integer type = new Integer(links[i].getType());
            if(type !=null && !list.contains(type))
                list.add(type);
        }
        int[] array = new int[list.size()];
        for(int i=0;i<array.length;i++)
            array[i] = ((Number)list.get(i)).intValue();
        
        return array;
    }
    
    /**
     * Returns the distinct non-null targets of the current selection's links, in first-seen order.
     */
    public String[] getLinkTargets(){
        Vector list = new Vector();
        Hyperlink[] links = getLinks();
        for(int i=0;i<links.length;i++){
            String target = links[i].getTarget();
            if(target != null && !list.contains(target))
                list.add(target);
        }
        return (String[])list.toArray(new String[list.size()]);
    }

	
    /**
     * Saves the color as the canvas group's hyperlink.color, the value getDefaultPaint reads back,
     * before touching the selection. Returns false when there is no document editor or when only
     * that default changed because a text box is in caret-only edit mode. Otherwise it returns
     * true, even if the action failed with a LockedException.
     */
    public boolean setLinkColor(Color foreground, Object eventKey){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return false;
		
	//update (current set) hyperlink color
	appFrame.getCanvas().getCanvasGroup().setValue("hyperlink.color", foreground );
		
	if(isInTextBoxEditingModeWithoutSelection()){
            return false;
            
	}
		
	try {
            SetLinkAction action = new SetLinkAction(
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                "color",
                foreground,
                eventKey );
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
        } catch (LockedException e) {
            e.printStackTrace();
        }
        return true;
    }

		
    /**
     * Builds the action targets from the selection filtered to leaf objects. Each one is followed
     * depth-first by all of its descendants, and each node appears once. Every collected node must
     * be a VisualComponent, or the typed toArray throws ArrayStoreException.
     */
    protected VisualComponent[] getObjects(){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return new VisualComponent[0];

        DocumentNode[] selected = docEditor.getSelectionModel().getSelection();
        
        selected = DocumentNodeUtils.filterLeafObjects( selected );
        
        Vector list = new Vector();

        for(int i=0; i<selected.length; i++){
            addToList(list, selected[i]);
        }

        return (VisualComponent[])list.toArray(new VisualComponent[list.size()]);
    }
	
    /**
     * Pre-order: the node is added before its children and skipped if already present. Its
     * children are still visited, so a subtree reached twice adds nothing new.
     */
    private void addToList(Vector list, DocumentNode node){
        if(!list.contains(node))
            list.add(node);

        for(int i=0;i<node.getChildCount();i++)
            addToList(list, node.getChildAt(i));
    }

    /**
     * Unlike setLinkColor, this stores no hyperlink.underline default. It returns false when there
     * is no editor or a text box is in caret-only edit mode, and true otherwise.
     */
    public boolean setLinkUnderline(boolean underline){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return false;
		
	if(isInTextBoxEditingModeWithoutSelection()){
            return false;
            
	}
		
	try {
            SetLinkAction action = new SetLinkAction(
                docEditor.getActionManager().newActionContext(),
                getObjects(),
                "underline",
                new Boolean(underline),
                eventKey);
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
            
        } catch (LockedException e) {
            e.printStackTrace();
        }
        return true;
    }
		
	
    /**
     * A null object is treated as the empty string. The value is stored as the editor's
     * currentText.hyperlink default, wrapped in a new Hyperlink unless it already is one.
     */
    public boolean setLink(Object object){
        DocumentEditor docEditor = getDocumentEditor();
        if (docEditor==null)
            return false;
		
	//update (current set) hyperlink
	if (object == null)
            object = "";
        
        if (object instanceof Hyperlink)
            docEditor.set("currentText.hyperlink", (Hyperlink)object);
        else if (object instanceof Object)
            docEditor.set("currentText.hyperlink", new Hyperlink(object));
        
        if (isInTextBoxEditingModeWithoutSelection())
            return false;
        
	//set new link
	try {
            SetLinkAction action;
            // A Hyperlink is applied with all of its values at once. Any other object is set as
            // the single object property.
            if (object instanceof Hyperlink) {
                Hyperlink link = (Hyperlink)object;
                action = new SetLinkAction(
                        docEditor.getActionManager().newActionContext(),
                        getObjects(),
                        link.getValues(),
                        null);
            } else {
                action = new SetLinkAction(
                        docEditor.getActionManager().newActionContext(),
                        getObjects(),
                        "object",
                        object,
                        null);
            }
            action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
            docEditor.getActionManager().perform( action );
            
        } catch (LockedException e) {
            e.printStackTrace();
        }
        
        return true;
    }

    /**
     * True when any text box anywhere under the canvas is in edit mode without a selected text
     * range. The setters then change only their stored defaults.
     */
    private boolean isInTextBoxEditingModeWithoutSelection(){
        VisualCanvas canvas = appFrame.getCanvas();

        if(canvas == null)
            return false;

        for(int i=0;i<canvas.getChildCount();i++ ){
            DocumentNode node = canvas.getChildAt(i);
            if(isInTextBoxEditingModeWithoutSelection(node))
                return true;
        }
        return false;
    }

    private boolean isInTextBoxEditingModeWithoutSelection(DocumentNode node){
        if(node instanceof VisualTextBox){
            VisualTextBox textBox = (VisualTextBox)node;
            if(textBox.isEditing()){
                int[] selection = textBox.getSelection();
                // The selection is read as start and end. An end of -1 or an end equal to start
                // means there is no range: [4,4] and [4,-1] return true, while [4,9] returns false
                // without checking this node's children.
                if(selection[1]!=-1 && selection[1]!=selection[0])
                    return false;
                return true;
            }
        }
        for(int i=0;i<node.getChildCount();i++){
            DocumentNode child = node.getChildAt(i);
            if(isInTextBoxEditingModeWithoutSelection( child ))
                return true;
        }
        return false;
    }

    /**
     * A scroll pane is judged by its first child. Canvas and box leaders are rejected before the
     * broader checks; text boxes, shapes and any other VisualComponent are accepted, and anything
     * else is rejected.
     */
    public boolean acceptsSelection(){
        Object leader = getLeadingSelection();
        if(leader instanceof VisualScrollPane)
            leader = ((VisualScrollPane)leader).getChildAt(0);

        if(leader instanceof VisualCanvas)
            return false;

        if(leader instanceof VisualBox)
            return false;

        if(leader instanceof VisualTextBox)
            return true;

        if(leader instanceof VisualShape)
            return true;

        if(leader instanceof VisualComponent)
            return true;

        return false;
    }
}
