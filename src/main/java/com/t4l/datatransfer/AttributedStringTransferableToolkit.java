package com.t4l.datatransfer;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.html.Hyperlink;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.DTD;
import javax.swing.text.html.parser.DocumentParser;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * This class decodes HTML or RTF clipboard data into a Paragraph and encodes documents or
 * attributed text as an AttributedStringTransferable. It is not safe for concurrent decoding,
 * because doc, para and the counter are instance fields.
 */
public class AttributedStringTransferableToolkit extends AbstractTransferableToolkit
{

  protected static DataFlavor textHtmlDataFlavor;
  Paragraph para;
  DefaultStyledDocument doc;

  /**
   * @param transferable 
   * @param preferredType that's actually an Array of Strings, like 
   * {"plain text", "styled text","plain text with style-char-sets","directory list of files"}
   * @return a Paragraph built from the HTML or RTF data of the 
   * transferable, or null if "styled text" is not requested or 
   * nothing could be decoded
   */
  public Object decodeTransferable(Transferable transferable,String[] preferredType) throws Exception
  {

    if (!supportsPreferredType(preferredType,"styled text"))
    {
      return null;
    }

    String plainTextString=null;

    // remember the flavor that delivers "text/html" as a String
    DataFlavor[] flavors=transferable.getTransferDataFlavors();
    // The flavour is cached in a static field, and it is looked up again whenever the current
    // transferable does not support it.
    if (null==textHtmlDataFlavor||!transferable.isDataFlavorSupported(textHtmlDataFlavor))
    {
      for (int i=0; i<flavors.length; i++)
      {
        // getParameter returns null if the flavour has no such parameter, and equals would then
        // throw.
        if (flavors[i].getParameter("humanPresentableName").equals("text/html"))
        {
          if (flavors[i].getRepresentationClass().toString().equals("class java.lang.String"))
          {
            textHtmlDataFlavor=flavors[i];
          }
        }
      }
    }

    boolean isHTML=false;
    for (int i=0; i<flavors.length; i++)
    {
      DataFlavor df=flavors[i];
      if (null==df)
      {
        continue;
      }
      String mimeType=df.getMimeType().toLowerCase();
      if (mimeType.indexOf("html")==-1)
      {
        continue;
      }
      isHTML=true;
      if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)&&null!=textHtmlDataFlavor&&transferable.isDataFlavorSupported(textHtmlDataFlavor))
      {
        // The HTML is read through textHtmlDataFlavor, which is null if no flavour was found with
        // a String class and the name "text/html".
        String rawHTML=(String)transferable.getTransferData(textHtmlDataFlavor);
        if (null==rawHTML)
        {
          throw new RuntimeException("Cannot obtain HTML text from Clipboard");
        }

        StringReader reader=new StringReader(rawHTML);
        if (null==reader)
        {
          throw new RuntimeException("Cannot create a new StringReader from HTML text");
        }

        DocumentParser parser=new DocumentParser(DTD.getDTD("html"));
        if (null==parser)
        {
          throw new RuntimeException("Cannot create a new HTML DocumentParser");
        }

        StyleContext sc=new StyleContext();
        doc=new DefaultStyledDocument(sc);
        // The plain-text flavour supplies the characters of the document. The parser only adds
        // attributes to ranges of it, so the HTML text and the plain text have to line up
        // character for character.
        Object obj=transferable.getTransferData(DataFlavor.stringFlavor);
        doc.insertString(0,(String)obj,null);
        para=new Paragraph(doc);
        if (para.getLength()==0)
        {
          return null;
        }
        // The counter is reset before each parse, because it is the character offset into para.
        styledTextPosCtr=0;
        try
        {
          parser.parse(reader,new HTMLparserCallbackHandler(),false);
        }
        catch (IOException e)
        {
          System.out.println(e.getMessage());
          e.printStackTrace();
        }
        if (null!=para)
        {
          return para;
        }
      }
      // only the first HTML flavor is tried
      break;
    }

    // This is the RTF fallback. It returns the first flavour that AttributedStringTransferable
    // accepts, as long as that flavour delivers an InputStream.
    for (int index=0; index<flavors.length; index++)
    {
      DataFlavor df=flavors[index];
      if (null==df)
      {
        continue;
      }
      boolean test=AttributedStringTransferable.isFlavorSupported(df);
      if (test)
      {
        RTFEditorKit kit=MiscAWT.getRTFEditorKit();
        doc=new DefaultStyledDocument();
        Object obj=transferable.getTransferData(df);
        if (obj instanceof InputStream)
        {
          InputStream in=(InputStream)obj;
          kit.read(in,doc,0);
          Paragraph p=new Paragraph(doc);
          if (p.getLength()==0)
          {
            return null;
          }
          if (isHTML)
          {
            // plainTextString is never assigned, so this comparison is skipped while it is null.
            // That happens when an HTML flavour exists but the string flavour does not.
            if (null!=plainTextString&&p.getText().trim().length()!=plainTextString.trim().length())
            {
              return null;
            }
          }
          return p;
        }
      }
    }
    return null; // this is to make the compiler happy
  }

  /** 
   * @param object a Document, an AttributedCharacterIterator 
   * or an AttributedString
   * @return an AttributedStringTransferable, or null if the object 
   * is of none of these types
   */
  public Transferable encodeTransferable(Object object) throws Exception
  {
    if (object instanceof Document)
    {
      Paragraph p=new Paragraph((Document)object);
      // A Document is converted through Paragraph, and the object is checked again below. A
      // non-null result therefore always wraps an AttributedString.
      object=p.createAttributedString();
    }
    else if (object instanceof AttributedCharacterIterator)
    {
      object=new AttributedString((AttributedCharacterIterator)object);
    }
    if (object instanceof AttributedString)
    {
      return new AttributedStringTransferable((AttributedString)object);
    }
    return null; // encoding failed
  }

  HashSet<String> emptySet=new HashSet<String>();

  public Set<String> getSupportingClassNames(DataFlavor[] flavors)
  {
    // This always returns the same empty set.
    return emptySet;
  }
  int styledTextPosCtr=0;

  protected void addStyleRun(Object name,Object value,int startOffset,int endOffset)
  {
    if (null!=para)
    {
      // Ranges are half-open, [startOffset, endOffset), measured in characters of para.
      para.addAttribute(name,value,startOffset,endOffset);
    }
    else
    {
      // diagnostic
      System.out.println("++++++++++ Error: In addStyleRun(), para is null ++++++++++");
    }
  }

  // Parses HTML and applies its styles as attributes to para
  class HTMLparserCallbackHandler extends HTMLEditorKit.ParserCallback
  {

    // Bold font should have a weight of 600 or more
    protected final int FONT_WEIGHT_THRESHHOLD_FOR_BOLD=600;

    protected static final long INVALID_TIMESTAMP=-1;

    protected static final float MIN_FONT_SIZE_PX=8.0F;
    protected static final float MAX_FONT_SIZE_PX=200.0F;

    // number of <p> tags opened but not yet closed
    protected int paragraphRefCount=0;

    // timestamp shared by every element pushed for one start tag, unique to that tag
    protected long startTagTimestamp=INVALID_TIMESTAMP;

    /*
     * A single tag will require one TagStackElement in tagStack, 
     * plus one or more TextStyleElement's in the various 
     * textStyleStack's (i.e., one TextStyleElement for each 
     * attribute contained in the tag).  E.g., some <FONT> tags 
     * might set the following attributes: color, family, and size.
     */
    protected Stack tagStack=new Stack();

    protected static final int BACKGROUND_COLOR_STACK=0;
    protected static final int BOLD_TEXT_STACK=1;
    protected static final int BULLET_ITEM_STACK=2;
    protected static final int FONT_FAMILY_STACK=3;
    protected static final int FONT_SIZE_STACK=4;
    protected static final int FOREGROUND_COLOR_STACK=5;
    protected static final int HYPERLINK_STACK=6;
    protected static final int ITALIC_TEXT_STACK=7;
    protected static final int STRIKE_THRU_TEXT_STACK=8;
    protected static final int SUBSCRIPT_TEXT_STACK=10;
    protected static final int SUPERSCRIPT_TEXT_STACK=11;
    protected static final int UNDERLINE_TEXT_STACK=12;
    protected static final int NUMBER_OF_STYLE_STACKS=13;

    // one stack per kind of style, indexed by the *_STACK constants
    protected Stack[] textStyleStack=new Stack[NUMBER_OF_STYLE_STACKS];

    HTMLparserCallbackHandler()
    {
      for (int i=0; i<NUMBER_OF_STYLE_STACKS; i++)
      {
        textStyleStack[i]=new Stack();
      }
    }
    class TagStackElement
    {
      public HTML.Tag tag;
      public long timestamp=INVALID_TIMESTAMP;
      public TagStackElement(HTML.Tag tag,long timestamp)
      {
        this.tag=tag;
        this.timestamp=timestamp;
      }
    }
    class TextStyleElement
    {
      public HTML.Tag tag;
      public long timestamp=INVALID_TIMESTAMP;

      // name of the HTML attribute or style property
      public Object nameObj;
      public Object valueObj;

      // the BasicElement key of the style this element applies
      public Object basicElementKey;

      public int pos;

      TextStyleElement(HTML.Tag tag,long timestamp,Object nameObj,Object valueObj,Object basicElementKey,int pos)
      {
        this.tag=tag;
        this.timestamp=timestamp;
        this.nameObj=nameObj;
        this.valueObj=valueObj;
        this.basicElementKey=basicElementKey;
        this.pos=pos;
      }
    }

    /**
     * @param colorDef can be 
     * hexadecimal, "#RGB" or "#RRGGBB", 
     * E.g., "#F3F400", or <p/>
     * decimal red, green, blue, e.g., "rgb( 127, 222, 139)", or<p/>
     * a color name, e.g. Cyan, Gray, DarkGray, LightGray, Orange, 
     * Pink, Silver, Maroon, Purple, Fuschia, Lime, Olive, Yellow, 
     * Navy, Blue, Teal, Aqua
     * @return the corresponding Color, or null if error
     */
    private Color convertColorString(String colorDef)
    {
      if (null==colorDef)
      {
        return null;
      }

      colorDef=colorDef.trim();

      // Hexadecimal colors. The hex digits can be either upper- or 
      // lower-case.
      if (colorDef.substring(0,1).equals("#"))
      {
        // one hex digit per color component
        if (4==colorDef.length())
        {
          int r,g,b;
          // Each single hex digit is squared, so "#F00" gives red 225 rather than 255, and "#800"
          // gives 64.
          r=Integer.parseInt(colorDef.substring(1,2),16);
          // each component is squared to widen its range
          r*=r;
          g=Integer.parseInt(colorDef.substring(2,3),16);
          g*=g;
          b=Integer.parseInt(colorDef.substring(3,4),16);
          b*=b;
          return new Color(r,g,b);
        }
        // Hex code with a color range for for r,g,b of 0-255
        else if (7==colorDef.length())
        {
          // The six hex digits form 0xRRGGBB. Alpha is not set by this constructor, so the colour
          // is opaque.
          int i=Integer.parseInt(colorDef.substring(1,7),16);
          return new Color(i);
        }
        else
        {
          return null;
        }
      }

      // Decimal colors. All, or a combination of, the decimal elements 
      // r,g,b must be in the range 0-255.
      else if (colorDef.substring(0,3).equalsIgnoreCase("rgb"))
      {
        // strip the parentheses, then split at the commas
        StringBuffer rgbBuf=new StringBuffer(colorDef.substring(3).trim());
        rgbBuf.replace(0,rgbBuf.length(),rgbBuf.toString().replace("(",""));
        rgbBuf.replace(0,rgbBuf.length(),rgbBuf.toString().replace(")",""));
        String[] arRGB=rgbBuf.toString().split(",");
        if (3!=arRGB.length)
        {
          return null;
        }
        int r,g,b;
        // Values outside 0 to 255 make the Color constructor throw, and text that is not a number
        // makes parseInt throw.
        try
        {
          r=Integer.parseInt(arRGB[0].trim());
          g=Integer.parseInt(arRGB[1].trim());
          b=Integer.parseInt(arRGB[2].trim());
          return new Color(r,g,b);
        }
        catch (IllegalArgumentException e)
        {
          return null;
        }
      }

      // Now, we deal with named colors.
      else
      {
        colorDef=colorDef.trim();

        if (colorDef.equalsIgnoreCase("black"))
        {
          return Color.black;
        }
        else if (colorDef.equalsIgnoreCase("blue"))
        {
          return Color.blue;
        }
        else if (colorDef.equalsIgnoreCase("cyan"))
        {
          return Color.cyan;
        }
        else if (colorDef.equalsIgnoreCase("dark_gray"))
        {
          return Color.darkGray;
        }
        else if (colorDef.equalsIgnoreCase("darkgray"))
        {
          return Color.darkGray;
        }
        else if (colorDef.equalsIgnoreCase("gray"))
        {
          return Color.gray;
        }
        else if (colorDef.equalsIgnoreCase("green"))
        {
          return Color.green;
        }
        else if (colorDef.equalsIgnoreCase("light_gray"))
        {
          return Color.lightGray;
        }
        else if (colorDef.equalsIgnoreCase("lightgray"))
        {
          return Color.lightGray;
        }
        else if (colorDef.equalsIgnoreCase("magenta"))
        {
          return Color.magenta;
        }
        else if (colorDef.equalsIgnoreCase("orange"))
        {
          return Color.orange;
        }
        else if (colorDef.equalsIgnoreCase("pink"))
        {
          return Color.pink;
        }
        else if (colorDef.equalsIgnoreCase("red"))
        {
          return Color.red;
        }
        else if (colorDef.equalsIgnoreCase("white"))
        {
          return Color.white;
        }
        else if (colorDef.equalsIgnoreCase("yellow"))
        {
          return Color.yellow;
        }
        else if (colorDef.equalsIgnoreCase("silver"))
        {
          return new Color(0xC0C0C0);
        }
        else if (colorDef.equalsIgnoreCase("maroon"))
        {
          return new Color(0x800000);
        }
        else if (colorDef.equalsIgnoreCase("purple"))
        {
          return new Color(0x800080);
        }
        else if (colorDef.equalsIgnoreCase("fuschia"))
        {
          return new Color(0xFF00FF);
        }
        else if (colorDef.equalsIgnoreCase("lime"))
        {
          return new Color(0x00FF00);
        }
        else if (colorDef.equalsIgnoreCase("olive"))
        {
          return new Color(0x808000);
        }
        else if (colorDef.equalsIgnoreCase("navy"))
        {
          return new Color(0x000080);
        }
        else if (colorDef.equalsIgnoreCase("teal"))
        {
          return new Color(0x008080);
        }
        else if (colorDef.equalsIgnoreCase("aqua"))
        {
          return new Color(0x00FFFF);
        }
        return null;
      }
    }

    /**
     * @param fontSizeStr the font size string to parse
     * @return one of the following: "" if invalid or unknown,
     * +,-,px,pt,em,%,absolute (for 1-7)
     */
    private String extractUnits(String fontSizeStr)
    {
      if (null==fontSizeStr)
      {
        return "";
      }
      // remove surrounding blanks
      fontSizeStr=fontSizeStr.trim();

      // Empty input.
      if (fontSizeStr.equals(""))
      {
        return "";
      }
      // must be an integer, between 1 and 7
      if (fontSizeStr.equals("1")||fontSizeStr.equals("2")||fontSizeStr.equals("3")||fontSizeStr.equals("4")||fontSizeStr.equals("5")||fontSizeStr.equals("6")||fontSizeStr.equals("7"))
      {
        return "absolute"; // <-- means it is within the range of 1-7
      }

      // Look for units that go to the very last character, such as "%"
      String lastChar=fontSizeStr.substring(fontSizeStr.length()-1);
      if (lastChar.equals("%"))
      {
        return "%";
      }

      // This check protects substring(length-2) for one-character input that is not a size from 1
      // to 7 and not "%".
      if (2>fontSizeStr.length())
      {
        return "";
      }
      String last2chars=fontSizeStr.substring(fontSizeStr.length()-2);

      // Now we try the three units that take up the last two characters
      if (last2chars.equalsIgnoreCase("px"))
      {
        return "px";
      }
      if (last2chars.equalsIgnoreCase("pt"))
      {
        return "pt";
      }
      if (last2chars.equalsIgnoreCase("em"))
      {
        return "em";
      }

      String firstChar=fontSizeStr.substring(0,1);

      // The sign is tested only after the unit suffixes, so "+2px" counts as px, with value 2.
      if (firstChar.equals("+"))
      {
        return "+";
      }
      if (firstChar.equals("-"))
      {
        return "-";
      }
      else
      {
        return "";
      }
    }

    /**
     * @param fontSizeStr the font size string to parse
     * @return all digits and dots contained in fontSizeStr as a float, 
     * "12.4em" => 12.4
     */
    private float extractDigits(String fontSizeStr)
    {
      if (null==fontSizeStr)
      {
        return 0;
      }
      fontSizeStr=fontSizeStr.trim();
      int strLen=fontSizeStr.length();
      StringBuffer strBuf=new StringBuffer(strLen);
      for (int i=0; i<strLen; i++)
      {
        char c=fontSizeStr.charAt(i);
        if (Character.isDigit(c)||('.'==c))
        {
          strBuf.append(c);
        }
      }
      if (0<strBuf.length())
      {
        // Every digit and dot is kept, so "1.2.3" cannot be parsed. A '-' is dropped, so "-2"
        // gives 2, and the unit comes from extractUnits.
        return new Float(strBuf.toString());
      }
      return 0;
    }

    private float fontSizeWithinRange(float fontSize)
    {
      // Every result is clamped to 8 to 200, so "2px" gives 8 and "500%" of 12 gives 60.
      if (MIN_FONT_SIZE_PX>fontSize)
      {
        return MIN_FONT_SIZE_PX;
      }
      if (MAX_FONT_SIZE_PX<fontSize)
      {
        return MAX_FONT_SIZE_PX;
      }
      return fontSize;
    }

    private float convertFontSize(String fontSizeStr)
    {

      float baseFontSize=BasicElement.DEFAULT_FONT_SIZE;

      if (null==fontSizeStr)
      {
        return fontSizeWithinRange(baseFontSize);
      }

      // remove surrounding blanks
      fontSizeStr=fontSizeStr.trim();

      // invalid
      if (fontSizeStr.equals(""))
      {
        return fontSizeWithinRange(baseFontSize);
      }

      // named font sizes
      if (fontSizeStr.equals("xx-small"))
      {
        return fontSizeWithinRange(baseFontSize*0.6F);
      }
      if (fontSizeStr.equals("x-small"))
      {
        return fontSizeWithinRange(baseFontSize*0.75F);
      }
      if (fontSizeStr.equals("small"))
      {
        return fontSizeWithinRange(baseFontSize*0.89F);
      }
      if (fontSizeStr.equals("medium"))
      {
        return fontSizeWithinRange(baseFontSize*1.0F);
      }
      if (fontSizeStr.equals("large"))
      {
        return fontSizeWithinRange(baseFontSize*1.2F);
      }
      if (fontSizeStr.equals("x-large"))
      {
        return fontSizeWithinRange(baseFontSize*1.5F);
      }
      if (fontSizeStr.equals("xx-large"))
      {
        return fontSizeWithinRange(baseFontSize*2.0F);
      }

      String unitStr=extractUnits(fontSizeStr);
      float fontSizeDigits=extractDigits(fontSizeStr);

      // absolute size by px or pt
      if (unitStr.equals("px")||unitStr.equals("pt"))
      {
        // px and pt are both taken as pixel values without conversion. For example, "12pt" gives
        // 12.
        return fontSizeWithinRange(fontSizeDigits*1.0F);
      }
      // in ems, multiple of current font size
      else if (unitStr.equals("em"))
      {
        // For example, "1.5em" gives 1.5 times the base. The base is always the default size, not
        // the enclosing font size.
        float emDigits=baseFontSize*fontSizeDigits*1.0F;
        return fontSizeWithinRange(emDigits);
      }
      // in percentage
      else if (unitStr.equals("%"))
      {
        // For example, "150%" with a base of 12 gives 18.
        float percentDigits=baseFontSize*fontSizeDigits/100.0F;
        return fontSizeWithinRange(percentDigits);
      }
      // relative table slots, where the default slot number is 3
      else if (unitStr.equals("absolute"))
      {
        // Sizes outside the handled cases, for example "+7", fall through to the default size.
        switch (Math.round(fontSizeDigits))
        {
          case 1:
            return fontSizeWithinRange(baseFontSize*0.6F);
          case 2:
            return fontSizeWithinRange(baseFontSize*0.89F);
          case 3:
            return fontSizeWithinRange(baseFontSize*1.0F);
          case 4:
            return fontSizeWithinRange(baseFontSize*1.2F);
          case 5:
            return fontSizeWithinRange(baseFontSize*1.5F);
          case 6:
            return fontSizeWithinRange(baseFontSize*2.0F);
          case 7:
            return fontSizeWithinRange(baseFontSize*3.0F);
        }
      }
      else if (unitStr.equals("+"))
      {
        switch (Math.round(fontSizeDigits))
        {
          case 1:
            return fontSizeWithinRange(baseFontSize*1.2F);
          case 2:
            return fontSizeWithinRange(baseFontSize*1.5F);
          case 3:
            return fontSizeWithinRange(baseFontSize*2.0F);
          case 4:
            return fontSizeWithinRange(baseFontSize*3.0F);
        }
      }

      else if (unitStr.equals("-"))
      {
        switch (Math.round(fontSizeDigits))
        {
          case 1:
            return fontSizeWithinRange(baseFontSize*0.89F);
          case 2:
            return fontSizeWithinRange(baseFontSize*0.75F);
          case 3:
            return fontSizeWithinRange(baseFontSize*0.6F);
        }
      }
      // just used the default
      return fontSizeWithinRange(baseFontSize);

    }

    private float convertHeadingTagToFontSize(String tagStr)
    {

      // Only the digits of the tag name are used, so "h3" gives 3. A name with no digits gives 0,
      // which falls through to the default size.
      int tagInt=Math.round(extractDigits(tagStr));

      // <H1> .. <H6> map to the absolute font sizes 6 .. 1
      if ((0<tagInt)&&(7>tagInt))
      {
        // H1 maps to absolute size 6 (2.0×base) and H6 to size 1 (0.6×base).
        int absoluteFontNum=7-tagInt;
        return convertFontSize((new Integer(absoluteFontNum)).toString());
      }

      return BasicElement.DEFAULT_FONT_SIZE;
    }
    /**
     * @param style A string that is similar to:
     * style="font:12pt helvetica"
     *  font-size:5pt;
     * style= "font-size:smaller;  color:#ff0000;"
     * style="color:6666cc;font-weight:bold;"
     * 
     * @return a two-dimensional array:  Each "row" is a 
     * key-value pair.
     */
    private String[][] parseStyleAttribute(String style)
    {
      String[] arAttributes=style.split(";");
      int attributeCount=arAttributes.length;
      if (1>attributeCount)
      {
        return null;
      }

      // There is one row for each ';'-separated piece. Any piece that is not "key:value" keeps
      // null in both fields.
      String[][] arKeyValuePairs=new String[attributeCount][2];

      for (int i=0; i<attributeCount; i++)
      {
        // A value that itself holds ':' splits into more than two parts and is skipped, which
        // leaves both fields null.
        String[] keyValuePair=arAttributes[i].split(":");
        if (2==keyValuePair.length)
        {
          arKeyValuePairs[i][0]=keyValuePair[0].trim();
          arKeyValuePairs[i][1]=keyValuePair[1].trim();
        }
      }
      if (0<arKeyValuePairs.length)
      {
        return arKeyValuePairs;
      }
      else
      {
        return null;
      }
    }

    private boolean isTagOnStack(HTML.Tag tag)
    {
      for (int i=0; i<tagStack.size(); i++)
      {
        if (((TagStackElement)tagStack.get(i)).tag==tag)
        {
          return true;
        }
      }
      return false;
    }

    private void clearAllStacks()
    {
      for (int i=0; i<NUMBER_OF_STYLE_STACKS; i++)
      {
        textStyleStack[i].clear();
      }
      tagStack.clear();
    }

    private long getTimestampForTag(HTML.Tag tag)
    {
      if (null==tagStack)
      {
        return INVALID_TIMESTAMP;
      }

      if (1>tagStack.size())
      {
        clearAllStacks();
        return INVALID_TIMESTAMP;
      }

      TagStackElement elem=(TagStackElement)tagStack.peek();

      if (null==elem)
      {
        clearAllStacks();
        return INVALID_TIMESTAMP;
      }

      // The top of tagStack decides the match. A closing tag that is not on tagStack is ignored. If
      // it does not match the top but is open further down, every stack is cleared, so a single
      // misnested tag drops all styles that are still open.
      if (elem.tag==tag)
      {
        return elem.timestamp;
      }
      else if (!isTagOnStack(tag))
      {
        return INVALID_TIMESTAMP;
      }
      else
      {
        // the top of tagStack does not match this tag; start over
        clearAllStacks();
        return INVALID_TIMESTAMP;
      }
    }

    /**
     * This method does TWO things:
     * 1) Removes one element from tagStack
     * 2) Removes 0 or more styles from textStyleStack, AS NEEDED
     * 
     * @param t the tag being closed
     * @param aName the attribute name
     */
    private void doPopTagOrStyleFromStack(HTML.Tag t,Object aName)
    {

      long timestamp=0;

      if (1>tagStack.size())
      {
        return;
      }

      timestamp=getTimestampForTag(t);
      if (INVALID_TIMESTAMP==timestamp)
      {
        return;
      }

      do
      {
        for (int i=0; i<NUMBER_OF_STYLE_STACKS; i++)
        {
          if (0<textStyleStack[i].size())
          {
            TextStyleElement styleElem=(TextStyleElement)textStyleStack[i].peek();
            // A style is popped only if both its tag and its timestamp match the top of tagStack.
            // Elements pushed by the same start tag share one timestamp, which keeps styles from
            // unrelated tags of the same kind in place.
            if (t==styleElem.tag&&timestamp==styleElem.timestamp)
            {
              textStyleStack[i].pop();
            }
          }
        }
        // doPushStylesToStack pushes one TagStackElement for each style it recognizes, so every
        // element on top of tagStack that carries this tag and timestamp is popped.
        tagStack.pop();
      }
      while (0<tagStack.size()
        &&t==((TagStackElement)tagStack.peek()).tag
        &&timestamp==((TagStackElement)tagStack.peek()).timestamp);
    }

    private void removeAllPtags()
    {
      int numStackElements=0;

      if (1>tagStack.size())
      {
        return;
      }
      for (int i=0; i<NUMBER_OF_STYLE_STACKS; i++)
      {
        numStackElements=textStyleStack[i].size();
        if (0<numStackElements)
        {
          for (int j=0; j<numStackElements; j++)
          {
            // The index is moved back after each removal, so the element that has shifted into
            // slot j is examined as well.
            TextStyleElement styleElem=(TextStyleElement)textStyleStack[i].get(j);
            if (HTML.Tag.P==styleElem.tag)
            {
              textStyleStack[i].removeElementAt(j);
              // the following elements have shifted down by one
              numStackElements--;
              j--;
            }
          }
        }
      }

      numStackElements=tagStack.size();
      if (0<numStackElements)
      {
        for (int j=0; j<numStackElements; j++)
        {
          TagStackElement tagElem=(TagStackElement)tagStack.get(j);
          if (HTML.Tag.P==tagElem.tag)
          {
            tagStack.removeElementAt(j);
            numStackElements--;
            j--;
          }
        }
      }
    }
    private void diagnosticShowStyleElement(HTML.Tag t,String pushOrPop,TextStyleElement styleElement)
    {
      if (null==t)
      {
        return;
      }

      if (null==styleElement)
      {
        return;
      }

      String nameStr;
      if (null==styleElement.nameObj)
      {
        nameStr="[null]";
      }
      else
      {
        nameStr=styleElement.nameObj.toString();
      }

      String valueStr;
      if (null==styleElement.valueObj)
      {
        valueStr="[null]";
      }
      else
      {
        valueStr=styleElement.valueObj.toString();
      }
      System.out.println(
        "HTML.Tag."+
        t.toString().toUpperCase()+
        " Tag -- "+
        "styleElem "+
        pushOrPop+
        " [name: value] => "+
        nameStr+
        ": "+
        valueStr+
        "; "+
        "timestamp: "+
        styleElement.timestamp
      );
    }

    private String capitalize(String str)
    {
      String firstLetter=str.substring(0,1);
      String remainder=str.substring(1);
      return firstLetter.toUpperCase()+remainder;
    }

    private void diagnosticShowStyleRun(Object key,int startPos,int endPos)
    {
      System.out.println(
        "   BasicElement."+
        capitalize(key.toString())+
        " StyleRun created => "+
        "startPos = "+
        startPos+
        ", "+
        "endPos: "+
        endPos
      );
    }

    private boolean containsOnlyNumbers(String str)
    {
      if (null==str)
      {
        return false;
      }
      if (0==str.length())
      {
        return false;
      }
      for (int i=0; i<str.length(); i++)
      {
        if (!Character.isDigit(str.charAt(i)))
        {
          return false;
        }
      }
      return true;
    }

    /**
     * Pushes the styles of a "style" attribute onto the stacks.
     * @param t the current tag
     * @param timestamp timestamp put on the style
     * @param aName the attribute
     * @param aValue the attribute's value
     * @param pos position reported by the parser
     */
    private void doPushStylesToStack(HTML.Tag t,long timestamp,Object aName,Object aValue,int pos)
    {
      String[][] keyValuePairsOfStyles=parseStyleAttribute(aValue.toString());
      if (null==keyValuePairsOfStyles)
      {
        return;
      }
      if (1>keyValuePairsOfStyles.length)
      {
        return;
      }

      for (int j=0; j<keyValuePairsOfStyles.length; j++)
      {

        aName=keyValuePairsOfStyles[j][0];
        aValue=keyValuePairsOfStyles[j][1];

        // When a declaration has no single ':' both of its fields are null, and this ends
        // processing of all the declarations after it.
        if (null==aName||null==aValue)
        {
          return;
        }

        String aNameStr=aName.toString();
        String aValueStr=aValue.toString();

        if (aNameStr.equalsIgnoreCase("color"))
        {
          if (!aValueStr.equals(""))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Foreground,
              pos
            );
            textStyleStack[FOREGROUND_COLOR_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
        else if (aNameStr.equalsIgnoreCase("font-style"))
        {
          if (aValueStr.equalsIgnoreCase("italic")||aValueStr.equalsIgnoreCase("oblique"))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Italic,
              pos
            );
            textStyleStack[ITALIC_TEXT_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
        else if (aNameStr.equalsIgnoreCase("font-size"))
        {
          if (!aValueStr.equals(""))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.FontSize,
              pos
            );
            textStyleStack[FONT_SIZE_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
        else if (aNameStr.equalsIgnoreCase("font-weight"))
        {
          if (aValueStr.equalsIgnoreCase("bold")
            ||aValueStr.equalsIgnoreCase("bolder")
            ||(containsOnlyNumbers(aValueStr)&&FONT_WEIGHT_THRESHHOLD_FOR_BOLD<=Integer.parseInt(aValueStr)))
          {

            // The name is renamed, but basicElementKey is what selects the Bold style run. The
            // name is only informational.
            aNameStr="font-style";
            aValueStr="bold";

            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Bold,
              pos
            );
            textStyleStack[BOLD_TEXT_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
        else if (aNameStr.equalsIgnoreCase("font-family"))
        {
          TextStyleElement styleElem=new TextStyleElement(
            t,
            timestamp,
            aNameStr,
            aValueStr,
            BasicElement.FontFamily,
            pos
          );
          textStyleStack[FONT_FAMILY_STACK].push(styleElem);
          TagStackElement tagElem=new TagStackElement(t,timestamp);
          tagStack.push(tagElem);
        }
        else if (aNameStr.equalsIgnoreCase("vertical-align"))
        {
          if (aValueStr.equalsIgnoreCase("super"))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Superscript,
              pos
            );
            textStyleStack[SUPERSCRIPT_TEXT_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
          else if (aValueStr.equalsIgnoreCase("sub"))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Subscript,
              pos
            );
            textStyleStack[SUBSCRIPT_TEXT_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
        else if (aNameStr.equalsIgnoreCase("text-decoration"))
        {
          if (aValueStr.equalsIgnoreCase("underline"))
          {
            TextStyleElement styleElem=new TextStyleElement(
              t,
              timestamp,
              aNameStr,
              aValueStr,
              BasicElement.Underline,
              pos
            );
            textStyleStack[UNDERLINE_TEXT_STACK].push(styleElem);
            TagStackElement tagElem=new TagStackElement(t,timestamp);
            tagStack.push(tagElem);
          }
        }
      }
    }

    /**
     * Pushes the style a tag stands for onto its style stack, 
     * together with a matching element on tagStack.
     * @param t the tag
     * @param timestamp
     * @param aName the key
     * @param aValue the value
     * @param pos
     */
    private void doPushTagToStack(HTML.Tag t,long timestamp,Object aName,Object aValue,int pos)
    {

      // This is counted here, before the attribute checks, so a <p> with several attributes raises
      // the count once per attribute.
      if (HTML.Tag.P==t)
      {
        paragraphRefCount++;
      }

      TextStyleElement styleElem;
      if (null==aName)
      {
        styleElem=new TextStyleElement(t,timestamp,null,null,null,pos);
      }
      else
      {
        styleElem=new TextStyleElement(
          t,
          timestamp,
          aName.toString(),
          aValue,
          null,
          pos
        );
      }
      if (null==styleElem)
      {
        throw new RuntimeException("In method doPushTagToStack(), we failed to "+
          "create a new TextStyleStack element");
      }

      TagStackElement tagElem=new TagStackElement(t,timestamp);
      if (null==t)
      {
        throw new RuntimeException("In method doPushTagToStack(), we failed to "+
          "create a new TagStack element");
      }

      String aNameStr;
      if (null==aName)
      {
        aNameStr="";
      }
      else
      {
        aNameStr=aName.toString();
      }

      String aValueStr;
      if (null==aValue)
      {
        aValueStr="";
      }
      else
      {
        aValueStr=aValue.toString();
      }

      // A FONT attribute other than color, face or size, or one with an empty value, pushes
      // nothing.
      if (HTML.Tag.FONT==t)
      {
        if (!aValueStr.equals(""))
        {

          if (aNameStr.equalsIgnoreCase("color"))
          {
            styleElem.basicElementKey=BasicElement.Foreground;
            textStyleStack[FOREGROUND_COLOR_STACK].push(styleElem);
            tagStack.push(tagElem);
          }
          else if (aNameStr.equalsIgnoreCase("face"))
          {
            styleElem.basicElementKey=BasicElement.FontFamily;
            textStyleStack[FONT_FAMILY_STACK].push(styleElem);
            tagStack.push(tagElem);
          }
          else if (aNameStr.equalsIgnoreCase("size"))
          {
            styleElem.basicElementKey=BasicElement.FontSize;
            textStyleStack[FONT_SIZE_STACK].push(styleElem);
            tagStack.push(tagElem);
          }
        }
      }
      else if ((HTML.Tag.PRE==t)||(HTML.Tag.TT==t)||(HTML.Tag.CODE==t))
      {
        styleElem.nameObj=new String("font-family");
        styleElem.valueObj=new String("\"Courier New\", Courier, monospace");
        styleElem.basicElementKey=BasicElement.FontFamily;
        textStyleStack[FONT_FAMILY_STACK].push(styleElem);
        tagStack.push(tagElem);

        styleElem=new TextStyleElement(t,timestamp,null,null,null,pos);
        styleElem.nameObj=new String("font-size");
        // the default font size, in px
        styleElem.valueObj=new String(Math.round(BasicElement.DEFAULT_FONT_SIZE)+"px");
        styleElem.basicElementKey=BasicElement.FontSize;
        textStyleStack[FONT_SIZE_STACK].push(styleElem);
        // The same tagElem is pushed a second time, so PRE, TT and CODE leave two elements on
        // tagStack but only a single closing tag.
        tagStack.push(tagElem);
      }

      else if ((HTML.Tag.B==t)||(HTML.Tag.STRONG==t))
      {
        styleElem.basicElementKey=BasicElement.Bold;
        textStyleStack[BOLD_TEXT_STACK].push(styleElem);
        tagStack.push(tagElem);
      }
      else if ((HTML.Tag.I==t)
        ||(HTML.Tag.EM==t)
        ||(HTML.Tag.CITE==t)
        ||(HTML.Tag.DFN==t)
        ||(HTML.Tag.VAR==t))
      {
        styleElem.basicElementKey=BasicElement.Italic;
        textStyleStack[ITALIC_TEXT_STACK].push(styleElem);
        tagStack.push(tagElem);
      }

      else if ((HTML.Tag.H1==t)
        ||(HTML.Tag.H2==t)
        ||(HTML.Tag.H3==t)
        ||(HTML.Tag.H4==t)
        ||(HTML.Tag.H5==t)
        ||(HTML.Tag.H6==t))
      {
        styleElem.nameObj=new String("heading");
        styleElem.valueObj=t.toString();
        styleElem.basicElementKey=BasicElement.FontSize;
        textStyleStack[FONT_SIZE_STACK].push(styleElem);
        tagStack.push(tagElem);
      }

      else if (HTML.Tag.A==t)
      {
        // Only the href attribute creates a link. Other attributes of <a> push nothing, and
        // closing the anchor still pops the link through its timestamp.
        if (aNameStr.equalsIgnoreCase("href"))
        {
          if (!aValueStr.equals(""))
          {
            styleElem.basicElementKey=BasicElement.Hyperlink;
            styleElem.nameObj=new String("href");
            styleElem.valueObj=aValueStr;
            textStyleStack[HYPERLINK_STACK].push(styleElem);
            tagStack.push(tagElem);
          }
        }
      }
      else if (HTML.Tag.LI==t)
      {
        styleElem.basicElementKey=BasicElement.BulletType;
        textStyleStack[BULLET_ITEM_STACK].push(styleElem);
        tagStack.push(tagElem);
      }
      else if (HTML.Tag.SUP==t)
      {
        styleElem.basicElementKey=BasicElement.Superscript;
        textStyleStack[SUPERSCRIPT_TEXT_STACK].push(styleElem);
        tagStack.push(tagElem);
      }
      else if (HTML.Tag.SUB==t)
      {
        styleElem.basicElementKey=BasicElement.Subscript;
        textStyleStack[SUBSCRIPT_TEXT_STACK].push(styleElem);
        tagStack.push(tagElem);
      }
      else if (HTML.Tag.IMG==t)
      {
        // images are ignored
      }

      else if (HTML.Tag.U==t)
      {
        styleElem.basicElementKey=BasicElement.Underline;
        textStyleStack[UNDERLINE_TEXT_STACK].push(styleElem);
        tagStack.push(tagElem);
      }
    }

    /** 
     * Handles one attribute of a start or simple tag: a <br> 
     * advances the position, an "endtag" attribute pops the tag, 
     * anything else pushes the tag and its styles onto the stacks.
     */
    private void dispatchPushAndPop(HTML.Tag t,Object aName,Object aValue,int pos)
    {

      if (HTML.Tag.BR==t)
      {
        // A <br> counts as one character. On a Mac a newline is also inserted into para, which
        // moves the counter forward once more, past the inserted character.
        styledTextPosCtr++;
        if (OSTricks.usingMac)
        {
          if (null==para)
          {
            throw new RuntimeException("Cannot get access to the current Paragraph");
          }
          para.insert(styledTextPosCtr++,"\n");
        }
        return;
      }

      if ((null!=aName&&aName.toString().equalsIgnoreCase("endtag")))
      {
        if (HTML.Tag.DIV==t)
        {
          // the end of a <div> counts as one character
          styledTextPosCtr++;
        }
        doPopTagOrStyleFromStack(t,aName);
      }
      else
      {
        // a new <p> while another is still open drops the styles of 
        // all open paragraphs
        if ((HTML.Tag.P==t)&&(0<paragraphRefCount))
        {
          removeAllPtags();
          paragraphRefCount=0;
        }

        Date now=new Date();
        if (null==now)
        {
          throw new RuntimeException("Failed to create a Date object in "+
            "the method dispatchPushAndPop()");
        }
        // The timestamp of the start tag is shared by all its attributes. Each start tag gets a
        // later one than the tag before it, so popping one tag never pops styles of another.
        long timestamp=startTagTimestamp;
        doPushTagToStack(t,timestamp,aName,aValue,pos);
        // A "style" attribute goes through doPushTagToStack first. For most tags that pushes the
        // tag's own style, and then every recognized CSS property pushes its own element.
        if (null!=aName&&aName.toString().equalsIgnoreCase("style"))
        {
          doPushStylesToStack(t,timestamp,aName,aValue,pos);
        }
      }
    }

    /**
     * Calls dispatchPushAndPop() once for every attribute of the tag. 
     * If there are no attributes (null==attributes, or 
     * getAttributeCount() returned zero), it is called with nulls, 
     * so that the tag itself may still push a style.
     */
    private void handleStartAndSimpleTags(HTML.Tag t,MutableAttributeSet attributes,int pos)
    {

      startTagTimestamp=Math.max(new Date().getTime(),startTagTimestamp+1);
      if (null==attributes)
      {
        dispatchPushAndPop(t,null,null,pos);
      }
      else
      {
        int attrCount=attributes.getAttributeCount();
        // When there are no attributes the tag is dispatched once with nulls. The loop after this
        // then runs zero times, so the tag is never dispatched twice.
        if (0==attrCount)
        {
          dispatchPushAndPop(t,null,null,pos);
        }
        Enumeration aNames=attributes.getAttributeNames();
        Object aValue=null;
        Object aName=null;

        while (aNames.hasMoreElements())
        {
          aName=aNames.nextElement();
          aValue=attributes.getAttribute(aName);
          // dispatchPushAndPop is called once per attribute. A start tag with several attributes
          // can therefore push several elements, all carrying the timestamp of the tag.
          dispatchPushAndPop(t,aName,aValue,pos);
        }
      }
    }

    private int countChars(String str,char ch)
    {
      int charPos=0;
      int charCount=0;
      while (charPos!=-1)
      {
        // The search starts at charPos+1, so a character at index 0 is never counted. For example,
        // ".a.b" counts 1.
        charPos=str.indexOf(ch,charPos+1);
        if (charPos!=-1)
        {
          charCount++;
        }
      }
      return charCount;
    }

    private String prependHTTP(String str)
    {
      int lastSlashIdx=str.lastIndexOf('/');
      String substr=str.substring(lastSlashIdx+1);
      if (substr.startsWith("www"))
      {
        return "http://"+substr;
      }
      if (1==countChars(substr,'.'))
      {
        return "http://www."+substr;
      }
      return "http://"+substr;
    }

    private boolean createStyleRun(TextStyleElement styleElem,int pos,int dataLength)
    {
      if (null==styleElem)
      {
        return false;
      }

      String valueStr;
      if (null==styleElem.valueObj)
      {
        valueStr="";
      }
      else
      {
        valueStr=styleElem.valueObj.toString().trim();
      }

      // basicElementKey must not be null here. doPushTagToStack leaves it null for tags such as P,
      // DIV or IMG, and it also stays null for a FONT tag whose attribute is not color, face or
      // size, but those elements never reach a style stack.
      if (styleElem.basicElementKey.equals(BasicElement.Foreground))
      {
        if (!valueStr.equals(""))
        {
          Color textColor=convertColorString(valueStr);
          if (null!=textColor)
          {
            addStyleRun(
              BasicElement.Foreground,
              textColor,
              pos,
              pos+dataLength
            );
            return true;
          }
        }
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Background))
      {
        if (!valueStr.equals(""))
        {
          Color textColor=convertColorString(valueStr);
          if (null!=textColor)
          {
            addStyleRun(
              BasicElement.Background,
              textColor,
              pos,
              pos+dataLength
            );
            return true;
          }
        }
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Bold))
      {
        addStyleRun(BasicElement.Bold,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Italic))
      {
        addStyleRun(BasicElement.Italic,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.BulletType))
      {
        addStyleRun(
          BasicElement.BulletType,
          BasicElement.BULLET_TYPE_PLAIN,
          pos,
          pos+dataLength
        );
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.FontFamily))
      {
        addStyleRun(BasicElement.FontFamily,valueStr,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.FontSize))
      {
        if (!valueStr.equals(""))
        {
          float fontSize=0;

          if ((HTML.Tag.H1==styleElem.tag)
            ||(HTML.Tag.H2==styleElem.tag)
            ||(HTML.Tag.H3==styleElem.tag)
            ||(HTML.Tag.H4==styleElem.tag)
            ||(HTML.Tag.H5==styleElem.tag)
            ||(HTML.Tag.H6==styleElem.tag))
          {
            // Heading elements store the tag name, for example "h2", in valueObj. The digit in it
            // selects the size.
            fontSize=convertHeadingTagToFontSize(valueStr);
          }
          else
          {
            fontSize=convertFontSize(valueStr);
          }

          Float fontSizeObj=new Float(fontSize);

          addStyleRun(BasicElement.FontSize,fontSizeObj,pos,pos+dataLength);
          return true;
        }
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Superscript))
      {
        addStyleRun(BasicElement.Superscript,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Subscript))
      {
        addStyleRun(BasicElement.Subscript,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Underline))
      {
        addStyleRun(BasicElement.Underline,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.StrikeThrough))
      {
        addStyleRun(BasicElement.StrikeThrough,Boolean.TRUE,pos,pos+dataLength);
        return true;
      }
      else if (styleElem.basicElementKey.equals(BasicElement.Hyperlink))
      {
        if (!valueStr.equals(""))
        {
          // Matching is by case-insensitive prefix, so "rsslink.com" is dropped just like "rss:"
          // would be.
          if (valueStr.regionMatches(true,0,"ftp",0,3)||valueStr.regionMatches(true,0,"sftp",0,4)||valueStr.regionMatches(true,0,"rss",0,3)||valueStr.regionMatches(true,0,"news",0,4)||valueStr.regionMatches(true,0,"nntp",0,4)||valueStr.regionMatches(true,0,"gopher",0,6)||valueStr.regionMatches(true,0,"telnet",0,6)||valueStr.regionMatches(true,0,"javascript",0,10))
          {
            // no hyperlink for these protocols
            return false;
          }
          if (valueStr.regionMatches(true,0,"mailto",0,6)||valueStr.regionMatches(true,0,"http",0,4))
          {
            // do nothing, these already carry their protocol
          }
          else
          {
            valueStr=prependHTTP(valueStr);
          }

          addStyleRun(
            BasicElement.Hyperlink,
            new Hyperlink(valueStr),
            pos,
            pos+dataLength
          );
          return true;
        }

      }
      return false;
    }

    /*
     * Applies the top style of every style stack to the text, then 
     * advances the running character position by its length.
     */
    @Override public void handleText(char data[],int pos)
    {

      TextStyleElement styleElem;
      // Each style run covers the characters [styledTextPosCtr, styledTextPosCtr+data.length). For
      // example, with the counter at 10 and a 5-character chunk, the run covers 10 to 15.
      for (int i=0; i<NUMBER_OF_STYLE_STACKS; i++)
      {
        if (0<textStyleStack[i].size())
        {
          styleElem=(TextStyleElement)textStyleStack[i].peek();
          // Only the top element of each stack is applied, so an inner tag overrides an outer one
          // of the same kind for as long as the inner tag is open.
          createStyleRun(styleElem,styledTextPosCtr,data.length);
        }
      }
      // The counter advances even when no stack held a style, so it stays in step with the plain
      // text inserted into doc. Every offset given to addStyleRun depends on this running total.
      styledTextPosCtr+=data.length;
    }

    @Override public void handleSimpleTag(javax.swing.text.html.HTML.Tag t,javax.swing.text.MutableAttributeSet a,int pos)
    {

      handleStartAndSimpleTags(t,a,pos);
    }

    @Override public void handleStartTag(HTML.Tag t,MutableAttributeSet a,int pos)
    {

      handleStartAndSimpleTags(t,a,pos);
    }

    @Override public void handleEndTag(HTML.Tag t,int pos)
    {
      if (HTML.Tag.P==t)
      {
        // the end of a paragraph counts as one character
        styledTextPosCtr++;
        paragraphRefCount--;
      }
      // This passes aName as null. doPopTagOrStyleFromStack uses only the tag and the timestamp
      // found on the top of tagStack.
      doPopTagOrStyleFromStack(t,null);
    }
  } // END OF: class HTMLparserCallbackHandler
}
