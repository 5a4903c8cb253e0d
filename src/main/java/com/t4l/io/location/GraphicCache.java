package com.t4l.io.location;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.Icon;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Icons and thumbnails of locations, read on a background thread: a request returns what is
 * cached (or null) and, the first time, starts reading the graphic. The change listeners hear
 * (on the event thread, with the location as the event's source) when a graphic has arrived.
 * Exceptions while reading go to the exception handlers, with the Throwable as the event's source.
 */
public class GraphicCache {

	/** The most graphics of each kind that are kept; the ones used longest ago are dropped first. */
	private static final int CAPACITY = 400;

	/**
	 * One daemon thread reads every graphic in the order requested and doesn't keep the program
	 * from exiting.
	 */
	private static final ExecutorService loader = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GraphicCache");
			t.setDaemon(true);
			return t;
		}
	});

	private final Dimension thumbnailSize;
	private final Map<IOLocation, Icon> icons = createMap();
	private final Map<IOLocation, BufferedImage> thumbnails = createMap();
	private final Set<IOLocation> pendingIcons = new HashSet<IOLocation>();
	private final Set<IOLocation> pendingThumbnails = new HashSet<IOLocation>();
	private final List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	private final List<ActionListener> exceptionHandlers = new ArrayList<ActionListener>();

	private static <V> Map<IOLocation, V> createMap() {
		// Access order makes these maps least-recently-used. Each get moves an entry to the end,
		// and the oldest is dropped once there are more than 400.
		return new LinkedHashMap<IOLocation, V>(16, .75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<IOLocation, V> eldest) {
				return size() > CAPACITY;
			}
		};
	}

	public GraphicCache() {
		this(new Dimension(80, 80));
	}

	/** @param thumbnailSize the size of the thumbnails, or null for the default 80 x 80. */
	public GraphicCache(Dimension thumbnailSize) {
		this.thumbnailSize = thumbnailSize == null ? new Dimension(80, 80) : new Dimension(thumbnailSize);
	}

	public Dimension getThumbnailSize() {
		return new Dimension(thumbnailSize);
	}

	/** Returns the icon of loc if it is cached, else null (and the icon is read). */
	public Icon requestIcon(final IOLocation loc) {
		synchronized (this) {
			// A null graphic is cached too, so a location without one isn't read again until
			// clear.
			if (icons.containsKey(loc)) return icons.get(loc);
			// A location already being read isn't queued twice. The caller gets null and is told
			// when the read finishes.
			if (!pendingIcons.add(loc)) return null;
		}
		loader.execute(new Runnable() {
			public void run() {
				Icon icon = null;
				try {
					// A failure is reported and stored as null, so the location still leaves the
					// pending set and listeners still hear of it.
					icon = loc.getIcon(null);
				} catch (Throwable t) {
					fireException(t);
				}
				synchronized (GraphicCache.this) {
					pendingIcons.remove(loc);
					icons.put(loc, icon);
				}
				fireChange(loc);
			}
		});
		return null;
	}

	/** Returns the thumbnail of loc if it is cached, else null (and the thumbnail is read). */
	public BufferedImage requestThumbnail(final IOLocation loc) {
		synchronized (this) {
			if (thumbnails.containsKey(loc)) return thumbnails.get(loc);
			if (!pendingThumbnails.add(loc)) return null;
		}
		loader.execute(new Runnable() {
			public void run() {
				BufferedImage bi = null;
				try {
					// getThumbnailSize hands out a copy, so the location can't change the cache's
					// size.
					bi = loc.getThumbnail(getThumbnailSize(), null);
				} catch (Throwable t) {
					fireException(t);
				}
				synchronized (GraphicCache.this) {
					pendingThumbnails.remove(loc);
					thumbnails.put(loc, bi);
				}
				fireChange(loc);
			}
		});
		return null;
	}

	/** Whether reading the graphics of loc has finished (whether or not there were any). */
	public synchronized boolean isLoaded(IOLocation loc) {
		// Both graphics must be cached. If either is dropped by the limit, this turns false again.
		return icons.containsKey(loc) && thumbnails.containsKey(loc);
	}

	/** Forgets every graphic, so they are read again. */
	public synchronized void clear() {
		// Pending reads go on and store their results after the clear.
		icons.clear();
		thumbnails.clear();
	}

	public void addChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			if (!changeListeners.contains(l)) changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			changeListeners.remove(l);
		}
	}

	public void addExceptionHandler(ActionListener l) {
		synchronized (exceptionHandlers) {
			if (!exceptionHandlers.contains(l)) exceptionHandlers.add(l);
		}
	}

	public void removeExceptionHandler(ActionListener l) {
		synchronized (exceptionHandlers) {
			exceptionHandlers.remove(l);
		}
	}

	protected void fireException(Throwable t) {
		ActionListener[] array;
		synchronized (exceptionHandlers) {
			array = exceptionHandlers.toArray(new ActionListener[exceptionHandlers.size()]);
		}
		// Handlers run on the loader thread, not the event thread.
		ActionEvent e = new ActionEvent(t, ActionEvent.ACTION_PERFORMED, "exception");
		for (ActionListener l : array) {
			l.actionPerformed(e);
		}
	}

	protected void fireChange(final IOLocation loc) {
		// The listener list is copied on the event thread when the event is sent, so a listener
		// may add or remove listeners while being told.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChangeListener[] array;
				synchronized (changeListeners) {
					array = changeListeners.toArray(new ChangeListener[changeListeners.size()]);
				}
				ChangeEvent e = new ChangeEvent(loc);
				for (ChangeListener l : array) {
					l.stateChanged(e);
				}
			}
		});
	}
}
