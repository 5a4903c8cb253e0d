/*
 * Records drawing calls as GraphicInstruction objects instead of painting pixels. Each draw, fill,
 * text or image call takes the current transform, device-space clip, paint, stroke and the alpha
 * of an AlphaComposite, and appends an instruction to a list. Every graphics made with create()
 * shares that list, and access to it locks on the list. State changes such as translate, clip or
 * setPaint only update fields and record nothing. getInstructions returns the list in call order,
 * optionally with invisible entries removed and fill-then-draw pairs merged.
 */
package com.t4l.graphics;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * A <code>Graphics2D</code> that draws nothing but records every operation
 * as a {@link GraphicInstruction}: shapes, text (as filled glyph outlines)
 * and images, each with the transform, clip and opacity in force. Graphics
 * made with {@link #create()} record into the same list.
 */
public class GraphicsWriter extends Graphics2D {
	/** A graphics to measure fonts and to take a device configuration from. */
	private static final Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
			.createGraphics();

	/**
	 * Shared by reference with every child from create(), so a child's drawing lands in the
	 * parent's list.
	 */
	private final List<GraphicInstruction> instructions;
	private final boolean debug;

	/**
	 * Maps user space to device space. translate, rotate, scale, shear and transform change it in
	 * place, so it is copied wherever it is handed out or given to a child.
	 */
	private AffineTransform transform = new AffineTransform();
	/** the clip in device space; null for none */
	private Shape clip = null;
	/**
	 * paint and color are kept in step: setColor sets both, while setPaint updates color only when
	 * given a Color. After a gradient paint, getColor still returns the last Color.
	 */
	private Paint paint = Color.black;
	private Color color = Color.black;
	private Color background = Color.white;
	private Stroke stroke = new BasicStroke();
	private Composite composite = AlphaComposite.SrcOver;
	private Font font = new Font("Dialog", Font.PLAIN, 12);
	/**
	 * Read by getFontRenderContext and getFontMetrics; otherwise only stored and returned.
	 */
	private RenderingHints hints = new RenderingHints(null);

	/**
	 * @param debug true to record, with each instruction, the stack trace of
	 *        the call that made it
	 */
	public GraphicsWriter(boolean debug) {
		this.debug = debug;
		instructions = new ArrayList<GraphicInstruction>();
	}

	/**
	 * A child shares the instruction list and debug flag but copies the transform and hints, so
	 * changes made through the child do not reach the parent. Clip, paint, stroke and font are
	 * shared references, which is enough because the writer replaces these fields rather than
	 * changing the objects.
	 */
	private GraphicsWriter(GraphicsWriter parent) {
		debug = parent.debug;
		instructions = parent.instructions;
		transform = new AffineTransform(parent.transform);
		clip = parent.clip;
		paint = parent.paint;
		color = parent.color;
		background = parent.background;
		stroke = parent.stroke;
		composite = parent.composite;
		font = parent.font;
		hints = (RenderingHints) parent.hints.clone();
	}

	/**
	 * @param optimize true to leave out what cannot be seen, and to join a
	 *        fill and a following draw of the same shape into one
	 *        {@link BasicShapeInstruction}
	 * @return the instructions recorded so far, in order
	 */
	public GraphicInstruction[] getInstructions(boolean optimize) {
		// The lock keeps the snapshot consistent while another graphics on the same list records.
		synchronized (instructions) {
			if (!optimize)
				return instructions.toArray(new GraphicInstruction[instructions.size()]);
			List<GraphicInstruction> list = new ArrayList<GraphicInstruction>();
			for (GraphicInstruction i : instructions) {
				// Zero opacity, negative-size bounds or bounds outside the clip drop an
				// instruction before merging, so a hidden instruction never separates a fill from
				// its draw.
				if (i.isInvisible())
					continue;
				GraphicInstruction last = list.isEmpty() ? null : list.get(list.size() - 1);
				// Merging happens only when the last kept entry is a plain FillInstruction. A
				// BasicShapeInstruction is not one, so a second draw of the same shape stays
				// separate.
				if (i instanceof DrawInstruction && last instanceof FillInstruction) {
					FillInstruction fill = (FillInstruction) last;
					DrawInstruction draw = (DrawInstruction) i;
					// Path, transform, opacity and clip must match, while paints and stroke may
					// differ because each half keeps its own. Consecutive calls made under one
					// unchanged clip carry the same clip object, so they pass the clip test.
					if (samePath(fill.shape, draw.shape) && fill.transform.equals(draw.transform)
							&& fill.opacity == draw.opacity
							&& (fill.clip == null ? draw.clip == null : fill.clip.equals(draw.clip))) {
						// The merged instruction takes the fill's transform, clip, opacity and
						// origin and the draw's stroke and paint.
						list.set(list.size() - 1, new BasicShapeInstruction(fill, draw));
						continue;
					}
				}
				list.add(i);
			}
			return list.toArray(new GraphicInstruction[list.size()]);
		}
	}

	/** @return true if both shapes have the same segments */
	private static boolean samePath(Shape a, Shape b) {
		// Both paths are walked unflattened. Any difference in segment type, coordinate, segment
		// count or winding rule fails the match.
		PathIterator i = a.getPathIterator(null);
		PathIterator j = b.getPathIterator(null);
		double[] c1 = new double[6];
		double[] c2 = new double[6];
		while (!i.isDone() && !j.isDone()) {
			int type = i.currentSegment(c1);
			if (type != j.currentSegment(c2))
				return false;
			// All six slots are compared even for segments that fill fewer. The arrays are reused,
			// so unused slots hold values from earlier matching segments and still agree.
			for (int k = 0; k < 6; k++) {
				if (c1[k] != c2[k])
					return false;
			}
			i.next();
			j.next();
		}
		return i.isDone() && j.isDone() && i.getWindingRule() == j.getWindingRule();
	}

	private void record(GraphicInstruction i) {
		synchronized (instructions) {
			instructions.add(i);
		}
	}

	private StackTraceElement[] origin() {
		// A new Throwable captures the caller's stack only in debug mode.
		return debug ? new Throwable().getStackTrace() : null;
	}

	private float opacity() {
		// Only an AlphaComposite's alpha reaches the instructions. Any other composite counts as
		// fully opaque, and the compositing rule itself is not kept.
		if (composite instanceof AlphaComposite)
			return ((AlphaComposite) composite).getAlpha();
		return 1;
	}

	@Override
	public Graphics create() {
		return new GraphicsWriter(this);
	}

	/** Nothing to free: the instructions stay with the writer. */
	@Override
	public void dispose() {
	}

	@Override
	public void draw(Shape s) {
		// The shape is copied into a GeneralPath so later changes to a caller's mutable shape do
		// not alter the record. Stroke and paint are kept by reference.
		record(new DrawInstruction(new GeneralPath(s), stroke, paint, transform, clip, opacity(), origin()));
	}

	@Override
	public void fill(Shape s) {
		record(new FillInstruction(new GeneralPath(s), paint, transform, clip, opacity(), origin()));
	}

	@Override
	public void drawString(String str, int x, int y) {
		drawString(str, (float) x, (float) y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		// Empty strings record nothing. Other strings become glyph outlines through
		// drawGlyphVector, so text is recorded as a filled shape in the current font and paint.
		if (str.length() == 0)
			return;
		drawGlyphVector(font.createGlyphVector(getFontRenderContext(), str), x, y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		drawString(iterator, (float) x, (float) y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		if (iterator.getEndIndex() == iterator.getBeginIndex())
			return;
		// The layout uses the iterator's own attributes rather than the writer's font. The outline
		// is translated to (x, y) in user space and then filled.
		TextLayout layout = new TextLayout(iterator, getFontRenderContext());
		fill(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
	}

	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		// getOutline places the glyphs with the baseline origin at (x, y), and the result is
		// recorded as an ordinary fill.
		fill(g.getOutline(x, y));
	}

	/** @return the image as a <code>BufferedImage</code>, or null if it is not loaded yet */
	private static BufferedImage toBufferedImage(Image img, ImageObserver observer) {
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		// A non-buffered image is drawn once into a new ARGB buffer. A non-positive size or a
		// drawImage that returns false while still loading gives null, so the caller returns false
		// and records nothing.
		int w = img.getWidth(observer);
		int h = img.getHeight(observer);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		boolean done = g.drawImage(img, 0, 0, observer);
		g.dispose();
		return done ? bi : null;
	}

	private boolean recordImage(Image img, Rectangle2D dest, AffineTransform t, ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img, observer);
		if (bi == null)
			return false;
		record(new ImageInstruction(bi, dest, t, clip, opacity(), origin()));
		return true;
	}

	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		// xform is applied after the current transform, so it maps image space into user space.
		// The destination is the image's full size at the origin.
		AffineTransform t = new AffineTransform(transform);
		if (xform != null)
			t.concatenate(xform);
		return recordImage(img, new Rectangle2D.Double(0, 0, img.getWidth(obs), img.getHeight(obs)), t, obs);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		// op.filter with a null destination lets the op create the result, which is then drawn at
		// (x, y) with no observer.
		BufferedImage filtered = (op == null) ? img : op.filter(img, null);
		drawImage(filtered, x, y, null);
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		BufferedImage bi;
		if (img instanceof BufferedImage) {
			bi = (BufferedImage) img;
		} else {
			// Other RenderedImages are copied into a compatible raster and wrapped in a
			// BufferedImage with the same color model before recording.
			WritableRaster raster = img.getColorModel().createCompatibleWritableRaster(img.getWidth(),
					img.getHeight());
			img.copyData(raster);
			bi = new BufferedImage(img.getColorModel(), raster, img.getColorModel().isAlphaPremultiplied(),
					new Hashtable<String, Object>());
		}
		drawImage(bi, xform, null);
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		drawRenderedImage(img.createDefaultRendering(), xform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return recordImage(img, new Rectangle2D.Double(x, y, img.getWidth(observer), img.getHeight(observer)),
				transform, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return recordImage(img, new Rectangle2D.Double(x, y, width, height), transform, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return drawImage(img, x, y, img.getWidth(observer), img.getHeight(observer), bgcolor, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor,
			ImageObserver observer) {
		// The background color is recorded as a separate fill of the destination rectangle before
		// the image.
		if (bgcolor != null) {
			record(new FillInstruction(new Rectangle2D.Double(x, y, width, height), bgcolor, transform, clip,
					opacity(), origin()));
		}
		return drawImage(img, x, y, width, height, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2, ImageObserver observer) {
		BufferedImage bi = toBufferedImage(img, observer);
		if (bi == null)
			return false;
		// The source corners are ordered and clamped to the image. For a 100x50 image, sx1=120 and
		// sx2=80 give sx=80 and sw=min(100,120)-80=20.
		int sx = Math.max(0, Math.min(sx1, sx2)), sy = Math.max(0, Math.min(sy1, sy2));
		int sw = Math.min(bi.getWidth(), Math.max(sx1, sx2)) - sx;
		int sh = Math.min(bi.getHeight(), Math.max(sy1, sy2)) - sy;
		// An empty source area records nothing but still reports the image as done.
		if (sw <= 0 || sh <= 0)
			return true;
		BufferedImage part = bi.getSubimage(sx, sy, sw, sh);
		// a source and destination that run in opposite directions flip the image
		AffineTransform t = new AffineTransform(transform);
		// A flip happens when exactly one of the source and destination runs backwards on an axis.
		// For example, dx1=10, dx2=0 with sx1=0, sx2=10 flips horizontally, while reversing both
		// does not.
		boolean flipX = (dx2 < dx1) != (sx2 < sx1);
		boolean flipY = (dy2 < dy1) != (sy2 < sy1);
		Rectangle2D dest = new Rectangle2D.Double(Math.min(dx1, dx2), Math.min(dy1, dy2), Math.abs(dx2 - dx1),
				Math.abs(dy2 - dy1));
		if (flipX || flipY) {
			// Mirroring about the destination's center keeps the flipped image inside dest:
			// translate to the center, scale by -1, then translate back.
			t.translate(dest.getCenterX(), dest.getCenterY());
			t.scale(flipX ? -1 : 1, flipY ? -1 : 1);
			t.translate(-dest.getCenterX(), -dest.getCenterY());
		}
		record(new ImageInstruction(part, dest, t, clip, opacity(), origin()));
		return true;
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2,
			int sy2, Color bgcolor, ImageObserver observer) {
		if (bgcolor != null) {
			// The background uses the same ordered destination rectangle as the image.
			record(new FillInstruction(new Rectangle2D.Double(Math.min(dx1, dx2), Math.min(dy1, dy2),
					Math.abs(dx2 - dx1), Math.abs(dy2 - dy1)), bgcolor, transform, clip, opacity(), origin()));
		}
		return drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// The shape, or its stroked outline, is transformed to device space and tested against
		// rect there; the clip is not consulted.
		if (onStroke)
			s = stroke.createStrokedShape(s);
		return transform.createTransformedShape(s).intersects(rect);
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		// Device configuration and font metrics come from a shared 1x1 ARGB image graphics, not
		// from a screen.
		return scratch.getDeviceConfiguration();
	}

	@Override
	public void setComposite(Composite comp) {
		composite = comp;
	}

	@Override
	public void setPaint(Paint paint) {
		// A null paint is ignored and leaves the current paint in place.
		if (paint == null)
			return;
		this.paint = paint;
		if (paint instanceof Color)
			color = (Color) paint;
	}

	@Override
	public void setStroke(Stroke s) {
		stroke = s;
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		hints.put(hintKey, hintValue);
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return hints.get(hintKey);
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		// Replaces all hints, whereas addRenderingHints merges into the existing ones.
		this.hints = new RenderingHints(null);
		this.hints.putAll(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		this.hints.putAll(hints);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return (RenderingHints) hints.clone();
	}

	@Override
	public void translate(int x, int y) {
		transform.translate(x, y);
	}

	@Override
	public void translate(double tx, double ty) {
		transform.translate(tx, ty);
	}

	@Override
	public void rotate(double theta) {
		transform.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		transform.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		transform.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		transform.shear(shx, shy);
	}

	@Override
	public void transform(AffineTransform tx) {
		// tx applies before the existing transform, so its coordinates are in the current user
		// space.
		transform.concatenate(tx);
	}

	@Override
	public void setTransform(AffineTransform tx) {
		// Copied so later changes to the caller's transform do not move the writer.
		transform = new AffineTransform(tx);
	}

	@Override
	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	@Override
	public Paint getPaint() {
		return paint;
	}

	@Override
	public Composite getComposite() {
		return composite;
	}

	@Override
	public void setBackground(Color color) {
		background = color;
	}

	@Override
	public Color getBackground() {
		return background;
	}

	@Override
	public Stroke getStroke() {
		return stroke;
	}

	@Override
	public void clip(Shape s) {
		// clip(null) removes the clip, the same as setClip(null).
		if (s == null) {
			clip = null;
			return;
		}
		// Clips are kept in device space so later transform changes do not move them. The first
		// clip stays the transformed shape, and each later one is intersected into an Area.
		Shape device = transform.createTransformedShape(s);
		if (clip == null) {
			clip = device;
		} else {
			Area a = new Area(clip);
			a.intersect(new Area(device));
			clip = a;
		}
	}

	@Override
	public FontRenderContext getFontRenderContext() {
		// The context follows the current transform and the text-antialiasing and
		// fractional-metrics hints, with their defaults when unset, so glyph outlines match those
		// hints.
		Object aa = hints.get(RenderingHints.KEY_TEXT_ANTIALIASING);
		Object fm = hints.get(RenderingHints.KEY_FRACTIONALMETRICS);
		return new FontRenderContext(transform, aa == null ? RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT : aa,
				fm == null ? RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT : fm);
	}

	@Override
	public Color getColor() {
		return color;
	}

	@Override
	public void setColor(Color c) {
		if (c == null)
			return;
		color = c;
		paint = c;
	}

	@Override
	public void setPaintMode() {
		composite = AlphaComposite.SrcOver;
	}

	/** The writer has no pixels to combine, so XOR drawing is recorded as plain drawing. */
	@Override
	public void setXORMode(Color c1) {
		setPaintMode();
	}

	@Override
	public Font getFont() {
		return font;
	}

	@Override
	public void setFont(Font font) {
		if (font != null)
			this.font = font;
	}

	@Override
	public FontMetrics getFontMetrics(Font f) {
		// The shared scratch graphics is reconfigured with this writer's hints on each call, so
		// calls are serialized on it.
		synchronized (scratch) {
			scratch.setRenderingHints(hints);
			return scratch.getFontMetrics(f);
		}
	}

	@Override
	public Rectangle getClipBounds() {
		Shape s = getClip();
		return (s == null) ? null : s.getBounds();
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		clip(new Rectangle(x, y, width, height));
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		setClip(new Rectangle(x, y, width, height));
	}

	@Override
	public Shape getClip() {
		if (clip == null)
			return null;
		try {
			// The device clip is mapped back into the current user space, so changing the
			// transform after clipping changes the result. A non-invertible transform yields null.
			return transform.createInverse().createTransformedShape(clip);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
	}

	@Override
	public void setClip(Shape clip) {
		// Replaces any earlier clip instead of intersecting with it, and is stored in device
		// space.
		this.clip = (clip == null) ? null : transform.createTransformedShape(clip);
	}

	/**
	 * Records again, moved by (dx, dy), what was recorded so far over the
	 * source area, clipped to the area it is copied to.
	 */
	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		// Works in device space: each recorded instruction whose device bounds meet the source
		// bounds is recorded again. It is shifted by the offset between source and target bounds
		// and clipped to the target area within the current clip.
		Shape source = transform.createTransformedShape(new Rectangle(x, y, width, height));
		Shape target = transform.createTransformedShape(new Rectangle(x + dx, y + dy, width, height));
		Rectangle2D sourceBounds = source.getBounds2D();
		Rectangle2D targetBounds = target.getBounds2D();
		// With an identity transform, copyArea(0, 0, 10, 10, 5, 0) shifts by (5, 0) and clips the
		// copies to x from 5 to 15.
		AffineTransform shift = AffineTransform.getTranslateInstance(targetBounds.getX() - sourceBounds.getX(),
				targetBounds.getY() - sourceBounds.getY());
		Area targetArea = new Area(target);
		if (clip != null)
			targetArea.intersect(new Area(clip));
		// The snapshot is taken before recording, so copies added in this loop are not copied
		// again.
		GraphicInstruction[] copies = getInstructions(false);
		for (GraphicInstruction i : copies) {
			Rectangle2D device = i.transform.createTransformedShape(i.getBounds()).getBounds2D();
			if (device.intersects(sourceBounds))
				record(i.copy(shift, targetArea));
		}
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		draw(new Line2D.Float(x1, y1, x2, y2));
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		fill(new Rectangle(x, y, width, height));
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		draw(new Rectangle(x, y, width, height));
	}

	@Override
	public void clearRect(int x, int y, int width, int height) {
		// Fills with the background color at full opacity whatever the composite, ignoring the
		// current paint.
		record(new FillInstruction(new Rectangle(x, y, width, height), background, transform, clip, 1,
				origin()));
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		draw(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		fill(new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight));
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		draw(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		fill(new Ellipse2D.Float(x, y, width, height));
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// drawArc outlines an open arc, while fillArc fills a pie slice closed to the center.
		draw(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.OPEN));
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		fill(new Arc2D.Float(x, y, width, height, startAngle, arcAngle, Arc2D.PIE));
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		// One point gives a path with only a moveTo; fewer than one records nothing.
		if (nPoints < 1)
			return;
		GeneralPath p = new GeneralPath();
		p.moveTo(xPoints[0], yPoints[0]);
		for (int i = 1; i < nPoints; i++) {
			p.lineTo(xPoints[i], yPoints[i]);
		}
		draw(p);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		draw(new Polygon(xPoints, yPoints, nPoints));
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		fill(new Polygon(xPoints, yPoints, nPoints));
	}
}
