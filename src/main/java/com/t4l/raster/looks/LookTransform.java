/*
 * Holds one look's geometric warp. The warp is four optional destination corners, a horizontal and
 * a vertical perspective factor, and two switches: one for the whole warp and one for the
 * perspective part. Setters store copies and report changes to the owning Look through
 * firePropertyChangeListeners. The XML constructor and createElement read and write the same
 * "transform" element layout. createTransform turns a LookRenderingInfo's corners plus these
 * settings into a PerspectiveTransform, which applyBounds, applyInverseBounds and apply wrap in a
 * TriangleMesh to update bounds or warp a rendering's image.
 */
package com.t4l.raster.looks;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.TriangleMesh;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.media.jai.PerspectiveTransform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * hasCorners, getCornerBounds and createElement check only topLeft, so they expect the other three
 * corners to be set whenever topLeft is, as the XML constructor and setCornerBounds ensure.
 */
public class LookTransform extends LookElement
{
    /**
     * Owning Look that receives property-change events; it may be null, as for copies made by
     * cloneTransform, and then setters change state without notifying anyone.
     */
    final Look parent;
    /**
     * Horizontal perspective factor used by createTransform: negative values pull the left edge's
     * ends toward each other and positive values the right edge's, each end by that fraction of
     * the edge length. createElement writes no perspective child when both factors are zero.
     */
    private double perspectiveX = 0;
    private double perspectiveY = 0;

    // Corners of the image transformation
    Point2D topLeft, topRight, bottomLeft, bottomRight;

    /**
     * When false, isUsed returns false and apply, applyBounds and applyInverseBounds return at
     * once, whatever the corners or perspective hold.
     */
    private boolean active = true;
    /**
     * When false, createTransform skips the perspective adjustment and maps only by the corners.
     */
    private boolean perspectiveActive = true;

    @Override
    public boolean isDefault()
    {
        // Compares perspective factors exactly, with no tolerance, unlike equals.
        return topLeft == null && topRight == null && (bottomLeft == null || bottomRight == null) && active && perspectiveActive && perspectiveX == 0 && perspectiveY == 0;
    }

    public boolean hasCorners()
    {
        return topLeft != null;
    }

    public void setCornerBounds(Rectangle2D newBounds)
    {
        // Existing corners are remapped rather than replaced, so a skewed quad keeps its shape
        // relative to the new box.
        Rectangle2D oldBounds = getCornerBounds();

        if (oldBounds == null)
        {
            // With no corners yet, the rectangle's own corners become the quad: bounds (10, 20,
            // 100, 50) give topLeft (10,20), topRight (110,20), bottomLeft (10,70), bottomRight
            // (110,70). This path goes through setCorners and fires events.
            setCorners(
                new Point2D.Double(newBounds.getMinX(), newBounds.getMinY()),
                new Point2D.Double(newBounds.getMaxX(), newBounds.getMinY()),
                new Point2D.Double(newBounds.getMinX(), newBounds.getMaxY()),
                new Point2D.Double(newBounds.getMaxX(), newBounds.getMaxY()));

            return;
        }

        // Each corner is rewritten in place through t, built from the old and new bounds; this
        // path fires no property-change events, unlike setCorners.
        RectangularTransform t = new RectangularTransform(oldBounds, newBounds);
        t.transform(topLeft, topLeft);
        t.transform(topRight, topRight);
        t.transform(bottomLeft, bottomLeft);
        t.transform(bottomRight, bottomRight);
    }

    public Rectangle2D getCornerBounds()
    {
        if (!hasCorners())
            return null;

        // Starts as a zero-size rectangle at topLeft and grows with Rectangle2D.add to the
        // smallest box holding all four points, so a rotated quad yields its axis-aligned bounding
        // box.
        Rectangle2D r = new Rectangle2D.Double(topLeft.getX(), topLeft.getY(), 0, 0);
        r.add(topRight);
        r.add(bottomLeft);
        r.add(bottomRight);
        return r;
    }

    /**
     * Starts with no corners, zero perspective and both switches on.
     */
    protected LookTransform(Look parent)
    {
        this.parent = parent;
    }

    public void setActive(boolean value)
    {
        if (active == value)
            return;

        active = value;

        // The old value is the negation of the new one because the early return guarantees the
        // value really changed.
        if (parent != null)
            parent.firePropertyChangeListeners("transform-active", new Boolean(!active), new Boolean(value));
    }

    public boolean isActive()
    {
        return active;
    }

    public void setPerpsectiveActive(boolean value)
    {
        if (perspectiveActive == value)
            return;

        perspectiveActive = value;

        if (parent != null)
            parent.firePropertyChangeListeners("transform-perspective-active", new Boolean(!value), new Boolean(value));
    }

    public boolean isPerspectiveActive()
    {
        return perspectiveActive;
    }

    @Override
    public boolean isUsed(LookRenderingInfo info)
    {
        return isUsed(info, true);
    }

    /**
     * Returns false when inactive. Corners count as unused if none is set, or if all four match
     * info's corners within 0.001. In that case the element is used only when includePerspective
     * and perspectiveActive are both true and either factor is non-zero. Any corner that differs
     * makes it used.
     */
    public boolean isUsed(LookRenderingInfo info, boolean includePerspective)
    {
        if (!active)
            return false;

        // A null info skips the corner comparison, so corners that are set then always count as
        // used.
        if ((topLeft == null && topRight == null && bottomLeft == null && bottomRight == null)
            || (info != null && approximatelyEqual(info.getBottomLeft(), bottomLeft)
            && approximatelyEqual(info.getBottomRight(), bottomRight)
            && approximatelyEqual(info.getTopLeft(), topLeft) && approximatelyEqual(info.getTopRight(), topRight)))
        {
            if (!includePerspective || !perspectiveActive || (perspectiveX == 0 && perspectiveY == 0))
                return false;
        }
        return true;
    }

    protected LookTransform(Look parent, Element el)
    {
        this(parent);

        // A switch is off only when its attribute is exactly "false"; a missing attribute yields
        // an empty string, so the switch stays on.
        this.active = !"false".equals(el.getAttribute("transform-active"));
        this.perspectiveActive = !"false".equals(el.getAttribute("transform-perspective-active"));

        // Only element children named perspective or corners are read, and other nodes are
        // skipped. A later element with the same name overwrites the values of an earlier one.
        NodeList nl = el.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
        {
            Node n = nl.item(i);
            
            if (n instanceof Element)
            {
                Element te = (Element)n;

                if ("perspective".equals(te.getTagName()))
                {
                    String px = te.getAttribute("perspective-x");
                    if (px != null && px.length() > 0)
                    {
                        // A malformed perspective value is logged through ErrorManager and leaves
                        // the factor unchanged instead of aborting the load.
                        try
                        {
                            this.perspectiveX = Double.parseDouble(px);
                        }
                        catch (Exception e)
                        {
                            ErrorManager.println(e);
                        }
                    }

                    String py = te.getAttribute("perspective-y");
                    if (py != null && py.length() > 0)
                    {
                        try
                        {
                            this.perspectiveY = Double.parseDouble(py);
                        }
                        catch (Exception e)
                        {
                            ErrorManager.println(e);
                        }
                    }
                }
                else if ("corners".equals(te.getTagName()))
                {
                    // Corner values have no try block, so a missing or non-numeric attribute
                    // throws NumberFormatException out of the constructor. The fields are assigned
                    // directly, so no events fire.
                    topLeft = new Point2D.Double(
                        Double.parseDouble(te.getAttribute("top-left-x")),
                        Double.parseDouble(te.getAttribute("top-left-y")));

                    topRight = new Point2D.Double(
                        Double.parseDouble(te.getAttribute("top-right-x")),
                        Double.parseDouble(te.getAttribute("top-right-y")));

                    bottomLeft = new Point2D.Double(
                        Double.parseDouble(te.getAttribute("bottom-left-x")),
                        Double.parseDouble(te.getAttribute("bottom-left-y")));

                    bottomRight = new Point2D.Double(
                        Double.parseDouble(te.getAttribute("bottom-right-x")),
                        Double.parseDouble(te.getAttribute("bottom-right-y")));
                }
            }
        }
    }

    /**
     * Copies every setting of t through the public setters, so this object's parent hears each
     * change. The corner points are cloned, and setCorners copies them again.
     */
    public void assign(LookTransform t)
    {
        // Active
        setActive(t.isActive());
        setPerpsectiveActive(t.isPerspectiveActive());

        // Perspectives
        setPerspectiveX(t.getPerspectiveX());
        setPerspectiveY(t.getPerspectiveY());

        // Corners
        Point2D tl = t.topLeft, tr = t.topRight, bl = t.bottomLeft, br = t.bottomRight;

        if (tl != null)
            tl = (Point2D)tl.clone();
        if (tr != null)
            tr = (Point2D)tr.clone();
        if (bl != null)
            bl = (Point2D)bl.clone();
        if (br != null)
            br = (Point2D)br.clone();

        setCorners(tl, tr, bl, br);
    }

    /**
     * Captures the old coordinates as boxed Doubles, null for an absent corner, before replacing
     * them. It stores fresh Point2D.Double copies so later changes to the caller's points have no
     * effect. Each of the eight coordinates fires its own event, whether or not it changed.
     */
    public void setCorners(Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight)
    {
        Double
            oldTLX = this.topLeft == null ? null : new Double(this.topLeft.getX()),
            oldTLY = this.topLeft == null ? null : new Double(this.topLeft.getY()),
            oldTRX = this.topRight == null ? null : new Double(this.topRight.getX()),
            oldTRY = this.topRight == null ? null : new Double(this.topRight.getY()),
            oldBLX = this.bottomLeft == null ? null : new Double(this.bottomLeft.getX()),
            oldBLY = this.bottomLeft == null ? null : new Double(this.bottomLeft.getY()),
            oldBRX = this.bottomRight == null ? null : new Double(this.bottomRight.getX()),
            oldBRY = this.bottomRight == null ? null : new Double(this.bottomRight.getY());

        this.topLeft = topLeft != null ? new Point2D.Double(topLeft.getX(), topLeft.getY()) : null;
        this.topRight = topRight != null ? new Point2D.Double(topRight.getX(), topRight.getY()) : null;
        this.bottomLeft = bottomLeft != null ? new Point2D.Double(bottomLeft.getX(), bottomLeft.getY()) : null;
        this.bottomRight = bottomRight != null ? new Point2D.Double(bottomRight.getX(), bottomRight.getY()) : null;

        if (parent != null)
        {
            parent.firePropertyChangeListeners("top-left-x", oldTLX, this.topLeft == null ? null : new Double(this.topLeft.getX()));
            parent.firePropertyChangeListeners("top-left-y", oldTLY, this.topLeft == null ? null : new Double(this.topLeft.getY()));

            parent.firePropertyChangeListeners("top-right-x", oldTRX, this.topRight == null ? null : new Double(this.topRight.getX()));
            parent.firePropertyChangeListeners("top-right-y", oldTRY, this.topRight == null ? null : new Double(this.topRight.getY()));

            parent.firePropertyChangeListeners("bottom-left-x", oldBLX, this.bottomLeft == null ? null : new Double(this.bottomLeft.getX()));
            parent.firePropertyChangeListeners("bottom-left-y", oldBLY, this.bottomLeft == null ? null : new Double(this.bottomLeft.getY()));

            parent.firePropertyChangeListeners("bottom-right-x", oldBRX, this.bottomRight == null ? null : new Double(this.bottomRight.getX()));
            parent.firePropertyChangeListeners("bottom-right-y", oldBRY, this.bottomRight == null ? null : new Double(this.bottomRight.getY()));
        }
    }

    /**
     * Returns a clone so callers cannot move the stored corner without going through setCorners
     * and its events.
     */
    public Point2D getTopLeft()
    {
        if (topLeft == null)
            return null;
        return (Point2D)topLeft.clone();
    }

    public Point2D getTopRight()
    {
        if (topRight == null)
            return null;
        return (Point2D)topRight.clone();
    }

    public Point2D getBottomLeft()
    {
        if (bottomLeft == null)
            return null;
        return (Point2D)bottomLeft.clone();
    }

    public Point2D getBottomRight()
    {
        if (bottomRight == null)
            return null;
        return (Point2D)bottomRight.clone();
    }

    @Override
    public Element createElement(Document dom)
    {
        // Mirrors the XML constructor. The switches are always written as "true" or "false", the
        // perspective child only when a factor is non-zero, and the corners child only when
        // corners exist. Values use Java's default double-to-string form, which Double.parseDouble
        // reads back.
        Element transform = dom.createElement("transform");

        transform.setAttribute("transform-active", new Boolean(active).toString());
        transform.setAttribute("transform-perspective-active", new Boolean(perspectiveActive).toString());

        if (perspectiveX != 0 || perspectiveY != 0)
        {
            Element per = dom.createElement("perspective");
            per.setAttribute("perspective-x", perspectiveX + "");
            per.setAttribute("perspective-y", perspectiveY + "");

            transform.appendChild(per);
        }

        if (this.topLeft != null)
        {
            Element corners = dom.createElement("corners");

            corners.setAttribute("top-left-x", this.topLeft.getX() + "");
            corners.setAttribute("top-left-y", this.topLeft.getY() + "");

            corners.setAttribute("top-right-x", this.topRight.getX() + "");
            corners.setAttribute("top-right-y", this.topRight.getY() + "");

            corners.setAttribute("bottom-left-x", this.bottomLeft.getX() + "");
            corners.setAttribute("bottom-left-y", this.bottomLeft.getY() + "");

            corners.setAttribute("bottom-right-x", this.bottomRight.getX() + "");
            corners.setAttribute("bottom-right-y", this.bottomRight.getY() + "");

            transform.appendChild(corners);
        }

        return transform;
    }

    public double getPerspectiveX()
    {
        return perspectiveX;
    }

    public double getPerspectiveY()
    {
        return perspectiveY;
    }

    @Override
    public void applyBounds(LookRenderingInfo info)
    {
        applyBounds(info, true);
    }

    /**
     * Moves info's corners to where this transform sends them, with the transform computed from
     * info's current corners. The mesh size is the ceiling of the corner bounding box: a 99.2 by
     * 50.0 box gives a 100 by 50 mesh.
     */
    public void applyBounds(LookRenderingInfo info, boolean includePerspective)
    {
        if (!active || !isUsed(info, includePerspective))
            return;

        Rectangle2D b = info.getCornerBounds();
        int w = (int)Math.ceil(b.getWidth());
        int h = (int)Math.ceil(b.getHeight());

        PerspectiveTransform transform = createTransform(info, true);

        // We can't do anything here.
        if (transform.getDeterminant() == 0)
        {
            info.setCorners(new Rectangle(0, 0, 0, 0));
            return;
        }

        TriangleMesh mesh = createMesh(info, true, w, h, includePerspective);

        // A failure is printed along with info and this transform, then rethrown unchanged.
        try
        {
            mesh.applyMeshBounds(info);
        }
        catch (RuntimeException e)
        {
            System.err.println(info);
            System.err.println(this);
            throw e;
        }
    }

    @Override
    public void applyInverseBounds(LookRenderingInfo info)
    {
        applyInverseBounds(info, true);
    }


    /**
     * Sizes the mesh by info's width and height instead of the corner bounding box, and has no
     * determinant check.
     */
    public void applyInverseBounds(LookRenderingInfo info, boolean includePerspective)
    {
        if (!active || !isUsed(info, includePerspective))
            return;

        TriangleMesh mesh = createMesh(info, false, info.getWidth(), info.getHeight(), includePerspective);
        mesh.applyMeshBounds(info);
    }

    /**
     * Returns the AffineTransform corresponding to 't', if the
     * PerspectiveTransform doesn't have any perspective factors. Else
     * it returns null.
     *
     */
    public static AffineTransform getAffineTransform(PerspectiveTransform t)
    {
        double[][] pMatrix = new double[3][3];
        t.getMatrix(pMatrix);

        // A projective matrix is affine when the first two entries of its bottom row are zero,
        // tested here within 1e-8.
        if (Math.abs(pMatrix[2][0]) < 0.00000001 && Math.abs(pMatrix[2][1]) < 0.00000001)
        {

            // Dividing the top two rows by the bottom-right entry turns homogeneous coordinates
            // into plain ones: with z = 2 and an entry [0][0] of 4, the x scale becomes 2.
            double z = pMatrix[2][2];

            // Normalize the first two rows by z
            pMatrix[0][0] /= z;
            pMatrix[0][1] /= z;
            pMatrix[0][2] /= z;
            pMatrix[1][0] /= z;
            pMatrix[1][1] /= z;
            pMatrix[1][2] /= z;
            // AffineTransform takes its arguments column by column (m00, m10, m01, m11, m02, m12),
            // which is why the row and column indices look swapped.
            AffineTransform at =
                new AffineTransform(
                    pMatrix[0][0],
                    pMatrix[1][0],
                    pMatrix[0][1],
                    pMatrix[1][1],
                    pMatrix[0][2],
                    pMatrix[1][2]);

            return at;
        }

        return null;
    }

    @Override
    public void apply(LookRendering rendering)
    {
        apply(rendering, true);
    }

    /**
     * Warps the rendering's image. An affine transform is drawn with Graphics2D onto a fresh image
     * sized to the mesh bounds; any other transform lets the mesh resample the image. Either way,
     * the mesh then updates the rendering's bounds.
     */
    public void apply(LookRendering rendering, boolean includePerpsective)
    {
        if (!active || !isUsed(rendering))
            return;

        BufferedImage src = rendering.getImage(true);

        PerspectiveTransform transform = createTransform(rendering, includePerpsective);
        AffineTransform affine = getAffineTransform(transform);
        TriangleMesh mesh = createMesh(rendering, true, src.getWidth(), src.getHeight(), includePerpsective);

        if (affine != null)
        {
            Rectangle2D meshBounds = mesh.getMeshBounds();

            // Size is rounded to the nearest pixel with a floor of 1, so a tiny or NaN bound still
            // yields an image: 120.4 gives 120 pixels and 0.3 gives 1.
            BufferedImage dst =
                ImageUtilities.checkoutImage(
                    (int)(max(1, meshBounds.getWidth()) + .5), (int)(max(1, meshBounds.getHeight()) + .5),
                    BufferedImage.TYPE_INT_ARGB, true);

            Graphics2D g = dst.createGraphics();

            // The translation is set before the affine transform, so it applies after the affine
            // mapping. It moves the warped image's top-left to pixel (0,0): bounds starting at
            // (-15, 8) shift drawing by (15, -8).
            g.translate(-meshBounds.getX(), -meshBounds.getY());

            g.transform(affine);
            g.setRenderingHints(ImageUtilities.qualityHints);
            g.drawImage(src, 0, 0, null);

            g.dispose();
            rendering.setImage(dst, true);
        }
        else
        {
            rendering.setImage(mesh.meshedImage(src, null), true);
        }

        mesh.applyMeshBounds(rendering);
    }

    /**
     * Treats NaN as 0 so the comparison is defined; with the 1 passed by apply, a NaN size becomes
     * 1.
     */
    private static double max(double v1, double v2)
    {
        if (Double.isNaN(v1))
            v1 = 0;
        if (Double.isNaN(v2))
            v2 = 0;
        return v1 > v2 ? v1 : v2;
    }

    /**
     * With no corners of its own and no effective perspective, the result is the identity.
     * Otherwise the destination starts at this object's corners, or, without corners, at info's
     * corners shifted by the image bounds' origin, and perspective then moves two of them. An
     * affine transform is used if it also sends the fourth corner to its destination within
     * 0.0001, otherwise a quad-to-quad projective transform.
     */
    public PerspectiveTransform createTransform(LookRenderingInfo info, boolean includePerspective)
    {
        // These correspond to the corners of the source image
        Point2D 
            srcTL = info.getTopLeft(),
            srcTR = info.getTopRight(),
            srcBL = info.getBottomLeft(),
            srcBR = info.getBottomRight();

        // These correspond to the corners of the destination image
        Point2D
            // Note. Ignore the transforms, except the perspective, if topleft == null
            dstTL = new Point2D.Double(srcTL.getX(), srcTL.getY()),
            dstTR = new Point2D.Double(srcTR.getX(), srcTR.getY()),
            dstBL = new Point2D.Double(srcBL.getX(), srcBL.getY()),
            dstBR = new Point2D.Double(srcBR.getX(), srcBR.getY());

        PerspectiveTransform transform;

        if (topLeft == null && (!perspectiveActive || !includePerspective || (perspectiveX == 0 && perspectiveY == 0)))
        {
            transform = new PerspectiveTransform();
        }
        else
        {
            if (topLeft == null)
            {
                Rectangle2D r = info.getImageBounds();

                dstTL = new Point2D.Double(srcTL.getX() + r.getX(), srcTL.getY() + r.getY());
                dstTR = new Point2D.Double(srcTR.getX() + r.getX(), srcTR.getY() + r.getY());
                dstBL = new Point2D.Double(srcBL.getX() + r.getX(), srcBL.getY() + r.getY());
                dstBR = new Point2D.Double(srcBR.getX() + r.getX(), srcBR.getY() + r.getY());
            }
            else
            {
                dstTL = new Point2D.Double(topLeft.getX(), topLeft.getY());
                dstTR = new Point2D.Double(topRight.getX(), topRight.getY());
                dstBL = new Point2D.Double(bottomLeft.getX(), bottomLeft.getY());
                dstBR = new Point2D.Double(bottomRight.getX(), bottomRight.getY());
            }

            if (perspectiveActive && includePerspective)
            {
                // First adjust for horizontal perspective
                if (perspectiveX < 0)
                {
                    // A negative factor pulls the left edge in from both ends by f of its length:
                    // topLeft (0,0) and bottomLeft (0,100) with perspectiveX -0.2 become (0,20)
                    // and (0,80).
                    double f = -perspectiveX;

                    double ky = dstBL.getY() - dstTL.getY();
                    double kx = dstBL.getX() - dstTL.getX();

                    double newTLY = dstTL.getY() + f * ky;
                    double newBLY = dstBL.getY() - f * ky;
                    double newTLX = dstTL.getX() + f * kx;
                    double newBLX = dstBL.getX() - f * kx;

                    dstTL.setLocation(newTLX, newTLY);
                    dstBL.setLocation(newBLX, newBLY);
                }
                else
                {
                    // A zero or positive factor does the same to the right edge; at zero the
                    // corners stay put.
                    double f = perspectiveX;

                    double ky = dstBR.getY() - dstTR.getY();
                    double kx = dstBR.getX() - dstTR.getX();

                    double newTRY = dstTR.getY() + f * ky;
                    double newBRY = dstBR.getY() - f * ky;
                    double newTRX = dstTR.getX() + f * kx;
                    double newBRX = dstBR.getX() - f * kx;

                    dstTR.setLocation(newTRX, newTRY);
                    dstBR.setLocation(newBRX, newBRY);
                }

                // Then adjust for vertical perspective
                if (perspectiveY < 0)
                {
                    // The vertical step acts on the top edge for negative values and the bottom
                    // edge otherwise. It starts from corners the horizontal step may already have
                    // moved, so the two effects combine.
                    double f = -perspectiveY;

                    double ky = dstTR.getY() - dstTL.getY();
                    double kx = dstTR.getX() - dstTL.getX();

                    double newTLY = dstTL.getY() + f * ky;
                    double newTRY = dstTR.getY() - f * ky;
                    double newTLX = dstTL.getX() + f * kx;
                    double newTRX = dstTR.getX() - f * kx;

                    dstTL.setLocation(newTLX, newTLY);
                    dstTR.setLocation(newTRX, newTRY);
                }
                else
                {
                    double f = perspectiveY;

                    double ky = dstBR.getY() - dstBL.getY();
                    double kx = dstBR.getX() - dstBL.getX();

                    double newBLY = dstBL.getY() + f * ky;
                    double newBRY = dstBR.getY() - f * ky;
                    double newBLX = dstBL.getX() + f * kx;
                    double newBRX = dstBR.getX() - f * kx;

                    dstBL.setLocation(newBLX, newBLY);
                    dstBR.setLocation(newBRX, newBRY);
                }
            }

            // Three corner pairs fix an affine map; checking where it sends srcBR shows whether
            // the fourth pair fits too. A rotation or shear passes, and a trapezoid from
            // perspective fails.
            AffineTransform affineTransform = AffineTransformUtils.createTransform(srcTL, srcTR, srcBL, dstTL, dstTR, dstBL);
            Point2D testBR = new Point2D.Double();
            affineTransform.transform(srcBR, testBR);

            if (Math.abs(testBR.getX() - dstBR.getX()) < 0.0001 && Math.abs(testBR.getY() - dstBR.getY()) < 0.0001)
            {
                transform = new PerspectiveTransform(affineTransform);
            }
            else
            {
                transform = new PerspectiveTransform();
                // getQuadToQuad solves the full projective map that sends each source corner to
                // its matching destination corner.
                transform =
                    PerspectiveTransform.getQuadToQuad(
                        srcTL.getX(), srcTL.getY(), srcTR.getX(), srcTR.getY(), srcBL.getX(), srcBL.getY(),
                        srcBR.getX(), srcBR.getY(), dstTL.getX(), dstTL.getY(), dstTR.getX(), dstTR.getY(),
                        dstBL.getX(), dstBL.getY(), dstBR.getX(), dstBR.getY());
            }
        }
        return transform;
    }

    /**
     * Wraps createTransform's result in a TriangleMesh built with the fixed arguments 10 and 10
     * and the given width and height.
     */
    private TriangleMesh createMesh(LookRenderingInfo info, boolean forward, int width, int height, boolean includePerspective)
    {
        PerspectiveTransform transform = createTransform(info, includePerspective);

        return new TriangleMesh(10, 10, width, height, transform);
    }

    /**
     * Formats a matrix as bracketed rows separated by newlines, with one outer bracket around them
     * all.
     */
    protected static String toString(double[][] matrix)
    {
        String returnValue = "[ ";

        for (int row = 0; row < matrix.length; row++)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("[ ");

            for (int col = 0; col < matrix[row].length; col++)
            {
                sb.append(matrix[row][col]);
                sb.append(" ");
            }

            sb.append(" ] ");
            returnValue += (sb + "\n");
        }

        return returnValue.trim() + " ]";
    }

    /**
     * Stores the value and fires an event on every call, even when the value is unchanged, unlike
     * setActive.
     */
    public void setPerspectiveX(double perspectiveX)
    {
        double oldValue = this.perspectiveX;
        this.perspectiveX = perspectiveX;
        
        if (parent != null)
            parent.firePropertyChangeListeners("perspective-x", oldValue, perspectiveX);
    }

    public void setPerspectiveY(double perspectiveY)
    {
        double oldValue = this.perspectiveY;
        this.perspectiveY = perspectiveY;
        
        if (parent != null)
            parent.firePropertyChangeListeners("perspective-y", oldValue, perspectiveY);
    }

    /**
     * The copy has no parent, so the setters called by assign fire nothing and later edits to the
     * copy go unobserved.
     */
    public LookTransform cloneTransform()
    {
        LookTransform t = new LookTransform(null);
        t.assign(this);
        return t;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof LookTransform))
            return false;

        LookTransform other = (LookTransform)object;

        // Compares the switches exactly and the numbers within 0.001; an absent corner matches
        // only another absent corner.
        return 
            active == other.active && 
            perspectiveActive == other.perspectiveActive &&
            approximatelyEqual(perspectiveX, other.perspectiveX) &&
            approximatelyEqual(perspectiveY, other.perspectiveY) &&
            approximatelyEqual(topLeft, other.topLeft) &&
            approximatelyEqual(topRight, other.topRight) &&
            approximatelyEqual(bottomLeft, other.bottomLeft) &&
            approximatelyEqual(bottomRight, other.bottomRight);
    }

    @Override
    public int hashCode()
    {
        // Mixes the active flag with corner sums scaled by 100 and 1000, and the perspective
        // factors are not included. For an active transform with every x at 1 and every y at 2:
        // 10000 + 100*6 + 1000*6 = 16600.
        int code  = active ? 10000 : 0;
        
        if (topLeft != null && topRight != null && bottomLeft != null && bottomRight != null)
        {
            code += (int)(100.0 * (topLeft.getX() + topRight.getX() + bottomLeft.getY() + bottomRight.getY()));
            code += (int)(1000.0 * (topLeft.getY() + topRight.getY() + bottomLeft.getX() + bottomRight.getX()));
        }
            
        return code;
    }
    
    /**
     * Any two inactive transforms count as equivalent, since an inactive one changes nothing;
     * otherwise this falls back to equals.
     */
    public boolean isEquivalentTo(LookTransform rhs)
    {
        if (!active)
            return !rhs.active;
        
        return equals(rhs);
    }

    /**
     * With a tolerance of 0.001, 1.0004 matches 1.0 and 1.002 does not.
     */
    private static boolean approximatelyEqual(double lhs, double rhs)
    {
        return Math.abs(lhs - rhs) < 0.001;
    }

    private static boolean approximatelyEqual(Point2D lhs, Point2D rhs)
    {
        if (lhs == null)
            return rhs == null;
        
        if (rhs == null)
            return false;
        
        return approximatelyEqual(lhs.getX(), rhs.getX()) && approximatelyEqual(lhs.getY(), rhs.getY());
    }

    /**
     * Returns a copy with no parent, made by cloneTransform.
     */
    @Override
    public LookElement clone()
    {
        return cloneTransform();
    }
}
