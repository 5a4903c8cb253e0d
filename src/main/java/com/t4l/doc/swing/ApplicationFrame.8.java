package com.t4l.doc.swing;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentOpener;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.ResourceMenuItem;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.general.LargerDialogFontSizePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.LocalePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.ProxyPreference;
import com.t4l.prefs.general.RecentDocumentsLimitPreference;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.prefs.general.TextBoxPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UndoLimitPreference;
import com.t4l.prefs.general.UserLibraryPreference;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;
import java.util.WeakHashMap;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame 
	implements DocumentOpener, Localizable
{
	
	
	static boolean verbose = PreferenceManager.roaming == null ? false : PreferenceManager.roaming.getBoolean("verbose", false);
	
	public abstract boolean getMediaLibraryDefaultState(String key);
	
	public static int NEW_TEXT_BOX_OFFSET = 40;
	
	public void updateLocale(Locale newLocale)
	{
		Strings.updateLocale(newLocale);
	}
	
	/**
	 * Finds a place for a new text box, starting at the canvas center and stepping
	 * diagonally past unused text boxes that are already there.
	 * 
	 * If an untouched, unlocked text box is found, it is selected for reuse instead
	 * and null is returned.
	 * 
	 * @return the desired center, or null if no new text box should be placed
	 */
	protected Point2D getCenterForNewTextBox()
	{
		if (getCanvas() == null) return null;
		
		Point2D desiredCenter = getCanvas().getCenter();
		
		while (getCanvas().getHeight() > desiredCenter.getY() + 200 &&
			   getCanvas().getWidth()  > desiredCenter.getX() + 200
			  )
		{
		
			// The radius of 40 matches the default step size, so each step checks only the slot
			// that the step before it produced.
			VisualMember m = getUnusedTextBoxNear(desiredCenter, 40);

			// isUntouched is called before the null check; it returns false for null, so this call
			// is fine as long as that holds.
			boolean untouched = isUntouched(m);
			
			// if there's no text box, we're good to go
			if (m == null) return desiredCenter;
			
			// if the text box is both untouched and unlocked, we reuse it now
			if (untouched && !m.isLocked())
			{
				// select the top-level member that holds the text box
				while (!(m.getParent() instanceof VisualCanvas)) m = (VisualMember)m.getParent();

				getSelectionModel().setLeadingSelection(m);

				// and we're now the default mode again
				getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
				
				return null;
			}
			// otherwise we refrain from reusing it
			else
			{
				// move the new text box over.
				desiredCenter.setLocation(desiredCenter.getX() + NEW_TEXT_BOX_OFFSET, desiredCenter.getY() + NEW_TEXT_BOX_OFFSET);
			}
				
		}
		
		// step back by one offset once the loop has run off the canvas
		desiredCenter.setLocation(desiredCenter.getX() - NEW_TEXT_BOX_OFFSET, desiredCenter.getY() - NEW_TEXT_BOX_OFFSET);
		
		return desiredCenter;
		
	}
	
	// this also finds the text box when it is inside a bubble or a scroll pane.
	
	protected static boolean isUntouched(VisualMember m)
	{
		VisualMember text = m instanceof VisualTextBox ? ((VisualTextBox)m) : null;
		if (m instanceof VisualBubble) text = (VisualMember)((VisualMember)m).getChildAt(1);
		if (text instanceof VisualScrollPane) text = (VisualMember)((VisualMember)text).getChildAt(0);
		if (text instanceof VisualTextBox) return ((VisualTextBox)text).isDeleteTextWhenEditingBegins();
		return false;
	
	}

	/**
	 * Only unused text boxes within fudgeRadius of the point are returned, measured from the
	 * center of each box's bounds. The result is null when none are found.
	 */
	protected VisualTextBox getUnusedTextBoxNear(Point2D desiredCenter, int fudgeRadius)
	{
	
		DocumentNode[] currentElements = getVisualCanvasPanel().getCanvas().getChildArray();
		
		// enumerate from front to back, so text boxes near the front are found first.
		
		for (int i=currentElements.length-1;i>=0;i--)

		{
		
			VisualMember m = (VisualMember)currentElements[i];
			if (m instanceof VisualBubble) m = (VisualMember)m.getChildAt(1);
			if (m instanceof VisualScrollPane) m = (VisualMember)m.getChildAt(0);
			
			VisualTextBox textBox = null;
			if (m instanceof VisualTextBox) textBox = ((VisualTextBox)m);
			
			// what we care about is whether the distance between the center of this text box and the
			// requested center point is less than the given radius.
			
			if (textBox != null && textBox.isUnused()) 
			{
				Rectangle2D b = textBox.getBounds();
			
				Point2D center = new Point2D.Double(b.getCenterX(), b.getCenterY());
				
				if (desiredCenter.distance(center) < fudgeRadius) return textBox;
			
			}
		
		}
		
		return null;

	}

	protected ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationString, final int majorVersion, final float version)
	{
		return new ResourceMenuItem(
								Strings.getDefaultStrings(),
								"Application.menuCheckForUpdates",
								null
		   ){
		   
		   		public URL getURL()
		   		{
		   			// The major version is turned into a letter, so 1 gives 'A' and 2 gives 'B'.
		   			// That letter is appended to the product name passed to the update URL
		   			// template.
		   			char versionLetter = (char)('A' + (majorVersion - 1));
		   			String productName = applicationString + versionLetter;
		   			String versionString = "" + version;
		   			String platform = OSTricks.getOS().type.toString();
		   			String locale = Locale.getDefault().getLanguage();
		   		
		   			String updateURL = Strings.getDefaultStrings().get("Application.CheckForUpdatesURL", locale, productName, versionString, platform);
		   			
		   			try {
		   				return new URL(updateURL);
		   			} catch (MalformedURLException e) {
		   				// fall back to the default URL
		   				return super.getURL();
		   			}
		   		}
		   };
			   
	}

	public static Vector<Preference> makeGeneralPrefs(ApplicationFrame frame)
	{
		Vector<Preference> v = new Vector<Preference>();
		v.add(new LocalePreference());
		v.add(new ApplicationLibraryPreference(frame));
		v.add(new UserLibraryPreference(frame));
		v.add(new ProxyPreference());
		if (CollaborationPreference.isSupported()) v.add(new CollaborationPreference());
		if (FTPPreference.isSupported()) v.add(new FTPPreference());
		if (K12SharePreference.isSupported()) v.add(new K12SharePreference());
		v.add(new TextBoxPreference());
		v.add(new SpellCheckPreference(true));
		v.add(new UndoLimitPreference());
		v.add(new PrintHandlingPreference());
		v.add(new HandleSizePreference());
		v.add(new LibraryViewPreference());
		v.add(new LargerDialogFontSizePreference());
		v.add(new TooltipsPreference());
		v.add(new RecentDocumentsLimitPreference());

		return v;
	}

	public static VisualImage rasterizeVisualMember(VisualMember member, Rectangle2D preferredBounds)
	{
		
		// The member is cloned first, so unlocking and transforming it never changes the member in
		// the document.
		member = (VisualMember)member.cloneNode();

		member.setLocked(false);
		
		Rectangle2D bounds = member.getBounds();		
		
		// The clone is painted at preferredBounds, but the image is placed back at the member's
		// original bounds, which were saved before the transform.
		member.transform(new RectangularTransform(member.getBounds(), preferredBounds));
		
		BufferedImage rasterizedImage = MiscAWT.paint
		(
			new Object[]{member}, 
			null,
			false,
			true,
			true
		);
		
		VisualImage rasterizedMember = new VisualImage(rasterizedImage);
		rasterizedMember.setBounds(bounds);
		
		return rasterizedMember;
	}
	
	public static VisualImage rasterizeVisualMembers(VisualMember[] members)
	{

		// The members are sorted by their index within their own parent, so painting follows
		// z-order. Members without a parent compare as equal, and the caller's array is reordered
		// in place.
		Arrays.sort(members, new Comparator<DocumentNode>() {public int compare(DocumentNode node1, DocumentNode node2)
		{
			DocumentNode parent1 = node1.getParent();
			DocumentNode parent2 = node2.getParent();
			
			if (parent1 == null || parent2 == null) return 0;
			
			Integer index1 = parent1.getIndex(node1);
			Integer index2 = parent2.getIndex(node2);
			return index1.compareTo(index2);
		}});
		
		Rectangle2D bounds = MiscAWT.getBounds(members, null, false);
		
		BufferedImage rasterizedImage = MiscAWT.paint
		(
			members, 
			null,
			false,
			false,
			true
		);
		
		VisualImage rasterizedMember = new VisualImage(rasterizedImage);
		rasterizedMember.setBounds(bounds);
		
		return rasterizedMember;
	}
	
	
	private static class MagnificationSlider extends JPanel
	{
	
		LocalizedLabel label = new LocalizedLabel(Strings.getDefaultStrings(), "ApplicationFrame.ZoomLabel");
	
		FloatSlider slider = new FloatSlider(0f,1f);
		
		IntegerPanel intPanel = new IntegerPanel(10,1000,100,5);
	
		Icon moreIcon = new ImageIcon(MagnificationSlider.class.getResource("resources/small_round_button.png"));
		JButton moreButton = new JButton(moreIcon);
		
		JPopupMenu popup = new JPopupMenu();

		private int adjustingSlider = 0;
		
		ChangeListener sliderListener = new ChangeListener() {public void stateChanged(ChangeEvent e)
		{
			if (adjustingSlider > 0) return;
			
			float magnification = getSliderValue();
			setMagnification(magnification);
		}};
		
		private int adjustingIntPanel = 0;
		
		ChangeListener intPanelListener = new ChangeListener() {public void stateChanged(ChangeEvent e)
		{

			if (adjustingIntPanel > 0) return;

			float f = intPanel.getInt()/100f;
			
			setMagnification(f);
		}};
		ApplicationFrame frame;
		public float getMagnification() {return magnification;}
		float magnification = 1f;
		public void setMagnification(float newMagnification)
		{
			setMagnification(newMagnification, false);
		}
		/**
		 * forceUpdate re-applies a value even when it equals the cached magnification, so the
		 * slider and int panel resync when a panel reports its own zoom or a different panel
		 * becomes current.
		 */
		private void setMagnification(float newMagnification, boolean forceUpdate)
		{
			if (!forceUpdate && newMagnification == magnification) return;
			
			magnification = newMagnification;
			
			setSliderValue(newMagnification);
			
			// Raising this counter keeps intPanelListener from feeding the rounded percentage back
			// into setMagnification.
			adjustingIntPanel++;
			
			// The value is rounded to the nearest whole percent and clamped to the int panel's
			// 10..1000 range. For example, 0.256 shows as 26.
			int i = (int)(newMagnification * 100 + 0.5f);
			if (i<10) i = 10;
			if (i>1000) i = 1000;

			intPanel.setInt(i);
			
			adjustingIntPanel--;
			
			// The canvas panel is picked up lazily from the frame when none has been set yet.
			if (currentVCP == null && frame.getVisualCanvasPanel() != null)
			{
				setVisualCanvasPanel(frame.getVisualCanvasPanel());
			}
			
			if (currentVCP != null)
			{
				float f = (float)currentVCP.getZoom();
				
				// only pass zoom levels within the supported range on to the panel
				if (f != newMagnification && newMagnification >= 0.1 && newMagnification <= 10) 
				{
					// adjustingVCP brackets the panel update, but vcpListener never reads it, so
					// the panel's own "zoom" event still comes back through setMagnification with
					// force.
					adjustingVCP++;
					currentVCP.setZoom(newMagnification);
					adjustingVCP--;
				}
			}
			else
			{
				System.out.println("Can't set magnification, the current VCP is null.");
			}
		}
		
		private int adjustingVCP = 0;
		
		/**
		 * Zoom is remembered per canvas panel. A weak map means a closed panel does not stay in
		 * memory just because it was once shown here.
		 */
		WeakHashMap<VisualCanvasPanel, Float> table = new WeakHashMap<VisualCanvasPanel, Float>();
		VisualCanvasPanel currentVCP;
		PropertyChangeListener vcpListener = new PropertyChangeListener() {public void propertyChange(PropertyChangeEvent e)
		{
			if (e.getPropertyName().equals("zoom"))
			{
				VisualCanvasPanel vcp = (VisualCanvasPanel)e.getSource();
				
				// The cached zoom is updated first, so switching back to this panel later restores
				// the zoom it last reported.
				table.put(vcp, new Float(vcp.getZoom()));
				
				setMagnification((float)vcp.getZoom(), true);
				
			}
		}};
		/**
		 * A null panel disables the whole control. A panel seen for the first time gets the
		 * listener added exactly once, because table doubles as the record of which panels are
		 * registered.
		 */
		public void setVisualCanvasPanel(VisualCanvasPanel vcp)
		{
		
			currentVCP = vcp;

			MiscAWT.setEnabled(this, currentVCP != null);
			
			if (vcp == null) return;
		
			Float f = table.get(vcp);
			
			// A panel seen for the first time has no cached zoom yet, so its current zoom is
			// stored and the listener is attached.
			if (f == null)
			{
				table.put(vcp, new Float(vcp.getZoom()));
				vcp.addPropertyChangeListener(vcpListener);
				
				setMagnification((float)vcp.getZoom(), true);
			}
			else
			{
				setMagnification(((Float)f).floatValue(), true);
			}
		
		}
		
		protected Vector<ChangeListener> listeners;
		
		public void addChangeListener(ChangeListener l)
		{
			if (listeners == null) listeners = new Vector<ChangeListener>();
			listeners.add(l);
		}
		
		public void removeChangeListener(ChangeListener l)
		{
			if (listeners == null) return;
			listeners.remove(l);
		}
		
		protected void fireChangeListener()
		{
			if (listeners == null) return;
			
			for (int i=0;i<listeners.size();i++)
			{
				ChangeListener l = (ChangeListener)listeners.get(i);
				try {
					l.stateChanged(new ChangeEvent(this));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		JMenuItem zoomToEverything;
		JMenuItem zoomToFit;
		JMenuItem zoomToSize;
		
		public void zoomEverything()
		{
			frame.zoomToEverything();
		}
		
		public void zoomToFit()
		{
			frame.zoomToFit();
		}
		
		public void zoom100()
		{
			frame.zoomTo100();
		}
	
		public void zoomIn()
		{
			if (verbose) System.out.println("Magnification Slider: received request to zoom in");
			
			frame.zoomIn();
		}
		
		public void zoomOut()
		{
			if (verbose) System.out.println("Magnification Slider: received request to zoom out");
			
			frame.zoomOut();
		}
		
		ActionListener popupListener = new ActionListener() {public void actionPerformed(ActionEvent e)
		{
			if (currentVCP == null) return;
			
			Object src = e.getSource();
			
			if (src == zoomToEverything)
			{
				zoomEverything();
			}
			else if (src == zoomToFit)
			{
				zoomToFit();
			}
			else if (src == zoomToSize)
			{
				zoom100();
			}
		}};
		
		public MagnificationSlider(ApplicationFrame frame)
		{
			super(new GridBagLayout());
			
			this.frame = frame;
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(3,3,3,3);
			add(label, c);
			
			c.gridx++;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(slider, c);
			
			c.gridx++;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			add(intPanel, c);
			
			c.gridx++;
			add(moreButton, c);
			moreButton.setBorderPainted(false);
			moreButton.setContentAreaFilled(false);
			
			slider.addChangeListener(sliderListener);
			intPanel.addChangeListener(intPanelListener);
			
			zoomToEverything = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToEverthingMenu"));
			zoomToFit = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToFitMenu"));
			zoomToSize = new JMenuItem(Strings.Get("ApplicationFrame.ZoomToSizeMenu"));
			
			if (frame.includeZoomToEverything()) popup.add(zoomToEverything);
			popup.add(zoomToFit);
			popup.add(zoomToSize);
			
			zoomToEverything.addActionListener(popupListener);
			zoomToFit.addActionListener(popupListener);
			zoomToSize.addActionListener(popupListener);
		
			// Only the width is fixed here. The preferred height is left as the slider reports it.
			Dimension d = slider.getPreferredSize();
			d.width = 100;
			slider.setPreferredSize(d);
									
			moreButton.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e)
			{
				if (popup.isVisible())
				{
					popup.setVisible(false);
				}
				else
				{
					Dimension d = popup.getPreferredSize();
					// A negative y opens the popup above the button, one popup height up.
					popup.show(moreButton, 0, 0 - d.height);
				}
			}});
	
		}

		/**
		 * Maps the linear slider position onto a two-part scale: the left half covers 10% to 100%
		 * and the right half covers 100% to 1000%. For example, a position of 0.25 gives
		 * (0.5*90+10)/100 = 0.55, and 0.75 gives (0.5*900+100)/100 = 5.5.
		 */
		public float getSliderValue() 
		{
			float f = slider.getFloatValue();
			
			if (f<0.5)
			{
				f *= 2; // 0 to 1
				f *= 90; // 0 to 90
				f += 10; // 10 to 100
				return f / 100;
			}
			else
			{
				f = (f - 0.5f) * 2; // 0 to 1 
				f *= 900; // 0 to 900
				f += 100; // 100 to 1000
				return f / 100;
			}
		}

		/**
		 * This is the inverse of getSliderValue. For example, 0.55 gives ((0.55-0.1)/0.9)/2 =
		 * 0.25, and 5.5 gives ((5.5-1)/9)/2+0.5 = 0.75.
		 */
		public void setSliderValue(float magnification) 
		{			
			// Raising this counter makes sliderListener ignore the change events that
			// setFloatValue fires, so moving the slider from code never calls setMagnification
			// again.
			adjustingSlider++;
			
			// Clamping keeps the value in 0.1..10, so the slider position always stays within 0..1
			// and the two branches below meet at 1.0, which maps to the slider midpoint 0.5.
			if (magnification < 0.1f) magnification = 0.1f;
			if (magnification > 10f) magnification = 10f;
			 
			if (magnification < 1)
			{
				float f = magnification;
				
				// now it's 0 to 0.9
				f -= 0.1f;
				
				// now it's 0 to 1
				f /= 0.9;

				slider.setFloatValue(f/2);
			}
			else
			{
				float f = magnification;
				
				// now it's 0 to 9
				f -= 1;
				
				// now it's 0 to 1
				f /= 9;
				
				slider.setFloatValue(f/2 + 0.50f);
			}
			
			adjustingSlider--;
		}
	}
	
	Vector<PropertyChangeListener> vcpListeners;
	PropertyChangeListener masterPropertyChangeListener;
	
	public void addVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		// masterPropertyChangeListener is used as the lock, so it must be set before the first
		// call; a null value throws here.
		synchronized(masterPropertyChangeListener)
		{
			if (vcpListeners == null)
			{
				vcpListeners = new Vector<PropertyChangeListener>();
			
				// register with each canvas panel as documents change
				getDocumentManager().addChangeListener(new ChangeListener()
				{
				
					public void stateChanged(ChangeEvent e) 
					{
						registerVCP();
					}
					
				});
	
				// The panel that is open now is registered right away, because the document
				// manager listener only fires on later changes.
				registerVCP();
			}
		}
		
		// A listener that is already in the list is not added twice.
		if (!vcpListeners.contains(propertyChangeListener))
		{
			vcpListeners.add(propertyChangeListener);
		}
	}
		
	/**
	 * The client property marks a panel as already hooked up, so repeated document-change events
	 * never attach the master listener twice.
	 */
	private void registerVCP()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		
		if (vcp == null) return;
		
		if (vcp.getClientProperty("ApplicationFrame.VCPListener") == null)
		{
			vcp.putClientProperty("ApplicationFrame.VCPListener", Boolean.TRUE);
			vcp.addPropertyChangeListener(masterPropertyChangeListener);
		}
	
	}
	
	public void removeVCPPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		synchronized(masterPropertyChangeListener)
		{
			if (vcpListeners != null) vcpListeners.remove(propertyChangeListener);
		}
	}
	
	protected void showMyK12ShareDialog()
	{
		MyK12ShareLocationPane.showDialog(this);
	}
	
	public void setCanvasUnits(UnitConversion.Unit newUnits)
	{
		try {
			
			VisualCanvas currentCanvas = getCanvas();
			
			if (currentCanvas == null) return;
			
			if (currentCanvas.getUnits() == newUnits) return;

		
			SetUnitsAction setUnitsAction = new SetUnitsAction(
				getDocumentEditor().getActionManager().newActionContext(),
				new VisualCanvas[]{currentCanvas},
				newUnits
			);
			
			getDocumentEditor().getActionManager().perform(setUnitsAction);
	
	
		} catch (LockedException e)
		{
			ErrorManager.catchError(this, e);
		}
	}
	
	
	
	public void setGuideAndGridSnap(boolean snap)
	{
		DocumentEditor docEditor = getDocumentEditor();
		
		if (docEditor == null)
		{
			throw new NullPointerException("There doesn't appear to be a document editor open/selected.");
		}
			
		VisualCanvas canvas = getCanvas();
		
		// auto-align counts as on only when both grid snap and guide snap are on.
		boolean autoAlignOn = canvas.getGuides().isGridSnapOn() && canvas.getGuides().isGuideSnapOn();

		if (verbose) System.out.println("requesting to set it to: " + snap + ", it currently is: " + autoAlignOn);
		
		if (autoAlignOn == snap) return;
		
		try {
			ChangeGridAction action = new ChangeGridAction
			(
				docEditor.getActionManager().newActionContext(),
				canvas,
				4,
				snap
			);
		
			docEditor.getActionManager().perform(action);
		} catch (LockedException e)
		{
			// ignored
		}

	}

	public boolean supportsStatusBarTasks()
	{
		return false;
	}
	
	public LocalizedMenu makeMenu(String key)
	{
		// On a Mac running Java newer than 1.69, these menus ignore setEnabled, so they always
		// stay enabled.
		if (OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.69)
		{
			return new LocalizedMenu(key) {
				public void setEnabled(boolean b) {}
			};
		}
		else
		{
			return new LocalizedMenu(key);
		}
	} 
	
}
