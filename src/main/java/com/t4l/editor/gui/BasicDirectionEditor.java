package com.t4l.editor.gui;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.FilledButtonUI;
import com.t4l.plaf.SquareButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetTransformAction;
import com.welvovo.image.transition.app.DarkenedIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Point2D;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A class to open a option for rotating and flipping a shape.
 */
public class BasicDirectionEditor extends Editor {
	/*
	 * This class is basically a "shell" for the BasicRotatableEditor and
	 * BasicFlipEditor classes, to unify them under one "direction" heading. In
	 * the case where it is not possible to show both a flip and rotate option,
	 * however, they do not both show; so this is essentially a "proxy" for the
	 * other two classes.
	 */
	protected BasicFlipEditor basicFlipEditor;
	protected BasicRotatableEditor basicRotatableEditor;
	private final AnglePanel anglePanel;
	private final JPanel directionPanel;
	private final LocalizedLabel directionLabel;
	private final InspectorGridBagLayout layout;

	private final JToolBar toolbar = new JToolBar();

	/**
	 * Constructor for the BasicDirectionEditor class.
	 * 
	 * @param appFrame
	 *            the ApplicationFrame associated with the workspace in which an
	 *            update is desired
	 * @param useToolbar
	 *            if the rotate and flip buttons should be placed in a toolbar
	 */
	public BasicDirectionEditor(ApplicationFrame appFrame, boolean useToolbar) {
		// Text transformation is turned off for this form, so SetTransformAction.TRANSFORM_TEXT is
		// set to false when this editor is built.
		this(appFrame, false, useToolbar);
	}

	public BasicDirectionEditor(ApplicationFrame appFrame, boolean canTransformText, boolean useToolbar) {
		super(appFrame);

		directionPanel = new JPanel(new GridBagLayout());
		verifyInstanceObj(directionPanel, "a JPanel");

		layout = new InspectorGridBagLayout(directionPanel);
		verifyInstanceObj(layout, "an InspectorGridBagLayout");

		directionLabel = new LocalizedLabel("directionLabel");
		verifyInstanceObj(directionLabel, "a LocalizedLabel");

		// The flip editor must exist before formatButtons runs, because formatButtons reads its
		// horizontalButton and verticalButton fields directly.
		basicFlipEditor = createFlipEditor(appFrame);
		verifyInstanceObj(basicFlipEditor, "the BasicFlipEditor");

		basicRotatableEditor = createRotatableEditor(appFrame);
		verifyInstanceObj(basicRotatableEditor, "the BasicRotatableEditor");

		// The angle panel comes from the rotatable editor, so this line must follow its creation;
		// a null result stops construction with a NullPointerException.
		anglePanel = basicRotatableEditor.getAnglePanel();
		verifyInstanceVar(anglePanel, "the anglePanel", "the basicRotatableEditor");

		formatButtons(useToolbar);

		// This writes a static flag, so the last BasicDirectionEditor constructed sets text
		// transformation for every SetTransformAction, not just for this editor.
		SetTransformAction.TRANSFORM_TEXT = canTransformText;
	}

	/**
	 * Subclasses can override this to supply a different flip editor; it is called from the
	 * constructor, so an override runs before this object's later fields are set.
	 */
	protected BasicFlipEditor createFlipEditor(ApplicationFrame<? extends DocumentNode> appFrame) {
		return new BasicFlipEditor(appFrame);
	}

	protected BasicRotatableEditor createRotatableEditor(ApplicationFrame<? extends DocumentNode> appFrame) {
		return new BasicRotatableEditor(appFrame);
	}

	/*
	 * @see com.t4l.editor.Editor#createUpdateModel()
	 */
	@Override
	public UpdateModel createUpdateModel() {
		// This editor keeps no update model of its own; updates go through the flip and rotate
		// editors, as updateComponents shows.
		return null;
	}

	/**
	 * This reparents the rotate and flip buttons into this panel or toolbar, which takes them out
	 * of any container their own editors put them in, such as the flip editor's weeToolbar.
	 */
	private void formatButtons(boolean useToolbar) {
		// The order here sets the left-to-right layout: counter-clockwise, clockwise, horizontal
		// flip, vertical flip.
		final AbstractButton[] buttons = { basicRotatableEditor.counterClockwise, basicRotatableEditor.clockwise,
				basicFlipEditor.horizontalButton, basicFlipEditor.verticalButton };

		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;

		if (useToolbar) {
			for (AbstractButton button : buttons)
				toolbar.add(button);
			directionPanel.add(toolbar, c);
		} else {
			for (AbstractButton button : buttons) {
				directionPanel.add(button, c);
				// Each button takes the next grid column, so the four buttons end up in columns 0
				// to 3 of row 0.
				c.gridx++;

				button.setUI(new BasicButtonUI());
				// The standardize client property is set to false so a later standardize pass
				// leaves this custom button styling alone.
				button.putClientProperty("standardize", false);
			}
		}

		for (AbstractButton button : buttons) {
			button.setFocusPainted(true);
			button.setBorderPainted(true);
			// Both icons wrap the current icon, so any icon set after this point gets no darkened
			// rollover or pressed state.
			button.setRolloverIcon(new DarkenedIcon(button.getIcon(), 0.2f));
			button.setPressedIcon(new DarkenedIcon(button.getIcon(), 0.4f));
			button.setBorder(new EmptyBorder(1, 1, 1, 1));
			button.setOpaque(false);
		}

		// The panel is standardized first and then flagged so that a later standardize pass skips
		// it.
		Inspector.standardize(directionPanel);
		directionPanel.putClientProperty("standardize", false);

		// This runs even when the toolbar was not used; in that case the toolbar holds no buttons.
		ButtonCluster.install(toolbar, new SquareButtonUI() {
			@Override
			public FilledButtonUI.PaintFocus getFocusPainting(AbstractButton button) {
				return FilledButtonUI.PaintFocus.INSIDE;
			}
		}, false);

		for (AbstractButton button : buttons) {
			// The 38 by 38 size is set last so that no earlier UI or border change overrides it.
			button.setPreferredSize(new Dimension(38, 38));
		}
	}

	/*
	 * a utility method: here, it's used to verify that instance objects were
	 * created in the class constructor.
	 */
	protected void verifyInstanceObj(Object obj, String className) {
		if (null == obj) {
			throw new NullPointerException(
					"In the BasicDirectionEditor class " + "constructor, failed to create an instance of " + className);
		}
	}

	/*
	 * a utility method: here, it's used to verify that instance variables (such
	 * as the anglePanel) were initialized correctly in the class construction.
	 */
	protected void verifyInstanceVar(Object obj, String varName, String className) {
		if (null == obj) {
			throw new NullPointerException(
					"In the BasicDirectionEditor class " + "constructor, failed to obtain " + varName + " from " + className);
		}
	}

	/*
	 * @see
	 * com.t4l.editor.Editor#updateContextualMenu(javax.swing.JPopupMenu,
	 * com.t4l.tree.DocumentNode, java.awt.geom.Point2D)
	 */
	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		final DocumentNode[] array = { clickedObject };
		// The clicked node is wrapped in a one-element array, and each sub-editor adds its own
		// menu items only when it accepts that node.
		if (basicRotatableEditor.acceptsAllObjects(array, true))
			basicRotatableEditor.updateContextualMenu(menu, clickedObject, p);
		if (basicFlipEditor.acceptsAllObjects(array, true))
			basicFlipEditor.updateContextualMenu(menu, clickedObject, p);
	}

	/*
	 * @see com.t4l.editor.Editor#updateObjectMenu(javax.swing.JMenu)
	 */
	@Override
	public void updateObjectMenu(JMenu menu) {
		if (basicRotatableEditor.acceptsSelection())
			basicRotatableEditor.updateObjectMenu(menu);
		if (basicFlipEditor.acceptsSelection())
			basicFlipEditor.updateObjectMenu(menu);
	}

	/*
	 * @see com.t4l.editor.Editor#acceptsObject(com.t4l.tree.DocumentNode)
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// This accepts an object if either sub-editor accepts it, but getComponents and
		// addToInspector show the row only when both accept the selection.
		return basicFlipEditor.acceptsObject(obj) || basicRotatableEditor.acceptsObject(obj);
	}

	/*
	 * @see com.t4l.editor.Editor#getComponents()
	 */
	@Override
	public JComponent[][] getComponents() {
		JComponent[][] components = null;
		// If only one of flip or rotate applies, the shared "direction" row is hidden and a single
		// row with no components is returned instead.
		if (basicFlipEditor.acceptsSelection() && basicRotatableEditor.acceptsSelection()) {
			components = new JComponent[][] { { directionLabel, directionPanel } };
		} else
			components = new JComponent[][] { new JComponent[0] };
		return components;
	}

	/*
	 * @see com.t4l.editor.Editor#addToInspector(com.t4l.awt.InspectorLayout)
	 */
	@Override
	public boolean addToInspector(InspectorLayout layout) {
		if (basicFlipEditor.acceptsSelection() && basicRotatableEditor.acceptsSelection())
			layout.addRow(directionLabel, directionPanel, false);
		// This always returns true, even when no row was added because only one of the two editors
		// accepts the selection.
		return true;
	}

	/*
	 * @see com.t4l.editor.Editor#acceptsSelection()
	 */
	@Override
	public boolean acceptsSelection() {
		// This is true when either sub-editor accepts the selection, so this editor stays active
		// when only flip or only rotate applies.
		return basicFlipEditor.acceptsSelection() || basicRotatableEditor.acceptsSelection();
	}

	/**
	 * Returns this class's BasicFlipEditor
	 * 
	 * @return this class's BasicFlipEditor
	 */
	public BasicFlipEditor getFlipEditor() {
		return basicFlipEditor;
	}

	/**
	 * Returns this class's BasicRotatableEditor
	 * 
	 * @return this class's BasicRotatableEditor
	 */
	public BasicRotatableEditor getRotateEditor() {
		return basicRotatableEditor;
	}

	@Override
	public void updateComponents() {
		basicFlipEditor.updateComponents();
		basicRotatableEditor.updateComponents();
	}
}
