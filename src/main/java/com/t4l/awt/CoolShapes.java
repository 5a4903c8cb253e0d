/*
 * Keeps a sorted collection of shape nodes that tells change listeners when it changes. Shapes
 * come from four places: shape documents in a classpath resource folder, four line shapes built in
 * code, shape URLs listed by a media server and read on a background thread, and files reported by
 * the inherited file monitor, which are added, dropped or reloaded as they change. Each document
 * is read as a zipped document or, failing that, as plain XML, then turned into a VisualShape,
 * tagged and put in the TreeSet. The set's overridden mutators notify weakly held listeners, and
 * batch file events set suspendListeners so listeners get one event per batch. A static helper
 * renders a shaded, drop-shadowed thumbnail of any member.
 */
package com.t4l.awt;

import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileListener;
import com.t4l.io.FileMonitor;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.raster.looks.Look;
import com.t4l.raster.looks.LookEffect;
import com.t4l.raster.looks.LookRendering;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.MediaServer;
import com.t4l.tree.DocumentNodeParseContext;
import com.t4l.util.ClasspathUtils;
import com.t4l.util.Strings;
import com.t4l.util.WeakReferenceKey;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMember.MouseState;
import com.t4l.visual.VisualShape;
import com.t4l.xml.StaxDocumentReader;
import com.t4l.xml.XMLZipSaxReader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Allows the user to monitor Cool Shapes-ready files. Cool Shapes are nothing but visual nodes (VisualMembers),
 * and you are able to get a list of them by calling <code>getVisualShapes()</code> for your access convenience.
 * 
 * 
 */
public class CoolShapes extends FileMonitor 
{
	/**
	 * Single shared instance created when the class loads; its constructor starts all loading, so
	 * the first use of the class triggers it.
	 */
	public static CoolShapes global = new CoolShapes();
	
	/**
	 * Transient-value key that addShape sets to TRUE on every shape it inserts.
	 */
	public static final String IS_COOL_SHAPE = "CoolShapes.IsCoolShape";
	
	public static final String RESCALE_KEY = "Rescale";
	public static final String RESCALE_TO_MAGNIFY = "RescaleToMagnify";
	
	/**
	 * Works on a clone so the caller's member is left untouched. Non-line fills become a tinted
	 * white gradient, while lines get no fill. All three mouse-state looks are reset, the size is
	 * fitted into four times the requested size, a thicker stroke is set, the clone is painted,
	 * given a drop shadow and scaled down to w by h. The +1 on each side covers fractional bounds:
	 * a width of 99.6 gives (int)100.6 = 100 pixels.
	 */
	public static BufferedImage colorize( VisualMember member, int w, int h )
	{
		VisualMember m = (VisualMember)member.cloneNode();
		Rectangle2D bounds = m.getBoundsWithoutEffects();
		
		if( m instanceof HasStroke )
		{
		}
		
		if( m instanceof HasOptionalFill )
		{
			HasOptionalFill hf = (HasOptionalFill)m;
			
			// A line encloses no area, so filling is switched off rather than given a gradient.
			if( hf instanceof VisualShape && ((VisualShape)hf).isLine() )
			{
				hf.setFillActive( false );
			}
			else
			{
				Paint p = SetFillAction.setPaintToLinearGradient( Color.white, m, bounds, null );
				p = SetFillAction.setColor( 
						new Color( 200, 200, 235 ) , 
						-4, 
						p
						);
				
				// setFill may change whether the fill is active, so the flag read here is put back
				// afterwards, keeping an unfilled shape unfilled.
				boolean wasFillAction = hf.isFillActive();
				
				hf.setFill( 
						p
						);
				
				hf.setFillActive( wasFillAction );
			}
		}
		
		// Fresh Looks drop any effects the original carried, so the only effect in the thumbnail
		// is the shadow added below.
		m.setLook( MouseState.DEFAULT, new Look() );
		m.setLook( MouseState.ROLLOVER, new Look() );
		m.setLook( MouseState.PRESSED, new Look() );
		
		// The member is drawn at up to four times the requested size and only scaled down to w by
		// h at the very end.
		Dimension newSize = 
			Scaling.scaleDimensionsProportionally( new Dimension( (int) ( bounds.getWidth() + 1 ), (int) ( bounds.getHeight() + 1 ) ), new Dimension( w * 4, h * 4 ) );
		m.setBounds( new Rectangle2D.Double( bounds.getX(), bounds.getY(), newSize.width, newSize.height ) );
		
		// Casting to HasStroke requires that every VisualShape implements it; otherwise this
		// branch throws ClassCastException.
		if( m instanceof VisualShape )
		{
			VisualShape s = (VisualShape)m;
			if( s.isLine() )
			{
				SetStrokeAction.setStrokeWidth( 15, (HasStroke)m );
			}
			else
			{
				SetStrokeAction.setStrokeWidth( 4, (HasStroke)m );
			}
			
			// The wider stroke grows the bounds, so the image is sized from the new bounds to keep
			// the stroke from being clipped.
			bounds = m.getBounds();
			newSize.width = (int) ( bounds.getWidth() + 1 );
			newSize.height = (int) ( bounds.getHeight() + 1 );
			
		}
		
		BufferedImage image = ImageUtilities.checkoutImage( newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB, true );
		Graphics2D g = image.createGraphics();
		// Shifts drawing so the bounds' top-left corner lands at the image origin.
		g.translate( -bounds.getX(), -bounds.getY() );
		if( true )
		{
			m.paint( g, false );
			g.dispose();
			
			// The effect comes from the fresh DEFAULT look set above and becomes a drop shadow
			// offset by 10 at an angle of pi/4.
			LookEffect effect = m.getLook( MouseState.DEFAULT ).getEffect();
			
			effect.setEffectType( "shadow" );
			effect.setShadowType( "drop" );
			effect.setShadowOffset( 10 );
			effect.setActive( true );
			effect.setShadowAmount( 2 );
			effect.setShadowAngle( Math.PI / 4 );
			
			LookRendering rendering = new LookRendering( image, true );
			
			effect.apply( rendering );
			
			image = Scaling.scaleProportionally( rendering.getImage( true ), w, h );
		}
		
		return image;
	}

	public static void initialize() 
	{
		// do nothing - allows the application to initialize the object if it needs access immediately after loading
	}

	/**
	 * Sorts "circle", then "triangle", then "square" first. After those, shapes with no file
	 * source come before file-loaded ones, and ties are broken by name. Equal names compare as 0,
	 * so the TreeSet treats a second shape with a taken name as a duplicate and rejects it.
	 * Example: a file-loaded "arrow" against the built-in "line" gives fs1 set and fs2 null, so
	 * the result is 1 and "line" sorts first.
	 */
	Comparator<VisualShape> shapeComparator = new Comparator<VisualShape>()
	{

		public int compare(VisualShape o1, VisualShape o2) 
		{
			if( o1 == o2 ) return 0;
			
			if( o1.getName().equals( o2.getName() ) ) 
			{
				return 0;
			}
			else if( o1.getName().equals( "circle" ) ) return -1;
			else if( o2.getName().equals( "circle" ) ) return 1;
			else if( o1.getName().equals( "triangle" ) ) return -1;
			else if( o2.getName().equals( "triangle" ) ) return 1;
			else if( o1.getName().equals( "square" ) ) return -1;
			else if( o2.getName().equals( "square" ) ) return 1;
			else
			{
				// FILE_SOURCE is only set by addShape when it is given a source file, so its
				// presence marks file-loaded shapes.
				Object fs1 = o1.getTransientValue( FILE_SOURCE );
				Object fs2 = o2.getTransientValue( FILE_SOURCE );
				
				if( fs1 != null && fs2 == null )
				{
                    return 1;
				}
				else if( fs1 == null && fs2 != null )
				{
                    return - 1;
				}
			}
			
			return o1.getName().compareTo( o2.getName() );
		}
		
	};
	
	/**
	 * add and remove notify only when the set actually changed, while clear always notifies.
	 * Removals through an iterator skip these overrides and fire nothing.
	 */
	TreeSet<VisualShape> visualShapes = new TreeSet<VisualShape>( shapeComparator )
	{
		public boolean add(VisualShape e) 
		{
			boolean superAdd = super.add(e);
			if( superAdd )
			{
				fireChangeListeners();
			}
			return superAdd;
		}

		public void clear() 
		{
			super.clear();
			fireChangeListeners();
		}

		public boolean remove(Object o) 
		{
			boolean superbad = super.remove(o);
			if( superbad )
			{
				fireChangeListeners();
			}
			return superbad;
			
		}
		
	};
	
	/**
	 * Created on first addChangeListener; it holds WeakReferenceKey wrappers rather than the
	 * listeners themselves.
	 */
	Vector changeListeners;

	/**
	 * Registers the file listener first, then loads the classpath and built-in shapes on this
	 * thread and starts the media-server load on another.
	 */
	protected CoolShapes()
	{
		addFileListener( 
			new FileListener()
			{

				public void filesAdded(File[] files) 
				{
					// Suspending stops each single insertion from notifying, so listeners get
					// exactly one event once the whole batch is in.
					suspendListeners = true;
					add( files );
					suspendListeners = false;
					fireChangeListeners();
				}

				public void filesRemoved(File[] files) 
				{
					suspendListeners = true;
					remove( files );
					suspendListeners = false;
					fireChangeListeners();
				}

				public void filesModified(File[] modifiedFiles) 
				{
					suspendListeners = true;
					// A modified file's old shape is dropped and its file read again, so the new
					// contents are re-sorted under their possibly new name.
					remove( modifiedFiles );
					add( modifiedFiles );
					suspendListeners = false;
					fireChangeListeners();
				}
				
			} 
				);
		
		addDefaultMembers();	
		addMediaServerMembers();	
	}

	/**
	 * Runs on a thread named "Loading CoolShapes". Any exception, including an unreachable server
	 * or a bad URL, is swallowed, and null entries in the result are skipped.
	 */
	private void addMediaServerMembers() 
	{
		Runnable r = new Runnable()
		{
			public void run() 
			{
				try
				{
					boolean added = false;
					if( MediaServer.isAvailable() )
					{
						String surl = MediaServer.getQueryBase( "coolshapes" );
						java.util.Vector v = MediaServer.parseURL( new URL( surl ) , null, null );
						for( int i = 0; i < v.size(); i++ )
						{
							if( v.get( i ) == null ) continue;
							URL url = ((ExtendedURL)v.get( i )).getURL();
							add( url, null );
							added = true;
						}
					}
				} 
				catch( Exception e )
				{
				}
			}
		};

		Thread t = new Thread( r, "Loading CoolShapes" );
		t.start();
	}
	
	/**
	 * Missing classpath resources are simply skipped. The four built-in lines share one 50 by 50
	 * diagonal geometry, with each clone taking the previous one's geometry. They differ only in
	 * stroke: a plain butt-capped stroke of width 10, or arrows at the start, the end or both.
	 * Their names are distinct, so the comparator keeps all four.
	 */
	private void addDefaultMembers()
	{
		try
		{
			URL[] res = null;
			try 
			{
				res = ClasspathUtils.listResources( "com/t4l/awt/resources/coolshapes" );
			} 
			catch( IOException e1 ) 
			{
				e1.printStackTrace();
			}
			
			if( res != null && res.length > 0 && res[0] != null )
			{
				add( res );
			}
			
			Line2D l2 = new Line2D.Double( 0, 50, 50, 0 );
			VisualShape line = new VisualShape( l2 );
			line.setStroke( new BasicStroke( 10, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10 ) );
			line.setName( "line" );
			
			addShape( line, null );
			
			line = (VisualShape) line.cloneNode();
			line.setStroke( new ArrowStroke( 10, ArrowStroke.ARROW_START ) );
			line.setName( "line_arrow1" );
			
			addShape( line, null );
			
			line = (VisualShape) line.cloneNode();
			line.setStroke( new ArrowStroke( 10, ArrowStroke.ARROW_END ) );
			line.setName( "line_arrow2" );
			
			addShape( line, null );
			
			line = (VisualShape) line.cloneNode();
			line.setStroke( new ArrowStroke( 10, 
					ArrowStroke.ARROW_BOTH ) );
			line.setName( "line_arrow3" );
			
			addShape( line, null );
			
		}
		catch( Exception e )
		{
			ErrorManager.println( e );
		}
			
	}
	
	/**
	 * Set only during batch file events; while true, fireChangeListeners returns without notifying
	 * anyone.
	 */
	private boolean suspendListeners = false;
	
	private static final String FILE_SOURCE = "file source";

	/**
	 * Creates the list on first use. It skips adding when contains reports a matching
	 * WeakReferenceKey already present.
	 */
	public void addChangeListener( ChangeListener l )
	{
		if( changeListeners == null ) changeListeners = new Vector();
		
		if( changeListeners.contains( new WeakReferenceKey( l ) ) ) return;
			
		changeListeners.add( new WeakReferenceKey( l ) );
	}
	
	public void removeChangeListener( ChangeListener l )
	{
		if( changeListeners == null ) return;
		
		changeListeners.remove( new WeakReferenceKey( l ) );
	}
	
	/**
	 * Drops every shape whose FILE_SOURCE equals any of the given files. Shapes without a source
	 * are never removed. Removal goes through iterator.remove, so no listener fires here; the file
	 * listener fires afterwards.
	 */
	public void remove( File[] files )
	{
		for( int index = 0, fileIndex; true; index++ )
		{
			
			Iterator<VisualShape> i = visualShapes.iterator();
			while( i.hasNext() )
			{
				VisualShape m = i.next();
				File f = (File)m.getTransientValue( FILE_SOURCE );
				if( f != null )
				{
					for( fileIndex = 0; fileIndex < files.length; fileIndex++ )
					{
						if( f.equals( files[fileIndex] ) )
						{
							i.remove();
						}
					}
				}
			}
			
			break;
			
		}
		
	}
	
	/**
	 * Entries whose listener has been garbage-collected are skipped. Each live listener gets its
	 * own ChangeEvent, and an exception from one is printed without stopping the rest.
	 */
	protected void fireChangeListeners()
	{
		if( changeListeners == null || suspendListeners == true ) return;
		
		for( int index = 0; index < changeListeners.size(); index++ )
		{
			WeakReferenceKey wk = (WeakReferenceKey)changeListeners.get( index );
			
			ChangeListener l = (ChangeListener)wk.get();
			if( l != null )
			{
				try
				{
					
					l.stateChanged( new ChangeEvent( this ) );
				}
				catch( Exception e )
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Null entries are skipped. Each file is turned into a file URL and passed along as its own
	 * source, so the shape can later be found by remove.
	 */
	public void add( File[] files ) 
	{
		SplashScreen.setDisplayText( Strings.Get( "CoolShapes.AddingCoolShapes" ) );
		long startTime = System.currentTimeMillis();		
		for( int index = 0; index < files.length; index++ )
		{
			
			try 
			{
				if( files[index] != null )
				{
					add( files[index].toURI().toURL(), files[index] );
				}
			} 
			catch( MalformedURLException e )
			{
				e.printStackTrace();
			}
	
		}
		
		long endTime = System.currentTimeMillis();		
		System.err.println( "Loaded Cool Shapes (" + ( endTime - startTime ) + " ms)" );
	
	}

	private void add(URL url, File source) 
	{
		if( true ) 
		{
			addUsingSaxParser( url, source );
		}
	}
	
	
	/**
	 * Skips URLs ending in "/", directories and ".DS_Store" files. The zipped reader is tried
	 * first; if it throws, the raw stream is read as plain XML with an empty resource map. Only
	 * documents of type "shape" are built. Any other type throws, and the catch below prints the
	 * URL and source and adds nothing.
	 */
	private void addUsingSaxParser( URL url, File source )
	{
		if( url == null || url.toString().endsWith( "/" ) ) return;
		
		if( source != null && source.isDirectory() ) return;
	
		if( source != null && source.getName().equals( ".DS_Store" ) ) return;
		InputStream in = null;
		
		try
		{
			in = url.openStream();
			StaxDocumentReader docReader;
			Map<String, URL> resources = null;
			
			try 
			{
				XMLZipSaxReader reader = 
						new XMLZipSaxReader( url, -1, null, DocumentNodeFactory.ALL_PREVIEW_PNGS, null );
				reader.read();
				docReader = reader.getDocumentReader();
				resources = reader.getResourceMap();
			} 
			catch( Exception e2 ) 
			{
				try 
				{
					docReader = new StaxDocumentReader( in );
					resources = new Hashtable<String, URL>();
				} 
				catch( Exception e) 
				{
					return;
				}
			}
			
			if( docReader == null ) return;
			
			if( docReader == null )
			{
				System.err.println( "CoolShapes URL = \"" + url + "\"" );
			}
			else
			{
				
				String type = docReader.getDocumentType();	
				
				VisualShape m = null;
				
				if( type.equals( "shape" ) )
				{
					m = (VisualShape)DocumentNodeFactory.createVisualMember( docReader, 
							new DocumentNodeParseContext( url.toURI().toString(), resources ), null );
					
					m.setName( MiscIO.getFileNameWithoutSuffix( 
							MiscIO.getFileName( 
									url
									) 
								) );
				}
				
				if( m ==  null ) throw new RuntimeException( "Unsupported object of type: \"" + type + "\"" );
				
				// Asking for bounds before insertion means a shape whose bounds fail to compute is
				// reported here instead of being added.
				m.getBounds();
				addShape( m, source );
			}
			
		}
		catch( Throwable t )
		{
			if( url != null )
			{
				System.err.println( "error reading: " + url );
			}
			if( source != null )
			{
				System.err.println( "error reading: " + source.getAbsolutePath() );
			}
		}
		
		try 
		{
			if( in != null )
			{
				in.close();
			}
		} 
		catch( IOException ioe ) 
		{
			// ignore
		}
		
		
	}
	
	/**
	 * Tags the shape and sets its file source before adding it, so the comparator sorts it by the
	 * same keys it keeps while in the set.
	 */
	public void addShape( VisualShape m, File source )
	{
		m.setTransientValue( IS_COOL_SHAPE, Boolean.TRUE );
		
		if( source != null )
		{
			m.setTransientValue( FILE_SOURCE, source );
		}
		
		// If the comparator finds a shape with the same name, add returns false and this shape is
		// dropped without notice.
		this.visualShapes.add( m );
	
	}

	/**
	 * A RuntimeException is printed with its URL and thrown again, which stops the remaining URLs
	 * from loading.
	 */
	public void add( URL[] url )
	{
		for( int index = 0; index < url.length; index++ )
		{
			
			try
			{
				add( url[index], null );
			}
			catch( RuntimeException e )
			{
				System.err.println( "Error reading url: \"" + url[index] + "\"" );
				throw e;
			}
		}
	}

	/**
	 * Returns a snapshot in comparator order; later changes to the set do not affect it.
	 */
	public VisualShape[] getVisualShapes() 
	{
		return visualShapes.toArray( new VisualShape[ visualShapes.size() ] );
	}
	
	private static boolean searchedYet = false;
	
	public static File findDefaultDirectory()
	{
		return MiscIO.getMediaDirectory( "Cool Shapes" );
	}
}
