/*
 * FSPlaceObject2: places a defined object on a layer of the display list, or changes the one there (identifier 0).
 * Stand-in for the Flagstone Transform SWF 2.x class of the same name (the FS classes, not
 * served by any registry); the SWF encoding and decoding are handed on to Maven Central's
 * com.flagstone:transform:3.0.2 (the same library rewritten without the FS prefix).
 */
package com.flagstone.transform;

public class FSPlaceObject2 extends FSMovieObject {
    private final int identifier, layer;
    private FSCoordTransform transform;
    private FSColorTransform colorTransform;
    private int ratio, clippingDepth;

    public FSPlaceObject2(int identifier, int layer, FSCoordTransform transform) {
        super(26);
        this.identifier = identifier;
        this.layer = layer;
        this.transform = transform;
    }

    /** Places the object at (x, y) twips. */
    public FSPlaceObject2(int identifier, int layer, int x, int y) {
        this(identifier, layer, new FSCoordTransform(new float[][] { { 1, 0, x }, { 0, 1, y }, { 0, 0, 1 } }));
    }

    FSPlaceObject2(Place2 t) {
        this(t.getIdentifier(), t.getLayer(), FSCoordTransform.from(t.getTransform()));
        colorTransform = FSColorTransform.from(t.getColorTransform());
        ratio = t.getRatio() == null ? 0 : t.getRatio().intValue();
        clippingDepth = t.getDepth() == null ? 0 : t.getDepth().intValue();
        origin = t;
    }

    public int getIdentifier() {
        return identifier;
    }

    public int getLayer() {
        return layer;
    }

    public FSCoordTransform getTransform() {
        return transform;
    }

    public void setTransform(FSCoordTransform transform) {
        this.transform = transform;
        origin = null;
    }

    /** The color transform, or null for none. */
    public FSColorTransform getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(FSColorTransform colorTransform) {
        this.colorTransform = colorTransform;
        origin = null;
    }

    /** How far a morphing shape has morphed, from 0 to 65535. */
    public int getRatio() {
        return ratio;
    }

    /** The last layer this object clips, or 0 when it clips none. */
    public int getClippingDepth() {
        return clippingDepth;
    }

    MovieTag toTag() {
        if (origin != null)
            return origin;
        // Built from these fields only, so a decoded replace becomes a new placing and the tag's
        // name is not written; Transform 2 keeps both.
        Place2 p = new Place2().setType(identifier == 0 ? PlaceType.MODIFY : PlaceType.NEW).setLayer(layer);
        if (identifier != 0)
            p.setIdentifier(identifier);
        if (transform != null)
            p.setTransform(transform.toCoordTransform());
        if (colorTransform != null)
            p.setColorTransform(colorTransform.toColorTransform());
        if (ratio != 0)
            p.setRatio(Integer.valueOf(ratio));
        if (clippingDepth != 0)
            p.setDepth(Integer.valueOf(clippingDepth));
        return p;
    }
}
