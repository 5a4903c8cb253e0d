/*
 * Paints a group's children either directly or through an off-screen ARGB raster that is stored as
 * a transient value on the group and reused while the device transform's scale, the clipped area
 * and the dirty flag allow it. cache() writes that raster to a temp file and hands it back to the
 * ImageUtilities pool, uncache() reads it back from the file, and invalidate() deletes the file
 * and releases the raster. Each of these, and the painting code, touches the raster and file keys
 * only while holding the group's cache lock. On each paint, paintMemberChildren chooses between
 * drawing in detail, drawing the existing raster, and redrawing into a recycled or new raster.
 */
package com.t4l.visual.renderer;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class OriginalVisualGroupRenderer extends BasicAbstractVisualGroupRenderer {

	
	public OriginalVisualGroupRenderer(){}
	
	/**
	 * The raster is written to a temp file only when no file is recorded yet, so repeated
	 * cache/uncache cycles write the file once. The raster is then checked back in and its key
	 * cleared, so the next paint needs uncache() or a redraw. An IOException is rethrown as an
	 * unchecked exception with the original as its cause.
	 */
	public void cache(AbstractVisualGroup visualGroup){
		synchronized(visualGroup.getCacheLock()){
			BufferedImage cache=(BufferedImage)visualGroup.getTransientValue(CACHE_IMAGE_KEY);
			File file=(File)visualGroup.getTransientValue(CACHE_IMAGE_FILE);
			
			if(file==null){
				try{
					file=FileManager.createTempFile(-1,null,"group",MiscAWT.getTempImageExt(),true);
					MiscAWT.cache(cache,file);
					visualGroup.setTransientValue(CACHE_IMAGE_FILE,file);
				}catch(IOException e){
					RuntimeException wrapped=new RuntimeException();
					wrapped.initCause(e);
					throw wrapped;
				}
			}
			
			ImageUtilities.checkinImage(cache);
			visualGroup.setTransientValue(CACHE_IMAGE_KEY,null);
		}
		
		super.cache(visualGroup);
	}
	
	/**
	 * Reads the raster back from the file recorded by cache() and keeps the file for later cycles.
	 * With neither a raster nor a file, the key stays null and the next paint redraws.
	 */
	public void uncache(AbstractVisualGroup visualGroup){
		try{
			synchronized(visualGroup.getCacheLock()){
				BufferedImage cache=(BufferedImage)visualGroup.getTransientValue(CACHE_IMAGE_KEY);
				// With a raster already in memory, nothing is reloaded, although super.uncache still
				// runs in the finally block.
				if(cache!=null) return;
				
				File file=(File)visualGroup.getTransientValue(CACHE_IMAGE_FILE);
				
				if(file!=null){
					try{
						cache=MiscAWT.uncache(null,file);
						visualGroup.setTransientValue(CACHE_IMAGE_KEY,cache);
					}catch(IOException e){
						RuntimeException wrapped=new RuntimeException();
						wrapped.initCause(e);
						throw wrapped;
					}
				}
			}
		}finally{
			super.uncache(visualGroup);
		}
	}
	
	/**
	 * After the superclass has handled the change, the file is deleted and the raster released, so
	 * the next raster paint builds a new one.
	 */
	public void invalidate(AbstractVisualGroup visualGroup,Collection<RendererProperty> attributes,boolean permanent){
		super.invalidate(visualGroup,attributes,permanent);
		
		synchronized(visualGroup.getCacheLock()){
			File file=(File)visualGroup.getTransientValue(CACHE_IMAGE_FILE);
			if(file!=null)
				file.delete();
			
			visualGroup.setTransientValue(CACHE_IMAGE_FILE,null);
			
			BufferedImage cache=(BufferedImage)visualGroup.getTransientValue(CACHE_IMAGE_KEY);
			ImageUtilities.checkinImage(cache);
			visualGroup.setTransientValue(CACHE_IMAGE_KEY,null);
		}
	}
	
	private boolean debug=false;
	
	/**
	 * Keys under which the raster and its temp file are kept as transient values on the group.
	 */
	private final static String CACHE_IMAGE_KEY="OriginalVisualGroupRenderer.cacheImageKey";
	private final static String CACHE_IMAGE_FILE="OriginalVisualGroupRenderer.cacheImageFile";
	
	/**
	 * Shared by all instances and only passed to setTransform, so that later drawing works in
	 * device pixels.
	 */
	private static AffineTransform identityTransform=new AffineTransform();
	
	/**
	 * Bookkeeping for the raster: the untransformed clipped area it covers, its destination
	 * rectangle in device pixels, the device transform in effect when it was drawn, and offsets
	 * applied when it is drawn again (treated as zero when absent).
	 */
	public final static String CACHED_UNTRANSFORMED_CLIPPING="cached untransformed clipping";
	public final static String CACHED_IMAGE_DEST="cached image clipping";
	public final static String CACHED_IMAGE_TRANSFORM="cached image transform";
	public final static String CACHED_IMAGE_DY="cached image dy";
	public final static String CACHED_IMAGE_DX="cached image dx";
	
	/**
	 * Both synchronized blocks use the same lock, and the inner one simply re-enters it. The
	 * finally block stores whichever raster the method ends with, including a new one or null
	 * after a discarded raster.
	 */
	public void paintMemberChildren(final Graphics2D g,final AbstractVisualGroup visualGroup,final Map<RenderOption,Object> options){
		synchronized(visualGroup.getCacheLock()){
		BufferedImage cache=(BufferedImage)visualGroup.getTransientValue(CACHE_IMAGE_KEY);
		
		try{
			synchronized(visualGroup.getCacheLock()){
				Graphics2D graphics=g;
				Object resolution=graphics.getRenderingHint(VisualComponent.KEY_RESOLUTION);
				Object mode=graphics.getRenderingHint(VisualComponent.KEY_PLAYBACK_MODE);
				Object thumbnailRender=graphics.getRenderingHint(VisualComponent.KEY_THUMBNAIL_RENDER);
	
				boolean dirty=visualGroup.isDirty();
				boolean isThumbnail=(thumbnailRender!=null) && (thumbnailRender==VisualComponent.VALUE_THUMBNAIL_RENDER_TRUE);
					
				// a translucent group nested in another group always goes through the raster
				boolean isvgm=(visualGroup.getParent() instanceof VisualGroup) && (visualGroup.getAlpha()<0.99);
				
				// Detail painting is used with the quality resolution hint, unless the group is a
				// translucent nested one, and whenever the group is not rendering-constant. Every
				// other case goes through the raster.
				if (				
						((resolution!=null) && (resolution.equals(VisualComponent.VALUE_RESOLUTION_QUALITY)) && isvgm==false) || visualGroup.isRenderingConstant()==false){
					if(debug) System.out.println("PAINTING "+this+" ("+visualGroup.getUniqueID()+") with detail");
					super.paintMemberChildren(g,visualGroup,options);
				}else{
					// A copy is used so that transform and clip changes below do not reach the
					// caller's graphics; it is disposed after drawing.
					graphics=(Graphics2D)g.create();
					
					Rectangle2D untransformedBounds=visualGroup.getUntransformedBounds();
					Shape clip=graphics.getClip();
					Rectangle2D untransformedClippedBounds=untransformedBounds;
					
					if(clip!=null){
						Rectangle2D untransformedClipping=graphics.getClip().getBounds2D();
						untransformedClippedBounds=untransformedBounds.createIntersection(untransformedClipping);
					}
					
					Rectangle2D lastUntransformedClippedBounds=(Rectangle2D)visualGroup.getTransientValue(CACHED_UNTRANSFORMED_CLIPPING);
					boolean overlap=false;
					
					// The last clipped area is grown by 0.01 on each side so rounding noise does
					// not count as a change. For example, last (0,0,100,100) still contains
					// (0.005,0,100,100). A new area outside it marks the raster dirty and replaces
					// the stored area.
					if(lastUntransformedClippedBounds!=null){
						Rectangle2D r=new Rectangle2D.Double(lastUntransformedClippedBounds.getX()-0.01,lastUntransformedClippedBounds.getY()-0.01,lastUntransformedClippedBounds.getWidth()+0.02,lastUntransformedClippedBounds.getHeight()+0.02);
						if(r.contains(untransformedClippedBounds)){
							overlap=true;
						}
					}
					
					if(overlap==false){
						dirty=true;
						if(lastUntransformedClippedBounds!=null && debug) System.out.println("\t"+lastUntransformedClippedBounds.contains(untransformedClippedBounds)+" "+untransformedClippedBounds+" "+lastUntransformedClippedBounds);
						visualGroup.setTransientValue(CACHED_UNTRANSFORMED_CLIPPING,untransformedClippedBounds);
					}
					
					// With the device transform captured and the copy reset to identity, bounds
					// and the clip bounds are in device pixels.
					AffineTransform transform=graphics.getTransform();
					graphics.setTransform(identityTransform);
					Rectangle bounds=(visualGroup.getUntransformedBounds(transform)).getBounds();
					
					// take view into account
					Rectangle graphicsClipping=graphics.getClipBounds();
					
					Rectangle clippedBounds=bounds;
					// A clip 1 pixel or less in either dimension is ignored, so the raster covers
					// the whole group.
					if(graphicsClipping!=null && (graphicsClipping.height<=1 || graphicsClipping.width<=1)) graphicsClipping=null;
					if(graphicsClipping!=null) clippedBounds=clippedBounds.intersection(graphicsClipping);
					
					// widen the cached area so that strokes of the children are not cut off
					int margin=0;
					// Each stroked child adds a margin. For a BasicStroke of width 4 and miter
					// limit 10, strokeMargin is max(5,11)=11; with group scale 1 and child scales
					// 1, the product is 11*1*max(1,1+1)=22.
					float scale=(float)(Math.max(visualGroup.getTransform().getScaleX(),visualGroup.getTransform().getScaleY()));
						
					for(int i=0;i<visualGroup.getChildCount();i++){
						VisualMember member=(VisualMember)visualGroup.getChildAt(i);
						int strokeMargin=0;
						if(member instanceof HasStroke){
							HasStroke hasStroke=(HasStroke)member;
							if(hasStroke.isStrokeActive()){
								Stroke stroke=hasStroke.getStroke();
	
								if(stroke instanceof BasicStroke){
									strokeMargin=(int)(((BasicStroke)stroke).getLineWidth()+1);
									strokeMargin=Math.max(strokeMargin,(int)(((BasicStroke)stroke).getMiterLimit()+1));
								}else if(stroke instanceof WaveStroke){
									strokeMargin=(int)(((WaveStroke)stroke).getLineWidth()+1);
									strokeMargin=strokeMargin+(int)(((WaveStroke)stroke).getWaveAmplitude()+1);
								}else if(stroke instanceof StyledStroke){
									strokeMargin=(int)(((StyledStroke)stroke).width+1);
								}else strokeMargin=0;
	
								AffineTransform memberTransform=member.getTransform();
								margin=Math.max(margin,(int)(strokeMargin*scale*Math.max(memberTransform.getScaleX(),memberTransform.getScaleY()+1)));
							}
						}
					}
					// Half the widest margin, rounded up, goes on each side: 22 gives 11, so the
					// width and height each grow by 22.
					if(margin!=0){
						margin=(margin+1)/2;
						
						clippedBounds.x-=margin;
						clippedBounds.y-=margin;
						clippedBounds.width+=2*margin;
						clippedBounds.height+=2*margin;
					}
						
					if(debug) if(cache==null) System.out.println("PAINTING "+this+" ("+visualGroup.getUniqueID()+")--------- "+transform);
						else System.out.println("PAINTING "+this+" ("+visualGroup.getUniqueID()+")--------- "+transform+" "+cache.getWidth()+" "+cache.getHeight());
	
					
					AffineTransform lastTransform=(AffineTransform)visualGroup.getTransientValue(CACHED_IMAGE_TRANSFORM);
						
					// A missing or identity cache-time transform forces a redraw.
					if(lastTransform==null) dirty=true;
					else if((lastTransform!=null) && (lastTransform.isIdentity())) dirty=true;
					
					// Only the absolute m00 and m11 entries are compared, so a change that only
					// translates keeps the raster; the offset is absorbed when the raster is
					// drawn.
					if(dirty==false && cache!=null){
						double[] lastMatrix=new double[6];
						double[] matrix=new double[6];
						lastTransform.getMatrix(lastMatrix);
						transform.getMatrix(matrix);
						
						
						if(Math.abs(lastMatrix[0])!=Math.abs(matrix[0]) || Math.abs(lastMatrix[3])!=Math.abs(matrix[3])){
							dirty=true;
						}
					}
					
					Rectangle destRect;
					
					// A raster is redrawn when the area exceeds it in either dimension, or shrinks
					// below 60% of its area. For a 200x100 raster (20000), 150x70 (10500 < 12000)
					// forces a redraw, while 180x90 (16200) keeps it.
					if(cache!=null){
						long newArea1=clippedBounds.width*clippedBounds.height;
						long oldArea1=cache.getWidth()*cache.getHeight();
							
						// if width or height has exceeded that of cached image, update
						if(clippedBounds.width>cache.getWidth() || clippedBounds.height>cache.getHeight()) dirty=true;
						else if(newArea1<oldArea1 && newArea1<oldArea1*0.6) dirty=true;
					}
						
					// The current transform, the stored offsets and the inverse of the cache-time
					// transform are combined, so the stored destination rectangle, in cache-time
					// device pixels, maps into current device space. If createInverse or a cast
					// fails, the error is logged and rethrown with only its message.
					if(dirty==false && cache!=null){
								try{
									Double dx=(Double)visualGroup.getTransientValue(CACHED_IMAGE_DX);
									Double dy=(Double)visualGroup.getTransientValue(CACHED_IMAGE_DY);
									if(dx==null) dx=new Double(0);
									if(dy==null) dy=new Double(0);
									
									destRect=(Rectangle)visualGroup.getTransientValue(CACHED_IMAGE_DEST);
									
									graphics.transform(transform);
									graphics.translate(dx.doubleValue(),dy.doubleValue());
									
									graphics.transform(lastTransform.createInverse());
								}catch(Exception e){
									ErrorManager.println(e);
									throw new RuntimeException(e.getLocalizedMessage());
								}
							}else{
								boolean needsToCache=true;
								
								Graphics2D cacheGraphics = null;
								// The same size tests decide whether the old raster is released or
								// cleared to transparent and reused, so a reused raster may be
								// larger than the area.
								if(cache!=null){ // reuse cache if acceptable
									long newArea=clippedBounds.width*clippedBounds.height;
									long oldArea=cache.getWidth()*cache.getHeight();
									if(clippedBounds.width>cache.getWidth() || clippedBounds.height>cache.getHeight() || (newArea<oldArea && newArea<oldArea*0.6)){
										if(debug) System.out.println("\t("+visualGroup.getUniqueID()+") destroyed image "+cache.getWidth()+" "+cache.getHeight()+" "+clippedBounds);
										ImageUtilities.checkinImage(cache);
										cache=null;
									}else{
										if(debug) System.out.println("\t("+visualGroup.getUniqueID()+") recycled image "+cache.getWidth()+" "+cache.getHeight()+" "+clippedBounds);
										cacheGraphics=cache.createGraphics();
										cacheGraphics.setComposite(AlphaComposite.Clear);
										cacheGraphics.fillRect(0,0,cache.getWidth(),cache.getHeight());
										cacheGraphics.setComposite(AlphaComposite.SrcOver);
									}
								}
								
								// An empty area returns before anything is drawn; the finally
								// block then stores the raster, which is null if it was just
								// released.
								if(clippedBounds.width<=0 || clippedBounds.height<=0)
									return;
	
								if(cache==null){ // if no cache or too big, create another
									// A new raster is exactly the size of the clipped area, taken
									// from the ImageUtilities pool.
									cache=ImageUtilities.checkoutImage(clippedBounds.width,clippedBounds.height,BufferedImage.TYPE_INT_ARGB,true);
									cacheGraphics=cache.createGraphics();
									if(debug) System.out.println("\t("+visualGroup.getUniqueID()+") created image "+cache.getWidth()+" "+cache.getHeight());
								}
								
								// Translating first places the clipped area's corner at the raster
								// origin while children are drawn in device coordinates.
								cacheGraphics.translate(-clippedBounds.getX(),-clippedBounds.getY());
								cacheGraphics.transform(transform);
								cacheGraphics.setRenderingHints(VisualComponent.qualityHints); 
								
								// Selection controls are always baked into the raster. The quality
								// hint makes nested groups painted by this renderer draw in detail
								// into this raster instead of building rasters of their own,
								// except translucent nested ones.
								cacheGraphics.setRenderingHint(VisualComponent.KEY_INCLUDE_CONTROLS,VisualComponent.VALUE_INCLUDE_CONTROLS_TRUE);
								cacheGraphics.setRenderingHint(VisualComponent.KEY_RESOLUTION,VisualComponent.VALUE_RESOLUTION_QUALITY);
								
								super.paintMemberChildren(cacheGraphics,visualGroup,options);
								
								cacheGraphics.dispose();
								
								dirty=false;
								
								if(debug) System.out.println("\t("+visualGroup.getUniqueID()+") rendered members");
								
								destRect=clippedBounds;
								
								// Identity transform means the destination rectangle is drawn in
								// device pixels; the stored offsets are cleared for the new
								// raster.
								graphics.setTransform(identityTransform);
								
								visualGroup.setTransientValue(CACHED_IMAGE_TRANSFORM,transform);
								visualGroup.setTransientValue(CACHED_IMAGE_DEST,clippedBounds);
								visualGroup.setTransientValue(CACHED_IMAGE_DY,null);
								visualGroup.setTransientValue(CACHED_IMAGE_DX,null);
							}
						// Limits the draw to the top-left part of a raster that may be larger than
						// the destination.
						Rectangle croppingRect=new Rectangle(0,0,destRect.width,destRect.height);
							
						if(cache!=null) VisualComponent.drawImage(graphics,cache,destRect,croppingRect);
						
						graphics.dispose();
				}
			}
		}finally{
			visualGroup.setTransientValue(CACHE_IMAGE_KEY,cache);
		}
		}
	}
}
