/*
 * Names palette types as int constants and builds a six-color palette for a requested type.
 * getColors builds one palette per call; only AUTUMN through FIRE have their own lists, and any
 * other value, including PREFS, CUSTOM_CURRENTCOLOR, CUSTOM_CURRENTIMAGE and CUSTOM, gets the
 * primary colors. Each call returns a new array, so callers may change its entries without
 * affecting later calls.
 */
package com.t4l.ib;

import java.awt.Color;
import java.awt.Paint;

/**
* class for storing preset predefined colors.
*/

public class ColorSwatches
{
	// Preference key for the stored swatch color
	public static String PREF_KEY = "colorswatches.color";

    /**
    * Get preferences
    */
    public final static int PREFS = -1;

    /**
    * Get primary colors
    */
    public final static int PRIMARY = 0;

    /**
    * Get autumn colors
    */
    public final static int AUTUMN = 1;

    /**
    * Get pastel colors
    */
    public final static int PASTELS = 2;

    /**
    * Get grass colors
    */
    public final static int GRASS = 3;

    /**
    * Get dirt colors
    */
    public final static int DIRT = 4;

    /**
    * Get water colors
    */
    public final static int WATER = 5;

    /**
    * Get sky colors
    */
    public final static int SKY = 6;

    /**
    * Get stone colors
    */
    public final static int STONE = 7;

    /**
    * Get fire colors
    */
    public final static int FIRE = 8;

	/**
	 * Use current color
	 */
	public final static int CUSTOM_CURRENTCOLOR = 97;

	/**
	 * Use current texture
	 */
	public final static int CUSTOM_CURRENTIMAGE = 98;

	/**
	* User generated custom colors
	*/
	public final static int CUSTOM = 99;


    /**
    * Get an array of six opaque Paints of the specified type.
    * Unknown types return the primary colors.
    */
    public static Paint[] getColors(int c)
    {
		// The array's runtime type is Color[] though it is returned as Paint[], so storing a
		// non-Color Paint into the result throws ArrayStoreException.
		Color[] list = new Color[6];
		// Write index into list; every case writes exactly six entries, so the result never has
		// null slots.
		int l = 0;

		// The color lists below use Color(int), which ignores the top byte, so every entry is
		// opaque as the method comment promises.
		switch (c)
		{
			case AUTUMN:
			{
				// Palettes may repeat a color: AUTUMN has 0xFF9900 first and sixth, and DIRT and
				// STONE repeat entries too.
				list[l++] = new Color(0xFFCC66);
				list[l++] = new Color(0xFF9900);
				list[l++] = new Color(0xCC9966);
				list[l++] = new Color(0xFFFF99);
				list[l++] = new Color(0xDD0000);
				list[l++] = new Color(0xFF9900);
				break;
			}
			case PASTELS:
			{
				list[l++] = new Color(0XFF9999);
				list[l++] = new Color(0XFFCCFF);
				list[l++] = new Color(0X99D4FF);
				list[l++] = new Color(0X99D499);
				list[l++] = new Color(0xFFFF99);
				list[l++] = new Color(0x00FFFF);
				break;
			}
			case GRASS:
			{
				list[l++] = new Color(0x00C95A);
				list[l++] = new Color(0x0E713A);
				list[l++] = new Color(0x4A906A);
				list[l++] = new Color(0xB2B964);
				list[l++] = new Color(0x809C7C);
				list[l++] = new Color(0x46E830);
				break;
			}
			case DIRT:
			{
				list[l++] = new Color(0x8B2323);
				list[l++] = new Color(0xA52A2A);
				list[l++] = new Color(0x8B2323);
				list[l++] = new Color(0x8B4513);
				list[l++] = new Color(0xBC8F8F);
				list[l++] = new Color(0x8B4513);
				break;
			}
			case WATER:
			{
				list[l++] = new Color(0x16FFEC);
				list[l++] = new Color(0x8E83AE);
				list[l++] = new Color(0x561BFF);
				list[l++] = new Color(0x8A96B7);
				list[l++] = new Color(0x5C75BD);
				list[l++] = new Color(0x022DA9);
				break;
			}
			case SKY:
			{
				list[l++] = new Color(0x66FFFF);
				list[l++] = new Color(0x6699FF);
				list[l++] = new Color(0x99D4FF);
				list[l++] = new Color(0xFFFFFF);
				list[l++] = new Color(0xA6CAF0);
				list[l++] = new Color(0x00FFFF);
				break;
			}
			case STONE:
			{
				list[l++] = new Color(0x999999);
				list[l++] = new Color(0x4A3E3E);
				list[l++] = new Color(0xC0C0C0);
				list[l++] = new Color(0xC0C0C0);
				list[l++] = new Color(0xDDDDDD);
				list[l++] = new Color(0xF0F0F0);
				break;
			}
			case FIRE:
			{
				list[l++] = new Color(0xFFFF00);
				list[l++] = new Color(0xFF0000);
				list[l++] = new Color(0xFF9900);
				list[l++] = new Color(0xFF6666);
				list[l++] = new Color(0xFFFF99);
				list[l++] = new Color(0xFFCC66);
				break;
			}
			// PRIMARY shares the default branch, so a PREFS value of -1 or a CUSTOM value of 99
			// lands here just like PRIMARY does.
			case PRIMARY:
			default:
			{
				list[l++] = new Color(0x0000FF);
				list[l++] = new Color(0xFFFF00);
				list[l++] = new Color(0x009900);
				list[l++] = new Color(0xFF0000);
				list[l++] = new Color(0xFFFFFF);
				list[l++] = new Color(0x000000);
				break;
			}
		}
		return list;
	}

}
