package com.t4l.export.html;

import com.t4l.io.FindReplaceResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * An HTMLResourceManager for EPUB. Aside from the normal resource manager
 * operations, this can also build the NavDocument and publication 
 * metadata (OPF) for the EPUB.
 */
public class EPUBResourceManager extends HTMLResourceManager {

	/*
	 * Some notes:
	 * The OPF lists the name of every resource paired with a media type in one
	 * manifest list. There's also a separate spine list, which is an in-order index.
	 * 
	 * We put all items on the manifest list. The spine list is a subset of the
	 * manifest list containing all the XHTML items, in the order they were added.
	 */
	
	private String rootDir;
	private LinkedHashMap<String, String> tocPages = new LinkedHashMap<String, String>(); //HREF => page title
	private LinkedHashMap<String, String> manifestItems = new LinkedHashMap<String, String>(); //id => HREF
	/**
	 * Times are formatted in UTC to match the literal 'Z' suffix; the time zone is set in the
	 * static block below.
	 */
	private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	private static final HashMap<String, String> MEDIA_TYPES = new HashMap<String, String>();
	
	static {
		// Keys are lower-case suffixes, so lookups must lower-case the suffix first; a resource
		// whose suffix is not listed has no media type and stays off the manifest.
		MEDIA_TYPES.put("gif",  "image/gif");
		MEDIA_TYPES.put("jpg",  "image/jpeg");
		MEDIA_TYPES.put("jpeg", "image/jpeg");
		MEDIA_TYPES.put("png",  "image/png");

		MEDIA_TYPES.put("wav",  "audio/wav");
		MEDIA_TYPES.put("mp3",  "audio/mpeg");

		MEDIA_TYPES.put("html", "application/xhtml+xml");
		MEDIA_TYPES.put("xhtml","application/xhtml+xml");

		MEDIA_TYPES.put("css",  "text/css");
		
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Create a new EPUBResourceManager.
	 */
	public EPUBResourceManager() {
		super();
		// The mimetype file must sort first, so the table is a TreeMap ordered by
		// ResourceComparator rather than the map the superclass created.
		resourceTable = new TreeMap<String, ResourceWriter>(new ResourceComparator());
	}
	
	/**
	 * Returns the media type for a resource, based on its (case-insensitive) suffix.
	 * @param resource the resource name
	 * @return the media type, or null if it is unknown.
	 */
	public String getMimeTypeForResource(String resource) {
		// Lower-casing lets "Photo.PNG" map to image/png.
		String ext = MiscIO.getSuffix(resource).toLowerCase();
		return MEDIA_TYPES.get(ext);
	}
	
	@Override
	public String addResource(String assetFileName, ResourceWriter writer) {
		return addResource(assetFileName, writer, null); //Not in content nav
	}

	/**
	 * Adds a resource to the resource manager.
	 * @param assetFileName the target relative file name for the resource being written.
	 * @param writer the ResourceWriter
	 * @param tocDisplayName the [display name] to put in the Table of Contents menu.
	 * @return the actual file name which will be written to. This may differ from the 
	 * filename in the request when resources that have the same file name are written.
	 */
	public String addResource(String assetFileName, ResourceWriter writer, String tocDisplayName) {
		// The superclass may rename the file when a name is already taken, so the prefix and
		// manifest work use the returned name, not the requested one.
		assetFileName = super.addResource(assetFileName, writer);
		
		//Remove the root directory prefix if there is one.
		if (rootDir != null && assetFileName.startsWith(rootDir)) {
			// replaceFirst treats rootDir as a regular expression, so a rootDir holding characters
			// such as "." matches more loosely than a plain prefix.
			assetFileName = assetFileName.replaceFirst(rootDir, "");
		}
		
		addToManifest(assetFileName);
		
		if (tocDisplayName != null) {
			// A LinkedHashMap keeps TOC entries in the order pages were added, which becomes the
			// order of the nav list.
			tocPages.put(assetFileName, tocDisplayName);
		}
		return assetFileName;
	}
	
	@Override
	public String addUniqueResource(String assetFileName, ResourceWriter writer) {
		assetFileName = super.addUniqueResource(assetFileName, writer);
		
		//Remove the root directory prefix if there is one.
		if (rootDir != null && assetFileName.startsWith(rootDir)) {
			assetFileName = assetFileName.replaceFirst(rootDir, "");
		}
		
		addToManifest(assetFileName);
		
		return assetFileName;
	}
	
	/**
	 * Set the root directory. The default root directory is null (no remapping). Any files found in 
	 * the root directory will have that directory prefix removed from their returned names.
	 * 
	 * @param rootDirectory the relative root directory
	 */
	public void setRootDirectoryForContent(String rootDirectory) {
		rootDir = rootDirectory;
	}
	
	/**
	 * Create a NavDocument in XHTML for the EPUB case.
	 * @return the name of the file written
	 */
	public String addNavDocument() {
		StringBuilder pageList = new StringBuilder();
		
		for (String href : tocPages.keySet()) {
			// Titles are escaped for XML; hrefs are inserted as-is.
			pageList.append("        \t<li><a href=\"" + href + "\">" + StringEscapeUtils.escapeXml(tocPages.get(href)) + "</a></li>\n");
		}
		
		HashMap<String, String>  keyAndReplacementsMap = new HashMap<String, String>();
		keyAndReplacementsMap.put("[T4L_TOC_PAGE_LIST]", pageList.toString());

		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
								"export/html/resources/epub/nav.xhtml", keyAndReplacementsMap);
		
		// nav.xhtml is never put on the manifest, because shouldAddToManifest excludes that name.
		return addUniqueResource("nav.xhtml", resourceWriter);
	}

	/**
	 * Adds the publishing metadata file, called the "packaging document" by ePUB. 
	 * It is written as "content.opf".
	 * 
	 * @param projectNameValue the project's name
	 * @param authorNames the names of the authors
	 * @return the name of the file written
	 */
	public String addPackageDocument(String projectNameValue, Set<String> authorNames) {
		// Author names are joined with ", " in the set's iteration order; an empty set gives
		// "Anonymous".
		StringBuilder author = new StringBuilder();
		for (String name : authorNames) {
			if (author.length() != 0) {
				author.append(", ");
			}
			author.append(name);
		}
		
		if (author.length() == 0) {
			//Always list an author.
			author.append("Anonymous");
		}
		
		StringBuilder spineList = new StringBuilder();
		StringBuilder manifestList = new StringBuilder();
		String cover = null;
		// Manifest order follows insertion order, so the spine lists XHTML pages in the order they
		// were added.
		for (String id : manifestItems.keySet()) {
			String url = manifestItems.get(id);
			// This lookup lower-cases the suffix, as addToManifest does, so mediaType is
			// non-null here.
			String mediaType = getMimeTypeForResource(url);
			manifestList.append(
								"        <item id=\"" + id + "\" href=\"" + url + "\" " +
																"media-type=\"" + mediaType + "\" ");
			
			if (mediaType.equals("application/xhtml+xml")) {
				spineList.append("        <itemref idref=\"" + id + "\"/>\n");
			}
			else if (mediaType.startsWith("image")) {
				//The first image is marked as the cover image.
				if (cover == null) {
					// Only the first image in insertion order is marked as the cover; if there are
					// no images, cover stays null.
					cover = id; //Store the ID of the book's cover image
					manifestList.append("properties=\"cover-image\" ");
				}
			}
			manifestList.append("/>\n");
		}
		
		Date now = Calendar.getInstance().getTime();
		String dateString = dateFormatter.format(now);
		
		HashMap<String, String> keyAndReplacementsMap = new HashMap<String, String>();
		// The book id is the author string plus the project name, e.g. "Ann, Bob.MyBook".
		keyAndReplacementsMap.put("[T4L_BOOK_ID]",         author + "." + projectNameValue);
		keyAndReplacementsMap.put("[T4L_PROJECT_NAME]",    projectNameValue);
		keyAndReplacementsMap.put("[T4L_STUDENT_NAME]",    author.toString());
		keyAndReplacementsMap.put("[T4L_COVER_PAGE]",      cover);
		keyAndReplacementsMap.put("[T4L_MODIFIED_DATE]",   dateString);
		keyAndReplacementsMap.put("[T4L_MANIFEST_LIST]",   manifestList.toString());
		keyAndReplacementsMap.put("[T4L_SPINE_LIST]",      spineList.toString());

		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
				"export/html/resources/epub/content.opf", keyAndReplacementsMap);
		
		// The package document is added last, after every other resource, so the manifest is
		// complete when it is built.
		return addUniqueResource("content.opf", resourceWriter);

	}
	
	/**
	 * Determines if the resource should be added to the manifest.
	 * @param resource the name of the resource
	 * @return true if the resource should be added, false otherwise.
	 */
	private boolean shouldAddToManifest(String resource) {
		//The nav document and resources without a known media type (such as the
		//extensionless mimetype file) are left out.
		if (resource.equals("nav.xhtml")) 
			return false;
		
		String ext = MiscIO.getSuffix(resource);
		return ext != null && MEDIA_TYPES.get(ext.toLowerCase()) != null;
	}
	
	/**
	 * Add the resource to the manifest if needed.
	 * @param resource the resource being added.
	 */
	private void addToManifest(String resource) {		
		if (shouldAddToManifest(resource)) {
			// The id is the bare file name with dots turned into dashes, e.g. "images/a.b.png"
			// gives "a-b-png".
			int lastSlashIndex = resource.lastIndexOf("/");
			
			if (lastSlashIndex < 0) {
				lastSlashIndex = 0;
			}
			else {
				lastSlashIndex = lastSlashIndex + 1;
			}
			
			//The id is the file name with dots replaced by dashes.
			String simpleResourceName = resource.substring(lastSlashIndex,  resource.length());
			simpleResourceName = simpleResourceName.replace(".", "-");
			// Two files with the same bare name in different folders share one id, and the later
			// one replaces the earlier entry.
			manifestItems.put(simpleResourceName, resource);
		}
	}

	/**
	 * The mimetype file must be first, all other files are sorted by name, with nulls last.
	 */
	private class ResourceComparator implements Comparator<String> {
		
		public int compare(String o1, String o2) {
			// "mimetype" sorts before all other names, and null sorts after all of them.
			boolean o1IsMime = o1 != null && o1.equals("mimetype");
			boolean o2IsMime = o2 != null && o2.equals("mimetype");
			
			if (o1IsMime && o2IsMime)
				return 0;
			else if (o1IsMime)
				return -1;
			else if (o2IsMime)
				return 1;
			
			if (o1 != null && o2 != null)
				return o1.compareTo(o2);
			else {
				if (o1 == null) 
					return 1;
				else if (o2 == null) 
					return -1;
				else
					return 0;
			}
		}
		
	}
}
