package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.P4LBrowser;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * A library node backed by the Pics4Learning image service: the root,
 * a category or subcategory query, or a single image.
 */
public class Pics4LearningLibraryObject implements ResourceObject {
    public static final String queryBase = P4LBrowser.urlBase + "query.xml?";
    
    public static String getPicsQueryBase(){        
        // The app ID is left out when the abbreviated application ID contains "null", so a missing
        // ID never reaches the query string.
        String appID = Application.getAbbreviatedApplicationID().contains("null")?"":"&appID="+Application.getAbbreviatedApplicationID();
        // The default locale is read on every call, so a locale change shows up in the next query
        // URL without any cached state.
        return queryBase+"&locale="+Locale.getDefault()+""+appID;
    }
    
    public static String getPicsCategoryBase(){
        return getPicsQueryBase()+"&category=root";
    }

    public static final long thresholdErrorWait = 2500L;
    
    ExtendedURL url;
    LibraryPanel library;
    
    /**
     * <tt>true</tt> for the root node of the Pics4Learning library; only
     * the root can be searched.
     */
    boolean isRoot = false;
    
    /**
     * Represents the root node of the library.  This constructor allows you
     * to not have a LibraryPanel for the <code>searchChildren</code> method
     * to work (which creates a node on-the-fly).
     */
    public Pics4LearningLibraryObject(LibraryPanel library) {
        this.library = library;
        // The root URL is the category base; getLibraryKey compares against the same string, so
        // both must be built the same way.
        url = new ExtendedURL(getPicsCategoryBase());
        url.setName("Pics4Learning");
        url.put("icon", P4LBrowser.urlBase + "library_icon.png");
        
        isRoot = true;
    }
    
    public void setLibraryPanel(LibraryPanel libraryPanel){
        // The panel can be attached only once; a second call throws even if it passes the same
        // panel.
        if(library!=null) throw new IllegalArgumentException("a library panel is already defined");
        library = libraryPanel;
    }
    
    /**
     * Represents a node to the current library.  A "levenshtein" entry
     * of the url, if present, becomes the weight of this node.
     * @param url A valid Pics4Learning url to be entered in the library
     *  panel.
     */
    public Pics4LearningLibraryObject(final LibraryPanel library, final ExtendedURL url) {
        this.library = library;
        this.url = url;
        
        // A non-numeric "levenshtein" value is ignored and the weight stays at -1.
        if(url.get("levenshtein")!=null){
            try{
                int l = Integer.parseInt((String)url.get("levenshtein"));
                setWeight(l);
            } catch (Exception e){}
        }                
    }

    /**
     * Represents a node to the current library.
     * @param url A valid Pics4Learning url to be entered in the library
     *  panel.
     */
    public Pics4LearningLibraryObject(final LibraryPanel library, final URL url) {
        this.library = library;
        this.url = new ExtendedURL(url);
    }
    
    public String getLibraryKey(){
        // Only the root category URL has a library key; any locale or app ID change between
        // building and comparing makes this return null.
        if(url.toString().equals(getPicsCategoryBase())) return "library.pics4learning";
        else return null;
    }
    
    /**
     * Returns the full name of the node.
     */
    public String getName() {
        return url.getName();
    }
    
    /**
     * Sets the name of the node.
     * @param name A non-<tt>null</tt> String to set the name of the node to.
     */
    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException();
        }
        url.setName(name);
    }
    
    /**
     * Provides an optional caption for the node.  Will return <code>null</code>
     * if it isn't defined.
     */
    public String getCaption(){
        return (String)url.get("caption");
    }
    
    /**
     * Determines if there are children.  There are if the URL
     * was a query.
     *
     * @return True if this is a query (and thus searchable).
     */
    public boolean isResourceContainer() {
        // Any URL containing "?" counts as a container, including a search query and not just
        // categories.
        return(urlIsQuery(url.getURL()));
    }
    
    
    /**
     * Returns an array of ResourceObject object that represent
     * all the children of this ResourceObject object.
     */
    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable) {
        // Returns null, not an empty array, when the service is unavailable, on a failed or
        // cancelled download, and whenever children go into a list model.
        if (!Pics4Learning.isAvailable()){
            return null;
        }
        
        ResourceObject[] children = null;

        Vector<ExtendedURL> v = parseURL(url.getURL(), cancellable);
	
	// If it went poorly (or was stopped)
	// just return what we have.
	if(v == null)
	    return null;
	
	// If we are adding it to the list model
	// attach everything to the query.
	if(lm != null){
	    // With a panel, each child is added one at a time through the panel; without one, all
	    // children are added to the model in a single batch.
	    if(library != null){
		// Parse it
		for (int i=0;i<v.size();i++){
		    // Put it in the out box and continue success
		    if (cancellable != null && cancellable.isCancelled()) return null;
		    Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library,
										   v.get(i));
		    lo.setParent(this);
		    library.addToList(lm, lo, null, cancellable);
		}
	    }
	    else{
		Vector<Pics4LearningLibraryObject> newLibraryObjects = new Vector<Pics4LearningLibraryObject>();
		for (int i=0;i<v.size();i++){
		    // Put it in the out box and continue success
		    if (cancellable != null && cancellable.isCancelled()) return null;
		    Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library,
										   v.get(i));
		    lo.setParent(this);
		    newLibraryObjects.add(lo);
		}
		lm.addAll(newLibraryObjects.toArray());
	    }

	    return null;
	}

	// Otherwise, actually construct the array of children
	// to be added.
	else{	    
	    children = new ResourceObject[v.size()];
	    for (int i=0;i<children.length;i++){
		// Put it in the out box and continue success
		if (cancellable != null && cancellable.isCancelled()) return null;
		Pics4LearningLibraryObject lo = new Pics4LearningLibraryObject(library,v.get(i));
		lo.setParent(this);
		children[i] = lo;
	    }
            
	    // A cancel that arrives after the last child still discards the whole array.
	    if (cancellable != null && cancellable.isCancelled()) return null;
            
	    return children;
	}

    }
    
    /**
     * Gets the ExtendedURL used to create this object
     * (for your convenience!)
     */
    public ExtendedURL getURL(){
        return url;
    }
    
    // Returns true if the URL is a Pics4Learning query.
    private boolean urlIsQuery(URL u){
        String s = u.toString();
        
        return(s.indexOf("?")!=-1);
    }
    
    // Parses a URL if it is a Pics4Learning query into categories,
    // subcategories and images.  Anything else it just ignores.
    public Vector<ExtendedURL> parseURL(URL url, Cancellable cancellable){
	return parseURL(url, cancellable, null);
    }

    public Vector<ExtendedURL> parseURL(URL url, Cancellable cancellable, BufferedReader br){
        /**
         * Determine if we should output the Pics4Learning library response.
         */
        boolean debug = (PreferenceManager.roaming==null)?false:PreferenceManager.roaming.getBoolean("Pics4LearningLibraryObject.debug", false);        
        byte[] xml = null;
	
	// Only download the XML if a previously created one
	// wasn't passed in.
	if(br == null){
	    // Go to the URL and load the source.  The monitor is bound to
	    // the cancellable so we can halt things if the query takes forever.
	    TaskDescription monitor = new TaskDescription();
	    if (cancellable != null) monitor.bind(cancellable);
	    // A failed download is not checked here; the null bytes make the stream constructor below
	    // throw, which the catch turns into a null result.
	    xml = MiscIO.download(url, monitor);
	}

        // Build a list of query entries to return.  They can be subcategories
        // (that imply new nodes) or fully qualified nodes that point directly
        // to pictures.
        Vector<ExtendedURL> v = new Vector<ExtendedURL>();

        // Parse it
        try {
            String s2;
                    
	    if(br == null){
		// Create a reader to parse it.
		ByteArrayInputStream bais = new ByteArrayInputStream(xml);
		
		// Decode the response as ISO-8859-1.
		Charset cs = Charset.forName("ISO-8859-1");
		InputStreamReader isr = new InputStreamReader(bais, cs);
		br = new BufferedReader(isr);
	    }
            
            // Determine if we are doing a root query or something different.
            boolean isRootQuery = (url.toString().indexOf("category=root") != -1);
        
            if(debug) System.out.println("Pics4LearningLibraryObject source for: "+url.toString());
            
            // The category named in the queried URL, without any
            // "&subcategory=..." part.
            String urlParent = null;
            if(url.toString().contains("category=")){
                // Takes everything after "category=", decodes only "+" and "%20" as spaces and
                // "\'" as "'", e.g. "category=Holidays+Fall" gives "Holidays Fall".
                urlParent = (url.toString().substring(url.toString().indexOf("category=")+"category=".length())).replace("+", " ").replace("%20", " ").replace("\\'", "'");
            }
            if(urlParent != null && urlParent.contains("&subcategory")){                
                // Cuts at the first "&", so any parameter after the category is dropped only when
                // a subcategory parameter is present.
                urlParent = urlParent.substring(0,urlParent.indexOf("&"));
            }
            
            // The parent of an image.  It isn't reset because
            // the first element should be a subcategory and then follow
            // by images.  If you have a sub-sub-category, you get one
            // level deep only.
            String parent = null;

            // Read line-by-line and strip.
            // Process into nodes that reference Pics4Learning.com categories
            // and <image>s (nodes that represent real images).
            
            for(s2=br.readLine();s2!=null;s2=br.readLine()) {
                if(debug) System.out.println(s2);
                s2 = s2.trim();
                // Lines are matched by their trimmed start, so each tag must begin its own line.
                if (s2.startsWith("<category")){
                    // <category title="Holidays">
                    parent = parseTag(s2);

                    // Categories become child nodes only for a root query; otherwise they only set
                    // the parent used to filter subcategories.
                    if (isRootQuery){
                        // Get rid of the url, and add a query instead that points
                        // to the category
                        String epath = getPicsQueryBase()+"&category="+parent;
                        // Spaces become "+" here but "%20" in subcategory URLs; the urlParent
                        // decoding above accepts both.
                        epath = MiscIO.replaceText(epath, " ", "+");                        
                        epath = MiscIO.replaceText(epath, "'", "\\'");                        
                        ExtendedURL eu = new ExtendedURL(new URL(epath));
                        eu.setName(parent);
                        eu.put("parent", this);

                        if(s2.indexOf("icon=") != -1){
                            String si = parseTag(s2.substring(s2.indexOf("icon=")));
                            if((si != null) && (si.length() > 0))
                                eu.put("icon", si);
                        }

                        // store the node we wish to add to the library panel.
                        v.add(eu);
                    }
                }
                else if (s2.startsWith("<subcategory")){
                    String child = parseTag(s2);
                    
                    // Subcategories are kept only when they belong to the queried category; a
                    // subcategory seen before any category line makes parent null and throws,
                    // ending the parse with null.
                    if(!isRootQuery && (urlParent == null || parent.equals(urlParent))){
                        // Get rid of the url, and add a query instead that points
                        // to the subcategory
                        String epath = getPicsQueryBase()+"&category="+parent+"&subcategory="+child;
                        epath = MiscIO.replaceText(epath, " ", "%20");
                        epath = MiscIO.replaceText(epath, "'", "%27");
                        ExtendedURL eu = new ExtendedURL(new URL(epath));
                        eu.setName(child);
			eu.put("parent", this);

                        if(s2.indexOf("icon=") != -1){
                            String si = parseTag(s2.substring(s2.indexOf("icon=")));
                            if((si != null) && (si.length() > 0))
                                eu.put("icon", si);
                        }

                        // store the node we wish to add to the library panel.
                        v.add(eu);
                    }
                }
                else if (s2.startsWith("<image>")){
                    // <image><src>...</src><thumbsrc>...</thumbsrc><name>...</name><photographer>...</photographer><date>...</date><width>...</width><height>...</height><size>...</size><thumbwidth>...</thumbwidth><thumbheight>...</thumbheight><icon>...</icon></image>
                    // ...where the <icon> reference may or may not be defined.
                    String k = "";
                    // Assumes a line follows "<image>"; at end of input this throws and the whole
                    // result becomes null.
                    s2 = br.readLine().trim();
                    while (s2 != null && !s2.startsWith("</image>")){
                        k+=s2+"\n";
                        s2 = br.readLine();
                        if(s2!=null) s2 = s2.trim();
                    }

                    // k represents a set of keys to be parsed from the
                    // XML blob.
                    ExtendedURL eu = parseKeys(k);
                    // Images without a src are skipped; images with missing or non-numeric
                    // thumbnail sizes throw instead.
                    if(eu != null){
			eu.put("parent", this);
			// store the node we wish to add to the library panel.
			v.add(eu);
		    }
                }
                // Discard everything else.
            }

            // The reader is closed only on success, including a reader supplied by the caller.
            br.close();

            return(v);
        } catch (Exception e) {
            ErrorManager.println(e);
            return null;
        }
    }

        
    /**
     * Returns the text between the first two double quotes, e.g. title="Holidays" gives Holidays;
     * null if there are fewer than two quotes.
     */
    protected String parseTag(String s){
        try{
            String n = s.substring(s.indexOf("\"") + 1);
            n = n.substring(0, n.indexOf("\""));
            return(n);
        } catch (Exception e){
            // not found
            return null;
        }
    }

    private ExtendedURL parseKeys(String keys){
        try {
	    Hashtable<String,String> hashtable = new Hashtable<String,String>();
	  
	    BufferedReader br = new BufferedReader(
		new StringReader(keys)
	    );
	  
	    String nextLine = br.readLine();
	    String key = null,
		   data = null,
		   s = "";
	
	    while(nextLine != null){
		// Lines are joined until the closing tag appears, so a value may span lines, but the line
		// breaks inside it are lost.
		s += nextLine;		
		s = s.trim();
		
		// <src>http://www.pics4learning.com/archive/pictures/example.jpg</src>
		
		// See what key we are looking for and
		// cut that much off of the line.
		if((key == null) && (s.charAt(0) == '<')){
		    s = s.substring(1);
		    key = s.substring(0, s.indexOf(">"));
		    s = s.substring(key.length() + 1);
		}
		
		// If we are looking for our corresponding closing tag.
		// Compose what we found as an output.
		if(s.indexOf("</" + key + ">") != -1){
		    data = s.substring(0, s.indexOf("</" + key + ">"));
		    // Spaces are escaped only in values starting with "http:/", so the src can be turned
		    // into a URL.
		    if(data.startsWith("http:/"))
			data = MiscIO.replaceText(data," ","%20");
		    hashtable.put(key, data);
		    
		    s = "";
		    key = null;
		}
		
		nextLine = br.readLine();
	    }
	      
	    String wt = hashtable.get("thumbwidth");
	    String ht = hashtable.get("thumbheight");
	  
	    // Fails if the thumbnail dimensions are missing or not numbers.
	    int wti = Integer.parseInt(wt);
	    int hti = Integer.parseInt(ht);
	  
	    if(hashtable.get("src") == null) return(null);
	  
	    // Copy every key onto the image URL.
	    ExtendedURL eu = new ExtendedURL(new URL(hashtable.get("src")));
	    Enumeration<String> e = hashtable.keys();
	    while(e.hasMoreElements()){
		String k = e.nextElement();
		eu.put(k, hashtable.get(k));
	    }
            
            if(hashtable.get("name")!=null) eu.setName(hashtable.get("name")); // put() an entry, sure, but also set the name.
	    if(hashtable.get("icon") != null){
		eu.put("icon", hashtable.get("icon"));
	    }
	
          return(eu);
	} catch(IOException e){
	    // this shouldn't happen when parsing strings.
	    ErrorManager.println(e);
	    throw new RuntimeException(Strings.Get("LibraryPanel.ImageRetrieveError"));
	}        
    }
    
    /**
     * Returns the object associated with this node.
     * @return An object.
     */
    public Object getObject() {
        return url;
    }
           
   /**
     * Returns the parent node of this node, found in this LibraryPanel.
     * @return The parent, <code>null</code> if this is a root.
     */
    public ResourceObject getParentObject() {
        // The parent may be stored as a URL, an ExtendedURL or a node; the URL forms are wrapped
        // in a new node on each call.
        Object p = url.get("parent");
        
        if(p==null) return null;
        else if (p instanceof ExtendedURL) return new Pics4LearningLibraryObject(library,(ExtendedURL)p);
        else if (p instanceof URL) return new Pics4LearningLibraryObject(library,(URL)p);
        else if (p instanceof ResourceObject) return (ResourceObject)p;
        else return null;
    }
    
    /**
     * Sets the parent of this Pics4Learning node.
     * @param parent The parent.
     */
    public void setParent(Object parent){
	url.put("parent", parent);
    }
    
    
    /**
     * Returns the label to associate with this ResourceObject.
     */
    public ResourceLabel getResourceLabel() {
        return(new URLLibraryFileLabel(this));
    } 
    
    /**
     * Returns a URL as a library label.
     */
    class URLLibraryFileLabel extends LibraryFileLabel {
        /**
         * Constructs and displays a new instance of the
         * label class.
         *
         * @param lo The node this label shows.
         */
        public URLLibraryFileLabel(Pics4LearningLibraryObject lo) {
            super(lo, Pics4LearningLibraryObject.this.library);
            
            initialize(null, lo.getURL());
            
            // Set the tooltip
            if (!lo.isResourceContainer()) {
                ExtendedURL eu = lo.getURL();
                String n = (String)eu.get("name");
                String p = (String)eu.get("photographer");
                String w = (String)eu.get("width");
                String h = (String)eu.get("height");
                String s = (String)eu.get("size");
                String caption = lo.getCaption();
                
                // Round the size
                try{
                    // Bytes become whole kilobytes, e.g. 5000 gives "4k"; a missing or non-numeric
                    // size is left unchanged.
                    s = (Integer.parseInt(s)/1024)+"k";
                } catch(Throwable t){};
                
                tooltip = null;
                
                if(caption != null){
                    text = caption;
                    setText(text);
                    setToolTipText(caption);
                }
                else{
                    setToolTipText(n);
                }
            } else {
                // If this is a folder, and icon was set, enable the icon
                // (since when we get a folder, an icon thumbnail isn't shown,
                // the default folder icon is)
                ExtendedURL eu = lo.getURL();
                if(eu.get("icon")!=null){
                    // Marking the label not updated makes a folder with an icon load that icon
                    // instead of keeping the default folder image.
                    setUpdated(false);
                }
            }            
        }
    }

    /**
     * <tt>Pics4Learning.com</tt> supports searching the actual Pics4Learning
     * library above the repository-wide search criteria.
     */
    public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable){
        // Only the root can search because the results come from one service-wide query, not from
        // this node's own children.
        if(!isRoot){
            System.err.println("Pics4LearningLibraryObject.searchChildren cannot be called on non-root objects.");
            return(new ResourceObject[0]);
        }
            
        // Ask Pics4Learning for the search results.
	Vector<ResourceObject> children = new Vector<ResourceObject>();
	
        try{
            String word = query.getRawQuery(true); // get the raw query, since we are using the Pics4Learning query engine.
            String s = getPicsQueryBase()+"&query="+URLEncoder.encode(word, "UTF-8");
            
            Pics4LearningLibraryObject q = new Pics4LearningLibraryObject(library, new URL(s));
            
            ResourceObject[] results = null;
            // A null model makes listChildren return the array, so the exact-match filter below
            // can read each weight.
            results = q.listChildren((SortedListModel)null, cancellable);

	    if(results != null){
		for(int i = 0; i < results.length; i++){
		    // Do exact matches only?
		    if((query.getExactMatchesOnly() && (results[i].getWeight() == 0)) || (query.getExactMatchesOnly() == false)){
			if(lm != null) library.addToList(lm, results[i], null, cancellable);
			else children.add(results[i]);
		    }
		}
	    }            
        }catch (Exception e){
                e.printStackTrace();
        }
        
        return(children.toArray(new ResourceObject[children.size()]));
    }

    public int getChildCount(){
	// -1 means the count is unknown, so callers must call listChildren.
	return(-1);
    }

    /**
     * Determines if two Pics4Learning nodes are the same.
     */
    public boolean equals(Object obj){
        if(obj == this) return(true);
        if(!(obj instanceof Pics4LearningLibraryObject)) return(false);
        Pics4LearningLibraryObject p = (Pics4LearningLibraryObject)obj;
        // Equality uses the URL string only, but hashCode is not overridden.
        return(p.url.toString().equals(url.toString()));
    } 
    
    Comparator defaultComparator;
    public Comparator getSortOrderForChildren(){
        if(defaultComparator == null) defaultComparator = new LibraryFileLabelComparator();
        return(defaultComparator);
    }
    
    public boolean isMissing(){ return(false); }
     
    int weight = -1;
    public int getWeight(){ return(weight); }
    public void setWeight(int weight){
        this.weight = weight;
    }
    
    /**
     * Does nothing; the current locale is read whenever a query URL is built.
     */
    public void updateLocale(Locale l){
    }
}
