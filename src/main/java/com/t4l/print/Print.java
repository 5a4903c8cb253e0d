/*
 * Prints an array of Paintable objects through java.awt.print, placing them in a grid of rows and
 * columns on each page according to a layout Format. The static printPaintable entry point finds a
 * printer job, builds the page format and attribute set from roaming preferences, and can show a
 * print dialog. It then builds a configured Print through getPrintInstance and hands it to the
 * job. The job calls print for each page index. print draws either straight onto the printer
 * graphics or onto a pooled raster image that is kept for repeated calls with the same index. The
 * fields lastPageIndex, currentPage and uncachedObjects carry state from one print call to the
 * next within a job.
 */
package com.t4l.print;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserFriendlyException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Cacheable;
import com.t4l.awt.CacheableCommons;
import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.error.NonReportedException;
import com.t4l.graphics.OptimizedGraphics2D;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.Sandbox;
import com.t4l.mac.MacProxyPrintable;
import com.t4l.mac.Sun2DMacPrintGraphics2D;
import com.t4l.math.MathG;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AbstractPrintDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class Print implements Printable {
	
	/**
	 * Measured in points, so resetMargins uses a half-inch default for all four margins: 36 / 72 =
	 * 0.5 inch in the MediaPrintableArea attribute.
	 */
	public static final float PRINT_FULL_MARGIN = 36.0f;

	/**
	 * Keys in PreferenceManager.roaming; getPrintInstance reads the scale keys, and resetMargins
	 * reads the margin keys, falling back to PRINT_FULL_MARGIN.
	 */
	public static final String SCALE							= "print.pageformat.scale";
	public static final String SCALING							= "print.pageformat.scaling";
	public static final String SCALETOFITPAGE					= "print.pageformat.scaletofitpage";
	public static final String SCALETOHALFPAGE					= "print.pageformat.scaletohalfpage";
	public static final String ORIENTATION						= "print.pageformat.orientation";
	public static final String MARGIN_TOP						= "print.pageformat.margin.top";
	public static final String MARGIN_BOTTOM					= "print.pageformat.margin.bottom";
	public static final String MARGIN_LEFT						= "print.pageformat.margin.left";
	public static final String MARGIN_RIGHT						= "print.pageformat.margin.right";

	/**
	 * PRINT_MODE holds a Format constant name, which parseFormat matches without regard to case;
	 * ROWS and COLUMNS share the family cleared by resetPrefs.
	 */
	public static final String PRINT_MODE						= "print.pageformat.mode";
	public static final String COLUMNS							= "print.pageformat.columns";
	public static final String ROWS								= "print.pageformat.rows";
	public static final String COLLAPSESPACE					= "print.pageformat.collapsespace";

	/**
	 * PAGE_NUMBERS holds a zero-based page index, with -1 meaning all pages; printPaintable turns
	 * it into a one-based PageRanges entry.
	 */
	public static final String NUMBER_OF_COPIES					= "print.numberofcopies";
	public static final String PAGE_NUMBERS						= "print.pageNumbers";

	/**
	 * Layout choices offered for printing, each with a large and a small icon and a localization
	 * key root. setPrintMode turns a constant into a row and column count, and for folded layouts
	 * into a page order.
	 */
	public enum Format {
		NORMAL(Tech4Learning.getIcon("print/resources/dialogPrintPage1.png"), Tech4Learning.getIcon("print/resources/small/layout48L-Full.png"), "PrintPageDialog.FullPage"),
		TABLETENT(Tech4Learning.getIcon("print/resources/dialogPrintTent2.png"), Tech4Learning.getIcon("print/resources/small/layout48Tent.png"), "PrintPageDialog.TableTent"),
		GREETINGCARD(Tech4Learning.getIcon("print/resources/dialogPrintCard2.png"), Tech4Learning.getIcon("print/resources/small/layout48Program.png"), "PrintPageDialog.GreetingCard"),
		BOOKLET(Tech4Learning.getIcon("print/resources/dialogPrintBooklet4.png"), Tech4Learning.getIcon("print/resources/small/layout48Booklet.png"), "PrintPageDialog.Booklet"),
		COMICBOOK6(Tech4Learning.getIcon("print/resources/dialogPrintComic6.png"), Tech4Learning.getIcon("print/resources/small/layout48P-6.png"), "PrintPageDialog.ComicBook6"),
		COMICBOOK4(Tech4Learning.getIcon("print/resources/dialogPrintComic4.png"), Tech4Learning.getIcon("print/resources/small/layout48L-4.png"), "PrintPageDialog.Postcards"),
		TRADINGCARDS(Tech4Learning.getIcon("print/resources/dialogPrintCards9.png"), Tech4Learning.getIcon("print/resources/small/layout48P-9.png"), "PrintPageDialog.TradingCard"),
		THUMBNAILS(Tech4Learning.getIcon("print/resources/dialogPrintThumb12.png"), Tech4Learning.getIcon("print/resources/small/layout48P-12.png"), "PrintPageDialog.Thumbnail"),
		PROGRAM(Tech4Learning.getIcon("print/resources/dialogPrintCard2.png"), Tech4Learning.getIcon("print/resources/small/layout48Program.png"), "PrintDialog.PROGRAM"),
		AVERY74553(Tech4Learning.getIcon("print/resources/dialogPrintComic6.png"), Tech4Learning.getIcon("print/resources/small/layout48P-6.png"), "PrintDialog.AVERY74553"),
		AVERY74552(Tech4Learning.getIcon("print/resources/dialogPrintComic10.png"), Tech4Learning.getIcon("print/resources/small/layout48P-10.png"), "PrintDialog.AVERY74552"),
		AVERY74549(Tech4Learning.getIcon("print/resources/dialogPrintComic8.png"), Tech4Learning.getIcon("print/resources/small/layout48P-8.png"), "PrintDialog.AVERY74549"),
		AVERY5315(Tech4Learning.getIcon("print/resources/dialogPrintComic4.png"), Tech4Learning.getIcon("print/resources/small/layout48L-4.png"), "PrintDialog.AVERY5315"),
		AVERY5871(Tech4Learning.getIcon("print/resources/dialogPrintComic10.png"), Tech4Learning.getIcon("print/resources/small/layout48P-10.png"), "PrintDialog.AVERY5871"),
		AVERY4780(Tech4Learning.getIcon("print/resources/dialogPrintComic4.png"), Tech4Learning.getIcon("print/resources/small/layout48L-Flashcards.png"), "PrintDialog.AVERY4780"),
		AVERY8386(Tech4Learning.getIcon("print/resources/dialogPrintComic2.png"), Tech4Learning.getIcon("print/resources/small/layout48P-2.png"), "PrintDialog.AVERY8386");
		
		Icon bigIcon;
		Icon smallIcon;
		
		String buttonNameKey;
		String buttonTipKey;

		String pulldownMainKey;
		String pulldownSubtextKey;
		
		/**
		 * Scaled icons built by getIcon(int, Insets), keyed on the size and the padding's
		 * toString; created on first use.
		 */
		Map<String, Icon> cachedIcons;
		
		/**
		 * Derives four localization keys from the root, so key "X" gives "X.button.name",
		 * "X.button.tip", "X.pulldown.main" and "X.pulldown.subtext".
		 */
		Format(Icon bigIcon, Icon smallIcon, String keyRoot) {
			this.bigIcon = bigIcon;
			this.smallIcon = smallIcon;
			buttonNameKey = keyRoot + ".button.name";
			buttonTipKey = keyRoot + ".button.tip";
			pulldownMainKey = keyRoot + ".pulldown.main";
			pulldownSubtextKey = keyRoot + ".pulldown.subtext";
		}
		
		/**
		 * A localized text equal to its key is treated as a missing translation, and the pulldown
		 * main key is used instead; the other three getters pair up the same way (tip with
		 * subtext, main with name, subtext with tip).
		 */
		public LocalizedString.Basic getButtonName() {
			if(buttonNameKey == null) return null;
			LocalizedString.Basic s = new LocalizedString.Basic(buttonNameKey);
			if(s.getLocalizedText().equals(s.getKey())) {
				 s = new LocalizedString.Basic(pulldownMainKey);
			}
			return s;
		}
		
		public LocalizedString.Basic getButtonTip() {
			if(buttonTipKey == null) return null;
			LocalizedString.Basic s = new LocalizedString.Basic(buttonTipKey);
			if(s.getLocalizedText().equals(s.getKey())) {
				 s = new LocalizedString.Basic(pulldownSubtextKey);
			}
			return s;
		}
		
		public LocalizedString.Basic getPulldownMainText() {
			if(pulldownMainKey == null) return null;
			LocalizedString.Basic s = new LocalizedString.Basic(pulldownMainKey);
			if(s.getLocalizedText().equals(s.getKey())) {
				 s = new LocalizedString.Basic(buttonNameKey);
			}
			return s;
		}
		
		public LocalizedString.Basic getPulldownSubtext() {
			if(pulldownSubtextKey == null) return null;
			LocalizedString.Basic s = new LocalizedString.Basic(pulldownSubtextKey);
			if(s.getLocalizedText().equals(s.getKey())) {
				 s = new LocalizedString.Basic(buttonTipKey);
			}
			return s;
		}
		
		public Icon getIcon() {
			return bigIcon;
		}
		
		public Icon getSmallIcon() {
			return smallIcon;
		}
		
		/**
		 * Renders the chosen icon into an ARGB image, scales it proportionally to fit the size
		 * minus the padding, and wraps it in a PaddedIcon when padding is given. Each result is
		 * cached, so repeated requests for the same size and padding return the same Icon object.
		 */
		public Icon getIcon(int maxDimension, Insets padding) {
			if(cachedIcons == null) cachedIcons = new HashMap<String,Icon>();
			
			String key = maxDimension + " " + padding;
			
			Icon myIcon = cachedIcons.get(key);
			
			// A null padding counts as zero on every side, and the unpadded scaled icon is cached
			// under the key with "null".
			int left = padding == null ? 0 : padding.left;
			int right = padding == null ? 0 : padding.right;
			int top = padding == null ? 0 : padding.top;
			int bottom = padding == null ? 0 : padding.bottom;


			
			if(myIcon == null) {
				Icon iconToUse = null;
				
				int smallWidth = smallIcon.getIconWidth();
				int smallHeight = smallIcon.getIconHeight();
				
				
				// The small icon is used only when the requested size fits inside both of its
				// dimensions. For example, a request for 40 with a 48x48 small icon uses the small
				// one, while 64 uses the big one.
				if(maxDimension <= smallWidth && maxDimension <= smallHeight) {
					iconToUse = smallIcon;
				}
				else {
					iconToUse = bigIcon;
				}

				
				if(iconToUse == null) return null;
				
				Dimension origSize = new Dimension(iconToUse.getIconWidth(), iconToUse.getIconHeight());
				// With padding 4 on every side and a size of 40, the target box is 32x32, and the
				// icon is scaled proportionally into it.
				Dimension maxSize = new Dimension(maxDimension - left - right, maxDimension - top - bottom);
				
				Dimension newIconSize = Scaling.scaleDimensionsProportionally(origSize, maxSize);
				
				// The source image has the icon's own size, and paintIcon is called with a null
				// component.
				BufferedImage source = new BufferedImage(iconToUse.getIconWidth(), iconToUse.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = source.createGraphics();
				iconToUse.paintIcon(null, g, 0, 0);
				g.dispose();
				
				BufferedImage newImage = Scaling.scale(source, newIconSize.width, newIconSize.height);

				
				Icon scaledIcon = new ImageIcon(newImage);

				if(padding == null) {
					myIcon = scaledIcon;
				}
				else {
					PaddedIcon paddedIcon = new PaddedIcon(scaledIcon, padding);
					myIcon = paddedIcon;
				}
				
				cachedIcons.put(key, myIcon);
			}
			
			
			return myIcon;
		}
	}



	/**
	 * Standin for a Paintable that has no content,
	 */
	private static final Paintable PLACEHOLDER_PAINTABLE = new Paintable() {
		public String toString() {
			return "Placeholder Paintable";
		}
		// A zero width and height make print_no_scaling skip painting this slot, so it only holds
		// a grid position in folded layouts.
		public int getHeight() { return 0; }	
		public int getWidth() { return 0;}
		public void paint(Graphics g, boolean ul){
		}
	};

	/**
	 * Print order after setPrintMode, which may reorder the array and add placeholders; each page
	 * takes rows * columns consecutive entries.
	 */
	private Paintable[] paintable;
	/**
	 * Chooses print_scaling (fixed scale) over print_no_scaling (fit to each cell).
	 */
	private boolean scaling = true;
	/**
	 * When true, print draws each page once into currentPage and copies that raster to the printer
	 * graphics.
	 */
	private boolean rasterizing = false;
	/**
	 * Used only by print_scaling; a value of zero or less leaves out the scale transform.
	 */
	private float scale = 1.0f;	
	private int orientation = PageFormat.LANDSCAPE;
	private int columns = 1;
	private int rows = 1;
	private boolean collapseSpace = false;

	private Format print_mode = Format.NORMAL;

	/**
	 * When false, print rewrites the margins of each page format it receives through resetMargins.
	 */
	boolean isTrustingMargins = false;
	

	/**
	 * Gets progress updates and cancellation checks from print, print_scaling and
	 * print_no_scaling; may be null.
	 */
	private TaskDescription taskDescription;
	
	
	/**
	 * The maximum is the length of the current, possibly reordered, array, so this must follow
	 * setPrintMode; checkCancellation is called before anything is configured.
	 */
	protected void setTaskDescription(TaskDescription taskDescription) {
		this.taskDescription = taskDescription;
		if(taskDescription != null) {
			taskDescription.checkCancellation();
			taskDescription.setMaximum(paintable.length);
			taskDescription.setIndeterminate(false);
		}
	}
	
	/**
	 * Always asks for the print dialog.
	 */
	public static void printPaintable(final ApplicationFrame<?> owner, 
			final Paintable[] paintable, boolean blocking) throws Exception {
		
		printPaintable(owner, paintable, blocking, true);
	}
	
	/**
	 * Checks for a default print service, waiting one second and trying again if there is none. A
	 * missing service forces the dialog even when showPrintDialog is false. All real work happens
	 * in the runnable, which runs on the caller's thread when blocking and on a new thread
	 * otherwise.
	 */
	public static void printPaintable(final ApplicationFrame<?> owner, 
			final Paintable[] paintable, boolean blocking, final boolean showPrintDialog) throws Exception {
	
		PrinterJob pj = null;
		PrintService ps = null;
		
		boolean noDefaultPrintService = false;

		try {
			// Only a probe: failures are swallowed here, and the runnable gets its own PrinterJob.
			pj = PrinterJob.getPrinterJob();
			ps = pj.getPrintService();
		}
		catch(Throwable t) {
			// just an early apptest, actual later.
		}

		if(pj == null || ps == null) {
			// pause once and retry
			try {
				Thread.sleep(1000);
				pj = PrinterJob.getPrinterJob();
				ps = pj.getPrintService();
			}
			catch(Throwable t) {
				// just an early apptest, actual later.
			}
			
			if(pj == null || ps == null) {
				noDefaultPrintService = true;
			}
		}
		
		// A missing print service forces the dialog even when the caller asked for none.
		boolean showThatDialog = noDefaultPrintService || showPrintDialog;
		
		Runnable r = new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				
				PrinterJob printerJob = PrinterJob.getPrinterJob();
				
				
				String jobName = Application.getApplicationName() + " " + Strings.getDefaultStrings().get("Print.JobName");
				if(owner.getDocumentEditor() != null) {
					jobName += " - " + owner.getDocumentEditor().getName();
				}
				
				printerJob.setJobName(jobName);
				// The copy count is set both on the job and as a Copies attribute, because the
				// attribute set is used only when useAttributes is true.
				printerJob.setCopies(PreferenceManager.roaming.getInt(NUMBER_OF_COPIES, 1));
				
				PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
				boolean useAttributes = false;
				
				PageFormat pageFormat = printerJob.defaultPage();
				// Applies the preference margins to the default page and adds a matching
				// MediaPrintableArea to the attribute set.
				resetMargins(pageFormat, attributes);

				// The default 0 is PageFormat.LANDSCAPE; an invalid stored value is logged and the
				// page keeps its default orientation.
				int orientation = PreferenceManager.roaming.getInt(Print.ORIENTATION, 0);
				try {
					pageFormat.setOrientation(orientation);
				}
				catch(IllegalArgumentException e) {
					System.err.println("Unknown Page Orientation " + orientation + " passed to Print.");
				}
				
				// Every orientation other than LANDSCAPE, including REVERSE_LANDSCAPE, becomes a
				// PORTRAIT request.
				final OrientationRequested attrOrientation = (orientation == PageFormat.LANDSCAPE) ? OrientationRequested.LANDSCAPE : OrientationRequested.PORTRAIT;
				attributes.add(attrOrientation);

				attributes.add(new Copies(PreferenceManager.roaming.getInt(NUMBER_OF_COPIES,1)));

				
				// A stored index of 2 asks for page range 3 to 3.
				int pageIndex = PreferenceManager.roaming.getInt(Print.PAGE_NUMBERS, -1);
				if (pageIndex > -1) {
					PageRanges range = new PageRanges(pageIndex + 1, pageIndex + 1);
					attributes.add(range);
				}
				
				Print printInstance = null;
				
				boolean proceedWithPrint = false;
				
				if(showThatDialog) {
					try {
						// On Linux, if the dialog itself throws, printing goes on with the default
						// service without the dialog; if that lookup also fails, the original
						// dialog error is rethrown.
						if(OSTricks.usingLinux) {
							Throwable org_t = null;
							boolean printSuccess = false;
							try { 
								proceedWithPrint = printerJob.printDialog();
								printSuccess = true;
							}
							catch(Throwable t) {
								ErrorManager.println(t);
								org_t = t;
							}
							
							// the dialog failed: fall back to the default print service
							if(org_t != null && !printSuccess) {
								try { 
									printerJob.getPrintService(); proceedWithPrint = true;
								}
								catch(Throwable t) {
									// rethrow original exception even tho this last
									// one should have been better.
									throw org_t;
								}
							}
						}
						else if(!Sandbox.isActive() && PreferenceManager.roaming.getBoolean("print.usecrossplatform.dialog", true)) {
							
							// Makes the later print call pass the attribute set, so orientation,
							// copies, page range and printable area reach the printer.
							useAttributes = true;
							
							try {
								// Reflection adds the sun.print attributes that ask for a native
								// dialog owned by the frame; any failure leaves them out, and the
								// dialog opens with the remaining attributes.
								Class<?> clazz = Class.forName("sun.print.DialogTypeSelection");
								Field field = clazz.getDeclaredField("NATIVE");
								Attribute attribute = (Attribute) field.get(null);
								attributes.add(attribute);
								
								clazz = Class.forName("sun.print.DialogOwner");
								Constructor<?> constructor = clazz.getConstructor(new Class[] {Frame.class});
								attributes.add((Attribute)constructor.newInstance(owner));

								
							}
							catch(Throwable t) {
								// ignore - couldn't get it to work, use regular stuff
							}
							
							proceedWithPrint = printerJob.printDialog(attributes);
							
						} else {
							proceedWithPrint = printerJob.printDialog();
						}
					}
					catch(Throwable t) {
						// On Mac, or when the message has that text starting at index 1, the
						// original throwable is wrapped as is; otherwise it is logged and replaced
						// by a localized no-printer message.
						if(t.getMessage().indexOf("getDefaultPrinterName") == 1 || OSTricks.usingMac) {
							throw new NonReportedException(t);
						}
						ErrorManager.println(t);
						throw new NonReportedException(Strings.getDefaultStrings().get("Print.WindowsNoPrinterError")); 
					}
					
					
				}
				else {
					// Without a dialog, printing goes ahead as soon as the job's print service can
					// be read.
					try {
						printerJob.getPrintService(); proceedWithPrint = true;
					}
					catch(Throwable t) {
						if(t.getMessage().indexOf("getDefaultPrinterName") == 1 || OSTricks.usingMac) {
							throw new NonReportedException(t);
						}

						try { 
							// Falls back to a fresh printPaintable call that shows the dialog,
							// with the same blocking flag; any failure there is wrapped as a
							// NonReportedException.
							printPaintable(owner, paintable, blocking, true);
						}
						catch(Throwable tt) {
							throw new NonReportedException(tt);
						}
					}
				}
				
				if (proceedWithPrint) {
					TaskDescription taskDescription = null;
					// A progress task is created only off the event dispatch thread and when there
					// is an owner frame.
					if(!SwingUtilities.isEventDispatchThread() && owner != null) {
						taskDescription = owner.createTaskDescription(0, 100, Strings.getDefaultStrings().get("Print.DialogTitle"), Strings.getDefaultStrings().get("Print.DialogTitle"));
						
					}

					if(taskDescription != null) {
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							Thread.yield();
						}
						
						// Set to the caller's array length here; setTaskDescription later resets
						// it to the printed instance's array length, which can be longer after
						// placeholders are added.
						taskDescription.setMaximum(paintable.length);
					}					

					boolean needToRasterize = paintable.length > 0 && OSTricks.usingMac;					
					// Rasterizing is on whatever the platform; only a print.rasterize preference
					// of "false" turns it off, and the debug mask turns it back on.
					needToRasterize = true;	// always rasterize unless the preference says otherwise
					
					String rasterizePref = PreferenceManager.roaming.getString("print.rasterize", null);
					
					if("true".equals(rasterizePref)) {
						needToRasterize = true;
					}
					else if("false".equals(rasterizePref)) {
						needToRasterize = false;
					}
					
					if(Debugger.Mask.RASTERIZE_PRINTING.isActive()) {
						needToRasterize = true;
					}
					
					// Builds the Print from the page format as the dialog left it, so the dialog's
					// orientation reaches setPrintMode.
					printInstance = getPrintInstance(paintable, pageFormat, needToRasterize);
					
					if (printInstance == null) return;

					if(taskDescription != null) {
						if(paintable.length == 1) {
							taskDescription.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPage"));
						}
						else {
							taskDescription.setNote(Strings.getDefaultStrings().get("Print.DialogMessagePrintingPages"));
						}
					}
					
					printerJob.setPrintable(new MacProxyPrintable(printInstance), pageFormat);
					
					// Attached after setPrintable and before print, so the first print call can
					// already see a cancellation.
					printInstance.setTaskDescription(taskDescription);
	
					try {
						Thread.sleep(250);
					} catch (InterruptedException e) {
						Thread.yield();
					}
					
					try { 
						
						// A task cancelled during the short pause skips printing, but the finally
						// block still releases images and finishes the task.
						if(taskDescription == null || !taskDescription.isCancelled()) {
							if(useAttributes)
								printerJob.print(attributes);
							else
								printerJob.print();
						}
						
						
					} 
					catch (PrinterException e) {
						// print throws PrinterAbortException after a cancellation on non-Mac
						// systems, so a cancelled job ends here without an error.
						if(e instanceof PrinterAbortException) return;

						if(e.getMessage().contains("Printer is not accepting job.")) {
							throw new UserFriendlyException(Strings.Get("PrintException.PrinterNotAcceptingJob"));
						} else {
							throw new NonReportedException(e);
						}
					}
					finally {
						// clean up images
						for(int i = 0; i < paintable.length; i++) {
							// Runs after success, failure or cancellation and walks the caller's
							// original array, returning each BufferedImagePaintable image to the
							// ImageUtilities pool.
							if(paintable[i] instanceof BufferedImagePaintable) {
								ImageUtilities.checkinImage(((BufferedImagePaintable)paintable[i]).getBufferedImage());
							}
						}
						
						if(taskDescription != null) {
							taskDescription.finish();
						}
					}		
				}
				else {
					// cancel case = skip.
					System.out.println("PrintDialog was cancelled");
				}
			}
		};
	
		// Non-blocking calls return at once and report failures from the new thread rather than to
		// the caller.
		if(!blocking) {
			Thread t = new Thread(r);
			t.start();
		}
		else {
			r.run();
		}
	}
	
	/**
	 * The field defaults already match NORMAL and LANDSCAPE, so setPrintMode returns at once here
	 * and rows and columns stay at 1.
	 */
	public Print(Paintable[] paintable) {
		setPaintable(paintable);
	}

	/**
	 * Returns the orientation (either <code>PageFormat.LANDSCAPE</code> or <code>PageFormat.PORTRAIT</code>)
	 */
	public int getOrientation() {
		return orientation;
	}

	/**
	 * Sets the orientation 
	 * @param orientation the orientation (either <code>PageFormat.LANDSCAPE</code> or <code>PageFormat.PORTRAIT</code>)
	 */
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Returns the current scale (only valid when <code>isScaling()</code> is <code>true</code>)
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Sets the scale
	 * @param scale the scale
	 */
	public void setScale(float scale) {
		// getPrintInstance stores a fit-to-page value here when the preference scale is zero or
		// less.
		this.scale = scale;
	}
	/**
	 * Returns the number of columns per page
	 */
	public int getColumns() {
		return columns;
	}
	/**
	 * Sets the number of columns per page
	 * @param columns the number of columns per page
	 */
	public void setColumns(int columns) {
		this.columns = columns;
	}
	/**
	 * Returns the number of rows per page
	 */
	public int getRows() {
		return rows;
	}
	/**
	 * Sets the number of rows per page
	 * @param rows the number of rows per page
	 */
	public void setRows(int rows) {
		this.rows = rows;
	}
	/**
	 * Returns whether or not each column/row will be collapsed to the size
	 * of the largest column/row.
	 */
	public boolean isCollapseSpace() {
		return collapseSpace;
	}
	/**
	 * Sets whether or not each column/row will be collapsed to the size
	 * of the largest column/row.
	 * @param collapseSpace pass <code>true</code> to collapse 
	 */
	public void setCollapseSpace(boolean collapseSpace) {
		this.collapseSpace = collapseSpace;
	}
	/**
	 * Returns <code>true</code>, when the images are scaled, <code>false</code> otherwise.
	 */
	public boolean isScaling() {
		return scaling;
	}
	/**
	 * Sets <code>true</code> when <code>print(java.awt.Graphics, java.awt.print.PageFormat, int)</code> should scale the images.
	 * @param scaling pass <code>true</code> when <code>print(java.awt.Graphics, java.awt.print.PageFormat, int)</code> should scale the images
	 */
	public void setScaling(boolean scaling) {
		this.scaling = scaling;
	}
	
	public boolean isRasterizing() {
		return rasterizing;
	}
	
	public void setRasterizing(boolean rasterizing) {
		this.rasterizing = rasterizing;
	}

	public Format getPrintMode() { return print_mode;}
	/**
	 * Returns early when neither mode nor orientation changes. Otherwise it sets the grid and, for
	 * folded layouts, rebuilds the array from the current one. A second call therefore reorders an
	 * already reordered array. Formats without a branch below, such as PROGRAM and the AVERY
	 * layouts, change only print_mode and orientation and keep the previous rows and columns.
	 */
	public void setPrintMode(Format print_mode, int orientation) {
		if(this.print_mode == print_mode && this.orientation == orientation) return;
		setOrientation(orientation);
		this.print_mode = print_mode;

		if(print_mode == Format.NORMAL) {
			setRows(1);
			setColumns(1);
		}
		else if(print_mode == Format.TABLETENT) {
			// Swaps each pair into a two-row page. For example [A,B,C] becomes
			// [B,A,placeholder,C], so page 0 has B on top, turned upside down by
			// getCellPrintModeTransform, and A below.
			setRows(2);
			setColumns(1);
			Vector<Paintable> np = new Vector<Paintable>();
			
			int size = paintable.length;
			for(int i = 0; i < size; i+=2) {
				
				if(i + 1 < size) {
					np.add(paintable[i+1]);
				}
				else {
					np.add(PLACEHOLDER_PAINTABLE);
				}

				np.add(paintable[i]);
			}
			paintable = np.toArray(new Paintable[np.size()]);
		}
		else if(print_mode == Format.GREETINGCARD) {
			// Each pair fills the diagonal of a 2x2 page. For example [A,B,C] becomes
			// [A,P,P,B,C,P,P,P], where P is the placeholder: A lands in row 0 column 0 and B in
			// row 1 column 1.
			setRows(2);
			setColumns(2);

			Vector<Paintable> np = new Vector<Paintable>();
			
			int size = paintable.length;
			for (int i = 0; i < size; i+=2) {
				np.add(paintable[i]);
				np.add(PLACEHOLDER_PAINTABLE);
				np.add(PLACEHOLDER_PAINTABLE);
				
				if(i + 1 < size) {
					np.add(paintable[i+1]);
				}
				else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
			}
			paintable = np.toArray(new Paintable[np.size()]);
		}
		else if(print_mode == Format.BOOKLET) {
			setRows(2);
			setColumns(2);

			Vector<Paintable> np = new Vector<Paintable>();
			
			int size = paintable.length;
			
			// Each group of four is placed as first, fourth, second, third. For example [A..F]
			// becomes [A,D,B,C,E,P,F,P]; row 0 (A,D) is turned upside down and row 1 (B,C) is not.
			for(int i = 0; i < size; i += 4) {
				np.add(paintable[i]);
				
				if(i + 3 < size) {
					np.add(paintable[i+3]);
				}
				else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				
				if(i + 1 < size) {
					np.add(paintable[i+1]);
				}
				else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				
				if(i + 2 < size) {
					np.add(paintable[i+2]);
				}
				else {
					np.add(PLACEHOLDER_PAINTABLE);
				}
				

			}
			paintable = np.toArray(new Paintable[np.size()]);
		}
		else if(print_mode == Format.COMICBOOK4) {
			setRows(2);
			setColumns(2);
		}
		else if(print_mode == Format.COMICBOOK6) {
			// Six cells become 3 rows by 2 columns in portrait and 2 rows by 3 columns in
			// landscape.
			if(orientation == PageFormat.PORTRAIT) {
				setRows(3);
				setColumns(2);
			}
			else {
				setRows(2);
				setColumns(3);
			}
		}
		else if(print_mode == Format.TRADINGCARDS) {
			setRows(3);
			setColumns(3);
		}
		else if(print_mode == Format.THUMBNAILS) {
			if(orientation == PageFormat.PORTRAIT) {
				setRows(4);
				setColumns(3);
			}
			else {
				setRows(3);
				setColumns(4);
			}
		}

	}

	/**
	 * Sets the paintables to be printed.
	 * @param paintable array of paintables to be printed
	 */
	public void setPaintable(Paintable[] paintable) {
		// Resets to the NORMAL landscape layout, which takes the early return when that mode and
		// orientation are already set.
		this.paintable = paintable;
		setPrintMode(Format.NORMAL, PageFormat.LANDSCAPE);
	}
	/**
	 * Returns the paintables to be printed.
	 */
	public Paintable[] getPaintable() {
		return paintable;
	}
	
   /**
    * On Mac the printer graphics is wrapped, in OptimizedGraphics2D under the Quartz renderer and
    * in Sun2DMacPrintGraphics2D otherwise; elsewhere it is a plain copy made with create().
    */
   private static Graphics2D createPrintGraphics2D(Graphics g) {
		if(OSTricks.usingMac) {
			if(OSTricks.usingQuartzRenderer) {
				
				return new OptimizedGraphics2D((Graphics2D)g);
			}
			return new Sun2DMacPrintGraphics2D((Graphics2D)g);
		}
		else {
			return (Graphics2D)g.create();
		}
		
	}
	
	protected void setTrustingMargins(boolean b) {
		this.isTrustingMargins = b;
		
	}
	
	protected boolean isTrustingMargins() {
		return this.isTrustingMargins;
	}
	/**
	 * Holds only the Cacheables that uncache actually released, so cache re-caches only those.
	 */
	HashSet<Cacheable> uncachedObjects = new HashSet<Cacheable>();

	/**
	 * Walks PaintableConverter wrappers, LayoutPaintable children and arrays down to Cacheable
	 * leaves. EmptyTile is ignored, and any other type only prints a stack trace in debug mode.
	 */
	protected void cache(Object object) {
		if(object instanceof Cacheable) {
			Cacheable c = (Cacheable)object;
			
			if(uncachedObjects.contains(c)) {
				c.cache();				
			}
		}
		else if(object instanceof AbstractPrintDialog.PaintableConverter) {
			
			AbstractPrintDialog.PaintableConverter pc = (AbstractPrintDialog.PaintableConverter)object;
			cache(pc.getPaintable());
			
		}
		else if(object instanceof LayoutPaintable) {
			LayoutPaintable lp = (LayoutPaintable) object;
			Object[] p = lp.getPaintables();
			cache(p);
		}
		else if(object instanceof Object[]) {
			Object[] array = (Object[]) object;
			for (Object t : array) {
				cache(t);
			}
		}
		else {
			if(object instanceof AbstractPrintDialog.EmptyTile) {
				;
			}
			else if(Debugger.isDebugging()) {
				Exception e = new TechnicalException("Unsupported object could not be cached: " + object.getClass().getName());
				e.printStackTrace();
			}
		}
	}
	
	protected void uncache(Object object) {
		
		if(object instanceof Cacheable) {
			Cacheable c = (Cacheable)object;
			
			// CacheableCommons.canUncache decides, and only objects it approves are released and
			// remembered for cache.
			if(CacheableCommons.canUncache(c)) {
				uncachedObjects.add(c);
				c.uncache();				
			}
		}
		else if(object instanceof AbstractPrintDialog.PaintableConverter) {
			
			AbstractPrintDialog.PaintableConverter pc = (AbstractPrintDialog.PaintableConverter)object;
			uncache(pc.getPaintable());
			
		}
		else if(object instanceof LayoutPaintable) {
			LayoutPaintable lp = (LayoutPaintable) object;
			Object[] p = lp.getPaintables();
			uncache(p);
		}
		else if(object instanceof Object[]) {
			Object[] array = (Object[]) object;
			for (Object t : array) {
				uncache(t);
			}
		}
		else {
			
			if(object instanceof AbstractPrintDialog.EmptyTile) {
				// no risk.
			}
			else if(object instanceof PrintPageDialog.ScaledImagePaintable) {
				// nothing to uncache
			}
			else if(Debugger.isDebugging()) {
				Exception e = new TechnicalException("Unsupported object could not be uncached: " + object.getClass().getName());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Starts at -1 so the first call to print always prepares its page; the raster is redrawn only
	 * when the page index changes.
	 */
	private int lastPageIndex = -1;
	BufferedImage currentPage = null;
	/**
	 * Read once per instance; at the default 2.0 the raster has twice the page's point width and
	 * height.
	 */
	private final float rasterizeScaleFactor = PreferenceManager.roaming.getFloat("print.rasterize.scaleFactor", 2.0f);
	
	/**
	 * PrinterJob may call print more than once for the same page, so page setup and the raster are
	 * done only when the index changes. A cancelled task returns NO_SUCH_PAGE on Mac and throws
	 * PrinterAbortException elsewhere. All drawing goes through MiscAWT.runInEventDispatchThread,
	 * and the result is whatever the runnable stored in returnValue.
	 */
	public int print(final Graphics g, final PageFormat pageFormat, final int pageIndex) throws PrinterException {
		if (paintable == null) return NO_SUCH_PAGE;
		
		if(taskDescription != null && taskDescription.isCancelled()) {
			if(OSTricks.usingMac) {
				return NO_SUCH_PAGE;
			}
			throw new PrinterAbortException();
		}
		
		// The margins are reapplied to each page format received from the job, without adding
		// attributes.
		if (!isTrustingMargins)
			resetMargins(pageFormat, null);
		
		
		// A one-element array lets the anonymous runnable hand back its result.
		final Integer[] returnValue = new Integer[]{null};
		
		try { 
			
			Runnable r = new Runnable() {
				public void run() {
					// On a page change, the object at the previous index is cached again, the
					// previous raster goes back to the pool, and the object at the new index is
					// released for drawing.
					if(pageIndex != lastPageIndex) {
						if(lastPageIndex >= 0 && lastPageIndex < paintable.length) {
							cache(paintable[lastPageIndex]);
						}
						
						if(currentPage != null) {
							ImageUtilities.checkinImage(currentPage);
							currentPage = null;
						}
						
						// An index past the end of the array reports NO_SUCH_PAGE and leaves no
						// raster, so no raster is drawn.
						if(pageIndex < paintable.length) {
							uncache(paintable[pageIndex]);
							
							if(rasterizing) {
								// rasterize it.
								int width, height;
								// The raster covers the whole page in the page's orientation,
								// because the paintables are drawn in page coordinates. For a
								// 792x612 landscape page at factor 2.0 the raster is 1584x1224.
								width = MathG.ceilInt((float)(pageFormat.getWidth() * rasterizeScaleFactor));
								height = MathG.ceilInt((float)(pageFormat.getHeight() * rasterizeScaleFactor));
								
								
								// The raster comes from the ImageUtilities pool and returns there
								// on the next page change or when the page does not exist.
								currentPage = ImageUtilities.checkoutImage(width, height);
								Graphics2D i = currentPage.createGraphics();
								// Areas that no paintable covers come out white in the printed
								// raster.
								i.setColor(Color.white);								
								i.fillRect(0, 0, currentPage.getWidth(), currentPage.getHeight());
								
								// Drawing in page units lands on the larger raster; with factor 2
								// a point at (100,50) fills pixel (200,100).
								i.transform(new java.awt.geom.AffineTransform(rasterizeScaleFactor,0,0,rasterizeScaleFactor,0,0));
								
								try {
									if(scaling) {
										returnValue[0] = print_scaling(i, pageFormat, pageIndex);
									} else {
										returnValue[0] = print_no_scaling(i, pageFormat, pageIndex);
									}
								}
								catch(Exception e) {
									e.printStackTrace();
								}
								i.dispose();
								// Dropping the raster here sends the code below to the direct
								// path, which reports NO_SUCH_PAGE again.
								if(returnValue[0] != null && returnValue[0].intValue() == NO_SUCH_PAGE) {
									ImageUtilities.checkinImage(currentPage);
									currentPage = null;
								}
							}
						}
						else {
							returnValue[0] = NO_SUCH_PAGE;
						}
						
						lastPageIndex = pageIndex;
					}
					
					// Repeated calls for the same page reuse the stored raster, shrunk by 1/factor
					// so 1584 pixels cover 792 points.
					if(rasterizing && currentPage != null) {
						Graphics2D g2 = (Graphics2D)g.create();
								
						g2.transform(new java.awt.geom.AffineTransform(1.0/rasterizeScaleFactor,0.0,0.0,1.0/rasterizeScaleFactor,0.0,0.0));
						g2.drawImage(currentPage, 0, 0, null);
						
						g2.dispose();
						returnValue[0] = Printable.PAGE_EXISTS;
					} else {
						// Also reached when rasterizing left no raster, so print_scaling or
						// print_no_scaling decides the result on the printer graphics.
						Graphics2D _g = createPrintGraphics2D(g);
						
						try {
							
							if(scaling) {
								returnValue[0] = print_scaling(_g, pageFormat, pageIndex);
							} else {
								returnValue[0] = print_no_scaling(_g, pageFormat, pageIndex);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
			
			MiscAWT.runInEventDispatchThread(true, r);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return returnValue[0];	
	}	

	
	
	/**
	 * Fits each paintable into its own grid cell, keeping its aspect ratio; the cell is 1 point
	 * narrower and shorter than an even split. For example, an imageable width of 720 with 3
	 * columns gives cells 239 wide. Comic layouts drop the 2-point padding and get a black border
	 * instead.
	 */
	private int print_no_scaling(final Graphics _g, final PageFormat pageFormat, final int pageIndex) {

		if (paintable == null) return NO_SUCH_PAGE;
		
		int printablesPerPage = rows * columns;
		double cellpadding = 2.0;
		
		if(getPrintMode() == Format.COMICBOOK4 || getPrintMode() == Format.COMICBOOK6) {
			cellpadding = 0.0;
		}
		
		double cellwidth = (pageFormat.getImageableWidth()/(columns*1.0)) -1;
		double cellheight = (pageFormat.getImageableHeight()/(rows*1.0)) -1;
		
		int currow = 0;
		int curcol = 0;

		// Shrinks every cell to the aspect of the largest width and height found anywhere in the
		// array. For example, a 239x269 cell with largest sizes 400x300 gives a ratio of
		// min(0.5975, 0.8967) = 0.5975, so the cell becomes 239x179.25.
		if(isCollapseSpace()){
			double maxwidth = 0;
			double maxheight = 0;

			for(int i = 0; i < paintable.length; i++){
				if(paintable[i].getWidth() > maxwidth){
					maxwidth = paintable[i].getWidth();
				}
				if(paintable[i].getHeight() > maxheight){
					maxheight = paintable[i].getHeight();
				}
			}
			double cellratio = Math.min((cellwidth/maxwidth),(cellheight/maxheight));
			cellwidth = maxwidth * cellratio;
			cellheight = maxheight * cellratio;
		}

		double ix = pageFormat.getImageableX();
		double iy = pageFormat.getImageableY();
		
		Paper paper = pageFormat.getPaper();
		// The x origin comes from the instance's orientation field, not from the page format. In
		// landscape the paper's bottom margin lies at the page's left edge, so 36-point margins
		// give ix = 36.
		if (orientation == PageFormat.LANDSCAPE) {
			double mbottom = (paper.getHeight()-paper.getImageableHeight()-paper.getImageableY());
			ix = mbottom;
		} 
	
		// A page exists only when its first slot is in the array. With a 2x2 grid and 5
		// paintables, page 1 starts at slot 4 and prints one item, while page 2 starts at 8 and
		// reports NO_SUCH_PAGE.
		if (pageIndex*printablesPerPage < paintable.length) {
			Graphics2D g = (Graphics2D) _g.create();
			if(PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
				g.setRenderingHint(VisualComponent.KEY_RESOLUTION,VisualComponent.VALUE_RESOLUTION_QUALITY);
			}
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
			g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);
			
			// VisualComponents cached before this page are released for drawing here and cached
			// again after the loop.
			List<VisualComponent> toRecache = new ArrayList<VisualComponent>();
			
			int intialpaintable = pageIndex * printablesPerPage;
			
			for(int i = intialpaintable; 
			i < (intialpaintable + printablesPerPage) &&
			i < paintable.length; i++){

				// Progress only moves forward, because the job can print the same page more than
				// once.
				if(taskDescription != null) {
					taskDescription.checkCancellation();
					if(i >= taskDescription.getProgress()) {
						taskDescription.setProgress(i);
					}
				}

				double cx = (ix + (curcol*cellwidth));
				double cy = (iy + (currow*cellheight));

				Paintable p = paintable[i];
				if (p instanceof VisualComponent) {
					VisualComponent comp = (VisualComponent) p;
					if(comp.isCached()) {
						toRecache.add(comp);
					}
					comp.uncache();
				}				
				
				Rectangle2D bounds;
				boolean useUpperLeft;
				// HasBounds paintables are mapped from their own bounds with useUpperLeft false;
				// all others get a box at 0,0 of their width and height with useUpperLeft true.
				if(p instanceof com.t4l.awt.HasBounds) {
					bounds = ((HasBounds)p).getBounds();
					useUpperLeft = false;
				}
				else {
					useUpperLeft = true;
					bounds = new Rectangle(0, 0, p.getWidth(), p.getHeight());
				}
				
				// the size of the box the cell will be painted into (actual printing allocation)
				Rectangle2D cellRect = new Rectangle2D.Double(cx + cellpadding, cy + cellpadding, cellwidth - cellpadding, cellheight - cellpadding);
				
				// Zero-size entries such as placeholders leave their cell blank but still use up a
				// grid position.
				if(bounds.getWidth() > 0 || bounds.getHeight() > 0) { 
				
					AffineTransform oldTransform = g.getTransform();

					AffineTransform cellTransform = createCellTransform(bounds,
							cellRect, currow, curcol);
					
					AffineTransform newTransform = new AffineTransform(oldTransform);
					newTransform.concatenate(cellTransform);
					g.setTransform(newTransform);
	
					Shape oldClip = g.getClip();
					// The clip is applied after the cell transform is set, so it cuts drawing at
					// the paintable's own bounds.
					g.clip(bounds);						
					p.paint(g, useUpperLeft);
					g.setClip(oldClip);
	
					// reset transform
					g.setTransform(oldTransform);
				}
				else {
					System.err.println("Ignorning paintable " + p);
				}
				
																				
				// The border is drawn after the transform is restored, so it follows the cell
				// rectangle in page units with a 2-point stroke.
				if(getPrintMode() == Format.COMICBOOK4 || getPrintMode() == Format.COMICBOOK6) {
					g.setColor(java.awt.Color.black);
					
					BasicStroke myStroke = new BasicStroke(2.0f);
					g.setStroke(myStroke);
					
					g.draw(cellRect);
				}
				
				// Fills each row left to right before moving down; a 1x1 grid never advances, so
				// every item sits in cell (0,0).
				if(rows > 1 || columns > 1){
					curcol++;
					if(curcol >= columns){
						curcol = 0;
						currow++;
					}
					if(currow >= rows){
						currow = 0;
					}
				}
			}
			
			Iterator<VisualComponent> iter = toRecache.iterator();
			while(iter.hasNext()) {
				VisualComponent c = iter.next();
				c.cache();
			}
			
			g.dispose();
			return Printable.PAGE_EXISTS;
		}
		else return Printable.NO_SUCH_PAGE;		
	}

	/**
	 * 
	 * @param objectBounds - the bounds from which the paintable will paint itself (bounds of any cell content)
	 * @param cellBounds - the bounds which will be available on the page (each cell in the grid)
	 */
	private AffineTransform createCellTransform(Rectangle2D objectBounds,
			Rectangle2D cellBounds, int currow, int curcol) {
		// The transforms are concatenated so that, when drawing, the print-mode flip acts first in
		// object space, then the fit into the cell, then the NORMAL-mode quarter turn about the
		// cell center. For example, an 800x600 object in a 500x700 cell is turned, the cell is
		// treated as 700x500, and the scale min(0.875, 0.833) = 0.833 gives a 666.7x500 box
		// centered on the cell.
		AffineTransform cellTransform = new AffineTransform();
		double centerX = cellBounds.getCenterX();
		double centerY = cellBounds.getCenterY();
		
		if(getPrintMode() == Format.NORMAL) {
			// handle any change in orientation
			boolean isObjectLandscape = objectBounds.getHeight() < objectBounds.getWidth();
			boolean isCellLandscape = cellBounds.getHeight() < cellBounds.getWidth();			
			
			if(isObjectLandscape != isCellLandscape) {
				int rotateDir = 1;
				// The direction of the quarter turn depends on the platform and on whether the
				// cell is the landscape one.
				if(OSTricks.usingMac) {
					rotateDir = isCellLandscape ? -1 : 1;
				}
				else {
					rotateDir = isCellLandscape ? 1 : -1;
				}
				AffineTransform reorient = AffineTransform.getRotateInstance((rotateDir * Math.PI / 2), cellBounds.getCenterX(), cellBounds.getCenterY());
				
				cellTransform.concatenate(reorient);
				
				// swap h x w.  Centering doesn't need to be updated because it's still the same.
				cellBounds = new Rectangle2D.Double(cellBounds.getY(), cellBounds.getX(), cellBounds.getHeight(), cellBounds.getWidth());
			}
		
			
		}
		
		// The smaller ratio keeps the aspect ratio, so the object fills one dimension of the cell
		// and is centered along the other.
		double scale = Math.min((cellBounds.getWidth()/objectBounds.getWidth()),(cellBounds.getHeight()/objectBounds.getHeight()));
		
		double pwidth = scale * objectBounds.getWidth();
		double pheight = scale * objectBounds.getHeight();
		
		
		// center on page
		Rectangle2D newRect = new java.awt.geom.Rectangle2D.Double(centerX - (0.5d * pwidth), centerY - (0.5d * pheight), pwidth, pheight);

		AffineTransform resize = AffineTransformUtils.createTransform(objectBounds, newRect);

		
		
		cellTransform.concatenate(resize);					
		
		
		AffineTransform rotate = getCellPrintModeTransform(curcol, currow,	objectBounds);
		cellTransform.concatenate(rotate);
		return cellTransform;
	}

	/**
	 * Places paintables at the fixed scale rather than fitting them to cells. Each cell is the
	 * imageable width minus two paddings per gap and one extra padding, split by columns. For
	 * example, 720 points with 3 columns and padding 5 gives (720 - 20 - 5) / 3 = 231.67.
	 */
	private int print_scaling(Graphics _g, PageFormat pageFormat, int pageIndex) {
		if (paintable == null)
			return NO_SUCH_PAGE;

		int printablesPerPage = rows * columns;
		double cellpadding = 5.0;
		double cellwidth = (pageFormat.getImageableWidth() - (((columns - 1) * cellpadding) * 2) - cellpadding)/columns;
		double cellheight = (pageFormat.getImageableHeight() - (((rows - 1) * cellpadding) * 2) - cellpadding)/rows;

		double printscale = scale;

		double celloffsetx = 0;
		double celloffsety = 0;

		int currow = 0;
		int curcol = 0;
		

		if (pageIndex*printablesPerPage < paintable.length) {
			Graphics2D g = (Graphics2D) _g.create();
			if(PreferenceManager.roaming.getBoolean("print.highestRes", false)) {
				g.setRenderingHint(VisualComponent.KEY_RESOLUTION,VisualComponent.VALUE_RESOLUTION_QUALITY);
			}
			g.setRenderingHint(VisualComponent.KEY_RENDER_SCALED_CONTROLS, VisualComponent.VALUE_RENDER_SCALED_CONTROLS_TRUE);
			g.setRenderingHint(VisualComponent.KEY_PRINTING, VisualComponent.VALUE_PRINTING_TRUE);
			
			List<VisualComponent> toRecache = new ArrayList<VisualComponent>();
			int intialpaintable = pageIndex * printablesPerPage;
			
			for(int i = intialpaintable; 
				i < (intialpaintable + printablesPerPage) && 
				i < paintable.length; i++){

				if(taskDescription != null) {
					taskDescription.checkCancellation();
					if(i >= taskDescription.getProgress()) {
						taskDescription.setProgress(i);
					}
				}

				// Cached VisualComponents are only recorded here, not released, and are cached
				// again after the loop.
				if(paintable[i] instanceof VisualComponent) {
					VisualComponent vc = (VisualComponent)paintable[i];
					
					if(vc.isCached()) {
						toRecache.add(vc);
					}
				}

				
				AffineTransform oldt = g.getTransform();
				Shape oldClip = g.getClip();

				AffineTransform at;
				Paper paper = pageFormat.getPaper();
				// In landscape the paper's bottom margin becomes the x origin, matching
				// print_no_scaling.
				if (orientation == PageFormat.LANDSCAPE) {
					float mbottom = (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY());
					at = AffineTransform.getTranslateInstance(mbottom, pageFormat.getImageableY());	
				} else {
					at = AffineTransform.getTranslateInstance(pageFormat.getImageableX(), pageFormat.getImageableY());	
				}
				
				double offx = 0;
				double offy = 0;
				int cellcol = curcol;
	
				// In a 2x2 grid the offsets follow (0,0), (w,0), (0,h), (w,h): the third item
				// finds curcol at 2, so it wraps to column 0 and moves to row 1.
				if(rows > 1 || columns > 1){

					// Unlike print_no_scaling, the column is advanced after the offset is computed
					// and the wrap is checked before the next use. The flip transform uses the
					// cell's own column, saved before the curcol++ below.
					if(currow >= rows){
						currow = 0;
					}
					if(curcol >= columns){
						curcol = 0;
						currow++;
					}
					
					offx = cellwidth * curcol + celloffsetx;
					offy = cellheight * currow + celloffsety;
					at.concatenate(AffineTransform.getTranslateInstance(offx, offy));
					
					cellcol = curcol;
					curcol++;

				}
				
				// A positive scale is multiplied by 72/resolution for a VisualCanvas. printscale
				// is reset for each paintable, so the factor applies once per VisualCanvas.
				// For example, a resolution of 144 halves the scale of that canvas.
				printscale = scale;
				if (printscale > 0) {
					if (paintable[i] instanceof VisualCanvas) {
						VisualCanvas vc = (VisualCanvas) paintable[i];
						double res = vc.getResolution();
						printscale = printscale * (72/res);
					}
					at.concatenate(AffineTransform.getScaleInstance(printscale,printscale));
				}
				
				// Built from the graphics' current transform, then the cell translation and scale,
				// then the flip for the print mode about the paintable's center.
				AffineTransform newt = new AffineTransform(oldt);
				newt.concatenate(at);
				
				Rectangle2D bounds = new Rectangle2D.Double(0.0, 0.0, paintable[i].getWidth(), paintable[i].getHeight());
				newt.concatenate(getCellPrintModeTransform(cellcol, currow , bounds));
				
				if(paintable[i] instanceof HasBounds) {
					HasBounds h = (HasBounds)paintable[i];
					Rectangle2D r = h.getBounds();
					g.setTransform(newt);
					// For HasBounds paintables the clip is applied here and restored after the
					// paintable is painted.
					g.clip(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()));
					
				}
				else {
					g.setTransform(newt);
				}
				// Every paintable gets useUpperLeft false on this path, whether or not it has
				// bounds.
				paintable[i].paint(g, false);
				
				g.setTransform(oldt);
				g.setClip(oldClip);



			}
			
			Iterator<VisualComponent> iter = toRecache.iterator();
			while(iter.hasNext()) {
				VisualComponent c = iter.next();
				c.cache();
			}
			
			g.dispose();
			return Printable.PAGE_EXISTS;
		}
		else 
			return Printable.NO_SUCH_PAGE;
	}

	/**
	 * Turns the top row by 180 degrees (2 * PI / 2) about the content's center: only cell (0,0)
	 * for TABLETENT, and columns 0 and 1 of row 0 for GREETINGCARD and BOOKLET. Every other cell
	 * and mode gets the identity transform.
	 */
	private AffineTransform getCellPrintModeTransform(int col, int row, Rectangle2D bounds) {
		
		double cx = bounds.getCenterX();
		double cy = bounds.getCenterY();
		
		if(getPrintMode() == Format.TABLETENT) {
			if(col == 0 && row == 0) {
				 return AffineTransform.getRotateInstance((2 * Math.PI/2), cx, cy);
			}
		}
		else if(getPrintMode() == Format.GREETINGCARD || getPrintMode() == Format.BOOKLET) {
			if(col == 0 || col == 1) {
				if(row == 0) {
					return AffineTransform.getRotateInstance((2 * Math.PI/2), cx, cy);
				}
			}
		}
		
		return new AffineTransform();
	}


	/**
	 * printFull is fixed to true, so each default margin is 36 points and the paper-derived values
	 * are replaced. Preference margins override these defaults. The imageable size is cut to whole
	 * points; for example, 612x792 paper with 36-point margins gives a 540x720 area, which the
	 * attribute states as 0.5, 0.5, 7.5 and 10 inches.
	 */
	private static void resetMargins(PageFormat pageFormat, PrintRequestAttributeSet attributes) {
		Paper paper = pageFormat.getPaper();
		float defaultLeftMargin = (float)paper.getImageableX();
		float defaultTopMargin = (float)paper.getImageableY();
		float defaultRightMargin = (float)(paper.getWidth()-paper.getImageableWidth()-paper.getImageableX());
		float defaultBottomMargin = (float)(paper.getHeight()-paper.getImageableHeight()-paper.getImageableY());
		
		boolean printFull = true;
		
		if (printFull) {
			defaultLeftMargin = PRINT_FULL_MARGIN;
			defaultRightMargin = PRINT_FULL_MARGIN;
			defaultTopMargin = PRINT_FULL_MARGIN;
			defaultBottomMargin = PRINT_FULL_MARGIN;
		}
		
		float leftMargin = PreferenceManager.roaming.getFloat(MARGIN_LEFT, defaultLeftMargin);
		float topMargin = PreferenceManager.roaming.getFloat(MARGIN_TOP, defaultTopMargin);
		float rightMargin = PreferenceManager.roaming.getFloat(MARGIN_RIGHT, defaultRightMargin);
		float bottomMargin = PreferenceManager.roaming.getFloat(MARGIN_BOTTOM, defaultBottomMargin);

		int imageableWidth = (int)(paper.getWidth() - rightMargin - leftMargin);
		int imageableHeight = (int)(paper.getHeight() - bottomMargin - topMargin);
		

		// The margins are applied to the paper in its own upright coordinates, whatever the page
		// orientation.
		paper.setImageableArea(leftMargin, topMargin, imageableWidth, imageableHeight);
		pageFormat.setPaper(paper);

		if(attributes != null)
			attributes.add(new MediaPrintableArea(leftMargin/72.0f,topMargin/72.0f,imageableWidth/72.0f,imageableHeight/72.0f,MediaPrintableArea.INCH));
	}



	/**
	 * Creates a Print instance according to the values set in the preference manager.
	 * @param paintable the paintables to be printed
	 */
	private static Print getPrintInstance(Paintable[] paintable, PageFormat pageFormat, boolean needToRasterize) {
		// Scaling is used only when SCALING is on and SCALETOFITPAGE is off. A stored scale of
		// zero or less is replaced by a fit of the first paintable into the imageable area, so
		// that path needs a non-empty array. For example, 720x540 with a 1024x768 paintable gives
		// min(0.703, 0.703) = 0.703.
		Print p = new Print(paintable);
		boolean useScaling = PreferenceManager.roaming.getBoolean(SCALING, true) &&
			!PreferenceManager.roaming.getBoolean(SCALETOFITPAGE, false);
		p.setScaling(useScaling);		
		p.setRasterizing(needToRasterize);
		
		if(useScaling) {			
			float scale = PreferenceManager.roaming.getFloat(SCALE, -1F);
			
			if (scale <= 0) {
				double pwidth = pageFormat.getImageableWidth();
				double pheight = pageFormat.getImageableHeight();
				double ratiox = pwidth / paintable[0].getWidth();
				double ratioy = pheight / paintable[0].getHeight();
				scale = (float)Math.min(ratiox, ratioy);
			}
			p.setScale(scale);
		}
		
		// Because orientation is already set, setPrintMode only rebuilds the layout when the
		// stored format is not NORMAL.
		p.setOrientation(pageFormat.getOrientation());
		String formatString = PreferenceManager.roaming.getString(PRINT_MODE, Format.NORMAL.toString());
		// An unknown stored format makes parseFormat throw, so no instance is created.
		Format format = parseFormat(formatString);
		p.setPrintMode(format, pageFormat.getOrientation());
		p.setCollapseSpace(PreferenceManager.roaming.getBoolean(COLLAPSESPACE, false));
		return p;
	}
	
	/**
	 * Matches enum constant names regardless of case, so "booklet" returns BOOKLET; any other text
	 * throws RuntimeException.
	 */
	public static Format parseFormat(String s) {
		Format[] formats = Format.class.getEnumConstants();
		for(int i = 0; i < formats.length; i++) {
			if(formats[i].toString().equalsIgnoreCase(s)) {
				return formats[i];
			}
		}
		throw new RuntimeException("unrecognized format \"" + s + "\"");
	}

	/**
	 * Resets the print preferences
	 */
	public static void resetPrefs() {
		// Removes every print.pageformat preference except keys ending in ".dialog".
		Properties props = PreferenceManager.roaming.getFamily("print.pageformat");
		for (Enumeration e = props.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			if (!key.endsWith(".dialog")) PreferenceManager.roaming.remove(key);
		}
	}

	
	/**
	 * Writes the page and paper geometry to standard output, including the six values of the
	 * page's transform matrix.
	 */
	private static void outPageFormatProperties(PageFormat pageFormat) {
		System.out.println("**********Page Properties**********");
		System.out.println("pageFormat.getWidth()=" + pageFormat.getWidth());
		System.out.println("pageFormat.getHeight()=" + pageFormat.getHeight());
		System.out.println("pageFormat.getImageableWidth()=" + pageFormat.getImageableWidth());
		System.out.println("pageFormat.getImageableHeight()=" + pageFormat.getImageableHeight());
		System.out.println("pageFormat.getImageableX()=" + pageFormat.getImageableX());
		System.out.println("pageFormat.getImageableY()=" + pageFormat.getImageableY());
		System.out.println("pageFormat.getOrientation()=" + pageFormat.getOrientation());
		System.out.print("pageFormat.getMatrix()=");
		double m[] = pageFormat.getMatrix();
		for (int i = 0; i < m.length; i++)
			System.out.print(m[i] + " ");
		System.out.println();
		
		Paper paper = pageFormat.getPaper();
		System.out.println("paper.getWidth()=" + paper.getWidth());
		System.out.println("paper.getHeight()=" + paper.getHeight());
		System.out.println("paper.getImageableWidth()=" + paper.getImageableWidth());
		System.out.println("paper.getImageableHeight()=" + paper.getImageableHeight());
		System.out.println("paper.getImageableX()=" + paper.getImageableX());
		System.out.println("paper.getImageableY()=" + paper.getImageableY());
	}
}
