/*
 * Pushes paints chosen by the user into the frame's PaintObservable and keeps three alternative
 * palette views in step with it. The constructor builds the eyedropper and color-dialog toolbar
 * buttons, listens for UI preference changes, and queues a first updateComponents(true) through
 * MiscAWT.invokeLater. initPalettes lazily creates the grid, touchscreen and smallscreen palettes
 * together, and updateComponents shows only the one that matches the preference. setPaint writes
 * the observable first and then refreshes the palettes, with the initializing counter blocking
 * that refresh while the palettes are being built. showDialog reuses one chooser per frame, held
 * in a static table.
 */
package com.t4l.editor.gui;

import com.t4l.OSTricks;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.PaintObservable;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Abstract implementation of an editor palette that issues updates via PaintObservable.
 */
public abstract class AbstractColorObservableEditor extends Editor {
	/** Control to toggle the eyedropper color picking tool. */
	protected ToolbarButton eyedropperButton;
	/** Control that brings up a color chooser dialog. */
	ToolbarButton colorDialogButton;
	/** The touchscreen variant of the palette. */
	protected TouchscreenPalette touchscreenPalette;
	/** The compact variant for smallscreen UIP. */
	protected SmallscreenPalette smallscreenPalette;
	/** The basic editor UI. */
	protected DefaultGridPalette defaultPalette;

	/**
	 * The eyedropper button acts as a toggle: it exits eyedropper mode if the canvas is already in
	 * it and enters it otherwise. With no canvas panel nothing toggles, but updateComponents still
	 * resyncs the button's selected state.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == eyedropperButton) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null && vcp.getMode() == VisualCanvasPanel.EYEDROPPER_MODE)
					EyedropperListener.exit(vcp);
				else if (vcp != null) {
					EyedropperListener.enterWithMouseTrigger(vcp);
				}
				updateComponents();
			} else if (e.getSource() == colorDialogButton) {
				showDialog();
			}
		}
	};

	public AbstractColorObservableEditor(ApplicationFrame frame, ScrollablePreview.WorkspaceMode [] modes) {
		super(frame, null, modes);
		// Button padding is 1, except on Windows and Linux where it is 0.
		int pad = 1;
		if (OSTricks.usingWindows || OSTricks.usingLinux)
			pad = 0;

		eyedropperButton = new ToolbarButton("editor/gui/resources/eyedropper.png", "eyedropperTool", pad, false, true);
		eyedropperButton.addActionListener(actionListener);
		colorDialogButton = new ToolbarButton("editor/gui/resources/colorwheel.png", "colorDialogTool", pad, false, false);
		colorDialogButton.addActionListener(actionListener);

		//Reinstall the UI whenever the UI preference changes
		UIPreference.addChangeListener(new BasicWeaklyReferencedChangeListener(this, "updateComponents", new Object[]{ Boolean.TRUE }));
		
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				updateComponents(true);
			}
		});
	}
	
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class [] { SetFillAction.class });
	}

	protected JComponent getCustomComponent() { return null; }

	public abstract boolean acceptsObject(DocumentNode o);

	public JComponent [][] getComponents() {
		initPalettes();
		// All three palettes are always returned; updateComponents decides which one is visible.
		return new JComponent[][] { {defaultPalette}, {touchscreenPalette}, {smallscreenPalette} };
	}
	
	public boolean addToInspector(InspectorLayout layout) {
		initPalettes();
		layout.addRow(defaultPalette, 0, true);
		layout.addRow(touchscreenPalette, 0, true);
		layout.addRow(smallscreenPalette, 0, true);
		return true;
	}

	/**
	 * Stays above zero while the palettes are being constructed and installed, so setPaint can
	 * return early.
	 */
	private int initializing = 0;
	protected void initPalettes() {
		// A null defaultPalette marks all three palettes as missing, since they are created
		// together. The finally block keeps the counter balanced if a constructor throws, so later
		// setPaint calls are not skipped forever.
		if (defaultPalette == null) {
			initializing++;
			try {
				defaultPalette = new DefaultGridPalette(this);
				touchscreenPalette = new TouchscreenPalette(false, null);
				touchscreenPalette.install(this);
				smallscreenPalette = new SmallscreenPalette();
				smallscreenPalette.install(this);
			} finally {
				initializing--;
			}
		}
	}

	public PaintObservable getObservable() {
		return PaintObservable.get(appFrame);
	}

	/** Performs the set paint action. */
	public void setPaint(Paint paint, Object eventKey) {
		//Color editor panel may still be in eyedropper mode after changing selections. So tell it to exit.
		VisualCanvasPanel vcp = this.getVisualCanvasPanel();
		if (vcp != null)
			EyedropperListener.exit(vcp);

		// The key is stored before the paint, so it is already in place when the paint changes.
		getObservable().setEventKey(eventKey);
		getObservable().setPaint(paint);

		//Calling DefaultColorGrid initPalettes, or setColor can cause an observable event... which leads to recursion
		if (initializing > 0)
			return;
		// Palette refresh happens only after the observable is updated. Only a Color is pushed
		// into the grid, so any other Paint leaves the grid selection unchanged, while the touch
		// and small-screen palettes refresh in every case.
		initPalettes();

		//Make sure any current selection is kept up to date.
		if (paint instanceof Color)
			defaultPalette.colorPalette.grid.setColor((Color)paint);
		touchscreenPalette.updatePanel();
		smallscreenPalette.updatePanel();
	}

	public boolean acceptsSelection() {
		return acceptsAllObjects(getSelectionModel().getLeafObjects(), true);
	}

	public void updateComponents() {
		updateComponents(false);
	}

	/**
	 * With installComponents true, the visible palette's UI is rebuilt; with false, only
	 * visibility changes. The touch-screen check runs first, so it wins if both preferences report
	 * true.
	 */
	public void updateComponents(boolean installComponents) {
		initPalettes();
		if (UIPreference.isTouchScreen()) {
			touchscreenPalette.setVisible(true);
			smallscreenPalette.setVisible(false);
			defaultPalette.setVisible(false);
			if (installComponents)
				touchscreenPalette.installUI(getCustomComponent());
		} else if (UIPreference.isSmallScreen()) {
			touchscreenPalette.setVisible(false);
			smallscreenPalette.setVisible(true);
			defaultPalette.setVisible(false);
			if (installComponents)
				smallscreenPalette.installUI(eyedropperButton, getCustomComponent());
		} else {
			touchscreenPalette.setVisible(false);
			smallscreenPalette.setVisible(false);
			defaultPalette.setVisible(true);
			if (installComponents)
				defaultPalette.installUI();
		}
		// With no canvas, currentMode stays null and the button is deselected.
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		ScrollablePreview.WorkspaceMode currentMode = null;
		if (vcp != null)
			currentMode = vcp.getMode();
		eyedropperButton.setSelected(currentMode == VisualCanvasPanel.EYEDROPPER_MODE);
	}

	/**
	 * Shared by every editor instance and keyed by frame. nullKey takes the place of a null frame
	 * because Hashtable rejects null keys.
	 */
	static Hashtable colorChooserTable = new Hashtable();
	static Object nullKey = new Object();
	/**
	 * @return A per document color chooser panel that remembers what the last input color was.
	 */
	private static SimpleColorChooserPanel getColorChooserPanel(JFrame frame) {
		Object hashKey = frame;
		if (hashKey == null)
			hashKey = nullKey;
		SimpleColorChooserPanel panel = (SimpleColorChooserPanel)colorChooserTable.get(hashKey);
		// The first request for a frame creates a chooser that starts at black. Later requests
		// return the same panel, so the last color entered is kept.
		if (panel == null) {
			panel = new SimpleColorChooserPanel(Color.black);
			colorChooserTable.put(hashKey, panel);
		}
		return panel;
	}

	public void showDialog() {
		SimpleColorChooserPanel colorChooserPanel = getColorChooserPanel(appFrame);
		// Captured before the live listener is attached, because each chooser change goes straight
		// to setPaint while the dialog is open.
		Paint oldColor = getObservable().getPaint();
		if (oldColor instanceof Color)
			colorChooserPanel.setSavedColor((Color)oldColor);
		colorChooserPanel.addChangeListener(dialogListener);
		//Show the dialog
		int result = colorChooserPanel.showDialog(appFrame, colorChooserPanel.getDialogTitle(), true, false);
		// A saved result applies the chosen color; any other result puts back the paint that was
		// current before the dialog opened.
		if (result == SaveablePanel.SAVED)
			setPaint(colorChooserPanel.getSavedColor(), null);
		else
			setPaint(oldColor, null);
	}
	
	/**
	 * Forwards each chooser change to setPaint with one fixed Long key, so every live update from
	 * the dialog carries the same key. The setPaint call after the dialog closes passes null
	 * instead.
	 */
	ChangeListener dialogListener = new ChangeListener() {
		Long eventKey = new Long(-800L);
		public void stateChanged(ChangeEvent e) {
			Object src = e.getSource();
			if (src instanceof SimpleColorChooserPanel)
				AbstractColorObservableEditor.this.setPaint(((SimpleColorChooserPanel)src).getColor(), eventKey);
		}
	};
}
