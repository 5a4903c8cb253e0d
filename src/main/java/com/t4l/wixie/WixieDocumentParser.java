/*
 * Reads a saved project, which may be a directory of files, a compressed archive or a remote
 * location, into a tree of visual document nodes. The constructors, or parse(host, file, ...),
 * fill resourceMap with name-to-local-file entries, either by listing a directory or by extracting
 * archive entries to temporary files. parse then loads the main XML file, or a named page's XML
 * file, and dispatches on each element's type child: a chapter becomes a canvas group whose pages
 * are loaded from referenced XML files, and a canvas becomes a VisualCanvas whose child elements
 * become groups, text boxes, shapes and images. Each builder reads the element's property elements
 * into a table and removes keys as it consumes them, with resources found by exact name, by suffix
 * match or through the project URL. A shared task description lets each stage stop early on
 * cancellation, and dom and documentRoot keep the results of the last parse.
 */
package com.t4l.wixie;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Cancellable;
import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CanTransform;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.AuthenticatingURLConnection;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.MediaServer;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualGroupFactory;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTransformableGroup;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextBounds;
import com.t4l.visual.text.TextRules;
import com.t4l.xml.DomFactory;
import com.t4l.xml.DomUtils;
import com.t4l.xml.XMLZipInputStream;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WixieDocumentParser
{

	/**
	 * Element names searched for under a node: child elements hold nested members or page
	 * references, the type child selects the builder, and property elements hold the member's
	 * settings.
	 */
	public final static String TAG_CHILD = "child";

	public final static String TAG_TYPE = "type";

	public final static String TAG_KEY = "key";

	public final static String TAG_PROPERTY = "property";

	public static boolean accepts(File file)
	{
		// A file is accepted by its extension, or by lying inside a recognized project directory,
		// whatever its own name is.
		String ext = MiscIO.getSuffix(file.getName(), true);
		return acceptsExtension(ext) || WixieProjectUtils.isProjectDirectory(file.getParentFile());
	}
	
	public static boolean acceptsExtension(String ext)
	{
		// The extension only has to pass one of the two application file filters.
		return ( Tech4Learning.getPixieMobileFileFilter().acceptsExtension(ext) || Tech4Learning.getWixieFileFilter().acceptsExtension(ext));
	}

	/**
	 * Static, so all parser instances share one group factory.
	 */
	private static VisualGroupFactory groupFactory = new VisualGroupFactory();

	/**
	 * Base location for remote lookups. In the directory form it ends with a slash, so a file name
	 * can be appended directly.
	 */
	String projectURL;

	File project;

	/**
	 * Maps a resource name to a local file. Directory listings use plain file names as keys;
	 * archive extraction uses each entry's name as stored in the archive, mapped to a temporary
	 * copy.
	 */
	Hashtable<String, File> resourceMap = new Hashtable<String, File>();

	/**
	 * Cached result of the last parse; getDocumentNode parses lazily when this is still null.
	 */
	DocumentNode documentRoot;

	Document dom;

	/**
	 * Progress and cancellation handle. Each parse entry point sets it, and the builders and
	 * resource loaders poll it.
	 */
	TaskDescription taskDescription;

	/**
	 * Specifies the name of the canvas page to be imported or the default page
	 * if null
	 */
	String targetPage = null;

	/**
	 * Specifies the index of the canvas page to be imported or the default page
	 * if less than zero
	 */
	int targetPageIndex = -1;

	/**
	 * Leaves both project and projectURL null, so parse(Cancellable) returns null until
	 * parse(host, file, ...) supplies a file.
	 */
	public WixieDocumentParser()
	{

	}

	public WixieDocumentParser(File project)
	{
		this(project, null);
	}

	public WixieDocumentParser(URL projectURL)
	{
		this(projectURL, null);
	}

	public WixieDocumentParser(File project, String targetPage)
	{
		this.project = project;
		this.targetPage = targetPage;
		initFile();
	}

	public WixieDocumentParser(URL projectURL, String targetPage)
	{
		this.projectURL = projectURL.toExternalForm();
		// A last dot exactly four characters from the end marks a compressed project. For example,
		// a URL ending in "/story.abc" is downloaded and extracted, while one ending in "/story"
		// gets a slash appended.
		if (!this.projectURL.endsWith("/") && this.projectURL.lastIndexOf(".") == (this.projectURL.length() - 4))
		{
			// a three-letter extension marks a compressed project file
			try
			{
				AuthenticatingURL aurl = new AuthenticatingURL(this.projectURL);
				AuthenticatingURLConnection conn = aurl.openConnection();
				// Any failure here is printed and the constructor carries on, leaving resourceMap
				// as far as it was filled.
				extractCompressedProject(conn.getInputStream());
				conn.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (!this.projectURL.endsWith("/"))
		{
			this.projectURL += "/";
		}
		// Unlike the File constructors, this path never calls initFile, so resourceMap holds only
		// what the archive provided.
		this.targetPage = targetPage;
	}

	private void initFile()
	{
		// Only the directory's direct entries are listed, keyed by their plain names. Nested
		// directories are not descended into.
		if (project.isDirectory())
		{
			File[] list = project.listFiles();
			for (File f : list)
			{
				resourceMap.put(f.getName(), f);
			}
		}
		else
		{
			try
			{
				FileInputStream fis = new FileInputStream(project);
				// A plain file is treated as a compressed project and extracted to temporary
				// files.
				extractCompressedProject(fis);
				fis.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void extractCompressedProject(InputStream is)
	{
		try
		{
			// Each entry is copied in 2048-byte chunks until read returns -1, which marks the end
			// of the current entry rather than of the whole archive.
			final int BUFFER = 2048;
			BufferedOutputStream dest = null;
			ZipInputStream zis = new ZipInputStream(new XMLZipInputStream(is));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null)
			{
				String name = entry.getName();
				int count;
				byte data[] = new byte[BUFFER];
				// write the files to the disk
				File tempFile = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(name),
						MiscIO.getSuffix(name, true), true);
				FileOutputStream fos = new FileOutputStream(tempFile);
				dest = new BufferedOutputStream(fos, BUFFER);
				while ((count = zis.read(data, 0, BUFFER)) != -1)
				{
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
				// The key is the full entry name, so later lookups must use the name as it appears
				// in the archive.
				resourceMap.put(name, tempFile);
			}
			zis.close();
		}
		catch (Exception e)
		{
			// A failure part-way through leaves the entries already extracted in resourceMap and
			// drops the rest.
			e.printStackTrace();
		}
	}

	public Document getDocument()
	{
		// A lazy parse uses targetPage and a fresh task description. Errors are printed, and null
		// is returned if the parse failed.
		if (dom == null)
		{
			try
			{
				parse(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return dom;
	}

	public DocumentNode getDocumentNode()
	{
		if (documentRoot == null)
		{
			try
			{
				parse(null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return documentRoot;
	}

	public DocumentNode parse(TaskDescription taskDescription) throws IOException, ParserConfigurationException, SAXException,
			Exception
	{
		return parse(targetPage, taskDescription);
	}

	public DocumentNode parse(String canvasID, TaskDescription taskDescription) throws IOException, ParserConfigurationException,
			SAXException, Exception
	{
		// A null task description is replaced, so the cancellation checks below and in the
		// builders always have an object to poll.
		if (taskDescription == null) taskDescription = new TaskDescription();
		this.taskDescription = taskDescription;

		// For example, a null canvasID loads "main.xml", and "page2" loads "page2.xml".
		String xmlFilename = canvasID == null ? "main.xml" : canvasID + ".xml";

		dom = parseFile(xmlFilename);

		// A cancellation after the XML has loaded keeps dom set but returns null without building
		// documentRoot.
		if (taskDescription != null && taskDescription.isCancelled()) return null;

		Element docElement = dom.getDocumentElement();

		// Throws if the root element has no type child, and returns null for types other than
		// chapter and canvas.
		documentRoot = parseNode(docElement);

		return documentRoot;
	}

	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription td, boolean revert, boolean shouldFinishMonitor)
			throws Exception
	{
		// A null file fails before any parser state changes.
		if (file == null) throw new NullPointerException(Strings.Get("ApplicationFrame.NoFileError"));
		try
		{
			// New entries are added to resourceMap next to any already present; an entry with the
			// same name replaces the older one.
			project = file;
			initFile();

			taskDescription = td;

			// The note and title are set only on a caller-supplied monitor. A null td is replaced
			// inside parse and never finished here.
			if (taskDescription != null)
			{
				taskDescription.setNote(Strings.Get("ApplicationFrame.OpeningDocumentStep1"));
				if (revert)
				{
					taskDescription.setTitle(Strings.Get("ApplicationFrame.RevertingDocumentTitle"));
				}
				else
				{
					taskDescription.setTitle(Strings.Get("ApplicationFrame.OpeningDocumentTitle"));
				}
			}

			parse(td);

			// With shouldFinishMonitor the monitor is finished on success and on failure, and the
			// exception is rethrown after finishing.
			if (td != null && shouldFinishMonitor) td.finish();

			return documentRoot;
		}
		catch (Exception e)
		{
			if (td != null && shouldFinishMonitor) td.finish();
			throw e;
		}
	}

	public DocumentNode parse(Cancellable cancellable)
	{
		// With neither a file nor a URL there is nothing to read.
		if (project == null && projectURL == null) return null;

		try
		{
			TaskDescription td = new TaskDescription();
			// Ties the new task description to the caller's Cancellable, so the builders'
			// cancellation checks follow it.
			td.bind(cancellable);
			parse(td);
			return documentRoot;
		}
		catch (Exception e)
		{
			// Any failure is printed and reported as null rather than thrown.
			e.printStackTrace();
			return null;
		}
	}

	private Document parseFile(String xmlFilename) throws Exception
	{
		InputStream is;
		// Local resources take priority. The URL is only used when the name was never extracted or
		// listed.
		if (resourceMap.containsKey(xmlFilename))
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(resourceMap.get(xmlFilename)));
			// The first two bytes are peeked with mark and reset, so the stream restarts at byte
			// zero whichever branch is taken. A match with this two-byte signature sends the file
			// through an InflaterInputStream; otherwise it is read as plain XML.
			byte[] bytes = new byte[2];
			bis.mark(2);
			bis.read(bytes);
			bis.reset();
			if (bytes[0] == 120 && bytes[1] == -38)
			{
				is = new InflaterInputStream(bis);
			}
			else
			{
				is = bis;
			}
		}
		else
		{
			// A name missing from resourceMap with no project URL cannot be resolved.
			if (projectURL == null) throw new RuntimeException("Unknown path to project directory.");
			AuthenticatingURL url = AuthenticatingURL.create(projectURL + xmlFilename);
			AuthenticatingURLConnection connection = url.openConnection();
			is = connection.getInputStream();
		}
		Document doc = DomFactory.parse(is);
		// Closing the outer stream also closes the wrapped file or connection stream.
		is.close();
		return doc;
	}

	private DocumentNode parseNode(Node node) throws Exception
	{
		String type = getNodeType(node);
		if (type == null) throw new RuntimeException("Document type undefined.");
		// Only the chapter and canvas types are handled at this level; child members are
		// dispatched in parseChildren.
		if (type.equals("chapter")) return parseCanvasGroup(node);
		if (type.equals("canvas")) return parseCanvas(node);
		return null;
	}

	public DocumentNode parseCanvasGroup(Node node) throws Exception
	{

		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, TAG_PROPERTY));
		NodeList canvii = DomUtils.getAllNamedNode(node, TAG_CHILD);

		// An index in range loads just that page. For example, index 2 of five children loads only
		// the third page and names it with the default page label plus " 3". An out-of-range index
		// builds the whole group.
		if (targetPageIndex >= 0 && targetPageIndex < canvii.getLength())
		{
			// parse only the target page of the document
			Node c = canvii.item(targetPageIndex);
			NamedNodeMap attribs = c.getAttributes();
			// Each child must carry a reference attribute naming another XML file, which parseFile
			// resolves like the main file.
			String ref = attribs.getNamedItem("reference").getTextContent();
			Document canvasDoc = parseFile(ref);
			Element canvasDocElement = canvasDoc.getDocumentElement();
			DocumentNode parsedNode = parseNode(canvasDocElement);
			// If the target page is not a canvas, control falls through and every page is parsed,
			// including that one again.
			if (parsedNode instanceof VisualCanvas)
			{
				String name = Strings.Get("defaultPageName") + " " + (targetPageIndex + 1);
				((VisualCanvas) parsedNode).setName(name);
				return parsedNode;
			}
		}

		// create a synthetic document with all of the canvas contained within
		VisualCanvasGroup vcg = new VisualCanvasGroup(true);
		for (int i = 0; i < canvii.getLength(); i++)
		{
			Node c = canvii.item(i);

			NamedNodeMap attribs = c.getAttributes();
			String ref = attribs.getNamedItem("reference").getTextContent();
			Document canvasDoc = parseFile(ref);
			Element canvasDocElement = canvasDoc.getDocumentElement();
			DocumentNode parsedNode = parseNode(canvasDocElement);
			// The numbered name replaces the id that parseCanvas set. Results that are not
			// canvases are still added to the group.
			if (parsedNode instanceof VisualCanvas)
			{
				String name = Strings.Get("defaultPageName") + " " + (i + 1);
				((VisualCanvas) parsedNode).setName(name);
			}
			vcg.add(parsedNode);
		}
		if (properties.get("SLIDESHOW_SETTINGS_KEY") != null)
		{
			VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(vcg.getDocument(),"");
            // The slideshow settings arrive as a nested table, and their keys are removed as they
            // are consumed.
            Hashtable<String, Object> props = (Hashtable<String, Object>)properties.remove("SLIDESHOW_SETTINGS_KEY");
            if(props.get("backgroundSound")!=null)
            {
            	// When backgroundSound is present, backgroundSoundactive must also be present as a
            	// Boolean.
            	boolean active = (Boolean)props.get("backgroundSoundactive");
            	if(active)
            	{
	            	 AudioEntry entry = loadAudioEntry(props.get("backgroundSound"));
	            	 if(entry!=null)
	            	 {
	            		 // The label is chosen in this order: the custom label, then the
	            		 // media-server name, then the source URL's file name, which overrides the
	            		 // media-server name, and finally the entry's own name.
	            		 Object name = props.get("CUSTOM_BG_SOUND_LABEL_KEY");
	            		 if(name==null)
	            		 {
	            			 if(MediaServer.isMediaServerResource(props.get("backgroundSound")))
	            			 {
	            				 name = MediaServer.getName(entry.getName());
	            			 }
	            			 if(props.get("backgroundSoundsourceURL")!=null)
	                		 {

	            				 // For example, a source URL ending in "/audio/song.mp3" is cut
	            				 // after the last slash to "song.mp3", and the suffix is then
	            				 // dropped to give "song".
	            				 String srcURL = props.remove("backgroundSoundsourceURL").toString();
	            				 int i = srcURL.lastIndexOf("/");
	            				 if(i>0 && i < srcURL.length()) srcURL = srcURL.substring(i+1,srcURL.length());
	            				 name = MiscIO.getFileNameWithoutSuffix(srcURL);
	                		 }
	            			 if(name==null) name = entry.getName();
	            		 }
	            		settings.setBackgroundSoundFile(entry.getFile(), name.toString());
	            		settings.setUsingBackgroundSound(true);

	                	if(props.get("backgroundSoundvolume")!=null)
	                	{
	                		float volume = ((Number)props.get("backgroundSoundvolume")).floatValue();
	                		settings.setBackgroundSoundVolume(volume);
	                	}
	            	 }
            	}
            }
            if(props.get("autoAdvance")!=null)
            {
            	// The value is taken as the default slide duration in seconds.
            	float aa = ((Number)props.remove("autoAdvance")).floatValue();
            	settings.setDefaultSlideDurationInSecs(aa);
            }
            if(props.get("autoAdvanceactive")!=null)
            {
            	boolean active = (Boolean)props.remove("autoAdvanceactive");
            	// The flag is inverted: an active auto-advance means slides are not changed
            	// manually.
            	settings.setChangingManually(!active);
            }
            if(props.get("loopactive")!=null)
            {
            	boolean loop = (Boolean)props.remove("loopactive");
            	settings.setLooping(loop);
            }
            if(props.get("transitionactive")!=null)
            {
            	boolean active = (Boolean)props.remove("transitionactive");
                if(active)
                {
                	if(props.get("transition")!=null)
                	{
                		String name = props.remove("transition").toString();
                		// The transition is looked up by its legacy name; an unknown name leaves
                		// the settings' default transition in place.
                		Transition t = TransitionManager.Legacy.getTransitionByName(name);
                		if(t!=null) settings.setTransitionName(t);
                	}
                }
            }
		}
		if(properties.get("defaultlibrarycategory")!=null)
		{
			String v = properties.remove("defaultlibrarycategory").toString();
			// The file's lower-case key is stored under the camel-case key the canvas group uses.
			vcg.setValue("defaultLibraryCategory",v);
		}
		
		if(properties.get("showlibraryonopen")!=null)
		{
			String v = properties.remove("showlibraryonopen").toString();
			// parseBoolean yields true only for "true" in any letter case; any other text gives
			// false.
			vcg.setValue("showLibraryOnOpen",Boolean.parseBoolean(v));
		}
		return vcg;
	}

	public VisualCanvas parseCanvas(Node node)
	{
		String id = null;
		// These defaults apply when a property is missing: a white fill and an 800 by 600 canvas.
		Paint fill = Color.WHITE;
		int width = 800;
		int height = 600;

		// The id names the canvas and prefixes every resource lookup below; without an id, neither
		// image layer is loaded.
		if(node.getAttributes().getNamedItem("id")!=null)
		{
			String nid = node.getAttributes().getNamedItem("id").getTextContent();
			if(nid!=null) id = nid;
		}

		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, "property"));

		// A width or height that is not numeric is ignored and stays in the table.
		if (properties.get("width") != null && properties.get("width") instanceof Number)
		{
			width = ((Number) properties.remove("width")).intValue();
		}
		if (properties.get("height") != null && properties.get("height") instanceof Number)
		{
			height = ((Number) properties.remove("height")).intValue();
		}
		if (properties.get("fill") != null || properties.get("fillJPG") != null)
		{
			// "fill" takes precedence over "fillJPG", and only the key that was used is removed.
			Object f = properties.get("fill") != null ? properties.remove("fill") : properties.remove("fillJPG");
			if (f instanceof Paint)
			{
				fill = (Paint) f;
			}
			else if (f instanceof String)
			{
				// A text fill names an image resource, which is tiled from the origin at its own
				// pixel size. If the image cannot be loaded, the fill stays white.
				BufferedImage i = loadResourceImage(id, (String) f);
				if (i != null)
				{
					fill = new CachingTexturePaint(i, new Rectangle2D.Float(0, 0, i.getWidth(), i.getHeight()));
				}
			}
		}

		VisualImage cbLayer = null;
		VisualImage cpLayer = null;

		String keyBG = "CANVAS_BACKGROUND_LAYER";
		String keyPaint = "CANVAS_PAINT_LAYER";

		if (id != null && properties.get(keyBG) != null)
		{
			BufferedImage i = loadResourceImage(id, properties.get(keyBG).toString());
			if (i != null)
			{
				// Each layer is tagged so it can be told apart later. The background layer is
				// added first and the paint layer after it.
				cbLayer = new VisualImage(i);
				cbLayer.setValue("background image", Boolean.TRUE);
			}
		}

		if (id != null && properties.get(keyPaint) != null)
		{
			BufferedImage i = loadResourceImage(id, properties.get(keyPaint).toString());
			if (i != null)
			{
				cpLayer = new VisualImage(i);
				cpLayer.setValue("main image", Boolean.TRUE);
			}
		}

		VisualCanvas canvas = new VisualCanvas(fill, width, height);
		
		if(id!=null) canvas.setName(id);

		if (cbLayer != null)
		{
			canvas.add(cbLayer, false);
		}
		if (cpLayer != null)
		{
			canvas.add(cpLayer, false);
		}

		if(properties.get("soundEnabled")!=null)
		{
			// Sound is enabled only when the value equals Boolean.TRUE, and it also needs a sound
			// URL that loadAudioEntry can resolve.
			boolean soundEnabled = Boolean.TRUE.equals(properties.get("soundEnabled") );
			Object soundURL = properties.get("soundURL");
			if(soundEnabled && soundURL!=null)
			{
				AudioEntry entry = loadAudioEntry(soundURL);
				
				if(entry!=null)
				{
					canvas.setValue(AudioUtilities.KEY_AUDIO, entry);
				}
			}
		}
		
		if(properties.get("instructions")!=null)
		{
			String instructions = properties.get("instructions").toString();
			// Instructions are always stored under the English locale.
			canvas.setInstructions(Locale.ENGLISH, instructions);
		}
		
		// Child members are parsed last, so they are added after the image layers.
		parseChildren(canvas, node);
		return canvas;
	}

	public VisualComponent[] parseChildren(DocumentNode parent, Node node)
	{
		NodeList children = DomUtils.getAllNamedNode(node, TAG_CHILD);
		// The array always has one slot per child element. A slot stays null for an unknown type
		// or when a builder returns null.
		VisualComponent[] childList = new VisualComponent[children.getLength()];
		for (int i = 0; i < children.getLength(); i++)
		{
			// On cancellation the whole result is null, not a partial array; children already
			// added to the parent stay there.
			if (taskDescription != null && taskDescription.isCancelled()) return null;
			VisualComponent vc = null;
			Node child = children.item(i);
			String type = getNodeType(child);
			if (type.equals("group"))
			{
				vc = parseGroup(child);
			}
			else if (type.equals("text"))
			{
				vc = parseText(child);
			}
			else if (type.equals("shape"))
			{
				vc = parseShape(child);
			}
			else if (type.equals("image"))
			{
				vc = parseImage(child);
			}
			else
			{
				DomUtils.prettyPrint(child);
				System.err.println("WixieDocumentParser Uknown Child Type: " + type);
			}

			// With a null parent, as when parseGroup gathers children, the members are only
			// returned and not attached.
			if (vc != null && parent != null)
			{
				parent.add(vc);
			}
			childList[i] = vc;
		}
		return childList;
	}

	public AbstractVisualGroup parseGroup(Node node)
	{
		AbstractVisualGroup group = null;
		if (taskDescription != null && taskDescription.isCancelled()) return null;
		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, TAG_PROPERTY));

		boolean remoteResource = false;
		// A source property loads the group's content from another resource. Without one, the
		// group is built from its inline child elements.
		if (properties.get("source") != null)
		{
			VisualMember m = null;
			Object src = properties.remove("source");
			if (src instanceof URL)
			{
				URL url = (URL) src;
				m = loadRemoteResource(url);
			}
			else
			{
				try
				{
					// A source that is not a URL is used as a resourceMap key. Any failure is
					// swallowed, which leaves m null, so this method returns null.
					File f = resourceMap.get(src);
					VisualMember[] ms = VisualMember.createVisualMember(f, taskDescription);
					if (ms != null && ms.length > 0) m = ms[0];
				}
				catch (Exception e)
				{
				}
			}
			if (taskDescription != null && taskDescription.isCancelled()) return null;
			if (m == null) return null;

			// The lock is lifted only while the three mouse-state looks are cleared, and then
			// restored to its earlier value.
			boolean isLocked = m.isLocked();
			m.setLocked(false);
			// remove all looks from this member
			m.setLook(VisualMember.MouseState.DEFAULT, null);
			m.setLook(VisualMember.MouseState.ROLLOVER, null);
			m.setLook(VisualMember.MouseState.PRESSED, null);
			m.setLocked(isLocked);

			if (m instanceof VisualGroup)
			{
				group = (VisualGroup) m;
			}
			else if (m instanceof VisualMember)
			{
				// A loaded member that is not itself a group is wrapped in a new one-member group.
				group = groupFactory.createGroup(new VisualMember[] { m });
			}
			else
			{
				return null;
			}
			// Marks loaded content so its strokes are not rescaled below.
			remoteResource = true;
		}
		else
		{
			VisualComponent[] children = parseChildren(null, node);
			group = groupFactory.createGroup(children);
		}

		if (group != null)
		{
			// The group starts unlocked here and ends locked only if the locked or clonable
			// property says so.
			group.setLocked(false);
			
			// "name" takes precedence over "id" as the group's name.
			if (properties.get("name") != null)
			{
				group.setName(properties.remove("name").toString());
			}
			else if (properties.get("id") != null)
			{
				group.setName(properties.remove("id").toString());
			}
			
			// CAN_UNGROUP true means the group is not clip art, and false means it is.
			if (group instanceof VisualGroup && properties.get("CAN_UNGROUP") != null)
			{
				((VisualGroup) group).setClipArt(!((Boolean) properties.remove("CAN_UNGROUP")).booleanValue());
			}
			if (properties.get("alpha") != null)
			{
				group.setAlpha(((Number) properties.remove("alpha")).floatValue());
			}
			if (properties.get("transform") != null)
			{
				// The bounds are taken before any transform is applied; the clip-art branch maps
				// from them.
				Rectangle2D mb = group.getBounds();
				AffineTransform at = (AffineTransform) properties.remove("transform");

				// Inline groups have every descendant's stroke width scaled with the transform.
				if (!remoteResource) scaleStrokes(group, at);

				double theta = AffineTransformUtils.getRotationAngle(at);
				// Rotates by minus twice the reported angle. If the reported angle is the
				// transform's own rotation θ, the result carries −θ; for example, 30 degrees leads
				// to a rotate of −60 degrees and a net −30 degrees.
				if (theta != 0) at.rotate(-theta * 2);

				// Drops the fractional part of the translation. For a transform with no scale or
				// rotation, a translation of (12.7, 5.25) becomes (12, 5); with scale, the offset
				// is applied in the transformed space.
				double dx = at.getTranslateX() - Math.floor(at.getTranslateX());
				double dy = at.getTranslateY() - Math.floor(at.getTranslateY());
				at.translate(-dx, -dy);

				if (group instanceof VisualTransformableGroup)
				{
					VisualTransformableGroup vt = (VisualTransformableGroup) group;
					// For clip art the transform is rebuilt, not stacked. Points pass through the
					// existing transform ot, then through ut, which maps the current bounds back
					// to a box of untransformed size at the origin, then through at.
					if (!vt.isButton() && vt.isClipArt())
					{

						Rectangle2D utb = group.getUntransformedBounds();
						Rectangle2D mb0 = new Rectangle2D.Double(0.0, 0.0, utb.getWidth(), utb.getHeight());

						AffineTransform ut = AffineTransformUtils.createTransform(mb, mb0);
						at.concatenate(ut);
						AffineTransform ot = vt.getTransform();
						at.concatenate(ot);
						vt.setTransform(at);
					}
					else
					{
						// Buttons and non-clip-art groups have at applied on top of their current
						// transform.
						vt.transform(at);
					}
				}
				else
				{
					// Groups that cannot take an affine transform receive only its scale and
					// translation; any rotation or shear is dropped.
					RectangularTransform rtf = new RectangularTransform(at.getScaleX(), at.getScaleY(), at.getTranslateX(), at.getTranslateY());
					group.transform(rtf);
				}

			}

			// Looks are set after the transform, and consume the shadow keys from the table.
			setupLooks(group, properties);

			if (properties.get("alpha") != null)
			{
				group.setAlpha(((Number) properties.remove("alpha")).floatValue());
			}
			if (properties.get("visible") != null)
			{
				group.setVisible(properties.remove("visible").toString().equals("true"));
			}
			// When both keys are present, "scalable" is applied last and wins over "canScale".
			if (properties.get("canScale") != null)
			{
				group.setScalable(((Boolean) properties.remove("canScale")).booleanValue());
			}
			if (properties.get("scalable") != null)
			{
				group.setScalable(((Boolean) properties.remove("scalable")).booleanValue());
			}
			if (properties.get("protected") != null)
			{
				group.setProtected(((Boolean) properties.remove("protected")).booleanValue());
			}
			if (properties.get("locked") != null)
			{
				group.setLocked(((Boolean) properties.remove("locked")).booleanValue());
			}
			if (properties.get("clonable") != null)
			{
				// A clonable member is unlocked around setCloneable and always ends locked,
				// overriding any earlier "locked" value.
				boolean c = ((Boolean) properties.remove("clonable")).booleanValue();
				if (c)
				{
					group.setLocked(false);
					group.setCloneable(true);
					group.setLocked(true);
				}
				else
				{
					group.setCloneable(false);
				}
			}
		}
		return group;
	}

	public VisualMember parseText(Node node)
	{
		DomUtils.prettyPrint(node);
		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, TAG_PROPERTY));

		VisualMember member = null;

		// Only members with an "html text" property are built; otherwise the method returns null.
		if (properties.get("html text") != null)
		{
			String htmlText = properties.remove("html text").toString().trim();

			Hashtable<String, Object> primaryFormat = null;
			if (properties.get("primary format") != null) primaryFormat = (Hashtable<String, Object>) properties.remove("primary format");

			// An empty font element before a paragraph end gets a non-breaking space so the
			// paragraph keeps its content, and &apos; is turned into a plain apostrophe before the
			// Swing reader sees it.
			htmlText = MiscIO.replaceText(htmlText, "></FONT></P>", ">&nbsp;</FONT></P>", true);
			htmlText = MiscIO.replaceText(htmlText, "&apos;", "'", true);

			if (htmlText.length() > 0)
			{
				HTMLEditorKit kit = MiscAWT.getHTMLEditorKit();
				HTMLDocument htmlDoc = (HTMLDocument) kit.createDefaultDocument();
				// Tags the Swing reader does not know are dropped instead of kept. A read failure
				// is printed, and whatever was parsed is still converted.
				htmlDoc.setPreservesUnknownTags(false);
				StringReader r = new StringReader(htmlText);

				try
				{
					kit.read(r, htmlDoc, 0);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				r.close();
				member = HTMLDocUtils.convertToVisualTextBox(htmlDoc, primaryFormat);

			}
			else
			{
				member = new VisualTextBox("", true);
				// An empty text box takes its font from the primary format, which must then hold
				// all seven keys with the types cast here.
				if (primaryFormat != null)
				{
					VisualTextBox t = (VisualTextBox) member;
					t.setFontName((String) primaryFormat.get("name"));
					t.setFontSize(((Number) primaryFormat.get("size")).floatValue());
					t.setFill((Paint) primaryFormat.get("color"));
					t.setAlignment(((Integer) primaryFormat.get("alignment")).intValue());
					t.setFontBold(((Boolean) primaryFormat.get("bold")).booleanValue());
					t.setFontItalic(((Boolean) primaryFormat.get("italic")).booleanValue());
					t.setFontUnderline(((Boolean) primaryFormat.get("underline")).booleanValue());
				}
			}

			Rectangle2D memberRect = null;
			AffineTransform memberTransform = new AffineTransform();

			// Both stored sizes are needed; otherwise the converted box's own bounds are used.
			if (properties.get("member width") != null && properties.get("member height") != null)
			{
				double w = ((Number) properties.remove("member width")).doubleValue();
				double h = ((Number) properties.remove("member height")).doubleValue();
				memberRect = new Rectangle2D.Double(0, 0, w, h);
			}
			else
			{
				memberRect = member.getBounds();
			}

			if (properties.get("transform") != null)
			{
				memberTransform = (AffineTransform) properties.remove("transform");

				double theta = AffineTransformUtils.getRotationAngle(memberTransform);
				if (theta != 0) memberTransform.rotate(-theta * 2);
				// The rectangle is passed through the sign-flipped transform, so later steps work
				// on placed coordinates.
				memberRect = AffineTransformUtils.transform(memberTransform, memberRect);
			}

			int wixieInset = 14;
			Insets inset = VisualTextBox.DEFAULT_INSETS;
			// The rectangle is grown by the default insets plus 14 extra on the right. For
			// example, (100, 50, 200, 40) becomes (100 − left, 50 − top, 200 + right + 14, 40 +
			// bottom).
			memberRect.setFrame(memberRect.getX() - inset.left, memberRect.getY() - inset.top, memberRect.getWidth() + inset.right + wixieInset,
					memberRect.getHeight() + inset.bottom);

			member.setBounds(memberRect);

			VisualTextBox vtb = (VisualTextBox) member;

			int tl = vtb.getTextLength();
			// An empty box is marked unused and shows its instructional text instead.
			if (tl == 0)
			{
				vtb.setUnused(true);
				vtb.updateInstructionalText(false);
			}
			else
			{
				// The preferred height is measured at the rectangle's integer width; when the text
				// would overflow, it is scaled to fit between the minimum and maximum font sizes.
				TextBounds preferredSize = TextRules.getPreferredBounds(vtb, memberRect.getBounds().getWidth(), true, 0);
				if (preferredSize.getHeight() > memberRect.getHeight())
				{

					PixieTextRules pixieRules = new PixieTextRules();
					pixieRules.scaleText(vtb, memberRect, TextRules.getFontMin(), TextRules.getFontMax());
				}
			}

			// The "member border active" key is only read and removed when "member border" is also
			// present; both are needed for a callout.
			boolean callout = (properties.get("member border") != null && properties.get("member border active") != null && ((Boolean) properties
					.remove("member border active")).booleanValue());

			if (callout)
			{
				Hashtable<String, Object> props = (Hashtable<String, Object>) properties.remove("member border");
				VisualBubble bubble = VisualBubble.createBubble(member);

				if (props.get("bodyType") != null)
				{
					String bodyType = (String) props.get("bodyType");
					String tailType = (String) props.get("tailType");

					// Body type names map to codes 10 to 15 and tail type names to codes 21 to 24,
					// with 10 and 22 used for unknown or missing names. The two banner bodies
					// force tail code 20 and ignore the tail type.
					int body = 10;
					int tail = 22;
					if (bodyType != null)
					{
						if (bodyType.equals("ellipse"))
						{
							body = 10;
						}
						else if (bodyType.equals("bubble"))
						{
							body = 11;
						}
						else if (bodyType.equals("spike"))
						{
							body = 12;
						}
						else if (bodyType.equals("rectangle"))
						{
							body = 13;
						}
						else if (bodyType.equals("banner0"))
						{
							body = 14;
							tail = 20; // required so ignore the tail settings
							tailType = null;
						}
						else if (bodyType.equals("banner1"))
						{
							body = 15;
							tail = 20; // required so ignore the tail settings
							tailType = null;
						}
					}

					if (tailType != null)
					{
						if (tailType.equals("straight"))
						{
							tail = 21;
						}
						else if (tailType.equals("curved"))
						{
							tail = 22;
						}
						else if (tailType.equals("bubbled"))
						{
							tail = 23;
						}
						else if (tailType.equals("arrow"))
						{
							tail = 24;
						}
					}

					bubble.setBubble(body, tail);

					// The bounds are reset after setBubble so the text keeps the rectangle
					// computed above.
					if (memberRect != null)
					{
						member.setBounds(memberRect);
					}
					else
					{
						((VisualTextBox) member).setTransform(memberTransform);
					}

					// The height is then refitted to the text at the current width.
					TextRules.resizeHeight(vtb, vtb.getWidth(), true, 0);

					if (props.get("tailActive") != null && !((Boolean) props.get("tailActive")).booleanValue())
					{
						// disable tail
						tail = 20;
						bubble.setBubble(body, tail);
					}
					else
					{
						// determine tail placement
						Rectangle2D b2 = memberRect;
						// The anchor hangs from the bottom centre at the given angle in radians.
						// For example, a centre x of 150, a bottom of 90 and a distance of 30 give
						// (180, 90) at angle 0 and (150, 120) at π/2. Both keys must be present
						// when the tail is active.
						double angle = ((Number) props.get("tailAngle")).doubleValue();
						double distance = ((Number) props.get("tailDistance")).doubleValue();

						double tx = b2.getCenterX() + distance * Math.cos(angle);
						double ty = b2.getMaxY() + distance * Math.sin(angle);

						Point2D.Double tp = new Point2D.Double(tx, ty);
						bubble.setBubbleAnchor(tp);
					}
				}

				if (props.get("borderColor") != null)
				{
					bubble.setStrokePaint((Paint) props.get("borderColor"));
				}

				if (props.get("borderThickness") != null)
				{
					// A new stroke of the given width is derived from the bubble's current stroke.
					float w = ((Number) props.get("borderThickness")).floatValue();
					Stroke s2 = bubble.getStroke();
					Stroke s1 = SetStrokeAction.setStrokeWidth(w, s2);
					bubble.setStroke(s1);
				}

				if (props.get("foregroundColor") != null)
				{
					Paint p = (Paint) props.get("foregroundColor");
					// Only a plain Color becomes the bubble background; other paints, such as
					// gradients, are ignored.
					if (p instanceof Color)
					{
						bubble.setBackgroundFill((Color) p);
						bubble.setBackgroundFillActive(true);

					}
				}

				// From here on, the settings below apply to the bubble that wraps the text box.
				member = bubble;
			}

			if (properties.get("alpha") != null)
			{
				member.setAlpha(((Number) properties.remove("alpha")).floatValue());
			}
			if (properties.get("visible") != null)
			{
				member.setVisible(properties.remove("visible").toString().equals("true"));
			}
			if (properties.get("canScale") != null)
			{
				member.setScalable(((Boolean) properties.remove("canScale")).booleanValue());
			}
			if (properties.get("scalable") != null)
			{
				member.setScalable(((Boolean) properties.remove("scalable")).booleanValue());
			}
			if (properties.get("protected") != null)
			{
				member.setProtected(((Boolean) properties.remove("protected")).booleanValue());
			}
			if (properties.get("locked") != null)
			{
				member.setLocked(((Boolean) properties.remove("locked")).booleanValue());
			}
			if (properties.get("clonable") != null)
			{
				boolean c = ((Boolean) properties.remove("clonable")).booleanValue();
				if (c)
				{
					member.setLocked(false);
					member.setCloneable(true);
					member.setLocked(true);
				}
				else
				{
					member.setCloneable(false);
				}
			}

			return member;
		}
		return null;
	}

	public VisualMember parseImage(Node node)
	{
		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, TAG_PROPERTY));
		
		String id = null;
		
		if(node.getAttributes().getNamedItem("id")!=null)
		{
			String nid = node.getAttributes().getNamedItem("id").getTextContent();
			if(nid!=null) id = nid;
		}
			
		
		boolean isJPEG = false;
		Object src = null;
		// When both are present, "image_bytes" overrides "source".
		if (properties.get("source") != null)
		{
			src = properties.remove("source");
		}
		if (properties.get("image_bytes") != null)
		{
			src = properties.remove("image_bytes");
		}
		VisualMember member = null;

		if (src instanceof URL)
		{
			URL url = (URL) src;
			
			String s = MiscIO.getFileType(url, true);
			
			// The file type decides whether the image is marked as JPEG. Remote members are loaded
			// as whatever member type the resource yields.
			isJPEG = s.equals("jpg") || s.equals("jpeg");
			
			member = loadRemoteResource(url);
		}
		else if (src instanceof String)
		{
			File f = resourceMap.get(src);
			if (f == null)
			{
				// use substring matching to find the file matching src
				f = null;

				// Falls back to a suffix match. For example, id "c1" and source "pic.png" match
				// any key or temporary file name ending in "c1---pic.png"; the first match in the
				// table's enumeration order is used.
				String tname = id!=null ? id + "---" + src : (String) src;

				Enumeration<String> kenum = resourceMap.keys();
				while (kenum.hasMoreElements())
				{
					String key = kenum.nextElement();
					File value = resourceMap.get(key);
					if (key.endsWith(tname) || value.getName().endsWith(tname))
					{
						f = value;
						break;
					}
				}
				// An unmatched name or a file that no longer exists yields no member.
				if (f == null || !f.exists()) return null;
			}

			String s = MiscIO.getFileType(f, true);
			
			isJPEG = s.equals("jpg") || s.equals("jpeg");
			
			BufferedImage image = ImageUtilities.createBufferedImage(f);
			member = new VisualImage(image, isJPEG);
		}
		else
		{
			return null;
		}

		if (member == null) return null;

		if (properties.get("member filter") != null)
		{
			String filter = properties.remove("member filter").toString();
			VisualImage vi = (VisualImage) member;
			BufferedImage filteredImage = WixiePropertyParser.applyMemberFilter(vi.getBufferedImage(), filter);
			vi.setBufferedImage(filteredImage);
			
			// A filtered JPEG is flagged to be encoded as JPEG again, unless the cameo filter was
			// used.
			if(isJPEG && !filter.equals("cameo.filter")) vi.setTransientValue("encodeImageAsJPEG", Boolean.TRUE);
			
		}

		// Both untransformed size properties must be present and numeric. The member is only ever
		// enlarged: a 100 by 80 member with an untransformed 120 by 80 gets bounds (0, 0, 120,
		// 80).
		int untansformedWidth = ((Number) properties.get("untransformed member width")).intValue();
		int untansformedHeight = ((Number) properties.get("untransformed member height")).intValue();

		if (untansformedWidth > member.getWidth() || untansformedHeight > member.getHeight())
		{
			member.setBounds(new Rectangle2D.Double(0, 0, untansformedWidth, untansformedHeight));
		}

		if (properties.get("transform") != null)
		{
			AffineTransform at = (AffineTransform) properties.remove("transform");
			// Members that accept a transform get the whole sign-flipped transform; others receive
			// only its scale and translation.
			if (member instanceof CanTransform)
			{
				double theta = AffineTransformUtils.getRotationAngle(at);
				if (theta != 0) at.rotate(-theta * 2);
				((CanTransform) member).setTransform(at);
			}
			else
			{

				RectangularTransform rtf = new RectangularTransform(at.getScaleX(), at.getScaleY(), at.getTranslateX(), at.getTranslateY());
				member.transform(rtf);
			}
		}

		// Looks are set after the transform, and consume the shadow keys from the table.
		setupLooks(member, properties);

		if (properties.get("alpha") != null)
		{
			member.setAlpha(((Number) properties.remove("alpha")).floatValue());
		}
		if (properties.get("visible") != null)
		{
			member.setVisible(properties.remove("visible").toString().equals("true"));
		}
		if (properties.get("locked") != null)
		{
			member.setLocked(((Boolean) properties.remove("locked")).booleanValue());
		}
		if (properties.get("clonable") != null)
		{
			boolean c = ((Boolean) properties.remove("clonable")).booleanValue();
			if (c)
			{
				member.setLocked(false);
				member.setCloneable(true);
				member.setLocked(true);
			}
			else
			{
				member.setCloneable(false);
			}
			member.setCloneable(c);
		}

		return member;
	}

	public VisualMember parseShape(Node node)
	{
		Hashtable<String, Object> properties = WixiePropertyParser.parsePoperties(DomUtils.getAllNamedNode(node, TAG_PROPERTY));
		
		String id = null;
		
		if(node.getAttributes().getNamedItem("id")!=null)
		{
			String nid = node.getAttributes().getNamedItem("id").getTextContent();
			if(nid!=null) id = nid;
		}
		
		
		// A shape element without a "shape" property produces no member.
		if (properties.get("shape") == null) return null;
		Shape shape = (Shape) properties.remove("shape");

		VisualShape member = new VisualShape(shape, false);

		if (properties.get("transform") != null)
		{
			AffineTransform at = (AffineTransform) properties.remove("transform");
			double theta = AffineTransformUtils.getRotationAngle(at);
			if (theta != 0) at.rotate(-theta * 2);
			member.setTransform(at);
		}
		if (properties.get("fill") != null)
		{
			// A fill may be a Paint, or a text name of an image resource that is tiled like a
			// canvas fill. An unresolved name gives a null fill.
			Object fill = properties.remove("fill");
			Paint p = null;
			if (fill instanceof Paint) p = (Paint) fill;
			else if (fill instanceof String)
			{
				BufferedImage i = loadResourceImage(id, (String) fill);
				if (i != null)
				{
					p = new CachingTexturePaint(i, new Rectangle2D.Float(0, 0, i.getWidth(), i.getHeight()));
				}
			}

			// A gradient whose end points lie less than 0.001 apart is replaced by black.
			if (p instanceof GradientPaintExt)
			{
				GradientPaintExt gp = (GradientPaintExt) p;
				if (gp.getStart().distance(gp.getEnd()) < 0.001) p = Color.black;
			}

			member.setFill(p);
		}
		if (properties.get("fill active") != null)
		{
			member.setFillActive(((Boolean) properties.remove("fill active")).booleanValue());
		}

		if (properties.get("stroke") != null)
		{
			// The stroke is set before its paint, and each is optional.
			member.setStroke((Stroke) properties.remove("stroke"));
		}
		if (properties.get("stroke fill") != null)
		{
			Object fill = properties.remove("stroke fill");
			Paint p = null;
			if (fill instanceof Paint) p = (Paint) fill;
			else if (fill instanceof String)
			{
				BufferedImage i = loadResourceImage(id, (String) fill);
				if (i != null)
				{
					p = new CachingTexturePaint(i, new Rectangle2D.Float(0, 0, i.getWidth(), i.getHeight()));
				}
			}
			// The same degenerate-gradient rule as the fill applies to the stroke paint.
			if (p instanceof GradientPaintExt)
			{
				GradientPaintExt gp = (GradientPaintExt) p;
				if (gp.getStart().distance(gp.getEnd()) < 0.001) p = Color.black;
			}
			member.setStrokePaint(p);
		}
		if (properties.get("stroke active") != null)
		{
			member.setStrokeActive(((Boolean) properties.remove("stroke active")).booleanValue());
		}
		setupLooks(member, properties);

		if (properties.get("alpha") != null)
		{
			member.setAlpha(((Number) properties.remove("alpha")).floatValue());
		}
		if (properties.get("visible") != null)
		{
			member.setVisible(properties.remove("visible").toString().equals("true"));
		}
		if (properties.get("canScale") != null)
		{
			member.setScalable(((Boolean) properties.remove("canScale")).booleanValue());
		}
		if (properties.get("scalable") != null)
		{
			member.setScalable(((Boolean) properties.remove("scalable")).booleanValue());
		}
		if (properties.get("protected") != null)
		{
			member.setProtected(((Boolean) properties.remove("protected")).booleanValue());
		}
		if (properties.get("locked") != null)
		{
			member.setLocked(((Boolean) properties.remove("locked")).booleanValue());
		}
		if (properties.get("clonable") != null)
		{
			boolean c = ((Boolean) properties.remove("clonable")).booleanValue();
			if (c)
			{
				member.setLocked(false);
				member.setCloneable(true);
				member.setLocked(true);
			}
			else
			{
				member.setCloneable(false);
			}
		}

		return member;
	}

	private void setupLooks(VisualMember member, Hashtable<String, Object> properties)
	{
		// Only the default mouse-state look is configured; the rollover and pressed looks are left
		// as they are.
		Look look = member.getLook(VisualMember.MouseState.DEFAULT);
		LookEffect le = look.getEffect();
		// The shadow is always a drop shadow. Each value falls back to a fixed default when its
		// key is missing.
		le.setShadowType("drop");

		if (properties.get("shadow offset") != null)
		{
			le.setShadowOffset(((Number) properties.remove("shadow offset")).doubleValue());
		}
		else
		{
			le.setShadowOffset(10.0);
		}

		if (properties.get("shadow angle") != null)
		{
			// The file stores the angle in degrees; it is converted to radians, with a default of
			// 45 degrees.
			double angle = ((Number) properties.remove("shadow angle")).doubleValue();
			double rad = Math.toRadians(angle);
			le.setShadowAngle(rad);
		}
		else
		{
			le.setShadowAngle(Math.toRadians(45.0));
		}

		if (properties.get("shadow blur") != null)
		{
			// The stored blur is halved: a blur of 8 gives an amount of 4. The default amount is
			// 5.
			le.setShadowAmount(((Number) properties.remove("shadow blur")).doubleValue() * 0.5);
		}
		else
		{
			le.setShadowAmount(5.0);
		}

		if (properties.get("shadow alpha") != null)
		{
			le.setShadowOpacity(((Number) properties.remove("shadow alpha")).doubleValue());
		}
		else
		{
			le.setShadowOpacity(1.0);
		}

		if (properties.get("shadow on") != null)
		{
			// The shadow stays off unless "shadow on" is present and true.
			le.setActive(((Boolean) properties.remove("shadow on")).booleanValue());
		}
		else
		{
			le.setActive(false);
		}
	}

	private String getNodeType(Node node)
	{
		// Returns the text of the type child, or null when there is none.
		Node typeNode = DomUtils.findChildNode(node, TAG_TYPE);
		if (typeNode == null) return null;

		return typeNode.getTextContent();
	}

	/**
	 * Widens HTMLEditorKit's protected getParser to public.
	 */
	class HTMLParse extends HTMLEditorKit
	{
		public HTMLEditorKit.Parser getParser()
		{
			return super.getParser();
		}
	}

	private VisualMember loadRemoteResource(URL url)
	{
		try
		{
			AuthenticatingURL aurl = AuthenticatingURL.create(url);
			VisualMember[] m = VisualMember.createVisualMember(aurl, taskDescription);
			if (taskDescription != null && taskDescription.isCancelled()) return null;
			// Only the first member the resource yields is kept. Cancellation, an empty result or
			// an exception all give null.
			if (m == null || m.length <= 0) return null;
			return m[0];
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private BufferedImage loadResourceImage(String id, String resource)
	{
		BufferedImage image = null;
		// Resource files are stored with a "---" separator between owner and name, so id "c1" and
		// resource "bg.png" are looked up as "c1---bg.png", first by exact key and then by suffix
		// match on keys or temporary file names.
		String rname = id + "---" + resource;
		File f = null;

		if (resourceMap.get(rname) == null)
		{
			Enumeration<String> kenum = resourceMap.keys();
			while (kenum.hasMoreElements())
			{
				String key = kenum.nextElement();
				File value = resourceMap.get(key);
				if (value == null) continue;
				if (key.endsWith(rname) || value.getName().endsWith(rname))
				{
					f = value;
					break;
				}
			}
		}
		else
		{
			f = resourceMap.get(rname);
		}

		if (f != null)
		{
			image = ImageUtilities.createBufferedImage(f);
		}
		else if (projectURL != null)
		{
			try
			{
				// With no local match, the same composed name is appended to the project URL; a
				// malformed URL leaves the image null.
				image = ImageUtilities.createBufferedImage(new URL(projectURL + rname));
			}
			catch (MalformedURLException e)
			{

			}
		}
		return image;
	}

	private void scaleStrokes(DocumentNode node, AffineTransform at)
	{
		DocumentNode[] children = node.getChildArray();
		if (children == null || children.length == 0) return;

		// The scale factor is the mean of the two scale terms. For example, scales of 2 and 1 give
		// 1.5, which turns a stroke width of 4 into 6.
		float scale = (float) ((at.getScaleX() + at.getScaleY()) * 0.5);
		DocumentNode[] hs = DocumentNodeUtils.isolateInstancesOf(children, HasStroke.class);

		for (DocumentNode n : hs)
		{
			HasStroke hasStroke = (HasStroke) n;
			Stroke stroke = hasStroke.getStroke();
			float width = SetStrokeAction.getStrokeWidth(stroke);
			SetStrokeAction.setStrokeWidth(width * scale, hasStroke);
		}
		// The recursion scales each descendant that has a stroke exactly once, in the call made on
		// its parent. The node passed in is itself never scaled.
		for (DocumentNode n : children)
		{
			scaleStrokes(n, at);
		}
	}

	private AudioEntry loadAudioEntry(Object soundURL)
	{
		AudioEntry entry = null;
		if(soundURL instanceof URL)
        {
        	try
			{
				URL url = (URL)soundURL;
				// A remote sound is downloaded to a temporary file named after the URL's last path
				// segment, without its suffix, and the entry takes that name. Any failure returns
				// null.
				String type = MiscIO.getFileType(url,true);
				
				String s = url.toString();
				String fileName = s.substring(s.lastIndexOf("/")+1);
                fileName = MiscIO.getFileNameWithoutSuffix(fileName);
				
				File file = FileManager.createTempFile(-1, null, fileName, type, true);
				MiscIO.downloadURL(url, file, taskDescription);
				entry = new AudioEntry(0, file, fileName);
				entry.setLooping(false);
			}
			catch (Exception e)
			{
				// Fail silently
			}
        }
        else if(soundURL instanceof String)
        {
        	// A local sound is found by exact resourceMap key and labeled with the localized
        	// recorded-audio name.
        	File f = resourceMap.get(soundURL.toString());
        	if(f!=null)
        	{
        		try
				{
					entry = new AudioEntry(0, f, Strings.Get("RecordedAudio"));
					entry.setLooping(false);
				}
				catch (UnsupportedEncodingException e)
				{
				}
        	}
        }
		return entry;
	}

	/**
	 * Specifies the name of the canvas page to be imported or the default page if null
	 */
	public void setTargetPage(String page)
	{
		this.targetPage = page;
		// Clears any page index, so setting a page name and setting a page index exclude each
		// other.
		this.targetPageIndex = -1;
	}

	/**
	 * Specifies the index of the canvas page to be imported or the default page if less than zero
	 */
	public void setTargetPageIndex(int pageNumber)
	{
		this.targetPageIndex = pageNumber;
		// Clears any page name; a negative index makes parseCanvasGroup build the whole group.
		this.targetPage = null;
	}
}
