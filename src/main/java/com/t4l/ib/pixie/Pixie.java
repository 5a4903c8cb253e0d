/*
 * Starts the painting application and keeps track of which canvas children are the painting layer
 * and the background, using a Boolean TRUE stored under MAIN_IMAGE_KEY or BACKGROUND_IMAGE_KEY.
 * main fills a SpecificPixieParameters with splash and layout settings, then runs doPreInitTasks,
 * constructs Pixie, and finally runs doPostInitTasks; that order matters because the splash is
 * created in the first step and disposed by showWindow, which the last step posts to the event
 * thread. makeFrame sets the volatile frameMade flag, which a startup job polls so the initializer
 * stays busy until the frame exists. The static helpers find, adopt, create and re-normalize the
 * painting layer, and a deprecation filter reports canvases whose layer markers are inconsistent.
 */
package com.t4l.ib.pixie;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorDialog;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SVGImageToolkit;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.jfx.JFXMiddleMan;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasThumbnail;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTransformableGroup;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualTransformHandles;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/** The main class for the Pixie application.
  * @see com.t4l.Application */
public class Pixie extends Application
{
private static final String APPLICATION_NAME = "Pixie";
private static final float  APPLICATION_VERSION = 4.0f;

/** This key allows a single image visual member to be identified in the model tree as the principal image to be blended. */
public static final String MAIN_IMAGE_KEY = "main image";

/** This key allows a single image visual member to be identified in the model tree as a background image. */
public static final String BACKGROUND_IMAGE_KEY = "background image";

public static final String SHOW_HANDLES_KEY = "show.transform.controls";

public static final String IMPORT_SCALING_KEY = "image.scaling";
public static final String IMPORT_SCALING_SAVED_KEY = "image.scaling.saved";

public static final int IMPORT_SCALING_ORIGINAL = 0;
public static final int IMPORT_SCALING_LARGE = 1;
public static final int IMPORT_SCALING_MEDIUM = 2;
public static final int IMPORT_SCALING_SMALL = 3;

public static final int IMPORT_SCALING_SUPER = 4;

public static final String SHARE_APPLICATION_KEY = "share.application";
public static final String SHARE_APPLICATION_WEBBLENDER = "share.application.webblender";
public static final String SHARE_APPLICATION_SHARE = "share.application.share";

public static final String SOUND_PLAY_ON_OPEN_KEY = "image.soundplay";

/** When true, Pixie-Home-specific text will be shown. */
protected static boolean isHomeEdition = false;
/**
 * getResource resolves the path relative to the Tech4Learning class's package and yields null when
 * the resource is absent.
 */
protected static URL aboutBoxImageURL = Tech4Learning.class.getResource( "ib/pixie/resources/pixieAbout.png" );
protected static String applicationInitials = "PX";
protected static URL appFrameIconURL = Tech4Learning.class.getResource( "ib/pixie/resources/pixieFrame.png" );
public static URL getAboutBoxImageURL()
 { return( aboutBoxImageURL ); }
public static String getApplicationInitials()
 { return( applicationInitials ); }
public static URL getAppFrameIconURL()
 { return( appFrameIconURL ); }

/**
 * Stops at the first element that passes isMainImage; an empty array gives false, null elements
 * are skipped because isMainImage(null) is false, and a null array throws NullPointerException.
 */
public static boolean containsMainImage( Object[] obj )
 {
  for( int index=0; index<obj.length; index++ )
   {
    if( isMainImage( obj[index] ) )
     { return( true ); }
   }
  return( false );
 }

/**
 * Returns the first marked element after passing it through validateMainImage, so this lookup can
 * move the image to the origin and clear two of its values. The cast assumes only VisualImage
 * members carry the main marker.
 */
public static VisualImage getMainImage( Object[] obj )
 {
  for( int index=0; index<obj.length; index++ )
   {
    if( isMainImage( obj[index] ) )
     { return( validateMainImage( (VisualImage)obj[index] ) ); }
   }
  return( null );
 }

/**
 * Unlike the main-image lookup, this checks only the marker, with no parent test and no
 * normalization.
 */
public static VisualImage getBackgroundImage( Object[] obj )
 {
  for( int index=0; index<obj.length; index++ )
   {
    if( isBackgroundImage( obj[index] ) )
     { return( (VisualImage)obj[index] ); }
   }
  return( null );
 }

/** Creates a white canvas sized to the painting layer, with the painting layer as its main image. */
public static VisualCanvas createCanvas( VisualImage paintingLayer )
 {
  // The canvas takes its size from the layer, and the layer is marked before it is added, so it is
  // the painting layer from its first appearance on the canvas.
  VisualCanvas canvas = new VisualCanvas( Color.white, paintingLayer.getWidth(), paintingLayer.getHeight() );
  paintingLayer.setValue( MAIN_IMAGE_KEY, Boolean.TRUE );
  canvas.add( paintingLayer );
  return( canvas );
 }

/** Returns the main image of the canvas, creating (or adopting) a painting layer if none is marked yet. */
public static VisualImage getMainImage( VisualCanvas canvas )
 {
  // A null canvas returns null without creating any layer.
  if( canvas == null )
   { return( null ); }
  VisualTextBox.getNameTextBox( canvas, true );
  canvas.loadFully( null );
  // First pass: a child already marked as main wins and is returned normalized, so no second layer
  // is ever created while one is marked.
  for( int index=0; index<canvas.getChildCount(); index++ )
   {
    if( isMainImage( canvas.getChildAt( index ) ) )
     { return( validateMainImage( (VisualImage)canvas.getChildAt( index ) ) ); }
   }
  VisualImage mainImage = null;
  // The first child may serve as the painting layer if it exactly covers the canvas.
  if( canvas.getChildCount() > 0 )
   {
    // Adoption test: the first child must be a VisualImage whose width and height match the canvas
    // within 0.1, whose bounds start within 0.1 of the origin, with an identity transform and no
    // background marker. For an 800x600 canvas, an 800x600 image at (0,0) is adopted, while the
    // same image at x=1 or scaled by a transform is not.
    VisualMember member = (VisualMember)canvas.getChildAt( 0 );
    if( member instanceof VisualImage )
     {
      mainImage = (VisualImage)member;
      if( !( Math.abs( mainImage.getWidth() - canvas.getWidth() ) < 0.1 )
          || !( Math.abs( mainImage.getHeight() - canvas.getHeight() ) < 0.1 )
          || !( Math.abs( mainImage.getBounds().getX() ) < 0.1 ) || !( Math.abs( mainImage.getBounds().getY() ) < 0.1 )
          || !mainImage.getTransform().isIdentity() || Boolean.TRUE.equals( mainImage.getValue( BACKGROUND_IMAGE_KEY ) ) )
       { mainImage = null; }
     }
   }
  if( mainImage == null )
   {
    // Finds the first image marked as background; the index stays -1 when there is none.
    int bgImageIndex = -1;
    for( int index=0; index<canvas.getChildCount(); index++ )
     {
      VisualMember member = (VisualMember)canvas.getChildAt( index );
      if( member instanceof VisualImage && Boolean.TRUE.equals( member.getValue( BACKGROUND_IMAGE_KEY ) ) )
       {
        bgImageIndex = index;
        break;
       }
     }
    // A fresh transparent ARGB image the size of the canvas becomes the new painting layer.
    BufferedImage bufferedImage = ImageUtilities.createBufferedImage( canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true );
    mainImage = new VisualImage( bufferedImage );
    // Place the new painting layer directly above the background image, if there is one.
    int insertionIndex = bgImageIndex > -1 ? bgImageIndex + 1 : 0;
    canvas.insert( mainImage, insertionIndex, true );
   }
  // Both an adopted child and a newly created one are renamed and marked here, so the next call
  // finds it in the first pass.
  mainImage.setName( "Painting Canvas" );
  mainImage.setValue( MAIN_IMAGE_KEY, Boolean.TRUE );
  return( validateMainImage( mainImage ) );
 }

/**
 * Returns the first child carrying the background marker, or null for a null canvas or when none
 * is marked.
 */
public static VisualMember getBackgroundImage( VisualCanvas canvas )
 {
  if( canvas == null )
   { return( null ); }
  for( int index=0; index<canvas.getChildCount(); index++ )
   {
    if( isBackgroundImage( canvas.getChildAt( index ) ) )
     { return( (VisualMember)canvas.getChildAt( index ) ); }
   }
  return( null );
 }

/**
 * All three tests must pass: the object is a VisualMember, its parent is a VisualCanvas, and its
 * MAIN_IMAGE_KEY value equals Boolean.TRUE. A marked image nested inside a group therefore returns
 * false, as does one marked with Boolean.FALSE.
 */
public static boolean isMainImage( Object obj )
 {
  if( obj == null )
   { return( false ); }
  if( obj instanceof VisualMember )
   {
    if( !( ((VisualMember)obj).getParent() instanceof VisualCanvas ) )
     { return( false ); }
    Object value = ((VisualMember)obj).getValue( MAIN_IMAGE_KEY );
    if( value == null )
     { return( false ); }
    return( value.equals( Boolean.TRUE ) );
   }
  return( false );
 }

/**
 * True only for a one-element array whose element is the main image; an empty array or a selection
 * of two members including the main image gives false.
 */
public static boolean isMainImage( Object[] obj )
 {
  if( obj.length == 1 && isMainImage( obj[0] ) )
   { return( true ); }
  return( false );
 }

/** Moves the main image back to the origin and clears values that do not apply to a painting layer. */
private static VisualImage validateMainImage( VisualImage image )
 {
  // Images that fail isMainImage, including marked ones not directly on a canvas, come back
  // unchanged.
  if( !isMainImage( image ) )
   { return( image ); }
  Rectangle2D bounds = image.getBounds();
  // The check uses exact comparison, but the debug exception fires only beyond 0.001. An offset of
  // 0.0005 is silently translated away; an offset of 0.5 throws when debugging and is otherwise
  // translated by -0.5.
  if( bounds.getX() != 0.0 || bounds.getY() != 0.0 )
   {
    if( ( Math.abs( bounds.getX() ) > 0.001 || Math.abs( bounds.getY() ) > 0.001 ) && Debugger.isDebugging() )
     { throw new IllegalStateException(); }
    image.translate( -bounds.getX(), -bounds.getY() );
   }
  image.setValue( "encodeImageAsJPEG", null );
  image.setValue( "originalFileName", null );
  image.setValue( MAIN_IMAGE_KEY, Boolean.TRUE );
  return( image );
 }

/**
 * Unlike isMainImage, the member need not have a VisualCanvas parent; any VisualMember whose value
 * equals Boolean.TRUE qualifies.
 */
public static boolean isBackgroundImage( Object obj )
 {
  if( obj == null )
   { return( false ); }
  if( obj instanceof VisualMember )
   {
    Object value = ((VisualMember)obj).getValue( BACKGROUND_IMAGE_KEY );
    if( value == null )
     { return( false ); }
    return( value.equals( Boolean.TRUE ) );
   }
  return( false );
 }

/** Reports elapsed startup times when debugging. */
protected static class DebugHelper
{
  /**
   * pixieStart is set once for total startup time, while start is reset by each report so every
   * report prints the interval since the previous one.
   */
  long pixieStart = -1L;
  long start = -1L;
  String name = "";
  /**
   * Stays false until doPreInitTasks copies Debugger.isDebugging() into it, so reports made before
   * then print nothing.
   */
  boolean isDebuggingTime = false;

  protected DebugHelper( String name )
   { this.name = name; }

  /**
   * With start at 1000 and a call at 1250, prints "Pixie session: 250" and moves start to 1250.
   */
  void report( String info )
   {
    if( isDebuggingTime )
     {
      System.out.println( name + " " + info + " " + ( System.currentTimeMillis() - start ) );
      start = System.currentTimeMillis();
     }
   }
}

/**
 * The files are turned into string arguments and handled like command-line arguments.
 */
public Pixie( File[] filesToOpen )
{ this( createStringArguments( filesToOpen ) ); }

/**
 * Passes true for forceUseNew.
 */
public Pixie( String[] newArguments )
 { this( newArguments, true ); }

/**
 * Posted to the event thread by doPostInitTasks; it needs splash to have been created by
 * initializeSplashAndAbout, otherwise the dispose call fails with a NullPointerException.
 */
static Runnable showWindow =
new Runnable()
{
	public void run()
	 {
		waitForFirstInstance();
		showFrame( runtimeInstance.frame );
    splash.dispose();
	 }
};

public Pixie( String[] newArguments, boolean forceUseNew )
 {
  initialize( newArguments, forceUseNew );
 }

/** True once the frame has been made. */
private static volatile boolean frameMade = false;
/**
 * Created in initializeSplashAndAbout and disposed by showWindow once the frame is shown.
 */
private static SplashScreen splash;

/* @see com.t4l.Application#makeFrame() */
@Override
protected void makeFrame()
 {
  // The finally block sets frameMade even when building PixieFrame throws, so the startup job that
  // polls it still ends; in that case frame is not assigned.
  try
  { frame = new PixieFrame( null ); }
  catch( Throwable t )
  { t.printStackTrace(); }
  finally
   { frameMade = true; }
 }

/**
 * Carries main's startup settings into doPreInitTasks, initializeSplashAndAbout and
 * doPostInitTasks, which read the private fields directly; specificPixieClass is what gets
 * registered for single-JVM handling and document opening.
 */
protected static class SpecificPixieParameters
{
	private DebugHelper debugHelper;
  private String[] args;
  private Class<? extends Pixie> specificPixieClass;
  private Color splashScreenTextColor;
  private float splashScreenTextAlignment;
  private Color splashScreenBackgroundColor;
  private URL splashScreenURL;
  private int splashScreenWidth;
  private int splashScreenHeight;
  private GridBagConstraints splashScreenTextGBC;
  private GridBagConstraints splashScreenLinkGBC;
  private boolean splashScreenCenterLoadingText;

	protected SpecificPixieParameters( DebugHelper debugHelper, String[] args, Class< ? extends Pixie> specificPixieClass, Color splashScreenTextColor,
	    float splashScreenTextAlignment, Color splashScreenBackgroundColor, URL splashScreenURL, int splashScreenWidth, int splashScreenHeight,
	    GridBagConstraints splashScreenTextGBC, GridBagConstraints splashScreenLinkGBC, boolean splashScreenCenterLoadingText)
	{
		this.debugHelper = debugHelper;
  	this.args = args;
		this.specificPixieClass = specificPixieClass;
		this.splashScreenTextColor = splashScreenTextColor;
		this.splashScreenTextAlignment = splashScreenTextAlignment;
		this.splashScreenBackgroundColor = splashScreenBackgroundColor;
		this.splashScreenURL = splashScreenURL;
		this.splashScreenWidth = splashScreenWidth;
		this.splashScreenHeight = splashScreenHeight;
		this.splashScreenTextGBC = splashScreenTextGBC;
		this.splashScreenLinkGBC = splashScreenLinkGBC;
  	this.splashScreenCenterLoadingText = splashScreenCenterLoadingText;
	}
}

/**
 * Must run before a Pixie is constructed: it creates the splash, initializes toolkits and sets
 * static defaults that the frame and documents rely on.
 */
protected static void doPreInitTasks(SpecificPixieParameters pixieParameters)
 {
  pixieParameters.debugHelper.pixieStart = System.currentTimeMillis();
  
  // Runs before isDebuggingTime is read from Debugger.isDebugging(), so debugging switched on by
  // the arguments also enables the timing reports.
  initializeDebugger( pixieParameters.args );
  
    // Use a long EDT ping interval during startup.
  ThreadSafetyMonitor.setStaticEDTPingInterval( 20000 );
  
  pixieParameters.debugHelper.isDebuggingTime = Debugger.isDebugging();
  
  pixieParameters.debugHelper.start = System.currentTimeMillis();
  SessionManager.initialize( getApplicationName(), getApplicationVersion(), true );
  
  pixieParameters.debugHelper.report("session:");
  
    // Ensure we don't allow multiple JVMs for the same application to exist.
  if( !JVMConsolidator.initialize( pixieParameters.specificPixieClass, pixieParameters.args) )
  {
      System.out.println( "Deferred to an existing JVM.  Shutting down..." );
      System.exit( 0 );
      return;
  } 
	
  pixieParameters.debugHelper.report("JVMConsol:");
	
  // Printed every time, whether or not debugging is on.
  System.out.println( "Loading splash after: " + ( System.currentTimeMillis() - pixieParameters.debugHelper.pixieStart ) + "ms" );
  
  Application.setLookAndFeel();
  Application.checkProfiler();
	
  // Registration is checked before the splash appears, so any registration dialog comes up with no
  // splash on screen.
  checkRegistration();
  
  Application.lightPanel = ImageBlender.LIGHT_BLUE;
  Application.inspectorBackground = null;
  Application.inspectorLabelBackground = new Color( 11585510 );
  Application.workspaceBackground = new Color( 10139870 );
	
  pixieParameters.debugHelper.start = System.currentTimeMillis();
  
  // Creates the splash that showWindow later disposes.
  initializeSplashAndAbout(pixieParameters);
  
  // This needs to be set BEFORE the ImageUtilities are initialized
  SVGImageToolkit.RASTERIZE_OK = true;
  ImageUtilities.initialize();
  
  pixieParameters.debugHelper.report("image utils:");

  checkOSRequirements( 1.5f, OSTricks.OperatingSystem.MAC_10_4, OSTricks.OperatingSystem.WIN_XP, Application.getApplicationName() );
  checkCPURequirements( new int[]{512,700}, new int[]{512,700}, getApplicationName(), false  );
  checkScreenRequirements( null, new Dimension( 800, 600 ), getApplicationName(), false, true, true );

  // Startup cannot continue without the file manager: an error dialog is shown and the process
  // exits with status 1.
  if( !FileManager.initialize( Application.getApplicationName() ) )
	{
  	ErrorDialog.show( null, Strings.Get("FileManagerStartupError", Application.getApplicationName() ), false, true, true );
    System.exit(1);
	}

  // Keep the initializer busy until the frame has been made.
  JobManager.initializer.addJob(
    new Job()
     {
      // Polls every 500 ms until makeFrame sets frameMade; an interrupt only yields and the loop
      // keeps polling.
      public void run()
       {
        while( !frameMade )
         {
          try
           { Thread.sleep( 500 ); }
          catch (InterruptedException e)
           { Thread.yield(); }
         }
       }

      public int getPriority()
       { return( 100 ); /* high priority */ }
    }
   );

  // Only raises the limit: a value of 120 becomes 170, while 200 is left alone.
  if( VisualCanvasThumbnail.MAX_THUMBNAIL_DIMENSION < 170 )
	 {
    // Bump up size of thumbnails for better quality.
    VisualCanvasThumbnail.MAX_THUMBNAIL_DIMENSION = 170;
   }

  // Registers specificPixieClass as the opener for documents handled by the registrar.
  OpenDocumentManager.addDocumentOpener( PixieRegistrar.global, pixieParameters.specificPixieClass );
  
  pixieParameters.debugHelper.report("OpenDocumentManager:");
  
  VisualTransformHandles.SHOW_UNCLIPPED_SPACE = false;
  
  // Reads the roaming preference, which defaults to true when unset.
  VisualTransformHandles.CONSTRAIN_HANDLES = PreferenceManager.roaming.getBoolean( "scalingHandles.constrainToPage", true );
  
  pixieParameters.debugHelper.report("VisualTransformHandler:");
  
  VisualImage.RESIZE_IMAGES_FOR_SELECTION = false;
  
  pixieParameters.debugHelper.report("VisualImage:");
  
  // Round image translations to whole pixels.
  TranslateAction.ROUND_IMAGE_TRANSLATIONS = true;
  
  pixieParameters.debugHelper.report("TranslateAction:");
  
  // Determine the maximum image size from the preferences.
  int maxImageWidth = Math.max( PreferenceManager.roaming.getInt( "pixie.maxImageWidth", -1 ),
                              Math.max( PreferenceManager.roaming.getInt( "pixie.defaultWidth", -1 ),
                                        2048 /* default max image width */ ) );
  int maxImageHeight = Math.max( PreferenceManager.roaming.getInt( "pixie.maxImageHeight", -1 ),
                                 Math.max( PreferenceManager.roaming.getInt( "pixie.defaultHeight", -1 ),
                                           2048 /* default max image height */ ) );
  // Use square maximum dimensions.
  int max = Math.max( maxImageWidth, maxImageHeight );
  // With no preferences set, each call returns -1 and both sides become 2048, giving 2048x2048.
  // With maxImageWidth 3000 and no height settings, width is 3000 and height 2048, so the square
  // limit is 3000x3000.
  ImageUtilities.maximumSize = new Dimension( max, max );
  
  pixieParameters.debugHelper.report("UI:");
  
  SplashScreen.setDisplayText( Strings.Get("Pixie.InitializingIO") );	
  
  pixieParameters.debugHelper.report("setdisplaytext:");
  
  MiscIO.initialize();
  
  pixieParameters.debugHelper.report("io:");

  SplashScreen.setDisplayText( Strings.Get("Pixie.InitializingAudio") );
  
  AudioUtilities.initialize();
  // Only these audio file extensions are registered as readable.
  AudioUtilities.setReadableTypes( new String[] { "wav", "wave", "aif", "aiff", "mp3", "aac", "m4a", "m4p", "mp4" } );
  
 
  pixieParameters.debugHelper.report("audio:");

  Patterns.initialize();
  
  MemoryMonitor.initialize();

  pixieParameters.debugHelper.report("patterns/mem:");
  
  SplashScreen.setDisplayText( Strings.Get("Pixie.InitializingSpellCheck") );
  
  // Warm up spell check for faster usage later.
  SpellCheck.INLINE_SPELLCHECK_DEFAULT_ENABLED = false;  
  // Inline checking is switched off before initialize runs, so only the default setting changes.
  SpellCheck.initialize();
  pixieParameters.debugHelper.report("spelling:");

  GroupPolicy.profile();
  
  // Environment profiling runs only when the preference is explicitly true; it defaults to false.
  if( PreferenceManager.roaming.getBoolean( "profileEnvironment", false ) )
  {
    Application.profileEnvironment();
  }

  SoundRecordingOption.DEFAULT_QUALITY = AudioUtilities.VALUE_QUALITY_MED;
  
  // Both the preference (default true) and availability must hold before iPhoto support is
  // initialized; the iTunes block below follows the same rule.
  if( (PreferenceManager.roaming.getBoolean( "library.iphoto", true)) && IPhotoUtilities.isIPhotoAvailable() )
   {
    SplashScreen.setDisplayText( Strings.Get("splashMessageInitIPhoto"));
    IPhotoUtilities.initialize( true );
   }
  
  pixieParameters.debugHelper.report("IPhotoUtilities.initialize:");
  
  if( (PreferenceManager.roaming.getBoolean( "library.itunes", true)) && ITunesUtilities.isITunesAvailable() )
   {
    SplashScreen.setDisplayText( Strings.Get("splashMessageInitITunes"));
    ITunesUtilities.initialize( true );
   }
  
  pixieParameters.debugHelper.report("ITunesUtilities.initialize");
  
  // PixieTextRules become the default unless the preference turns them off.
  if( PreferenceManager.roaming.getBoolean( "text.rules.active", true ) )
  {   
    TextRules.setDefault( new PixieTextRules() );   
  }   
  
    // Use the Pixie icon on information and question dialogs.
  updateDialogIcons();
  
  // The last splash message before the constructor runs.
  SplashScreen.setDisplayText( Strings.Get("Pixie.BuildingMainWindow") );
 } // END OF doPreInitTasks()

/**
 * Must run after a Pixie has been constructed, because showWindow and the check thread both read
 * runtimeInstance.frame.
 */
protected static void doPostInitTasks(SpecificPixieParameters pixieParameters)
 {
  pixieParameters.debugHelper.report("constructed:");
	
  // Only queues showWindow and returns, so the rest of this method runs alongside the window being
  // shown.
  javax.swing.SwingUtilities.invokeLater( showWindow );

  // The default font is chosen by platform, and the findFont result is used directly at 32 points.
  if( OSTricks.usingLinux )
  { FontUtilities.setDefaultFont( FontUtilities.findFont( "Howie's_Funhouse" ).deriveFont( 32f ) );}
  else
  { FontUtilities.setDefaultFont( FontUtilities.findFont( "Comic Sans MS" ).deriveFont( 32f ) ); }

  SplashScreen.setDisplayText( "" );

  // Polls every 250 ms until the frame exists, is visible and no message dialog is up, then runs
  // the QuickTime check and the missing-files dialog on the event thread, so neither dialog
  // appears behind the frame or collides with another message.
  Thread checkThread = new Thread()
  {
    @Override
    public void run()
    {
      while( ( Application.runtimeInstance.frame == null ) || ( !Application.runtimeInstance.frame.isVisible() ) || MessageDialog.isMessageShowing() )
      {
        try
        { Thread.sleep( 250 ); }
        catch (Exception e)
        { Thread.yield(); }  // allow frame some time to be fully initialized.
      }
      javax.swing.SwingUtilities.invokeLater( new Runnable()
      {
        @Override
        public void run()
        {
          // The message shown when QuickTime is missing is built by joining two string resources.
          String noQTMsg = Strings.Get( "Pixie.QuicktimeNotFound1" );
          noQTMsg += Strings.Get( "Pixie.QuicktimeNotFound2" );
          Application.checkQTJava( noQTMsg );

          // These folder names are the content folders reported when missing.
          MiscFileDialog.showMissingFilesDialog(
                  Application.getApplicationName(),
                   new String[]{"Activities", "Cool Edges", "Clip Art", "Shapes", "Dictionaries", "Photos"} );
        } // END OF run()
      });
    }
  };

  checkThread.start();
	
  SplashScreen.setDisplayText( Strings.Get("Pixie.FinishedLoading"));

  // Drops the 20000 ms startup ping interval set in doPreInitTasks back down to 2000 ms.
  ThreadSafetyMonitor.setStaticEDTPingInterval( 2000 );
  VisualAnimationMember.ANIMATION_ENABLED = false;

  // Turn button-ability off for text bubbles.
  DocumentNodeFactory.addDeprecationFilter(
    new DeprecationFilter()
    {
      // Only a VisualTransformableGroup with a non-null "text.bubble.key" value that is currently
      // a button is changed; every other node passes through untouched.
      public void filter( DocumentNode node, String creator, String creatorVersion, WarningContainer warningContainer )
       {
        if ((node instanceof VisualTransformableGroup) && (node.getValue( "text.bubble.key" )!=null) && ((VisualGroup) node).isButton())
         { ((VisualTransformableGroup) node).setButton( false ); }
       }
    }
  );
  
  // Every loaded document is also checked for inconsistent painting and background layers.
  DocumentNodeFactory.addDeprecationFilter( getPaintLayerDeprecationFilter() );

  // The total startup time is printed only when debugging timings are on.
  if( pixieParameters.debugHelper.isDebuggingTime){
  	System.out.println("Pixie complete: " + (System.currentTimeMillis()-pixieParameters.debugHelper.pixieStart));
  }

 } // END OF doPostInitTasks()

	/** Returns a {@link DeprecationFilter} that will validate consistency of Pixie paint/background image layers. */
public static DeprecationFilter getPaintLayerDeprecationFilter()
{
  // Counts a canvas's children that are marked main, background or both, and reports when any
  // child has both markers or more than one child has either one. Two main children with no
  // background gives mainCtr 2 and a report; one main and one background child passes. The
  // exception is only printed, never thrown, when no warning container exists; stderr output
  // happens in every reported case, and markers are never changed.
  return( new DeprecationFilter()
  {
    public void filter( DocumentNode node, String creator, String creatorVersion, WarningContainer warning )
    {
      if( node instanceof VisualCanvas )
      {
        VisualCanvas canvas = (VisualCanvas)node;
        
        String MAIN_IMAGE_KEY = "main image";
        String BACKGROUND_IMAGE_KEY = "background image";
        
        int mainCtr = 0;
        int bkgndCtr = 0;
        int bothCtr = 0;
        
        String message = "";
        
        for( int index=0; index<canvas.getChildCount(); index++ )
        {
          // Boolean.TRUE.equals gives false for a null value, so children without a marker are
          // simply not counted.
          boolean isMain = Boolean.TRUE.equals( canvas.getChildAt( index ).getValue( MAIN_IMAGE_KEY ) );
          boolean isBackground = Boolean.TRUE.equals( canvas.getChildAt( index ).getValue( BACKGROUND_IMAGE_KEY ) );
          
          if( isMain && isBackground )
          {
            bothCtr++;
            message += "Child " + index + " (id=" + canvas.getChildAt( index ).getID() + ") of \"" + canvas.getName() + "\" is both main and background.\n";
          }
          else if( isMain )
          {
            mainCtr++;
            message += "Child " + index + " (id=" + canvas.getChildAt( index ).getID() + ") of \"" + canvas.getName() + "\" is main.\n";
          }
          else if( isBackground )
          {
            bkgndCtr++;
            message += "Child " + index + " (id=" + canvas.getChildAt( index ).getID() + ") of \"" + canvas.getName() + "\" is background.\n";
          }
        }
        
        if( bothCtr > 0 || mainCtr > 1 || bkgndCtr > 1 )
        {
          if( warning == null )
          {
            TechnicalException e = new TechnicalException(
              "There are corrupt painting layers that may require attention.\n" + message );
            
            e.printStackTrace();
          }
          else
          {
            warning.addWarning( new Warning(
              "Pixie.damagedPaintLayers.singlePage",
              "Pixie.damagedPaintLayers.multiplePages", false ) );
          }
          
          System.err.println( "Pixie: painting/background layer problems detected:\n" + message );
        }
      }
    }
  } );
}
	
/**
 * Copies the splash and about-box settings into Application's statics and shows the splash; it
 * must run before showWindow, which disposes that splash.
 */
private static void initializeSplashAndAbout(SpecificPixieParameters pixieParameters)
{
  Application.SPLASH_SCREEN_TEXT_COLOR = pixieParameters.splashScreenTextColor;
  splash = SplashScreen.createAndShowSplashScreen( pixieParameters.splashScreenURL, pixieParameters.splashScreenWidth, pixieParameters.splashScreenHeight,
	    pixieParameters.splashScreenBackgroundColor );
  pixieParameters.debugHelper.report("Splash Shown:");
  System.out.println("Displayed splash after: "+(System.currentTimeMillis()-pixieParameters.debugHelper.pixieStart) +"ms");
  SplashScreen.setDisplayText( Strings.Get("Pixie.InitializingImageToolkits"));
  
  Application.ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = pixieParameters.splashScreenTextGBC;  
  Application.ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = pixieParameters.splashScreenTextAlignment;
  Application.ABOUT_DIALOG_LINK_CONSTRAINTS = pixieParameters.splashScreenLinkGBC;
  Application.SPLASH_SCREEN_CENTER_TEXT = pixieParameters.splashScreenCenterLoadingText;

}
    
public static void main(String[] args)
 {
  // Runs before doPreInitTasks, whose steps pass getApplicationName() to several subsystems.
  setApplication( "Pixie" /* application name */, "PX" /* shorthand identifier */, "Pixie" /* document type descriptor */,4);
  
  PreferenceManager.initialize( "Pixie 4 Prefs.pref", "sysclock.cfg" );
  
  // Track threading problems without having to wait around.
  Sandbox.continuouslyCheckViolationsIfRequested();
  
  JFXMiddleMan.setIgnoreJFX(true);
  
  DebugHelper debugHelper = new DebugHelper("Pixie");	
  
  // Per GridBag rules, the text cell at row 0 fills horizontally and takes all extra height with
  // weighty 1.0, while the link cell at row 1 has weighty 0.0, so the link sits directly under the
  // text at the bottom-left.
  GridBagConstraints splashScreenTextGBC = new GridBagConstraints();
  splashScreenTextGBC.anchor = GridBagConstraints.SOUTHWEST;
  splashScreenTextGBC.fill = GridBagConstraints.HORIZONTAL;
  splashScreenTextGBC.gridx = 0;
  splashScreenTextGBC.gridy = 0;
  splashScreenTextGBC.weightx = 1.0;
  splashScreenTextGBC.weighty = 1.0;
  splashScreenTextGBC.insets = new Insets( 3, 5, 5, 5 );

  GridBagConstraints splashScreenLinkGBC = new GridBagConstraints();
  splashScreenLinkGBC.anchor = GridBagConstraints.SOUTHWEST;
  splashScreenLinkGBC.gridx = 0;
  splashScreenLinkGBC.gridy = 1;
  splashScreenLinkGBC.weighty = 0.0;
  splashScreenLinkGBC.weightx = 1.0;
  splashScreenLinkGBC.insets = new Insets( 3, 5, 5, 5 );

  // Arguments in order: a 494x280 splash whose image name comes from a localized string, black
  // text with alignment 0.0, the given background color, and the loading text not centered.
  SpecificPixieParameters pixieParameters = new SpecificPixieParameters(debugHelper, args, Pixie.class, Color.BLACK, 0.0f, new Color( 255, 239, 189 ), 
    Pixie.class.getResource( "resources/"+Strings.Get("Pixie.splashScreenImage") ), 494, 280, splashScreenTextGBC, splashScreenLinkGBC, false);
  
  // Order matters: pre-init creates the splash and toolkits, the constructor builds the
  // application, and post-init shows the frame.
  doPreInitTasks(pixieParameters);  
   
  new Pixie( args );
	
  doPostInitTasks(pixieParameters);
 } // END OF main()

/**
 * Returns isHomeEdition, which starts out false.
 */
public static boolean isHE()
{
  return( isHomeEdition );
}

private static void updateDialogIcons()
{
	// The registration dialog image is scaled to 48x48 and used as both the information and
	// question icon.
	BufferedImage img = Tech4Learning.getImage("ib/pixie/resources/regdialog.png");
	img = Scaling.scale(img, new Dimension(48,48));	
	Icon pixieIcon = new ImageIcon(img);
	MessageDialog.INFORMATION_ICON = pixieIcon;
	MessageDialog.QUESTION_ICON = pixieIcon;
}

/**
 * Ends up true after checkRegistration on either path, whether or not the dialog was shown.
 */
public static boolean REGISTRATION_CHECKED = false;

public static void checkRegistration(){
	
	// The dialog appears only for an unregistered copy, and its outcome is not examined here.
	if ( ! PixieRegistrar.global.isRegistered() ) {
		PixieRegistrar.global.showDialog();
		REGISTRATION_CHECKED = true;
	}
	
	REGISTRATION_CHECKED = true;
	
}
	
} // END OF class Pixie
