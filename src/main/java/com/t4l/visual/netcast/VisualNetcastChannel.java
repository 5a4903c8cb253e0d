/*
 * Models a netcast channel as a visual member whose children are episodes, stacked vertically
 * inside the channel's rectangle. Properties such as bounds, fonts, fills, metadata and the owning
 * netcast's ID live in the inherited key/value store through getValue and setValue. Constructors
 * load keys and children from XML and then call updateChildrenBounds. insert and
 * resizeToScrollingPane re-measure each episode and resize the channel to fit. The channel image
 * is loaded lazily by getNetcastImage, and both outputXML variants register it as a PNG resource
 * before the superclass writes the rest.
 */
package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualMember;
import com.t4l.visual.renderer.OriginalVisualNetcastChannelRenderer;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;

/**
 * Every child is treated as a VisualNetcastEpisode. insert enforces this, and
 * updateChildrenBounds, getSelectedEpisode and getEpisode cast without checking.
 */
public class VisualNetcastChannel extends VisualMember implements Serializable
{
	public static final long serialVersionUID = -7593524644476965855L;
 
	public static final String BOUNDS_KEY = "bounds";
	public static String FILL_KEY = "fill";
	public static String BACKGROUND_FILL_KEY = "background.fill";
	public static String FILL_ACTIVE_KEY = "fill active";
	public static String FONT_FAMILY_KEY = "font family";
	public static String FONT_SIZE_KEY = "font size";

	private static final String PUBLISH_TYPE_KEY = "publish type";

	/**
	 * Default bounds for a new channel, 200 wide and 1 high. It is cloned on each use because
	 * Rectangle2D is mutable and this instance is shared.
	 */
	public static final Rectangle2D PREFERRED_EPISODE_SIZE = new Rectangle2D.Double(0, 0, 200, 1);
	/**
	 * Gap placed both above and below each episode by updateChildrenBounds, so each episode takes
	 * its height plus 8.
	 */
	public static final double PREFERRED_PADDING = 4;

	public static final String K12_SHARE = "K12_SHARE";
	public static final String WEB = "WEB";

	/**
	 * Not serialized; after deserialization getNetcastImage rebuilds it from the cache file or the
	 * image source.
	 */
	transient BufferedImage netcastImage;
	
	/**
	 * Reused by getFont while the stored family and size still match it.
	 */
	transient private Font cacheFont;
	
	/**
	 * Only the netcast's ID is stored, under "netcast"; getNetcast resolves it back through the
	 * canvas's document.
	 */
	public VisualNetcastChannel(VisualNetcast netcast)
	{
		if (netcast != null)
			setValue("netcast", new Long(netcast.getID()));
		
		setBounds((Rectangle2D) PREFERRED_EPISODE_SIZE.clone());
		
		updateChildrenBounds();
	}
	
	
	public VisualNetcastChannel(VisualNetcastChannel channel)
	{
		assign(channel);
	}

	/**
	 * Cancellation is checked before keys are read and again after children are loaded, so a
	 * cancelled load never reaches layout.
	 */
	public VisualNetcastChannel(StaxDocumentReader docReader, 
								DocumentNodeParseContext context,
								Cancellable cancellable)
	{
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();

		loadKeys(docReader, context);
		
		// updateChildrenBounds below casts each child to VisualNetcastEpisode, so each loaded
		// child must be one.
		loadChildren(context, false /*throwException*/, null, docReader, VisualMember.class);
		
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();
			
		
			for (int i = 0 ; i < getChildCount() ; i++)
			{
				if (getChildAt(i) instanceof VisualNetcastEpisode)
				{
					VisualNetcastEpisode m = (VisualNetcastEpisode) getChildAt(i);
					
				}
			}
		
		// this is going to happen no matter what
		updateChildrenBounds();
	}

	/**
	 * Only subtags whose name equals "child", ignoring case, become children. They are collected
	 * first and then added in a single addAll call.
	 */
	public VisualNetcastChannel(XMLTag tag, Map<String, URL> resources, Cancellable cancellable)
	{
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();

		loadKeys(tag, resources);
		
		Vector v = new Vector();
		for (int a = 0 ; a < tag.getTagCount() ; a++)
		{
			XMLTag t = tag.getTag(a);
			if (t.getName().toLowerCase().equals("child"))
			{
				VisualMember m = DocumentNodeFactory.createVisualMember(t, resources, /*document*/ null);
				v.add(m);
			}
		}
		
		addAll(-1, v);
		
		if (cancellable != null && cancellable.isCancelled())
			throw new UserCancelledException();

		
			for (int i = 0 ; i < getChildCount() ; i++)
			{
				if (getChildAt(i) instanceof VisualNetcastEpisode)
				{
					VisualNetcastEpisode m = (VisualNetcastEpisode) getChildAt(i);
					
				}
			}
		
		// this is going to happen no matter what
		updateChildrenBounds();
	}

	
	/**
	 * Member data is copied before the type check, so a non-channel VisualMember is partly
	 * assigned before the IllegalArgumentException is thrown. Children are then re-laid out to
	 * this channel's bounds.
	 */
	public void assign(Object obj)
	{
		assignMember( (VisualMember) obj, true);
		
		if (obj instanceof VisualNetcastChannel)
		{
			VisualNetcastChannel t = (VisualNetcastChannel) obj;
			updateChildrenBounds();
		}
		else throw new IllegalArgumentException("Was expecting a VisualNetcast, instead received a " + obj.getClass().getName());
	}
	

	/**
	 * The stored bounds may be any Shape. A non-rectangle is replaced by its bounding rectangle
	 * and written back, so later calls skip the conversion. A clone is returned so callers can
	 * edit it freely.
	 */
	public Rectangle2D getUntransformedBounds()
	{
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (!(s instanceof Rectangle2D))
		{
			s = MiscAWT.getBounds(s, null, null);
			setValue(BOUNDS_KEY, s);
		}
		
		Rectangle2D r = (Rectangle2D) s;
		return (Rectangle2D) r.clone();
	}
	
	public Shape getUntransformedOutline(boolean includeStroke)
	{
		return getBounds();
	}
	
	/**
	 * A reused path is reset and switched to even-odd winding. A new path keeps GeneralPath's
	 * default non-zero rule. includeStroke is not consulted.
	 */
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest)
	{
		if (dest == null)
			dest = new GeneralPath();
		else
		{
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		
		Shape s = (Shape) getValue(BOUNDS_KEY);
		
			dest.append(s, true);
		
		return dest;
	}
	
	/**
	 * Positions episodes top to bottom at the channel's x and width. Example: channel y=10,
	 * episodes 20 and 30 high; the first lands at y=14, then y becomes 14+4+20=38, plus 4 gives 42
	 * for the second. The channel's own height is not changed here.
	 */
	protected void updateChildrenBounds()
	{
		Rectangle2D r = getBounds();
		float w = (float) r.getWidth();
		float y = (float) r.getY();
		
		for (int a = 0 ; a < getChildCount() ; a++)
		{
			y += PREFERRED_PADDING;
			
			VisualNetcastEpisode e = (VisualNetcastEpisode) getChildAt(a);

			// The text box is cleared before the episode is asked for its bounds at width w.
			e.setTextBox(null);
			
			Rectangle2D r2 = e.getBounds(/*clone*/false, w);
			
			r2.setFrame(r.getX(), y, r2.getWidth(), r2.getHeight());
			
			e.setBounds(r2);
			
			y += PREFERRED_PADDING;
			y += (float) r2.getHeight();
		}
		
	}

	
	public String getDefaultRendererName()
	{
		return OriginalVisualNetcastChannelRenderer.class.getName();
	}
	
	/**
	 * frame is not used; painting is fully delegated to the renderer.
	 */
	public void paintMember(float frame, Graphics2D g)
	{
		getRenderer().paint(g, this, null);
	}

	
	public Rectangle2D getEpisodeBounds()
	{
		return (Rectangle2D) PREFERRED_EPISODE_SIZE.clone();
	}
	
	/**
	 * Returns the first selected episode in child order, or null when none is selected.
	 */
	public VisualNetcastEpisode getSelectedEpisode()
	{
		for (int a = 0 ; a < getChildCount() ; a++)
		{
			VisualNetcastEpisode n = (VisualNetcastEpisode) getChildAt(a);
			if (n.isSelected())
			{
				return n;
			}
		}
		return null;
	}

	/**
	 * After inserting, each episode is re-measured at the channel width. The channel height
	 * becomes the sum of episode heights plus 8 each, e.g. 20 and 30 give 66, matching the padding
	 * used by updateChildrenBounds. Only sizes are set here; y positions come from
	 * updateChildrenBounds.
	 */
	public void insert(DocumentNode node, int position)
	{
		if (!(node instanceof VisualNetcastEpisode))
			throw new IllegalArgumentException("Childrend nodes must be a VisualNetcastEpisode: " + node.getClass());
			
		super.insert(node, position);
		
		if (node instanceof VisualNetcastEpisode)
		{
			VisualNetcastEpisode e = (VisualNetcastEpisode) node;
			e.setBounds(e.getBounds(/*clone*/false, getWidth() ));
		}
		
		double prefHeight = 0;
		
		double prefWidth = getWidth();
		
		for(int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof VisualNetcastEpisode)
			{
				VisualNetcastEpisode e =(VisualNetcastEpisode)getChildAt(i);
				e.setBounds(e.getBounds(/*clone*/false, prefWidth));
				prefHeight += e.getHeight() + 8;
			}
		}
		
		// With no episodes the channel keeps its current height.
		if (prefHeight > 0)
		{
			Rectangle2D b;
		
			b = getBounds();
			b.setRect(b.getX(), b.getY(), b.getWidth(), prefHeight);
			setBounds(b);
		}
		
	}

	/**
	 * Moves only the channel's stored bounds; child episodes are not translated here.
	 */
	public void translateMember(double dx, double dy)
	{
		Rectangle2D bounds = getUntransformedBounds();
			
		bounds.setFrame(bounds.getX() + dx, bounds.getY() + dy,
						bounds.getWidth(), bounds.getHeight());
		
		setUntransformedBounds(bounds);
	}
	
	public void setUntransformedBounds(Rectangle2D newBounds)
	{
		setValue(BOUNDS_KEY, newBounds);
	}
	
	/**
	 * Copies through the copy constructor, which runs assign.
	 */
	public DocumentNode cloneNode()
	{
		return new VisualNetcastChannel(this);
	}

	public String getXMLObjectType()
	{
		return "netcast_channel";
	}
	
	public String getNetcastLink() 					{ return (String) getValue(VisualNetcast.LINK)				; }
	public void setNetcastLink(String s) 			{ setValue(VisualNetcast.LINK, s) 							; }
	public String getDescription() 					{ return (String) getValue(VisualNetcast.DESCRIPTION)		; }
	public void setDescription(String s) 			{ setValue(VisualNetcast.DESCRIPTION, s) 					; }
	public String getCopyright() 					{ return (String) getValue(VisualNetcast.COPYRIGHT)			; }
	public void setCopyright(String s) 				{ setValue(VisualNetcast.COPYRIGHT, s) 						; }
	/**
	 * When no date is stored, the result of RFCDateFormat.formatDate(null) is stored, so later
	 * reads return that same string.
	 */
	public String getPubDate() 						{ 
		if (getValue(VisualNetcast.PUBDATE) == null) 
			setPubDate(RFCDateFormat.formatDate(null)); 
		return (String) getValue(VisualNetcast.PUBDATE)								; 
	}
	public void setPubDate(String s)            	{ setValue(VisualNetcast.PUBDATE, s) 						; }
	public String getEmail() 						{ return (String) getValue(VisualNetcast.EMAIL)				; }
	public void setEmail(String s) 					{ setValue(VisualNetcast.EMAIL, s) 							; }
	public String getAuthor() 						{ return (String) getValue(VisualNetcast.AUTHOR)			; }
	public void setAuthor(String s) 				{ setValue(VisualNetcast.AUTHOR, s) 						; }


	/**
	 * The image property is written before the superclass output. addUniqueResource is given
	 * "netcastimage.png" as the suggested name and returns the name actually used, which becomes
	 * the element text.
	 */
	public void outputXML(XMLStreamWriter writer, ResourceManager rm)
			throws XMLStreamException {
		String resourceName = null;
		netcastImage = getNetcastImage();
		if (netcastImage != null)
		{
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter()
			{
				public boolean isCachingActive() {return true;}
				
				public String getName()
				{
					return VisualNetcastChannel.this.getName();
				}

				// Re-reads the image at encode time. If the channel was cached before encoding,
				// cache() is called again afterwards so it ends cached.
				public void encodeResource(OutputStream out) throws IOException
				{
					boolean wasCached = VisualNetcastChannel.this.isCached();
					
					BufferedImage bi = VisualNetcastChannel.this.getNetcastImage();
					ImageUtilities.writePNG(bi, out);
					
					if (wasCached)
						VisualNetcastChannel.this.cache();

				}

				public boolean isComparable()
				{
					return true;
				}
			});
			
			writer.writeStartElement("property");
			writer.writeAttribute("key", VisualNetcast.IMAGE);
			writer.writeAttribute("type", "resource");
			writer.writeCharacters(resourceName);
			writer.writeEndElement();
		}			
		super.outputXML(writer, rm);
	}

	/**
	 * Same resource registration as the stream-writer variant, emitted instead as a key line and a
	 * resource line at the given offset.
	 */
	public void outputXML(final PrintStream out, final String offset, ResourceManager rm)
	{
		String resourceName = null;
		netcastImage = getNetcastImage();
		if (netcastImage != null)
		{
			resourceName = rm.addUniqueResource("netcastimage.png", new EncodedResourceWriter()
			{
				public boolean isCachingActive() {return true;}
				
				public String getName()
				{
					return VisualNetcastChannel.this.getName();
				}

				public void encodeResource(OutputStream out) throws IOException
				{
					boolean wasCached = VisualNetcastChannel.this.isCached();
					
					BufferedImage bi = VisualNetcastChannel.this.getNetcastImage();
					ImageUtilities.writePNG(bi, out);
					
					if (wasCached)
						VisualNetcastChannel.this.cache();

				}

				public boolean isComparable()
				{
					return true;
				}
			});
			
			out.println(offset + "<key>" + VisualNetcast.IMAGE + "</key>" + "\n" +
						offset + "<resource>" + resourceName + "</resource>");
		}			
		super.outputXML(out, offset, rm);
	}
	
	/**
	 * Lookup order: the field, then the cache file, then the IMAGE value as a String path, URL or
	 * File. Loading from the source also stores a cache file, so a later reload uses the cache.
	 * Any exception is printed and swallowed, and the field (possibly null) is returned.
	 */
	public BufferedImage getNetcastImage()
	{
		if (netcastImage == null)
		try
		{
			if (getValue(VisualNetcast.IMAGE + ".cache") != null)
			{
				netcastImage = MiscAWT.uncache(netcastImage, (File) getValue(VisualNetcast.IMAGE + ".cache"));
			}
			else if (getValue(VisualNetcast.IMAGE) != null)
			{
				Object obj = getValue(VisualNetcast.IMAGE);
				if (obj instanceof String)
					netcastImage = ImageUtilities.createBufferedImage(new File((String) obj));
				else if (obj instanceof URL)
					netcastImage = ImageUtilities.createBufferedImage((URL) obj);
				else if (obj instanceof File)
					netcastImage = ImageUtilities.createBufferedImage((File) obj);
				
				setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(/*size*/ -1, netcastImage));			
			}
		}
		catch (Exception e){e.printStackTrace();}
  		return netcastImage;
  	}
	  
	/**
	 * image must be non-null. Either side over 300 triggers scaling to fit 300 by 300, e.g. a 600
	 * by 400 image is scaled before caching.
	 */
	public void setNetcastImage(BufferedImage image)
	{
		if (image.getWidth() > 300 || image.getHeight() > 300)
			image = ImageUtilities.createScaledImage(image, 300, 300, true, false);
		
		try
		{
			setTransientValue(VisualNetcast.IMAGE + ".cache", MiscAWT.cache(/*size*/ -1, image));
			netcastImage = image;
			
			// we can't save a bufferedImage, this makes the next save convert the image to a resource 
			setValue(VisualNetcast.IMAGE, null);
		}
		catch (Exception e){e.printStackTrace();}
  		
	}

	
	/**
	 * Custom serialization delegates to the superclass data methods; the transient image and font
	 * are not written.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		super.writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		super.readObjectData(in);
	}

	/**
	 * The channel takes the viewport's x, y and width, with height summed as in insert. With no
	 * episodes the bounds stay unchanged, but children are still laid out.
	 */
	public void resizeToScrollingPane(Rectangle2D viewportBounds)
	{
		double x = viewportBounds.getX();
		double y = viewportBounds.getY();
		double width = viewportBounds.getWidth();
		double height = viewportBounds.getHeight();
		
		double prefHeight = 0;
		
		for(int i = 0; i < getChildCount(); i++)
		{
			if (getChildAt(i) instanceof VisualNetcastEpisode)
			{
				VisualNetcastEpisode e =(VisualNetcastEpisode)getChildAt(i);
				e.setBounds(e.getBounds( /*clone*/false, width ));
				prefHeight += e.getHeight() + 8;
			}
		}
	
		if (prefHeight > 0)
		{
			Rectangle2D b = getBounds();
			b.setRect(x, y, width, prefHeight);
			setBounds(b);
		}
		

		updateChildrenBounds();
	}
	
	public Paint getFill()
	{
		return (Paint) getValue(FILL_KEY);
	}
	
	public void setFill(Paint paint)
	{
		setValue(FILL_KEY, paint);
	}

	/**
	 * Defaults to "Arial" at size 14, always plain. A cached font is reused only when both family
	 * and size match.
	 */
	public Font getFont()
	{
		String f = (String) getValue(FONT_FAMILY_KEY);

		if (f == null)
			f = "Arial";

		float size = getFontSize();
		if (cacheFont != null && cacheFont.getFamily().equals(f) && cacheFont.getSize2D() == size)
			return cacheFont;
		
		
		Font font = new Font(f, Font.PLAIN, 14);
		
		cacheFont = font.deriveFont(size);
		
		return cacheFont;
	}

	/**
	 * Only the family is kept; the font's size and style are ignored.
	 */
	public void setFont(Font font)
	{
		setValue(FONT_FAMILY_KEY, font.getFamily());
	}
	
	public void setFontName(String name)
	{
		setValue(FONT_FAMILY_KEY, name);
	}
	
	public String getFontName()
	{
		return (String) getValue(FONT_FAMILY_KEY);
	}

	
	public void setFontSize(float size)
	{
		setValue(FONT_SIZE_KEY, new Float(size));
	}
	
	/**
	 * Default size is 14 when nothing is stored.
	 */
	public float getFontSize()
	{
		Number f = (Number) getValue(FONT_SIZE_KEY); 
		if (f == null)
			return 14;
		return f.floatValue();
	}
	
	public boolean isFontUnderline(boolean includeHyperlink)
	{
		return false;
	}
	
	public void setFontBold(boolean b)
	{
	}
	
	public void setFontItalic(boolean b)
	{
	}

	public void setFontUnderline(boolean b)
	{
	}

	public void setNetcast(VisualNetcast netcast)
	{
		setValue("netcast", new Long(netcast.getID()));
	}

	public int getEpisodeCount()
	{
		return getChildCount();
	}
	
	public VisualNetcastEpisode getEpisode(int index)
	{
		return (VisualNetcastEpisode)getChildAt(index);
	}
	
	/**
	 * Needs an attached canvas and document to resolve the stored ID. It returns null when no Long
	 * is stored.
	 */
	public VisualNetcast getNetcast()
	{
		Object o = getValue("netcast");
		if (o instanceof Long)
			return (VisualNetcast) getCanvas().getDocument().getObjectByID( (Long) o);
		return null;
	}
	
	/**
	 * Reading stores white as the default, so the value exists afterwards.
	 */
	public Color getBackgroundFill()
	{		
		if (getValue(BACKGROUND_FILL_KEY) == null)
			setBackgroundFill(Color.white);
		return (Color) getValue(BACKGROUND_FILL_KEY);
	}
	
	public boolean isBackgroundFillActive()
	{
		Boolean b = (Boolean) getValue(FILL_ACTIVE_KEY);
		if (b == null)
			return false;
			
		return b.booleanValue();
	}
	
	public void setBackgroundFill(Color paint)
	{
		setValue(BACKGROUND_FILL_KEY, paint);
	}
	
	public void setBackgroundFillActive(boolean active)
	{
		// Skips the write when the value is unchanged, including when it is absent and false is
		// requested.
		if( active == isBackgroundFillActive() ) return;
		
		setValue(FILL_ACTIVE_KEY, new Boolean(active) );
	}
	
	/**
	 * The comparison is against getPublishType, which may be a derived default. Setting the value
	 * it already derives stores nothing, and a later change in link or preference can change the
	 * result.
	 */
	public void setPublishType(String value)
	{
		if( getPublishType().equals( value ) ) return;
		
		setValue(PUBLISH_TYPE_KEY, value);
	}
	
	/**
	 * The default is not stored. It is K12_SHARE when the link is null or empty and the preference
	 * is enabled, otherwise WEB.
	 */
	public String getPublishType()
	{
		String value = (String)getValue( PUBLISH_TYPE_KEY );

		if( value == null )
			value = StringUtils.isEmpty( getNetcastLink() ) && K12SharePreference.isEnabled() ? K12_SHARE : WEB;

		return value;
	}
}
