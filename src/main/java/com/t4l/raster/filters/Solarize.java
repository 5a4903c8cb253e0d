/*
 * Solarizes an image in place by building a per-band lookup table that inverts every level at or
 * above a threshold set by amount. It applies that table with LookupOp into a pooled ARGB buffer,
 * then draws the buffer back over the source. Alpha, when present, passes through unchanged.
 * toString writes the amount and fromString reads it back. The editor is created lazily; its field
 * is transient, so it is rebuilt after cloning or deserialization.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.SolarizeEditor;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.ShortLookupTable;
import java.util.Hashtable;

public class Solarize extends SourceFilter {
    public static float DEFAULT_AMOUNT = 0.5F;
    /**
     * Expected in 0..1: 0 inverts nothing, and 1 inverts every level from 2 up.
     */
    float amount;
    transient SolarizeEditor editor;

    @Override
    public String getName() {
        return "fxSolarize";
    }

    @Override
    public ImageFilterEditor getEditor() {
        if (editor == null) {
            editor = new SolarizeEditor(this);
        }
        return editor;
    }

    @Override
    public void setEditor(ImageFilterEditor editor) {
        if (editor instanceof SolarizeEditor) {
            this.editor = (SolarizeEditor) editor;
            // Rebinds a matching editor to this filter; any other editor type is replaced by a
            // fresh SolarizeEditor.
            editor.setImageFilter(this);
        } else {
            this.editor = new SolarizeEditor(this);
        }
    }

    public Solarize() {
        this(DEFAULT_AMOUNT);
    }

    public Solarize(float amount) {
        this.amount = amount;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    @Override
    public boolean previewFilter(BufferedImage bi, BufferedImage preview, Rectangle2D rect, double maginification) {
        // Ignores the source, bounds and magnification and solarizes the preview image itself
        // under the shared lock, so preview must already hold the content to show.
        synchronized (syncLock) {
            filter(preview);
        }
        return true;
    }

    @Override
    public void filterSource(BufferedImage bi) {
        // amount 0.5 gives 255 - 127 + 1 = 129, so levels 129..255 map to 126..0. amount 0 gives
        // 256, so every level is left as is.
        int threshold = (int) (255 - amount * 254 + 1);
        short[] spectrum = new short[256], nochange = new short[256];
        for (int i = 0; i < 256; i++) {
            spectrum[i] = (short) (i >= threshold ? 255 - i : i);
            nochange[i] = (short) i;
        }
        short[][] levelFilter;
        // LookupOp takes one table per band; with alpha, a fourth identity table keeps
        // transparency as it was.
        if (bi.getColorModel().hasAlpha()) {
            levelFilter =
                    new short[][]{spectrum, spectrum, spectrum, nochange};
        } else {
            levelFilter = new short[][]{spectrum, spectrum, spectrum};
        }
        // Offset 0 means each table is indexed directly by sample value.
        LookupTable table = new ShortLookupTable(0, levelFilter);
        LookupOp op = new LookupOp(table, null);
        BufferedImage
                destination =
                ImageUtilities.checkoutImage(bi.getWidth(), bi.getHeight(),
                                             BufferedImage.TYPE_INT_ARGB);
        op.filter(bi, destination);
        Graphics2D g2 = bi.createGraphics();
        g2.drawImage(destination, 0, 0, null);
        g2.dispose();
        ImageUtilities.checkinImage(destination);

    }

    @Override
    public Object clone() {
        return new Solarize(amount);
    }

    @Override
    public String toString() {
        // Writes the same amount key that fromString reads.
        return "name=" + getName() + " amount=" + amount;
    }

    @Override
    public void fromString(String string) {
        // Only the amount key is read. If it is missing, amount stays unchanged, and a value that
        // fails to parse is ignored the same way.
        Hashtable hash;
        try {
            hash = MiscIO.readTable(string);
            String value = (String) hash.get("amount");
            if (value != null) {
                amount = Float.parseFloat(value);
            }
        } catch (NumberFormatException e) {
        }
    }
}
