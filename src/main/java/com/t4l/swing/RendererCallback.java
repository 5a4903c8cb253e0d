/*
 * Declares two hooks on any object: update with it, and test whether it is renderable.
 */
package com.t4l.swing;

public interface RendererCallback {
    
    
    void update (Object ob);
    boolean isRenderable(Object ob);
    
}
