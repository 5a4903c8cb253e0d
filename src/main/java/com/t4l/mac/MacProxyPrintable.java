/*
 * Wraps a Printable and, when the page graphics looks like Mac print graphics, sends each page
 * through helper graphics before the wrapped Printable draws it. With rasterize set, a page is
 * first printed into a MacPeekGraphics2D, which is kept per page and format when the page exists,
 * then printed again into a MacRasterizeGraphics2D built from that peek. Otherwise the page goes
 * through a MacPrintGraphics2D that fills from this object's resources table. Any other graphics
 * is passed straight through.
 */
package com.t4l.mac;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.graphics.OptimizedGraphics2D;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.Enumeration;
import java.util.Hashtable;

public class MacProxyPrintable
    implements Printable
{
    Printable proxy;
    Hashtable resources = new Hashtable();

    public static final float javaVersion = SystemConfiguration.getJavaVersion();

    /**
     * Unlike isMac14Printing, this also needs usingOSX103 to be clear and skips the Java version
     * check; the class-name test is the same.
     */
    private static boolean isMacPrinting(Graphics g)
    {
        if (OSTricks.usingMac && !OSTricks.usingOSX103 && OSTricks.usingQuartzRenderer)
        {
            while (g instanceof OptimizedGraphics2D)
                g = ((OptimizedGraphics2D)g).g;

            String s = g.getClass().getName();

            return s.toLowerCase().indexOf("apple")!=-1 ||
                   s.toLowerCase().indexOf("print")!=-1;
        }
        else
            return false;
    }

    /**
     * Wrapping a proxy reuses its inner Printable and its resources table, so wrappers never stack
     * and both objects share cached images.
     */
    public MacProxyPrintable(Printable p)
    {
        if (p instanceof MacProxyPrintable)
        {
            MacProxyPrintable mpp = (MacProxyPrintable)p;

            this.resources = mpp.resources;
            proxy = mpp.proxy;
        }
        else
            proxy = p;
    }

    /**
     * Caches the MacPeekGraphics2D of each (PageFormat, pageIndex) pair
     * so a page is only peeked once.
     */
    Hashtable peekTable = new Hashtable();

    class PeekKey {
        PageFormat pageFormat;
        int pageNumber;

        public PeekKey(PageFormat pageFormat, int pageNumber) {
            this.pageFormat = pageFormat;
            this.pageNumber = pageNumber;
        }

        public boolean equals(Object obj) {
            if (!(obj instanceof PeekKey))
                return false;

            PeekKey other = (PeekKey)obj;

            if (other.pageNumber != pageNumber)
                return false;
            if (!other.pageFormat.equals(pageFormat))
                return false;

            return true;
        }

        /**
         * Hashing by page number alone keeps equal keys in the same bucket, since equals also
         * requires the same page.
         */
        public int hashCode() {
            return pageNumber;
        }
    }

    protected void finalize() {
        for (Enumeration e = peekTable.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            MacPeekGraphics2D p = (MacPeekGraphics2D)peekTable.get(key);

            p.releaseImages();
        }
    }

    /**
     * Shared by all instances; chooses the peek-and-rasterize path over MacPrintGraphics2D.
     */
    public static boolean rasterize = true;

    int lastPagePrinted = -1;

    public int print(Graphics g, PageFormat f, int page)
        throws PrinterException
    {
        int result;

        if (isMacPrinting(g))
        {
            if (lastPagePrinted != page)
            {

            }

            if (rasterize)
            {
                Object key = new PeekKey(f, page);
                MacPeekGraphics2D peek =
                    (MacPeekGraphics2D)peekTable.get(key);

                if (peek == null)
                {
                    peek = new MacPeekGraphics2D();

                    // This result only decides caching; a page reported missing still gets the
                    // second pass, using this uncached peek.
                    int peekResult = proxy.print(peek, f, page);

                    peek.dispose();

                    if (peekResult == Printable.PAGE_EXISTS)
                        peekTable.put(key, peek);
                }

                MacRasterizeGraphics2D rasterizeG =
                    new MacRasterizeGraphics2D((Graphics2D)g, peek);

                result = this.proxy.print(rasterizeG, f, page);

                // finish is called before dispose, and the value returned is the result of this
                // second pass.
                rasterizeG.finish();

                rasterizeG.dispose();
            }
            else
            {
                MacPrintGraphics2D g2 =
                    new MacPrintGraphics2D((Graphics2D)g, this);

                result = this.proxy.print(g2, f, page);

                // Example: calls for pages 0, 0, 1 flush and remove the cached images after the
                // second call for page 0, and keep them after the call for page 1.
                if (lastPagePrinted==page)
                    for (Enumeration e = resources.keys(); e.hasMoreElements();)
                    {
                        Object key = e.nextElement();
                        BufferedImage bi = (BufferedImage)resources.get(key);

                        bi.flush();
                        resources.remove(key);
                    }
            }
        }
        else
            result = this.proxy.print(g, f, page);

        // Updated after every call, including ones that skip the Mac path, so the next call
        // compares against this page.
        lastPagePrinted=page;

        return result;
    }
}
