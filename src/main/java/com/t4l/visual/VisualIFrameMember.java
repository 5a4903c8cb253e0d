/*
 * Presents an embedded web frame as a visual member. The URL, MIME type, alternative URL,
 * editability and an extension value are all stored as keyed values through setValue and getValue.
 * createHTML wraps the URL in a full-page iframe document. generateObjectEmbed emits a bare iframe
 * tag after normalising the URL with formatURL, and getHeavyweightPlaybackParams sets the browser
 * URL parameter to that URL. A corner badge image is painted on members larger than 100 by 100.
 * Custom serialization carries the badge as an ImageIcon because the image field is transient.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;

/**
 * <code>VisualIFrameMember</code> presents the user interface for an IFRAME.
 */
public class VisualIFrameMember extends VisualWebBrowserMember
{
    private static final long serialVersionUID = 1L;

    public static final String XML_TYPE = "iframe";

    protected static final String K12SHARE_EXTENSION_KEY = "k12shareExtension";
    protected static final String EDITABLE_KEY = "editable";
    protected static final String URL_KEY = "VisualIFrameMember";
    protected static final String MIME_TYPE_KEY = "mimeType";
    protected static final String ALTERNATIVE_URL_KEY = "alternativeURL";

    /**
     * Loaded from a bundled resource. Because the field is transient, serialization carries
     * overlayIcon instead, and readObject rebuilds this field from it.
     */
    protected transient BufferedImage overlay = Tech4Learning.getImage( "wb/resources/iframe.png" );
    protected ImageIcon overlayIcon;

    {
        // The initializer runs before every constructor body, so each member starts with an icon
        // for the default badge. The three-argument constructor replaces both fields only when it
        // is given a non-null image.
        overlayIcon = new ImageIcon( overlay );
    }

    ////////////////////////////////////////
    // Construction
    ////////////////////////////////////////

    public VisualIFrameMember()
    {
        this( "" );
    }

    public VisualIFrameMember( String url )
    {
        this( url, null );
    }

    public VisualIFrameMember( String url, BufferedImage overlay )
    {
        // A new member starts at 320 by 240 untransformed; the no-argument constructor reaches
        // here with an empty URL.
        setUntransformedBounds( new Rectangle( 0, 0, 320, 240 ) );
        setURL( url );

        // Set the overlay if we have one
        if( overlay != null )
        {
            this.overlay = overlay;
            overlayIcon = new ImageIcon( overlay );
        }
    }

    /**
     * Cancellation is checked before and after reading, so an already-cancelled task does no
     * parsing. The element is read as keys only, with no child nodes.
     */
    public VisualIFrameMember( StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable )
    {
        if( cancellable != null && cancellable.isCancelled() )
            throw new UserCancelledException();

        loadKeys( docReader, context );
        loadNoChildren( docReader, context, null );

        if( cancellable != null && cancellable.isCancelled() )
            throw new UserCancelledException();
    }

    public VisualIFrameMember( XMLTag tag, Map<String,URL> resources, Cancellable cancellable )
    {
        loadKeys( tag, resources );

        if( cancellable != null && cancellable.isCancelled() )
            throw new UserCancelledException();
    }

    public VisualIFrameMember( VisualIFrameMember m )
    {
        assign( m );
    }

    ////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////

    public void setK12ShareExtension( String s )
    {
        setValue( K12SHARE_EXTENSION_KEY, s );
    }

    public String getK12ShareExtension()
    {
        return (String) getValue( K12SHARE_EXTENSION_KEY );
    }

    public void setURL( String url )
    {
        setValue( URL_KEY, url );
    }

    public String getURL()
    {
        return (String) getValue( URL_KEY );
    }

    public static String formatURL( String urlString ) throws MalformedURLException
    {
        if( urlString == null || urlString.equals( "" ) )
            return urlString;

        try
        {
            new URL( urlString );
            return urlString;
        }
        catch( MalformedURLException e1 )
        {
            if( !urlString.toLowerCase().startsWith( "http://" ) )
            {
                try
                {
                    new URL( "http://" + urlString );
                    return "http://" + urlString;
                }
                catch( MalformedURLException e2 )
                {
                }
            }

            // Toss back the original exception
            throw e1;
        }
    }

    public void setMimeType( String mimeType )
    {
        setValue( MIME_TYPE_KEY, mimeType );
    }

    public String getMimeType()
    {
        return (String) getValue( MIME_TYPE_KEY );
    }

    public void setAlternativeURL( String mimeType )
    {
        setValue( ALTERNATIVE_URL_KEY, mimeType );
    }

    public String getAlternativeURL()
    {
        return (String) getValue( ALTERNATIVE_URL_KEY );
    }

    /**
     * An unset value counts as editable; only a stored Boolean.FALSE makes this false.
     */
    public boolean isEditable()
    {
        return !Boolean.FALSE.equals( getValue( EDITABLE_KEY ) );
    }

    public boolean setEditable( boolean b )
    {
        return setValue( EDITABLE_KEY, new Boolean( b ) );
    }

    ////////////////////////////////////////
    // Protected/Private Methods
    ////////////////////////////////////////

    @Override
    protected String createHTML() throws Exception
    {
        // Zero margin, hidden overflow and scroll="no" let the 100% by 100% iframe fill the
        // member's bounds without scrollbars. The URL is used as stored, without formatURL.
        StringBuffer sb = new StringBuffer();

        sb.append( "<html lang=\"en\">" );

        sb.append( "<head>" );

        sb.append( "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />" );

        sb.append( "<title></title>" );

        // Fill the visual bounds
        sb.append( "<style>" );
        sb.append( "body { margin: 0px; overflow:hidden }" );
        sb.append( "</style>" );

        sb.append( "</head>" );

        sb.append( "<body scroll=\"no\">" );
        sb.append( "<iframe width=\"100%\" height=\"100%\" src=\"" + escapeAttribute( getURL() ) + "\" frameborder=\"0\"></iframe>" );
        sb.append( "</body>" );
        sb.append( "</html>" );

        return sb.toString();
    }

    // Makes a value safe to place inside a double-quoted HTML attribute
    private static String escapeAttribute( String s )
    {
        // Ampersands are replaced before quotes so the & introduced by &quot; is not escaped
        // again. A null value becomes the text "null" through String.valueOf.
        return String.valueOf( s ).replace( "&", "&amp;" ).replace( "\"", "&quot;" );
    }

    @Override
    public Map<String,String> getHeavyweightPlaybackParams( Set<String> requestedParams )
    {
        // The browser URL is always set from our own URL
        Set<String> requestedParamsCopy = new HashSet<>();
        // The caller's set is copied, so removing an entry never alters it. With no request, only
        // the media URL is asked for. Otherwise the browser URL is taken out of the request so the
        // superclass does not supply it, and it is filled in below from getURL, which may be null.
        if( requestedParams == null )
        {
            requestedParamsCopy.add( HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL );
        }
        else
        {
            requestedParamsCopy.addAll( requestedParams );
            requestedParamsCopy.remove( HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL );
        }

        // Get the base params
        Map<String,String> map = super.getHeavyweightPlaybackParams( requestedParamsCopy );

        String urlText = getURL();
        map.put( HeavyweightVisualMember.PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL, urlText );

        return map;
    }

    @Override
    public String getXMLObjectType()
    {
        return XML_TYPE;
    }

    @Override
    public DocumentNode cloneNode()
    {
        return new VisualIFrameMember( this );
    }

    @Override
    public String generateObjectEmbed( String width, String height, boolean allowFullscreen ) throws Exception
    {
        String url = getURL();
        // formatURL may throw MalformedURLException to the caller; the frame always fills its
        // container.
        url = formatURL( url );

        return "<iframe width=\"100%\" height=\"100%\" src=\"" + escapeAttribute( url ) + "\" frameborder=\"0\"></iframe>";
    }

    /**
     * The empty body means nothing is drawn on the right side.
     */
    @Override
    protected void paintRightOverlay( Graphics2D g )
    {
    }

    @Override
    protected void paintLeftOverlay( Graphics2D g )
    {
        Rectangle2D bounds = getBounds();
        // The badge is drawn at its natural size, with its lower-left corner on the bounds'
        // lower-left corner.
        if( bounds.getWidth() > 100 && bounds.getHeight() > 100 )
            g.drawImage(
                overlay,
                (int) bounds.getMinX(),
                (int) bounds.getMaxY() - overlay.getHeight(),
                (int) bounds.getMinX() + overlay.getWidth(),
                (int) bounds.getMaxY(), 0, 0, overlay.getWidth(), overlay.getHeight(),
                null );
    }

    private void writeObject( ObjectOutputStream out ) throws IOException
    {
        // The superclass data goes first, and readObject must read in the same order.
        super.writeObjectData( out );
        out.writeObject( overlayIcon );
    }

    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
    {
        super.readObjectData( in );

        overlayIcon = (ImageIcon) in.readObject();

        // Rebuilt from the deserialized icon, since overlay itself is transient.
        overlay = ImageUtilities.createBufferedImage( overlayIcon.getImage() );
    }

}
