/*
 * Models a canvas member that shows web or video content through a native heavyweight component
 * and, when not live, paints a preview image plus overlays. Its state lives in the inherited keyed
 * value store: bounds, preview image and its cached file, and the looping and invalid-feedback
 * flags. A transient map holds one heavyweight component per window. getHeavyweightComponent
 * chooses a component kind through calculateDefaultHeavyweightComponentType, which calls
 * getHeavyweightPlaybackParams, which writes createHTML output to a temp file and asks
 * getMediaURL. The nested ExternalSWFContentMember subclasses query an external resource interface
 * for previews, embed markup and media sources, and static helpers parse the XML and RSS replies
 * for media URLs.
 */
package com.t4l.visual;

import com.google.common.collect.MapMaker;
import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.NoIcon;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.visual.heavyweight.BrokenHeavyweightComponent;
import com.t4l.visual.heavyweight.HeavyweightComponent;
import com.t4l.visual.heavyweight.HeavyweightComponent.TYPE;
import com.t4l.visual.heavyweight.JDICBrowserHeavyweightComponent;
import com.t4l.visual.heavyweight.JDICBrowserHeavyweightComponent.UnsupportedException;
import com.t4l.visual.heavyweight.JavaFXBrowserHeavyweightComponent;
import com.t4l.visual.heavyweight.JavaFXMediaHeavyweightComponent;
import com.t4l.xml.DomFactory;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Base for members whose live form is a heavyweight browser or media component. Subclasses supply
 * the HTML page, the embed markup, the overlay icons, the XML type and cloning.
 */
public abstract class VisualWebBrowserMember extends HeavyweightVisualMember implements Serializable
{
	private final static long serialVersionUID = 1;
	
	/**
	 * Keys into the inherited value store read and written through getValue/setValue. BOUNDS_KEY
	 * holds a Shape, and every geometry method here reduces it to its bounding rectangle.
	 */
	public final static String INVALID_FEEDBACK_KEY = "invalid_feedback";
	public final static String BOUNDS_KEY = "bounds";
	public final static String SOURCE_FILE_KEY = "src_file";
	public final static String OBJECT_SOURCE_KEY = "object_src";
	public final static String PREVIEW_KEY = "preview_image";
	public final static String PREVIEW_FILE = "preview_file";
	public final static String LOOPING_KEY = "looping";

	/**
	 * Transient-value key for the per-window component map; being transient, it is excluded from
	 * the persisted keys.
	 */
	private final static String HEAVYWEIGHT_COMPONENT_MAP = "HEAVYWEIGHT_COMPONENT_MAP";

	/**
	 * Returns embed markup for the given width and height strings. Wixie.createHTML places this
	 * text directly inside its page body.
	 */
	public abstract String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception;

	/**
	 * Stores the in-memory image and keeps the PREVIEW_FILE entry in step with it: the image is
	 * cached to a file, or a null image clears the file entry so getPreview cannot reload a stale
	 * picture.
	 */
	public void setPreview(BufferedImage image)
	{
		setValue(PREVIEW_KEY, image);
		if( image != null )
		{
			cache(image, PREVIEW_FILE);
		}
		else
		{
			setValue(PREVIEW_FILE, null);
		}
	}
	
	/**
	 * Copies another member of this type into this one. The members' own components are disposed
	 * first, with remove=true so they are also detached from their parent containers, because they
	 * were built for the old content.
	 */
	public void assign(Object obj)
	{
		final VisualWebBrowserMember member = (VisualWebBrowserMember)obj;
		disposeAllHeavyweightComponents(true);
		super.assignMember(member, false);
		// The stored shape is reduced to its Rectangle2D bounding box, so this member always holds
		// a rectangle even if the source held another Shape.
		final Rectangle2D bounds = ((Shape)member.getValue(BOUNDS_KEY)).getBounds2D();
		setValue(BOUNDS_KEY, bounds);
		setValue(SOURCE_FILE_KEY, member.getValue(SOURCE_FILE_KEY));
		setValue(PREVIEW_FILE, member.getValue(PREVIEW_FILE));
		// Clears the component map so this member creates fresh components on demand instead of
		// reusing any map that came over from the source.
		setTransientValue(HEAVYWEIGHT_COMPONENT_MAP, null);
	}

	/**
	 * Both flags are ignored: the result is always the bounding box of the stored bounds shape,
	 * with no transform or clipping applied.
	 */
	public Rectangle2D getBounds(boolean transform, boolean considerClipping)
	{
		Shape shape = (Shape)getValue(BOUNDS_KEY);
		return shape.getBounds2D();
	}
	
	public Shape getUntransformedOutline(boolean includeStroke)
	{
		Shape shape = (Shape)getValue(BOUNDS_KEY);
		return shape.getBounds2D();
	}
	
	/**
	 * Returns the component for one window, creating it only when create is true and none exists.
	 * A null return means no component exists and create was false.
	 */
	@Override
	public HeavyweightComponent getHeavyweightComponent(boolean create, Window window)
	{
		// The map is created lazily with weak keys, so a Window that is no longer referenced
		// elsewhere drops out along with its component. Guava weak-key maps compare keys by
		// identity.
		@SuppressWarnings("unchecked")
		Map<Window, HeavyweightComponent> map = (Map<Window, HeavyweightComponent>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if( map == null )
		{
			map = new MapMaker().weakKeys().makeMap();
			setTransientValue(HEAVYWEIGHT_COMPONENT_MAP, map);
		}
		HeavyweightComponent c = map.get(window);
		if( create && c == null )
		{
			try
			{
				TYPE type = getHeavyweightComponentType();
				if( type == null )
					type = calculateDefaultHeavyweightComponentType();
				// Each TYPE maps to one component class. Any other value, BROKEN_PLACEHOLDER
				// included, falls to BrokenHeavyweightComponent, which still gives the caller a
				// non-null component.
				switch(type)
				{
					case JDIC_BROWSER:
						c = new JDICBrowserHeavyweightComponent(false);
						break;
					case JAVAFX_MEDIAKIT_PRELOAD:
						c = new JavaFXMediaHeavyweightComponent(true);
						break;
					case JAVAFX_MEDIAKIT_STREAMING:
						c = new JavaFXMediaHeavyweightComponent(false);
						break;
					case JAVAFX_BROWSER:
						c = new JavaFXBrowserHeavyweightComponent(false);
						break;
					default:
						c = new BrokenHeavyweightComponent();
				}

			}
			catch (Exception e)
			{
				// Construction failures are rethrown unchecked, keeping the original as the cause.
				// The finally block still runs first, and with c still null it removes any entry
				// for the window.
				RuntimeException e2 = new RuntimeException();
				e2.initCause(e);
				throw e2;
			}
			finally
			{
				// Registration and the first refresh happen under the map's lock, the same lock
				// disposeAllHeavyweightComponents holds while it walks the map. A refresh failure
				// is only logged, and the new component stays registered.
				synchronized (map)
				{
					if( c == null )
					{
						map.remove(window);
					}
					else
					{
						map.put(window, c);
						try
						{
							c.refresh(this);
						} 
						catch (UnsupportedException t)
						{
							ErrorManager.println(t);
						}
						catch (Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
			}
		}
		return c;
	}
	
	/**
	 * Chooses the component kind from platform, preference and subclass. The tests run in a fixed
	 * order: Linux or the roaming suppressWebPlayback preference first, then YouTube, Wixie and
	 * VisualIFrameMember, then the media URL. For example, a non-Windows member whose media URL
	 * ends in ".m4v" reaches the final branch and gets JAVAFX_MEDIAKIT_PRELOAD.
	 */
	@Override
	public TYPE calculateDefaultHeavyweightComponentType()
	{
		if( OSTricks.usingLinux || PreferenceManager.roaming.getBoolean("suppressWebPlayback", false) )
		{
			return TYPE.BROKEN_PLACEHOLDER;
		}
		// Passing null requests every parameter, so this call also runs createHTML and writes a
		// temp page, even though only the media URL is used below.
		Map<String, String> paramMap = getHeavyweightPlaybackParams(null);
		String mediaURL = paramMap.get(PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL);
		if( this instanceof YouTube )
		{
			return TYPE.JAVAFX_BROWSER;
		}
		else if (this instanceof Wixie)
		{
			if( OSTricks.usingWindows )
			{
				return TYPE.JDIC_BROWSER;
			}
			else
			{
				return TYPE.JAVAFX_BROWSER;
			}
		}
		else if (this instanceof VisualIFrameMember)
		{
			final VisualIFrameMember iframe = (VisualIFrameMember) this;
			// For iframe members the K12Share extension decides: "swf" on Windows uses the JDIC
			// browser, "mov" is a placeholder on Windows and preloaded media elsewhere, and
			// everything else uses the JavaFX browser.
			if( "swf".equals(iframe.getK12ShareExtension()) && OSTricks.usingWindows )
			{
				if( OSTricks.usingWindows )
				{
					return TYPE.JDIC_BROWSER;
				}
				else if( OSTricks.usingMac )
				{
					return TYPE.BROKEN_PLACEHOLDER;
				}
			}
			else if( "mov".equals(iframe.getK12ShareExtension()) )
			{
				if( OSTricks.usingWindows )
				{
					return TYPE.BROKEN_PLACEHOLDER;
				}
				else
				{
					return TYPE.JAVAFX_MEDIAKIT_PRELOAD;
				}
			}
			return TYPE.JAVAFX_BROWSER;
		}
		// On Windows, ".flv" media and VisualSWFMember use the JDIC browser and everything else
		// uses the JavaFX browser. Off Windows, only ".m4v" or ".flv" media get a player, matched
		// case-insensitively.
		if (OSTricks.usingWindows)
		{
			if( mediaURL != null && mediaURL.toLowerCase().endsWith(".flv") )
			{
				return TYPE.JDIC_BROWSER;
			}
			if( this instanceof VisualSWFMember )
			{
				return TYPE.JDIC_BROWSER;
			}
			return TYPE.JAVAFX_BROWSER;
		}
		else if( mediaURL != null && (mediaURL.toLowerCase().endsWith(".m4v") || mediaURL.toLowerCase().endsWith(".flv")) )
		{
			return TYPE.JAVAFX_MEDIAKIT_PRELOAD;
		}
		else
		{
			return TYPE.BROKEN_PLACEHOLDER;
		}
	}

	@Override
	public final void disposeAllHeavyweightComponents()
	{
		disposeAllHeavyweightComponents(false);
	}

	/**
	 * With remove=true, each component is also detached from its parent container before it is
	 * disposed.
	 */
	private final void disposeAllHeavyweightComponents(boolean remove)
	{
		@SuppressWarnings("unchecked")
		Map<Window, HeavyweightComponent> map = (Map<Window, HeavyweightComponent>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if( map == null )
			return;
		synchronized (map)
		{
			// The keys are copied to an array first because disposeHeavyweightComponent removes
			// entries from this same map, which would break iteration over the live key set.
			Set<Window> windows = map.keySet();
			Window [] array = windows.toArray(new Window[windows.size()]);
			for(Window w : array)
			{
				disposeHeavyweightComponent(w, remove);
			}
		}
	}

	@Override
	public void disposeHeavyweightComponent(Window window)
	{
		disposeHeavyweightComponent(window, false);
	}

	/**
	 * Removes the window's entry and disposes its component. It does nothing when the map or the
	 * entry is absent, so repeated calls for one window are harmless.
	 */
	private void disposeHeavyweightComponent(Window window, boolean remove)
	{
		@SuppressWarnings("unchecked")
		Map<Window, HeavyweightComponent> map = (Map<Window, HeavyweightComponent>)getTransientValue(HEAVYWEIGHT_COMPONENT_MAP);
		if( map != null )
		{
			HeavyweightComponent c = map.remove(window);
			if( c == null )
				return;
			if (remove && c.getParent() != null )
			{
				c.getParent().remove(c);
			}
			c.dispose();
		}
	}
 
	/**
	 * Returns the page shown by the browser component, or null when no page is needed; null leaves
	 * PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL out of the parameter map.
	 */
	protected abstract String createHTML() throws Exception;
	
	/**
	 * Default: no direct media source, so PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL is omitted.
	 * Subclasses that resolve a playable file override this.
	 */
	protected URL getMediaURL() throws Exception
	{
		return null;
	}

	/**
	 * A null requestedParams means every parameter; otherwise only the named keys are computed.
	 * Checked exceptions from createHTML or getMediaURL are wrapped in RuntimeException, and
	 * runtime ones pass through unchanged.
	 */
	@Override
	public Map<String, String> getHeavyweightPlaybackParams(Set<String> requestedParams)
	{
		Map<String, String> map = new HashMap<String, String>();
		if( requestedParams == null || requestedParams.contains(PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL) )
		{
			try
			{
				String html = createHTML();
				if( html != null )
				{
					// The page is written to a new temp file on each call and handed over as a
					// file URL string, because the browser component loads a URL rather than raw
					// markup.
					File tempFile = FileManager.createTempFile(-1, null, "page", ".html", true);
					MiscIO.writeFile(tempFile, html);
					map.put(PARAM_HEAVYWEIGHT_PLAYBACK_BROWSER_URL, tempFile.toURI().toURL().toString());
				}
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		}
		if( requestedParams == null || requestedParams.contains(PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL) )
		{
			try
			{
				URL url = getMediaURL();
				if( url != null )
				{
					map.put(PARAM_HEAVYWEIGHT_PLAYBACK_MEDIA_URL, url.toString());
				}
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception e) 
			{
				throw new RuntimeException(e);
			}
		}
		return map;
	}

	public void setLooping(boolean loop)
	{
		setValue(LOOPING_KEY, new Boolean(loop));
	}
	/**
	 * When no looping value has been stored, the member counts as looping, so it returns true.
	 */
	public boolean isLooping()
	{
		Boolean b = (Boolean)getValue(LOOPING_KEY);
		if( b == null )
		{
			return true;
		}
		else
		{
			return b.booleanValue();
		}
	}
	
	/**
	 * Fills dest, or a new path when dest is null, with a closed clockwise rectangle from the
	 * bounds: top-left, top-right, bottom-right, bottom-left, back to top-left. When no bounds are
	 * stored, dest comes back reset and empty.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest)
	{
		if( dest == null )
			dest = new GeneralPath();
		dest.reset();
		Shape shape = (Shape)getValue(BOUNDS_KEY);
		if (shape != null)
		{
			Rectangle2D bounds = shape.getBounds2D();
			dest.moveTo((float)(bounds.getX()), (float)(bounds.getY()));
			dest.lineTo((float)(bounds.getX() + bounds.getWidth()), (float)(bounds.getY()));
			dest.lineTo((float)(bounds.getX() + bounds.getWidth()), 
					(float)(bounds.getY() + bounds.getHeight()));
			dest.lineTo((float)(bounds.getX()), 
					(float)(bounds.getY() + bounds.getHeight()));
			dest.lineTo((float)(bounds.getX()), (float)(bounds.getY()));
			dest.closePath();
		}
		return dest;
	}

	/**
	 * The preview is always painted. The border, icons and invalid marker are added only when the
	 * Graphics2D carries the include-controls rendering hint.
	 */
	public void paintMember(float frame, Graphics2D g)
	{
		paintPreview(g);
		if( VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE.equals(g.getRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS)) )
		{
			paintOverlay(g);
		}
	}

	protected abstract void paintRightOverlay(Graphics2D g);

	protected abstract void paintLeftOverlay(Graphics2D g);

	/**
	 * Paints the right overlay, then the left, then a 2-pixel black frame inset by 2 pixels, then
	 * the invalid marker. For bounds at (10,20) sized 100x80, the frame is drawn at (12,22) with
	 * size 96x76. Bounds of 10 pixels or less in either direction get no frame.
	 */
	protected void paintOverlay(Graphics2D g)
	{
		paintRightOverlay(g);
		paintLeftOverlay(g);
		Rectangle2D bounds = getBounds();
		if (bounds.getWidth() > 10 && bounds.getHeight() > 10)
		{
			g.setStroke(new BasicStroke(2));
	        g.setColor(Color.black);
	        g.drawRect(((int)bounds.getMinX()) + 2, ((int)bounds.getMinY()) + 2, ((int)bounds.getWidth()) - 4, ((int)bounds.getHeight()) - 4);
			
		}
		if( isInvalidFeedback() )
		{
			// The 32x32 icon is scaled into the middle 60% of the bounds. For a 100x80 box at
			// (0,0), that area is (20,16) with size 60x48. A copy of the Graphics is used so the
			// transform does not leak to later painting.
			NoIcon icon = new NoIcon(32, 32, 5, new Color(255, 255, 255, 100), null);
			int iconWidth = icon.getIconWidth();
			int iconHeight = icon.getIconHeight();
			Graphics2D g2 = (Graphics2D)g.create();
			Rectangle2D paddedBounds = new Rectangle2D.Double(bounds.getMinX() + bounds.getWidth() * 0.2, bounds.getMinY() + bounds.getHeight() * 0.2, bounds.getWidth() * 0.6, bounds.getHeight() * 0.6);
			g2.transform(TransformUtils.createAffineTransform(new Rectangle(0, 0, iconWidth, iconHeight), paddedBounds));
			icon.paintIcon(null, g2, 0, 0);
			g2.dispose();
		}
	}

	public boolean isInvalidFeedback()
	{
		return Boolean.TRUE.equals(getValue(INVALID_FEEDBACK_KEY));
	}

	public void setInvalidFeedback(boolean b)
	{
		setValue(INVALID_FEEDBACK_KEY, new Boolean(b));
	}

	/**
	 * With no preview, the bounds are filled dark gray. Otherwise the whole image is stretched to
	 * the integer-truncated bounds, and its transparent pixels show dark gray.
	 */
	private void paintPreview(Graphics2D g)
	{
		Rectangle2D bounds = getBounds();
		BufferedImage img = getPreview();
		if (img == null)
		{
			g.setColor(Color.darkGray);
			g.fill(bounds);
		}
		else
		{
			g.drawImage(img, (int) bounds.getX(), (int) bounds.getY(), (int) bounds.getMaxX(),
					(int) bounds.getMaxY(), 0, 0, img.getWidth(), img.getHeight(), Color.darkGray, null);
		}
	}

	/**
	 * Loads lazily: when only the cached file is known, the image is read back and stored through
	 * setPreview so later calls skip the disk. A read failure is printed and null is returned.
	 */
	public BufferedImage getPreview()
	{
		BufferedImage bi = (BufferedImage) getValue(PREVIEW_KEY);
		if( bi == null && getValue(PREVIEW_FILE) != null )
		{
			try
			{
				bi = uncacheImage(null, PREVIEW_FILE);
				setPreview(bi);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return bi;
	}

	/**
	 * Moves the bounds without resizing them. The rectangle is written back through setValue
	 * rather than only being changed in place.
	 */
	public void translateMember(double dx, double dy)
	{
		Rectangle2D bounds = ((Shape)getValue(BOUNDS_KEY)).getBounds2D();
		bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy, bounds.getWidth(), bounds.getHeight());
		setValue(BOUNDS_KEY, bounds);
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Inner classes:
	////////////////////////////////////////////////////////////////////////////////////////////////
	public static abstract class ExternalSWFContentMember extends VisualWebBrowserMember
	{
		/**
		 * Shared by all instances of all subclasses. The player resource is copied to disk at most
		 * once per class load, by the first successful getFlashPlayerFile.
		 */
		private static final long serialVersionUID = 1L;
		private static File FLASH_PLAYER_TEMP_FILE = null;

		public static final String EXTERNAL_RESOURCE_INTERFACE = "http://media.example/external_content_interface/index.php?";

		protected static final String URL_KEY = "ExternalWebContent.URL";
		/**
		 * New members start out marked invalid. The marker is cleared only once a preview is
		 * obtained.
		 */
		public ExternalSWFContentMember()
		{
			setInvalidFeedback( true );
		}

		public abstract String getExternalType();

		public abstract String getExternalID();

		protected String getExternalUserType()
		{
			return null;
		}

		public String getExternalURL()
		{
			return (String)getValue(URL_KEY);
		}

		public String generateObjectEmbed(String width, String height, boolean allowFullscreen) throws Exception
		{
			return getEmbedFromExternal( width, height, allowFullscreen, isLooping() );
		}

		/**
		 * Asks the interface for the SWF address of this type and ID and returns the response body
		 * trimmed. The usertype parameter is added only when getExternalUserType is non-null.
		 */
		public String getSWFURL() throws MalformedURLException, IOException, URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getSWF" + "&id=" + getExternalID() + ( getExternalUserType()==null ? "" : "&usertype=" + getExternalUserType() ) );
			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}

		/**
		 * Resizes around the current center, or places the box at the origin when there are no
		 * bounds or either side is zero. For example, 650x488 around center (400,300) gives
		 * (75,56), because 650/2=325 and 488/2=244. The division is integer division, so an odd
		 * size such as 321 shifts by 160.
		 */
		protected void setSize(int width, int height)
		{
			Rectangle2D bounds = getBounds();
			if (bounds == null || bounds.getWidth() == 0 || bounds.getHeight() == 0)
			{
				setBounds( new Rectangle2D.Double(0, 0, width, height) );
			}
			else
			{
				setBounds(new Rectangle2D.Double(bounds.getCenterX() - width / 2, bounds.getCenterY()
						- height / 2, width, height));
			}
		}

		protected void paintRightOverlay(Graphics2D g)
		{
		}

		/**
		 * Builds a getPreview query that includes the application ID and, when a project URL is
		 * stored, that URL with only '/' and ':' percent-encoded, so a/b:c is sent as a%2Fb%3Ac.
		 * An empty response, a response that is not a URL, or any read failure is logged and
		 * yields null.
		 */
		protected URL getPreviewFromExternal(String id) throws MalformedURLException, IOException, URISyntaxException
		{

			String projectURL = (getExternalURL() == null || getExternalURL().isEmpty()) ? null : getExternalURL();
			if( projectURL != null )
			{
				projectURL = projectURL.replace("/", "%2F");
				projectURL = projectURL.replace(":", "%3A");
			}
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "appID=" +
					Application.getAbbreviatedApplicationID() + "&type=" + getExternalType() +
					"&method=getPreview" + "&id=" + id + ( getExternalUserType()==null ? "" : "&usertype=" + getExternalUserType() ) + (projectURL != null ? "&url="+projectURL : "") );
			try
			{
				StringBuffer ret = MiscIO.readFile(src);
				if( ret.length() == 0 )
					return null;
				URL url = null;
				try
				{
					url = new URL(ret.toString().trim());
					return url;
				}
				catch( Exception e)
				{
					ErrorManager.println(e);
					return null;
				}
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
				return null;
			}
		}
		
		/**
		 * Stores the page URL and ID, resizes to the subclass's default size, and either uses the
		 * given preview or starts fetching one.
		 */
		public abstract void setURL(String fullURL, String id, BufferedImage preview);

		/**
		 * Requests the media source for this type and ID. Unlike the embed and preview queries, it
		 * sends no application ID, user type or project URL.
		 */
		public String getFLVFromExternal() throws MalformedURLException, IOException, URISyntaxException
		{
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "type=" + getExternalType() + "&method=getFLV" + "&id=" + getExternalID() );
			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}
		
		/**
		 * Sends the requested width, height, fullscreen and loop flags together with the same
		 * appID, usertype and url parameters as the preview query. The trimmed response is used as
		 * the embed markup.
		 */
		protected String getEmbedFromExternal(String width, String height, boolean allowFullscreen, boolean looping) throws MalformedURLException, IOException, URISyntaxException
		{

			String projectURL = (getExternalURL() == null || getExternalURL().isEmpty()) ? null : getExternalURL();
			if( projectURL != null )
			{
				projectURL = projectURL.replace("/", "%2F");
				projectURL = projectURL.replace(":", "%3A");
			}
			URL src = new URL(EXTERNAL_RESOURCE_INTERFACE + "appID=" + 
					Application.getAbbreviatedApplicationID() + "&type=" + getExternalType() +
					"&method=getEmbed" + "&id=" + getExternalID() + "&width=" + width + "&height=" + height + "&allowFullscreen=" + allowFullscreen +"&loop=" + looping + ( getExternalUserType()==null ? "" : "&usertype=" + getExternalUserType() )  + ( projectURL == null ? "" : "&url="+projectURL ));
			StringBuffer ret = MiscIO.readFile(src);
			return ret.toString().trim();
		}

		/**
		 * Returns null when the interface gives no usable preview URL; otherwise the image is
		 * downloaded and decoded.
		 */
		public BufferedImage createPreview(final String requestedID) throws MalformedURLException, IOException, URISyntaxException
		{
			URL url = getPreviewFromExternal(requestedID);
			if( url == null )
				return null;
			return ImageUtilities.createBufferedImage(url);
		}
		
		/**
		 * A fetch starts only when neither an in-memory preview nor a cached preview file exists,
		 * so loading a saved member with a cached file makes no network request.
		 */
		protected void generatePreviewIfMissing(boolean blocking)
		{
			if( getValue(PREVIEW_KEY) == null && getValue(PREVIEW_FILE) == null )
			{
				generatePreview(blocking);
			}
		}

		protected void generatePreview(boolean blocking)
		{
			// The ID is captured now so the task can detect that the member was pointed at other
			// content while the download ran.
			final String requestedID = getExternalID(); 
			final Runnable runnable = new Runnable()
			{
				public void run()
				{
					// On success, on cancellation and on failure alike, the finally block stores
					// the result, which is null unless the fetch completed, and sets the invalid
					// marker to match.
					BufferedImage preview = null;
					try
					{
						checkCancellation();
						preview = createPreview(requestedID);
						checkCancellation();
					}
					catch( UserCancelledException e )
					{
						// Just bail.
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					finally
					{
						setPreview(preview);
						setInvalidFeedback( preview == null );
						Repaintable repaintable = getRepaintable();
						if( repaintable != null )
						{
							repaintable.repaint(this);
						}
					}
				}
				// Throws UserCancelledException when the captured ID is null or no longer equals
				// the current external ID. This check runs before and after the download.
				private void checkCancellation()
				{
					if( requestedID != null && requestedID.equals(getExternalID()) )
						return;
					throw new UserCancelledException();
				}
			};
			// blocking runs the task on the calling thread; otherwise it is handed to
			// MiscAWT.runOffEventDispatchThread.
			if( blocking )
			{
				runnable.run();
			}
			else
			{
				MiscAWT.runOffEventDispatchThread(false, runnable);
			}
		}

		protected File getFlashPlayerFile()
		{
			if( FLASH_PLAYER_TEMP_FILE == null )
			{
				try
				{
					FLASH_PLAYER_TEMP_FILE = FileManager.createTempFile(-1, null, "tmp", "swf", true );
					// The resource is looked up relative to YouTube, which lives in this same
					// package, so the path resolves to the same resources folder.
					InputStream in = YouTube.class.getResourceAsStream("resources/SimpleFLVPlayer.swf");
					FileOutputStream out = new FileOutputStream(FLASH_PLAYER_TEMP_FILE);
					long ctr = 0;
					byte [] buffer = new byte[1024];
					int t=1;
					// Copies in 1 KB chunks until read returns -1. On any failure the stack trace
					// is printed and the field is still returned, so it may be null or point to a
					// partially written file.
					while( t != -1 )
					{
						t = in.read(buffer);
						if( t > 0 )
						{
							out.write( buffer, 0, t);
							ctr += t;
						}
					}
					out.close();
					in.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return FLASH_PLAYER_TEMP_FILE;
		}

		/**
		 * Fills the bundled HTML template line by line, replacing {MOVIE} with the local player
		 * file path, {SRC} with the media source from the interface and {LOOP} with "true" or
		 * "false". Each line is rejoined with "\n".
		 */
		protected String createHTML() throws Exception
		{
			String src = getFLVFromExternal();
			StringBuffer html = new StringBuffer();
			InputStream is = VisualWebBrowserMember.class.getResourceAsStream("resources/SimpleFLVPlayer.html");
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			String m = getFlashPlayerFile().getAbsolutePath();
			String mr = "{MOVIE}";
			String srcr = "{SRC}";
			String loopr = "{LOOP}";
			while ( null != ( line = br.readLine() ) )
			{
				line = line.replace( mr, m );
				line = line.replace( srcr, src );
				line = line.replace( loopr, Boolean.toString( isLooping() ) );
				html.append( line );
				html.append( "\n" );
			}
			br.close();
			is.close();
			return html.toString();
		}
		
	}

	public static class Wixie extends ExternalSWFContentMember
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Keys for the Wixie ID, the user type and the root directory (the page URL cut after its
		 * last '/').
		 */
		public final static String WIXIE_TYPE = "Wixie";
		public final static String WIXIE_ID_KEY = "wixie_id";
		public final static String WIXIE_USER_TYPE_KEY = "wixie_user_type";
		public final static String WIXIE_ROOT_KEY = "wixie_root_dir";
		public final static BufferedImage WIXIE_OVERLAY = Tech4Learning.getImage("visual/resources/wixieicon.png");
		public static final String XML_TYPE = "wixie_web_object";

		/**
		 * Copy constructor used by cloneNode. If the copied values hold neither a preview nor a
		 * cached file, a preview fetch is started in the background.
		 */
		public Wixie(Wixie member)
		{
			assign(member);
			generatePreviewIfMissing(false);
		}

		public Wixie()
		{
			this("", null);
		}

		public Wixie(String fullURL, String srcID)
		{
			setURL(fullURL, srcID, null);
		}

		/**
		 * Draws the icon stretched to 50x50 at the bottom-left corner, only when the bounds exceed
		 * the image by more than 50 pixels on both axes; with a 32x32 image, the bounds must be
		 * wider and taller than 82.
		 */
		protected void paintLeftOverlay(Graphics2D g)
		{
			Rectangle2D bounds = getBounds();
			BufferedImage img = WIXIE_OVERLAY;
			if( bounds.getWidth() > 50 + img.getWidth() && bounds.getHeight() > 50 + img.getHeight() )
			{
				g.drawImage(
						img,
						(int)bounds.getMinX(),
						(int)bounds.getMaxY() - 50,
						(int)bounds.getMinX() + 50,
						(int)bounds.getMaxY(),
						0, 0, img.getWidth(), img.getHeight(), null);
			}
		}
		
		/**
		 * With no ID given, the ID is the last path segment, or the one before it when the last is
		 * "wixie.html". For "a/b/123/wixie.html" this gives ID "123" and root "a/b/123/". An empty
		 * URL gives an empty ID and an empty root, because lastIndexOf returns -1 and
		 * substring(0,0) is "".
		 */
		public void setURL(String fullURL, String srcID, BufferedImage preview)
		{
			setValue(URL_KEY, fullURL);
			if( srcID == null )
			{
				String [] u = fullURL.split("/");
				int i = u.length - 1;
				if( u[i].equalsIgnoreCase("wixie.html") )
				{
					--i;
				}
				srcID = u[i];
			}
			setWixieID(srcID);
			int l = fullURL.lastIndexOf("/");
			if( l < fullURL.length() )
				fullURL = fullURL.substring(0, l + 1);
			setValue(WIXIE_ROOT_KEY, fullURL);
			setSize(650, 488);
			if( preview == null )
			{
				generatePreviewIfMissing(false);
			}
			else
			{
				setPreview(preview);
				setInvalidFeedback(false);
			}
		}

		/**
		 * Restores a saved member from a streaming reader. Cancellation is checked before and
		 * after key loading, and a preview is fetched only if none was saved.
		 */
		public Wixie(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys( docReader, context );
			loadNoChildren(docReader, context, null);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		/**
		 * Same as the streaming constructor but restores from a parsed tag and its resource map;
		 * there are no children to skip.
		 */
		public Wixie(XMLTag tag, Map<String, URL> resources, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys(tag, resources);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		private void setWixieID(String object)
		{
			setValue(WIXIE_ID_KEY, object);
		}

		public DocumentNode cloneNode()
		{
			return new Wixie(this);
		}
		
		public String getXMLObjectType()
		{
			return XML_TYPE;
		}

		public String getExternalType()
		{
			return WIXIE_TYPE;
		}

		public String getExternalID()
		{
			return getWixieID();
		}

		protected String getExternalUserType()
		{
			return getWixieUserType();
		}

		/**
		 * Sizes the embed to the member's on-screen size, rounded to whole pixels. Inside a
		 * FullScreenWindow, 8 pixels are added to each side length, so a 640x480 screen area
		 * becomes 648x488.
		 */
		protected String createHTML() throws Exception
		{
			Rectangle2D bounds = getVisualCanvasPanel().transformToScreen(getBounds());
			boolean useFullScreenDimension = SwingUtilities.getWindowAncestor(getVisualCanvasPanel()) instanceof FullScreenWindow;
			int w = (int)Math.round(bounds.getWidth());
			int h = (int)Math.round(bounds.getHeight());
			if (useFullScreenDimension)
			{
				w += 8;
				h += 8;
			}
			return "<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title></title>" +
					"<style>" +
					"body { margin: 0px; overflow:hidden }" +
					"</style>" +
					"</head>" +
					"<body scroll=\"no\">" +
					generateObjectEmbed("" + w, "" + h, false) +
					"</body>" +
					"</html>";
		}

		private String getWixieUserType()
		{
			return (String)getValue(WIXIE_USER_TYPE_KEY);
		}

		private String getWixieID()
		{
			return (String)getValue(WIXIE_ID_KEY);
		}
	}

	/**
	 * An iframe member that only adds the Wixie corner icon, drawn with the same size rule as
	 * Wixie.
	 */
	public static class WixieIFrameMember extends VisualIFrameMember
	{
		protected void paintLeftOverlay(Graphics2D g)
		{
			Rectangle2D bounds = getBounds();
			BufferedImage img = Wixie.WIXIE_OVERLAY;
			if( bounds.getWidth() > 50 + img.getWidth() && bounds.getHeight() > 50 + img.getHeight() )
			{
				g.drawImage(
						img,
						(int)bounds.getMinX(),
						(int)bounds.getMaxY() - 50,
						(int)bounds.getMinX() + 50,
						(int)bounds.getMaxY(),
						0, 0, img.getWidth(), img.getHeight(), null);
			}
		}
	}

	public static class TeacherTube extends ExternalSWFContentMember
	{
		private static final long serialVersionUID = 1L;
		public final static String TEACHER_TUBE_TYPE = "TeacherTube";
		private final static String TEACHERTUBE_ID_KEY = "teachertube_id";
		public final static String XML_TYPE = "teachertube_web_object";
		public final static BufferedImage TEACHER_TUBE_OVERLAY = Tech4Learning.getImage("visual/resources/teachertubeicon.png");

		public TeacherTube(TeacherTube member)
		{
			assign(member);
			generatePreviewIfMissing(false);
		}

		public TeacherTube()
		{
			this("", null);
		}
		
		public TeacherTube(String fullURL, String id)
		{
			setURL(fullURL, id, null);
		}

		protected void paintLeftOverlay(Graphics2D g)
		{
			Rectangle2D bounds = getBounds();
			BufferedImage img = TEACHER_TUBE_OVERLAY;
			if( bounds.getWidth() > 50 + img.getWidth() && bounds.getHeight() > 50 + img.getHeight() )
			{
				g.drawImage(
						img,
						(int)bounds.getMinX(),
						(int)bounds.getMaxY() - 50,
						(int)bounds.getMinX() + 50,
						(int)bounds.getMaxY(),
						0, 0, img.getWidth(), img.getHeight(), null);
			}
		}

		/**
		 * A null ID is stored as "", which getMediaURL treats as having no media. The default size
		 * is 320x240.
		 */
		public void setURL(String fullURL, String id, BufferedImage preview)
		{
			setValue(URL_KEY, fullURL);
			if (id == null)
				id = "";
			setTeacherTubeID(id);
			setSize(320, 240);
			if (preview == null)
			{
				generatePreviewIfMissing(false);
			}
			else
			{
				setPreview(preview);
				setInvalidFeedback(false);
			}
		}

		public TeacherTube(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys( docReader, context );
			loadNoChildren(docReader, context, null);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		public TeacherTube(XMLTag tag, Map<String, URL> resources, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys(tag, resources);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		private void setTeacherTubeID(String object)
		{
			setValue(TEACHERTUBE_ID_KEY, object);
		}

		public String getExternalType()
		{
			return TEACHER_TUBE_TYPE;
		}

		public String getExternalID()
		{
			return (String)getValue(TEACHERTUBE_ID_KEY);
		}

		public DocumentNode cloneNode()
		{
			return new TeacherTube(this);
		}
		
		public String getXMLObjectType()
		{
			return XML_TYPE;
		}
		
		/**
		 * Returns null for an empty ID. Otherwise it fetches the feed addressed by the ID and
		 * returns the url attribute of its first media:content element.
		 */
		protected URL getMediaURL() throws IOException, URISyntaxException, ParserConfigurationException, SAXException
		{
			String id = getExternalID();
			if( id.length() == 0 )
				return null;
			// this is the pattern in which teacher tube's embed code provides the rss url
			// for getting the usable URL to get to the video          
			// http://teachertube.com/embedFLV.php?pg=video_1c8e0c0878604b987fc9
			URL rssURL = new URL("http://teachertube.com/embedFLV.php?pg=video_" + getExternalID() ); 
			return parseRSSURL(rssURL);
		}
	}
	
	public static class T4LConnect extends ExternalSWFContentMember
	{
		private static final long serialVersionUID = 1L;
		public static final String XML_TYPE = "t4lconnect_web_object";
		public static final String CONNECT_TYPE = "Connect";
		private final static String T4LCONNECT_ID_KEY = "t4lconnect_id";
		public final static BufferedImage T4LCONNECT_OVERLAY = Tech4Learning.getImage("visual/resources/t4lconnecticon.png");
		
		public T4LConnect(T4LConnect member)
		{
			assign(member);
			generatePreviewIfMissing(false);
		}

		public T4LConnect()
		{
			this("", null);
		}

		public T4LConnect(String fullURL, String id)
		{
			setURL(fullURL, id, null);
		}

		/**
		 * Same flow as TeacherTube.setURL: a null ID is stored as "" and the size is 320x240.
		 */
		public void setURL(String fullURL, String id, BufferedImage preview)
		{
			setValue(URL_KEY, fullURL);
			if( id == null )
				id = "";
			setT4LConnectID(id);
			setSize(320, 240);
			if( preview == null )
			{
				generatePreviewIfMissing(false);
			}
			else
			{
				setPreview(preview);
				setInvalidFeedback(false);
			}
		}

		public T4LConnect( StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable )
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys( docReader, context );
			loadNoChildren(docReader, context, null);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		public T4LConnect(XMLTag tag, Map<String, URL> resources, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys(tag, resources);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		protected void paintLeftOverlay(Graphics2D g)	
		{
			Rectangle2D bounds = getBounds();
			BufferedImage img = T4LCONNECT_OVERLAY;
			if( bounds.getWidth() > 50 + img.getWidth() && bounds.getHeight() > 50 + img.getHeight() )
			{
				g.drawImage(img, (int)bounds.getMinX(), (int)bounds.getMaxY() - 50, (int)bounds.getMinX() + 50, (int)bounds.getMaxY(), 0, 0, img.getWidth(), img.getHeight(), null);
			}
		}

		/**
		 * Returns null for an empty ID. Otherwise it fetches the player configuration for the ID
		 * and turns its video_url text into a URL.
		 */
		protected URL getMediaURL() throws MalformedURLException, IOException, URISyntaxException, ParserConfigurationException, SAXException
		{
			String id = getExternalID();
			if( id.length() == 0 )
				return null;
			URL configURL = new URL("http://connect.example/video/video/showPlayerConfig?id=" + id + "&ck=-");
			return new URL(parseVideoURL(configURL));
		}

		private void setT4LConnectID(String object)
		{
			setValue(T4LCONNECT_ID_KEY, object);
		}

		public String getExternalID()
		{
			return (String)getValue(T4LCONNECT_ID_KEY);
		}

		public String getExternalType()
		{
			return CONNECT_TYPE;
		}

		public DocumentNode cloneNode()
		{
			return new T4LConnect(this);
		}
		
		public String getXMLObjectType()
		{
			return XML_TYPE;
		}
	}

	/**
	 * Looks only at the direct children of the root for the first video_url element whose first
	 * child node is present, and returns that node's text. Deeper elements are never searched. It
	 * returns null when no such element exists.
	 */
	protected static String parseVideoURL( URL configURL) throws IOException, URISyntaxException, ParserConfigurationException, SAXException
	{
		String xmlString = MiscIO.readFile(configURL).toString().trim();
		Document dom = DomFactory.parse(xmlString);
		Element root = dom.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n instanceof Element)
			{
				Element e = (Element) n;
				if (e.getTagName().equals("video_url"))
				{
					NodeList videoChildren = e.getChildNodes();
					Node videoChild = videoChildren.getLength() > 0 ? videoChildren.item(0) : null;
					String videoText = videoChild == null ? null : videoChild.getTextContent();
					if (videoText != null)
					{
						return videoText;
					}
				}
			}
		}
		return null;
	}

	protected static URL parseRSSURL( URL rssURL) throws IOException, URISyntaxException, ParserConfigurationException, SAXException
	{
		String rssString = MiscIO.readFile(rssURL).toString().trim();
		Document dom = DomFactory.parse(rssString);
		Element root = dom.getDocumentElement();
		return findMediaContentURL( root );
	}
	/**
	 * Depth-first search in document order that returns the first match. Tags are compared by
	 * their literal name including the "media:" prefix, so a differently prefixed element would
	 * not match.
	 */
	private static URL findMediaContentURL( Element node ) throws MalformedURLException
	{
		if( node.getTagName().equals("media:content") )
		{
			String s = node.getAttribute("url");
			if( s != null )
			{
				return new URL(s);
			}
		}
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node n = nodes.item(i);
			if (n instanceof Element)
			{
				Element e = (Element) n;
				URL returnValue = findMediaContentURL( e );
				if( returnValue != null )
				{
					return returnValue;
				}
			}
		}
		return null;
	}

	public static class YouTube extends ExternalSWFContentMember
	{
		private static final long serialVersionUID = 1L;
		public static final String XML_TYPE = "youtube_web_object";
		public final static String YOU_TUBE_TYPE = "YouTube";
		public final static String YOUTUBE_ID_KEY = "youtube_id";
		public final static BufferedImage YOU_TUBE_OVERLAY = Tech4Learning.getImage("visual/resources/youtubeicon.png");

		public YouTube(YouTube member)
		{
			assign(member);
			generatePreviewIfMissing(false);
		}
		
		public YouTube()
		{
			this("", null);
		}

		public YouTube(String fullURL, String id)
		{
			setURL(fullURL, id, null);
		}

		public YouTube( StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable )
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys( docReader, context );
			loadNoChildren(docReader, context, null);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		public YouTube(XMLTag tag, Map<String, URL> resources, Cancellable cancellable)
		{
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			loadKeys(tag, resources);
			if( cancellable != null && cancellable.isCancelled() )
				throw new UserCancelledException();
			generatePreviewIfMissing(false);
		}

		protected void paintLeftOverlay(Graphics2D g)
		{
			Rectangle2D bounds = getBounds();
			BufferedImage img = YOU_TUBE_OVERLAY;
			if( bounds.getWidth() > 50 + img.getWidth() && bounds.getHeight() > 50 + img.getHeight() )
			{
				g.drawImage(
						img,
						(int)bounds.getMinX(),
						(int)bounds.getMaxY() - 50,
						(int)bounds.getMinX() + 50,
						(int)bounds.getMaxY(),
						0, 0, img.getWidth(), img.getHeight(), null);
			}
		}

		/**
		 * Unlike the other subclasses, this always calls generatePreview rather than
		 * generatePreviewIfMissing, so changing the URL refetches the preview even if one is
		 * already cached.
		 */
		public void setURL(String fullURL, String id, BufferedImage preview)
		{
			setValue(URL_KEY, fullURL);
			if( id == null )
				id = "";
			setYouTubeID(id);
			setSize(320, 240);
			if( preview == null )
			{
				generatePreview(false);
			}
			else
			{
				setPreview(preview);
				setInvalidFeedback(false);
			}
		}

		private void setYouTubeID(String object)
		{
			setValue(YOUTUBE_ID_KEY, object);
		}

		private String getYouTubeID()
		{
			return (String)getValue(YOUTUBE_ID_KEY);
		}

		public DocumentNode cloneNode()
		{
			return new YouTube(this);
		}
		
		public String getXMLObjectType()
		{
			return XML_TYPE;
		}
		
		public String getExternalType()
		{
			return YOU_TUBE_TYPE;
		}

		public String getExternalID()
		{
			return getYouTubeID();
		}
		/**
		 * The video source comes from the interface's getFLV method. If that lookup throws, the
		 * error is logged and an empty source is used, so a page is still returned. The page holds
		 * one full-size iframe on a borderless, non-scrolling body.
		 */
		protected String createHTML() throws Exception
		{
			String src = "";
			try
			{
				src = getFLVFromExternal();
			}
			catch (Throwable e)
			{
				ErrorManager.println(e);
			}
			StringBuffer sb = new StringBuffer();
		    sb.append("<html lang=\"en\">");
		    sb.append("<head>");
		    sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
		    sb.append("<title></title>");
		    sb.append("<style>");
		    sb.append("body { margin: 0px; overflow:hidden }");
		    sb.append("</style>");
		    sb.append("</head>");
		    sb.append("<body scroll=\"no\">");
		    sb.append("<iframe width=\"100%\" height=\"100%\" src=\"http://www.youtube.com/embed/" + src + "?feature=player_detailpage\" frameborder=\"0\" allowfullscreen></iframe>");
		    sb.append("</body>");
		    sb.append("</html>");
			return sb.toString();
		}
	}

	/**
	 * Loaded once when the class is initialized.
	 */
	protected static BufferedImage FLASH_OVERLAY = Tech4Learning.getImage("visual/resources/flash.png");

	/**
	 * Written ahead of the inherited data on serialization. readObject reads it and discards it,
	 * so the value is not checked on load.
	 */
	private final static float version = 1.0f;
	
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeFloat(version);
		super.writeObjectData(out);
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
	{
		in.readFloat();
		super.readObjectData(in);
	}

	/**
	 * Members of this kind never hold child nodes in the document tree.
	 */
	public boolean getAllowsChildren()
	{
		return false;
	}
	
	public abstract String getXMLObjectType();

	public abstract DocumentNode cloneNode();

	/**
	 * Stores the rectangle as given, unlike setSize, which centers the new size on the old bounds.
	 */
	public void setUntransformedBounds(Rectangle2D bounds)
	{
		setValue(BOUNDS_KEY, bounds);
	}

}
