/*
 * Renders the image as a texture on a 3D shape with the jPCT engine and paints the result back
 * over the same image. filterSource keeps a world, a frame buffer and an object between calls.
 * init rebuilds the world when the scaled image size changes, and the object is rebuilt when the
 * shape changes; otherwise the existing object is only turned by the pending rotation amounts. The
 * rotation amounts, the camera distance and the texture registry are static or process-wide, so
 * every instance shares them. Each render is copied to an ARGB image, cleared from its corners,
 * and drawn scaled over the cleared source.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.paint.FloodFiller;
import com.threed.jpct.Camera;
import com.threed.jpct.Config;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.Primitives;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class Cool3D extends SourceFilter {
    transient FloodFiller filler;

    public Cool3D() {
        filler = new FloodFiller();
        filler.setFillType(FloodFiller.FILL_TYPE_SOLID);
        filler.setFillColor(new Color(0, 0, 0, 0));
    }

    public String getName() {
        return "fxCool3D";
    }

    transient Cool3DEditor editor;

    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new Cool3DEditor(this);
        }
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof Cool3DEditor) {
            this.editor = (Cool3DEditor) editor;
            editor.setImageFilter(this);
        } else {
            this.editor = new Cool3DEditor(this);
        }
    }

    /**
     * filterSource compares shape keys with ==, so callers must pass these exact constants; an
     * equal but distinct string falls through to the cube.
     */
    public static String CUBE = "Cool3D.Cube";
    public static String SPHERE = "Cool3D.Sphere";
    public static String CONE = "Cool3D.Cone";
    public static String PYRAMID = "Cool3D.Pyramid";
    public static String GEM = "Cool3D.Gem";
    public static String CYLINDER = "Cool3D.Cylinder";
    public static String DOUBLECONE = "Cool3D.DoubleCone";


    /**
     * These are static and shared by every instance. Each is applied once as a rotation step in
     * radians on the next render and then set back to 0, so the starting values give only an
     * initial tilt.
     */
    public static float X_ROT = 0f;
    public static float Y_ROT = 0.5f;
    public static float Z_ROT = -0.4f;
    /**
     * This is the camera's distance from the object's centre along the x axis, applied on every
     * render.
     */
    public static int CAM_LOC = 100;

    private FrameBuffer buffer = null;
    private World theWorld = null;
    private com.threed.jpct.Texture object_texture = null;
    private com.threed.jpct.Texture backdrop_texture = null;
    private TextureManager texMan = null;
    private Camera camera = null;

    private Object3D obj = null;

    private Object3D face1 = null;
    private Object3D face2 = null;
    private Object3D face3 = null;
    private Object3D face4 = null;
    private Object3D face5 = null;
    private Object3D face6 = null;

    private String current_shape = null;
    String shape = null;
    private int width;
    private int height;
    private final Color bgcolor = Color.white;

    //scale of the rendered image; 1.0f is full size
    float sampleSize = 1.0f;

    /**
     * Sizes the render to the image times sampleSize, then builds a new world with two white
     * lights, a frame buffer of that size and fresh textures. The Config fields it sets are static
     * engine settings. Setting current_shape to null makes the next shape check rebuild the
     * object, because the new world starts empty.
     */
    public void init(BufferedImage source) {
        System.out.println("Building world..");

        width = (int) (source.getWidth() * sampleSize);
        height = (int) (source.getHeight() * sampleSize);

        Config.maxPolysVisible = 10000;
        Config.tuneForOutdoor();

        theWorld = new World();
        setupTexture(source);

        Config.fadeoutLight = false;
        theWorld.getLights().setOverbrightLighting(255);

        theWorld.addLight(new SimpleVector(1000, -150, -1000), Color.white);
        theWorld.addLight(new SimpleVector(1000, 0, 0), Color.white);

        buffer = new FrameBuffer(width, height, 0);
        buffer.enableRenderer(1);
        buffer.setBoundingBoxMode(false);
        buffer.optimizeBufferAccess();
        current_shape = null;
    }

    private void setupTexture(BufferedImage source) {

        // The manager is a singleton, so both texture names are shared by every Cool3D. An entry
        // that already exists is replaced rather than added again.
        texMan = TextureManager.getInstance();
        object_texture = imageToTexture(source);
        backdrop_texture = colorToTexture(bgcolor, 2, 2);
        if (texMan.containsTexture("object_texture")) {
            texMan.replaceTexture("object_texture", object_texture);
        } else {
            texMan.addTexture("object_texture", object_texture);
        }
        if (texMan.containsTexture("backdrop_texture")) {
            texMan.replaceTexture("backdrop_texture", backdrop_texture);
        } else {
            texMan.addTexture("backdrop_texture", backdrop_texture);
        }
    }

    public static int getCAM_LOC() {
        return CAM_LOC;
    }

    public static void setCAM_LOC(int cam_loc) {
        CAM_LOC = cam_loc;
    }

    public static void setX_ROT(float x_rot) {
        X_ROT = x_rot;
    }

    public static void setY_ROT(float y_rot) {
        Y_ROT = y_rot;
    }

    public static void setZ_ROT(float z_rot) {
        Z_ROT = z_rot;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    /**
     * Renders into the full source image instead of the preview, holding the inherited syncLock,
     * and returns false.
     */
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        //filters the source image rather than the preview
        synchronized (syncLock) {
            filter(bi);
        }
        return false;
    }

    //we need to cache the camera stuff so it doesn't change if we change the shape
    Matrix cacheRotationMatrix = null;
    SimpleVector cacheCameraVector = null;
    Object synchLock = new Object();

    public void filterSource(BufferedImage bi) {
        synchronized (synchLock) {

            // Saves the current object's rotation and the camera position before any rebuild, so a
            // new shape keeps the orientation the old one had.
            cacheRotationMatrix = null;
            cacheCameraVector = null;
            if (theWorld != null) {
                Object3D cobj = theWorld.getObjectByName("main_object");
                if (cobj != null) {
                    cacheRotationMatrix = cobj.getRotationMatrix();
                }
                camera = theWorld.getCamera();
                cacheCameraVector = camera.getPosition();
            }

            if (shape == null) {
                shape = CUBE;
            }

            //throw away the cached world if the image size changed
            if (theWorld == null ||
                    (int) (bi.getWidth() * sampleSize) != width ||
                    (int) (bi.getHeight() * sampleSize) != height) {
                init(bi);
            }

            // Strings are compared by reference, so this branch runs only after a shape change,
            // init or reset. The texture is made from bi only here or in init, so a new image with
            // the same size and shape keeps showing the earlier texture.
            if (shape != current_shape) {
                current_shape = shape;
                setupTexture(bi);
                theWorld.removeAllObjects();

                if (shape == SPHERE) {
                    obj = Primitives.getSphere(20, 35.0f);
                } else if (shape == CONE) {
                    obj = Primitives.getCone(20, 35.0f);
                } else if (shape == PYRAMID) {
                    obj = Primitives.getPyramide(35.0f);
                } else if (shape == DOUBLECONE) {
                    obj = Primitives.getDoubleCone(20, 35.0f);
                } else if (shape == GEM) {
                    obj = Primitives.getDoubleCone(4, 35.0f);
                } else if (shape == CYLINDER) {
                    obj = Primitives.getCylinder(20, 35.0f);
                } else {
                    // The cube is a zero-size plane that serves as the named parent, with six
                    // textured child faces from make_cube, so rotating obj turns the whole cube.
                    obj = Primitives.getPlane(1, 0.0f);
                    make_cube(35.0f);
                }

                obj.setName("main_object");
                obj.setTexture("object_texture");
                obj.calcTextureWrapSpherical();

                obj.setCollisionMode(2);
                theWorld.addObject(obj);

                if (cacheRotationMatrix != null) {
                    obj.setRotationMatrix(cacheRotationMatrix);
                }
                obj.build();

                camera = theWorld.getCamera();
                if (cacheCameraVector != null) {
                    camera.setPosition(cacheCameraVector);
                }
                // The camera sits CAM_LOC units along x from the object's centre and faces it; for
                // a centre at (0, 0, 0) and CAM_LOC 100 it is at (100, 0, 0).
                SimpleVector camPos = obj.getTransformedCenter();
                SimpleVector xOffset = new SimpleVector(CAM_LOC, 0, 0);
                camPos.add(xOffset);
                camera.setPosition(camPos);

                camera.lookAt(obj.getTransformedCenter());
            }
            obj.rotateX(X_ROT);
            obj.rotateY(Y_ROT);
            obj.rotateZ(Z_ROT);

            // Clearing the statics turns them into one-shot steps, so a second render without new
            // setter calls draws the same pose.
            X_ROT = 0f;
            Y_ROT = 0f;
            Z_ROT = 0f;
            camera = theWorld.getCamera();
            // The camera is repositioned on every render so a changed CAM_LOC takes effect even
            // when the shape is unchanged.
            SimpleVector camPos = obj.getTransformedCenter();
            SimpleVector xOffset = new SimpleVector(CAM_LOC, 0, 0);
            camPos.add(xOffset);
            camera.setPosition(camPos);

            buffer.clear(bgcolor);
            theWorld.renderScene(buffer);
            theWorld.draw(buffer);
            buffer.update();


            // The frame is rendered at width by height, which is smaller than bi when sampleSize
            // is below 1. For example, 0.5 on an 800x600 image gives 400x300, which the drawImage
            // below scales back to 800x600.
            BufferedImage frameimage = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = frameimage.createGraphics();
            buffer.display(g2);
            g2.dispose();
            // Each call starts at one corner of the render with the value 0, which in an ARGB
            // image is fully transparent black. The corners hold the white clear colour unless the
            // object covers them.
            FloodFiller.quickFill(frameimage, 0, 0, 0);
            FloodFiller.quickFill(frameimage, width - 1, 0, 0);
            FloodFiller.quickFill(frameimage, 0, height - 1, 0);
            FloodFiller.quickFill(frameimage, width - 1, height - 1, 0);

            Graphics2D g = bi.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

            // Clears bi to transparent first so the source image does not show behind the
            // transparent areas of the render.
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());

            g.setComposite(AlphaComposite.SrcOver);
            g.drawImage(frameimage, 0, 0, bi.getWidth(), bi.getHeight(),
                    0, 0, width, height, null);
            g.dispose();
            ImageUtilities.checkinImage(frameimage);
        }
    }

    /**
     * Forgets the built shape so the next filterSource rebuilds the object and its texture.
     */
    public void reset() {
        current_shape = null;
        super.reset();
    }

    /**
     * Builds a cube of edge fsize from six planes, each turned a quarter or half turn (1.57 or
     * 3.14 radians) and pushed out by half the edge. With fsize 35, the faces sit 17.5 from the
     * centre on each axis. Each face is added to the world and as a child of obj.
     */
    private void make_cube(float fsize) {

        float hfsize = (fsize * 0.5f);

        face1 = Primitives.getPlane(1, fsize);
        face1.setTexture("object_texture");
        face1.translate(0f, 0f, -hfsize);

        face2 = Primitives.getPlane(1, fsize);
        face2.setTexture("object_texture");
        face2.rotateX(1.57f);
        face2.translate(0f, -hfsize, 0f);

        face3 = Primitives.getPlane(1, fsize);
        face3.setTexture("object_texture");
        face3.rotateX(3.14f);
        face3.translate(0f, 0f, hfsize);

        face4 = Primitives.getPlane(1, fsize);
        face4.setTexture("object_texture");
        face4.rotateX(-1.57f);
        face4.translate(0f, hfsize, 0f);

        face5 = Primitives.getPlane(1, fsize);
        face5.setTexture("object_texture");
        face5.rotateY(-1.57f);
        face5.translate(hfsize, 0f, 0f);

        face6 = Primitives.getPlane(1, fsize);
        face6.setTexture("object_texture");
        face6.rotateY(1.57f);
        face6.translate(-hfsize, 0f, 0f);

        obj.addChild(face1);
        obj.addChild(face2);
        obj.addChild(face3);
        obj.addChild(face4);
        obj.addChild(face5);
        obj.addChild(face6);

        theWorld.addObject(face1);
        face1.build();
        theWorld.addObject(face2);
        face2.build();
        theWorld.addObject(face3);
        face3.build();
        theWorld.addObject(face4);
        face4.build();
        theWorld.addObject(face5);
        face5.build();
        theWorld.addObject(face6);
        face6.build();

    }

    /**
     * Returns this same instance, so a clone shares the world, buffer, object and shape with the
     * original.
     */
    public Object clone() {
        return this;
    }

    /**
     * Draws the image onto a white square 256 × sampleSize pixels on a side, so transparent parts
     * show white. It saves that as a JPEG temp file removed on exit and loads the texture from the
     * file's path. On an IOException the trace is printed and null is returned.
     */
    private com.threed.jpct.Texture imageToTexture(BufferedImage image) {
        com.threed.jpct.Texture texture = null;
        //the image is scaled into a fixed 256x256 texture

        int texwidth = (int) (256f * sampleSize);
        int texheight = (int) (256f * sampleSize);
        BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) tex.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, texwidth, texheight);
        g.drawImage(image, 0, 0, texwidth, texheight, 0, 0, image.getWidth(), image.getHeight(), null);
        g.dispose();
        try {
            File temp = File.createTempFile("texture", ".jpg");
            temp.deleteOnExit();
            ImageIO.write(tex, "jpg", temp);
            texture = new com.threed.jpct.Texture(temp.toString());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        tex.flush();
        return texture;
    }

    /**
     * Makes a texture of one solid colour the same way, through a JPEG temp file, and returns null
     * if writing fails.
     */
    private com.threed.jpct.Texture colorToTexture(Color c, int texwidth, int texheight) {
        com.threed.jpct.Texture texture = null;
        BufferedImage tex = new BufferedImage(texwidth, texheight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) tex.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, texwidth, texheight);
        g.dispose();
        try {
            File temp = File.createTempFile("texture", ".jpg");
            temp.deleteOnExit();
            ImageIO.write(tex, "jpg", temp);
            System.out.println("wrote temp:" + temp.toString());
            texture = new com.threed.jpct.Texture(temp.toString());
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        tex.flush();
        return texture;
    }


}
