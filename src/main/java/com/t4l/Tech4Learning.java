/*
 * Central registry of file-suffix filters, suffix constants and resource-loading helpers. Each
 * filter getter builds its SuffixFileFilter on first call, stores it in a private static field and
 * returns that same instance afterwards. The combined filters are built by merging the smaller
 * cached ones, so asking for a combined filter first also creates its parts. getImage resolves a
 * classpath resource and is the base for createCursor, getIcon and getPIcon, while a static
 * initializer ties the debugging flag to the DEBUG debug mask.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SuffixFileFilter;
import com.t4l.swf.SWFUtilities;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Tech4Learning
{
  /**
   * These suffix constants are public and not final, and they carry no leading dot. A filter puts
   * their current values into its array when it is first built, so reassigning a constant later
   * leaves already-built filters unchanged.
   */
  public static String SHARE_3_FILE = "s3s";
  public static String SHARE_3_TEMPLATE = "s3t";
  public static String SHARE_4_FILE = "s4s";
  public static String SHARE_4_TEMPLATE = "s4t";
  public static String WEBBLENDER_FILE = "wbs";
  public static String WEBBLENDER_TEMPLATE = "wbx";
  public static String WEBBLENDERSHARE_FILE = "wbl";
  public static String TXT_FILE = "txt";
  public static String RTF_FILE = "rtf";
  public static String BUTTON_FILE = "button";
  public static String TWIST_FILE = "twi";
  public static String TWIST_TEMPLATE = "twx";
  public static String IMAGEBLENDER_FILE = "ibf";
  public static String IMAGEBLENDER_TEMPLATE = "ibx";
  public static String PIXIE_2_FILE = "pxi";
  public static String PIXIE_2_TEMPLATE = "pxt";
  public static String PIXIE_3_FILE = "p3i";
  public static String PIXIE_3_TEMPLATE = "p3t";
  public static String PIXIE_4_FILE = "p4i";
  public static String PIXIE_4_TEMPLATE = "p4t";
  public static String PIXIE_MOBILE_FILE = "p3m";
  public static String PIXIE_MOBILE_TEMPLATE = "p3mt";
  public static String WIXIE_FILE = "wxi";
  public static String WIXIE_TEMPLATE = "wxt";
  public static String F5D_FILE = "f5d";
  public static String FRV_FILE = "frv";
  public static String FRA_FILE = "fra";
  public static String VBD_FILE = "vbd";

  /**
   * Caches for the lazily built filters; each stays null until its getter is first called.
   */
  private static SuffixFileFilter T4L_FILEFILTER;
  private static SuffixFileFilter T4L_TEMPLATE_FILEFILTER;
  private static SuffixFileFilter TWIST_FILEFILTER;
  private static SuffixFileFilter IB_FILEFILTER;
  private static SuffixFileFilter PIXIE_2_FILEFILTER;
  private static SuffixFileFilter PIXIE_3_FILEFILTER;
  private static SuffixFileFilter PIXIE_4_FILEFILTER;
  private static SuffixFileFilter PIXIE_MOBILE_FILEFILTER;
  private static SuffixFileFilter WIXIE_FILEFILTER;
  private static SuffixFileFilter WB_FILEFILTER;
  private static SuffixFileFilter WB_TEMPLATE_FILEFILTER;
  private static SuffixFileFilter FR_VBD_FILEFILTER;
  private static SuffixFileFilter WBSHARE_FILEFILTER;
  private static SuffixFileFilter BUTTON_FILEFILTER;
  private static SuffixFileFilter SNIPPET_FILEFILTER;
  private static SuffixFileFilter BLENDER_FILEFILTER;
  private static SuffixFileFilter GRAPHIC_FILEFILTER;
  private static SuffixFileFilter GRAPHIC_AND_IMAGE_FILEFILTER;
  private static SuffixFileFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
  private static SuffixFileFilter GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;
  private static SuffixFileFilter TEXT_FILEFILTER;
  
  /**
   * Tests prefixes and exact IDs in this order: "IBX" starts with "IB" and gets getIBFileFilter,
   * "SH…" IDs get the WB filter, and "PX5" matches nothing and gets null, as does a null ID.
   */
  public static SuffixFileFilter getCurrentApplicationFileFilter()
  {
    String appID = Application.getAbbreviatedApplicationID();
    if( appID == null ) return null;
    if( appID.startsWith( "FR" ) ) return getFRVBDFileFilter();
    if( appID .startsWith( "IB" ) ) return getIBFileFilter();
    if( appID.equals( "PX2") ) return getPixie2FileFilter();
    if( appID.equals( "PX3") ) return getPixie3FileFilter();
    if( appID.equals( "PX4") ) return getPixie4FileFilter();
    if( appID.startsWith( "SH") ) return getWBFileFilter();
    return null;
  }
  
  public static SuffixFileFilter getTwistFileFilter()
  {
    // Built once from the document and template suffixes; later calls return the cached instance,
    // and the other single-product getters follow the same pattern.
    if( TWIST_FILEFILTER == null ) TWIST_FILEFILTER = ( new SuffixFileFilter( new String[] { TWIST_FILE , TWIST_TEMPLATE }) );
    return TWIST_FILEFILTER;
  }
  
  public static SuffixFileFilter getIBFileFilter()
  {
    if( IB_FILEFILTER == null ) IB_FILEFILTER = ( new SuffixFileFilter( new String[] { IMAGEBLENDER_FILE , IMAGEBLENDER_TEMPLATE }) );
    return IB_FILEFILTER;
  }
  
  public static SuffixFileFilter getButtonFileFilter()
  {
    if( BUTTON_FILEFILTER == null ) BUTTON_FILEFILTER = ( new SuffixFileFilter( new String[] { BUTTON_FILE }) );
    return BUTTON_FILEFILTER;
  }
  
  public static SuffixFileFilter getPixie2FileFilter()
  {
    if( PIXIE_2_FILEFILTER == null ) PIXIE_2_FILEFILTER = ( new SuffixFileFilter( new String[] { PIXIE_2_FILE , PIXIE_2_TEMPLATE }) );
    return PIXIE_2_FILEFILTER;
  }
  
  public static SuffixFileFilter getPixie3FileFilter()
  {
    if( PIXIE_3_FILEFILTER == null ) PIXIE_3_FILEFILTER = ( new SuffixFileFilter( new String[] { PIXIE_3_FILE , PIXIE_3_TEMPLATE }) );
    return PIXIE_3_FILEFILTER;
  }
  
  public static SuffixFileFilter getPixie4FileFilter()
  {
    if( PIXIE_4_FILEFILTER == null ) PIXIE_4_FILEFILTER = ( new SuffixFileFilter( new String[] { PIXIE_4_FILE , PIXIE_4_TEMPLATE }) );
    return PIXIE_4_FILEFILTER;
  }
  
  public static SuffixFileFilter getPixieMobileFileFilter()
  {
    if( PIXIE_MOBILE_FILEFILTER == null ) PIXIE_MOBILE_FILEFILTER = 
      ( new SuffixFileFilter( new String[] { PIXIE_MOBILE_FILE , PIXIE_MOBILE_TEMPLATE }) );
    return PIXIE_MOBILE_FILEFILTER;
  }
  
  public static SuffixFileFilter getWixieFileFilter()
  {
    if( WIXIE_FILEFILTER == null ) WIXIE_FILEFILTER =
      ( new SuffixFileFilter( new String[] { WIXIE_FILE , WIXIE_TEMPLATE }) );
    return WIXIE_FILEFILTER;
  }
  
  public static SuffixFileFilter getWBFileFilter()
  {
    // Covers the Share 4, Share 3 and WebBlender document and template suffixes plus the
    // WEBBLENDERSHARE suffix.
    if( WB_FILEFILTER == null ) WB_FILEFILTER =
      ( new SuffixFileFilter( new String[] { SHARE_4_FILE, SHARE_4_TEMPLATE, SHARE_3_FILE, SHARE_3_TEMPLATE, WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE }) );
    return WB_FILEFILTER;
  }
  
  public static SuffixFileFilter getWBTemplateFileFilter()
  {
    // Template-only subset of the WB suffixes.
    if( WB_TEMPLATE_FILEFILTER == null ) WB_TEMPLATE_FILEFILTER =
      ( new SuffixFileFilter( new String[] { SHARE_4_TEMPLATE, SHARE_3_TEMPLATE, WEBBLENDER_TEMPLATE }) );
    return WB_TEMPLATE_FILEFILTER;
  }
  
  public static SuffixFileFilter getFRVBDFileFilter()
  {
    if( FR_VBD_FILEFILTER == null ) FR_VBD_FILEFILTER =
      ( new SuffixFileFilter( new String[] { F5D_FILE, FRV_FILE, FRA_FILE, VBD_FILE }) );
    return FR_VBD_FILEFILTER;
  }
  
  public static SuffixFileFilter getWBShareFileFilter()
  {
    // Mixes the WebBlender template suffix with the share-file suffix.
    if( WBSHARE_FILEFILTER == null ) WBSHARE_FILEFILTER =
      ( new SuffixFileFilter( new String[] { WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE }) );
    return WBSHARE_FILEFILTER;
  }
  
  public static SuffixFileFilter getSnippetFileFilter()
  {
    // Accepts both the singular and the plural snippet suffix.
    if( SNIPPET_FILEFILTER == null ) SNIPPET_FILEFILTER = 
      ( new SuffixFileFilter( new String[] { "snippet", "snippets" }) );
    return SNIPPET_FILEFILTER;
  }
  
  public static SuffixFileFilter getBlenderFileFilter()
  {
    if( BLENDER_FILEFILTER == null ) BLENDER_FILEFILTER =
      ( new SuffixFileFilter( new String[] { "blender"}));
    return BLENDER_FILEFILTER;
  }
  
  /**
   * A plain suffix list, independent of the filter caches. It is filled during class
   * initialization after the constants above, so each entry holds that constant's value at that
   * moment. Unlike getGraphicFileFilter, it also lists the Pixie 3, Pixie 4 and button suffixes.
   */
  public final static String[] GRAPHIC_SUFFIXES =
  {
    TWIST_FILE , TWIST_TEMPLATE,
    IMAGEBLENDER_FILE , IMAGEBLENDER_TEMPLATE,
    PIXIE_2_FILE, PIXIE_2_TEMPLATE,
    PIXIE_3_FILE, PIXIE_3_TEMPLATE,
    PIXIE_4_FILE, PIXIE_4_TEMPLATE,
    "snippet", "snippets",
    "button"
  };
  
  public static SuffixFileFilter getGraphicFileFilter()
  {
    if( GRAPHIC_FILEFILTER == null )
    {
      // Chains merge calls on the cached part filters, so calling this first also builds the
      // Twist, snippet, Pixie 2 and IB caches. The description is set only on the merged result.
      GRAPHIC_FILEFILTER = 
        getTwistFileFilter()
          .merge( getSnippetFileFilter() )
          .merge( getPixie2FileFilter() )
          .merge( getIBFileFilter() );
      GRAPHIC_FILEFILTER.setDescription( Strings.Get( "Tech4Learning.SupportedImages" ) );
    }
    return GRAPHIC_FILEFILTER;
  }
  
  public static SuffixFileFilter getTech4LearningFileFilter()
  {
    if( T4L_FILEFILTER == null )
    {
      // Merges eleven cached part filters, from Twist through Wixie, including snippet and
      // blender. It uses the same description key as getGraphicFileFilter.
      T4L_FILEFILTER = 
        getTwistFileFilter()
          .merge( getSnippetFileFilter() )
          .merge( getBlenderFileFilter() )
          .merge( getPixie2FileFilter() )
          .merge( getPixie3FileFilter() )
          .merge( getPixie4FileFilter() )
          .merge( getIBFileFilter() )
          .merge( getWBFileFilter() )
          .merge( getFRVBDFileFilter() )
          .merge( getPixieMobileFileFilter() )
          .merge( getWixieFileFilter() );
      T4L_FILEFILTER.setDescription( Strings.Get( "Tech4Learning.SupportedImages" ) );
    }
    return T4L_FILEFILTER;
  }
  
  public static SuffixFileFilter getTech4LearningTemplateFileFilter()
  {
    if( T4L_TEMPLATE_FILEFILTER == null )
    {
      // Built directly from template suffixes instead of by merging, and it gets no description
      // here.
      T4L_TEMPLATE_FILEFILTER = new SuffixFileFilter( new String[] { SHARE_4_TEMPLATE, SHARE_3_TEMPLATE, WEBBLENDER_TEMPLATE, IMAGEBLENDER_TEMPLATE, PIXIE_2_TEMPLATE, PIXIE_3_TEMPLATE, PIXIE_4_TEMPLATE, TWIST_TEMPLATE } ) ;
    }
    return T4L_TEMPLATE_FILEFILTER;
  }
  
  public static SuffixFileFilter getGraphicImageFileFilter()
  {
    if( GRAPHIC_AND_IMAGE_FILEFILTER == null )
    {
      // Adds the ImageUtilities suffixes to the graphic filter. The next two getters stack on this
      // one, so the chain runs graphic, then image, then movie, then SWF.
      GRAPHIC_AND_IMAGE_FILEFILTER = 
        getGraphicFileFilter().merge( ImageUtilities.getFilenameFilter() );
      GRAPHIC_AND_IMAGE_FILEFILTER.setDescription( Strings.Get( "Tech4Learning.SupportedFiles" ) );
    }
    return GRAPHIC_AND_IMAGE_FILEFILTER;
  }
  
  /**
   * Same localized text that the image, movie and SWF combined filters use as their description.
   */
  public static String getSupportedFilesText()
  {
    return Strings.Get( "Tech4Learning.SupportedFiles" );
  }
  
  public static SuffixFileFilter getGraphicImageMovieFileFilter()
  {
    if( GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null )
    {
      GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = 
        getGraphicImageFileFilter().merge( MovieUtilities.getFilenameFilter() );
      GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER.setDescription( Strings.Get( "Tech4Learning.SupportedFiles" ) );
    }
    return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
  }
  
  public static SuffixFileFilter getGraphicImageMovieSWFFileFilter()
  {
    if( GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER == null )
    {
      GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER = 
        getGraphicImageMovieFileFilter().merge( SWFUtilities.getFilenameFilter() );
      GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER.setDescription( Strings.Get( "Tech4Learning.SupportedFiles" ) );
    }
    return GRAPHIC_AND_IMAGE_AND_MOVIE_AND_SWF_FILEFILTER;
  }
  
  public static SuffixFileFilter getTextFileFilter()
  {
    if( TEXT_FILEFILTER == null )
    {
      TEXT_FILEFILTER = new SuffixFileFilter( new String[] { Tech4Learning.TXT_FILE, Tech4Learning.RTF_FILE } );
    }
    return TEXT_FILEFILTER;
  }
  
  private static SuffixFileFilter SUPPORTED_PODCAST_FILES;
  
  public static SuffixFileFilter getPodcastFileFilter()
  {
    if( SUPPORTED_PODCAST_FILES == null )
    {
      // Passes the description to the constructor instead of calling setDescription afterwards.
      SUPPORTED_PODCAST_FILES = 
        new SuffixFileFilter( 
            new String[] { "m4a", "mp3", "mov", "mp4", "m4v", "pdf" },
            Strings.Get( "netcastChannelEditorSupportedFiles" ) );
    }
    return SUPPORTED_PODCAST_FILES;
  }

  /**
   * Shared frame icon; it stays null until some caller assigns it.
   */
  public static Image frameIconImage = null;

  /**
   * Starts false and changes only through setDebugging, whether called directly or by the DEBUG
   * mask listener below.
   */
  private static boolean debugging;
  /**
   * Registers the listener during class initialization, so the flag follows later DEBUG mask
   * changes. It does not read the mask at registration, so an already-active mask is reflected
   * only after its next change event.
   */
  static
  {
    Debugger.Mask.DEBUG.addStaticChangeListener
    (
      new ChangeListener()
      {
        public void stateChanged( ChangeEvent evt )
        {
          setDebugging( Debugger.Mask.DEBUG.isActive() );
        }
      }
    );
  }

  public static boolean isDebugging()
  {
    return debugging;
  }
  
  /**
   * A direct call holds only until the next DEBUG mask change event overwrites the flag.
   */
  public static void setDebugging( boolean debugging )
  {
    Tech4Learning.debugging = debugging;
  }

  /**
   * Rejects a null path before lookup, then resolves it with Class.getResource, so a path without
   * a leading slash is relative to the com/t4l package. A missing resource throws
   * NullPointerException whose message includes the path.
   */
  public static BufferedImage getImage( String res )
  {
    if( res == null )
    {
      throw( new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) ) );
    }
    URL u = Tech4Learning.class.getResource( res );
    if( u == null )
    {
      throw( new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) + ": \"" + res + "\"" ) );
    }
    return ImageUtilities.createBufferedImage( u );
  }

  /**
   * Creates a custom cursor from an image resource; returns null when headless.
   */
  public static Cursor createCursor( String location, Point hotSpot, String name )
  {
    // getImage already throws for a missing resource; this check covers a null coming back from
    // image creation.
    BufferedImage cursorImage = getImage( location );
    if( cursorImage == null )
    {
      throw( new NullPointerException( Strings.Get( "Tech4Learning.MissingResourceError" ) + ": \"" + location + "\"" ) );
    }
    Cursor cursor = null;
    Toolkit kit = Toolkit.getDefaultToolkit();
    // In a headless environment cursor creation is skipped and null is returned, so callers must
    // handle a null cursor.
    if( ! GraphicsEnvironment.isHeadless() )
    {
      // The source is copied unscaled into an ARGB image of the toolkit's preferred size. With a
      // 32x32 best size and a 16x16 source, the source fills the top-left 16x16 corner, and a
      // source larger than the best size is cropped. The hot spot passes through unchanged, which
      // fits because drawing starts at 0,0.
      Dimension cursorSize = kit.getBestCursorSize( cursorImage.getWidth(), cursorImage.getHeight() );
      BufferedImage promoteImage = ImageUtilities.checkoutImage( cursorSize.width, cursorSize.height, BufferedImage.TYPE_INT_ARGB, true );
      Graphics2D gr = promoteImage.createGraphics();
      gr.drawImage( cursorImage, 0, 0, null );
      gr.dispose();
      cursorImage = promoteImage;
      cursor = kit.createCustomCursor( cursorImage, hotSpot, name );
    }
    return cursor;
  }

  public static LocalizedImageIcon getIcon( String iconLocation )
  {
    // Throws as getImage does when the resource is missing.
    return new LocalizedImageIcon( getImage( iconLocation ) );
  }

  /**
   * OSTricks.usingMac selects the first path and otherwise the second. Only the selected path is
   * loaded, so the other need not exist.
   */
  public static ImageIcon getPIcon( String cssiconPlatformLocation, String cssiconLocation )
  {
    ImageIcon icon;
    if( OSTricks.usingMac )
    {
      icon = new ImageIcon( getImage( cssiconPlatformLocation ) );
    }
    else
    {
      icon = new ImageIcon( getImage( cssiconLocation ) );
    }
    return icon;
  }
}
