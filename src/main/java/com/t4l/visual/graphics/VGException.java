/*
 * A runtime exception that carries an integer error code and the offending object. Its message is
 * the fixed text for the code, followed by a description of the object when one is given. Codes
 * are numbered 0 to 4 in declaration order from a static counter. An AlphaComposite is described
 * by the name of its rule, found through reflection, and by its alpha; anything else uses
 * toString.
 */
package com.t4l.visual.graphics;

import java.awt.AlphaComposite;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class VGException extends RuntimeException
{
    private static int idCtr = 0;
    /**
     * Static initializers run in textual order, so these constants get 0 through 4, and reordering
     * the lines renumbers them; idCtr must stay declared first.
     */
    public static final int XOR_NOT_FOUND = idCtr++;
    public static final int XOR_NOT_AVAILABLE = idCtr++;
    public static final int COMPOSITE_UNSUPPORTED = idCtr++;
    public static final int ALPHACOMPOSITE_UNSUPPORTED = idCtr++;
    public static final int PARTIAL_CLEAR_COMPOSITE = idCtr++;

    /**
     * Both composite codes share one message, and any unknown code falls through to a generic
     * text.
     */
    public static String getDescription( int type )
    {
	if( type == PARTIAL_CLEAR_COMPOSITE )
	{
	    return "Clear composites must be fully opaque.";
	}
	else if( type == ALPHACOMPOSITE_UNSUPPORTED )
	{
	    return "Only SrcOver and fully opaque Clear alpha composites "
                 + "are supported.";
	}
	else if( type == COMPOSITE_UNSUPPORTED )
	{
	    return "Only SrcOver and fully opaque Clear alpha composites "
                 + "are supported.";
	}
	else if( type == XOR_NOT_AVAILABLE )
	{
	    return "The XOR composite is not available in Java 1.3.";
	}
	else if( type == XOR_NOT_FOUND )
	{
	    return "The XOR composite was not found.";
	}
	else
	{
	    return "Unrecognized error code.";
	}
    }

    public static String describe( Object obj )
    {
	if( obj instanceof AlphaComposite )
	{
	    final AlphaComposite composite = (AlphaComposite)obj;
	    final int rule = composite.getRule();
	    String name = "?";
	    // Scans the public static int fields of AlphaComposite for one equal to the rule. The name
	    // stays ? if none matches, and the last match wins if several do.
	    final Field[] fields = AlphaComposite.class.getFields();
	    for( int i = 0; i < fields.length; ++i )
	    {
		final int modifiers = fields[ i ].getModifiers();
		final boolean isStatic = Modifier.isStatic( modifiers );
		if( isStatic && fields[ i ].getType().equals( int.class ) )
		{
		    try
		    {
			final int value = fields[ i ].getInt( null );
			if( value == rule )
			{
			    name = fields[ i ].getName();
			}
		    }
		    catch( IllegalAccessException e ) { }
		}
	    }

	    final float alpha = composite.getAlpha();

	    // For example, a SrcOver composite with alpha 0.5 reads AlphaComposite[ name=SRC_OVER
	    // alpha=0.5].
	    return "AlphaComposite[ name=" + name + " alpha=" + alpha + "]";
	}
	else
	{
	    return obj.toString();
	}
    }

    private static String getDescription( int type, Object obj )
    {
	String s = getDescription( type );
	if( obj != null )
	{
	    s = s + " (" + describe( obj ) + ")";
	}
	return s;
    }

    public VGException( int type, Object obj )
    {
	// The message is built before the fields are set because the super call must come first.
	super( getDescription( type, obj ) );
	this.obj = obj;
	this.type = type;
    }
    int type;

    public Object getObject()
    {
	return obj;
    }
    Object obj;
}
