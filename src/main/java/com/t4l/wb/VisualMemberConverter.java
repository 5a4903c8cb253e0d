package com.t4l.wb;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Turns graphic documents (the products' own packages of visual members) into images.
 */
public class VisualMemberConverter {

	/**
	 * Renders a graphic document through VisualPackageImageToolkit.
	 * @return the image, or null if the file can't be read as a graphic document.
	 */
	public static BufferedImage getBufferedImage(File file) {
		if (file == null || !file.isFile() || !VisualPackageImageToolkit.accepts(file)) {
			return null;
		}
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			try {
				String name = file.getName();
				// With no dot, lastIndexOf gives -1 and the whole name is the suffix; "a.b.pkg"
				// gives "pkg".
				String suffix = name.substring(name.lastIndexOf('.') + 1);
				Image image = new VisualPackageImageToolkit().createImage(in, suffix, null);
				if (image == null) {
					return null;
				}
				if (image instanceof BufferedImage) {
					return (BufferedImage) image;
				}
				return ImageUtilities.createBufferedImage(image);
			} finally {
				// Closed even when rendering throws.
				in.close();
			}
		} catch (Exception e) {
			// Any failure is logged and reported as null, the same as an unreadable file.
			ErrorManager.println(e);
			return null;
		}
	}
}
