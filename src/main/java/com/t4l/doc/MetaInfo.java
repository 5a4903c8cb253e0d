/*
 * Holds a document's metadata as a key-value map plus a set of canvas previews, built either from
 * a live DocumentNode or from saved data. The public constructor records the creator name,
 * version, build number, save path and internal version, and defers previews to a lazy tree walk.
 * The static factories instead start from the empty protected constructor and parse a plain
 * meta.xml file, a zip-entry stream or file (meta.xml plus an optional preview.png), or an HTML
 * archive. getPreviews picks its iterator by which path built the object: a non-null node means
 * live previews, otherwise the loaded array.
 */
package com.t4l.doc;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.debug.BuildInfo;
import com.t4l.io.location.IOLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeTreeIterator;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.DomFactory;
import com.t4l.xml.XMLHTMLSaxReader;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A class for reading and encapsulating meta information about a document.
 *
 */
public class MetaInfo
{
	/**
	 * FIRST_CANVAS makes DynamicPreviewIterator stop after one preview; ALL_CANVASES yields one
	 * per canvas node or per group that has canvases.
	 */
	public enum EmbeddedPreviews
	{
		ALL_CANVASES,
		FIRST_CANVAS
	}

	/**
	* A class for containing a canvas ID and
	* a small preview image of its contents.
	 *
	*/
	public static class Preview
	{
		/**
		 * Each constructor fills these once from its source: canvas and group constructors render
		 * an image and leave imageName null, the XML constructor keeps imageName and size but no
		 * image, and the image-only constructor leaves the ID at -1 with null name and type.
		 */
		final String      name;
		final long      nodeID;
		final String    nodeType;
		final BufferedImage preview;
		final String    imageName;
		final Dimension size;
		/**
		 * Set only by fromHTMLArchive once the thumbnail resource has been processed; null for
		 * every other source.
		 */
		protected URL url;

		/**
		 * Free-form per-preview values kept apart from MetaInfo's own map; Properties is a
		 * Hashtable, so a null name or value throws NullPointerException.
		 */
		Properties properties = new Properties();

		/**
		*	Returns a value for a given property name.
		*/
		public Object getValue(String propertyName) {
			return properties.get(propertyName);
		}
		/**
		*	Sets a property's value for a given name.
		*/
		public void setValue(String propertyName, Object value) {
			properties.put(propertyName, value);
		}

		public Preview(VisualCanvas canvas)
		{
			this.name        = canvas.getName();
			this.nodeID      = canvas.getID();
			this.nodeType    = canvas.getXMLObjectType();
			Dimension max    = VisualCanvas.getMaximumPreviewSize();
			this.preview     = canvas.createPreviewImage(max);
			this.imageName   = null;
			// Size is the canvas's full width and height, not the preview image, which is bounded
			// by getMaximumPreviewSize.
			this.size = new Dimension(canvas.getWidth(), canvas.getHeight());
		}

		public Preview(String name, long objectID, String objectType, String imageName, Dimension size)
		{
			this(name, objectID, objectType, imageName, size, null);
		}

		public Preview(String name, long objectID, String objectType, String imageName, Dimension size, BufferedImage preview)
		{
			this.name        = name;
			this.nodeID      = objectID;
			this.nodeType    = objectType;
			this.imageName   = imageName;
			// Copied so later changes to the caller's Dimension do not alter this preview; a null
			// size throws NullPointerException here.
			this.size = (Dimension)size.clone();
			this.preview     = preview;
		}

		public Preview(VisualCanvasGroup group)
		{
			this.name        = group.getName();
			this.nodeID      = group.getID();
			this.nodeType    = group.getXMLObjectType();
			this.imageName   = null;
			VisualCanvas firstCanvas = group.getFirstCanvas();
			// DynamicPreviewIterator passes a group only when getCanvasCount() is above zero, so a
			// null first canvas means the two checks disagree.
			if(firstCanvas==null){ throw new InternalError("this method may not be current with hasPreview()"); }
			Dimension max    = VisualCanvas.getMaximumPreviewSize();
			this.preview     = firstCanvas.createPreviewImage(max);
			// Unlike the canvas constructor, size here is the rendered preview's own dimensions,
			// since the group has no single canvas size.
			this.size = new Dimension(preview.getWidth(), preview.getHeight());
		}

		public Preview(BufferedImage img)
		{
			this.preview     = img;
			// ImageIO.read returns null when no reader fits, so an unreadable preview.png fails
			// here with NullPointerException.
			this.size = new Dimension(preview.getWidth(), preview.getHeight());
			this.nodeID      = -1;
			this.nodeType    = null;
			this.name        = null;
			this.imageName   = null;
		}

		protected void setURL(URL url)
		{
			this.url = url;
		}
		public URL getURL()
		{
			return url;
		}

		public Dimension getImageSize()
		{
			if(size==null){ return null; }
			// Returns a copy so callers cannot change the stored size.
			return (Dimension)size.clone();
		}

		public String getName()
		{
			return name;
		}
		public String getImageName()
		{
			return imageName;
		}
		public long getID()
		{
			return nodeID;
		}
		public String getType()
		{
			return nodeType;
		}
		public BufferedImage getImage()
		{
			return preview;
		}
	}

	/**
	 * Walks a fixed array in order; calling next past the end throws
	 * ArrayIndexOutOfBoundsException rather than NoSuchElementException.
	 */
	static class PreviewArrayIterator implements Iterator<Preview>
	{
		Preview[] array;
		int index = 0;

		public PreviewArrayIterator(Preview[] array)
		{
			this.array = array;
		}

		public boolean hasNext()
		{
			return index<array.length;
		}

		public MetaInfo.Preview next()
		{
			return array[index++];
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Look-ahead iterator: current always holds the next preview, so each preview image is
	 * rendered one step before it is returned, and the constructor already renders the first.
	 */
	static class DynamicPreviewIterator implements Iterator<Preview>
	{
		DocumentNodeTreeIterator treeIterator;
		MetaInfo.Preview current;
		/* package */ EmbeddedPreviews previewMode;

		/* package */ DynamicPreviewIterator(DocumentNode node, EmbeddedPreviews previewMode)
		{
			this.treeIterator = new DocumentNodeTreeIterator(node);
			this.previewMode = previewMode;
			// Find the first preview in the DocumentNodeTree.
			findNext();
		}

		// number of previews generated so far
		int ctr = 0;

		/**
		 * Finds the next preview in the treeIterator
		 * and saves it to "current".
		 * If a preview is not found, sets "current" to null.
		 */
		private void findNext()
		{
			try
			{
				// ctr counts previews made so far. With canvases A and B in FIRST_CANVAS mode, the
				// constructor makes A (ctr 1); next() returns A, and this check then sets current
				// to null so hasNext is false.
				if(ctr>0 && EmbeddedPreviews.FIRST_CANVAS.equals(previewMode))
				{
					current = null;
					return;
				}
				// Skips nodes that cannot preview themselves, such as non-visual nodes and groups
				// with no canvases.
				DocumentNode n = treeIterator.hasNext() ? treeIterator.next() : null;
				while(n!=null && !hasPreview(n))
				{
					if(treeIterator.hasNext())
					{
						n = treeIterator.next();
					}
					else
					{
						n = null;
					}
				}
				if(n==null)
				{
					current = null;
				}
				else{
					if(n instanceof VisualCanvas)
					{
						current = new Preview((VisualCanvas)n);
					}
					else if(n instanceof VisualCanvasGroup)
					{
						current = new Preview((VisualCanvasGroup) n);
					}
					else
					{
						System.err.println(current.getClass().getName());
						throw new InternalError("this method may not be current with hasPreview()");
					}
				}
			}
			finally
			{
				// Count the preview that is now current.
				if(current!=null)
				{
					// Only a found preview is counted, which is what the FIRST_CANVAS cutoff above
					// relies on.
					ctr++;
				}
			}
		}

		/**
		*	Returns true if the given node knows how to create a preview of itself.
		*/
		private boolean hasPreview(DocumentNode n)
		{
			// A canvas always qualifies; a group needs at least one canvas for its constructor to
			// render the first one.
			if(n instanceof VisualCanvas){ return true; }
			else if(n instanceof VisualCanvasGroup && ((VisualCanvasGroup)n).getCanvasCount()>0)
			{
				return true;
			}
			else{ return false; }
		}

		public boolean hasNext()
		{
			return current!=null;
		}

		public MetaInfo.Preview next()
		{
			// Captured before findNext overwrites current; when hasNext is false this returns null
			// instead of throwing.
			MetaInfo.Preview returnValue = current;
			try
			{
				findNext();
				return returnValue;
			}
			catch (RuntimeException e)
			{
				throw e;
			}
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/*	Instance fields	*/

	protected Map<String, Object> values = new Hashtable<String, Object>();
	/**
	 * Non-null only through the public constructor, which makes getPreviews walk the live tree.
	 */
	protected DocumentNode node;
	protected EmbeddedPreviews previewMode;
	/**
	 * Filled by the loaders and left null for a node-built object.
	 */
	protected Preview[] previews;

	/*	Static fields	*/

	public static final String KEY_FULLSCREEN        = "fullscreen";
	/**
	 * loadMetaXML stores each element under its tag name, so these keys line up with element names
	 * in meta.xml.
	 */
	public static final String KEY_CREATOR           = "creator";
	public static final String KEY_CREATOR_VERSION   = "creator_version";
	public static final String KEY_CREATOR_BUILD     = "creator_build";
	public static final String KEY_SAVE_PATH 		 = "save_path";
	public static final String KEY_INTERNAL_VERSION  = "internal_version";

	/*	Constructors	*/

	public MetaInfo(DocumentNode node, EmbeddedPreviews previewMode, String savedFilePath)
	{
		this.node = node;
		this.previewMode = previewMode;
		// The creator string joins the application name and minor version; the version itself is
		// stored separately as a Float.
		setValue(KEY_CREATOR, Application.getApplicationName()+" "+Application.getApplicationMinorVersion());
		setValue(KEY_CREATOR_VERSION, new Float(Application.getApplicationVersion()));
		setValue(KEY_CREATOR_BUILD, BuildInfo.buildNumber);
		setValue(KEY_SAVE_PATH, savedFilePath);
		setValue(KEY_INTERNAL_VERSION, new Float(0.2F));
	}

	/**
	 * Used by the static factories; node stays null, so getPreviews returns the loaded array.
	 */
	protected MetaInfo(){}

	/*	Static methods	*/

	public static MetaInfo fromMetaXML(File file, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException
	{
		MetaInfo meta = new MetaInfo();
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// Passes false because the finally block below closes the file; close errors are
			// swallowed so they cannot replace the result or the original exception.
			meta.loadMetaXML(in, false);
			return meta;
		}
		finally
		{
			if(in!=null){ try{ in.close(); }catch(IOException e){} }
		}
	}

	public static MetaInfo fromStreamArchive(InputStream in, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException
	{
		MetaInfo meta = new MetaInfo();
		// loadFromT4LInputStream closes its wrapping stream in its own finally block.
		meta.loadFromT4LInputStream(in, cancellable);
		return meta;
	}

	public static MetaInfo fromFileArchive(File file, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException
	{
		MetaInfo meta = new MetaInfo();
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			meta.loadFromT4LInputStream(in, cancellable);
			return meta;
		}
		finally
		{
			if(in!=null){ try{ in.close(); }catch(IOException e){} }
		}
	}

	public static MetaInfo fromHTMLArchive(IOLocation loc, Cancellable cancellable) throws Exception
	{
		// Reuses the caller's TaskDescription for progress when it is one; otherwise a throwaway
		// instance keeps the calls below harmless.
		final TaskDescription taskDescription = (cancellable instanceof TaskDescription ? (TaskDescription)cancellable : new TaskDescription());
		taskDescription.setIndeterminate(true);
		taskDescription.setNote(Strings.Get("MetaInfo.progressDialogNote", loc.getName()));
		final MetaInfo meta = new MetaInfo();
		XMLHTMLSaxReader r = new XMLHTMLSaxReader(loc, null, null, cancellable){
			@Override
			protected long processResource(String resourceName, Map<String, Long> writtenFiles) throws IOException
			{
				// Only meta.xml triggers work: it is written out, parsed, then each preview image
				// it names is processed and given its URL. Every other resource returns 0 and is
				// skipped.
				if(resourceName.equals("document/meta.xml"))
				{
					long returnValue = super.processResource(resourceName, writtenFiles);
					Map<String, URL> map = getResourceMap();
					URL url = map.get("document/meta.xml");
					// Load the meta information
					try
					{
						// true closes the URL stream after parsing.
						meta.loadMetaXML(url.openStream(), true);
					}
					catch (ParserConfigurationException e)
					{
						// Wrapped because processResource may only throw IOException.
						throw new IOException(e);
					}
					catch (SAXException e)
					{
						throw new IOException(e);
					}
					// Read all of the previews.
					for(int i=0; i<meta.previews.length; i++)
					{
						// Image names come from the image attributes parsed out of meta.xml, so a
						// preview without one passes an empty name here.
						returnValue += super.processResource(meta.previews[i].imageName, writtenFiles);
						URL thumbnailURL = map.get(meta.previews[i].imageName);
						meta.previews[i].setURL(thumbnailURL);
					}
					return returnValue;
				}
				else
				{

					return 0;
				}
			}
		};
		long read = r.read();
		// Since every other resource contributes 0, a total of zero or less means meta.xml was
		// never found or produced nothing.
		if(read<=0){ throw new IOException("Data not read ("+read+")"); }
		return meta;
	}

	/*	Instance methods	*/

	protected void loadFromT4LInputStream(InputStream in, Cancellable cancellable) throws IOException, ParserConfigurationException, SAXException
	{
		// Reset first so no data from an earlier load survives a failed or partial read.
		this.values.clear();
		this.previews = new Preview[0];
		in = new XMLZipInputStream(in);
		try
		{
			ZipInputStream zipIn = new ZipInputStream(in);
			for(ZipEntry entry=zipIn.getNextEntry(); entry!=null; entry=zipIn.getNextEntry())
			{
				// Cancellation is checked once per zip entry, not inside the parsing of a single
				// entry.
				if(cancellable!=null && cancellable.isCancelled())
				{
					throw new UserCancelledException();
				}
				if(entry.getName().equals("meta.xml"))
				{
					// Stops at meta.xml, so later entries are never read. loadMetaXML also resets
					// previews, so a preview.png read before meta.xml is discarded.
					loadMetaXML(zipIn, false);
					return;
				}
				else if(entry.getName().equals("preview.png"))
				{
					BufferedImage img = ImageIO.read(zipIn);
					Preview preview = new Preview(img);
					// Holds at most one image; a later preview.png entry replaces an earlier one.
					this.previews = new Preview[]{preview};
				}
			}
		}
		finally{
			// Closes even on cancellation or parse failure.
			in.close();
		}
	}

	protected void loadMetaXML(InputStream in, boolean closeInput) throws IOException, ParserConfigurationException, SAXException
	{
		try
		{
			this.values.clear();
			this.previews = new Preview[0];
			Document dom = DomFactory.parse(in);
			Element root = dom.getDocumentElement();
			// The root element must be named meta; anything else aborts before values are filled.
			if(!root.getNodeName().equals("meta"))
			{
				throw new IOException("expecting \"meta\", found \""+root.getNodeName()+"\"");
			}
			NodeList nl = root.getChildNodes();
			if(nl!=null && nl.getLength()>0)
			{
				for(int i=0; i<nl.getLength(); i++)
				{
					Node n = nl.item(i);
					if(n instanceof Element)
					{
						Element el = (Element)n;
						String name = el.getNodeName();
						// DOM getAttribute returns an empty string for a missing attribute, so an
						// element without a type falls through to the unrecognized branch.
						String type = el.getAttribute("type");
						String valueAsString = el.getAttribute("value");
						Object value;
						if(type.equals("string"))
						{
							value = valueAsString;
						}
						else if(type.equals("int"))
						{
							// Bad numbers throw the unchecked NumberFormatException and abort the
							// whole load, e.g. type int with value abc.
							value = (Integer)Integer.parseInt(valueAsString);
						}
						else if(type.equals("boolean"))
						{
							value = (Boolean)Boolean.parseBoolean(valueAsString);
						}
						else if(type.equals("float"))
						{
							value = (Float)Float.parseFloat(valueAsString);
						}
						else if(type.equals("long"))
						{
							value = (Long)Long.parseLong(valueAsString);
						}
						else if(type.equals("short"))
						{
							value = (Short)Short.parseShort(valueAsString);
						}
						else if(type.equals("char"))
						{
							// An empty value throws StringIndexOutOfBoundsException here.
							value = new Character(valueAsString.charAt(0));
						}
						else if(type.equals("byte"))
						{
							value = (Byte)Byte.parseByte(valueAsString);
						}
						else if(name.equals("array") && type.equals("previews"))
						{
							value = null;
							this.loadPreviews(el);
						}
						else
						{
							value = null;
							System.err.println("unrecognize type \""+type+"\", value = \""+value+"\" for key \""+name+"\"");
						}
						// A null value removes the key, so the previews element and unrecognized
						// types leave no entry in the map.
						setValue(name, value);
					}
				}
			}
		}
		finally
		{
			if(closeInput)
			{
				in.close();
			}
		}
	}

	protected void loadPreviews(Element e)
	{
		Vector<Preview> previews = new Vector<Preview>();
		NodeList nl = e.getChildNodes();
		if(nl!=null && nl.getLength()>0)
		{
			for(int i=0; i<nl.getLength(); i++)
			{
				Node n = nl.item(i);
				if(n instanceof Element)
				{
					Element ele = (Element)n;
					// Only children named preview count; other elements and text nodes are
					// ignored.
					if(ele.getNodeName().equals("preview"))
					{
						// A missing id, width or height reads as an empty string and throws
						// NumberFormatException.
						long id       = Long.parseLong(ele.getAttribute("id"));
						int  width    = Integer.parseInt(ele.getAttribute("width"));
						int  height   = Integer.parseInt(ele.getAttribute("height"));
						String  name       = ele.getAttribute("name");
						String imageName = ele.getAttribute("image");
						String objectType = ele.getAttribute("object-type");
						Preview preview = new Preview(name, id, objectType, imageName, new Dimension(width, height));
						previews.add(preview);
					}
				}
			}
		}
		// Replaces any earlier array, and yields an empty array when no preview children exist.
		this.previews = previews.toArray(new Preview[previews.size()]);
	}

	public Iterator<String> getKeys()
	{
		// Hashtable keys come back in no defined order.
		return values.keySet().iterator();
	}

	public Iterator<Preview> getPreviews()
	{
		if(node!=null)
		{
			// In this case, rather than loading information from a file,
			// the MetaInfo object has been loaded from a DocumentNode in
			// order to facilitate saving the DocumentNode to a file.
			return new DynamicPreviewIterator(node, previewMode);
		}
		else if(previews!=null)
		{
			// In this case, the MetaInfo object has been loaded from
			// a file instead of a DocumentNode
			return new PreviewArrayIterator(previews);
		}
		else
		{
			// Reached only when neither a node nor a loaded array exists, i.e. the protected
			// constructor was used without a load.
			throw new RuntimeException(
			    "Unexpected condition: this object was constructed with " +
			    "a DocumentNode or XML.");
		}
	}

	public Object getValue(String key)
	{
		return values.get(key);
	}

	public void setValue(String key, Object value)
	{
		// Hashtable rejects null values, so null is treated as removal instead.
		if(value==null)
		{
			values.remove(key);
		}
		else
		{
			values.put(key, value);
		}
	}
}
