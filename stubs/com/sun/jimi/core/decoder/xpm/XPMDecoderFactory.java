/*
 * Stand-in for com.sun.jimi.core.decoder.xpm.XPMDecoderFactory of Sun's Jimi image library (not
 * served by any registry): reads X11 pixmaps (XPM 3, C source of quoted strings: the values
 * "width height colors chars-per-pixel", one string for each color, then the rows). Colors are
 * "#rgb" hex, "None" (transparent), gray/grey with a percentage, or a name of java.awt.Color.
 */
package com.sun.jimi.core.decoder.xpm;

import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPMDecoderFactory extends JimiDecoderFactory {
    private static final Pattern STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    protected BufferedImage decode(InputStream in) throws IOException, JimiException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // Comments may hold quotes; they are dropped first.
        String text = bytes.toString("ISO-8859-1").replaceAll("(?s)/\\*.*?\\*/", "");
        List<String> strings = new ArrayList<String>();
        for (Matcher m = STRING.matcher(text); m.find();)
            strings.add(m.group(1));
        if (strings.isEmpty())
            throw new JimiException("Not an XPM image");
        String[] values = strings.get(0).trim().split("\\s+");
        int width, height, colors, cpp;
        try {
            width = Integer.parseInt(values[0]);
            height = Integer.parseInt(values[1]);
            colors = Integer.parseInt(values[2]);
            cpp = Integer.parseInt(values[3]);
        } catch (RuntimeException e) {
            throw new JimiException("Bad XPM values: " + strings.get(0), e);
        }
        if (strings.size() < 1 + colors + height)
            throw new JimiException("XPM image data ends early");
        Map<String, Integer> table = new HashMap<String, Integer>();
        for (int i = 1; i <= colors; i++) {
            String s = strings.get(i);
            table.put(s.substring(0, cpp), Integer.valueOf(color(s.substring(cpp))));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            String row = strings.get(1 + colors + y);
            for (int x = 0; x < width; x++) {
                Integer c = (x + 1) * cpp <= row.length() ? table.get(row.substring(x * cpp, (x + 1) * cpp)) : null;
                if (c == null)
                    throw new JimiException("Bad XPM pixel in row " + y);
                image.setRGB(x, y, c.intValue());
            }
        }
        return image;
    }

    /**
     * The ARGB value of a color definition such as " c #ff0000" or " s mask c None": pairs of a key
     * and a value that may run over several words ("c light blue"). The value for color displays
     * ("c") is taken first, then those for gray ("g", "g4") and for black and white ("m").
     */
    private static int color(String definition) throws JimiException {
        Map<String, String> values = new HashMap<String, String>();
        String key = null;
        for (String word : definition.trim().split("\\s+")) {
            if (word.matches("c|m|g|g4|s")) {
                key = word;
                values.put(key, "");
            } else if (key != null) {
                values.put(key, (values.get(key) + " " + word).trim());
            }
        }
        for (String k : new String[] { "c", "g", "g4", "m" })
            if (values.get(k) != null && values.get(k).length() > 0)
                return parse(values.get(k));
        throw new JimiException("No color in \"" + definition + "\"");
    }

    private static int parse(String v) throws JimiException {
        if (v.equalsIgnoreCase("None"))
            return 0;
        if (v.startsWith("#")) {
            String hex = v.substring(1);
            int n = hex.length() / 3;
            if (n == 0 || hex.length() != 3 * n)
                throw new JimiException("Bad XPM color " + v);
            int rgb = 0;
            for (int i = 0; i < 3; i++) {
                // Each component keeps its top eight bits ("#f00" gives 0xff0000).
                int c = Integer.parseInt(hex.substring(i * n, (i + 1) * n), 16);
                c = n == 1 ? c * 17 : c >> (4 * n - 8);
                rgb = rgb << 8 | c;
            }
            return 0xff000000 | rgb;
        }
        String name = v.replace(" ", "").toLowerCase();
        Matcher gray = Pattern.compile("gr[ae]y(\\d{1,3})").matcher(name);
        if (gray.matches()) {
            int c = Math.round(Math.min(100, Integer.parseInt(gray.group(1))) * 255 / 100f);
            return 0xff000000 | c << 16 | c << 8 | c;
        }
        for (Field f : Color.class.getFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == Color.class
                    && f.getName().replace("_", "").equalsIgnoreCase(name.replace("grey", "gray"))) {
                try {
                    return ((Color) f.get(null)).getRGB();
                } catch (IllegalAccessException e) {
                    break;
                }
            }
        }
        throw new JimiException("Unknown XPM color " + v);
    }
}
