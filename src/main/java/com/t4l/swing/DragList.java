package com.t4l.swing;

import com.t4l.datatransfer.ClipboardManager;
import com.t4l.util.WeaklyReferencedComponent;
import com.t4l.util.WeaklyReferencedListener;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * A JList with Drag-n-drop functionality.
 */
public class DragList extends FixedJList implements DragGestureListener,
        DragSourceListener, ActionListener
{
    //-------------- Dummy Transfer Hander ------------------
    private static class DummyTransferHandler extends TransferHandler
    {
    	// !Do Nothing Transfer Handler!
    }

    /**
     * Constructs a DragList for the given model.
     * @param model
     */
    public DragList(ListModel model)
    {
            // The model constructor passes the component directly to the gesture recognizer, while
            // the no-argument constructor wraps it in WeaklyReferencedComponent.
            super(model);
            
            // Install a transfer handler that does nothing.
            setTransferHandler(new DummyTransferHandler());            
                        
            
            // Drag gesture initialization
            dragSource = DragSource.getDefaultDragSource();            
            // Only copy drags are offered; the listener is wrapped so the recognizer does not hold
            // this list strongly.
            dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, new WeaklyReferencedListener(this));
            
            // Ctrl+C on key press, handled only while this list has focus.
            KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,
            InputEvent.CTRL_MASK, false);
    // The action command "Copy" must match the string tested in actionPerformed.
    registerKeyboardAction(new WeaklyReferencedListener
    (this), "Copy", copy, JComponent.WHEN_FOCUSED);
    }    
    
    /**
     * Construts a DragList. The contents of the model must override
     * toString to provide the drag text values.
     */
    public DragList()
    {
    	// Install a transfer handler that does nothing.
    	setTransferHandler(new DummyTransferHandler());
    	
        //Drag gesture initialization
        dragSource = DragSource.getDefaultDragSource();      
        // The component is wrapped so the drag source does not keep the list strongly reachable.
        dragSource.createDefaultDragGestureRecognizer(new WeaklyReferencedComponent(this),
        DnDConstants.ACTION_COPY, new WeaklyReferencedListener(this));
        
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C,
        InputEvent.CTRL_MASK, false);
registerKeyboardAction(new WeaklyReferencedListener
(this), "Copy", copy, JComponent.WHEN_FOCUSED);
    }
    
    // A DragSource is an object that encapsulates the
    // platform Drag and Drop service. You get the default object
    // using the static getDefaultDragSource() method. The default
    // object uses the default platform service.
    protected DragSource dragSource = null;
    
    //--------------- Methods to override for  drag source customization ---------------------
    protected Transferable getTransferable()
    {
    	// Only the first selected value is transferred; with an empty selection no drag or copy
    	// happens.
    	Object selected=getSelectedValue();
    	if (selected==null) return null;
    	return new StringSelection(selected.toString());
    }
    
    //-------------------- DragGestureListener Implementation ------------------
    /**
     * Start the drag if dragging is enabled
     */
    public void dragGestureRecognized(DragGestureEvent event) 
    {
        
        // Drag is opt-in through the standard JList dragEnabled property, so no drag starts by
        // default.
        if (!getDragEnabled()) return;
        
        // Get the transferable wrapper class for our content
        Transferable t = getTransferable();
        
        if (t != null)
        {      
            // A null cursor lets the drag source pick the default cursor for the action.
            dragSource.startDrag(event, null, t, new WeaklyReferencedListener(this));
        }
    }
    
    //------------------ DragSourceListener implementions --------------- 
    /**
     * Drag Enter Event Processor 
     */
    public void dragEnter(DragSourceDragEvent event) {}
    
    
    /**
     * Drag Over Event Processor 
     */
    public void dragOver(DragSourceDragEvent event) {}
    
    
    /**
     * Drop Action Changed Event Processor 
     */
    public void dropActionChanged(DragSourceDragEvent event) {}
    
    
    /**
     * Drag Exit Event Processor 
     */
    public void dragExit(DragSourceEvent event) {}
    
    
    /**
     * Drop Event Processor 
     */
    public void dragDropEnd(DragSourceDropEvent e) {}
    
    //---------------- ActionListener implementation ----------
    public void actionPerformed(ActionEvent e)
    {
    	// Commands other than "Copy" are ignored.
    	if(e.getActionCommand().compareTo("Copy") == 0)
        {           
            Transferable t = getTransferable();
         
            // Set the clipboard contents to
            // the current selected text.            
            if (t != null) ClipboardManager.setClipboardContents(t);

        }
    }
}
