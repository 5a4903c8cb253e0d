package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/** An IOLocation for a file or folder on a local disk. */
public class FileLocation extends AbstractLocation {

	/** Decorates a thumbnail: scales it to fit and draws a thin border with a drop shadow. */
	public static class Border {
		/**
		 * Returns the image scaled to fit in maxSize (or at its own size when maxSize is null)
		 * with a one pixel border and a shadow on its right and bottom edges.
		 */
		public static BufferedImage create(BufferedImage image, Dimension maxSize) {
			return decorate(image, maxSize, 0);
		}
	}

	/** Decorates a thumbnail like a framed page: a white margin around the image inside the border. */
	public static class Frame {
		public static BufferedImage create(BufferedImage image, Dimension maxSize) {
			int margin = Math.max(2, Math.min(image.getWidth(), image.getHeight()) / 12);
			if (maxSize != null)
				margin = Math.max(2, Math.min(maxSize.width, maxSize.height) / 12);
			return decorate(image, maxSize, margin);
		}
	}

	private static final int SHADOW = 2;

	static BufferedImage decorate(BufferedImage image, Dimension maxSize, int margin) {
		int extra = 2 + SHADOW + 2 * margin;
		int w = image.getWidth();
		int h = image.getHeight();
		if (maxSize != null) {
			double scale = Math.min((maxSize.width - extra) / (double) w, (maxSize.height - extra) / (double) h);
			if (scale < 1) {
				w = Math.max(1, (int) (w * scale));
				h = Math.max(1, (int) (h * scale));
			}
		}
		int fw = w + 2 * margin + 2;
		int fh = h + 2 * margin + 2;
		BufferedImage dest = new BufferedImage(fw + SHADOW, fh + SHADOW, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setColor(new Color(0, 0, 0, 40));
		g.fillRect(SHADOW, SHADOW, fw, fh);
		g.setColor(new Color(0, 0, 0, 60));
		g.fillRect(SHADOW, SHADOW, fw - 1, fh - 1);
		g.setColor(Color.white);
		g.fillRect(0, 0, fw, fh);
		g.drawImage(image, 1 + margin, 1 + margin, w, h, null);
		g.setColor(Color.gray);
		g.drawRect(0, 0, fw - 1, fh - 1);
		g.dispose();
		return dest;
	}

	protected final File file;

	public FileLocation(File file) {
		if (file == null) throw new NullPointerException();
		this.file = file;
		// the disk can change at any time, so listings are always read again
		setDirectoryListingCacheActive(false);
	}

	public File getFile() {
		return file;
	}

	@Override
	protected boolean isDirectoryThumbnailSupported() {
		return true;
	}

	@Override
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) {
		File[] files = file.listFiles();
		if (files == null) return;
		for (File child : files) {
			if (cancellable != null && cancellable.isCancelled()) return;
			destination.add(new FileLocation(child));
		}
	}

	public boolean canRead() {
		return file.canRead();
	}

	public boolean canWrite() {
		if (file.exists()) return file.canWrite();
		File parent = file.getAbsoluteFile().getParentFile();
		return parent != null && parent.canWrite();
	}

	public InputStream createInputStream() throws IOException {
		return new FileInputStream(file);
	}

	public OutputStream createOutputStream() throws IOException {
		return new FileOutputStream(file);
	}

	public void delete() throws IOException {
		if (!file.delete() && file.exists())
			throw new IOException("Could not delete \"" + file.getAbsolutePath() + "\"");
	}

	public boolean exists() {
		return file.exists();
	}

	public FileLocation getChild(String name) {
		return new FileLocation(new File(file, name));
	}

	@Override
	public int contains(String name) {
		File child = new File(file, name);
		if (!child.exists()) return -1;
		return child.isDirectory() ? 0 : 1;
	}

	public long getModificationDate() {
		return file.lastModified();
	}

	public String getName() {
		String name = file.getName();
		// a root such as "C:\" or "/" has no name of its own
		if (name.length() == 0) return file.getPath();
		return name;
	}

	public FileLocation getParent() {
		File parent = file.getAbsoluteFile().getParentFile();
		return parent == null ? null : new FileLocation(parent);
	}

	public String getPath() {
		return file.getAbsolutePath();
	}

	public URL getURL() {
		try {
			return file.toURI().toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean isAlias() {
		return Files.isSymbolicLink(file.toPath());
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public boolean isHidden() {
		return file.isHidden();
	}

	public boolean isSearchable() {
		return true;
	}

	public long length() {
		return file.length();
	}

	public void mkdir() throws IOException {
		if (!file.mkdir() && !file.isDirectory())
			throw new IOException("Could not create \"" + file.getAbsolutePath() + "\"");
	}

	public FileLocation setName(String name) throws IOException {
		File dest = new File(file.getAbsoluteFile().getParentFile(), name);
		if (!file.renameTo(dest))
			throw new IOException("Could not rename \"" + file.getAbsolutePath() + "\" to \"" + name + "\"");
		return new FileLocation(dest);
	}

	@Override
	public Icon getIcon(Cancellable cancellable) {
		try {
			Icon icon = FileSystemView.getFileSystemView().getSystemIcon(file);
			if (icon != null) return icon;
		} catch (RuntimeException e) {
			// fall back on the generic icons
		}
		return super.getIcon(cancellable);
	}
}
