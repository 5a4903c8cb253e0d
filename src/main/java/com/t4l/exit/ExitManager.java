package com.t4l.exit;

import com.t4l.OSTricks;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Use this method at application startup in order to handle exit requests gracefully. Relies on special methods for 
 * Macs and sane OS's.
 */
public class ExitManager {

	/**
	 * Runs with default exit handler and shortcut ([alt] + [F4] on windows).
	 * 
	 * @see #addExitHandler(ExitHandler, KeyStroke)
	 */
    
    public static Action addExitHandler() {
    	// Only Windows gets a default accelerator (Alt+F4); elsewhere the shortcut stays null and
    	// none is set.
    	KeyStroke acc = null;
    	if( OSTricks.usingWindows ) acc = KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK );
    	
    	return addExitHandler( getDefaultExitHandler(), acc );
    }

    /**
	 * Runs with the given exit handler and default shortcut ([alt] + [F4] on windows).
	 * 
	 * @see #addExitHandler(ExitHandler, KeyStroke)
	 */
    public static Action addExitHandler( ExitHandler h ) {
    	KeyStroke acc = null;
    	if( OSTricks.usingWindows ) acc = KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK );
    	
    	return addExitHandler( h, acc );
    }
	
	/**
	 * The given exit handler will run with the given keyboard shortcut.
	 * 
	 * @return an action that can be added to a menu for exiting.
	 */
	public static Action addExitHandler( ExitHandler h, KeyStroke shortcut ) {
	    // first, try using Mac 1.4.1 methods
	    try {
	        // Any Throwable, including a class-loading error when the Mac classes are absent,
	        // drops through to the next fallback.
	        new Mac141QuitHandler( h );
	        return null;
	    } catch ( Throwable t ) {
            // then, try using Mac 1.3.1 methods
            try {
                new Mac131QuitHandler( h );
                return null;
            } catch ( Throwable t2 ) {
                // then, just default to an exit action
                Action exitAction = new AbstractAction( "exit" ) {

                    public void actionPerformed( ActionEvent e ) {
                        h.exit();
                    }
                };
        		exitAction.putValue( Action.NAME, Strings.Get( "exit" ) );
                if ( shortcut != null )
                    exitAction.putValue( Action.ACCELERATOR_KEY, shortcut );
                return exitAction;
            }
	    }
	}
	
	/**
	 * Responds to exit requests by asking the window manager to quit.
	 */
	public static ExitHandler getDefaultExitHandler() {
	    // The cast picks the varargs overload with an array holding one null element, which the
	    // loop skips.
	    return getExitHandler( (Action)null );
	}

    /**
     * Prior actions run in order before quitting; a null array or null entries are skipped.
     */
    public static ExitHandler getExitHandler( final Action ... priorActions ) {
        return new ExitHandler() {

            public void exit() {
                
                if ( priorActions != null ) {
                	ActionEvent e = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "quit" );
                	for ( Action action : priorActions ) {
                	    if ( action != null )
                            action.actionPerformed( e );
                	}
                }
                
    			System.out.println( "Received request to exit the application.");
    		    // Quitting goes through the window manager, so open windows may still keep the
    		    // application alive.
    		    WindowManager.tryToQuit( true, false ); // i.e., attempt exit....
            }
        };
    }
}
