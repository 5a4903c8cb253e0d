package com.t4l.xml;

import java.awt.Color;
import java.awt.Rectangle;

/**
 * A class to hold an XML attribute and it's value.
 * @deprecated
 */
@Deprecated
public class XMLAttribute
{
  //----------------------------------------
  // Fields
  //----------------------------------------
  String name;
  String attr;
  //----------------------------------------
  // Constructors
  //----------------------------------------
  /**
   * Creates an XML attribute
   * @param attr String value of the attribute
   * @param name Name of the attribute
   */
  public XMLAttribute(String name, String attr)
  {
    this.name = name;
    this.attr = attr;
  }
  //----------------------------------------
  // Methods
  //----------------------------------------
  /**
   * Return the attribute as RGB ("255,13,48")
   */
  public Color colorValueOf()
  {
    // Any part that is missing or fails to parse keeps the values already set; for example
    // "255,13" yields red 255, green 0, blue 0.
    int r=0, g=0, b=0;
    try
    {
      int index1 = attr.indexOf(',');
      if (index1 != -1)
      {
        r = Integer.parseInt(attr.substring(0, index1));
        int index2 = attr.indexOf(',', (index1+1));
        if (index2 != -1)
        {
          g = Integer.parseInt( attr.substring( (index1 + 1), index2) );
          b = Integer.parseInt( attr.substring( (index2 + 1)) );
        }
      }
    }
    catch (Exception ignore) { }
    // Color throws when a value is outside 0 to 255, and that exception is not caught here.
    return new Color(r, g, b);
  }
  /**
   * Return the attribute as an integer
   */
  public int intValueOf() throws NumberFormatException
  {
    return Integer.parseInt(attr);
  }
  /**
   * Return the attribute as a rectangle between two corners ("x1,y1,x2,y2")
   */
  public java.awt.Rectangle rectangleValueOf()
  {
    // The defaults make a 10 by 10 rectangle at the origin when nothing can be parsed.
    int x1=0, y1=0, x2=10, y2=10;
    try
    {
      int index1 = attr.indexOf(',');
      if (index1 != -1)
      {
        x1 = Integer.parseInt(attr.substring(0, index1));
        int index2 = attr.indexOf(',', (index1+1));
        if (index2 != -1)
        {
          y1 = Integer.parseInt(attr.substring(index1+1, index2));
          index1 = index2;
          index2 = attr.indexOf(',', (index1+1));
          if (index2 != -1)
          {
            x2= Integer.parseInt(attr.substring(index1+1, index2));
            y2 = Integer.parseInt(attr.substring(index2+1));
          }
        }
      }
    }
    catch (Exception ignore) { }
    // Width and height are absolute values, yet the origin stays at x1,y1; for example
    // "30,40,10,10" gives x 30, y 40, width 20, height 30.
    return new java.awt.Rectangle(x1, y1, Math.abs(x2-x1), Math.abs(y2-y1));
  }
  /**
   * Return value of attribute
   * @return String value of attribute
   */
  public String getAttribute()
  {
    return attr;
  }
  /**
   * Return name of attribute
   * @return value of name field
   */
  public String getName()
  {
    return name;
  }
  /**
   * Returns this XMLAttribute as an XML-style string "<name>attr</name>"
   */
  public String toString()
  {
    // Name and value are inserted without escaping.
    return "<" + name + ">" + attr + "</" + name + ">";
  }
}
