/*
 * Implements the OpenGL rendering path on LWJGL. It picks and creates a display mode, sets up
 * fixed-function GL state, uploads textures on demand, and draws visible polygons as single
 * triangles, triangle strips or batched vertex arrays. Callers drive it through execute with
 * numeric codes for frame setup, clearing, blits, snapshots, buffer swaps and paint callbacks.
 * Cached state lets repeated calls skip redundant GL work; this covers the bound texture name, the
 * open glBegin primitive in lastState, the FOV, fog and RGB scale. Any code that has a glBegin
 * open must close it through endState before changing GL state. Every drawing entry point does
 * nothing until init has succeeded, and dispose resets the caches.
 */
package com.threed.jpct;

import java.awt.Color;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.GLU;

/** Only for internal use */
public final class GLRenderer implements IRenderer {

    /**
     * Capacity of each client-side array in vertices. drawVertexArray draws a batch before it
     * could overflow, and initializeVertexArrays sizes colors, vertices and textures from this
     * count.
     */
    private static final int VERTEX_ARRAY_SIZE = 1000;

    /**
     * Scale that maps 0..255 colour values into GL's 0..1 range, e.g. 204 * COLOR_INV = 0.8.
     */
    private static float COLOR_INV = 1.0f / 255f;

    /**
     * Sentinel for lastState meaning no glBegin is open; beginState and endState only call glEnd
     * when lastState holds another value.
     */
    private static final int NO_STATE = -999989;

    private boolean init = false;

    /**
     * lastTexture holds the GL texture name last bound, so binding the same name again is skipped.
     * stateChanges counts the binds actually issued; execute code 3 logs and resets it.
     */
    private int lastTexture, stateChanges;

    /**
     * Field of view the projection matrix was last built for; -999 forces setFrustum to rebuild it
     * after init or dispose.
     */
    private float lastFOV = -999;

    /**
     * World of the current frame, set by execute code 0; blit uses its camera to place quads and
     * draws nothing while it is null.
     */
    private World myWorld = null;

    /**
     * Direct buffer reused by snapshots (execute code 6) while its byte size, kept in
     * pixelBufferSize, matches and Config.glUseCaches is on.
     */
    private IntBuffer pixelBuffer;

    private int pixelBufferSize = 0;

    /**
     * Staging buffer for texture uploads in convertTexture, reused under the same size and caching
     * rule as pixelBuffer.
     */
    private ByteBuffer textureBuffer;

    private int textureBufferSize = 0;

    /**
     * Texture that int-array blits (execute code 7) are copied into. blitBufferWidth and
     * blitBufferHeight record its size, so a blit of the same size refills it instead of
     * rebuilding it.
     */
    private Texture blitBuffer;

    private int blitBufferWidth = 0, blitBufferHeight = 0;

    /**
     * Four-byte direct buffer holding one texture name for glGenTextures and glDeleteTextures;
     * handed out through getSmallBuffer.
     */
    private IntBuffer smallBuffer = null;

    private int supportsRGBScaling = 0; // 0 ^= no answer, 1 ^= yes, -1 ^= no

    /**
     * RGB scale currently applied to the texture environment; starts at 1, which matches the plain
     * GL_MODULATE mode set in init.
     */
    private int currentRGBScaling = 1;

    private boolean currentFoggingState = false;

    /**
     * Fog colour packed as 0xRRGGBB and fog end distance last sent to GL. A colour of -1 never
     * equals a packed clamped colour, so the first enableFogging call always configures fog.
     */
    private int currentFogColor = -1;

    private float currentFogDistance = -1;

    private TextureManager texMan = null;

    private IPaintListener listener = null;

    /**
     * Client-side arrays for drawVertexArray, holding four colour floats, three position floats
     * and two texture floats per vertex; all three are registered with GL once, in
     * initializeVertexArrays.
     */
    private FloatBuffer colors = null;

    private FloatBuffer vertices = null;

    private FloatBuffer textures = null;

    /**
     * Number of vertices written into the client arrays for the batch being collected; it grows by
     * three per triangle.
     */
    private int curPos = 0;

    /**
     * Whether the batch being collected is translucent; when this changes, the batch is drawn
     * before the next triangle is added.
     */
    private boolean wasTransparent = false;

    /**
     * Set once the client arrays are allocated and registered; dispose clears it so a later
     * context registers them again.
     */
    private boolean vertexArraysInitialized = false;

    GLRenderer() {
        init = false;
        lastTexture = 0;
        stateChanges = 0;
        pixelBuffer = null;
        pixelBufferSize = 0;
        textureBuffer = null;
        textureBufferSize = 0;
        blitBuffer = null;
        blitBufferWidth = 0;
        blitBufferHeight = 0;
        supportsRGBScaling = 0;
        // Texture table shared with the rest of the engine; the draw methods look textures up in
        // texMan.textures by the index each polygon stores.
        texMan = TextureManager.getInstance();
    }

    /**
     * Chooses a display mode matching the requested width, height and colour depth and creates the
     * LWJGL display with a zbuffer-bit depth buffer. It then sets up GL state through the private
     * init. On any failure init stays false, so every draw call does nothing.
     */
    public void init(int w, int h, int bits, int zbuffer) {
        init = false;
        boolean fine = true;

        try {

            DisplayMode mode = null;
            int goodmode = -1;

            // The first pass accepts only an exact size and depth match. The refresh rate only has
            // to match in fullscreen, and only when Config.glRefresh is not 0.
            DisplayMode[] modes = Display.getAvailableDisplayModes();

            for (int i = 0; i < modes.length; i++) {
                if (Config.glVerbose)
                    Logger.log("mode: " + modes[i].getWidth() + "/"
                            + modes[i].getHeight() + "/"
                            + modes[i].getBitsPerPixel() + "/"
                            + modes[i].getFrequency(), Logger.MESSAGE);
                if (modes[i].getWidth() == w && modes[i].getHeight() == h
                        && modes[i].getBitsPerPixel() == bits) {
                    if (Config.glRefresh == 0
                            || modes[i].getFrequency() == Config.glRefresh
                            || !Config.glFullscreen) {
                        goodmode = i;
                        break;
                    }
                }
            }

            if (goodmode == -1) {

                Logger.log("Can't find desired videomode (" + w + " x " + h
                        + " x " + bits + ") - searching for alternatives",
                        Logger.MESSAGE);

                // The fallback pass also accepts a deeper colour depth and, in fullscreen, any
                // refresh rate at or above Config.glRefresh. For example, a request for 800x600x16
                // settles on an 800x600x32 mode when no 16-bit mode exists.
                for (int i = 0; i < modes.length; i++) {
                    if (modes[i].getWidth() == w && modes[i].getHeight() == h
                            && modes[i].getBitsPerPixel() >= bits) {
                        if (modes[i].getFrequency() >= Config.glRefresh
                                || !Config.glFullscreen) {
                            goodmode = i;
                            break;
                        }
                    }
                }

                if (goodmode == -1) {
                    Logger.log("Can't find any suitable videomode!",
                            Logger.ERROR);
                    fine = false;
                }

            }

            // With no mode found, goodmode is still -1, so this index throws
            // ArrayIndexOutOfBoundsException. The catch below reports that case without a stack
            // trace and sets fine to false.
            mode = modes[goodmode];

            Logger.log("Current mode:" + mode, Logger.MESSAGE);

            Display.setFullscreen(Config.glFullscreen);
            Display.setDisplayMode(mode);
            Display.setTitle(Config.glWindowName);
            // The PixelFormat asks for the mode's bit depth, no alpha bits, zbuffer depth bits, no
            // stencil and no multisampling.
            Display.create(new PixelFormat(mode.getBitsPerPixel(), 0, zbuffer,
                    0, 0));

        } catch (Exception e) {
            Logger.log("Can't set videomode - try different settings!",
                    Logger.ERROR);
            if (!(e instanceof ArrayIndexOutOfBoundsException)) {
                e.printStackTrace();
            }
            fine = false;
        }

        // GL state can only be set once the display exists, so the private init gets the outcome
        // and skips every GL call when fine is false.
        init(fine, w, h);
    }

    /** Registers a PaintListener for this renderer */
    public void setPaintListener(IPaintListener listener) {
        this.listener = listener;
    }

    /**
     * Puts a fresh context into the state the draw methods assume: identity matrices, a viewport
     * covering w by h, depth testing, smooth shading, modulated 2D texturing and a cleared black
     * frame.
     */
    private void init(boolean noError, int w, int h) {

        if (noError) {

            GL11.glViewport(0, 0, w, h);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();

            GL11.glShadeModel(GL11.GL_SMOOTH);
            GL11.glClearDepth(1.0f);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            // LEQUAL lets a fragment at exactly the stored depth pass, so geometry drawn again at
            // the same depth is not rejected.
            GL11.glDepthFunc(GL11.GL_LEQUAL);

            GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
            GL11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);

            // Modulate multiplies texel colour by vertex colour, which is how the per-vertex
            // lighting colours sent by the draw methods shade textures.
            GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
                    GL11.GL_MODULATE);
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            // The alpha test itself is only switched on during alpha blits. With this threshold it
            // drops texels whose alpha is below 0.05, such as the near-black texels that
            // convertTexture writes with alpha 0.
            GL11.glAlphaFunc(GL11.GL_GEQUAL, 0.05f);
            lastFOV = -999;

            // Runs on every successful initialisation; the draw methods upload any texture whose
            // OpenGL ID is 0 the next time they meet it.
            texMan.flushOpenGLIDs();

            Logger.log("OpenGL renderer initialized", Logger.MESSAGE);

            init = true;
        }

    }

    /**
     * Destroys the display if one exists and drops the cached buffers, the listener and the
     * bound-texture record, so nothing from the old context is reused. init must run again before
     * anything is drawn.
     */
    public void dispose() {

        init = false;

        if (Display.isCreated()) {
            Display.destroy();
        }

        lastFOV = -999;
        init = false;
        lastTexture = 0;

        pixelBuffer = null;
        textureBuffer = null;
        blitBuffer = null;
        listener = null;
        vertexArraysInitialized = false;

        Logger.log("OpenGL renderer disposed", Logger.MESSAGE);
    }

    /**
     * Dispatches the caller's numeric command codes. The layout of params depends on the code, and
     * every code is ignored until init has succeeded.
     */
    public void execute(int method, Object[] params) {

        if (init) {

            switch (method) {

            // Code 5 pushes queued GL commands to the driver without waiting for them to finish.
            case 5:
                GL11.glFlush();
                break;

            // Code 4 draws a texture blit; params goes to blit unchanged, and blit describes its
            // layout.
            case 4:
                blit(params);
                break;

            // Case 10 writes the extension check result into params[0]. Case 11 sets params[0] to
            // null and falls through into case 12, which starts the paint listener.
            case 10:
                params[0] = Config.booleanValueOf(supportsExtension((String) params[0]));
                break;
            case 11:
                params[0] = null;
                // falls through
            case 12:
                if (listener != null) {
                    listener.startPainting();
                }
                break;

            // Code 9 sets the viewport from params 0 to 3, read as x, y, width and height
            // Integers.
            case 9:
                GL11.glViewport((Integer) params[0], (Integer) params[1],
                        (Integer) params[2], (Integer) params[3]);
                break;

            // Code 3 logs the number of texture binds since the last report and restarts the
            // count.
            case 3:
                Logger.log("State changes: " + stateChanges, Logger.MESSAGE);
                stateChanges = 0;
                break;

            case 13:
                if (listener != null) {
                    listener.finishedPainting();
                }
                break;

            // Code 0 prepares a frame, with the World in params[0] and the FrameBuffer in
            // params[1]. The projection is rebuilt only when the FOV changed, and the RGB scale
            // only when the lights request it. Fog changes only when fogModeChanged is 1 (enable)
            // or 2 (disable), and that flag is reset to 0 once applied.
            case 0:
                FrameBuffer buffer = (FrameBuffer) params[1];
                myWorld = (World) params[0];

                setFrustum(myWorld, buffer);

                if (myWorld.lights.oglNeedsRescaling) {
                    setRGBScaling(myWorld.lights.rgbScale);
                }

                if (myWorld.fogModeChanged == 1) {
                    enableFogging(myWorld.fogDistance, myWorld.fogColorR,
                            myWorld.fogColorG, myWorld.fogColorB);
                    myWorld.fogModeChanged = 0;
                    break;
                }

                if (myWorld.fogModeChanged == 2) {
                    disableFogging();
                    myWorld.fogModeChanged = 0;
                    break;
                }

                break;

            // Code 2 clears the frame. The depth buffer is always cleared. The colour buffer is
            // cleared only when Config.isIndoor is false, to the java.awt.Color in params[0], or
            // to black when params is null.
            case 2:
                int mask0 = GL11.GL_DEPTH_BUFFER_BIT;

                if (!Config.isIndoor) {
                    mask0 |= GL11.GL_COLOR_BUFFER_BIT;

                    if (params != null) {
                        Color clearColor = (java.awt.Color) params[0];
                        GL11.glClearColor(clearColor.getRed() / 255f,
                                clearColor.getGreen() / 255f,
                                clearColor.getBlue() / 255f, 0f);
                    } else {
                        GL11.glClearColor(0f, 0f, 0f, 0f);
                    }
                }
                GL11.glClear(mask0);
                break;

            // Code 1 waits for all GL work to finish and then has LWJGL present the frame.
            case 1:
                GL11.glFinish();
                Display.update();
                break;

            // Code 6 reads the framebuffer back into the int[] in params[1], sized from the
            // FrameBuffer in params[0]. The result holds 0x00RRGGBB pixels, top row first.
            case 6:
                FrameBuffer myFBuffer = (FrameBuffer) params[0];
                int[] snapshot = (int[]) params[1];

                int wx = myFBuffer.getOutputWidth();
                int hx = myFBuffer.getOutputHeight();
                int size = wx * hx;
                // Four bytes per pixel: a 640x480 output gives size 307200 pixels and reqSize
                // 1228800 bytes.
                int reqSize = size << 2;

                IntBuffer ownBuffer = null;

                // If there is already a buffer of the right size, use it...
                if (pixelBuffer != null) {
                    if (reqSize == pixelBufferSize) {
                        ownBuffer = pixelBuffer;
                    }
                }

                // ...unless caching is disabled
                if (!Config.glUseCaches) {
                    ownBuffer = null;
                }

                if (ownBuffer == null) {
                    // GL writes the bytes B, G, R, A. Reading them as native-order ints on a
                    // little-endian machine gives 0xAARRGGBB.
                    ownBuffer = ByteBuffer.allocateDirect(reqSize).order(
                            ByteOrder.nativeOrder()).asIntBuffer();
                    pixelBuffer = ownBuffer;
                    pixelBufferSize = reqSize;
                }

                GL11.glReadPixels(0, 0, wx, hx, GL12.GL_BGRA,
                        GL11.GL_UNSIGNED_BYTE, ownBuffer);

                // The whole readback is copied first so the flip below can work in place on the
                // caller's array.
                for (int p = 0; p < size; p++) {
                    snapshot[p] = ownBuffer.get(p);
                }

                // Flip the image vertically and strip the alpha channel
                for (int y = 0; y < hx >> 1; y++) {
                    // GL returns the bottom row first. Row y is swapped with row hx-1-y, so with
                    // hx = 480 row 0 trades places with row 479, and both pixels lose their alpha
                    // byte.
                    int startHigh = y * wx;
                    int startLow = (hx - 1 - y) * wx;
                    for (int x = 0; x < wx; x++) {
                        int high = x + startHigh;
                        int low = x + startLow;
                        int a = snapshot[high];
                        snapshot[high] = snapshot[low] & 0xFFFFFF;
                        snapshot[low] = a & 0xFFFFFF;
                    }
                }
                break;

            // Code 7 blits a raw int[] image. params[0] holds the pixels and params[9] and
            // params[10] its width and height; the other slots are as for blit.
            case 7:
                int tw = (Integer) params[9];
                int th = (Integer) params[10];
                int oldID = 0;

                // A blitBuffer of the same size is refilled and marked for re-upload under its old
                // GL name. A different size deletes the old name and builds a new Texture. With
                // Config.glUseIgnorantBlits a same-size texture is not refilled, so the pixels
                // uploaded earlier are drawn again.
                if (blitBuffer != null) {
                    oldID = blitBuffer.getOpenGLID();
                    if (blitBufferWidth == tw && blitBufferHeight == th) {
                        if (!Config.glUseIgnorantBlits) {
                            blitBuffer.refill((int[]) params[0], tw, th);
                            blitBuffer.setMarker(Texture.MARKER_DELETE_AND_UPLOAD);
                            blitBuffer.setOpenGLID(oldID);
                        }
                    } else {
                        removeTexture(blitBuffer);
                        blitBuffer = new Texture((int[]) params[0], tw, th, true);
                        blitBuffer.setMarker(Texture.MARKER_DELETE_AND_UPLOAD);
                        blitBuffer.setOpenGLID(oldID);
                    }
                } else {
                    blitBuffer = new Texture((int[]) params[0], tw, th, true);
                }

                blitBufferWidth = tw;
                blitBufferHeight = th;

                // blit expects a Texture in params[0], so the pixel array is replaced by
                // blitBuffer before the call; this changes the caller's params array.
                params[0] = blitBuffer;
                blit(params);
                break;

            // Code 8 closes a GL_TRIANGLES batch that drawPolygon left open.
            case 8:
                endState();
                break;

            default:
                break;
            } // switch
        }

    }

    /**
     * Draws a textured quad over a screen rectangle. args holds the Texture, the FrameBuffer,
     * source x and y, destination x and y, width and height as Integers, and an alpha Boolean. The
     * texture is uploaded first if it has no GL name or is marked for re-upload.
     */
    private void blit(Object[] args) {

        if (init) {

            // A batch left open by drawPolygon must be closed before textures are bound or state
            // changes.
            endState();

            Texture texture = (Texture) args[0];
            FrameBuffer buffer = (FrameBuffer) args[1];

            float h = texture.getHeight();
            float w = texture.getWidth();
            int id = texture.getOpenGLID();

            // The marker is cleared first so the re-upload happens only once. The old GL name is
            // deleted before convertTexture assigns a new one.
            if (id == 0 || texture.getMarker() == Texture.MARKER_DELETE_AND_UPLOAD) {

                texture.setMarker(Texture.MARKER_NOTHING);

                if (id != 0) {
                    IntBuffer ib = getSmallBuffer();
                    ib.put(id);
                    ib.flip();
                    GL11.glDeleteTextures(ib);
                }

                convertTexture(texture);
                id = texture.getOpenGLID();
            }

            if (id != lastTexture) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
                stateChanges++;
                lastTexture = id;
            }

            // Maps the sampling mode to the factor passed to the reprojection: 1 for mode 0, 2 for
            // mode 1, 0.5 for mode 2 and 1.5 for mode 3.
            int mode = buffer.getSamplingMode();
            float zPos = -1;
            float asRes = 1;

            // zPos places the quad on the near plane at z = -1; the fixed-blitting option moves it
            // just beyond, to -1.0000001.
            if (Config.glFixedBlitting) {
                zPos = -1.0000001f;
            }

            switch (mode) {
            case 0:
                break;
            case 1:
                asRes = 2f;
                break;
            case 2:
                asRes = 0.5f;
                break;
            case 3:
                asRes = 1.5f;
                break;
            default:
                break;
            }

            float srcX = ((Integer) args[2]).intValue();
            float srcY = ((Integer) args[3]).intValue();
            int dx = ((Integer) args[6]).intValue();
            int dy = ((Integer) args[7]).intValue();
            int x = ((Integer) args[4]).intValue();
            int y = ((Integer) args[5]).intValue();

            // Converts the source rectangle to 0..1 texture coordinates. For a 256-pixel-wide
            // texture, srcX 64 and width 128 give tx1 = 0.25 and tx2 = 0.75.
            float cx1 = 1f / w;
            float cy1 = 1f / h;

            float tx1 = srcX * cx1;
            float ty1 = srcY * cy1;

            float tx2 = (dx + srcX) * cx1;
            float ty2 = (dy + srcY) * cy1;

            if (myWorld != null) {
                SimpleVector upperLeft;
                SimpleVector lowerRight;

                // The destination corners are projected back onto the plane at distance 1 from the
                // camera, the near plane set in setFrustum, so the quad covers the requested
                // screen rectangle.
                if (asRes != 1) {
                    upperLeft = Interact2D.reproject2D3DBlit(myWorld
                            .getCamera(), buffer, x, y, 1f, asRes);
                    lowerRight = Interact2D.reproject2D3DBlit(myWorld
                            .getCamera(), buffer, x + dx, y + dy, 1f, asRes);
                } else {
                    upperLeft = Interact2D.reproject2D3DBlit(myWorld
                            .getCamera(), buffer, x, y, 1f);
                    lowerRight = Interact2D.reproject2D3DBlit(myWorld
                            .getCamera(), buffer, x + dx, y + dy, 1f);
                }

                // Alpha blits turn on blending and the alpha test at the 0.05 threshold set in
                // init, so texels with zero alpha are dropped.
                boolean alpha = ((Boolean) args[8]).booleanValue();

                if (alpha) {
                    GL11.glEnable(GL11.GL_ALPHA_TEST);
                    GL11.glEnable(GL11.GL_BLEND);
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                }

                // Blits are drawn with RGB scale 1 so the texture shows its own colours; the
                // frame's scale is restored after the quad.
                int lastScale = currentRGBScaling;

                if (myWorld != null) {
                    setRGBScaling(1);
                }

                // Linear filtering without mipmaps applies to the texture just bound. Afterwards
                // the min filter chosen by glMipmap and glTrilinear is put back, matching how
                // convertTexture sets it.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                        GL11.GL_LINEAR);

                // Depth testing is off so the quad draws over the scene whatever its depth.
                GL11.glDisable(GL11.GL_DEPTH_TEST);

                GL11.glBegin(GL11.GL_TRIANGLE_STRIP);
                GL11.glTexCoord2f(tx1, ty2);
                GL11.glColor4f(1, 1, 1, 1);
                // y is negated as for every vertex in this renderer. The order lower-left,
                // lower-right, upper-left, upper-right makes the strip two triangles covering the
                // rectangle.
                GL11.glVertex3f(upperLeft.x, -lowerRight.y, zPos);
                GL11.glTexCoord2f(tx2, ty2);
                GL11.glColor4f(1, 1, 1, 1);
                GL11.glVertex3f(lowerRight.x, -lowerRight.y, zPos);
                GL11.glTexCoord2f(tx1, ty1);
                GL11.glColor4f(1, 1, 1, 1);
                GL11.glVertex3f(upperLeft.x, -upperLeft.y, zPos);
                GL11.glTexCoord2f(tx2, ty1);
                GL11.glColor4f(1, 1, 1, 1);
                GL11.glVertex3f(lowerRight.x, -upperLeft.y, zPos);
                GL11.glEnd();

                GL11.glEnable(GL11.GL_DEPTH_TEST);

                int filterMode = GL11.GL_LINEAR;

                if (Config.glMipmap) {
                    filterMode = GL11.GL_LINEAR_MIPMAP_NEAREST;
                }
                if (Config.glTrilinear) {
                    filterMode = GL11.GL_LINEAR_MIPMAP_LINEAR;
                }

                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER, filterMode);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

                if (myWorld != null && lastScale != currentRGBScaling) {
                    setRGBScaling(lastScale);
                }

                if (alpha) {
                    GL11.glDisable(GL11.GL_ALPHA_TEST);
                    GL11.glDisable(GL11.GL_BLEND);
                }
            }
        }
    }

    /**
     * Rebuilds the projection only when the camera FOV differs from lastFOV. At the near plane 1
     * the horizontal extent is fov. With autoMaintainAspectRatio the vertical extent is fov times
     * height/width, so fov 1.25 at 640x480 gives hy 0.9375 and a frustum of x ±0.625, y ±0.46875.
     */
    private void setFrustum(World world, FrameBuffer buffer) {
        float fov = world.getCamera().getFOV();
        float hy = 0;
        if (fov != lastFOV) {
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            if (Config.autoMaintainAspectRatio) {
                hy = fov * ((float) buffer.getOutputHeight() / buffer.getOutputWidth());
            } else {
                hy = fov;
            }
            GL11.glFrustum(-fov / 2, fov / 2, -hy / 2, hy / 2, 1.0f,
                    Config.farPlane);
            lastFOV = fov;
        }
    }

    /**
     * Draws a run of polygons as one triangle strip. The polygon at pos supplies three vertices,
     * and each of the next numberOf polygons adds only its third vertex, giving numberOf + 1
     * triangles. All of them use the texture, translucency and envmap setting of the first
     * polygon's object.
     */
    public void drawStrip(VisList sourceList, int pos, int numberOf,
            FrameBuffer buffer, World world) {

        if (init) {

            // Closes any batch drawPolygon left open, because the strip opens its own glBegin.
            endState();

            // -------------------------------------------------
            // World  settings
            // -------------------------------------------------

            float brightness = 0;
            // With averaged ambient, the mean of the world's ambient RGB is subtracted from each
            // vertex colour. Ambient 30, 60 and 90 give brightness -60, so a vertex red of 255
            // becomes 195 and is sent as about 0.76.
            if (Config.autoAdjustGLLighting && Config.glAverageAmbient) {
                brightness = -(world.ambientBlue + world.ambientGreen + world.ambientRed) / 3f;
            }

            // ---------------------------------------------------------
            // Definitions
            // ---------------------------------------------------------

            Mesh vmsh;
            int vec1, vec2, vec3, point1, point2, point3, vecx;
            boolean envmapp = false;
            int[][] tmsh;
            float[] x, y, z, srOrg, sgOrg, sbOrg, nuOrg, nvOrg;

            Object3D obj = sourceList.vorg[pos];
            // Environment-mapped faces take texture coordinates from eu and ev times 1/width and
            // 1/height. Blended objects use the stored nu and nv even when environment-mapped.
            envmapp = (obj.isEnvmapped & !obj.isBlended);
            vecx = sourceList.vnum[pos];

            Texture texture;
            // Blended objects draw with their base map instead of the polygon's texture.
            texture = texMan.textures[obj.texture[vecx]];

            if (obj.isBlended) {
                texture = texMan.textures[obj.basemap[vecx]];
            }

            int width = texture.width;
            int height = texture.height;
            float w = 1f / width;
            float h = 1f / height;
            float xor, yor;

            // ---------------------------------------------------------

            Vectors vecs = obj.objVectors;
            vmsh = obj.objMesh;

            tmsh = vmsh.points;
            x = vecs.xTr;
            y = vecs.yTr;
            z = vecs.zTr;
            srOrg = vecs.srOrg;
            sgOrg = vecs.sgOrg;
            sbOrg = vecs.sbOrg;
            nuOrg = vecs.nuOrg;
            nvOrg = vecs.nvOrg;

            float xp, yp, zp;

            // vnumOrg maps the list entry to its polygon, points gives that polygon's three point
            // indices, and coords maps each point into the transformed vertex arrays.
            point1 = tmsh[sourceList.vnumOrg[pos]][0];
            point2 = tmsh[sourceList.vnumOrg[pos]][1];
            point3 = tmsh[sourceList.vnumOrg[pos]][2];
            float sr, sg, sb, fx, fy;
            sr = srOrg[point1] + brightness;
            sg = sgOrg[point1] + brightness;
            sb = sbOrg[point1] + brightness;

            if (envmapp) { // Copy the eu/ev values if this is a envmapped
                // face
                xor = vecs.eu[point1] * w;
                yor = vecs.ev[point1] * h;
            } else {
                xor = nuOrg[point1];
                yor = nvOrg[point1];
            }

            vec1 = vmsh.coords[point1];
            vec2 = vmsh.coords[point2];
            vec3 = vmsh.coords[point3];

            // Same upload rule as in blit: a texture with no GL name or with a pending re-upload
            // marker loses any old name and is uploaded afresh.
            if (texture.getOpenGLID() == 0
                    || texture.getMarker() == Texture.MARKER_DELETE_AND_UPLOAD) {
                texture.setMarker(Texture.MARKER_NOTHING);

                if (texture.getOpenGLID() != 0) {
                    removeTexture(texture);
                }

                convertTexture(texture);
            }

            int oglID = texture.getOpenGLID();

            // Binding only when the name differs keeps the bind count in stateChanges low.
            if (oglID != lastTexture) {

                GL11.glBindTexture(GL11.GL_TEXTURE_2D, oglID);
                stateChanges++;
                lastTexture = oglID;
            }

            float transOpaq = 1f;

            // Translucency applies unless the object is both bump- and environment-mapped.
            // Translucent faces blend by source alpha with depth writes off. The alpha is 0.7 +
            // 0.06 * transValue, with transValue capped at 5, so 0 gives 0.7, 2 gives 0.82 and 5
            // or more gives 1.0.
            boolean trans = obj.isTrans
                    & (!obj.isBumpmapped || !obj.isEnvmapped);
            if (trans) {
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                        GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glDepthMask(false);
                int rgba = obj.transValue;
                if (rgba > 5)
                    rgba = 5;
                transOpaq = 0.7f + rgba * 0.06f;
            }

            GL11.glBegin(GL11.GL_TRIANGLE_STRIP);

            fx = xor;
            fy = yor;

            /**
             * v1
             **/

            xp = x[vec1];
            // y and z are negated when sent to GL, as in every draw method here.
            yp = -y[vec1];
            zp = -z[vec1];

            GL11.glTexCoord2f(fx, fy);
            GL11.glColor4f(sr * COLOR_INV, sg * COLOR_INV, sb * COLOR_INV,
                    transOpaq);
            GL11.glVertex3f(xp, yp, zp);

            /**
             * v2
             **/

            sr = srOrg[point2] + brightness;
            sg = sgOrg[point2] + brightness;
            sb = sbOrg[point2] + brightness;

            if (envmapp) { // Copy the eu/ev values if this is a envmapped
                // face
                xor = vecs.eu[point2] * w;
                yor = vecs.ev[point2] * h;
            } else {
                xor = nuOrg[point2];
                yor = nvOrg[point2];
            }

            fx = xor;
            fy = yor;

            xp = x[vec2];
            yp = -y[vec2];
            zp = -z[vec2];

            GL11.glTexCoord2f(fx, fy);
            GL11.glColor4f(sr * COLOR_INV, sg * COLOR_INV, sb * COLOR_INV,
                    transOpaq);
            GL11.glVertex3f(xp, yp, zp);

            /**
             * v3
             **/

            sr = srOrg[point3] + brightness;
            sg = sgOrg[point3] + brightness;
            sb = sbOrg[point3] + brightness;

            if (envmapp) { // Copy the eu/ev values if this is a envmapped
                // face
                xor = vecs.eu[point3] * w;
                yor = vecs.ev[point3] * h;
            } else {
                xor = nuOrg[point3];
                yor = nvOrg[point3];
            }

            fx = xor;
            fy = yor;

            xp = x[vec3];
            yp = -y[vec3];
            zp = -z[vec3];

            GL11.glTexCoord2f(fx, fy);
            GL11.glColor4f(sr * COLOR_INV, sg * COLOR_INV, sb * COLOR_INV,
                    transOpaq);
            GL11.glVertex3f(xp, yp, zp);

            // Now follows the same for the next vertices ...
            pos++;
            // pos now points at the second polygon, so stop covers the numberOf polygons after the
            // first.
            int stop = numberOf + pos;

            for (int zz = pos; zz < stop; zz++) {

                // In a strip each new vertex forms a triangle with the two before it, so only the
                // third point of each following polygon is emitted. Its first two points are taken
                // to be the previous triangle's last two.
                point3 = tmsh[sourceList.vnumOrg[zz]][2];

                sr = srOrg[point3] + brightness;
                sg = sgOrg[point3] + brightness;
                sb = sbOrg[point3] + brightness;

                if (envmapp) { // Copy the eu/ev values if this is a
                    // envmapped face
                    xor = vecs.eu[point3] * w;
                    yor = vecs.ev[point3] * h;
                } else {
                    xor = nuOrg[point3];
                    yor = nvOrg[point3];
                }

                vec3 = vmsh.coords[point3];

                fx = xor;
                fy = yor;

                xp = x[vec3];
                yp = -y[vec3];
                zp = -z[vec3];

                GL11.glTexCoord2f(fx, fy);
                GL11.glColor4f(sr * COLOR_INV, sg * COLOR_INV, sb
                        * COLOR_INV, transOpaq);
                GL11.glVertex3f(xp, yp, zp);

            }

            // Blending and depth writes are restored after glEnd, since neither may change inside
            // glBegin/glEnd.
            GL11.glEnd();

            if (trans) {
                GL11.glDisable(GL11.GL_BLEND);
                GL11.glDepthMask(true);
            }
        }
    }

    /**
     * Draws one polygon into a GL_TRIANGLES batch that stays open across calls; beginState only
     * opens glBegin when none is open. Consecutive polygons with the same texture and opacity
     * therefore share one glBegin. A texture upload, bind or blend switch first ends the batch
     * with endState.
     */
    public void drawPolygon(VisList sourceList, int pos, FrameBuffer buffer,
            World world) {

        if (init) {
            float brightness = 0;
            if (Config.autoAdjustGLLighting && Config.glAverageAmbient) {
                brightness = -(world.ambientBlue + world.ambientGreen + world.ambientRed) / 3f;
            }

            Object3D obj = sourceList.vorg[pos];
            int vecx = sourceList.vnum[pos];

            // -----------------------------
            // Polygon data
            // -----------------------------
            Texture texture = texMan.textures[obj.texture[vecx]];
            if (obj.isBlended) {
                texture = texMan.textures[obj.basemap[vecx]];
            }
            int width = texture.width;
            int height = texture.height;
            float w = 1f / width;
            float h = 1f / height;
            Vectors vecs = obj.objVectors;
            Mesh vmsh = obj.objMesh;
            int[][] tmsh = vmsh.points;
            int point1, point2, point3, vec1, vec2, vec3;

            // -----------------------------
            // Load vertices of the polygon
            // -----------------------------
            point1 = tmsh[sourceList.vnumOrg[pos]][0];
            point2 = tmsh[sourceList.vnumOrg[pos]][1];
            point3 = tmsh[sourceList.vnumOrg[pos]][2];
            vec1 = vmsh.coords[point1];
            vec2 = vmsh.coords[point2];
            vec3 = vmsh.coords[point3];

            // Copy coordinates x, y, z
            float[] x = vecs.xTr;
            float[] y = vecs.yTr;
            float[] z = vecs.zTr;

            // Calculate u,v coordinates
            float xv, yv;
            boolean envmap = (obj.isEnvmapped & !obj.isBlended);
            if (envmap) { // Copy the eu/ev values if this is a
                // envmapped face
                xv = vecs.eu[point1] * w;
                yv = vecs.ev[point1] * h;
            } else {
                xv = vecs.nuOrg[point1];
                yv = vecs.nvOrg[point1];
            }

            // ----------------------------------------------------
            // Set texture
            // Check invalidation of the gl id, reupload if necessary ...
            // ----------------------------------------------------

            if (texture.getOpenGLID() == 0
                    || texture.getMarker() == Texture.MARKER_DELETE_AND_UPLOAD) {
                texture.setMarker(Texture.MARKER_NOTHING);
                // GL rejects texture uploads inside glBegin/glEnd, so the open batch is closed
                // first.
                endState();
                if (texture.getOpenGLID() != 0) {
                    removeTexture(texture);
                }
                convertTexture(texture);
            }

            int oglID = texture.getOpenGLID();

            if (oglID != lastTexture) {
                // Binding is not allowed mid-batch either, so the batch ends before the new
                // texture is bound.
                endState();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, oglID);
                stateChanges++;
                lastTexture = oglID;
            }

            // ----------------------------------------------------
            // Set translucency for this polygon
            // ----------------------------------------------------
            float transOpaq = 1f;
            boolean trans = obj.isTrans
                    & (!obj.isBumpmapped || !obj.isEnvmapped);
            if (trans) {
                // Blend state cannot change mid-batch. A translucent polygon ends the batch before
                // and after itself, so it is always drawn in a batch of its own.
                endState();
                GL11.glEnable(GL11.GL_BLEND);
                GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                GL11.glDepthMask(false);
                int rgba = obj.transValue;
                if (rgba > 5) {
                    rgba = 5;
                }
                transOpaq = 0.7f + rgba * 0.06f;
            }

            // ----------------------------------------------------
            // Start output
            // ----------------------------------------------------
            beginState(GL11.GL_TRIANGLES);

            // First vertex
            GL11.glTexCoord2f(xv, yv);
            // Each colour channel gets the brightness offset and is scaled to 0..1; alpha is the
            // translucency value computed above.
            GL11.glColor4f((vecs.srOrg[point1] + brightness) * COLOR_INV, (vecs.sgOrg[point1] + brightness) * COLOR_INV, (vecs.sbOrg[point1] + brightness) * COLOR_INV, transOpaq);
            GL11.glVertex3f(x[vec1], -y[vec1], -z[vec1]);

            if (envmap) { // Copy the eu/ev values if this is a
                // envmapped face
                xv = vecs.eu[point2] * w;
                yv = vecs.ev[point2] * h;
            } else {
                xv = vecs.nuOrg[point2];
                yv = vecs.nvOrg[point2];
            }

            // Second Vertex
            GL11.glTexCoord2f(xv, yv);
            GL11.glColor4f((vecs.srOrg[point2] + brightness) * COLOR_INV, (vecs.sgOrg[point2] + brightness) * COLOR_INV, (vecs.sbOrg[point2] + brightness) * COLOR_INV, transOpaq);
            GL11.glVertex3f(x[vec2], -y[vec2], -z[vec2]);

            if (envmap) { // Copy the eu/ev values if this is a
                // envmapped face
                xv = vecs.eu[point3] * w;
                yv = vecs.ev[point3] * h;
            } else {
                xv = vecs.nuOrg[point3];
                yv = vecs.nvOrg[point3];
            }

            // Third Vertex
            GL11.glTexCoord2f(xv, yv);
            GL11.glColor4f((vecs.srOrg[point3] + brightness) * COLOR_INV, (vecs.sgOrg[point3] + brightness) * COLOR_INV, (vecs.sbOrg[point3] + brightness) * COLOR_INV, transOpaq);
            GL11.glVertex3f(x[vec3], -y[vec3], -z[vec3]);

            // Turn translucency off
            if (trans) {
                endState();
                GL11.glDisable(GL11.GL_BLEND);
                GL11.glDepthMask(true);
            }
        }
    }

    /**
     * Draws list entries 0 through lastPos by filling the client arrays with whole triangles and
     * drawing them with glDrawArrays. A batch is drawn when the texture or translucency changes or
     * the arrays are nearly full, under the texture and blend state it was collected with. The
     * last batch is drawn at the entry whose index equals sourceList.anzpoly.
     */
    public void drawVertexArray(VisList sourceList, int lastPos,
            FrameBuffer buffer, World world) {
        if (init) {

            // The arrays are set up lazily, on first use in each context.
            if (!vertexArraysInitialized)
                initializeVertexArrays();
            wasTransparent = false;
            // -9999 differs from any texture name bound here, so the first entry always takes the
            // flush branch with pos 0. That branch draws nothing but records the entry's texture
            // and translucency.
            lastTexture = -9999;
            float brightness = 0;

            if (Config.autoAdjustGLLighting && Config.glAverageAmbient) {
                brightness = -(world.ambientBlue + world.ambientGreen + world.ambientRed) / 3f;
            }

            float[] x, y, z, srOrg, sgOrg, sbOrg, nuOrg, nvOrg;
            boolean envmap = false;

            // Closes any batch drawPolygon left open before the client arrays are used.
            endState();

            for (int pos = 0; pos <= lastPos; pos++) {

                boolean state = false;
                Object3D obj = sourceList.vorg[pos];
                int vecx = sourceList.vnum[pos];
                Texture texture = texMan.textures[obj.texture[vecx]];
                if (obj.isBlended) {
                    texture = texMan.textures[obj.basemap[vecx]];
                }
                int width = texture.width;
                int height = texture.height;
                float w = 1f / width;
                float h = 1f / height;
                Vectors vecs = obj.objVectors;
                Mesh vmsh = obj.objMesh;
                int[][] tmsh = vmsh.points;
                int point1, point2, point3, vec1, vec2, vec3;

                x = vecs.xTr;
                y = vecs.yTr;
                z = vecs.zTr;
                srOrg = vecs.srOrg;
                sgOrg = vecs.sgOrg;
                sbOrg = vecs.sbOrg;
                nuOrg = vecs.nuOrg;
                nvOrg = vecs.nvOrg;

                point1 = tmsh[sourceList.vnumOrg[pos]][0];
                point2 = tmsh[sourceList.vnumOrg[pos]][1];
                point3 = tmsh[sourceList.vnumOrg[pos]][2];
                vec1 = vmsh.coords[point1];
                vec2 = vmsh.coords[point2];
                vec3 = vmsh.coords[point3];

                float xv, yv;

                envmap = (obj.isEnvmapped & !obj.isBlended);
                if (envmap) { // Copy the eu/ev values if this is a
                    // envmapped face
                    xv = vecs.eu[point1] * w;
                    yv = vecs.ev[point1] * h;
                } else {
                    xv = nuOrg[point1];
                    yv = nvOrg[point1];
                }

                // Textures are uploaded as in drawPolygon. No endState is needed here because this
                // method keeps no glBegin open.
                if (texture.getOpenGLID() == 0
                        || texture.getMarker() == Texture.MARKER_DELETE_AND_UPLOAD) {
                    texture.setMarker(Texture.MARKER_NOTHING);
                    if (texture.getOpenGLID() != 0) {
                        removeTexture(texture);
                    }
                    convertTexture(texture);
                }

                int oglID = texture.getOpenGLID();
                float transOpaq = 1f;
                boolean trans = obj.isTrans
                        & (!obj.isBumpmapped || !obj.isEnvmapped);

                if (trans) {
                    int rgba = obj.transValue;
                    if (rgba > 5)
                        rgba = 5;
                    transOpaq = 0.7f + rgba * 0.06f;
                }

                // Flush the collected triangles when the state changes or the arrays are full
                if ((trans != wasTransparent) | (lastTexture != oglID)
                        | (curPos >= (VERTEX_ARRAY_SIZE - 3))) {
                    // The batch is also drawn when fewer than four vertex slots remain: at curPos
                    // 997 it is drawn, so a batch holds at most 999 vertices. At pos 0 nothing has
                    // been collected yet.
                    if (pos != 0) {
                        // The collected batch is drawn under its own state: with blending if it
                        // was translucent, and bound to lastTexture, the texture it was collected
                        // with, not the new one.
                        if (wasTransparent) {
                            GL11.glEnable(GL11.GL_BLEND);
                            GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                                    GL11.GL_ONE_MINUS_SRC_ALPHA);
                            GL11.glDepthMask(false);
                            state = true;
                        }
                        endState();
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, lastTexture);
                        stateChanges++;

                        renderVertexArray(curPos);
                    }

                    // The new entry starts a fresh batch, and filling resumes at the start of the
                    // arrays that renderVertexArray rewound.
                    lastTexture = oglID;
                    wasTransparent = trans;
                    curPos = 0;
                }
                // Add first polygon vertex

                colors.put((srOrg[point1] + brightness) * COLOR_INV);
                colors.put((sgOrg[point1] + brightness) * COLOR_INV);
                colors.put((sbOrg[point1] + brightness) * COLOR_INV);
                colors.put(transOpaq);

                vertices.put(x[vec1]);
                vertices.put(-y[vec1]);
                vertices.put(-z[vec1]);

                textures.put(xv);
                textures.put(yv);

                // curPos counts vertices, three per triangle; the float buffers advance by
                // themselves with each put.
                curPos++;

                if (envmap) { // Copy the eu/ev values if this is a
                    // envmapped face
                    xv = vecs.eu[point2] * w;
                    yv = vecs.ev[point2] * h;
                } else {
                    xv = nuOrg[point2];
                    yv = nvOrg[point2];
                }

                // Add second vertex
                colors.put((srOrg[point2] + brightness) * COLOR_INV);
                colors.put((sgOrg[point2] + brightness) * COLOR_INV);
                colors.put((sbOrg[point2] + brightness) * COLOR_INV);
                colors.put(transOpaq);

                vertices.put(x[vec2]);
                vertices.put(-y[vec2]);
                vertices.put(-z[vec2]);

                textures.put(xv);
                textures.put(yv);

                curPos++;

                if (envmap) { // Copy the eu/ev values if this is a
                    // envmapped face
                    xv = vecs.eu[point3] * w;
                    yv = vecs.ev[point3] * h;
                } else {
                    xv = nuOrg[point3];
                    yv = nvOrg[point3];
                }

                // Add third vertex
                colors.put((srOrg[point3] + brightness) * COLOR_INV);
                colors.put((sgOrg[point3] + brightness) * COLOR_INV);
                colors.put((sbOrg[point3] + brightness) * COLOR_INV);
                colors.put(transOpaq);

                vertices.put(x[vec3]);
                vertices.put(-y[vec3]);
                vertices.put(-z[vec3]);

                textures.put(xv);
                textures.put(yv);

                curPos++;

                // At the entry whose index equals anzpoly, the batch, including this triangle, is
                // drawn at once with this entry's texture and blend state.
                if (sourceList.anzpoly == pos) {
                    if (trans) {
                        endState();
                        GL11.glEnable(GL11.GL_BLEND);
                        GL11.glBlendFunc(GL11.GL_SRC_ALPHA,
                                GL11.GL_ONE_MINUS_SRC_ALPHA);
                        GL11.glDepthMask(false);
                        wasTransparent = trans;
                        state = true;
                    }
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, oglID);
                    stateChanges++;

                    renderVertexArray(curPos);
                    curPos = 0;
                    lastTexture = oglID;
                }

                // state records that blending and depth-write suppression were switched on in this
                // iteration, so they are switched off before the next entry.
                if (state) {
                    GL11.glDisable(GL11.GL_BLEND);
                    GL11.glDepthMask(true);
                }
            }
        }
    }

    /**
     * Draws the outline of one polygon in the packed 0xRRGGBB colour, untextured and without depth
     * testing. It switches to line polygon mode for a single triangle, then restores fill mode,
     * texturing and depth testing.
     */
    public void drawWireframe(VisList sourceList, int pos, int color,
            FrameBuffer buffer) {

        if (init) {

            endState();
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_TEXTURE_2D);

            Object3D obj = sourceList.vorg[pos];

            // -----------------------------
            // Polygon data
            // -----------------------------
            Vectors vecs = obj.objVectors;
            Mesh vmsh = obj.objMesh;
            int[][] tmsh = vmsh.points;
            int point1, point2, point3, vec1, vec2, vec3;

            // -----------------------------
            // Load vertices of the polygon
            // -----------------------------
            point1 = tmsh[sourceList.vnumOrg[pos]][0];
            point2 = tmsh[sourceList.vnumOrg[pos]][1];
            point3 = tmsh[sourceList.vnumOrg[pos]][2];
            vec1 = vmsh.coords[point1];
            vec2 = vmsh.coords[point2];
            vec3 = vmsh.coords[point3];

            // ----------------------------------------------------
            // Start output
            // ----------------------------------------------------
            beginState(GL11.GL_TRIANGLES);

            // For color 0xFF8000 this gives r 1.0, g about 0.502 and b 0.
            float r = ((color >> 16) & 255) / 255f;
            float g = ((color >> 8) & 255) / 255f;
            float b = (color & 255) / 255f;

            GL11.glColor3f(r, g, b);

            // First vertex
            GL11.glVertex3f(vecs.xTr[vec1], -vecs.yTr[vec1], -vecs.zTr[vec1]);

            // Second Vertex
            GL11.glVertex3f(vecs.xTr[vec2], -vecs.yTr[vec2], -vecs.zTr[vec2]);

            // Third Vertex
            GL11.glVertex3f(vecs.xTr[vec3], -vecs.yTr[vec3], -vecs.zTr[vec3]);

            // The triangle is closed here so the restored modes are not set inside glBegin/glEnd.
            endState();

            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL);

        }
    }

    /** Converts a texture and uploads it into the VRAM */
    private void convertTexture(Texture ft) {

        // Texels are 0xRRGGBB ints, and each becomes the four bytes R, G, B, A in buffer. A new GL
        // name is then generated, bound and given the image, with mipmaps when Config.glMipmap or
        // glTrilinear is set.
        int h = ft.getHeight();
        int w = ft.getWidth();
        byte bb = 0;
        int rgb = 0;

        int size = w * h;
        int[] raw = ft.texels;

        ByteBuffer buffer = null;

        // The staging buffer is reused only with caching on and an exact byte-size match; for
        // example, two 256x256 textures share one 262144-byte buffer.
        if (Config.glUseCaches && textureBuffer != null) {
            if ((size << 2) == textureBufferSize) {
                buffer = textureBuffer;
            }
        }

        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(size << 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            textureBuffer = buffer;
            textureBufferSize = size << 2;
        }

        // The fast path copies colours unchanged. The amplified path runs only with
        // autoAdjustGLLighting and a non-default amplifier or offset.
        if (!Config.autoAdjustGLLighting
                || (Config.glTextureAmplifier == 1 && Config.glTextureAdd == 0)) {
            for (int pos = 0; pos < size; pos++) {

                int pix = pos << 2;

                rgb = raw[pos];

                // A little-endian putInt stores the low byte first, so an int laid out as
                // 0xAABBGGRR lands as bytes R, G, B, A. For rgb 0x123456, b is 0x560000 and abgr
                // 0x563412. The masked test gives 0x103050, which is non-zero, so alpha becomes
                // 0xFF and the bytes are 12 34 56 FF.
                int b = (rgb << 16) & 0x00ff0000;

                // Swap red and blue, alpha is opaque unless the pixel is (almost) black
                int abgr = (rgb & 0x0000ff00) | b | (rgb >> 16);

                // A texel gets alpha 0 only when every channel is below 16, e.g. 0x0F0F0F.
                if ((raw[pos] & 0x00f0f0f0) != 0) {
                    abgr |= 0xff000000;
                }

                buffer.putInt(pix, abgr);
            }
        } else {
            // Each channel is scaled by amp, offset by add and clamped to 0..255: with amp 2 and
            // add 10, 100 becomes 210 and 200 becomes 255.
            float amp = Config.glTextureAmplifier;
            float add = Config.glTextureAdd;

            for (int pos = 0; pos < size; pos++) {
                int pix = pos << 2;
                bb = 0;
                rgb = raw[pos];
                int r = ((rgb >> 16) & 255);
                int g = ((rgb >> 8) & 255);
                int b = (rgb & 255);

                float rf = (r * amp);
                float gf = (g * amp);
                float bf = (b * amp);

                rf += add;
                gf += add;
                bf += add;

                if (rf > 255) {
                    rf = 255;
                } else if (rf < 0) {
                    rf = 0;
                }
                if (gf > 255) {
                    gf = 255;
                } else if (gf < 0) {
                    gf = 0;
                }
                if (bf > 255) {
                    bf = 255;
                } else if (bf < 0) {
                    bf = 0;
                }
                buffer.put(pix, (byte)rf);
                buffer.put(pix + 1, (byte)gf);
                buffer.put(pix + 2, (byte)bf);

                // bb -1 is the byte 0xFF, full alpha; near-black texels get 0, as in the fast
                // path.
                bb = -1;

                if ((raw[pos] & 0x00f0f0f0) == 0) {
                    bb = 0;
                }
                buffer.put(pix + 3, bb);
            }
        }

        ByteBuffer dataBuffer = buffer;

        IntBuffer ib = getSmallBuffer();
        // glGenTextures writes one new name into the small buffer, read back from index 0.
        GL11.glGenTextures(ib);
        int idx = ib.get(0);
        if (idx == 0) {
            Logger.log("Failed to convert texture!", Logger.ERROR);
        }
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, idx);
        int type = GL11.GL_LINEAR;

        // Trilinear overrides plain mipmapping. A mipmapped min filter needs the full mipmap chain
        // that gluBuild2DMipmaps generates, while GL_LINEAR needs only level 0.
        if (Config.glMipmap) {
            type = GL11.GL_LINEAR_MIPMAP_NEAREST;
        }
        if (Config.glTrilinear) {
            type = GL11.GL_LINEAR_MIPMAP_LINEAR;
        }
        // Internal format: 32 asks for 8 bits per channel and 16 for 4 bits; any other value
        // leaves the choice to the driver with generic RGBA.
        int depth = GL11.GL_RGBA;
        if (Config.glTextureDepth == 32)
            depth = GL11.GL_RGBA8;
        if (Config.glTextureDepth == 16)
            depth = GL11.GL_RGBA4;

        if (type == GL11.GL_LINEAR) {
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, depth, w, h, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, dataBuffer);
        } else {
            GLU.gluBuild2DMipmaps(GL11.GL_TEXTURE_2D, depth, w, h,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, dataBuffer);
        }

        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,
                type);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,
                GL11.GL_LINEAR);
        // REPEAT wrapping makes texture coordinates outside 0..1 tile the image.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S,
                GL11.GL_REPEAT);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T,
                GL11.GL_REPEAT);

        // Storing the name stops later draw calls from uploading again, since they upload only
        // while the ID is 0 or a re-upload is marked.
        ft.setOpenGLID(idx);

    }

    /** Return available Videomodes */
    public VideoMode[] getAvailableVideoModes() {

        try {
            // Lists each LWJGL display mode with the configured z-buffer depth attached. A null
            // mode leaves its slot null, and any exception makes the method return null instead of
            // an array.
            DisplayMode[] modes = Display.getAvailableDisplayModes();
            VideoMode[] res = new VideoMode[modes.length];
            for (int i = 0; i < modes.length; i++) {
                if (modes[i] != null) {
                    res[i] = new VideoMode(modes[i].getWidth(), modes[i]
                            .getHeight(), modes[i].getBitsPerPixel(),
                            Config.glZBufferDepth, modes[i].getFrequency());
                }
            }
            return res;
        } catch (Exception e) {
            Logger.log("Couldn't get available video modes: " + e.getMessage(),
                    Logger.ERROR);
            return null;
        }
    }

    /** Returns true when the renderer is initialized and ready to use */
    public boolean isInitialized() {
        return init;
    }

    /**
     * Returns a one-int direct buffer at position 0. With caching on, the same buffer is cleared
     * and returned each time, so a caller must be done with it before the next call. Callers
     * either put a name and flip, or let glGenTextures fill it.
     */
    private IntBuffer getSmallBuffer() {
        if (smallBuffer != null && Config.glUseCaches) {
            smallBuffer.clear();
        } else {
            smallBuffer = ByteBuffer.allocateDirect(4).order(
                    ByteOrder.nativeOrder()).asIntBuffer();
        }

        return smallBuffer;
    }

    // ---------------------------------------------------
    // State handling
    // ---------------------------------------------------

    private int lastState = NO_STATE;

    private int changeCnt = 0;

    /**
     * Opens glBegin for the primitive only when it differs from the one already open, ending that
     * one first. Repeated calls with the same primitive keep adding vertices to the open batch.
     */
    private void beginState(int state) {
        if (lastState != state) {
            if (lastState != NO_STATE) {
                GL11.glEnd();
            }
            GL11.glBegin(state);
            lastState = state;
        } else {
            changeCnt++;
        }
    }

    /**
     * Closes the open glBegin if there is one and does nothing to GL otherwise, so callers can
     * invoke it before any state change without checking.
     */
    private void endState() {
        if (lastState != NO_STATE) {
            GL11.glEnd();
        }
        changeCnt = 0;
        lastState = NO_STATE;
    }

    /**
     * Deletes the texture's GL name if it has one; the texture keeps the old number until
     * convertTexture stores the new one.
     */
    private void removeTexture(Texture tex) {
        if (tex.getOpenGLID() != 0) {
            IntBuffer ib = getSmallBuffer();
            ib.put(tex.getOpenGLID());
            ib.flip();
            GL11.glDeleteTextures(ib);
        }
    }

    /**
     * Case-insensitive substring search in the extension string of the current GL context.
     */
    private boolean supportsExtension(String ext) {
        String extensions = GL11.glGetString(GL11.GL_EXTENSIONS);
        return (extensions.toLowerCase().indexOf(ext.toLowerCase()) != -1);
    }

    /**
     * Clamps the colour channels to 0..255 and packs them as 0xRRGGBB for comparison with the
     * cached values. GL fog is reconfigured only when the distance or the colour differs.
     */
    private void enableFogging(float distance, float r, float g, float b) {

        if (r < 0) {
            r = 0;
        } else if (r > 255) {
            r = 255;
        }

        if (g < 0) {
            g = 0;
        } else if (g > 255) {
            g = 255;
        }

        if (b < 0) {
            b = 0;
        } else if (b > 255) {
            b = 255;
        }

        // For r 300, g 128, b -5 the clamps give 255, 128, 0 and color 0xFF8000.
        int color = ((int) r << 16) | ((int) g << 8) | ((int) b);

        // Just enable fogging when it hasn't been enabled, yet, or the
        // parameters changed...
        if (distance != currentFogDistance || color != currentFogColor) {

            if (currentFoggingState) {
                disableFogging();
            }

            // glFog takes the colour as four floats in 0..1, and the buffer is flipped so GL reads
            // it from position 0.
            FloatBuffer fb = ByteBuffer.allocateDirect(16).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            fb.put(r / 255f);
            fb.put(g / 255f);
            fb.put(b / 255f);
            fb.put(1f);
            fb.flip();

            GL11.glEnable(GL11.GL_FOG);
            // Linear fog starts at depth 1, the near plane, and is full at distance.
            GL11.glFogf(GL11.GL_FOG_START, 1);
            GL11.glFogf(GL11.GL_FOG_END, distance);
            GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
            GL11.glFog(GL11.GL_FOG_COLOR, fb);
            GL11.glFogf(GL11.GL_FOG_DENSITY, 1);

            currentFogColor = color;
            currentFogDistance = distance;
        }
    }

    /**
     * Resetting the cached colour to -1 makes the next enableFogging call reapply fog even with
     * the same parameters.
     */
    private void disableFogging() {
        GL11.glDisable(GL11.GL_FOG);
        currentFoggingState = false;
        currentFogColor = -1;
        currentFogDistance = -1;
    }

    /**
     * Applies an RGB scale through the combine texture environment. Support for
     * GL_ARB_texture_env_combine is checked once and cached in supportsRGBScaling. Without it, or
     * when GL throws, nothing changes and currentRGBScaling keeps its value.
     */
    private void setRGBScaling(int scaling) {

        try {

            if (scaling != currentRGBScaling) {
                if (supportsRGBScaling == 0) {
                    if (supportsExtension("GL_ARB_texture_env_combine")) {
                        supportsRGBScaling = 1;
                    } else {
                        supportsRGBScaling = -1;
                        Logger
                                .log(
                                        "This hardware or driver doesn't support the GL_ARB_texture_env_combine extension!",
                                        Logger.WARNING);
                    }
                }

                if (supportsRGBScaling == 1) {
                    // GL_COMBINE replaces the GL_MODULATE mode set in init; its default RGB
                    // function is again modulate, so only the scale changes the result.
                    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE,
                            GL13.GL_COMBINE);
                    GL11.glTexEnvi(GL11.GL_TEXTURE_ENV, GL13.GL_RGB_SCALE, scaling);

                    currentRGBScaling = scaling;
                }
            }
        } catch (Exception e) {
            Logger
                    .log(
                            "Couldn't initialize the GL_ARB_texture_env_combine extension!",
                            Logger.ERROR);
        }
    }

    /**
     * Allocates three native-order direct float buffers for VERTEX_ARRAY_SIZE vertices: 16000
     * bytes of colour, 12000 of position and 8000 of texture coordinates. It registers them as
     * GL's colour, vertex and texture-coordinate arrays, which stay enabled from then on.
     */
    private void initializeVertexArrays() {
        if (init) {
            colors = ByteBuffer.allocateDirect(VERTEX_ARRAY_SIZE * 4 * 4).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            vertices = ByteBuffer.allocateDirect(VERTEX_ARRAY_SIZE * 3 * 4).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            textures = ByteBuffer.allocateDirect(VERTEX_ARRAY_SIZE * 2 * 4).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();

            // The pointers are registered only once. Later batches reuse them by writing from the
            // start of the buffers, which renderVertexArray rewinds after each draw.
            GL11.glColorPointer(4, 4 * 4, colors);
            GL11.glVertexPointer(3, 3 * 4, vertices);
            GL11.glTexCoordPointer(2, 2 * 4, textures);

            GL11.glEnableClientState(GL11.GL_COLOR_ARRAY);
            GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
            GL11.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

            vertexArraysInitialized = true;
        }
    }

    /**
     * Draws the first points vertices of the arrays as separate triangles and rewinds the buffers
     * for the next batch; with zero points nothing is drawn or rewound.
     */
    private void renderVertexArray(int points) {
        if (points != 0) {
            GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, points);
            colors.rewind();
            textures.rewind();
            vertices.rewind();
        }
    }

}
