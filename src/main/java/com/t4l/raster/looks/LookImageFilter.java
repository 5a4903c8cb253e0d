/*
 * Wraps a MultiFilter that holds image adjustments such as brightness, contrast, hue, sepia,
 * chroma keying and a replacement image, plus an on/off flag, as one element of a Look. Each
 * setter writes into that MultiFilter and then, if a parent Look is set, passes the old and new
 * value to the parent's firePropertyChangeListeners. The XML constructor loads an <image-filter>
 * element's attributes through those same setters, and createElement writes them back out. apply
 * runs the filter in place over the rendering's image, and copies made by cloneImageFilter have no
 * parent.
 */
package com.t4l.raster.looks;

import com.t4l.error.ErrorManager;
import com.t4l.raster.filters.MultiFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.commons.lang.ObjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LookImageFilter extends LookElement {
  /**
   * Null for copies made by cloneImageFilter; every setter checks it, so changes to such a copy
   * notify no listener.
   */
  final Look parent;
  private boolean active = true;
  /**
   * Every setting except the active flag lives in this MultiFilter, and the getters read it back
   * from here.
   */
  private final MultiFilter filter = new MultiFilter();

  protected LookImageFilter(Look parent) {
    this.parent = parent;
  }
  
  @Override
public boolean isDefault() {
    // Requires the flag to be at its initial true and no adjustment in use, so an inactive filter
    // does not count as default even when it has no settings.
    return active && !this.filter.isUsed();
  }
  
  protected LookImageFilter(Look parent, Element el) {
    this(parent);

    // <image-filter ...>
    active = !"false".equals(el.getAttribute("image-filter-active"));
    // Each attribute is handled on its own: empty ones are skipped, and a parse failure is passed
    // to ErrorManager so later attributes still load. Because parent is already set, every value
    // loaded here also fires a property change on the parent.
    String s = el.getAttribute("brightness");
    if (s != null && s.length() > 0) {
      try {
        this.setBrightness(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("opacity");
    if (s != null && s.length() > 0) {
      try {
        this.setOpacity(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("chroma-active");
    if (s != null && s.length() > 0) {
      try {
        // Boolean.parseBoolean does not throw; any text other than "true" (in any case) gives
        // false.
        this.setChromaKeyActive(Boolean.parseBoolean(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("chroma-color");
    if (s != null && s.length() > 0) {
      try {
        this.setChromaKeyColor(LookUtils.parseColor(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("chroma-range");
    if (s != null && s.length() > 0) {
      try {
        this.setChromaKeyRange(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("contrast");
    if (s != null && s.length() > 0) {
      try {
        this.setContrast(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("hue");
    if (s != null && s.length() > 0) {
      try {
        this.setHue(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("image-file");
    if (s != null && s.length() > 0) {
      try {
        // createElement saves getAbsolutePath, so a relative path read here is written back as an
        // absolute one.
        this.setImageFile(new File(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("replacement-image");
    if (s != null && s.length() > 0) {
      try {
        this.setReplacementImage(LookUtils.parseImage(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("lightness");
    if (s != null && s.length() > 0) {
      try {
        this.setLightness(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("saturate");
    if (s != null && s.length() > 0) {
      try {
        this.setSaturate(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("sharpen");
    if (s != null && s.length() > 0) {
      try {
        this.setSharpen(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    s = el.getAttribute("sepia");
    if (s != null && s.length() > 0) {
      try {
        this.setSepia(Double.parseDouble(s));
      } catch (Exception e) {
				ErrorManager.println(e);
			}
    }
    // </image-filter>
  }

  public MultiFilter createMultiFilter() {
    // Returns a clone of the internal filter cast back to MultiFilter; settings changed on the
    // returned object go through no setter here, so no property event fires for them.
    return (MultiFilter) filter.clone();
  }
  
  public void setActive(boolean b) {
    // Returning early on an unchanged value means a repeated call fires no event.
    if (this.active == b) {
      return;
    }

    this.active = b;
    if (this.parent != null) {
      // The field is already overwritten, so the old value is rebuilt as the negation of the new
      // one.
      this.parent.firePropertyChangeListeners("image-filter-active", 
        new Boolean(!this.active), new Boolean(b));
    }
  }

  public boolean isActive() {
    return this.active;
  }

  @Override
  public boolean isUsed(LookRenderingInfo info) {
    return this.isUsed();
  }

  public boolean isUsed() {
    // Both conditions must hold; an inactive filter is never used, whatever its settings.
    return (this.filter.isUsed() && this.active);
  }

  public void assign(LookImageFilter f) {
    // Copies f's settings through the setters, so a parent gets one event per property, then
    // copies the active flag.
    this.setFilter(f.filter);
    this.setActive(f.isActive());
  }

  @Override
  public int hashCode() {
    // Only the active flag and seven adjustment values enter the hash. Example: active with
    // contrast 0.5 and the rest 0 gives 1000 + (int)(100 * 0.5) = 1050. Brightness, chroma
    // settings and images are left out, so filters differing only there share a hash.
    int code = (this.active ? 1000 : 0);

    code += (int) (100 * (this.getContrast() + this.getHue() + this.getLightness()
      + this.getOpacity() + this.getSaturate() + this.getSepia()
      + this.getSharpen()));

    return code;
  }

  public void setFilter(MultiFilter mf) {
    // Calls one setter per value even when it equals the current one, so the parent's
    // firePropertyChangeListeners is called for each.
    this.setChromaKeyActive(mf.isChromaKeying());
    this.setBrightness(mf.getBrightness());
    this.setOpacity(mf.getOpacity());
    this.setChromaKeyColor(mf.getChromaKeyColor());
    this.setChromaKeyRange(mf.getChromaRange());
    this.setContrast(mf.getContrast());
    this.setHue(mf.getHue());
    this.setLightness(mf.getLightness());
    this.setReplacementImage(mf.getImage());
    this.setSaturate(mf.getSaturate());
    this.setSharpen(mf.getSharpen());
    this.setSepia(mf.getSepia());
  }

  @Override
  public Element createElement(Document dom) {
    // The element is named "image-filter", which is the element the XML constructor reads its
    // attributes from.
    Element filter = dom.createElement("image-filter");

    // Always written, because the constructor treats a missing value as active; without it an
    // inactive filter would load as active.
    filter.setAttribute("image-filter-active", new Boolean(this.active).toString());
    // Each attribute below is written only when it differs from its neutral value: 0 for numbers,
    // false for chroma-active, null for objects.
    if (this.getBrightness() != 0) {
      filter.setAttribute("brightness", this.getBrightness() + "");
    }
    if (this.isChromaKeyActive()) {
      filter.setAttribute("chroma-active", Boolean.TRUE.toString());
    }
    if (this.getChromaKeyColor() != null) {
      filter.setAttribute("chroma-color",  
        LookUtils.encodeColor(this.getChromaKeyColor()));
    }
    if (this.getChromaKeyRange() != 0) {
      filter.setAttribute("chroma-range", this.getChromaKeyRange() + "");
    }
    // Opacity's neutral value is 1, not 0, so only a value other than full opacity is saved.
    if (this.getOpacity() != 1) {
      filter.setAttribute("opacity", this.getOpacity() + "");
    }
    if (this.getContrast() != 0) {
      filter.setAttribute("contrast", this.getContrast() + "");
    }
    if (this.getHue() != 0) {
      filter.setAttribute("hue", this.getHue() + "");
    }
    if (this.getImageFile() != null) {
      filter.setAttribute("image-file", this.getImageFile().getAbsolutePath());
    }
    if (this.getReplacementImage() != null) {
      filter.setAttribute("replacement-image",  
        LookUtils.encodeImage(this.getReplacementImage()));
    }
    if (this.getLightness() != 0) {
      filter.setAttribute("lightness", this.getLightness() + "");
    }
    if (this.getSaturate() != 0) {
      filter.setAttribute("saturate", this.getSaturate() + "");
    }
    if (this.getSharpen() != 0) {
      filter.setAttribute("sharpen", this.getSharpen() + "");
    }
    if (this.getSepia() != 0) {
      filter.setAttribute("sepia", this.getSepia() + "");
    }

    return filter;
  }

  @Override
  public void apply(LookRendering rendering) {
    // Passing true keeps the rendering's check-in flag as it is; the same image is given as source
    // and destination, so the result overwrites it.
    BufferedImage bi = rendering.getImage(true);
    this.filter.filter(bi, bi);
  }
  
  public double getBrightness() {
    return this.filter.getBrightness();
  }

  public double getOpacity() {
    return this.filter.getOpacity();
  }
  
  public double getChromaKeyRange() {
    return this.filter.getChromaRange();
  }

  public double getContrast() {
    return this.filter.getContrast();
  }

  public boolean isChromaKeyActive() {
    return this.filter.isChromaKeying();
  }

  public double getHue() {
    return this.filter.getHue();
  }
  public double getSepia() {
    return this.filter.getSepia();
  }
  public double getLightness() {
    return this.filter.getLightness();
  }
  public double getSaturate() {
    return this.filter.getSaturate();
  }
  public double getSharpen() {
    return this.filter.getSharpen();
  }
  
  public Color getChromaKeyColor() {
    return this.filter.getChromaKeyColor();
  }

  public BufferedImage getReplacementImage() {
    return this.filter.getImage();
  }

  public void setBrightness(double bri) {
  	// Each setter reads the old value before writing, so the event carries both. The (float) cast
  	// drops any precision beyond float, so the value stored can differ slightly from the double
  	// passed and reported as the new value.
  	double oldValue = this.filter.getBrightness();
    this.filter.setBrightness((float) bri);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("brightness", oldValue, bri);
    }
  }

  public void setChromaKeyRange(double cr) {
  	double oldValue = this.filter.getChromaRange();
    this.filter.setChromaRange((float) cr);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("chroma-range", oldValue, cr);
    }
  }

  public void setContrast(double c) {
  	double oldValue = this.filter.getContrast();
    this.filter.setContrast((float) c);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("contrast", oldValue, c);
    }
  }

  public void setHue(double h) {
  	double oldValue = this.filter.getHue();
    this.filter.setHue((float) h);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("hue", oldValue, h);
    }
  }

  public void setImageFile(File file) {
  	// File and color values are taken as Object because firePropertyChangeListeners receives them
  	// as plain objects.
  	Object oldValue = this.filter.getFile();
    this.filter.setFile(file);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("image-file", oldValue, file);
    }
  }

  public File getImageFile() {
    return this.filter.getFile();
  }

  public void setOpacity(double h) {
  	double oldValue = this.filter.getOpacity();
    this.filter.setOpacity((float) h);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("opacity", oldValue, h);
    }
  }

  public void setLightness(double l) {
  	double oldValue = this.filter.getLightness();
    this.filter.setLightness((float) l);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("lightness", oldValue, l);
    }
  }

  public void setSaturate(double s) {
  	double oldValue = this.filter.getSaturate();
    this.filter.setSaturate((float) s);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("saturate", oldValue, s);
    }
  }

  public void setSepia(double s) {
  	double oldValue = this.filter.getSepia();
    this.filter.setSepia((float) s);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("sepia", oldValue, s);
    }
  }

  public void setSharpen(double s) {
  	double oldValue = this.filter.getSharpen();
    this.filter.setSharpen((float) s);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("sharpen", oldValue, s);
    }
  }

  public void setChromaKeyColor(Color c) {
  	Object oldValue = this.filter.getChromaKeyColor();
    this.filter.setChromaKeyColor(c);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("chroma-color", oldValue, c);
    }
  }

  /**
   * Takes a boolean, so the old and new values are passed as booleans rather than doubles.
   */
  public void setChromaKeyActive(boolean b) {
  	boolean oldValue = this.filter.isChromaKeying();
    this.filter.setChromaKeying(b);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("chroma-active", oldValue, b);
    }
  }

  public void setReplacementImage(BufferedImage bi) {
  	Object oldValue = this.filter.getImage();
    this.filter.setImage(bi);
    if (this.parent != null) {
      this.parent.firePropertyChangeListeners("replacement-image", oldValue, bi);
    }
  }
  /**
   * An image filter changes pixels only, never geometry, so the rendering bounds are left
   * untouched in both directions.
   */
  @Override
  public void applyBounds(LookRenderingInfo info) {
    // Nothing to do here.
  }
  @Override
  public void applyInverseBounds(LookRenderingInfo info) {
    // Nothing to do here.
  }

  public boolean isEquivalentTo(LookImageFilter rhs) {
    // Any two inactive filters count as equivalent regardless of their settings; an active one
    // must match rhs exactly through equals.
    if (!this.active) {
      return !rhs.active;
    }
    return equals(rhs);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof LookImageFilter)) {
      return false;
    }
    LookImageFilter i = (LookImageFilter) obj;
    // ObjectUtils.equals returns true when both filters are null and false when only one is, and
    // otherwise defers to MultiFilter.equals.
    return (this.active == i.active &&
            ObjectUtils.equals(this.filter, i.filter));
  }

  public LookImageFilter cloneImageFilter() {
    // The copy has a null parent, so assign fires no events while filling it in.
    LookImageFilter f = new LookImageFilter(null);
    f.assign(this);
    return f;
  }
  @Override
  public LookElement clone() {
    return this.cloneImageFilter();
  }
}
