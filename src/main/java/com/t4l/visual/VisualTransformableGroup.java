/*
 * Keeps a group's geometry under an affine transform in one of two ways: clip-art groups that are
 * not buttons hold the transform as a stored value, while the others bake each transform into
 * their children, member outline and clipping, keeping only the running total as the applied
 * transform. The stored transform and the applied transform live as named values on the node.
 * setTransform writes both, and getAppliedTransform hands out a copy that transform then extends.
 * The bounds setters turn a source and a target rectangle into a transform and pass it to
 * setTransform or transform.
 */
package com.t4l.visual;

import com.t4l.awt.CanTransform;
import com.t4l.geom.AreaX;
import com.t4l.geom.RectangularTransform;
import com.t4l.tree.DocumentAttributes;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLTag;
import com.welvovo.geom.TransformUtils;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.Map;

/**
 * This class is an extension of VisualGroup, being transformable.
 *
 */
public class VisualTransformableGroup extends VisualGroup implements CanTransform {
  private static final long serialVersionUID = 1L;

  protected VisualTransformableGroup() {}

  protected VisualTransformableGroup(
    Object[] xmlPath, 
    StaxDocumentReader reader, 
    DocumentAttributes a, 
    DocumentNodeParseContext context) {
    super(xmlPath, reader, a, context);     
  }
  
  /**
   * XML constructor.
   */
  protected VisualTransformableGroup(Object[] xmlPath, XMLTag xmlData, Map<String, URL> importMap) {
    super(xmlPath, xmlData, importMap);
  }
  
  protected VisualTransformableGroup(VisualGroup c) {
    super(c);
  }
  
  @Override
  public DocumentNode cloneNode() {
    return new VisualTransformableGroup(this);
  }
  public synchronized void transform(AffineTransform t) {
    if(!isButton() && isClipArt()) {
      AffineTransform temp = getTransform();
      // preConcatenate makes t act after the existing transform. For example, a stored scale by 2
      // followed by a t that moves x by 10 sends (1,0) first to (2,0) and then to (12,0).
      temp.preConcatenate(t);
      // A zero determinant means the combined transform could not be inverted, so it is rejected
      // before anything is stored.
      if(temp.getDeterminant()==0) {
        System.err.println(getTransform()+"\n"+t+"\n"+temp);
        throw new RuntimeException("Transforming the current matrix as requested makes a non-invertible transform.");
      }
      setTransform(temp);
    } else {
      // Fold the current transform into t and reset
      // the stored transform to the identity.
      AffineTransform x = getTransform();
      // A non-identity stored transform is merged into t so the children receive both at once.
      // Because setTransform with the identity also resets the applied transform, the applied
      // transform read below starts from the identity and ends up equal to the merged t.
      if(!x.isIdentity()) {
        x.preConcatenate(t);
        t = x;
        setTransform(new AffineTransform());
      }
      AffineTransform applied = getAppliedTransform();
      // getAppliedTransform returns a clone, so changing it here leaves the stored value alone
      // until setAppliedTransform writes it back.
      applied.preConcatenate(t);
      if(applied.getDeterminant()==0) {
        throw new RuntimeException("Illegal transform.");
      }
      setAppliedTransform(applied);
      
      // Every child must implement CanTransform, or the cast below fails.
      for(int i=0;i<getChildCount();i++) {
        VisualMember m = (VisualMember)getChildAt(i);
        ((CanTransform)m).transform(t);
      }
      // Transform the member outline.
      Shape outline = (Shape)getValue("untransformed member outline");
      // AreaX and GeneralPath outlines are transformed in place, while any other Shape is replaced
      // by a new transformed shape; that is why the outline is stored back afterward.
      if(outline instanceof AreaX) {
        ((AreaX)outline).transform(t);
      } else
      if(outline instanceof GeneralPath) {
        ((GeneralPath)outline).transform(t);
      } else {
        outline = t.createTransformedShape(outline);
      }
      clearCachedShapes(true);
      getRenderer().invalidate(this, null, true);
      setValue("untransformed member outline", outline);
      
      // Transform the clipping too.
      Shape clip = getClipping();
      // A clip that is not a path is copied into a GeneralPath so it can be transformed in place
      // and stored back.
      if(clip!=null) {
        GeneralPath clipPath = null;
        if(clip instanceof GeneralPath) clipPath = (GeneralPath)clip;
        else clipPath = new GeneralPath(clip);
        clipPath.transform(t);
        setClipping(clipPath);
      }
    }
  }
  /**
   * Writes t as both the stored and the applied transform, then clears cached shapes and marks the
   * node dirty.
   */
  public synchronized void setTransform(AffineTransform t) {
    setValue("transform", t);
    setAppliedTransform(t);
    clearCachedShapes(false);
    setDirty(true);
  }

  /**
   * Ungroups the members and applies this group's transform to each of them.
   */
  public VisualMember[] ungroup() {
    VisualMember[] m = super.ungroup();
    // Each returned member receives the transform the group held, so that transform is carried
    // onto the members.
    for(int i=0;i<getChildCount();i++) {
      ((CanTransform)m[i]).transform(getTransform());
    }
    return m;
  }

  /**
   * Returns a copy of the applied transform, or the identity
   * if none has been set.
   */
  public AffineTransform getAppliedTransform() {
    AffineTransform t = (AffineTransform)getValue(APPLIED_TRANSFORM);
    if(t==null) return new AffineTransform();
    else return (AffineTransform)t.clone();
  }
  private void setAppliedTransform(AffineTransform t) {
    setValue(APPLIED_TRANSFORM, t);
  }
 
  /**
   * Sets the transform that maps the current untransformed bounds onto r.
   */
  public void setUntransformedBounds(Rectangle2D r) {
    // A width or height under 1e-6 in magnitude is rejected, since mapping onto such a rectangle
    // would collapse an axis.
    if(
      Math.abs(r.getWidth())<1e-6 || 
      Math.abs(r.getHeight())<1e-6
    ) {
      throw new IllegalArgumentException(r.toString());
    } else {
      Rectangle2D src = getUntransformedBounds();
      RectangularTransform t = new RectangularTransform(
        src, r
      );
      // On failure the source, the target and the transform are printed, then the same exception
      // is rethrown.
      try {
        setTransform(t.createAffineTransform());
      } catch(RuntimeException e) {
        System.err.println("setUntransformedBounds src = "+src);
        System.err.println("setUntransformedBounds r = "+r);
        System.err.println("setUntransformedBounds t = "+t);
        throw(e);
      }
    }
  }
  
  /** Transforms this group so that its bounds become the given bounds.
   * If withTransform is true, the transformed bounds are used as the source,
   * otherwise the untransformed bounds.
   */
  public void setBounds(Rectangle2D bounds, boolean withTransform) {
    Rectangle2D origBounds;
    // The source is the bounds either with or without the stored transform, and it is cloned
    // before the transform is built from it.
    if(withTransform) {
      origBounds = (Rectangle2D)getTransformedBounds().clone();
    } else {
      origBounds = (Rectangle2D)getUntransformedBounds().clone();
    }
    transform(TransformUtils.createAffineTransform(origBounds, bounds));
  }
 
  /**
   * Value key for the running applied transform, kept apart from the stored "transform" value.
   */
  private static final String APPLIED_TRANSFORM = "applied transform";
};
