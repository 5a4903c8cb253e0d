/*
 * Represents one netcast episode as a drawable member: a media file reference, its size, its MIME
 * type and text metadata all live in the member's key/value store. On screen it shows the name in
 * bold, then the description, in a StyledTextBox styled with the parent channel's font family,
 * font size and fill colour. The dirty flag links the two halves: setters that change displayed
 * text set it, and setTextBox rebuilds the text and recalculates the stored height only when it is
 * set or the channel style has changed. When writing XML, the file is registered as a resource and
 * briefly removed from the values so the superclass does not write it again.
 */
package com.t4l.visual.netcast;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscFile;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.RFCDateFormat;
import com.t4l.visual.VisualMember;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class VisualNetcastEpisode extends VisualMember implements Serializable {
	public static final long serialVersionUID = -2913267541060785775L;

	public static final String BOUNDS_KEY = "bounds";

	public static final String FILE_KEY = "file";
	public static final String FILE_SIZE = "file.size";
	public static final String FILE_TYPE = "file.type";
	public static final String ORIGINAL_FILE_NAME = "original.file.name";

	public static final String XML_TYPE = "netcast_episode";

	/**
	 * Transient, so it is rebuilt lazily through getDefaultTextBox and restyled from the channel
	 * by setTextBox.
	 */
	transient StyledTextBox textBox;
	/**
	 * True means the box's text and attributes must be rebuilt from name and description. It
	 * starts true so the first setTextBox call fills the box.
	 */
	transient boolean dirty = true;
	/**
	 * Built on first use with an identity transform, anti-aliasing and fractional metrics, and
	 * reused for every text-height measurement.
	 */
	transient FontRenderContext frc;

	/**
	 * Left inset of the text inside the episode's bounds, applied by getTextBounds.
	 */
	private final double padding_left = 8;

	private FontRenderContext getFRC() {
		if (frc == null) {
			frc = new FontRenderContext(new AffineTransform(), true, true);
		}
		return frc;
	}

	public StyledTextBox getTextBox() {
		if (textBox == null) {
			textBox = getDefaultTextBox();
		}
		return textBox;
	}

	/**
	 * Fallback style of black 14-point Arial with every style flag off. setTextBox replaces it
	 * with the channel's style.
	 */
	private static StyledTextBox getDefaultTextBox() {
		StyledTextBox textBox = new StyledTextBox();
		textBox.setAttributes(0, 0, (Paint) null, Color.BLACK, "Arial", 14, false, false, false, false, false, false,
				null, null, null);
		textBox.setVerticalAlignment(0);
		textBox.setHorizontalAlignment(0);
		return textBox;
	}

	public VisualNetcastEpisode() {
		assign(null);
	}

	/**
	 * The size is stored as a decimal string: a 1048576-byte file stores "1048576". The name,
	 * original name and description all start as the file name, and the MIME type comes from the
	 * suffix.
	 */
	public VisualNetcastEpisode(File file) {
		setValue(FILE_KEY, file);
		setValue(FILE_SIZE, file.length() + "");
		setName(file.getName());
		setOriginalFileName(file.getName());
		setDescription(file.getName());
		setType(file);
		assign(null);
	}

	public VisualNetcastEpisode(VisualNetcastEpisode episode) {
		assign(episode);
	}

	/**
	 * Cancellation is checked both before and after parsing. If no file was stored but the
	 * "episode" property is a file: URL, the file is recovered from that URL. A URL with any other
	 * scheme leaves the file unset.
	 */
	public VisualNetcastEpisode(StaxDocumentReader docReader, DocumentNodeParseContext context, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
		assign(null);
		loadKeys(docReader, context);
		loadNoChildren(docReader, context, null);

		if (getValue(FILE_KEY) == null) {
			URL url = (URL) getValue("episode");
			if (url != null && url.toString().startsWith("file:")) {
				setValue(FILE_KEY, MiscFile.getFile(url));
			}
		}

		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	/**
	 * Same loading rules as the stream-reader constructor, but the keys are read from an already
	 * parsed tag, with resource names resolved through the map.
	 */
	public VisualNetcastEpisode(XMLTag tag, Map<String, URL> resources, Cancellable cancellable) {
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
		assign(null);
		loadKeys(tag, resources);

		if (getValue(FILE_KEY) == null) {
			URL url = (URL) getValue("episode");
			if (url != null && url.toString().startsWith("file:")) {
				setValue(FILE_KEY, MiscFile.getFile(url));
			}
		}
		if (cancellable != null && cancellable.isCancelled()) {
			throw new UserCancelledException();
		}
	}

	/**
	 * Falls back to the current file's name, so a file must be present when no original name was
	 * stored.
	 */
	public String getOriginalFileName() {
		String name = (String) getValue(ORIGINAL_FILE_NAME);
		if (name == null) {
			name = getFile().getName();
		}
		return name;
	}

	public void setOriginalFileName(String name) {
		setValue(ORIGINAL_FILE_NAME, name);
	}

	/**
	 * The file is written as a resource property when embedding is on (the preference defaults to
	 * true) or when the episode was embedded in an earlier save. The "episode_embedded" mark keeps
	 * later saves embedding even after the preference is turned off. "file" and "episode" are
	 * cleared so super.outputXML does not write them a second time; afterwards only "file" is
	 * restored.
	 */
	@Override
	public void outputXML(XMLStreamWriter writer, ResourceManager rm) throws XMLStreamException {
		boolean embed = PreferenceManager.roaming.getBoolean("embed.media", true);
		File f = getFile();

		// embed the episode file if media embedding is on or if it was embedded before
		if (f != null && (embed || getValue("episode_embedded") != null)) {
			String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			writer.writeStartElement("property");
			writer.writeAttribute("key", "episode");
			writer.writeAttribute("type", "resource");
			writer.writeAttribute("attr_type", "url");
			writer.writeCharacters(resourceName);
			writer.writeEndElement();
			setValue("file", null);
			setValue("episode", null);
			setValue("episode_embedded", true);
		}

		super.outputXML(writer, rm);
		setValue("file", f);
	}

	@Override
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		boolean embed = PreferenceManager.roaming == null ? true : PreferenceManager.roaming.getBoolean("embed.media",
				true);
		File f = getFile();

		// embed the episode file if media embedding is on or if it was embedded before
		if (f != null && (embed || getValue("episode_embedded") != null)) {
			String resourceName = rm.addUniqueResource(f.getName(), new FileResourceWriter(f));
			out.println(offset + "<key>episode</key>\n" + offset + "<resource type=\"url\">" + resourceName
					+ "</resource>");
			setValue("file", null);
			setValue("episode", null);
			setValue("episode_embedded", true);
		}

		super.outputXML(out, offset, rm);
		setValue("file", f);
	}

	/**
	 * Only a File value counts; any other object stored under the key gives null.
	 */
	public File getFile() {
		Object f = getValue(FILE_KEY);
		if (f instanceof File) {
			return (File) f;
		}
		return null;
	}

	public String getFileSize() {
		return (String) getValue(FILE_SIZE);
	}

	public String getFileType() {
		return (String) getValue(FILE_TYPE);
	}

	public VisualNetcastChannel getChannel() {
		return (VisualNetcastChannel) getParent();
	}

	public VisualNetcast getNetcast() {
		return ((VisualNetcastChannel) getParent()).getNetcast();
	}

	@Override
	public void assign(Object obj) {
		if (textBox == null) {
			textBox = getDefaultTextBox();
		}

		if (obj != null) {
			assignMember((VisualMember) obj, true);
			if (!(obj instanceof VisualNetcastEpisode)) {
				throw new IllegalArgumentException("Was expecting a VisualNetcastEpisode, instead received a "
						+ obj.getClass().getName());
			}
			VisualNetcastEpisode t = (VisualNetcastEpisode) obj;
		}
	}

	@Override
	public Rectangle2D getUntransformedBounds() {
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null) {
			s = (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		}
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setBounds((Rectangle2D) s);
		}

		Rectangle2D r = (Rectangle2D) s;
		return (Rectangle2D) r.clone();
	}

	/**
	 * Width is forced to the argument, and height to the text height when wrapped at that width
	 * minus the padding. For example, width 300 wraps the text at 292. The result is stored as the
	 * new bounds.
	 */
	public Rectangle2D getBounds(boolean transform, double width) {
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null) {
			s = (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		}
		if (!(s instanceof Rectangle2D)) {
			s = MiscAWT.getBounds(s, null, null);
			setBounds((Rectangle2D) s);
		}

		Rectangle2D r = (Rectangle2D) s;
		if (transform) {
			r = getTransform().createTransformedShape(r).getBounds2D();
		}
		Rectangle2D b = (Rectangle2D) r.clone();

		if (textBox == null) {
			textBox = getDefaultTextBox();
		}

		double h = textBox.getHeight(getFRC(), (float) getTextBounds(b).getWidth());

		b.setRect(b.getX(), b.getY(), width, h);
		setBounds(b);

		return b;

	}

	@Override
	public Shape getUntransformedOutline(boolean includeStroke) {
		return getBounds();

	}

	@Override
	public GeneralPath getUntransformedOutline(boolean includeStroke, GeneralPath dest) {
		if (dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
			dest.setWindingRule(GeneralPath.WIND_EVEN_ODD);
		}
		Shape s = (Shape) getValue(BOUNDS_KEY);
		if (s == null) {
			s = (Rectangle2D) VisualNetcastChannel.PREFERRED_EPISODE_SIZE.clone();
		}
		dest.append(s, true);

		return dest;

	}

	@Override
	public void paintMember(float frame, Graphics2D g) {
		VisualNetcastChannel channel = getChannel();
		if (channel == null) {
			throw new IllegalArgumentException("Cannot paint an episode outside it's channel");
		}

		if (textBox == null) {
			setTextBox(null);
		}

		Rectangle2D bounds = getBounds();

		Rectangle2D textBounds = getTextBounds(bounds);

		textBox.setBounds(textBounds);

		// refresh the text box so it follows the channel's font and colour
		setTextBox(null);

		try {
			textBox.draw(g, false, false);
		} catch (RuntimeException e) {
			throw e;
		}

	}

	/**
	 * Example: bounds (10, 20, 200, 50) give text bounds (18, 20, 192, 50).
	 */
	public Rectangle2D getTextBounds(Rectangle2D bounds) {
		return new Rectangle2D.Double(bounds.getX() + padding_left, bounds.getY(), bounds.getWidth()
				- padding_left, bounds.getHeight());
	}

	// set up the text box
	public void setTextBox(Object link) {
		VisualNetcastChannel channel = getChannel();
		if (channel == null) {
			throw new IllegalArgumentException("Cannot have an episode outside it's channel");
		}

		String channelFont = channel.getFont().getFamily();
		Color channelFill = (Color) channel.getFill();
		if (channelFill == null) {
			channelFill = Color.BLACK;
		}
		float channelFontSize = channel.getFontSize();

		if (textBox == null) {
			textBox = getDefaultTextBox();
			dirty = true;
		}

		Hyperlink newLink = new Hyperlink(link);
		newLink.setColor(channelFill);
		newLink.setUnderline(false);

		if (!dirty) {// see if it's changed
			String tfont = (String) textBox.getAttributes(0).getAttribute(BasicElement.FontFamily);
			float tfontsize = -1;
			if (textBox.getAttributes(0).getAttribute(BasicElement.FontSize) != null) {
				tfontsize = (Float) textBox.getAttributes(0).getAttribute(BasicElement.FontSize);
			}
			Color tcolor = (Color) textBox.getAttributes(0).getAttribute(BasicElement.Foreground);
			Hyperlink tlink = (Hyperlink) textBox.getAttributes(0).getAttribute(BasicElement.Hyperlink);
			Object tlinkcolor = BasicElement.getLinkForeground(textBox.getAttributes(0));

			if (!channelFont.equals(tfont)) {
				dirty = true;
			} else if (channelFontSize != tfontsize) {
				dirty = true;
			} else if (!channelFill.equals(tcolor)) {
				dirty = true;
			} else if (link != null && !link.equals(tlink)) {
				dirty = true;
			} else if (link != null && !channelFill.equals(tlinkcolor)) {
				dirty = true;
			}
		}

		if (dirty) {
			// first paragraph is bolded
			String name = getName();
			String desc = getDescription();
			String t = "";
			if (name != null) {
				t += name;
				if (desc != null) {
					t += "\n";
				}
			}
			if (desc != null) {
				t += desc;
			}
			textBox.setText(t);

			textBox.setAttributes(0, t.length(), (Paint) null, channelFill, channelFont, channelFontSize, false, false,
					false, false, false, false, null, newLink, null);
			if (name != null) {
				textBox.setAttributes(0, name.length(), (Paint) null, channelFill, channelFont, channelFontSize, true,
						false, false, false, false, false, null, newLink, null);
			}
			// Cleared before getBounds so the rebuild happens once. The width is kept and the
			// height is refitted to the new text.
			dirty = false;
			Rectangle2D b = getBounds();
			double w = b.getWidth();
			double h = textBox.getHeight(getFRC(), (float) getTextBounds(b).getWidth());
			b.setRect(b.getX(), b.getY(), w, h);
			setBounds(b);
		}

	}

	private BufferedImage getNetcastImage() {
		return null;
	}

	@Override
	public void translateMember(double dx, double dy) {
		// Shifts the stored bounds by dx, dy; the text box follows on the next paint.
		Rectangle2D r = getBounds();
		r = (Rectangle2D) MiscAWT.translate(r, dx, dy);
		setBounds(r);
	}

	@Override
	public void setUntransformedBounds(Rectangle2D newBounds) {
		// A clone is stored, so later changes by the caller to newBounds do not move the episode.
		setValue(BOUNDS_KEY, newBounds.clone());
	}

	@Override
	public DocumentNode cloneNode() {
		return new VisualNetcastEpisode(this);
	}

	@Override
	public String getXMLObjectType() {
		return XML_TYPE;
	}

	public void flipHorizontal(Rectangle2D r) {

	}

	public void flipVertical(Rectangle2D r) {

	}

	// netcast specific stuff

	public String getNetcastLink() {
		return (String) getValue(VisualNetcast.LINK);
	}

	public void setNetcastLink(String s) {
		setValue(VisualNetcast.LINK, s);
		dirty = true;
	}

	// fall back to a link to the episode file
	@Override
	public Hyperlink getLink(Point2D p) {
		Hyperlink superLink = super.getLink(p);
		if (superLink != null) {
			return superLink;
		}
		return new Hyperlink(getFile());
	}

	public String getDescription() {
		return (String) getValue(VisualNetcast.DESCRIPTION);
	}

	public void setDescription(String s) {
		setValue(VisualNetcast.DESCRIPTION, s);
		dirty = true;
	}

	public String getCopyright() {
		return (String) getValue(VisualNetcast.COPYRIGHT);
	}

	public void setCopyright(String s) {
		setValue(VisualNetcast.COPYRIGHT, s);
		dirty = true;
	}

	/**
	 * When no date is stored, RFCDateFormat.formatDate(null) is stored first, so later calls
	 * return that same stored string.
	 */
	public String getPubDate() {
		if (getValue(VisualNetcast.PUBDATE) == null) {
			setPubDate(RFCDateFormat.formatDate(null));
		}
		return (String) getValue(VisualNetcast.PUBDATE);
	}

	public void setPubDate(String s) {
		setValue(VisualNetcast.PUBDATE, s);
		dirty = true;
	}

	public String getEmail() {
		return (String) getValue(VisualNetcast.EMAIL);
	}

	public void setEmail(String s) {
		setValue(VisualNetcast.EMAIL, s);
	}

	public String getAuthor() {
		return (String) getValue(VisualNetcast.AUTHOR);
	}

	public void setAuthor(String s) {
		setValue(VisualNetcast.AUTHOR, s);
		dirty = true;
	}

	@Override
	public boolean setName(String s) {
		dirty = true;
		return super.setName(s);
	}

	// custom serialization methods that delegate to the member's object data;
	// the text box is rebuilt after reading
	private void writeObject(ObjectOutputStream out) throws IOException {
		super.writeObjectData(out);
	}

	/**
	 * Java deserialization leaves the transient flag false, so it is set here to force the text
	 * box to be rebuilt on first use.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		super.readObjectData(in);
		dirty = true;
	}

	/**
	 * The suffix is matched ignoring case: "Show.MP3" gives "audio/mpeg". Any unlisted suffix
	 * stores "unknown" and prints the file name to standard error.
	 */
	private void setType(File file) {
		String e = MiscIO.getSuffix(file);
		if (e.equalsIgnoreCase("mp3")) {
			setValue(FILE_TYPE, "audio/mpeg");
		} else if (e.equalsIgnoreCase("m4a")) {
			setValue(FILE_TYPE, "audio/x-m4a");
		} else if (e.equalsIgnoreCase("mp4")) {
			setValue(FILE_TYPE, "video/mp4");
		} else if (e.equalsIgnoreCase("m4v")) {
			setValue(FILE_TYPE, "video/x-m4v");
		} else if (e.equalsIgnoreCase("mov")) {
			setValue(FILE_TYPE, "video/quicktime");
		} else if (e.equalsIgnoreCase("pdf")) {
			setValue(FILE_TYPE, "application/pdf");
		} else {
			System.err.println("Unknown Netcast Episode Type: " + file.getName());
			setValue(FILE_TYPE, "unknown");
		}
	}

	@Override
	public boolean isLockable() {
		return false;
	}
}
