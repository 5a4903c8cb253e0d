/*
 * Collects the element names, attribute keys and allowed attribute values of the look document
 * format in one interface, so reading and writing code share identical strings. In LookBorder,
 * NAME_ values serve as element tags, KEY_ values as attribute names and VALUE_ values as fill
 * types. A few of these also double as property-change names.
 */
package com.t4l.raster.looks;

/**
 * Contains the string constants for Look Tag/attribute names
 */
public interface LookConstants {
    
    String NAME_IMAGE_FILTER = "image-filter";

    String KEY_BRIGHTNESS = "brightness";
    String KEY_CHROMA_KEY_COLOR = "chroma-color";
    String KEY_CHROMA_KEY_ACTIVE = "chroma-active";
    String KEY_CHROMA_KEY_RANGE = "chroma-range";
    String KEY_CONTRAST = "contrast";
    String KEY_HUE = "hue";
    String KEY_IMAGE_FILE = "image-file";
    String KEY_OPACITY = "opacity";
    String KEY_REPLACEMENT_IMAGE = "replacement-image";
    String KEY_LIGHTNESS = "lightness";
    String KEY_SATURATE = "saturate";
    String KEY_SHARPEN = "sharpen";
    String KEY_SEPIA = "sepia";
    
    /*************************************************************************
    * Border
    ***********************************************************************/
    String NAME_BORDER = "border";
    String NAME_EDGE = "edge";
    String NAME_TRANSFORM = "transform";
    String NAME_EFFECT = "effect";
    
    /**
     * LookBorder also uses both as property names when it fires changes for its fills and its
     * path.
     */
    String NAME_BORDER_FILL = "border-fill";
    String NAME_BORDER_PATH = "border-path";
    /**
     * Every fill element carries these two attributes. A width that does not parse reads as 0, and
     * the fill is then dropped.
     */
    String KEY_FILL_TYPE = "fill-type";
    String KEY_FILL_WIDTH = "fill-width";
  
    /**
     * Allowed fill-type values; LookBorder treats any other value as a fill with black paint.
     */
    String VALUE_FILL_TYPE_SOLID = "solid";
    String VALUE_FILL_TYPE_LINEAR_GRADIENT = "linear-gradient";
    String VALUE_FILL_TYPE_CIRCULAR_GRADIENT = "circular-gradient";
    String VALUE_FILL_TYPE_TEXTURE = "texture";

    /**
     * Holds the texture image encoded inline; LookBorder writes it only when a texture fill has no
     * link.
     */
    String KEY_TEXTURE_IMAGE = "texture-image";
    
    /**
     * Tag shared by each fill element and by each gradient stop nested inside one.
     */
    String NAME_ATTRIBUTE = "attribute";
    String KEY_BORDER_COLOR = "color";
    String KEY_GRADIENT_COLOR = "gradient-color";
    String KEY_GRADIENT_POSITION = "gradient-position";
    /**
     * Start and end points of linear and circular gradients; LookBorder falls back to (0, 0) and
     * (10, 10) when they are missing.
     */
    String KEY_GRADIENT_POINT1 = "point1";
    String KEY_GRADIENT_POINT2 = "point2";
    /**
     * LookBorder looks this up by the literal qualified name, without namespace handling.
     */
    String KEY_XLINK = "xlink:href";
    
    /*************************************************************************
     * Edge
     ***********************************************************************/
    String NAME_BEVEL = "bevel";
    String KEY_BEVEL_ANGLE = "bevel-angle";
    String KEY_BEVEL_AMOUNT = "bevel-amount";
    
    /*************************************************************************
     * Transform
     ***********************************************************************/
    String NAME_SOFTEDGE = "softedge";
    String KEY_SOFTEDGE_AMOUNT = "softedge-amount";
    
    String NAME_ROTATION = "rotation";
    
    /*************************************************************************
     * Effect
     ***********************************************************************/
    String NAME_PERSPECTIVE = "perspective";
    String KEY_PERSPECTIVE_X = "perspective-x";
    String KEY_PERSPECTIVE_Y = "perspective-y";
    
    String NAME_REFLECTION = "reflection";
    String NAME_SHADOW = "shadow";
    String NAME_GLOW = "glow";
    
    String KEY_REFLECTION_AMOUNT = "reflection-amount";
    String KEY_REFLECTION_OPACITY = "reflection-opacity";
    
    String KEY_SHADOW_TYPE = "shadow-type";
    String KEY_SHADOW_ANGLE = "shadow-angle";
    String KEY_SHADOW_OFFSET = "shadow-offset";
    String KEY_SHADOW_AMOUNT = "shadow-amount";
    String KEY_SHADOW_OPACITY = "shadow-opacity";
    String KEY_GLOW_AMOUNT = "glow-amount";
    String KEY_GLOW_COLOR = "glow-color";
    
    String VALUE_SHADOW_TYPE_DROP = "drop";
    String VALUE_SHADOW_TYPE_PERSPECTIVE = "perspective";
    
    /**
     * Flags for switching each look part on or off. LookBorder also uses its flag as the
     * property-change name in setActive and reads anything but "false" as active.
     */
    String KEY_BORDER_ACTIVE = "border-active";
    String KEY_MASK_ACTIVE = "mask-active";
    String KEY_EDGE_ACTIVE = "edge-active";
    String KEY_EFFECT_ACTIVE = "effect-active";
    String KEY_TRANSFORM_PERPSECTIVE_ACTIVE = "transform-perspective-active";
    String KEY_TRANSFORM_ACTIVE = "transform-active";
    String KEY_IMAGE_FILTER_ACTIVE = "image-filter-active";
    
    /*************************************************************************
     * Mask
     ***********************************************************************/
    String NAME_MASK_ROUNDED_CORNERS = "mask-rounded-corners";
    String NAME_MASK = "mask";
    String KEY_CORNER_RADIUS = "mask-corner-radius";
    
    String KEY_TOPLEFT_X = "top-left-x";
    String KEY_TOPLEFT_Y = "top-left-y";
    String KEY_TOPRIGHT_X = "top-right-x";
    String KEY_TOPRIGHT_Y = "top-right-y";
    String KEY_BOTTOMLEFT_X = "bottom-left-x";
    String KEY_BOTTOMLEFT_Y = "bottom-left-y";
    String KEY_BOTTOMRIGHT_X = "bottom-right-x";
    String KEY_BOTTOMRIGHT_Y = "bottom-right-y";
    String NAME_CORNERS = "corners";
}
