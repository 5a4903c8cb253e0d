/*
 * Presents the groups of a CollaborationNetwork as IOLocation entries. The nested Directory is a
 * single read-only, searchable directory. Its children are built on each listing call from the
 * network's available groups, narrowed by an optional predicate. Each child is a non-directory
 * CollaborationLocation holding its parent, the network and one group listing. A child has no
 * children and no URL, and its stream, rename, mkdir and delete calls throw IOException.
 */
package com.t4l.io.location;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.t4l.Cancellable;
import com.t4l.collaboration.CollaborationGroupListing;
import com.t4l.collaboration.CollaborationNetwork;
import com.t4l.doc.collaboration.CollaborationIcons;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

public class CollaborationLocation extends AbstractLocation {

	static public final LocalizedString.Basic groupName = new LocalizedString.Basic("CollaborationDirectoryName");

	static public class Directory extends CollaborationLocation {
		/**
		 * Null means every group the network reports is listed.
		 */
		private final Predicate<? super CollaborationGroupListing> filter;
		public Directory(CollaborationNetwork collabNetwork,final Predicate<? super CollaborationGroupListing> filter) {
			// The super call must come first, so the null check on the network follows it; with no
			// listing, getName returns the localized group name alone.
			super(null, collabNetwork, null, groupName.getLocalizedText());
			if(collabNetwork == null)
				throw new NullPointerException();
			this.filter = filter;
		}

		@Override
		public String getPath() {
			return "collaboration_collection";
		}

		@Override
		public boolean canWrite() {
			return false;
		}

		@Override
		public boolean isDirectory() {
			return true;
		}

		@Override
		public IOLocation getChild(String name) throws IOException {
			// Each lookup fills a new list through listChildren and scans it, returning null when
			// nothing matches.
			ObservableList<IOLocation> children = new ObservableList<IOLocation>();
			listChildren(children,null);
			for(int i = 0; i < children.size(); i++) {
				IOLocation loc = children.get(i);
				// Names compared are the children's getName values, so for a group entry the
				// requested name must include the space, newline and owner user name.
				if(loc.getName().equals(name))
					return loc;
			}
			return null;
		}

		@Override
		public boolean isSearchable() {
			return true;
		}

		@Override
		protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
			List<? extends CollaborationGroupListing> listings = null;
			try {
				listings = collaborationNetwork.listAvailableGroups();
				if(this.filter!= null) {
					// The filtered view is copied into a list so the indexed loop below can call
					// size and get.
					listings = Lists.newArrayList(Iterables.filter(listings,filter));
				}
			} catch (Exception e) {
				// Runtime exceptions pass through unchanged; checked ones are wrapped with the
				// original as cause, because this override declares no checked exceptions.
				if(e instanceof RuntimeException) throw (RuntimeException) e;
				RuntimeException wrapper =  new RuntimeException();
				wrapper.initCause(e);
				throw wrapper;
			}

			for(int i = 0; i < listings.size(); i++) {
				CollaborationGroupListing listing = listings.get(i);
				// Each child gets this directory as parent and the group's own name as its base
				// name.
				destination.add(new CollaborationLocation(this, collaborationNetwork, listing, listing.getGroupName()));
			}
		}
	}

	protected final String name;
	protected final IOLocation parent;
	protected final CollaborationNetwork collaborationNetwork;
	/**
	 * Null for Directory; otherwise the group this entry stands for.
	 */
	protected final CollaborationGroupListing listing;

	public CollaborationLocation(IOLocation parent, CollaborationNetwork collaborationNetwork, CollaborationGroupListing listing,String name) {
		setDirectoryListingCacheActive(false);
		this.parent = parent;
		this.name = name;
		this.collaborationNetwork = collaborationNetwork;
		this.listing = listing;
	}

	public CollaborationNetwork getCollaborationNetwork() {
		return collaborationNetwork;
	}
	public CollaborationGroupListing getCollaborationGroupListing() {
		return listing;
	}

	@Override
	public String getPath() {
		// Built from getName, so a group entry's path also carries the newline and owner user
		// name.
		return "collaboration_name:" + getName();
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return false;
	}

	@Override
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable) {
		// Uses the listing's group icon, scaled to the requested width and height.
		BufferedImage image = com.t4l.doc.collaboration.CollaborationIcons.getIconImage(listing.getGroupIcon());
		return ImageUtilities.createScaledImage(image,size.width,size.height,true,false);
	}

	/**
	 * Returns the group name, followed on a second line by the owner's user name
	 * when this location represents a group listing.
	 */
	@Override
	public String getName() {
		if(listing == null)
			return name;
		// For base name Design and owner user name u1, this returns Design, a space, a newline and
		// u1.
		return name + " \n" + listing.getOwner().getUserName();
	}

	/**
	 * Checks whether this file has write permission.
	 *
	 * @return <code>true</code> if this file has permission, otherwise <code>false</code>
	 */
	@Override
	public boolean canWrite() {
		// Group entries always report writable, while Directory overrides this to return false.
		return true;
	}

	@Override
	public boolean isDirectory() {
		return false;
	}

	@Override
	public IOLocation getParent() {
		return parent;
	}

	@Override
	public IOLocation getChild(String name) throws IOException {
		// Group entries are leaves, so no child is ever found.
		return null;
	}

	@Override
	public void mkdir() throws IOException {
		throw new IOException("unsupported operation");
	}

	@Override
	public URL getURL() {
		return null;
	}

	@Override
	public IOLocation setName(String name) throws IOException {
		throw new IOException("unsupported operation");
	}

	@Override
	public InputStream createInputStream() throws IOException {
		throw new IOException("unsupported operation");
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		throw new IOException("unsupported operation");
	}

	@Override
	public long length() {
		// Fixed value, since an entry has no readable content to measure.
		return 1;
	}

	@Override
	public void delete() throws IOException {
		throw new IOException("unsupported operation");
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public long getModificationDate() {
		return 0;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}

	@Override
	public boolean isAlias() {
		return false;
	}

	@Override
	public boolean canRead() {
		return true;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		// nothing to do
	}

}
