/*
 * Icon that keeps its image in the shared Closet under a key built from the image name, and keeps
 * its size apart from the image. The size is either given up front or read from the image once, so
 * painting can reserve the right box while no image is held. When paintIcon finds no image in
 * Closet, it draws a gray outline and queues the icon with its component. Up to two background
 * painter threads drain that queue, load each image through getImage and repaint the component's
 * parent, so the next paint finds the image.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.Icon;

/**
 * When assigned a large image to load, this Icon may not show the
 * image immediately. It loads the image on a background thread
 * and paints the image then.
 */
public class TemporaryIcon implements Icon {

	/**
	 * Key that wraps the image name for Closet lookups, with equality decided by that name.
	 */
	private class ClosetKey {
		String string;
		public ClosetKey(String s) {
			string = s;
		}
		public boolean equals(Object obj) {
			if(!(obj instanceof ClosetKey)) { return false; }
			return ((ClosetKey)obj).string.equals(string);
		}
	}
	
	ClosetKey closetKey = null;
	float lifetime;
	String name;
	/**
	 * -1 marks an unknown dimension, which the next getImage call fills in.
	 */
	private int cachedWidth = -1;
	private int cachedHeight = -1;
	ThreadGroup threadGroup;

	public TemporaryIcon(String s, float lifetime, ThreadGroup group) {
		this.threadGroup = group;
		setImage(s,lifetime);
	}
	
	public TemporaryIcon(String s, float lifetime, int width, int height, ThreadGroup group) {
		this.threadGroup = group;
		setImage(s,lifetime,width,height);
	}
	
	public void setImage(String name, float lifetime) {
		setImage(name,lifetime,-1,-1);
	}
	
	public void setImage(String name, float lifetime, int width, int height) {
		this.lifetime = lifetime;
		this.name = name;
		closetKey = new ClosetKey(name);
		// A given size skips loading; otherwise the image is taken from Closet or loaded now, only
		// to read its size, and then stored back.
		if(width >= 0 && height >= 0) {
			this.cachedWidth = width;
			this.cachedHeight = height;
		} else {
			BufferedImage image = (BufferedImage) Closet.get(closetKey);
			if(image == null) {
				image = ImageUtilities.createBufferedImage(ImageUtilities.createImage(name));
			}
			cachedWidth = image.getWidth(null);
			cachedHeight = image.getHeight(null);
			Closet.put(closetKey,image);
		}
	}
	
	/**
	 * Return the current icon if it exists, otherwise return null,
	 * kind of like the WeakReference class does.
	 */
	public BufferedImage retrieveImage() {
		// Never loads anything: null means Closet does not hold the image right now.
		BufferedImage bi = (BufferedImage) Closet.get(closetKey);
		if(bi != null)
			Closet.put(closetKey,bi);
		return bi;
	}
	
	public BufferedImage getImage() {
		BufferedImage bi = (BufferedImage) Closet.get(closetKey);
		if(bi!=null) {
			Closet.put(closetKey,bi);
			return bi;
		}
		
		bi = ImageUtilities.createBufferedImage(ImageUtilities.createImage(name));
		Closet.put(closetKey,bi);

		// Only unknown dimensions are filled, so a size set by a constructor or setSize wins over
		// the image's real size.
		if(cachedWidth == -1) {
			cachedWidth = bi.getWidth(null);
		}
		if(cachedHeight == -1) {
			cachedHeight = bi.getHeight(null);
		}
		
		return bi;
	}

	public int getIconWidth() {
		if(cachedWidth == -1) {
			getImage();
		}
		return cachedWidth;
	}

	public int getIconHeight() {
		if(cachedHeight == -1) {
			getImage();
		}
		return cachedHeight;
	}
	
	public void setSize(Dimension d) {
		// Null resets both dimensions to unknown, so the next size query loads the image.
		if(d == null) {
			cachedWidth = -1;
			cachedHeight = -1;
			return;
		}
		cachedWidth = d.width;
		cachedHeight = d.height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		Image image = retrieveImage();
		// With no image there is only an outline and a queued background load; otherwise the image
		// is drawn at the cached size, scaled if that differs from its own.
		if(image == null) {
			g.setColor(Color.gray);
			g.drawRect(x,y,cachedWidth-1,cachedHeight-1);
			addToPaintingList(this,c,threadGroup);
		} else {
			g.setColor(Color.black);
			g.drawRect(x,y,cachedWidth-1,cachedHeight-1);
			g.drawImage(image,x,y,cachedWidth,cachedHeight,Color.darkGray,null);
		}
	}
	
	/**
	 * This list is shared by all icons and by the painter threads, which synchronize on it.
	 */
	static LinkedList paintingList = new LinkedList();
	static Thread painter1;
	static Thread painter2;

	private static void addToPaintingList(TemporaryIcon i, Component c, ThreadGroup threadGroup) {
		Object[] entry = { i, c };
		// Adding the entry and checking the threads happen under one lock. A second painter starts
		// only while the first is alive; if the first has ended, a new first painter starts
		// instead.
		synchronized(paintingList) {
		paintingList.add(entry);
		if(painter1 != null && painter1.isAlive()) {
			if(painter2 == null || !painter2.isAlive()) {
				painter2 = getPainterThread(threadGroup);
				painter2.start();
			}
		} else {
			painter1 = getPainterThread(threadGroup);
			painter1.start();
		}
		}
	}
	
	private static Thread getPainterThread(ThreadGroup threadGroup) {
		// up to two of these threads drain the painting list,
		// loading each image and repainting its component's parent
		return new Thread(threadGroup,"Icon Painter Thread") {
			public void run() {
				while(true) {
					try {
						Object[] entry;
						synchronized(paintingList) {
							if(paintingList.size() == 0) {
								if(painter1 == this) { painter1 = null; }
								if(painter2 == this) { painter2 = null; }
								return;
							}
							// removeLast serves the icon queued most recently first.
							entry = (Object[])paintingList.removeLast();
						}
						Component c = (Component)entry[1];
						// Entries whose component has no parent are dropped, since the repaint
						// goes to the parent.
						if(c.getParent() == null) { continue; }
						Image image = ((TemporaryIcon)entry[0]).getImage();
						boolean ready = true;
						ImageLoader.loadImage(image);
						if(ready) {
							if(c.getParent()!=null) {
								c.getParent().repaint();
							}
						}
					} catch(Exception e) {
						ErrorManager.println(e);
					}
				}
			}
		};
	}
}
