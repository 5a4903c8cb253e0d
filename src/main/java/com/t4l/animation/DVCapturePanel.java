/*
 * Shows a live camera preview inside a shape mask and turns the current frame into a library
 * snippet file. The outer panel is a CardLayout with three cards (initialising, capture, error);
 * startPreviewing and stopPreviewing switch cards and do the camera work on another thread,
 * guarded by the cameraStarting and cameraStopping flags and a class-wide lock. PlaybackPanel
 * pulls a frame on every paint, masks it with the current VisualShape, and crops it by the zoom
 * factor shapeSize, which the slider and the zoom buttons set. getCaptureImage and getCaptureFile
 * reuse the latest frame held in captureImage, so they depend on the preview having painted at
 * least once or on a forced update. One static SharedVideoCapture is handed to every panel through
 * getCapture.
 */
package com.t4l.animation;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.FRPreview;
import com.t4l.frames.FRWindow;
import com.t4l.geom.RectangleReader;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.FileManager;
import com.t4l.io.ReadOnlyFile;
import com.t4l.plaf.RoundedBorderUI;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;
import com.welvovo.geom.TransformUtils;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class DVCapturePanel extends JPanel {
	
	/**
	 * Shared by all panels: the look-and-feel label font resized to 11 points, used here for the
	 * retry button.
	 */
	public static Font preferedFont = UIManager.getFont("Label.font").deriveFont(11f);
	ApplicationFrame frame;

	/**
	 * Size of the masked playback image and the box the shape is fitted into; stretchToFill only
	 * scales how that image is shown on screen.
	 */
	Dimension captureDimension;
	boolean stretchToFill;
	/**
	 * These three panels are the CardLayout cards, registered under INIT_PANEL, CAPTURE_PANEL and
	 * ERROR_PANEL.
	 */
	JPanel cameraCapturePanel, cameraInitPanel, cameraErrorPanel;
	
	/**
	 * Paints the latest camera frame, masked by the current shape, either alone or over an onion
	 * skin of earlier canvases; it also owns the right-click copy and mirror menu.
	 */
	class PlaybackPanel extends JPanel {
		AbstractVideoCapture capture;
		BufferedImage playbackImage;
		public PlaybackPanel(AbstractVideoCapture capture) {
			setCapture(capture);
			
			// The menu and its items are stored in the outer class fields, so the shared
			// actionListener can tell them apart by source.
			cameraMenu = new JPopupMenu();
			mirrorItem = new LocalizedMenuItem("DVCameraLibraryObject.MirrorCapture");
			mirrorItem.addActionListener(actionListener);
			
			copyItem = new LocalizedMenuItem("DVCameraLibraryObject.CopyCapture");
			copyItem.addActionListener(actionListener);		
			cameraMenu.add(copyItem);
			cameraMenu.add(mirrorItem);		
			
			// Swing platforms differ on whether press or release is the popup trigger, so both
			// events are checked.
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}
				@Override
				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
				private void maybeShowPopup(final MouseEvent e) {
		            if (LibraryUtils.isPopupTrigger(e)){
		            	// A trigger that arrives while the menu is already open is consumed so it
		            	// does not open a second menu.
		            	if (cameraMenu.isVisible()) {
		            		e.consume();
		            	} else {	
		                MiscAWT.invokeLater(new Runnable() {
		            		public void run () {
		            			cameraMenu.show(PlaybackPanel.this, e.getX(), e.getY());
		            		}
		            	});
		            }
		        }
				}			
			});
			

		}
		/**
		 * Moves the repaint listener from the old capture to the new one, so only the capture
		 * being shown causes repaints; null detaches it without attaching anything.
		 */
		public void setCapture(AbstractVideoCapture capture) {
			if (this.capture != null && this.capture != capture) {
				this.capture.removeChangeListener(repaintListener);
			}
			this.capture = capture;
			if (this.capture != null) {
				this.capture.addChangeListener(repaintListener);
			}
		}
		Color background = MiscAWT.getColor("Panel.background", Color.gray);
		ChangeListener repaintListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (capture != null) {
					repaint();
				}
			}
		};
		/**
		 * True while captureImage holds a live frame rather than a frozen one; mirroring is only
		 * applied to live frames.
		 */
		boolean captureIsLive = false;
		/**
		 * Refreshes captureImage from the capture (unless the preview is frozen) and rebuilds
		 * playbackImage as that frame clipped to curShape and zoomed by shapeSize.
		 */
		private void updatePlaybackImage() {
			if (capture == null) return;
			
				// The first frame is always fetched, even while frozen, so there is something to
				// show and to save.
				if (captureImage == null) {
					captureImage = capture.getPlaythroughImage();
					captureIsLive = true;
				} else if (!cameraPreviewing && captureIsLive) {
					/* Freeze on the current frame */
					captureIsLive = false;
				} else if (cameraPreviewing) {
					/* Get new captureImage frame */
					captureImage = capture.getPlaythroughImage();
					captureIsLive = true;
				}

			// Mirroring flips the frame horizontally with a scale of -1 and a shift by the width;
			// a frozen frame is never flipped again, otherwise it would flip back and forth on
			// every repaint.
			if (captureIsLive && captureImage != null) {
				if (isMirroring()) {
					AffineTransform transform = AffineTransform.getScaleInstance(-1.0, 1.0);
					transform.translate(-captureImage.getWidth(), 0);
					AffineTransformOp atop = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
					captureImage =  atop.filter(captureImage , null);
				}
			}
				if (capture == null) return;

			int w = captureDimension.width;
			int h = captureDimension.height;

			// The playback buffer is checked out once at captureDimension and then reused; it is
			// created before the null-frame check, so paintComponent always has an image to draw.
			if (playbackImage == null) {
					playbackImage = ImageUtilities.checkoutImage(w, h);
				}
	
				if(captureImage==null){
					return;
				}
				ErrorManager.printOnce("playbackImage: "+w+"x"+h+" (from "+captureImage.getWidth() + "x" + captureImage.getHeight()+")");
			Graphics2D g2 = playbackImage.createGraphics();
			// Masking in three steps: clear to transparent, paint the black shape with SrcOver,
			// then draw the frame with SrcIn so its pixels land only where the shape has alpha.
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);
			if (curShape != null) {
				g2.setComposite(AlphaComposite.SrcOver);
				curShape.paint(g2, false);
			}
			g2.setComposite(AlphaComposite.SrcIn);
			// Zoom crop: for w=320, h=240 and shapeSize 2 this gives nw=640, nh=480, nx=160,
			// ny=120, so the frame is drawn at (-160,-120) at double size and only its central
			// 320x240 shows.
			int nw = (int)(w * shapeSize);
			int nh = (int)(h * shapeSize);
			int nx = (int)((nw-w) * 0.5);
			int ny = (int)((nh-h) * 0.5);
			g2.drawImage(captureImage, -nx, -ny, nw, nh, null);
			g2.dispose();

			
		}
		
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (capture == null) {
				return;
			}

			// Every paint pulls a new frame, so the preview rate follows the capture's change
			// events through repaintListener.
			updatePlaybackImage();

			Graphics2D g2 = (Graphics2D) g.create();
			
			if (shouldPaintOnionSkin()) {
				paintOnionSkin(g2);
			} else {
				g2.setColor(Application.workspaceBackground);
				g2.fillRect(0, 0, getWidth(), getHeight());
	
				// The buffer is scaled to the panel's current size, which resizePlaybackPanel may
				// set larger or smaller than captureDimension when stretching to fill.
				g2.drawImage(playbackImage, 0, 0, getWidth(), getHeight(), 0, 0, playbackImage.getWidth(), playbackImage.getHeight(), null);
				
				g2.dispose();
			}
		}
		
		/**
		 * Maps the document canvas onto this panel at the preview's zoomed size, paints the
		 * earlier canvases, then lays the masked frame over them with the onion-skin composite.
		 */
		private void paintOnionSkin(Graphics2D g) {
			g.setColor(Application.workspaceBackground);
			g.fillRect(0, 0, getWidth(), getHeight());

			AffineTransform startingTransform = g.getTransform();
			
			VisualCanvasPanel previewPanel = frame.getVisualCanvasPanel();
			Rectangle sizeWeNeed = previewPanel.getBoundsIncludingZoomAndScale();
			// Only the zoomed size is wanted; the origin is reset so the canvas maps to this
			// panel's top-left corner.
			sizeWeNeed.x = 0;
			sizeWeNeed.y = 0;
			AffineTransform canvasTransform = TransformUtils.createAffineTransform(previewPanel.getCanvas().getBounds(), sizeWeNeed);
						
			g.setTransform(canvasTransform);
			
			paintOnionSkin(g, frame.getCanvas(), ((FRWindow)frame).getOnionSkinDepth());

			// The transform is restored before drawing the frame, because playbackImage is scaled
			// to the panel size and not to canvas coordinates.
			g.setTransform(startingTransform);

			Composite oldComposite = g.getComposite();
			
			g.setComposite(FRPreview.onionSkinComposite);
			g.drawImage(playbackImage, 0, 0, getWidth(), getHeight(), 0, 0, playbackImage.getWidth(), playbackImage.getHeight(), null);
			g.setComposite(oldComposite);
			
			g.dispose();
			
		}
		
		/**
		 * Recurses to the oldest canvas first so newer ones paint on top; with depth 3 it paints
		 * the canvas two before this one, then the previous one, then this one, so depth counts
		 * this canvas too. A null canvas or a depth of zero or less stops the recursion.
		 */
		protected void paintOnionSkin(Graphics2D g, VisualCanvas canvas, int depth) {
			if(canvas == null || depth <= 0) return;
			
			// Paint previous canvases first
			paintOnionSkin(g, canvas.getPreviousCanvas(), --depth);
			Composite oldComposite = g.getComposite();
			
			// Paint with onion skin composite
			g.setComposite(FRPreview.onionSkinComposite);

			ArrayList<VisualCanvas> canvasesToPaint = new ArrayList<VisualCanvas>();
			canvasesToPaint.add(canvas);
			FRWindow w = ((FRWindow)frame);
			// When the animation position is FINAL, a clone is stilled and painted instead, so the
			// document's canvas itself is not changed.
			if(w.getClonedAnimationPosition(canvasesToPaint, false) == FRWindow.ClonedAnimationPosition.FINAL) {
				canvasesToPaint.set(0, (VisualCanvas)canvas.cloneNode());
				w.stillAnimations(canvasesToPaint, FRWindow.ClonedAnimationPosition.FINAL);
			}
			
			canvas = canvasesToPaint.get(0);

			g.setRenderingHints(VisualComponent.previewHints);
			canvas.paint(VisualComponent.DEFAULT_TICK, g, true);
			g.setComposite(oldComposite);
		}
	}

	/**
	 * Wraps an icon with extra empty space from the insets and, when given a selected button,
	 * shades the icon to show the selected state.
	 */
	class PaddedIcon implements Icon {
		Icon orig;
		Insets insets;
		private AbstractButton button;

		public PaddedIcon(Icon orig, Insets insets, AbstractButton button) {
			this.orig = orig;
			this.insets = insets;
			this.button = button;
		}
		/**
		 * The reported size includes the insets, so the button lays out room for the padding.
		 */
		public int getIconHeight() {
			return orig.getIconHeight() + insets.top + insets.bottom;
		}

		public int getIconWidth() {
			return orig.getIconWidth() + insets.left + insets.right;
		}

		private Color selectedShadeColor = new Color(.5f, .5f, .5f, .8f);
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// The graphics origin is shifted by the insets for painting and shifted back
			// afterwards, so the caller's Graphics is left as it was.
			g.translate(insets.left, insets.top);
			orig.paintIcon(c, g, x, y);
			if(button != null && button.isSelected()) {
				g.setColor(selectedShadeColor);
				// Only the original icon's area is shaded, not the padding around it.
				g.fillRect(x, y, orig.getIconWidth(), orig.getIconHeight());
			}
			g.translate(-insets.left, -insets.top);
		}
		
	}

	JPopupMenu cameraMenu;
	LocalizedMenuItem mirrorItem;
	LocalizedMenuItem copyItem;
	
	PlaybackPanel playbackPanel;
	AbstractVideoCapture capture;
		
	LocalizedButton snapshotButton, freezeButton;
	Icon pauseIcon, playIcon;
	
	LocalizedToggleButton squareShapeButton, circleShapeButton, ovalShapeButton, starShapeButton, heartShapeButton;
	public JToolBar sizeToolbar;
	public LocalizedButton changeSettingsButton;
	FloatSlider sizeSlider;
	ToolbarButton emsmallenButton, embiggenButton;
	
	/**
	 * One listener serves all buttons and menu items, branching on the event source.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == snapshotButton) {
				doSnapshot();
				
			} else if (src == freezeButton) {
				// Freeze only toggles while a capture exists; cameraPreviewing false makes
				// updatePlaybackImage keep the current frame, and the icon shows the action the
				// next click will take.
				if (capture != null) {
					if (cameraPreviewing) {
						cameraPreviewing = false;
						freezeButton.setIcon(playIcon);
					} else {
						cameraPreviewing = true;
						freezeButton.setIcon(pauseIcon);
					}
				}
			} else if (src == squareShapeButton) {
				// Each shape button reapplies the fit only when the shape actually changes.
				if (curShape != squareShape) {
					curShape = squareShape;
					updateShape();
				}
			} else if (src == circleShapeButton) {
				if (curShape != circleShape) {
					curShape = circleShape;
					updateShape();
				}
			} else if (src == ovalShapeButton) {
				if (curShape != ovalShape) {
					curShape = ovalShape;
					updateShape();
				}
			} else if (src == starShapeButton) {
				if (curShape != starShape) {
					curShape = starShape;
					updateShape();
				}
			} else if (src == heartShapeButton) {
				if (curShape != heartShape) {
					curShape = heartShape;
					updateShape();
				}
			} else if (src == emsmallenButton) {
				// The zoom buttons step the slider by 1 and clamp it to its range; the slider's
				// own change listener then calls setShapeSize, so the zoom is set in one place.
				float c = sizeSlider.getFloatValue() - 1f;
				if (c < sizeSlider.getFloatMinimum()) {
					c = sizeSlider.getFloatMinimum();
				}
				sizeSlider.setFloatValue(c);
			} else if (src == embiggenButton) {
				float c = sizeSlider.getFloatValue() + 1f;
				if (c > sizeSlider.getFloatMaximum()) {
					c = sizeSlider.getFloatMaximum();
				}
				sizeSlider.setFloatValue(c);
			} else if (src == mirrorItem) {
				boolean b = isMirroring();
				// The mirror item flips the stored preference, which isMirroring reads on every
				// live frame, so the change applies to the next paint.
				PreferenceManager.roaming.setBoolean(DV_CAMERA_MIRROR_KEY, !b);
			} else if (src == copyItem) {
				doCopyCamera();
			} else if (src == retryButton) {
				startPreviewing();
			}
		}
	};
	
	/**
	 * Zoom factor applied to the frame, between the slider's bounds of 1 and 6; 1 means no crop.
	 */
	float shapeSize = 1.0f;
	VisualShape squareShape, circleShape, ovalShape, starShape, heartShape, curShape;
	
	LocalizedTextArea initLabel, errorTextArea, suggestionTextArea;
	LocalizedButton retryButton;
	
	BufferedImage captureImage;
	
	/**
	 * True while live, false while frozen; startPreviewing turns it back on and stopPreviewing
	 * turns it off.
	 */
	private boolean cameraPreviewing = true;
	/**
	 * Set on the calling thread and cleared by the background work; a stop request in between
	 * clears cameraStarting so the pending start does nothing.
	 */
	private boolean cameraStarting = false;
	private boolean cameraStopping = false;

	public static final String INIT_PANEL = "init_panel";
	public static final String CAPTURE_PANEL = "capture_panel";
	public static final String ERROR_PANEL = "error_panel";
	/**
	 * Numbers the names of saved snippets, counting per panel.
	 */
	private int captureCount = 0;

	public DVCapturePanel(ApplicationFrame frame, Dimension d) {
		this(frame, d, true, true);
	}

	/**
	 * The shorter constructors default to showing the toolbar and not stretching to fill.
	 */
	public DVCapturePanel(ApplicationFrame frame, Dimension d, boolean showSnapshot, boolean showFreeze) {
		this(frame, d, showSnapshot, showFreeze, true, false);
	}
	
	/**
	 * Builds the three cards, the shape and zoom controls, and the masks, then shows the
	 * initialising card; no camera is opened here.
	 */
	public DVCapturePanel(ApplicationFrame frame, Dimension d, boolean showSnapshot, boolean showFreeze, boolean showToolbar, boolean stretchToFill) {
		super(new CardLayout());
		this.frame = frame;

		captureDimension = d;
		this.stretchToFill = stretchToFill;
		// The playback panel starts without a capture; _startPreviewing attaches one once setup
		// succeeds.
		playbackPanel = new PlaybackPanel(null);
		
		// Resizing matters only when stretchToFill is set, since otherwise the playback size is
		// fixed at captureDimension.
		addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent event) {
				resizePlaybackPanel();
			}
		});
		resizePlaybackPanel();
			snapshotButton = new LocalizedButton(new PaddedIcon(Tech4Learning.getIcon("animation/resources/buttonSnapPicture.png"),new Insets(0,1,0,0),null));
			snapshotButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.CaptureTooltip");
			snapshotButton.setUI(new CircleButtonUI(37));
			snapshotButton.addActionListener(actionListener);
			
			pauseIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/pause.png"),new Insets(0,1,0,0),null);
			playIcon = new PaddedIcon(Tech4Learning.getIcon("animation/resources/play.png"),new Insets(0,1,0,0),null);

			freezeButton = new LocalizedButton(pauseIcon);
			freezeButton.setToolTipText(Strings.getDefaultStrings(), "DVCameraLibraryObject.FreezeTooltip");
			freezeButton.setUI(new CircleButtonUI(37));
			freezeButton.addActionListener(actionListener);

		// Left, middle and right insets pad only the outer ends of the shape row, so the five
		// buttons read as one group.
		Insets shapeInsetsL = new Insets(3, 6, 3, 0);
		Insets shapeInsetsM = new Insets(3, 0, 3, 0);
		Insets shapeInsetsR = new Insets(3, 0, 3, 6);
		// Toggle buttons are built without an icon first, so each PaddedIcon can refer to its own
		// button for the selected shading.
		squareShapeButton = new LocalizedToggleButton((Icon)null);
		squareShapeButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureRect.png"), shapeInsetsL, squareShapeButton));
		circleShapeButton = new LocalizedToggleButton((Icon)null);
		circleShapeButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureCircle.png"), shapeInsetsM, circleShapeButton));
		ovalShapeButton = new LocalizedToggleButton((Icon)null);
		ovalShapeButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureOval.png"), shapeInsetsM, ovalShapeButton));
		starShapeButton = new LocalizedToggleButton((Icon)null);
		starShapeButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureStar.png"), shapeInsetsM, starShapeButton));
		heartShapeButton = new LocalizedToggleButton((Icon)null);
		heartShapeButton.setIcon(new PaddedIcon(Tech4Learning.getIcon("animation/resources/panelCaptureHeart.png"), shapeInsetsR, heartShapeButton));

		squareShapeButton.setToolTipText(new LocalizedString.Basic("DVCameraLibraryObject.RectTooltip"));
		circleShapeButton.setToolTipText(new LocalizedString.Basic("DVCameraLibraryObject.CircleTooltip"));
		ovalShapeButton.setToolTipText(new LocalizedString.Basic("DVCameraLibraryObject.OvalTooltip"));
		starShapeButton.setToolTipText(new LocalizedString.Basic("DVCameraLibraryObject.StarTooltip"));
		heartShapeButton.setToolTipText(new LocalizedString.Basic("DVCameraLibraryObject.HeartTooltip"));

		JToolBar modeToolbar = new JToolBar();
		modeToolbar.setFloatable(false);
		modeToolbar.add(squareShapeButton);
		modeToolbar.add(circleShapeButton);
		modeToolbar.add(ovalShapeButton);
		modeToolbar.add(starShapeButton);
		modeToolbar.add(heartShapeButton);

		// The button group keeps exactly one shape selected, matching curShape, which starts as
		// the square.
		ButtonGroup bg = new ButtonGroup();
		bg.add(squareShapeButton);
		bg.add(circleShapeButton);		
		bg.add(ovalShapeButton);	
		bg.add(starShapeButton);	
		bg.add(heartShapeButton);	

		squareShapeButton.setSelected(true);
		setButtonUI(squareShapeButton);
		setButtonUI(circleShapeButton);		
		setButtonUI(ovalShapeButton);	
		setButtonUI(starShapeButton);	
		setButtonUI(heartShapeButton);	

		sizeSlider = new FloatSlider(1, 6);
		sizeSlider.setFloatValue(1);
		sizeSlider.setOpaque(false);

		int inset = 1;
		if (OSTricks.usingMac) {
			inset = 4;
		}
		ImageIcon icon = Tech4Learning.getIcon("animation/resources/panelCaptureZoomS.png");
		emsmallenButton = new ToolbarButton(icon, null, inset, false, false);
		emsmallenButton.setOpaque(false);
		emsmallenButton.setContentAreaFilled(false);
		icon = Tech4Learning.getIcon("animation/resources/panelCaptureZoomB.png");
		embiggenButton = new ToolbarButton(icon, null, inset, false, false);
		embiggenButton.setOpaque(false);
		embiggenButton.setContentAreaFilled(false);
		emsmallenButton.addActionListener(actionListener);
		embiggenButton.addActionListener(actionListener);
		JToolBar emsmallenToolbar = new JToolBar();
		emsmallenToolbar.setFloatable(false);
		emsmallenToolbar.add(emsmallenButton);
		JToolBar embiggenToolbar = new JToolBar();
		embiggenToolbar.setFloatable(false);
		embiggenToolbar.add(embiggenButton);			

		sizeSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				setShapeSize(sizeSlider.getFloatValue());
			}
		});
		
		changeSettingsButton = new LocalizedButton("CAMERA_MODE_CHANGE_SETTINGS");
		changeSettingsButton.addActionListener(
		
			new ActionListener() { 
				public void actionPerformed(ActionEvent e) {
					DVCapturePanel.this.changeSettings();
				}
			}
		);
		
		sizeToolbar = new JToolBar();
		sizeToolbar.setFloatable(false);
		sizeToolbar.add(emsmallenButton);
		sizeToolbar.add(sizeSlider);
		sizeToolbar.add(embiggenButton);
		
		// showPanel sets the "mode change" client property, which fires this listener; size and
		// settings controls are enabled only on the capture card. The == test works because
		// showPanel is always given the shared constants.
		addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

				Object newValue = evt.getNewValue();
				if ("mode change".equals(evt.getPropertyName())) {
					sizeToolbar.setEnabled(newValue == CAPTURE_PANEL);
					emsmallenButton.setEnabled(newValue == CAPTURE_PANEL);
					sizeSlider.setEnabled(newValue == CAPTURE_PANEL);
					embiggenButton.setEnabled(newValue == CAPTURE_PANEL);
					changeSettingsButton.setEnabled(newValue == CAPTURE_PANEL);
				}

			}

		});

		// A fixed width of 160 keeps the slider from collapsing in the toolbar.
		Dimension dim = sizeSlider.getPreferredSize();
		dim.setSize(160, dim.height);
		sizeSlider.setPreferredSize(dim);
		sizeSlider.setMinimumSize(dim);

		cameraCapturePanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(4, 4, 4, 4);
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTH;
		JPanel p = new JPanel();
		p.setBorder(new RoundedBorder());
		p.add(playbackPanel);
		// When stretching, the preview is centred instead of pinned to the top; the size toolbar
		// and settings button are then left out.
		if (stretchToFill) {
			c.anchor = GridBagConstraints.CENTER;
		}
		cameraCapturePanel.add(p, c);

			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTH;
		if (showToolbar) {
			c.gridy ++;
			cameraCapturePanel.add(modeToolbar, c);
		}
			if (!stretchToFill) {
				c.gridy ++;
				c.fill = GridBagConstraints.NONE;
				cameraCapturePanel.add(sizeToolbar, c);
			}

		// With both buttons shown they sit side by side in two half-weight columns, anchored EAST
		// and WEST so they meet in the middle.
		if (showSnapshot && showFreeze) {
				c.gridwidth = 1;
				c.fill = GridBagConstraints.NONE;
				c.gridy ++;
				c.weightx = 0.5;
				c.weighty = 0.0;
				c.anchor = GridBagConstraints.EAST;
			cameraCapturePanel.add(snapshotButton, c);
				c.gridx++;
				c.anchor = GridBagConstraints.WEST;
			cameraCapturePanel.add(freezeButton, c);
		} else if (showSnapshot) {
				c.gridy ++;
				c.weightx = 0;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(snapshotButton, c);
		} else if (showFreeze) {
				c.gridy ++;
				c.weightx = 0;
				c.weighty = 0.0;
				c.fill = GridBagConstraints.NONE;
				c.anchor = GridBagConstraints.NORTH;
			cameraCapturePanel.add(freezeButton, c);
		}
		
		// An empty panel with weighty 1 takes up the spare height and pushes the controls above it
		// to the top.
		if (!stretchToFill) {
				c.gridy ++;
				c.fill = GridBagConstraints.BOTH;
				c.weighty = 1.0;
			cameraCapturePanel.add(new JPanel(), c);

			 	c.gridy ++;
			 	c.fill = GridBagConstraints.NONE;
				c.weighty = 0.0;
			cameraCapturePanel.add(changeSettingsButton, c);
		}
		
		cameraCapturePanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraCapturePanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraCapturePanel, Application.workspaceBackground);
		
		// A resource that fails to load gives a null shape; updateShape and the paint code then
		// skip masking for that shape.
		squareShape = createShape("square.snippet");
		circleShape = createShape("circle.snippet");
		ovalShape = createShape("oval.snippet");
		starShape = createShape("star.snippet");
		heartShape = createShape("heart.snippet");
		curShape = squareShape;
		updateShape();
		
		initLabel = new LocalizedTextArea("DVCameraLibraryObject.Init");
		initLabel.setEditable(false);
		initLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
		initLabel.setOpaque(false);
		cameraInitPanel = new JPanel(new GridBagLayout());
		cameraInitPanel.setOpaque(false);
			c.insets = new Insets(5, 5, 5, 5);
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTH;
			// Row 0 is left empty, so the first component goes on row 1.
			c.gridy ++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
		cameraInitPanel.add(initLabel, c);
			c.gridy ++;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			c.weightx = 1.0;
		cameraInitPanel.add(new JPanel(), c);
		cameraInitPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraInitPanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraInitPanel, Application.workspaceBackground);

		// The error text is filled in with the application name.
		errorTextArea = new LocalizedTextArea(new LocalizedString.Basic("DVCameraLibraryObject.Error", new String[]{Application.getApplicationName()}));
		errorTextArea.setEditable(false);
		errorTextArea.setOpaque(false);
		errorTextArea.setLineWrap(true);
		errorTextArea.setWrapStyleWord(true);
		errorTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
		suggestionTextArea = new LocalizedTextArea("DVCameraLibraryObject.Suggestion");
		suggestionTextArea.setEditable(false);
		suggestionTextArea.setOpaque(false);
		suggestionTextArea.setLineWrap(true);
		suggestionTextArea.setWrapStyleWord(true);
		suggestionTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
		Dimension d1 = new Dimension(200, 50);
		errorTextArea.setMinimumSize(d1);
		errorTextArea.setPreferredSize(d1);
		suggestionTextArea.setMinimumSize(d1);
		suggestionTextArea.setPreferredSize(d1);
		retryButton = new LocalizedButton(Strings.getDefaultStrings(), "DVCameraLibraryObject.Retry");
		retryButton.setFont(preferedFont);
		if (OSTricks.usingMac) {
				retryButton.setUI(new PadButtonUI());
				retryButton.setBorder(null);
		}
		retryButton.addActionListener(actionListener);
		cameraErrorPanel = new JPanel(new GridBagLayout());
			c.insets = new Insets(5, 5, 5, 5);
			c.gridheight = 1;
			c.gridwidth = 2;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.NORTH;
			c.gridy ++;
			c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(errorTextArea, c);
			c.gridy ++;
			c.fill = GridBagConstraints.HORIZONTAL;
		cameraErrorPanel.add(suggestionTextArea, c);
			c.gridy ++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
		cameraErrorPanel.add(retryButton, c);
			c.gridy ++;
			c.fill = GridBagConstraints.BOTH;
			c.weighty = 1.0;
			c.weightx = 1.0;
		cameraErrorPanel.add(new JPanel(), c);
		cameraErrorPanel.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		cameraErrorPanel.setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(cameraErrorPanel, Application.workspaceBackground);

		setBorder(BorderFactory.createLineBorder(Color.lightGray));
		setBackground(Application.workspaceBackground);
		MiscAWT.tintPanel(this, Application.workspaceBackground);
		add(cameraInitPanel, INIT_PANEL);
		add(cameraCapturePanel, CAPTURE_PANEL);
		add(cameraErrorPanel, ERROR_PANEL);
		showPanel(INIT_PANEL);
	}

	protected abstract boolean shouldPaintOnionSkin();

	/**
	 * Stores a copy of the size, then fits the playback panel to it.
	 */
	public void setCaptureDimension(Dimension d) {
		captureDimension = new Dimension(d);
		resizePlaybackPanel();
	}

	Dimension lastSize = null;
	/**
	 * Sets the playback panel's size. When stretching, the size fits inside the panel less a
	 * 40-pixel margin, and is capped by the preview canvas's zoomed size when that is narrower,
	 * but never below 1x1. Otherwise it is captureDimension as is.
	 */
	private void resizePlaybackPanel() {
		Dimension size;
		if (stretchToFill) {
			Dimension absoluteMaxSize = new Dimension(getWidth()-40, getHeight()-40);
			Dimension maxSize = absoluteMaxSize;
			VisualCanvasPanel previewPanel = frame.getVisualCanvasPanel();
			if (previewPanel != null) {
				Rectangle previewBounds = previewPanel.getBoundsIncludingZoomAndScale();
				Dimension previewDimension = new Dimension(previewBounds.width, previewBounds.height);
				maxSize = (absoluteMaxSize.width>previewDimension.width) ? previewDimension : absoluteMaxSize;
			}
			size = Scaling.scaleDimensionsProportionally(captureDimension, maxSize);
			size.width = Math.max(1, size.width);
			size.height = Math.max(1, size.height);
		} else { 
			size = captureDimension;
		}
		// The layout is redone only when the size has changed, so repeated resize events with the
		// same result cost nothing.
		if (lastSize==null || !lastSize.equals(size)){
			playbackPanel.setPreferredSize(size);
			playbackPanel.setMinimumSize(size);
			playbackPanel.setMaximumSize(size);
			playbackPanel.setSize(size);
			lastSize = new Dimension(size);
			invalidate();
			validate();
		}
	}

	/**
	 * The zoom comes from the slider's current value; the argument is not read.
	 */
	public void setShapeSize(float floatValue) {
		shapeSize = sizeSlider.getFloatValue();
		updateShape();
	}

	/**
	 * Switches the card, refreshes the UI, then announces the mode through the "mode change"
	 * client property so the controls can be enabled or disabled.
	 */
	private void showPanel(String p) {
		CardLayout cl = (CardLayout)getLayout();
		cl.show(this, p);
		updateUI();
		putClientProperty("mode change", p);
	}

	private void setButtonUI(JToggleButton button) {
		button.setUI(new RoundedBorderUI());
		button.setBorder(new EmptyBorder(3, 4, 3, 4));
		button.setOpaque(false);
		button.setBorderPainted(false); 
		button.setContentAreaFilled(false); 
		button.addActionListener(actionListener);
	}

	/**
	 * Loads a snippet resource next to this class and accepts it only if it holds exactly one
	 * VisualShape; any other content or an exception gives null.
	 */
	private VisualShape createShape(String res) {
		URL url = DVCapturePanel.class.getResource("resources/"+res);
		try {
			VisualMember[] members = VisualMember.createVisualMember(url, null);
			if (members == null || members.length != 1 || !(members[0] instanceof VisualShape)) {
				return null;
			}
			VisualShape shape = (VisualShape)members[0];
			// The stroke is turned off so only the fill takes part in the mask.
			shape.setStrokeActive(false);
			return shape;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Fits curShape to captureDimension. The square fills it exactly; other shapes keep their
	 * aspect ratio and match its height, centred. For 320x240 and a 100x50 oval, hratio is 4.8,
	 * giving 480x240 at x=-80, so the oval may spill past the sides.
	 */
	private void updateShape() {
		if (curShape == null) return;
		
		// Fill colour does not matter for the SrcIn mask, only full alpha does, so black is used.
		curShape.setFill(Color.black);
		curShape.setFillActive(true);
		Rectangle2D srcRect = curShape.getBounds();
		double nw = captureDimension.width;
		double nh = captureDimension.height;
		if (curShape != squareShape) {
			double ow = srcRect.getWidth();
			double oh = srcRect.getHeight();
			double hratio = nh / oh;
			nw = (int)(ow * hratio);
			nh = (int)(oh * hratio);
		}
		double nx = (captureDimension.width-nw) * 0.5;
		double ny = (captureDimension.height-nh) * 0.5;
		Rectangle2D dstRect = new Rectangle2D.Double(nx, ny, nw, nh);
		curShape.transform(AffineTransformUtils.createTransform(srcRect, dstRect));
		playbackPanel.repaint();
	}

	/**
	 * One capture shared by every panel in the process; reset only drops the reference, so the
	 * next getCapture builds a fresh one.
	 */
	private static SharedVideoCapture sharedCapture;
	public AbstractVideoCapture getCapture(ApplicationFrame frame) {
		if (sharedCapture == null) {
			sharedCapture = new SharedVideoCapture(frame);
		}
		// share is called on every request, not only when the capture is created.
		sharedCapture.share();
		return sharedCapture;
	}
	
	public void reset() {
		sharedCapture = null;
	}

	/**
	 * Listeners can only be added while the shared capture exists; before that the call does
	 * nothing.
	 */
	public void addCaptureChangeListener(ChangeListener listener) {
		if (sharedCapture != null) {
			sharedCapture.addChangeListener(listener);
		}
	}

	/**
	 * Shows the initialising card right away and does the slow camera setup on another thread, and
	 * only when the camera has been tested and is not missing.
	 */
	public void startPreviewing() {
		showPanel(INIT_PANEL);
		if (isTested() && !isMissing()) {
			synchronized(this) {
				cameraStopping = false;
				cameraStarting = true;
			}
			MiscAWT.runOffEventDispatchThread(false, new Runnable() {
				public void run() {
					_startPreviewing();
				}
			});
		}
	}

	/**
	 * The class lock keeps camera start, stop and test steps from running at once across all
	 * panels sharing the capture; the flag check drops a start that a later stop has cancelled.
	 */
	private void _startPreviewing() {
		synchronized(DVCapturePanel.class) {
			synchronized(this) {
				if (!cameraStarting) return;
				cameraStarting = false;
			}
			try {
				if (capture == null) {
					capture = getCapture(frame);
				}
				// Setup is checked against 640x480; on failure the capture is disposed and the
				// shared one reset so a retry starts from a new object, and the error card with
				// its retry button is shown.
				String setupError = capture.getSetupError(new Dimension(640,480));
				if (setupError != null) {
					capture.dispose();
					capture = null;
					reset(); // Recreate VideoCapture
					showPanel(ERROR_PANEL);
				} else {

					// Attaching the capture registers the repaint listener, which starts the
					// preview painting.
					playbackPanel.setCapture(capture);

					freezeButton.setIcon(pauseIcon);
					cameraPreviewing = true;
					showPanel(CAPTURE_PANEL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows the initialising card and cancels any pending start at once; the actual stop runs on
	 * another thread and only when a capture is held.
	 */
	public synchronized void stopPreviewing(final boolean disposeOfCapture) {
		showPanel(INIT_PANEL);
		cameraStarting = false;
		if (capture == null) return;
		if (isTested() && !isMissing()) {
			cameraStopping = true;
			cameraStarting = false;
			MiscAWT.runOffEventDispatchThread(false, new Runnable() {
				public void run() {
					_stopPreviewing(disposeOfCapture);
				}
			});
		}
	}
	
	/**
	 * Detaches the playback panel first so no repaint reaches a capture being stopped; the capture
	 * field is cleared only when it was disposed, so a later start reuses it.
	 */
	private void _stopPreviewing(boolean disposeOfCapture) {
		synchronized(DVCapturePanel.class) {
			synchronized(this) {
				if (!cameraStopping) return;
				cameraStopping = false;
			}
			try {
				playbackPanel.setCapture(null);
				if (capture != null) {
					capture.stopPreviewing();
					
					if (disposeOfCapture) {
						capture.dispose();
					}
				}
				if (disposeOfCapture)
					capture = null;
				
				freezeButton.setIcon(playIcon);
				cameraPreviewing = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Defaults to mirrored when the preference has never been set.
	 */
	public boolean isMirroring() {
		return PreferenceManager.roaming.getBoolean(DV_CAMERA_MIRROR_KEY, true);
	}
	
	/**
	 * Both start out as if already probed, so isMissing skips the probe unless tested is set
	 * false.
	 */
	static boolean tested = true;
	static boolean missing = false;
	/**
	 * When not yet tested, opens the capture once at 640x480 to see whether it reports a setup
	 * error, then stops and disposes it. tested is set first so the probe is not repeated, even if
	 * it throws.
	 */
	public boolean isMissing() {
		if (!tested) {
			synchronized(DVCapturePanel.class) {
				long s = System.currentTimeMillis();
				tested = true;
				try {
					if (capture == null) {
						capture = getCapture(frame);
					}
					String setupError = capture.getSetupError(new Dimension(640,480));
					missing = (setupError != null);
					capture.stopPreviewing();
					capture.dispose();
					capture = null;
				} catch (Exception e) {
					ErrorManager.println(e);
				}
				if (Debugger.isDebugging()) {
					System.out.println("DV Camera Capture Test: "+(!missing)+" "+(System.currentTimeMillis()-s)+"ms");
				}
			}
		}
		return missing;
	}
	
	public boolean isTested() {
		return tested;
	}

	public BufferedImage getCaptureImage() {
		return getCaptureImage(false);
	}

	/**
	 * Returns a new image at the frame's own size holding the zoom crop of the latest frame,
	 * without the shape mask; forceUpdate pulls a fresh frame first. Gives null with no capture or
	 * no frame yet.
	 */
	public BufferedImage getCaptureImage(boolean forceUpdate) {
		if (capture == null) return null;
		if (forceUpdate) {
			playbackPanel.updatePlaybackImage();
		}
		if (captureImage != null) {
			int w = captureImage.getWidth();
			int h = captureImage.getHeight();
			BufferedImage playbackImage = ImageUtilities.checkoutImage(w, h);
			Graphics2D g2 = playbackImage.createGraphics();
			int nw = (int)(w * shapeSize);
			int nh = (int)(h * shapeSize);
			int nx = (int)((nw-w) * 0.5);
			int ny = (int)((nh-h) * 0.5);
			g2.setComposite(AlphaComposite.SrcOver);
			g2.drawImage(captureImage, -nx, -ny, nw, nh, null);
			g2.dispose();
			return playbackImage;
		}
		return null;
	}

	public File getCaptureFile() {
		return getCaptureFile(false);
	}
	
	public FloatSlider getZoomSlider() {
		return sizeSlider;
	}
	
	public ToolbarButton getReduceZoomButton() {
		return emsmallenButton;
	}
	
	public ToolbarButton getEnlargeZoomButton() {
		return embiggenButton;
	}
	
	/**
	 * Turns the latest frame, masked by the current shape and cropped by the zoom, into a snippet
	 * file in a temp location and returns it read-only; any exception gives null.
	 */
	public File getCaptureFile(boolean forceUpdate) {
		if (capture == null) return null;
		if (forceUpdate) {
			playbackPanel.updatePlaybackImage();
		}
		try {
			if (captureImage == null) return null;
			// The frame is copied before saving, so later frames written to captureImage cannot
			// change what is saved.
			BufferedImage bi = ImageUtilities.copy(captureImage); // Copy of the current frame
			File temp = FileManager.createTempFile(-1, null, "capture", "jpg", true);
			JpegImageToolkit.exportJPEG(bi, temp, false);

			// The shape is cloned so fitting it to the frame size does not move curShape, which
			// stays fitted to captureDimension for the preview.
			VisualShape scaledShape = (VisualShape)curShape.cloneNode();
			Rectangle2D shapeRect = scaledShape.getBounds();
			Shape scaledShapeOutline = scaledShape.getOutline(false);

			int captureWidth = bi.getWidth();
			int captureHeight = bi.getHeight();

			double maskedCaptureWidth = captureWidth;
			double maskedCaptureHeight = captureHeight;
			// Same fit as updateShape, but against the frame's real size rather than
			// captureDimension.
			if (curShape != squareShape) {
				double shapeWidth = shapeRect.getWidth();
				double shapeHeight = shapeRect.getHeight();
				double heightRatio = maskedCaptureHeight / shapeHeight;
				maskedCaptureWidth = (int)(shapeWidth * heightRatio);
				maskedCaptureHeight = (int)(shapeHeight * heightRatio);
			}
			double maskedCaptureX = (captureWidth-maskedCaptureWidth) * 0.5;
			double maskedCaptureY = (captureHeight-maskedCaptureHeight) * 0.5;
			Rectangle2D dstRect = new Rectangle2D.Double( maskedCaptureX, maskedCaptureY, maskedCaptureWidth, maskedCaptureHeight);
			AffineTransform transform = AffineTransformUtils.createTransform(shapeRect, dstRect);
			scaledShape.transform(transform);

			int pnw = (int)(captureWidth* shapeSize);
			int pnh = (int)(captureHeight* shapeSize);
			int pnx = (int)((pnw-captureWidth) * 0.5);
			int pny = (int)((pnh-captureHeight) * 0.5);
			VisualMember member;
			// A rectangular mask needs no clipping, so the frame itself, or its zoom crop, is
			// saved as a plain image.
			if (RectangleReader.isRectangle(scaledShapeOutline)) {

				if (shapeSize == 1) {
					
					VisualImage image = new VisualImage(bi, true);

					member = image;
					
				} else {
					
					// Crops the centre at 1/shapeSize of the frame: for 640x480 at zoom 2 the new
					// image is 320x240 and the frame is drawn at (-160,-120).
					BufferedImage bi2 = ImageUtilities.createBufferedImage((int)(captureWidth/shapeSize), (int)(captureHeight/shapeSize), BufferedImage.TYPE_INT_ARGB, true);
					Graphics2D g = bi2.createGraphics();
					g.drawImage(bi, -(bi.getWidth()/2 - bi2.getWidth()/2), -(bi.getHeight()/2 - bi2.getHeight()/2), bi.getWidth(), bi.getHeight(), null);
					g.dispose();

					VisualImage image = new VisualImage(bi2, true);

					Rectangle2D bounds = image.getBounds();
					// The cropped image's bounds are scaled back up by shapeSize, so at zoom 2 the
					// 320x240 crop takes up 640x480 on the canvas, the same as the preview.
					bounds.setFrame(0, 0, bounds.getWidth() * shapeSize, bounds.getHeight() * shapeSize);
					image.setBounds(bounds);
					
					member = image;
				}

			} else {
		
				// Other shapes are filled with the saved JPEG as a texture laid out over the same
				// zoom rectangle as the preview, then rasterised into dstRect.
				Rectangle2D paintRect = new Rectangle2D.Double( -pnx, -pny, pnw, pnh);
				CachingTexturePaint texturePaint = new CachingTexturePaint(temp, paintRect);
		
				Shape shape = scaledShape.getOutline(false);
				scaledShape = new VisualShape(shape);
				scaledShape.setStrokeActive(false);
				scaledShape.setFill(texturePaint);

				VisualImage image = ApplicationFrame.rasterizeVisualMember(scaledShape, dstRect);
				
				member = image;
			}
			File temp2 = FileManager.createTempFile(-1, null, "capture", "snippet", true);
			captureCount++;
			// Names are "Capture 1", "Capture 2" and so on, in order.
			String captureName = "Capture "+captureCount;
			XMLZipWriter writer = new XMLZipWriter(temp2, new XMLDocumentWrapper(member, captureName, temp2.getPath()), MetaInfo.EmbeddedPreviews.ALL_CANVASES);
			writer.run();	
			ReadOnlyFile rof = new ReadOnlyFile(temp2);
			// The returned file carries this panel's component name.
			rof.setName(getName());
			return rof;
		} catch (Exception e) {
			return null;
		}
	}

	public void doCopyCamera() {
		ClipboardManager.postClipboardContents(getCaptureFile());
	}

	
	public abstract void doSnapshot();	

	/**
	 * These methods forward to the current capture and do nothing, or return null, when no capture
	 * is held.
	 */
	public void updateControls() {
		if (capture != null) {
			capture.updateControls();
		}
	}
	public JPanel getControls() {
		if (capture != null) {
			return capture.getControls();
		} 
		return null;
	}
	
	public void changeSettings() {
		if (capture == null) return;
		capture.changeSettings(frame);
	}


	/**
	 * True from a successful start until a stop that disposes the capture, or a failed setup,
	 * clears the field.
	 */
	public boolean isCapturing() {
		return capture != null;
	}
	
	public static final String DV_CAMERA_MIRROR_KEY = "dvcamera.mirror";
}
