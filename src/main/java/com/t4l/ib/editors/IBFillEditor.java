/*
 * Provides the flood-fill tool's options page: a tolerance slider whose value is kept in the
 * roaming preference "flood_tolerance", and a filler built from that value and the application's
 * current paint. The slider shows 0–100 while the preference holds a 0–1 fraction; createFiller
 * reads the preference and updateSettings copies it back into the slider. Only image nodes are
 * accepted, and only while the canvas is in flood mode.
 */
package com.t4l.ib.editors;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.FloodFillEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintObservable;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IBFillEditor extends FloodFillEditor {

	String TOLERANCE=Strings.Get("IBFillEditor.Tolerance");

	LabeledSlider size;
	/**
	 * Built in a field initializer; createPanel also assigns size, so the slider exists before the
	 * constructor body runs.
	 */
	JPanel panel = createPanel();
	JPanel repaintable = null;

	private boolean adjustingControls=false;

	int mode;

	public IBFillEditor(ApplicationFrame appFrame) {
		super(appFrame);
	}

    public Editor.UpdateModel createUpdateModel()
    {
    	return null;
    }

	public JPanel createPanel() {
		JPanel panel = new JPanel(new GridBagLayout());

		size = new LabeledSlider(0f, 100f);
		// A narrow preferred width of 40 keeps the slider small by default; the horizontal fill
		// with weight 1 lets it widen with the panel.
		Dimension d = size.getPreferredSize(); d.width=40;
		size.setPreferredSize(d);
		size.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				// Slider value 25 is saved as 0.25.
				float v=size.getFloatValue()*0.01f;
				PreferenceManager.roaming.setFloat("flood_tolerance", v);
			}
		});

		// location
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.NONE;

		// label
		c.gridx=0;
		c.gridy=0;
		c.weightx=0.0;
		c.weighty=0.0;
		c.anchor=GridBagConstraints.WEST;

		JLabel label = new JLabel(TOLERANCE);
		panel.add(label, c);

		// slider
		c.gridx++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx=1.0;
		c.insets=new Insets(0,6,0,6);
		panel.add(size, c);

		c.gridx++;

		return panel;


	}

	/** Fills with the program's current paint and the tolerance of the slider. */
	public FloodFiller createFiller() {
		FloodFiller filler = new FloodFiller();
		filler.setFillPaint(PaintObservable.get(appFrame).getPaint());
		// A missing preference gives zero tolerance.
		filler.setTolerance(PreferenceManager.roaming.getFloat("flood_tolerance", 0.0f));
		return filler;
	}

    public boolean acceptsSelection()
    {
        return acceptsLeadingSelection();
    }


    public boolean acceptsObject(DocumentNode obj)
    {
        VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
        if (vcp == null)
            return false;

        ScrollablePreview.WorkspaceMode mode = vcp.getMode();
        if (mode == ImageBlenderPreview.FLOOD_MODE)
        {
            return obj instanceof VisualImage;
        }
        return false;
    }

	private void updateSettings() {
		// change settings

		try {
			float br=PreferenceManager.roaming.getFloat("flood_tolerance", 0.0f);
			// A stored 0.25 shows as 25; any exception leaves the slider as it was.
			size.setFloatValue(br*100);
		} catch (Exception e) {}

	}


	public JComponent[][] getComponents() {

		// The slider is refreshed from preferences each time the page's components are requested.
		updateSettings();

		return new JComponent[][]{ {panel} };

	}


	public void updateComponents() {

		synchronized (panel) {
			adjustingControls=true;
			updateSettings();
			adjustingControls=false;
		}
	}

}
