/*
 * Startup helper that prints the installed font families to standard output and, depending on
 * which families exist, may rewrite the Swing font defaults.
 */
package com.t4l.mac;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Enumeration;

import javax.swing.UIManager;

public class MacUtils {

    // If no Lucida Grande font family is available, replace every
    // Lucida font in the UIManager defaults with a monospaced font.
    public static void UIManagerFontSwap() {
        Font lg = null;
        try {
            String[] list = GraphicsEnvironment.
                getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames()
            ;
            boolean found = false;
            System.out.println( "Font List:" );
            // Every family name is printed, but only the first one containing both "Lucida" and
            // "Grande" becomes a 13-point plain font.
            for ( int i=0; i<list.length; i++ ) {
                String n = list[i];
                if ( !found ) {
                    found = n.indexOf( "Lucida" ) != -1 &&
                            n.indexOf( "Grande" ) != -1;
                    if ( found ) lg = new Font( n, Font.PLAIN, 13 );
                }
                System.out.println( "  " + n );
            }
        } catch ( Exception e ) {;}

        // A failure while listing fonts is swallowed and leaves lg null, so the swap below runs;
        // when a match exists the defaults are left unchanged.
        if ( lg != null ) {
            try {
                float f = lg.getSize2D();
                System.out.println( "Found Lucida Grande: " + f );
                return;
            } catch ( Exception e ) {
            }
        }

        lg = new Font( Font.MONOSPACED, Font.PLAIN, 13 );
        Enumeration e = UIManager.getDefaults().keys();
        while ( e.hasMoreElements() ) {
            Object key = e.nextElement();
            // getFont yields null for keys whose value is not a Font, so only font defaults are
            // examined.
            Object value = UIManager.getFont( key );
            if ( value != null ) {
                Font f = (Font) value;
                
                // Matches any name containing "Lucida", not just Lucida Grande, so a Lucida Sans
                // default is replaced too.
                if ( f.getName().indexOf( "Lucida" ) != -1 ) {
                    UIManager.put( key, lg );
                }
            }
        }
    }


}
