/*
 * Relights the image through a bump map built from a texture image. It uses LitSurface and LightOp
 * from com.sun.glf.goodies with one white directional light. amount sets the bump height and angle
 * sets the light direction. texture names the bump image and falls back to the bundled brick
 * texture when it is null or cannot be loaded. The lit result is drawn back over the input image.
 */
package com.t4l.raster.filters;

import com.sun.glf.goodies.DirectionalLight;
import com.sun.glf.goodies.ElevationMap;
import com.sun.glf.goodies.LightOp;
import com.sun.glf.goodies.LitSurface;
import com.sun.glf.goodies.LitSurfaceType;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.TextureEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

/**
 * Renders the image through a texture using a lighting model.
 */
public class Texture extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5f;
    public static float DEFAULT_ANGLE = 0.0f;
    public static URL DEFAULT_TEXTURE = Texture.class.getResource("resources/textures/bricks2.gif");
 
    float amount;
    float angle;
    URL texture;
    
    public String getName() {
        return "fxTexture";
    }
    
    transient TextureEditor editor;
    
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new TextureEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor e) {
        if (e instanceof TextureEditor) {
            editor = (TextureEditor) e;
            e.setImageFilter(this);
        } else {
            e = new TextureEditor(this);
        }
    }
 
    public Texture() {
        this(DEFAULT_AMOUNT, DEFAULT_ANGLE, DEFAULT_TEXTURE);
    }
    
    public Texture(float amount, float angle, URL texture) {
        this.amount = amount;
        this.angle = angle;
        this.texture = texture;
    }
    
    public void setAmount(float amount) {
        this.amount = amount;
    }
    
    public float getAmount() {
        return amount;
    }
    
    public float getAngle() {
      	return angle;
  	}
  	
  	public void setAngle(float a) {
  		this.angle = a;
  	}
  	
    public URL getTexture() {
        return texture;
    }
    
    public void setTexture(URL texture) {
        this.texture = texture;   
    }
    
    /**
     * amount is saved and restored around the preview pass, so the stored setting is unchanged
     * afterwards. For example, 0.5 at magnification 0.5 previews with 0.25.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D imageBounds, double magnification) {
        synchronized (syncLock){
            float oamount = amount;
            amount *= magnification;
            filter(preview);
            amount = oamount;
        }
        return true;
    }

    public void filterSource(BufferedImage bi) {
        
        // Maps amount 0..1 to an elevation height of 1..10; amount 0.5 gives (int)4.5 + 1 = 5.
        int height = (int) (amount * 9) + 1;
        // Offsets angle by -3π/2. For angle 0 the light vector L below becomes (0, 1, 1).
        double lightangle = angle - 3*Math.PI/2;

        // A null texture is replaced in the field itself, so getTexture returns the default
        // afterwards.
        if (texture == null) {
            texture = DEFAULT_TEXTURE;
        }
        
        BufferedImage t = ImageUtilities.createBufferedImage(texture);
        // Second fallback, used when loading the chosen URL returns null.
        if (t == null) {
            t = ImageUtilities.createBufferedImage(DEFAULT_TEXTURE);
        }
 
        int lightIntensity = 2;
        double[] L = { Math.cos(lightangle), Math.sin(lightangle), 1f };

        DirectionalLight dl = new DirectionalLight(L, lightIntensity, Color.white);
        ElevationMap map = new ElevationMap(t, true, height);
        LitSurfaceType surface = LitSurfaceType.NORMAL;
        LitSurface litSurface = new LitSurface(0.0, surface, map); 
        litSurface.addLight (dl);
        LightOp lightOp = new LightOp(litSurface);
        // LightOp writes into an image taken from checkoutImage. That result is drawn over bi
        // because filterSource works in place, and is then handed back with checkinImage.
        BufferedImage destImage = ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
        destImage = lightOp.filter(bi, destImage);
        Graphics2D g = bi.createGraphics();
        g.drawImage(destImage, 0, 0, null);
        g.dispose();
        ImageUtilities.checkinImage(t);
        ImageUtilities.checkinImage(destImage);
    }

    public Object clone() {
        return new Texture(amount, angle, texture);
    }
    
    public String toString() {
        return "Texture: amount=" + amount +  ", angle=" + angle + ", texture=" + texture;
    }
}
