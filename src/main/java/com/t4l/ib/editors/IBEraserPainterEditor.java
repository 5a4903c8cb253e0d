/*
 * Provides the eraser tool's options page: a list of brush shapes, a size slider and an optional
 * softness slider, each saved to roaming preferences when changed. getComponents hands back a
 * panel built at construction, but its first call queues a background job that sets init and runs
 * updateSettings. Once init is set, updateSettings loads the brush table the first time, builds
 * one preview label per brush name in sorted order, then restores the chosen brush, size and
 * softness from preferences. Picking a brush stores its name and enables softness only when that
 * brush supports it.
 */
package com.t4l.ib.editors;

import com.t4l.OSTricks;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrushFactory;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IBEraserPainterEditor extends Editor {
	
	protected String BRUSH=Strings.Get("IBEraserPainterEditor.Eraser");
	String BRUSHSIZE=Strings.Get("IBEraserPainterEditor.Size");
	String BRUSHSOFTNESS=Strings.Get("IBEraserPainterEditor.Softness");
	
	/**
	 * The icon height is also the side of the square brush preview drawn at the icon's left edge;
	 * the rest of the width is the area beside it.
	 */
	int iconHeight=32;
	int iconWidth=210;
	
	
	JList list;
	JList brushList;
	JScrollPane scrollingList;
	DefaultListModel model;
	
	FloatSlider size;
	FloatSlider softness;
	
	
	/**
	 * One label per brush in sorted order; each label's name is its key in brushesHash and its
	 * icon wraps the preview image that updateIcon draws into.
	 */
	JLabel[] labels;
	/**
	 * Maps brush name to its AbstractBrushFactory; stays null until the first updateSettings after
	 * init, which also acts as the build-once flag.
	 */
	Hashtable brushesHash;
	
	Paint iconPaint;
	
	private final boolean adjustingControls=false;
	
	ScrollablePreview.WorkspaceMode mode;
	
	/**
	 * Being protected, these keys can be given other values by a subclass so that it keeps
	 * settings apart from the eraser's.
	 */
	protected String size_pref="eraser_size";
	protected String type_pref="eraser_type";
	protected String softness_pref="eraser_softness";
	
	/**
	 * Built by a field initializer, so the SimplePanel constructor assigns model, list, size and
	 * softness before the editor's constructor body runs.
	 */
	SimplePanel sp = new SimplePanel();

	/**
	 * Null until a brush is picked in the list or restored from preferences; a null value leaves
	 * softness enabled.
	 */
	AbstractBrushFactory currentBrush=null;

	
	public IBEraserPainterEditor(ApplicationFrame appFrame) {
		super(appFrame, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.ERASER_MODE });
		
	}

    public Editor.UpdateModel createUpdateModel()
    {
    	return null;
    }

	// use softness or not
	protected boolean showSoftnessControls() {
		return true;
	}
	
	
	/**
	 * Lays the controls in a grid: a title row spanning both columns, the brush list row that
	 * takes all extra height, then label and slider pairs.
	 */
	class SimplePanel extends JPanel {
		
		public SimplePanel() {
			super(new GridBagLayout());
			
			model=new DefaultListModel();
			list = new JList(model);
			list.setCellRenderer(new ListCellRendererUI());
			list.setVisibleRowCount(3);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged (ListSelectionEvent e) {
					// Acts only once a selection change is final, ignoring intermediate events
					// fired while the value is still adjusting.
					if ( !e.getValueIsAdjusting() ) {
						// find brush
						
						JList list = (JList) e.getSource();
						JLabel l = (JLabel) list.getSelectedValue();
						// The stored name is what updateSettings later matches against label names
						// to reselect this brush.
						PreferenceManager.roaming.setString(type_pref, l.getName());
						
						currentBrush=(AbstractBrushFactory) brushesHash.get(l.getName());
						
						if ( currentBrush != null )
							softness.setEnabled(currentBrush.hasSoftness());
						else
							softness.setEnabled(true);
					}
				}
			});

			scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			Editor.scrollListSelectionToVisible(scrollingList);

			// Size runs from 1 to 200 and is stored unscaled, unlike softness.
			size = new FloatSlider(1f, 200f);
			size.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					float v=size.getFloatValue();
					PreferenceManager.roaming.setFloat(size_pref, v);
				}
			});

			softness = new FloatSlider(1f, 100f);
			softness.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					// The 1–100 slider is saved as a fraction, e.g. 40 becomes 0.4; updateSettings
					// multiplies by 100 to reverse this.
					float v=softness.getFloatValue()/100;
					PreferenceManager.roaming.setFloat(softness_pref, v);
				}
			});
			
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setOpaque(false);

			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;

			c.gridx=0;
			c.gridy=0;
			c.weightx=1.0;
			c.weighty=0.0;
			c.anchor=GridBagConstraints.WEST;
			c.gridwidth=2;
			add(new JLabel(BRUSH), c);

			c.gridy++;
			// Weight 1 on this row only, so the list absorbs any extra vertical space.
			c.weighty=1.0;
			c.fill=GridBagConstraints.BOTH;
			add(scrollingList, c);

			c.gridy++;
			c.weighty=0.0;
			c.fill = GridBagConstraints.NONE;
			c.gridwidth=1;
			c.weightx=0.0;
			add(new JLabel(BRUSHSIZE), c);

			c.gridx=1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx=1.0;
			add(size, c);

			// The softness slider and its listener exist either way; only its row is left out when
			// this returns false.
			if ( showSoftnessControls() ) {
				c.gridx=0;
				c.weightx=0.0;

				c.gridy++;
				c.fill = GridBagConstraints.NONE;
				add(new JLabel(BRUSHSOFTNESS), c);

				c.gridx=1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.weightx=1.0;
				add(softness, c);
			}

			iconPaint=Color.darkGray;
		}
	}
	
	/**
	 * Resets every brush factory from the table itself to flat and zero softness, so these
	 * settings stay on the shared factories, then redraws each label's preview into the image its
	 * icon already holds and repaints the list.
	 */
	private void updateBrushes() {
		for ( int i=0; i<labels.length; i++)
		{
			JLabel l=labels[i];
			BufferedImage image=(BufferedImage) ((ImageIcon) l.getIcon()).getImage();
			AbstractBrushFactory ab = (AbstractBrushFactory) brushesHash.get(l.getName());
			ab.set3D(false);
			ab.setSoftness(0);
			updateIcon(image, ab);
		}
		list.repaint();
	}

	/**
	 * Draws an iconHeight-square brush at the image's top-left corner, antialiased, in iconPaint,
	 * which falls back to black when null.
	 */
	private void updateIcon(BufferedImage image, AbstractBrushFactory brush) {
		
		if ( iconPaint == null ) iconPaint = Color.black;
		
		BufferedImage brushImage = brush.createBrush(new Dimension(iconHeight, iconHeight), iconPaint).createImage();
		
		
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.drawImage(brushImage, 0, 0, null);

		// build a little curve next to the brush preview
		int sSize = iconHeight/3;
		// With height 32 and width 210: sSize is 10, strokeW is 210 - 32 - 20 = 158 and q is 39.5,
		// so the path runs from (42,16) to (121,16) bulging toward y=3, then to (200,16) bulging
		// toward y=29.
		int strokeW = iconWidth - iconHeight -(sSize*2);
		float q = (strokeW)*0.25f;
		
		BufferedImage weeBrushImage = brush.createBrush(new Dimension(sSize, sSize), iconPaint).createImage();
				
		int cx=iconHeight+sSize;
		GeneralPath gp = new GeneralPath();
		gp.moveTo(cx, iconHeight/2);
		gp.curveTo(cx+q+sSize,3,cx+q+sSize,3,cx+q*2,iconHeight/2);
		cx = (int) (cx+q*2);
		gp.curveTo(cx+q-sSize,iconHeight-3,cx+q-sSize,iconHeight-3,iconWidth-sSize,iconHeight/2);
		
		ImageUtilities.checkinImage(weeBrushImage);
		ImageUtilities.checkinImage(brushImage);
	}
	
    public boolean acceptsSelection()
    {
        return acceptsLeadingSelection();
    }

    /**
     * Accepts only image nodes, and only while a canvas panel exists and is in eraser mode.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null)
            return false;

        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ImageBlenderPreview.ERASER_MODE)
        {
            return obj instanceof VisualImage;
        }
        return false;
    }
	
	protected boolean showColorCycle() {
		return false;
	}
		
	
	protected void updateSettings() {
		
		// Does nothing until the background job from getComponents has set init.
		if ( !init ) return;
		
		if ( brushesHash == null ) {
			
			Vector brushes = new Vector();
			
			brushes.clear();
			brushesHash = Brushes.getBrushes();
			Enumeration e = brushesHash.keys();
			while ( e.hasMoreElements() ) {
				String key = (String) e.nextElement();
				brushes.add(key);
			}
			
			// Hashtable key order is unspecified, so sorting gives the list a stable alphabetical
			// order.
			Collections.sort(brushes);
			
			labels = new JLabel[brushes.size()];
			for ( int i=0; i<labels.length; i++ ) {
				JLabel l = new JLabel();
				// Icons use ARGB images so the parts left undrawn stay transparent over the list
				// background.
				l.setIcon(new ImageIcon(ImageUtilities.checkoutImage(iconWidth,iconHeight, BufferedImage.TYPE_INT_ARGB)));
				l.setName((String)brushes.get(i));
				labels[i]=l;
			}

			model.removeAllElements();
			for ( int i=0; i<labels.length; i++ ) model.add(i, labels[i]);
			
			updateBrushes();
		}
		
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		if ( vcp == null ) return;
		
		mode = vcp.getMode();
		
		// change settings
		String s = PreferenceManager.roaming.getString(type_pref, Brushes.DEFAULT_BRUSH);
		for ( int i=0; i<list.getModel().getSize(); i++ ) {
			JLabel l = (JLabel) list.getModel().getElementAt(i);
			if ( l.getName().equals(s) ) {
				list.setSelectionInterval(i,i);
				list.getCellBounds(i,i);
				currentBrush=(AbstractBrushFactory)brushesHash.get(l.getName());
			}
		}
		
		
		try { 
			// Any exception while reading or applying a value is swallowed and leaves that slider
			// unchanged; size defaults to 50.
			float f=PreferenceManager.roaming.getFloat(size_pref, 50f);
			size.setFloatValue(f);
		} catch (Exception e) {}

		try { 
			float f=PreferenceManager.roaming.getFloat(softness_pref, Brushes.DEFAULT_SOFTNESS);
			// The stored fraction goes back to the slider's scale, e.g. 0.4 shows as 40.
			softness.setFloatValue(f*100);
		} catch (Exception e) {}

		if ( currentBrush != null )
			softness.setEnabled(currentBrush.hasSoftness());
		else
			softness.setEnabled(true);
		
	}
	
	/**
	 * job is created at most once; init turns true only inside that job, on the background thread.
	 */
	Job job = null;
	boolean init = false;
	
	public JComponent[][] getComponents() {
		
		// Only the first call schedules the job, which waits about 10 ms, sets init and fills the
		// controls; the panel is returned at once, before brushes are loaded.
		if ( !init && job == null ) {
			job = new Job() {
				public void run() {
					try {Thread.sleep(10); } catch (Exception e) { Thread.yield();}
						init = true;
						updateComponents();
				}
				public int getPriority() {
					return 50;
				}
			}; 
			JobManager.background.addJob(job);
		}
		
		return new JComponent[][]{ {sp} };
	}
	
	
	// refreshes the controls from the stored preferences
	public void updateComponents() {
		
		updateSettings();
		
	}

	/**
	 * Copies the icon and, when showText is set, the text of a JLabel list value onto the default
	 * renderer label, adding an inset border and selection colours; the brush labels here carry no
	 * text, so only their previews show.
	 */
	class ListCellRendererUI extends DefaultListCellRenderer {
		
		int inset = 5;
		boolean showText;
		protected Color selectedColor = SystemColor.textHighlight;
		protected Color lightSelectedColor = new Color(211, 243, 255);
		
		public ListCellRendererUI() { this(true); } 
		public ListCellRendererUI(boolean showText) {
			this.showText = showText;
			// On Windows a fixed light blue replaces the system highlight colour for selected
			// rows.
			if ( OSTricks.usingWindows ) selectedColor = new Color(152,184,254);
		}
		public ListCellRendererUI(boolean showText, int inset) {
			this(showText);
			this.inset=inset;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
			// disabled lists never show a selection
			if (!list.isEnabled()) isSelected = false;
	
			JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
	
			if( value instanceof JLabel) {
				JLabel t = (JLabel) value;

				if ( showText ) {
					label.setText(t.getText());
				} else {
					label.setText("");
				}
				
				label.setIcon(t.getIcon());
				label.setDisabledIcon(t.getDisabledIcon());

				Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
				label.setBorder(emptyBdr);
				label.setBackground(isSelected?selectedColor:SystemColor.text);
				label.setForeground(isSelected?SystemColor.textHighlightText:SystemColor.textText);
			}

			return label;
		}
	}
}
