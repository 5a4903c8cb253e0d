/*
 * Presents iTunes playlists and tracks to a library panel as a browsable tree of resource objects.
 * The object with no parent is the root: it lists playlists that have at least one track, ordered
 * by numeric ID. Each playlist lists its tracks, either by pushing them into a list model or by
 * returning them as an array. A track carries an info map and resolves to a local File or an
 * ExtendedURL. Labels are built lazily and cached, and whether a track counts as missing depends
 * on the file its label holds.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.StringSearch;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Allows a library to show the music playlists maintained by iTunes.
 **/
public class ITunesLibraryObject implements ResourceObject{
	/**
	 * When true, isMissing reports no track as missing, even one without a readable local file.
	 */
	public static boolean ALLOW_STREAMING_FILES = false;
	String name,ID;
	/**
	 * Track fields keyed by names such as "Name", "Location", "Artist" and "Album"; only the track
	 * constructor fills this, so it stays null for the root and for playlists.
	 */
	Map info;
	boolean isContainer=false;
	ITunesLibraryObject parent;
	LibraryPanel library;
	ResourceLabel label;
	/**
	 * Builds the root container; ID and parent stay null, and that is how getLibraryKey,
	 * listChildren and searchChildren recognise the root.
	 */
	public ITunesLibraryObject(LibraryPanel library,String name){
		this.library = library;
		this.name = name;
		isContainer = true;
	}
	public ITunesLibraryObject(LibraryPanel library,String ID,ITunesLibraryObject parent){
		this.library = library;
		this.ID = ID;
		this.name = ITunesUtilities.getPlayListName(ID);
		this.parent=parent;
		isContainer=true;
	}
	/**
	 * The name argument is not used: the displayed name is read from the track info's "Name"
	 * entry.
	 */
	public ITunesLibraryObject(LibraryPanel library,String name,String ID,ITunesLibraryObject parent){
		this.library = library;
		this.parent=parent;
		this.ID=ID;
		this.info=ITunesUtilities.getTrack(ID);
		this.name = (String)info.get("Name");
		isContainer=false;
	}
	/**
	 * Falls back to "iTunes" when no name was given or looked up.
	 */
	public String getName(){
		if(name==null)
			name="iTunes";
		return name;
	}
	/**
	 * Only the root, which has no ID, supplies a library key; every other object returns null.
	 */
	public String getLibraryKey(){
		if(ID==null)
			return "library.itunes";
		else
			return null;
	}
	public boolean isResourceContainer(){
		return isContainer;
	}
	/**
	 * Leaves return null. The root returns a new array. A playlist either streams its tracks into
	 * listModel and returns null, or, when listModel is null, returns an array; cancellation also
	 * yields null.
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable){
		if(!isResourceContainer())
			return null;
		if(parent==null){
			String[]playLists=ITunesUtilities.listPlayLists();
			TreeSet children=new TreeSet(playlistComparator);
			for(int i=0;i<playLists.length;i++){
				ITunesLibraryObject childPlaylist=new ITunesLibraryObject(library,playLists[i],this);
				// A playlist child's count is its track count, so empty playlists are dropped
				// here; the TreeSet also keeps only one playlist per numeric ID.
				if(childPlaylist.getChildCount()>0)
					children.add(childPlaylist);
			}
			return (ITunesLibraryObject[])children.toArray(new ITunesLibraryObject[children.size()]);
		} else{
			String[]tracks=ITunesUtilities.getPlayListTracks(ID);
			if(listModel!=null){
				for(int i=0;i<tracks.length;i++){
					if(cancellable!=null && cancellable.isCancelled())
						return null;
					try{
						// A track whose construction throws anything is skipped silently and is
						// not added to the model.
						ITunesLibraryObject child=new ITunesLibraryObject(library,tracks[i],tracks[i],this);
						library.addToList(listModel,child,null,cancellable);
					} catch(Throwable t){}
				}
				return null;
			}
			ITunesLibraryObject result[]=new ITunesLibraryObject[tracks.length];
			for(int i=0;i<tracks.length;i++){
				if(cancellable!=null && cancellable.isCancelled())
					return null;
				try{
					// If construction throws, result[i] stays null, so the returned array can
					// contain null entries.
					ITunesLibraryObject child=new ITunesLibraryObject(library,tracks[i],tracks[i],this);
					result[i]=child;
				} catch(Throwable t){}
			}
			return result;
		}
	}
	/**
	 * Returns -1 for a track; otherwise it returns the number of playlists for the root or the
	 * number of tracks for a playlist.
	 */
	public int getChildCount(){
		if(!isResourceContainer())
			return -1;
		if(parent==null){
			String[]playLists=ITunesUtilities.listPlayLists();
			return playLists.length;
		} else{
			String[]tracks=ITunesUtilities.getPlayListTracks(ID);
			return tracks.length;
		}
	}
	public Object getObject(){
		if(isResourceContainer()){
			// Containers are represented by a TrackListFile wrapping this object rather than by a
			// file on disk.
			return new TrackListFile(this);
		}
		String path=(String)info.get("Location");
		if(path.startsWith("file://localhost")){
			path=path.substring(16,path.length());
			path=HTMLUtils.decode(path,true);
			return new File(path);
		}
		URL url=null;
		try{
			// A location that fails to parse leaves url null, and the ExtendedURL is still built
			// from that null.
			url=new URL(path);
		} catch(Exception e){}
		return new ExtendedURL(url);
	}
	public ResourceObject getParentObject(){
		return parent;
	}
	public ResourceLabel getResourceLabel(){
		if(label==null){
			if(isResourceContainer())
				label=new ITunesLibraryResourceLabel(this);
			else{
				label=new ITunesLibraryFileLabel(this);
				// The label is assigned before isMissing runs, because isMissing calls
				// getResourceLabel and must get this cached label instead of building another.
				label.setEnabled(label.isEnabled() && !isMissing());
			}
		}
		return label;
	}
	class ITunesLibraryResourceLabel extends ResourceLabel implements LibraryResourceLabel{
		ITunesLibraryObject lo;
		BufferedImage preview;
		public ITunesLibraryResourceLabel(ITunesLibraryObject lo){
			this.lo=lo;
			setText(lo.getName());
			boolean playlistIcon=false;
			BufferedImage image=null;
			// For the root, the icon comes from the iTunes application at a fixed install path, or
			// from the bundled PNG when that path yields no image.
			if(lo.parent==null){
				String folderName="Music Folder";
				File ipf=null;
				if(OSTricks.usingWindows){
					ipf=new File("C:\\Program Files\\iTunes\\iTunes.exe");
					if(ipf.exists())
						image=ImageUtilities.getFileIconImage(ipf);
				} else{
					ipf=new File("/Applications/iTunes.app");
					if(ipf.isDirectory())
						image=FileLabel.getDirectoryImage(ipf);
				}
				if(image==null)
					image=ImageUtilities.createBufferedImage(ITunesUtilities.class.getResource("resources/itunesicons/iTunesIcon.png"));
			} else{
				image=ITunesUtilities.getPlaylistIcon(lo.ID);
				playlistIcon=image!=null;
				if(image==null)
					image=FileLabel.getDirectoryImage(null);
			}
			// Preview sizing: on a Mac, non-playlist icons are scaled to 128×128. Images up to
			// 64×64 are centred unscaled on a 64×64 canvas; a 32×48 icon lands at offsets 16, 8.
			// Larger images are scaled to 64×64.
			if(OSTricks.usingMac && !playlistIcon)
				preview=ImageUtilities.createScaledImage(image,128,128,true,true);
			else if(image.getWidth()<=64 && image.getHeight()<=64){
				int offsetX=(int)((64-image.getWidth())*.5);
				int offsetY=(int)((64-image.getHeight())*.5);
				preview=ImageUtilities.checkoutImage(64,64);
				Graphics2D graphics=preview.createGraphics();
				graphics.setRenderingHints(ImageUtilities.qualityHints);
				// The checked-out canvas is cleared to transparent first, so only the drawn icon
				// shows in the preview.
				graphics.setComposite(AlphaComposite.Clear);
				graphics.fillRect(0,0,64,64);
				graphics.setComposite(AlphaComposite.SrcOver);
				graphics.drawImage(image,offsetX,offsetY,null);
				graphics.dispose();
			} else{
				preview=ImageUtilities.createScaledImage(image,64,64,true,true);
			}
		}
		public Object getObject(){
			return lo.getObject();
		}
		public BufferedImage getPreview(){
			return preview;
		}
		protected boolean _isContainer(){
			return lo.isResourceContainer();
		}
		public boolean isUpdated(){
			return true;
		}
		public boolean updateIcon(){
			return false;
		}
		public void dispatchEvent(MouseEvent me){
		}
		public ResourceObject getLibraryObject(){
			return lo;
		}
		public LocalizedMenuItem[] getContextualMenuItems(){
			return null;
		}
		/**
		 * Only tracks can be dragged; containers cannot.
		 */
		public boolean isDraggable(){
			return !lo.isResourceContainer();
		}
	}
	class ITunesLibraryFileLabel extends com.t4l.swing.library.LibraryFileLabel{
		BufferedImage preview;
		ITunesLibraryObject lo;
		public ITunesLibraryFileLabel(ITunesLibraryObject lo){
			super(lo,ITunesLibraryObject.this.library);
			this.lo=lo;
			if(lo.isResourceContainer()){
				super.initialize(null,null);
			} else{
				showText=true;
				String caption=(String)lo.getInfo().get("Name");
				String path=(String)lo.getInfo().get("Location");
				String artist=(String)lo.getInfo().get("Artist");
				String album=(String)lo.getInfo().get("Album");
				// A local track label is disabled when its file does not exist, cannot be read, or
				// has a suffix the library does not support.
				if(path.startsWith("file://localhost")){
					path=path.substring(16,path.length());
					path=HTMLUtils.decode(path,true);
					File f=new File(path);
					super.initialize(f,null);
					if(!f.exists() || !f.canRead() || !ITunesLibraryObject.this.library.isFileSuffixSupported(MiscIO.getSuffix(f))){
						this.setEnabled(false);
					}
				} else{
					URL url=null;
					try{
						url=new URL(path);
					} catch(Exception e){}
					super.initialize(null,new ExtendedURL(url));
				}
				super.text=lo.getName();
				this.setText(caption);
				String tip=null;
				String nl=Strings.Get("ITunesLibraryObject.Name");
				String al=Strings.Get("ITunesLibraryObject.Artist");
				String rl=Strings.Get("ITunesLibraryObject.Album");
				// The HTML tooltip always shows the name. It adds the artist when present, and
				// adds the album only when the artist is present as well.
				if(artist!=null && album!=null)
					tip="<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"+nl+":</b> "+caption+"<br><b>"+al+":</b> "+artist+"<br><b>"+rl+":</b> "+album+"</body></html>";
				else if(artist!=null)
					tip="<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"+nl+":</b> "+caption+"<br><b>"+al+":</b> "+artist+"</body></html>";
				else
					tip="<html><body  leftmargin=4 topmargin=4 marginwidth=4 marginheight=4><b>"+nl+":</b> "+caption+"</body></html>";
				super.tooltip=null;
				this.setToolTipText(tip);
			}
		}
		/**
		 * Returns the name unchanged and ignores the default.
		 */
		protected String formatText(String name,String def){
			return name;
		}
		public boolean isContainer(){
			return lo.isResourceContainer();
		}
	}
	/**
	 * At the root, each playlist whose name matches is added. Exact-only queries need a weight of
	 * 0; other queries accept any weight of 0 or more. Then every track in the whole iTunes
	 * library is checked, even when this object is a playlist. Matches go into listModel when both
	 * listModel and library are non-null; otherwise they are collected and returned.
	 */
	public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel listModel, boolean recursive, Cancellable cancellable){
		Vector<ResourceObject> children=new Vector();
		if(parent==null){
			String[]playLists=ITunesUtilities.listPlayLists();
			for(int i=0;i<playLists.length;i++){
				query.index(ITunesUtilities.getPlayListName(playLists[i]));
				int weight = StringSearch.weightedSearchPlusSubWords(query.getIndividualQueryTerms(),ITunesUtilities.getPlayListName(playLists[i]), true);
				if((query.getExactMatchesOnly() && weight==0) || (!query.getExactMatchesOnly() && weight>=0)){
					ResourceObject lo=new ITunesLibraryObject(library,playLists[i],this);
					if(listModel!=null && library!=null)
						library.addToList(listModel,lo,null, cancellable);
					else
						children.add(lo);
				}
			}
			// Cancellation is checked only after the whole playlist loop, and again only after the
			// whole track loop.
			if(cancellable!=null && cancellable.isCancelled())
				return children.toArray(new ResourceObject[children.size()]);
		}
		Vector addedImages= new Vector();
		Map tracks=ITunesUtilities.listTracks();
		if(tracks!=null){
			Set trackKeys = tracks.keySet();
			Iterator i=trackKeys.iterator();
			while(i.hasNext()){
				String trackKey=(String)i.next();
				Map track = (Map)tracks.get(trackKey);
				if(track!=null){
					Set keys = track.keySet();
					Iterator keyIterator = keys.iterator();
					while(keyIterator.hasNext()){
						String key=(String)keyIterator.next();
						String searchable = null;
						// Only String values are searched, and the "Location" and "Track Type"
						// fields are skipped.
						if(!key.equalsIgnoreCase("Location") && !key.equalsIgnoreCase("Track Type") && track.get(key) instanceof String)
							searchable=(String)track.get(key);
						if(searchable!=null){
							int weight = StringSearch.weightedSearchPlusSubWords(query.getIndividualQueryTerms(), searchable, true);
							if((query.getExactMatchesOnly() && weight==0) || (!query.getExactMatchesOnly() && weight>=0)){
								String name=(String)track.get("Name");
								ResourceObject lo=new ITunesLibraryObject(library,name,trackKey,this);
								// A track can match on several fields, so its key is recorded and
								// the track is added once.
								if(!addedImages.contains(trackKey)){
									addedImages.add(trackKey);
									if(listModel!=null && library!=null)
										library.addToList(listModel,lo,null, cancellable);
									else
										children.add(lo);
								}
							}
						}
					}
				}
			}
			if(cancellable!=null && cancellable.isCancelled())
				return children.toArray(new ResourceObject[children.size()]);
		}
		return children.toArray(new ResourceObject[children.size()]);
	}
	public Map getInfo(){
		return info;
	}
	public Comparator getSortOrderForChildren(){
		return null;
	}
	/**
	 * Orders playlists by parsing their IDs as long values; a non-numeric ID throws
	 * NumberFormatException, and equal IDs compare as 0.
	 */
	static Comparator<ITunesLibraryObject>playlistComparator=new Comparator<ITunesLibraryObject>(){
		@Override
		public int compare(ITunesLibraryObject lhs, ITunesLibraryObject rhs) {
			long lhsID=Long.parseLong(lhs.ID);
			long rhsID=Long.parseLong(rhs.ID);
			if(lhsID<rhsID)
				return -1;
			else if(lhsID==rhsID)
				return 0;
			else 
				return 1;
		}
	};
	@Override
	public boolean isMissing(){
		// Containers are never missing, and with streaming allowed no track is missing either.
		if(isContainer || ALLOW_STREAMING_FILES)
			return false;
		File f=((FileLabel)getResourceLabel()).getFile();
		// A null file counts as missing, as does a file that does not exist or cannot be read.
		return f==null || !f.exists() || !f.canRead();
	}
	/**
	 * Starts at -1 and only changes through setWeight.
	 */
	int weight=-1;
	@Override
	public int getWeight() {
		return weight;
	}
	@Override
	public void setWeight(int weight) {
		this.weight = weight;
	}
}
