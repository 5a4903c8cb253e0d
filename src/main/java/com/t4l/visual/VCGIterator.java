/*
 * Iterates the canvases of a VisualCanvasGroup by index, asking getCanvas for index 0, 1, 2 and so
 * on. Iteration stops at the first index for which getCanvas returns null. One canvas is fetched
 * ahead and held, so hasNext can be called repeatedly without advancing.
 */
package com.t4l.visual;

import java.util.Iterator;

class VCGIterator implements Iterator<VisualCanvas>
{
	VisualCanvasGroup root;
    int i = 0;
    VisualCanvas cachedNextObject;

    public VCGIterator(VisualCanvasGroup root)
    {
    	this.root = root;
    }

    public boolean hasNext()
    {
        checkNextObject();

        if (cachedNextObject != null)
            return true;
        else
            return false;
    }

    /**
     * Returns null rather than throwing when no canvas remains.
     */
    public VisualCanvas next()
    {
        checkNextObject();

        if (cachedNextObject != null)
        {
            VisualCanvas t = cachedNextObject;

            cachedNextObject = null;
            return t;
        }
        else
            return null;
    }

    private void checkNextObject()
    {
        // The fetch happens only when nothing is held, which is what keeps hasNext idempotent.
        if (cachedNextObject == null)
            cachedNextObject = getNextObject();
    }

    private VisualCanvas getNextObject()
    {
        VisualCanvas vc = root.getCanvas(i);
        i++;
        return vc;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("This iterator doesn't remove objects.");
    }
}
