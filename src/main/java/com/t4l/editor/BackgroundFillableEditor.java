/*
 * Adds a background-fill submenu to the object menu and applies fill changes to the current
 * selection through actions. The submenu and its three items are built once, on the first
 * updateObjectMenu call, and share one listener that dispatches on the event source. Every later
 * call rebuilds the submenu's contents from the lead fillable's state. Turning the fill on or off
 * targets only the selected BackgroundFillable nodes, while a color change passes the whole
 * selection to the action.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JMenu;

public abstract class BackgroundFillableEditor extends Editor {

    Runnable updateRunnable = new Runnable() {
        public void run() {
            updateComponents();
        }
    };

    /**
     * Holds the last color passed to setBackgroundFill.
     */
    Paint paint;

    private LocalizedMenu myMenu;
    private LocalizedMenuItem
            turnOffItem,
            turnOnItem,
            chooseColorItem;

    private SimpleColorChooserPanel colorChooser;

    public BackgroundFillableEditor( ApplicationFrame<?> appFrame ) {
        super( appFrame );
    }

    public UpdateModel createUpdateModel() {
        return new DefaultUpdateModel( this, new Class[] { SetBackgroundFillAction.class } );
    }

    /** Does everything in the selection support the BackgroundFillable interface?
     *  @return true if so
     */
    public boolean acceptsSelection() {
        return acceptsAllObjects( getSelectionModel().getSelection( ), true );
    }

    /** Set the background color for all nodes in the current selection.
     *  @param color is the new color to fill with
     *  @param eventKey is the originating event key
     */
    public void setBackgroundFill( Color color, Object eventKey ) {
        // The whole selection goes to the action unfiltered; any exception, including a missing
        // document editor, is printed and the change is dropped.
        paint = color;
        try {
            DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
            SetBackgroundFillAction action = new SetBackgroundFillAction(
                    docEditor.getActionManager().newActionContext(),
                    selectionModel.getSelection( ),
                    color,
                    eventKey );
            docEditor.getActionManager().perform( action );
        } catch ( Exception ex ) {
            ex.printStackTrace( );
        }
    }

    abstract public boolean isMenuItemVisible( );

    /** Add items to the object menu
     *  @param objectMenu is the menu to update
     */
    public void updateObjectMenu( JMenu objectMenu ) {
        // Adds nothing unless the subclass reports the item visible and the editor should show.
        if ( !isMenuItemVisible( ) || !shouldShow( ) ) return;
        // A separator is added only when earlier editors have already put items in the menu.
        if ( objectMenu.getItemCount( ) > 0 ) {
            objectMenu.addSeparator( );
        }
        // The menu is built lazily, once; later calls reuse the same items and listener.
        if ( myMenu == null ) {
            myMenu = new LocalizedMenu ( "BackgroundFillableEditor.Menu" );
            turnOffItem = new LocalizedMenuItem( "BackgroundFillableEditor.TurnOff" );
            turnOnItem = new LocalizedMenuItem ("BackgroundFillableEditor.TurnOn" );
            chooseColorItem = new LocalizedMenuItem( "BackgroundFillableEditor.ChooseColor" );
            ActionListener menuListener = new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    Object src = e.getSource();
                    if ( src == turnOffItem ) {
                        setBackgroundFillActive( false );
                    } else if ( src == turnOnItem ) {
                        setBackgroundFillActive( true );
                    } else if ( src == chooseColorItem ) {
                        // The chooser panel is created on first use and reused.
                        if ( colorChooser == null ) {
                            colorChooser = new SimpleColorChooserPanel( );
                        }
                        Paint paint = getBackgroundFill( );
                        // Gray is the starting color when the lead has no fill or its fill is not
                        // a plain Color.
                        Color color = Color.gray;
                        if ( paint instanceof Color ) {
                            color = (Color) paint;
                        }
                        colorChooser.setColor( color );
                        int result = colorChooser.showDialog( appFrame,
                        Strings.Get( "BackgroundFillableEditor.ColorChooser" ) );
                        // The null event key marks a dialog-driven change.
                        if ( result == SaveablePanel.SAVED ) {
                            setBackgroundFill( colorChooser.getColor( ), null );
                        }
                    }
                }
            };
            turnOffItem.addActionListener( menuListener );
            turnOnItem.addActionListener( menuListener );
            chooseColorItem.addActionListener( menuListener );
        }
        // The submenu is emptied and refilled each time so the toggle item matches the lead's
        // current state: Turn Off when the fill is active, otherwise Turn On, always followed by
        // Choose Color.
        objectMenu.add( myMenu );
        myMenu.removeAll( );
        if ( isBackgroundFillActive( ) ) {
            myMenu.add( turnOffItem );
        } else {
            myMenu.add( turnOnItem );
        }
        myMenu.add( chooseColorItem );
    }

    public void updateEditorLocale( Locale l ) {
        // The menu and its items are created together, so a non-null menu means all items exist;
        // before the first menu build there is nothing to relabel.
        if ( myMenu != null ) {
            myMenu.updateLocale( l );
            turnOffItem.updateLocale( l );
            turnOnItem.updateLocale( l );
            chooseColorItem.updateLocale( l );
        }
    }

    /** Is the current background active?
     *  @return whether the background is active
     */
    public boolean isBackgroundFillActive( ) {
        // With no accepted fillable lead, the fill is reported inactive.
        BackgroundFillable fillable = getLeadBackgroundFillable( );
        if ( fillable != null ) {
            return fillable.isBackgroundFillActive( );
        }
        return false;
    }

    /** What is the current background color?
     *  @return the color currently in use
     */
    public Color getBackgroundFill( ) {
        BackgroundFillable fillable = getLeadBackgroundFillable( );
        if ( fillable != null ) {
            return fillable.getBackgroundFill( );
        }
        // Returns null when the lead is not an accepted BackgroundFillable.
        return null;
    }

    /** Set the background fill active state for all selected background-fillable entities
     *  @param active is the new active state
     *  @return whether the action executed correctly
     */
    public boolean setBackgroundFillActive( boolean active ) {
        try {
            DocumentEditor docEditor = getDocumentEditor( );
            if ( docEditor == null ) return false;
            // Only the selected BackgroundFillable nodes are passed, unlike setBackgroundFill.
            DocumentNode[] selection = getBackgroundFillables( );
            try {
                SetBackgroundFillAction action = new SetBackgroundFillAction(
                        docEditor.getActionManager( ).newActionContext( ),
                        selection,
                        active );
                docEditor.getActionManager( ).perform( action );
                // True means perform returned without throwing; a missing editor, a
                // LockedException or a RuntimeException all yield false.
                return true;
            } catch ( LockedException e ) {
            }
        } catch ( RuntimeException e ) {
        }
        return false;
    }

    /** Get all selected items that are background-fillable
     *  @return the set of selected background-fillable objects
     */
    public DocumentNode[] getBackgroundFillables( ) {
        DocumentNode[] selection = selectionModel.getSelection( );
        return DocumentNodeUtils.isolateInstancesOf( selection, BackgroundFillable.class );
    }

    /** Get the lead selected BackgroundFillable
     *  @return the lead selected BackgroundFillable
     */
    public BackgroundFillable getLeadBackgroundFillable( ) {
        DocumentNode lead = selectionModel.getLeadingSelection( );
        if ( lead instanceof BackgroundFillable ) {
            // The lead must both implement BackgroundFillable and pass acceptsObject; either check
            // failing yields null.
            if ( !acceptsObject( lead ) ) return null;
            return (BackgroundFillable) lead;
        }
        return null;
    }

}
