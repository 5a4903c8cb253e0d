/*
 * Paints a visual member and, optionally, its children onto a Graphics2D, choosing among several
 * paths. These are a cached snapshot, a text-effect or object animation, a look applied to an
 * offscreen image of the member, or direct painting through the abstract paintMember. Render
 * options are read from a map, and graphics state is read from rendering hints, including whether
 * the graphics is already building a snapshot. paint is the entry point: it tries the snapshot
 * first and falls back to paintWithoutSnapshots, which clones the graphics and sets alpha,
 * transform and clipping before painting. Look renderings can be stored in and restored from a
 * member's transient values, keyed by mouse state, and invalidate clears those entries together
 * with the snapshot.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.Cacheable;
import com.t4l.awt.CustomRenderingHintsKey;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.editor.ObjAnimationPropertiesConstants;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.geom.SerializablePoint2D;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookRendering;
import com.t4l.raster.looks.LookTransform;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.media.jai.PerspectiveTransform;

public abstract class VisualMemberRenderer<T extends VisualMember> implements VisualComponentRenderer<T> {
    
    /**
     * Rendering hint that marks a graphics object used to build a snapshot, so painting inside it
     * never tries to reuse a snapshot again; a value counts as set only when it equals VALUE_TRUE.
     */
    protected static RenderingHints.Key KEY_SNAPSHOT = CustomRenderingHintsKey.getKey("VisualMemberRenderer.snapshot");
    
    protected static Object VALUE_TRUE = "true";
    
    protected static Object VALUE_FALSE = "false";
    
    /**
     * Passed to invalidate to select the snapshot cache; a null collection there selects this and
     * every other property.
     */
    public static final RendererProperty PROPERTY_SNAPSHOT = new RendererProperty("VisualMemberRenderer.snapshot");
    
    /**
     * Passed to invalidate to select the look renderings stored for each mouse state.
     */
    public static final RendererProperty PROPERTY_LOOK_RENDERINGS = new RendererProperty("VisualMemberRenderer.looks");
        
    /**
     * A missing map or a missing tick entry gives 0, so callers without options get tick 0 rather
     * than a negative value.
     */
    protected static final float getTick(Map<RenderOption, Object> options) {
        return options != null && options.containsKey(TICK_OPTION) ? ((Number)options.get(TICK_OPTION)).floatValue() : 0;
    }

    /**
     * When true, the member is painted with its bounds' top-left corner moved to the origin
     * instead of at its own location.
     */
    public static VisualComponentRenderer.RenderOption TOPLEFT_OPTION = new RenderOption() {      
    };
    
    
    protected static final boolean isTopLeft(Map<RenderOption, Object> options) {
        if (options == null) {
            return false;
        } else {
            Object value = options.get(TOPLEFT_OPTION);
            if (value == null) {
                return false;
            } else {
                return ((Boolean) value).booleanValue();
            }
        }
    }
    
    protected static final boolean isPreviewMode(Map<RenderOption, Object> options) {
        if (options == null) {
            return false;
        } else {
            Object value = options.get(PREVIEW_MODE_OPTION);
            if (value == null) {
                return false;
            } else {
                return ((Boolean) value).booleanValue();
            }
        }
    }
    
    /**
     * Unlike the other option readers, a null map means true here, while a map without the key
     * means false.
     */
    protected static final boolean isIncludeChildren(Map<RenderOption, Object> options) {
        if (options == null) {
            return true;
        } else {
            Object value = options.get(INCLUDE_CHILDREN_OPTION);
            if (value == null) {
                return false;
            } else {
                return ((Boolean) value).booleanValue();
            }
        }
    }
    
    

    /**
     * Renderer-wide default, used for any member that has no stored SNAPSHOT_CACHING_ENABLED
     * value.
     */
    private boolean snapshotCachingEnabledDefault = false;
    
    private boolean deprecatedRenderingEnabled = false;
    
    /**
     * Key under which a member stores its own override of the snapshot caching default.
     */
    public static final String SNAPSHOT_CACHING_ENABLED = "VisualMemberRenderer.SnapshotCachingEnabled";
    
    
    
    /**
     * A member whose rendering is not constant never uses snapshots, whatever its stored value or
     * the default says.
     */
    public boolean isSnapshotCachingEnabled(T visualMember) {
        if (!visualMember.isRenderingConstant()) {
            return false;
        }
        Boolean b = (Boolean) visualMember.getValue(SNAPSHOT_CACHING_ENABLED);
        if(b == null)
            return snapshotCachingEnabledDefault;
        return b.booleanValue();
    }

    /**
     * A null member changes the default. Otherwise the value is stored only when it differs from
     * the default, and is cleared when it matches, so that member keeps following later changes to
     * the default.
     */
    public void setSnapshotCachingEnabled(T visualMember, boolean b) {
		if (visualMember == null) {
			snapshotCachingEnabledDefault = b;
		}
		else
        if(b == snapshotCachingEnabledDefault)
            visualMember.setValue(SNAPSHOT_CACHING_ENABLED,null);
        else
            visualMember.setValue(SNAPSHOT_CACHING_ENABLED,new Boolean(b));
    }
    
    
    /**
     * Two nulls are equal, and one null against a non-null is not equal; otherwise
     * referenceComparison picks identity over equals().
     */
    private static boolean equals(Object t1, Object t2, boolean referenceComparison) {
        if (t1 == null && t2 == null) {
          return true;
        } else if (t1 != null && t2 != null) {
          if(referenceComparison)
              return t1 == t2;
          return t1.equals(t2);
        } else {
          return false;
        }
      }


    
    protected static String SNAPSHOT_MANAGER_KEY = "VMR.snapshotManager";
    
    /**
     * The snapshot path needs four things: the graphics is not already building a snapshot,
     * resolution quality is not requested, the tick is negative, and caching is on. With no
     * options the tick is 0, so inAnimation is true and painting goes straight to
     * paintWithoutSnapshots.
     */
    public void paint(Graphics2D g, T visualMember, Map<RenderOption, Object> options) {
        
        boolean highQuality = VisualComponent.VALUE_RESOLUTION_QUALITY.equals(g.getRenderingHint(VisualComponent.KEY_RESOLUTION));
        boolean insideSnapshot = VALUE_TRUE.equals(g.getRenderingHint(KEY_SNAPSHOT));
        boolean inAnimation = getTick(options) >= 0;
        
        try {
            if (!insideSnapshot && !highQuality && !inAnimation && isSnapshotCachingEnabled(visualMember)) {
                
                // The snapshot is looked up for the current transform and clip; if it cannot serve
                // this view, an InvalidViewException makes the code below paint without it.
                RendererSnapshot s = RendererSnapshot.get(visualMember, g.getTransform(), g.getClip(), true);
                
                s.paint(g, options, visualMember);
                return;
            }
        } catch(RendererSnapshot.InvalidViewException e1) {
            //in this case, we will paint without caching.
        } catch(RectangularTransform.NonRectangularTransformException e1) {
            // A non-rectangular transform is only logged: in full when debugging, otherwise once.
            // Painting then falls through to the uncached path.
            if(Debugger.isDebugging()) {
                visualMember.printDebugInfo();
                e1.printStackTrace();
            } else
                ErrorManager.printOnce(e1);
        } catch(RuntimeException e) {
            // The tick and the member's debug info are printed before the exception is rethrown,
            // to identify which member and frame failed.
            System.err.println("VMR: tick: " + getTick(options));
            visualMember.printDebugInfo();
            throw e;
        } catch(Error e) {
            System.err.println("VMR: tick: " + getTick(options));
            visualMember.printDebugInfo();
            throw e;
        }

        // Reached when the snapshot path is skipped or throws one of the two handled exceptions;
        // runtime failures are logged the same way as above.
        try {
            paintWithoutSnapshots(g, visualMember, options);
        } catch(RuntimeException e) {
            System.err.println("VMR: tick: " + getTick(options));
            visualMember.printDebugInfo();
            throw e;
        } catch(Error e) {
            System.err.println("VMR: tick: " + getTick(options));
            visualMember.printDebugInfo();
            throw e;
        }
    }
    
    /**
     * Uses the mouse mode rendering hint if present; otherwise derives the state
     * from the mouse location and pressed rendering hints.
     * @param g
     * @param visualMember
     * @return
     */
    protected static VisualMember.MouseState getMouseState(Graphics2D g, VisualMember visualMember) {
         VisualMember.MouseState returnValue = VisualMember.MouseState.DEFAULT;
         
        VisualMember.MouseState graphicsState = (VisualMember.MouseState) g.getRenderingHint(VisualMember.KEY_MOUSE_MODE);
        if (graphicsState != null) {
             returnValue = graphicsState;
        } else {
                Point2D mouseLoc = (Point2D) g.getRenderingHint(VisualMember.KEY_MOUSE_LOCATION);
                Boolean pressed = (Boolean) g.getRenderingHint(VisualMember.KEY_MOUSE_PRESSED);
                if (mouseLoc != null) {
                    if (pressed == null) {
                         pressed = Boolean.FALSE;
                    }
                    
                    // Only a location inside the member gives ROLLOVER or PRESSED; a location
                    // outside, or no location at all, leaves DEFAULT. A missing pressed hint
                    // counts as not pressed.
                    if(visualMember.contains(mouseLoc)) {
                        if(pressed.booleanValue())
                             returnValue = VisualMember.MouseState.PRESSED;
                        else
                            returnValue = VisualMember.MouseState.ROLLOVER;
                    }
                       
            }
        }
        return returnValue;
    }
    
    /**
     * Applies every step that does not use snapshots: animations, visibility and culling checks,
     * alpha, the member transform, then either a look rendered through an offscreen image or
     * direct painting. Every early return after the graphics copy is made disposes that copy.
     */
    protected void paintWithoutSnapshots(Graphics2D g, T visualMember, Map<RenderOption, Object> options) {
        
        float tick = getTick(options);
        boolean topleft = isTopLeft(options);
        boolean previewMode = isPreviewMode(options);  
        boolean includeChildren = isIncludeChildren(options);
        boolean insideSnapshot = VALUE_TRUE.equals(g.getRenderingHint(KEY_SNAPSHOT));
      
        // An active text-effect animation replaces all other painting at any tick other than
        // DEFAULT_TICK, except while a snapshot is being built.
        if(!insideSnapshot && visualMember.isTextEffectAnimationActive() && tick != VisualCanvas.DEFAULT_TICK) {
            visualMember.getTextEffectAnimation().paint(visualMember, tick, g, topleft, includeChildren, previewMode);
            return;
        }
        
     
        if(!insideSnapshot && tick != VisualCanvas.DEFAULT_TICK && visualMember.isObjectAnimationSupported() && visualMember.getObjectAnimationSequence().isEnabled()) {
            ObjectAnimationSequence seq = visualMember.getObjectAnimationSequence();
            // The tick is treated as a percentage of the canvas duration; for example, tick 50
            // with a duration of 8 gives 4, which the sequence turns into a fraction of its own
            // timeline.
            float fraction = seq.convertToFraction(tick/100.0f * visualMember.getCanvas().getDuration(), seq.getTriggerType() == ObjAnimationPropertiesConstants.TRIGGER_TYPE_DELAY, visualMember.getCanvas().getDuration());
            seq.paint(g,visualMember,fraction);
            return;
        }
        
        // Preview mode paints hidden members too, so the invisible check and the near-zero alpha
        // check below both apply only outside preview.
        if (!previewMode && !visualMember.isVisible()) {
            return;
        }
        
        // All hint, composite, transform and clip changes below go to this copy, so the caller's
        // graphics stays unchanged.
        Graphics2D optimizedG = new OptimizedGraphics2D((Graphics2D)g.create());
                
        Rectangle r = visualMember.getBounds().getBounds();
                
        int tx = r.x;
        int ty = r.y;
        
        if(topleft) {
            tx = 0;
            ty = 0;
        }
        
        // Culling by the clip happens only for direct children of the canvas, using the member's
        // integer bounds, or bounds moved to 0,0 in top-left mode.
        if(visualMember.getParent() instanceof VisualCanvas && !optimizedG.hitClip(tx, ty, r.width, r.height)) {
            optimizedG.dispose();
            return;
        } else
        
        if(VisualMember.VALUE_RENDER_SELECTED_OBJECTS.equals(optimizedG.getRenderingHint(VisualMember.KEY_RENDER_OBJECTS)) && !visualMember.isSelected()) {
            optimizedG.dispose();
            return;
        } else
            
                
        if(  optimizedG.getRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS) == null)
            optimizedG.setRenderingHint(VisualMember.KEY_INCLUDE_CONTROLS, VisualMember.VALUE_INCLUDE_CONTROLS_FALSE);
        
                // An alpha below 0.0001 is treated as fully transparent, so nothing is painted.
                if (!previewMode && visualMember.getAlpha() < 0.0001f) {
           optimizedG.dispose();
           return;
        }
            
            
        
        Composite oldComposite = optimizedG.getComposite();
        
        //apply alpha to the composite before rendering
        float effectiveAlpha = visualMember.getAlpha();
        int renderRule = java.awt.AlphaComposite.SRC_OVER; //default to SRC_OVER
        // The member alpha is multiplied into an existing SRC or SRC_OVER AlphaComposite; for
        // example, a member alpha of 0.5 over a composite with alpha 0.8 paints at 0.4 and keeps
        // that composite's rule. Any other rule or composite type throws after the copy is
        // disposed.
        if(effectiveAlpha < 1.0f && !previewMode) {
            
                if(oldComposite != null) {
                    if(oldComposite instanceof java.awt.AlphaComposite) {
                        AlphaComposite ac = (java.awt.AlphaComposite) oldComposite;
                        if(ac.getRule() != java.awt.AlphaComposite.SRC_OVER && ac.getRule() != java.awt.AlphaComposite.SRC) {
                            optimizedG.dispose();
                            throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided an AlphaComposite that was not a SRC_OVER composite.  The default method only supports SRC_OVER composites; you need to either provide a SRC_OVER composite or override the paint() method.");
                        } else {
                            effectiveAlpha *= ac.getAlpha();
                            renderRule = ac.getRule();
                        }
                    } else {
                        optimizedG.dispose();
                        throw new RuntimeException("When asked to paint, the VisualMember \"" + this + "\" was provided a \"" + oldComposite.getClass().getName() + ".  The default method only supports AlphaComposite.SRC_OVER composites; you need to either provide this composite or override the paint() method.");
                    }
                }
            optimizedG.setComposite(java.awt.AlphaComposite.getInstance(renderRule,effectiveAlpha));    
        }
            

        // myTransform gains the top-left shift and the member transform, while originalTransform
        // keeps the incoming one for drawing the look image, which already has the member
        // transform baked in.
        AffineTransform myTransform = new AffineTransform(optimizedG.getTransform());
        
        AffineTransform originalTransform = new AffineTransform(myTransform);
        
        
        if(topleft) {
            Rectangle2D memberBounds = visualMember.getBounds();
            // Shifting by minus the bounds origin puts the member's top-left at 0,0; for example,
            // bounds at 30,40 become 0,0.
            myTransform.translate(-memberBounds.getX(),-memberBounds.getY());
        }
        myTransform.concatenate(visualMember.getTransform());

        Shape clippingShape = visualMember.getClipping();
        
        optimizedG.setTransform(myTransform);
        
        // The mouse state is read after the member transform is set, and it picks which look, if
        // any, applies.
        VisualMember.MouseState mode = getMouseState(optimizedG, visualMember);
        
        //if the look is used, then paint the look instead of the member
        boolean needToPaintMember = true;
        
        // With a look in use, the member and its children are first painted into an image, the
        // look is applied to that image, and the result is drawn back; the member is painted
        // directly afterwards only in the shadow-only case.
        if(visualMember.isLookUsed(mode)) {
          
            //paint the look
            
            boolean cacheLooks = false;
            LookRendering rendering;
            if(cacheLooks) {
                try {
                    rendering = uncacheRendering(visualMember, "look.rendering." + mode);
                } catch(Exception e) {
                    ErrorManager.println(e);
                    rendering = null;
                }
            } else {
                rendering = null;
            }
            
            //don't use the cached rendering while a text box is being edited
            
            VisualTextBox vtb = VisualMemberRenderer.getEditingTextBox(visualMember);
            if(vtb != null && vtb.isEditing())
                rendering = null;
            
            if(rendering == null) {
            
            
                Look look = visualMember.getLook(mode);

                AffineTransform t = visualMember.getTransform();
            
                Shape untransformedOutline = visualMember.getUntransformedOutline(true);
                    
                // The image covers the integer bounds of the outline after the member transform,
                // so its size matches what the member covers in its parent's space.
                Rectangle2D bounds2D = MiscAWT.getBounds(untransformedOutline, t, null);
                            
                Rectangle bounds = bounds2D.getBounds();
                    
                int imageWidth = bounds.width;
                int imageHeight = bounds.height;

                Rectangle2D clippedBounds2D = null;
                if(clippingShape != null) {
                    // The clip is mapped by the member transform and cut to the outline bounds,
                    // giving the part of the image that remains visible.
                    Area clippingArea = new Area(t.createTransformedShape(clippingShape));
                    Rectangle2D untransformedBounds = MiscAWT.getBounds(untransformedOutline, t, null);
                    clippingArea.intersect(new Area(untransformedBounds));
                    clippedBounds2D = clippingArea.getBounds2D();
                }
                BufferedImage image = ImageUtilities.checkoutImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB, true);
                            
                Graphics2D imageGraphics = image.createGraphics();
                    
                imageGraphics.setRenderingHints((RenderingHints) optimizedG.getRenderingHints().clone());
                // Translating by minus the integer bounds origin puts the bounds' corner at pixel
                // 0,0, and then the member transform is applied so paintMember draws in member
                // coordinates.
                imageGraphics.translate(-bounds.x, -bounds.y);
                    imageGraphics.transform(t);
                    imageGraphics.clip(clippingShape);
                    paintMember(imageGraphics, visualMember, options);
                    if(includeChildren) {
                        paintMemberChildren(imageGraphics, visualMember, options);
                    }
                    
                    imageGraphics.dispose();
                    rendering =  new LookRendering(image, true);
                    // The corners carry the fractional offset inside the image; for example,
                    // bounds2D x 10.3 with bounds.x 10 gives a corner x of 0.3.
                    rendering.setCorners(bounds2D.getX() - bounds.x, bounds2D.getY() - bounds.y, bounds2D.getWidth(), bounds2D.getHeight());
                
                
                Rectangle2D renderingBounds = new Rectangle2D.Double(bounds.x,bounds.y,imageWidth,imageHeight);
                
                    rendering.setImageBounds(renderingBounds);
                    
                // For a clipped member, a look whose transform has corners is cloned, so the
                // shared look stays unchanged. A perspective map from the full image rectangle to
                // the look's corners then carries the clipped rectangle's corners into the look.
                if(clippedBounds2D != null) {
                    if(look.getTransform().hasCorners()) {
                            look = (Look) look.clone();
                        
                        Point2D oldTL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMinY());
                        Point2D oldTR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMinY());
                        Point2D oldBL = new Point2D.Double(renderingBounds.getMinX(), renderingBounds.getMaxY());
                        Point2D oldBR = new Point2D.Double(renderingBounds.getMaxX(), renderingBounds.getMaxY());
                            
                        Point2D newTL = look.getTransform().getTopLeft();
                        Point2D newTR = look.getTransform().getTopRight();
                        Point2D newBL = look.getTransform().getBottomLeft();
                        Point2D newBR = look.getTransform().getBottomRight();
                
                        PerspectiveTransform pt = PerspectiveTransform.getQuadToQuad(
                            oldTL.getX(), oldTL.getY(), 
                            oldTR.getX(), oldTR.getY(), 
                            oldBL.getX(), oldBL.getY(), 
                            oldBR.getX(), oldBR.getY(), 
                                
                        newTL.getX(), newTL.getY(), 
                        newTR.getX(), newTR.getY(), 
                        newBL.getX(), newBL.getY(), 
                        newBR.getX(), newBR.getY()
                    );
                            
                    look.getTransform().setCorners(
                        pt.transform(new Point2D.Double(clippedBounds2D.getX(), clippedBounds2D.getY()), null), 
                        pt.transform(new Point2D.Double(clippedBounds2D.getMaxX(), clippedBounds2D.getY()), null), 
                        pt.transform(new Point2D.Double(clippedBounds2D.getX(), clippedBounds2D.getMaxY()), null), 
                        pt.transform(new Point2D.Double(clippedBounds2D.getMaxX(), clippedBounds2D.getMaxY()), null)); 
                    
                }
                            
                    // The clipped bounds are made relative to the image origin before they become
                    // the rendering's corners.
                    clippedBounds2D.setFrame(
                        clippedBounds2D.getX() - renderingBounds.getX(),
                        clippedBounds2D.getY() - renderingBounds.getY(),
                        clippedBounds2D.getWidth(),
                        clippedBounds2D.getHeight());
                                
                    rendering.setCorners(clippedBounds2D);
                }
                    
                // The else branch is taken only for a text box whose look has no border, edge,
                // mask or image filter and whose effect is a shadow or a reflection. Every other
                // case applies the whole look.
                if(look.getBorder().isUsed() ||
                    look.getEdge().isUsed() ||
                    !look.getEffect().isUsed() ||
                    !(look.getEffect().isShadow() || look.getEffect().isReflection()) ||
                    look.getMask().isUsed() ||
                    look.getImageFilter().isUsed() ||
                    !(visualMember instanceof VisualTextBox)) {
                        // A cornered transform whose top-left and bottom-right lie one pixel or
                        // less apart leaves nothing to draw, so the look is not applied.
                        boolean hasContent = true;
                        
                        //if the transform has corners, there is only content when the corners are more than a pixel apart
                        {
                            LookTransform lt = look.getTransform();
                            if(lt.hasCorners()) {
                                hasContent = lt.getTopLeft().distance(lt.getBottomRight()) > 1;
                            }
                            
                        }
                        
                        
						if (hasContent) {
                        	look.apply(rendering);
                        }
                    } else { //only the shadow or reflection is applied here; the member itself is painted afterwards
                        
                        // Only the effect and transform are applied here, and the onlyShadow flag
                        // makes the member itself paint directly on top afterwards.
                        look.getEffect().apply(rendering, false);
                        look.getTransform().apply(rendering);
                        rendering.set("onlyShadow", Boolean.TRUE);
                    }
                    
                    if(cacheLooks)
                        cacheRendering(visualMember, rendering, "look.rendering." + mode);
            }

            BufferedImage renderedImage = rendering.getImage(true);

            //we need to now copy the image back into the graphics
            //because this is really a bitmap painting, we need to paint in unit space
            
            Graphics2D copyG = (Graphics2D) optimizedG.create();
            try {
                
                // The image already includes the member transform, so it is drawn with the
                // transform from before the member's own was added.
                copyG.setTransform(originalTransform);
                
                Rectangle2D imageBounds = null;
                // A member inside a parent table keeps its bounds without effects as the
                // destination instead of the rendering's bounds.
                if(maintainOriginalBoundsEvenWithLook(visualMember))
                    imageBounds = visualMember.getBoundsWithoutEffects();
                else
                    imageBounds = rendering.getImageBounds();

                float memberDX = (float) imageBounds.getX();
                float memberDY = (float) imageBounds.getY();
                
                if(topleft)
                    copyG.translate(-memberDX,-memberDY);
                
                VisualComponent.drawImage(copyG, renderedImage, imageBounds,null);
            
                if(topleft)
					copyG.translate(memberDX,memberDY); //undo the translation above
            
            } finally {
                // The finally block releases the image and flushes the rendering even if drawing
                // fails, so the image is not held after this paint.
                rendering.setImage(null, true); //make sure that we don't keep the image longer than we need to.
                rendering.flush();
                copyG.dispose();
            }
                
            // This is true only when the shadow-only branch set the flag, and then the member is
            // painted live over its shadow or reflection.
            needToPaintMember = Boolean.TRUE.equals(rendering.get("onlyShadow"));

        }
        
        if(needToPaintMember) {
                    
            // The clip is applied only on the direct painting path; the look path already clipped
            // its image graphics.
            if(clippingShape != null)
                clip(optimizedG, visualMember, clippingShape);
     

            paintMember(optimizedG, visualMember, options);
            
            if(includeChildren) {            
                paintMemberChildren(optimizedG, visualMember, options);
            }
            
        }
        
        optimizedG.dispose();
    }
    
    /**
     * A member counts as inside a table when it has a parent table.
     */
    protected boolean maintainOriginalBoundsEvenWithLook(T visualMember) {
        return visualMember.getParentTable(visualMember) != null;
    }
        
    
    /**
     * Called with the member transform, clipping and alpha already set on the graphics, so
     * subclasses draw in member coordinates.
     */
    public abstract void paintMember(Graphics2D g, T visualMember, Map<RenderOption, Object> options);

    
    /**
     * Shared one-pixel stroke used to outline a text box's clip while it is being edited.
     */
    private static BasicStroke thinStroke = new BasicStroke(1);
    
    /**
     * While a text box is being edited, it is not clipped; the part of the clip inside its bounds
     * is outlined in gray instead, and painting continues unclipped.
     */
    protected void clip(Graphics2D g, T visualMember, Shape clippingShape) {
        
        if(visualMember instanceof VisualTextBox) {
            VisualTextBox vtb = (VisualTextBox) visualMember;
            if(vtb.isEditing() && clippingShape != null) {
                g.setStroke(thinStroke);
                g.setColor(Color.gray);
                
                Area area = new Area(clippingShape);
                Area bounds = new Area(vtb.getBounds(false, false));
                
                area.intersect(bounds);
                
                g.draw(area);
                
                return;
            }
        }
        g.clip(clippingShape);
    }
    
    /**
     * Depth-first search that returns the first editing text box, checking the node itself before
     * its children in index order, or null when none is found.
     */
    private static VisualTextBox getEditingTextBox(DocumentNode n) {
        if(n instanceof VisualTextBox && ((VisualTextBox) n).isEditing()) {
            return (VisualTextBox) n;
        } else {
            for(int a=0;a<n.getChildCount();a++) {
                VisualTextBox vtb = getEditingTextBox(n.getChildAt(a));
                if(vtb != null)
                    return vtb;
            }
            
            return null;
        }
            
    }
    
    
    /**
     * Each child paints through its own graphics copy with the same tick, top-left, children and
     * preview options. A child that was cached before painting is cached again afterwards, even
     * when its paint throws.
     */
    public void paintMemberChildren(Graphics2D g, T visualMember, Map<RenderOption, Object> options) {
        VisualMember vm;
        for (int a = 0; a < visualMember.getChildCount(); a++) {
            vm = (VisualMember) visualMember.getChildAt(a);
            boolean wasCached = vm.isCached();
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                vm.paint(getTick(options), g2, isTopLeft(options), isIncludeChildren(options), isPreviewMode(options));
            } finally {
                g2.dispose();
                if (wasCached) {
                    vm.cache();
                }
            }
        }
    }
    
    /**
     * Caching state is held by RendererSnapshot for each member; these three methods pass through
     * to it.
     */
    public void cache(T visualMember) {
        RendererSnapshot.setCached(visualMember, true);
    }
    
    public Cacheable.CacheState getCacheState(T visualMember) {
        return RendererSnapshot.isCached(visualMember) ? Cacheable.CacheState.CACHED : Cacheable.CacheState.UNCACHED;
    }
    
    public void uncache(T visualMember) {
        RendererSnapshot.setCached(visualMember, false);
    }
    
    /**
     * A null collection invalidates everything. Look renderings are cleared by storing null for
     * each of the three mouse states.
     */
    public void invalidate(T visualMember, Collection<RendererProperty> attributes, boolean permanent) {
            if (attributes == null || attributes.contains(PROPERTY_SNAPSHOT)) {
                RendererSnapshot.invalidate(visualMember, permanent);
            }
            if (attributes == null || attributes.contains(PROPERTY_LOOK_RENDERINGS)) {
                cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.PRESSED);
                cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.DEFAULT);
                cacheRendering(visualMember, null, "look.rendering." + VisualMember.MouseState.ROLLOVER);
            }
    }
    
    /**
     * A null rendering clears all four entries for the key. Otherwise the properties are joined as
     * "name = value " text, the image is written through the member's cache and its path stored,
     * and the bounds and corners are stored in top-left, top-right, bottom-left, bottom-right
     * order.
     */
    protected static void cacheRendering(VisualMember visualMember, LookRendering r, String key) {
        if(r == null) {
            visualMember.setTransientValue(key + ".image",  null);
            visualMember.setTransientValue(key + ".points", null);
            visualMember.setTransientValue(key + ".bounds", null);
            visualMember.setTransientValue(key + ".properties", null);
        } else {
            BufferedImage bi = r.getImage(true);
            try {
                Map<String,Object> properties = r.getProperties();
                
                Iterator<String> i = properties.keySet().iterator();
                StringBuffer sb = new StringBuffer();
                while(i.hasNext()) {
                    String property  = i.next();
                    sb.append(property);
                    sb.append(" = ");
                    sb.append(properties.get(property));
                    sb.append(" ");
                }
                visualMember.setTransientValue(key + ".properties", sb.toString());
                
                File file = visualMember.cache(bi,key,key);
                visualMember.setTransientValue(key + ".image", file.getAbsolutePath());
                visualMember.setTransientValue(key + ".bounds", r.getImageBounds());
                SerializablePoint2D array[] = new SerializablePoint2D[] {
                    new SerializablePoint2D(r.getTopLeft()),
                    new SerializablePoint2D(r.getTopRight()),
                    new SerializablePoint2D(r.getBottomLeft()),
                    new SerializablePoint2D(r.getBottomRight())
                    
                };
                visualMember.setTransientValue(key + ".points", array);
            } catch(IOException e) {
                // Only the IOException message is kept in the thrown RuntimeException.
                throw new RuntimeException(e.getMessage());
            }
        }
    }
    
    /**
     * Returns null unless the image path, bounds and corner points are all present. Corners are
     * read in the order cacheRendering stored them.
     */
    protected static LookRendering uncacheRendering(VisualMember visualMember, String key) {
        String filePath = (String) visualMember.getTransientValue(key + ".image");
        Rectangle2D bounds = (Rectangle2D) visualMember.getTransientValue(key + ".bounds");
        Point2D array[] = (Point2D[]) visualMember.getTransientValue(key + ".points");
        
        if(filePath != null && bounds != null && array != null) {
            File file = new File(filePath);

            String propertiesValue = (String) visualMember.getTransientValue(key + ".properties");
            Hashtable<String,String> properties = MiscIO.readTable(propertiesValue);
            
            
            try {
                BufferedImage bi = MiscAWT.uncache(null,file);
                LookRendering rendering = new LookRendering(bi, true);
                rendering.setTopLeft(array[0]);
                rendering.setTopRight(array[1]);
                rendering.setBottomLeft(array[2]);
                rendering.setBottomRight(array[3]);
                rendering.setImageBounds(bounds);
                
                Enumeration<String> keys = properties.keys();
                
                while(keys.hasMoreElements()) {
                    String property = keys.nextElement();
                    String value = properties.get(property);
                    
                    // Property values come back as text, so "true" and "false", in any case,
                    // become Booleans again. This lets flags such as onlyShadow match Boolean.TRUE
                    // after a round trip; other values stay strings.
                    if(value.equalsIgnoreCase("true"))
                        rendering.set(property, Boolean.TRUE);
                    else
                    if(value.equalsIgnoreCase("false"))
                        rendering.set(property, Boolean.FALSE);
                    else
                        rendering.set(property, value);
                }
                    
                return rendering;
            } catch(Exception e) {
                // Any failure while reading the image or rebuilding the rendering is rethrown
                // unchecked, with the original exception as its cause.
                RuntimeException e2 = new RuntimeException();
                e2.initCause(e);
                throw e2;
            }
        }
        
        return null;
    }
    
}
