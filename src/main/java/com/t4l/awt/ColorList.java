/*
 * Keeps a table of named colors and answers lookups in both directions: index to color or name,
 * color to nearest or exact name, and name or name prefix to color. Each subclass fills the shared
 * protected table in initializeList, which the constructor calls first. Each row holds a display
 * name, a letters-only name that initialize fills on first need, and an int array of red, green
 * and blue. BASIC builds its rows from hues and shade words looked up through Strings.Get, while
 * SVG supplies a fixed table.
 */
package com.t4l.awt;

import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Vector;

//The ColorList abstract class holds a list of named colors, and provides methods for accessing that list programatically. It also defines several static instances of its nested subclasses, and centralizes the functionality particular to those instances.

public abstract class ColorList {

    /**
     * Each row is {display name, trimmed name or null, int[] {r, g, b}} with channels 0..255. Row
     * order decides ties in every lookup, because each search keeps the earliest row that wins.
     */
    protected Object[][] list;
    /**
     * False until initialize has filled the trimmed-name column. Every path that reads column 1
     * checks it first, so subclasses may leave that column null.
     */
    private boolean initialized = false;
    
    /**
     * The subclass fills list here, inside the superclass constructor, so every lookup below can
     * assume list is set once construction returns.
     */
    public ColorList() {
        initializeList();
    }

//This is the only method which absolutely must be defined in order for a "ColorList" instance to work. The order of the entries it holds *is significant* to lookups such as "getNameForColor()".    

    protected abstract void initializeList();
    
    /**
     * Fills only the null trimmed names, so a subclass may supply its own trimmed form for a row
     * and it is kept. For example, "yellow-green" with null gets "yellowgreen".
     */
    private void initialize() {
        for (int i = 0; i < list.length; i++) {
            if (list[i][1] == null) list[i][1] = trimName(list[i][0].toString());
        }
        initialized = true;
    }
    
    public int getColorCount() {
        return list.length;
    }
    
    /**
     * Builds a new Color from the stored channels on each call, so callers can't change the table
     * through the result. An index outside 0..getColorCount()-1 fails with an array index
     * exception.
     */
    public Color getColor(int index) {
        int[] c = (int[])list[index][2];
        return new Color(c[0], c[1], c[2]);
    }
    
    /**
     * With trimmed true this returns the letters-only form, building that column first if needed.
     * Otherwise it returns the display name unchanged.
     */
    public String getColorName(int index, boolean trimmed) {
        if (trimmed) {
            if (!initialized) initialize();
            return list[index][1].toString();
        }
        else return list[index][0].toString();
    }
    
    /**
     * Compares only red, green and blue, so alpha is ignored. It returns the first row whose
     * channels match exactly, or null when none do. In SVG, (0, 255, 255) gives "cyan" and not
     * "aqua", because "cyan" comes first.
     */
    public String getExactNameForColor(Color c, boolean trim) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        for (int i = 0; i < list.length; i++) {
            int[] c2 = (int[])list[i][2];
            if (c2[0] == r && c2[1] == g && c2[2] == b) {
		if (trim) {
                    if (!initialized) initialize();
                    return list[i][1].toString();
		} else {
                    return list[i][0].toString();
		}
            }
        }
        return null;
    }
        
    /**
     * Finds the row nearest to c by squared distance in RGB space. It starts from row 0, so an
     * empty list fails at once and any non-empty list always yields a name.
     */
    public String getNameForColor(Color c, boolean trim) {
        Object bestFit = list[0][0];
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        int r2 = ((int[])list[0][2])[0];
        int g2 = ((int[])list[0][2])[1];
        int b2 = ((int[])list[0][2])[2];
        // Squared distance needs no square root and keeps the same ordering. For c = (250, 0, 0)
        // against SVG "red" (255, 0, 0), the error is 5*5 = 25.
        int error =  (r - r2) * (r - r2) + (b - b2) * (b - b2) + (g - g2) * (g - g2);
        int bestError = error;
        for (int i = 1; i < list.length; i++) {
            r2 = ((int[])list[i][2])[0];
            g2 = ((int[])list[i][2])[1];
            b2 = ((int[])list[i][2])[2];
            error = (r - r2) * (r - r2) + (b - b2) * (b - b2) + (g - g2) * (g - g2);
            // Strict less-than keeps the earlier row on a tie. So in SVG, (128, 128, 128) is named
            // "grey", and (255, 0, 255) is named "fuchsia" rather than "magenta".
            if (error < bestError) {
                bestFit = list[i][0];
                bestError = error;
            }
        }
        // Trims the winning display name directly, so this path gives the same text as the cached
        // column without needing initialize.
        if (trim) return trimName(bestFit.toString());
        else return bestFit.toString();
    }
    
    /**
     * Matches a free-form name against the trimmed names. Lowercasing and then keeping only
     * letters lets "Light-Blue" become "lightblue", which equals the trimmed form of "light blue".
     * It returns a new Color for the first match, or null.
     */
    public Color getColorForName(String name) {
        if (!initialized) initialize();
	name = name.toLowerCase();
	name = trimName(name);
        for (int i = 0; i < list.length; i++) {
            // The test is an exact, case-sensitive equals on the stored trimmed name. Only the
            // input is lowercased, so a stored name with capitals cannot match here.
            if (name.equals(list[i][1])) {
                int[] c = (int[])list[i][2];
                return new Color(c[0], c[1], c[2]);
            }
        }
        return null;
    }

    /**
     * Completes a partial name. The prefix is lowercased and stripped to letters, then tested
     * against every trimmed name. Among matches the shortest wins. It returns the display name, or
     * null if nothing matches.
     */
    public String getNameForPrefix(String prefix) {
	if (!initialized) initialize();
	int matchIndex = -1;
	prefix = prefix.toLowerCase();
	prefix = trimName(prefix);
	for (int i = 0; i < list.length; i++) {
	    // A prefix that trims to empty matches every row, so the result is then the row with the
	    // shortest trimmed name.
	    if (list[i][1].toString().startsWith(prefix)) {
		if (matchIndex == -1) matchIndex = i;
		else {
		    // Strict greater-than keeps the earlier row when lengths tie. For example, in SVG
		    // "gre" matches "green", "greenyellow" and "grey", and "grey" wins with four letters.
		    if (list[matchIndex][1].toString().length() > list[i][1].toString().length()) matchIndex = i;
		}
	    }
	}
	if (matchIndex != -1) return list[matchIndex][0].toString();
	else return null;
    }
	    
    /**
     * Keeps only characters that Character.isLetter accepts and leaves their case alone. Spaces,
     * hyphens and digits are dropped, so "dark slate grey" becomes "darkslategrey".
     */
    public String trimName(String name) {
	StringBuffer sb = new StringBuffer();
	char c;
	for (int i = 0; i < name.length(); i++) {
	    c = name.charAt(i);
	    if (Character.isLetter(c)) sb.append(c);
	}
	return sb.toString();
    }
    
//The "name" is in the first index (0), whereas the trimmed version is in the second.
    
    public static ColorList BASIC = new ColorList() {
	
	// Chosen in initializeList from Strings.Get("adjectiveFirst") and read by makeName to order
	// the shade word and the hue word.
	private boolean adjectiveFirst = false;
	
	// An empty shade gives just the hue name. Otherwise the shade word goes before or after the
	// hue with one space, for example "red" plus shade "x" gives "red x", or "x red".
	private String makeName(String hueName, String shade) {
	    if (shade.length() == 0) return hueName;
	    if (adjectiveFirst) return (shade + " " + hueName);
	    else return (hueName + " " + shade);
	}
	
//Adds ten shades for each of the given hues, in degrees
	
	private void fill(Vector vector, String name, int[] hues) {
	    // Each hue adds ten rows, two per shade key shade1 to shade5. Saturation rises from 0.09
	    // to 0.89 at full brightness, then saturation 1.0 holds while brightness falls from 0.93
	    // to 0.40. Each pair shares one composite name.
	    float hue;
	    float sat;
	    float bri;
	    Color c;
	    String shade;
	    String composite;
	    for (int i = 0; i < hues.length; i++) {
	    	// Hues arrive in degrees and Color.getHSBColor expects a fraction of a turn, so 350
	    	// becomes about 0.972.
	    	hue = (float)(hues[i]) / 360.0f;
                bri = 1.0f;
	    	shade = Strings.Get("shade1");
                composite = makeName(name, shade);
                sat = 0.09f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                sat = 0.29f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});

                shade = Strings.Get("shade2");
                composite = makeName(name, shade);                
                sat = 0.49f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                sat = 0.69f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});

                shade = Strings.Get("shade3");
                composite = makeName(name, shade);                
                sat = 0.89f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                // From here saturation stays at 1.0 and only brightness drops, which darkens the
                // hue for the last five rows.
                sat = 1.0f;
                bri = 0.93f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                
                shade = Strings.Get("shade4");
                composite = makeName(name, shade);                
                bri = 0.80f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                bri = 0.66f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});

                shade = Strings.Get("shade5");
                composite = makeName(name, shade);                
                bri = 0.53f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
                bri = 0.40f;
                c = Color.getHSBColor(hue, sat, bri);
                vector.add(new Object[] {(Object)composite, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
	    }
	}
	
//Browns use a fixed set of hand-picked colors
	
	private void fillBrowns(Vector vector, String name) {
	    // Seven fixed browns run from light to dark. Their shade words are spread over the same
	    // five shade keys that fill uses.
	    Color[] browns = new Color[] {
		new Color(255, 242, 213),
		new Color(255, 228, 166),
		new Color(248, 212, 131),
		new Color(219, 175, 89),
		new Color(180, 137, 62),
		new Color(141, 100, 39),
		new Color(102, 66, 22)
	    };
	    int k;
	    String shade;
	    String composite;
	    for (int i = 0; i < browns.length; i++) {
		// This maps the index onto shade keys 1 to 5 with integer division. For seven entries, i =
		// 0..6 gives k = 1, 1, 2, 3, 3, 4, 5.
		k = (i * 5) / browns.length + 1;
		if (k > 5) k = 5;
		shade = Strings.Get("shade" + (k));
		composite = makeName(name, shade);                
		vector.add(new Object[] {
                    (Object)composite, null, (Object)(new int[] {
                        browns[i].getRed(),
			browns[i].getGreen(),
			browns[i].getBlue()
		    })
		});
		
	    }
	}
	
	@Override
	protected void initializeList() {
	    // This must run before any fill call, because makeName reads the flag while building every
	    // composite name.
	    adjectiveFirst = Strings.Get("adjectiveFirst").equals("true");
	    Vector vector = new Vector();
	    String name;
            Color c;
            
	    // Each hue is read through Strings.Get, and the numbers are the hue angles in degrees for
	    // that hue. Their order sets which row wins a tie in getNameForColor.
	    fill(vector, Strings.Get("red"), new int[] {350, 331, 9});
	    fill(vector, Strings.Get("orange"), new int[] {28, 47});
	    fill(vector, Strings.Get("yellow"), new int[] {66, 85});
	    fill(vector, Strings.Get("green"), new int[] {104, 123, 142});
	    fill(vector, Strings.Get("cyan"), new int[] {161, 198, 180});
	    fill(vector, Strings.Get("blue"), new int[] {217, 255, 236});
	    fill(vector, Strings.Get("violet"), new int[] {293, 274, 312});
	    fillBrowns(vector, Strings.Get("brown"));//7
	    name = Strings.Get("white");
	    c = Color.white;
	    // Each row keeps a null trimmed name so initialize can fill it on first use, just like the
	    // generated rows.
	    vector.add(new Object[] {name, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
	    name = Strings.Get("black");
	    c = Color.black;
	    vector.add(new Object[] {name, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
	    name = Strings.Get("gray");
	    // Grays are zero-saturation colors at brightness 0.05, 0.15 and so on, all sharing one
	    // name. The loop stops once the float sum passes 0.95.
	    for (float value = 0.05f; value <= 0.95; value += 0.1f) {
	    	c = Color.getHSBColor(0.0f, 0.0f, value);
	    	vector.add(new Object[] {name, null, (Object)(new int[] {c.getRed(), c.getGreen(), c.getBlue()})});
	    }
            // This copies the vector's rows into the two-dimensional table that the base class
            // reads. The order is kept, so the tie rules still follow the order of the fill calls
            // above.
            list = new Object[vector.size()][3];
	    for (int i = 0; i < list.length; i++) {
	    	for (int j = 0; j < 3; j++) {
	    	    list[i][j] = ((Object[])vector.get(i))[j];
	    	}
	    }
	}
    };
    
    public static ColorList SVG = new ColorList() {
        @Override
        public void initializeList() {
            // Name tie-breaking in getNameForColor and getExactNameForColor follows this order. So
            // gray/grey, aqua/cyan, fuchsia/magenta and similar twins resolve to whichever is
            // listed first.
            list = new Object[][] {
                {"lawn green",        null,  new int[] {124, 252, 0}},
                {"lemon chiffon",     null,  new int[] {255, 250, 205}},
                {"light blue",        null,  new int[] {173, 216, 230}},
                {"light coral",       null,  new int[] {240, 128, 128}},
                {"light cyan",        null,  new int[] {224, 255, 255}},
                {"light goldenrod yellow",
                                      null,  new int[] {250, 250, 210}},
                {"light gray",        null,  new int[] {211, 211, 211}},
                {"light green",       null,  new int[] {144, 238, 144}},
                {"light grey",        null,  new int[] {211, 211, 211}},
                {"thistle",           null,  new int[] {216, 191, 216}},
                {"tomato",            null,  new int[] {255, 99, 71}},
                {"turquoise",         null,  new int[] {64, 224, 208}},
                {"violet",            null,  new int[] {238, 130, 238}},
                {"wheat",             null,  new int[] {245, 222, 179}},
                {"white",             null,  new int[] {255, 255, 255}},
                {"white smoke",       null,  new int[] {245, 245, 245}},
                {"yellow",            null,  new int[] {255, 255, 0}},
                {"yellow-green",      null,  new int[] {154, 205, 50}},
                {"cornflower blue",   null,  new int[] {100, 149, 237}},
                {"cornsilk",          null,  new int[] {255, 248, 220}},
                {"crimson",           null,  new int[] {220, 20, 60}},
                {"cyan",              null,  new int[] {0, 255, 255}},
                {"dark blue",         null,  new int[] {0, 0, 139}},
                {"dark cyan",         null,  new int[] {0, 139, 139}},
                {"dark goldenrod",    null,  new int[] {184, 134, 11}},
                {"dark gray",         null,  new int[] {169, 169, 169}},
                {"dark green",        null,  new int[] {0, 100, 0}},
                {"dark grey",         null,  new int[] {169, 169, 169}},
                {"dark khaki",        null,  new int[] {189, 183, 107}},
                {"dark magenta",      null,  new int[] {139, 0, 139}},
                {"dark olive green",  null,  new int[] {85, 107, 47}},
                {"dark orange",       null,  new int[] {255, 140, 0}},
                {"dark orchid",       null,  new int[] {153, 50, 204}},
                {"dark red",          null,  new int[] {139, 0, 0}},
                {"dark salmon",       null,  new int[] {233, 150, 122}},
                {"dark seagreen",     null,  new int[] {143, 188, 143}},
                {"dark slate blue",   null,  new int[] {72, 61, 139}},
                {"dark slate gray",   null,  new int[] {47, 79, 79}},
                {"dark slate grey",   null,  new int[] {47, 79, 79}},
                {"dark turquoise",    null,  new int[] {0, 206, 209}},
                {"dark violet",       null,  new int[] {148, 0, 211}},
                {"deep pink",         null,  new int[] {255, 20, 147}},
                {"deep skyblue",      null,  new int[] {0, 191, 255}},
                {"dim gray",          null,  new int[] {105, 105, 105}},
                {"dim grey",          null,  new int[] {105, 105, 105}},
                {"dodger blue",       null,  new int[] {30, 144, 255}},
                {"firebrick",         null,  new int[] {178, 34, 34}},
                {"floral white",      null,  new int[] {255, 250, 240}},
                {"forest green",      null,  new int[] {34, 139, 34}},
                {"fuchsia",           null,  new int[] {255, 0, 255}},
                {"gainsboro",         null,  new int[] {220, 220, 220}},
                {"ghost-white",       null,  new int[] {248, 248, 255}},
                {"gold",              null,  new int[] {255, 215, 0}},
                {"goldenrod",         null,  new int[] {218, 165, 32}},
                {"grey",              null,  new int[] {128, 128, 128}},
                {"gray",              null,  new int[] {128, 128, 128}},
                {"green",             null,  new int[] {0, 128, 0}},
                {"green-yellow",      null,  new int[] {173, 255, 47}},
                {"honeydew",          null,  new int[] {240, 255, 240}},
                {"hot pink",          null,  new int[] {255, 105, 180}},
                {"indian red",        null,  new int[] {205, 92, 92}},
                {"indigo",            null,  new int[] {75, 0, 130}},
                {"ivory",             null,  new int[] {255, 255, 240}},
                {"khaki",             null,  new int[] {240, 230, 140}},
                {"lavender",          null,  new int[] {230, 230, 250}},
                {"lavender blush",    null,  new int[] {255, 240, 245}},
                {"medium purple",     null,  new int[] {147, 112, 219}},
                {"medium seagreen",   null,  new int[] {60, 179, 113}},
                {"medium slate blue", null,  new int[] {123, 104, 238}},
                {"medium spring green",
                                      null,  new int[] {0, 250, 154}},
                {"medium turquoise",  null,  new int[] {72, 209, 204}},
                {"medium violet-red", null,  new int[] {199, 21, 133}},
                {"midnight blue",     null,  new int[] {25, 25, 112}},
                {"mint cream",        null,  new int[] {245, 255, 250}},
                {"misty rose",        null,  new int[] {255, 228, 225}},
                {"moccasin",          null,  new int[] {255, 228, 181}},
                {"navajo white",      null,  new int[] {255, 222, 173}},
                {"navy",              null,  new int[] {0, 0, 128}},
                {"old lace",          null,  new int[] {253, 245, 230}},
                {"olive",             null,  new int[] {128, 128, 0}},
                {"olive drab",        null,  new int[] {107, 142, 35}},
                {"orange",            null,  new int[] {255, 165, 0}},
                {"orange-red",        null,  new int[] {255, 69, 0}},
                {"orchid",            null,  new int[] {218, 112, 214}},
                {"pale goldenrod",    null,  new int[] {238, 232, 170}},
                {"pale green",        null,  new int[] {152, 251, 152}},
                {"pale turquoise",    null,  new int[] {175, 238, 238}},
                {"pale violet-red",   null,  new int[] {219, 112, 147}},
                {"papaya whip",       null,  new int[] {255, 239, 213}},
                {"peach puff",        null,  new int[] {255, 218, 185}},
                {"peru",              null,  new int[] {205, 133, 63}},
                {"pink",              null,  new int[] {255, 192, 203}},
                {"plum",              null,  new int[] {221, 160, 221}},
                {"powder blue",       null,  new int[] {176, 224, 230}},
                {"purple",            null,  new int[] {128, 0, 128}},
                {"red",               null,  new int[] {255, 0, 0}},
                {"rosy brown",        null,  new int[] {188, 143, 143}},
                {"royal blue",        null,  new int[] {65, 105, 225}},
                {"saddle brown",      null,  new int[] {139, 69, 19}},
                {"salmon",            null,  new int[] {250, 128, 114}},
                {"sandy brown",       null,  new int[] {244, 164, 96}},
                {"seagreen",          null,  new int[] {46, 139, 87}},
                {"seashell",          null,  new int[] {255, 245, 238}},
                {"sienna",            null,  new int[] {160, 82, 45}},
                {"silver",            null,  new int[] {192, 192, 192}},
                {"skyblue",           null,  new int[] {135, 206, 235}},
                {"slate blue",        null,  new int[] {106, 90, 205}},
                {"slate gray",        null,  new int[] {112, 128, 144}},
                {"slate grey",        null,  new int[] {112, 128, 144}},
                {"snow",              null,  new int[] {255, 250, 250}},
                {"spring green",      null,  new int[] {0, 255, 127}},
                {"steel blue",        null,  new int[] {70, 130, 180}},
                {"tan",               null,  new int[] {210, 180, 140}},
                {"teal",              null,  new int[] {0, 128, 128}},
                {"alice blue",        null,  new int[] {240, 248, 255}},
                {"antique white",     null,  new int[] {250, 235, 215}},
                {"aqua",              null,  new int[] {0, 255, 255}},
                {"aquamarine",        null,  new int[] {127, 255, 212}},
                {"azure",             null,  new int[] {240, 255, 255}},
                {"beige",             null,  new int[] {245, 245, 220}},
                {"bisque",            null,  new int[] {255, 228, 196}},
                {"black",             null,  new int[] {0, 0, 0}},
                {"blanched almond",   null,  new int[] {255, 235, 205}},
                {"blue",              null,  new int[] {0, 0, 255}},
                {"blue-violet",       null,  new int[] {138, 43, 226}},
                {"brown",             null,  new int[] {165, 42, 42}},
                {"burly wood",        null,  new int[] {222, 184, 135}},
                {"cadet blue",        null,  new int[] {95, 158, 160}},
                {"chartreuse",        null,  new int[] {127, 255, 0}},
                {"chocolate",         null,  new int[] {210, 105, 30}},
                {"coral",             null,  new int[] {255, 127, 80}},
                {"light pink",        null,  new int[] {255, 182, 193}},
                {"light salmon",      null,  new int[] {255, 160, 122}},
                {"light seagreen",    null,  new int[] {32, 178, 170}},
                {"light sky blue",    null,  new int[] {135, 206, 250}},
                {"light slate gray",  null,  new int[] {119, 136, 153}},
                {"light slate grey",  null,  new int[] {119, 136, 153}},
                {"light steel blue",  null,  new int[] {176, 196, 222}},
                {"light yellow",      null,  new int[] {255, 255, 224}},
                {"lime",              null,  new int[] {0, 255, 0}},
                {"lime-green",        null,  new int[] {50, 205, 50}},
                {"linen",             null,  new int[] {250, 240, 230}},
                {"magenta",           null,  new int[] {255, 0, 255}},
                {"maroon",            null,  new int[] {128, 0, 0}},
                {"medium aquamarine", null,  new int[] {102, 205, 170}},
                {"medium blue",       null,  new int[] {0, 0, 205}},
                {"medium orchid",     null,  new int[] {186, 85, 211}}
            };
        }
    };
}
