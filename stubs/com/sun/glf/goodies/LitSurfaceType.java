/*
 * Stand-in for com.sun.glf.goodies.LitSurfaceType of the GLF "goodies" library (not served by any
 * registry): how a LitSurface reflects light. NORMAL reflects it diffusely.
 */
package com.sun.glf.goodies;

public enum LitSurfaceType {
    NORMAL
}
