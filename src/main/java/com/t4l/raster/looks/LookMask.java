package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LookMask extends LookElement {
  private double cornerRadius = 0;
  /**
   * Any string other than "mask-rounded-corners", or null, leaves the mask unused and makes apply
   * do nothing.
   */
  private String maskType = "mask-rounded-corners";
  final Look parent;
  /**
   * Starts inactive, unlike LookImageFilter, which starts active.
   */
  boolean active = false;

  @Override
  public boolean isUsed(LookRenderingInfo info) {
    return this.isUsed();
  }

  public boolean isUsed() {
    // All three checks must pass; a radius of 0 leaves the image unchanged, so the mask counts as
    // unused.
    if (!this.active) {
      return false;
    }
    if (this.maskType == null) {
      return false;
    }
    if (this.maskType.equals("mask-rounded-corners")) {
      return this.cornerRadius != 0;
    }
    return false;
  }
  @Override
  public boolean isDefault() {
    // True exactly when all three fields still hold their initial values.
    return !this.active &&
    "mask-rounded-corners".equals(this.maskType) &&
    this.cornerRadius == 0;
  }

  protected LookMask(Look parent) {
    this.parent = parent;
  }

  protected LookMask(Look parent, Element el) {
    this(parent);

    // Missing or any value but "false" makes the mask active, overriding the field's initial
    // false.
    this.active = !"false".equals(el.getAttribute("mask-active"));

    // Searches all descendants and uses the first match only; with no match the type keeps its
    // initial value and the radius stays 0.
    NodeList nl = el.getElementsByTagName("mask-rounded-corners");
    if (nl != null && nl.getLength() > 0) {
      Element e = (Element) nl.item(0);
      this.maskType = "mask-rounded-corners";
      // <mask-rounded-corners mask-corner-radius="? pixels"
      String attrib = e.getAttribute("mask-corner-radius");
      if (attrib != null && attrib.length() > 0) {
        try {
          this.cornerRadius = Double.parseDouble(attrib);
        } catch (Exception ex) {
					ErrorManager.println(ex);
				}
      }
      // </mask-rounded-corners>
    }
  }

  public void assign(LookMask e)  {
    this.setActive(e.isActive());
    this.setMaskType(e.getMaskType());
    this.setCornerRadius(e.getCornerRadius());
  }

  public LookMask cloneMask() {
    // Built with a null parent, so assign and later edits on the copy fire no events.
    LookMask m = new LookMask(null);
    m.assign(this);
    return m;
  }

  @Override
  public Element createElement(Document dom) {
    Element mask = dom.createElement("mask");

    // <mask>
    mask.setAttribute("mask-active", new Boolean(this.active).toString());
    // The radius is always written, even 0, so a reload restores the same type and radius.
    if (this.maskType != null && this.maskType.equals("mask-rounded-corners")) {
      Element roundedCorners = dom.createElement("mask-rounded-corners");
      roundedCorners.setAttribute("mask-corner-radius", this.cornerRadius + "");
      mask.appendChild(roundedCorners);
    }
    return mask;
    // </mask>
  }

  public boolean isActive() {
    return this.active;
  }

  public void setActive(boolean b) {
    if (this.active == b) {
      return;
    }

    this.active = b;
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("mask-active", 
        new Boolean(!this.active), new Boolean(b));
    }
  }
  public double getCornerRadius() {
    return this.cornerRadius;
  }
  public String getMaskType() {
    return this.maskType;
  }

  @Override
  public void applyBounds(LookRenderingInfo info) {
    if (!this.active) {
      return;
    }
    // Done whenever the mask is active, even when apply would change nothing because the radius is
    // 0.
    info.setCorners(info.getCornerBounds2D());
  }
  @Override
  public void applyInverseBounds(LookRenderingInfo info) {
    if (!this.active) {
      return;
    }
    info.setCorners(info.getCornerBounds2D());
  }

  /**
   * Returns an image of src's size holding src's pixels. dst is reused only if it is translucent
   * and exactly the same size; otherwise a TYPE_INT_ARGB image is checked out from ImageUtilities.
   */
  private static BufferedImage copy(BufferedImage src, BufferedImage dst) {
    int w = src.getWidth();
    int h = src.getHeight();

    if (dst != null) { // sanity check.
      if (dst.getTransparency() != Transparency.TRANSLUCENT ||
          dst.getWidth() != w || dst.getHeight() != h) {
        dst = null; // throw away this one; it's not suitable.
      }
    }

    if (dst == null) {
      dst = ImageUtilities.checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }
    Graphics2D g = dst.createGraphics();
    g.drawImage(src, 0, 0, null);
    g.dispose();
    return dst;
  }

  private static GeneralPath createWhiteSpace(Rectangle2D bounds, 
    float radius) {
    // Width and height are rounded to the nearest pixel, e.g. 99.6 becomes 100.
    int w = (int) (bounds.getWidth() + 0.5);
    int h = (int) (bounds.getHeight() + 0.5);
    GeneralPath path = new GeneralPath();

    // Each corner is a closed region bounded by the image corner, a straight edge of length radius
    // and a cubic curve back to the other edge. The control points sit radius - k * radius from
    // the corner: for radius 10 that is 2.6, giving (2.6, 0) and (0, 2.6) for the top left.
    final float k = 0.74f; // make corners look more like circles
    // top left corner
    path.moveTo(0, 0);
    path.lineTo(radius, 0);
    path.curveTo(radius - k * radius, 0, 0, radius - k * radius, 0, radius);
    path.closePath();
    // top right corner
    path.moveTo(w, 0);
    path.lineTo(w - radius, 0);
    path.curveTo(w - (radius - k * radius), 0, w, radius - k * radius, w,
      radius);
    path.closePath();
    // bottom left corner
    path.moveTo(0, h);
    path.lineTo(radius, h);
    path.curveTo(radius - k * radius, h, 0, h - (radius - k * radius), 0, h
      - radius);
    path.closePath();
    // bottom right corner
    path.moveTo(w, h);
    path.lineTo(w - radius, h);
    path.curveTo(w - (radius - k * radius), h, w, h - (radius - k * radius), w,
      h - radius);
    path.closePath();
    return path;
  }
  @Override
  public void apply(LookRendering rendering) {
    if (!this.active) {
      return;
    }
    if (this.maskType == null) {
      return;
    }
    if (this.maskType.equals("mask-rounded-corners")) {
      if (this.cornerRadius == 0) {
        return;
      }

      // OK, we're going to create a version of the image with transparent
      // corners. We'll either reuse the image, if we're allowed, or we'll
      // create a scratch image.
      BufferedImage image = rendering.getImage(true);
      // When the rendering does not own the image, the mask draws into an ARGB copy instead and
      // hands that copy to the rendering with the check-in flag set, so the rendering can later
      // return it to the pool.
      if (!rendering.isImageThrowAway()) {
        image = copy(image, null);
        // We don't want to throw away the original...
        rendering.setImage(image, true);
      }

      GeneralPath whiteSpace = createWhiteSpace(new Rectangle(0, 0, //
          image.getWidth(), image.getHeight()), (float) this.cornerRadius);

      Graphics2D g = image.createGraphics();
      // Clear sets every covered pixel to fully transparent regardless of colour; antialiasing
      // gives the curved edges partly transparent pixels instead of a hard step.
      g.setComposite(AlphaComposite.Clear);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // Clear the four corner areas outside the rounded edges.
      g.fill(whiteSpace);
      g.dispose();
    }
  }

  public void setCornerRadius(double cornerRadius) {
    double oldValue = this.cornerRadius;
    // No equality check, unlike setActive, so an unchanged radius still reaches
    // firePropertyChangeListeners.
    this.cornerRadius = cornerRadius;
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("mask-corner-radius", oldValue, this.cornerRadius);
    }
  }

  public void setMaskType(String maskType) {
    String oldValue = this.maskType;
    this.maskType = maskType;
    if (this.parent != null) {
      // The type change is reported under the property name "mask", not "mask-type".
      this.parent.firePropertyChangeListeners("mask", oldValue, this.maskType);
    }
  }

  @Override
  public int hashCode() {
    int code = (this.active ? 1000 : 0);
    // Example: active, radius 8.5 and the rounded-corners type give 1000 + 850 + that string's
    // hashCode.
    code += (int) (100 * this.cornerRadius);
    if (this.maskType != null) {
      code += this.maskType.hashCode();
    }
    return code;
  }

  @Override
  public boolean equals(Object object) {
    if (!(object instanceof LookMask)) {
      return false;
    }
    LookMask m = (LookMask) object;
    return (this.active == m.active) && (this.cornerRadius == m.cornerRadius) &&
    ObjectUtils.equals(this.maskType, m.maskType);
  }

  public boolean isEquivalentTo(LookMask rhs) {
    // Two inactive masks count as equivalent whatever their type or radius.
    if (!this.active) {
      return !rhs.active;
    }
    return equals(rhs);
  }

  @Override
  public LookElement clone() {
    return this.cloneMask();
  }
}
