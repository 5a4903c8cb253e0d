package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ModalUIControls;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * This class can be used to toggle the writing lines for any object that is a TextBox.
 */
public class BasicWritingLinesEditor extends Editor 
{
    /**
     * The Action used to make text boxes show/hide writing lines.
     */
    static class SetWritingLinesVisibleAction extends Action
    {

		private static final long serialVersionUID = 1L;
		
		// whether to show the writing lines or not
		boolean visibility;
		
        // the previous writing lines visibility of each object, by ID
        Map<Long, Boolean> previousVisibility;

		public SetWritingLinesVisibleAction(InitiatingActionContext context,
				VisualTextBox[] objects, boolean visibility) throws LockedException {
			super(context, objects);
			this.visibility = visibility;
		}

        @Override
        protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception 
        {
            DocumentNode[] nodes = getChangedObjects(context);
            // Original visibility is captured only on the first run, so a redo after undo does not
            // overwrite it with the already changed values.
            if (previousVisibility == null) {
            	previousVisibility = new HashMap<Long, Boolean>();
	            // update our history if we haven't done this work before
	            for(DocumentNode node : nodes) 
	            {
	            	previousVisibility.put(node.getID(), ((VisualTextBox)node).isShowingWritingLines());
	            }
            }
            // set the new visibility
            for(DocumentNode node : nodes) 
            {
                ((VisualTextBox)node).setShowingWritingLines(visibility);
            }
        }

        @Override
        protected void undoWork( ActionContext context, TaskDescription taskDescription ) throws Exception
        {
            DocumentNode[] nodes = getChangedObjects( context );
            for( DocumentNode node : nodes )
            {
            	// Keyed by node ID, so each box gets back exactly its own earlier state, even when
            	// values were mixed.
            	Boolean previous = previousVisibility.get(node.getID());
                ((VisualTextBox)node).setShowingWritingLines( previous );
            }
        }

        @Override
        protected boolean concatenateAfter( ActionContext context, Action earlierAction )
        {
            // Each toggle stays its own undo step rather than merging with an earlier one.
            return false;
        }
    }
	
	ModalUIControls modalControls = new ModalUIControls();
    
    int adjusting = 0;
    /**
     * The control that turns writing lines on/off.
     */
    LocalizedCheckBox checkBox;
    LocalizedLabel label;
    LocalizedCheckBox switchButton;

	/**
	 * Constructs a new BasicWritingLinesEditor.
	 */
	public BasicWritingLinesEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame);
        checkBox = new LocalizedCheckBox("");
		label = new LocalizedLabel( "BasicWritingLinesEditor.switchButtonLabel" );
        switchButton = new LocalizedCheckBox( "" );
		// Two control sets are registered; the switch button and its label are used in touch
		// screen mode, the split check box otherwise.
		SplitCheckBox split = new SplitCheckBox( checkBox, null, "BasicWritingLinesEditor.switchButtonLabel", null );
		modalControls.addControls( split.checkBox, split.label, false, null, 0 );
		modalControls.addControls( label, switchButton, false, null, UIPreference.Mode.touchScreen, 0 );
        ActionListener buttonListener = new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Both controls share this listener, so the source decides the requested state.
                JCheckBox src = (JCheckBox)e.getSource();
                setShowWritingLines( src.isSelected() );
            }
        };
        checkBox.addActionListener( buttonListener );
        switchButton.addActionListener( buttonListener );
        switchButton.setUI( new SwitchButtonUI() );   
	}
		
    @Override
	public JComponent[][] getComponents()
	{
		return modalControls.getComponents();
	}
	
    @Override
	public Editor.UpdateModel createUpdateModel()
	{
		return new DefaultUpdateModel( this, new Class[] { SetWritingLinesVisibleAction.class } );
	}	
	
    /**
     * Sets whether writing lines will be shown for all selected paragraphs.
     * 
     * @param visible true if writing lines should be shown, false otherwise.
     */
    public void setShowWritingLines( boolean visible )
        {
            // gather all the textboxes
            DocumentNode[] nodes = getSelectionModel().getSelection();
            // A set, because a scroll pane or bubble and the text box inside it can resolve to the
            // same box and must be changed only once.
            Set<VisualTextBox> textBoxes = new HashSet<VisualTextBox>();
            for( int i=0; i < nodes.length; i++ )
            {
                VisualTextBox vtb = filter( nodes[i] );
                if(vtb != null)
                { 
                    textBoxes.add( vtb );
                }
            }

            // Nothing is performed when the selection holds no text boxes, so no empty undo step
            // is recorded.
            if(textBoxes.size() == 0) return;
    		ActionManager actionManager = getDocumentEditor().getActionManager();
			VisualTextBox[] array = textBoxes.toArray( new VisualTextBox[textBoxes.size()] );
			try {
				SetWritingLinesVisibleAction action = 
					new SetWritingLinesVisibleAction( 
						actionManager.getActionContext(), 
						array, 
						visible
						);
                getDocumentEditor().getActionManager().perform( action );
			} 
            catch( LockedException e ) 
            {
				// A locked document leaves the visibility unchanged; the error is only printed.
				e.printStackTrace();
			}
        }

    /**
     * Returns whether we can edit the given selection
     */
    @Override
    public boolean acceptsSelection()
        {
            return acceptsAllInSelection( true );
        }

    /**
     * Returns whether we can edit the given DocumentNode.
     */
    @Override
    public boolean acceptsObject(DocumentNode obj)
        {
            return filter(obj) != null;
        }

    /**
     * Returns the editable VisualTextBox that the given abject
     * represents.
     */
    private static VisualTextBox filter(DocumentNode node)
        {
            while(node != null)
            {
                if(node instanceof VisualTextBox)
                {
                    return (VisualTextBox)node;
                }
                else if(node instanceof VisualScrollPane)
                {
                    // A scroll pane is unwrapped through its first child.
                    node = node.getChildAt(0);
                }
                else if(node instanceof VisualBubble)
                {
                    // A bubble is unwrapped through its second child; any other node type is not
                    // editable.
                    node = node.getChildAt(1);
                }
                else return null;
            }
            return null;
        }

    /**
     * Returns the active VisualTextBox for this editor.
     */
    protected VisualTextBox getTextBox()
        {
            DocumentNode lead = getSelectionModel().getLeadingSelection();
            return filter( lead );
            
        }

    /**
     * Updates the control to show the correct state for the current text box.
     */
    @Override
    public void updateComponents()
        {
            // Raised while the controls are set from the model, matching the other editors'
            // convention.
            adjusting++;
            try
            {
                VisualTextBox textBox = getTextBox();
                boolean active = 
                		( textBox == null ? false : textBox.isShowingWritingLines().booleanValue() );
                checkBox.setSelected( active );
                switchButton.setSelected( active );
            }
            finally{
                adjusting--;
            }
        }	
	
    
}
