package com.t4l.editor.gui;

import com.t4l.awt.CanTransform;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * 
 * The class describes the flip functionality of the "Direction" section in the
 * Inspector, where it is combined with the rotate controls by the
 * BasicDirectionEditor class. (It is also used in the context menu.)
 * 
 */
@SuppressWarnings("serial")
public class BasicFlipEditor extends FlippableEditor {

	/*
	 * These are instance objects unique to this subclass: - flipHIcon and
	 * flipVIcon: the horizontal and vertical flip icons - flipLabel: the label
	 * shown next to the flip buttons - weeToolbar: a JToolBar that holds the
	 * flip buttons; - horizontalButton and verticalButton:
	 * LocalizedButton-type buttons that facilitate the action; - actionListener
	 * - an ActionListener that handles the button events
	 */
	ImageIcon flipHIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_horizontal.png"));
	ImageIcon flipVIcon = ImageUtilities.getIcon(BasicFlipEditor.class.getResource("resources/flip_vertical.png"));
	LocalizedLabel flipLabel = new LocalizedLabel("FLIP_LABEL");

	protected LocalizedButton horizontalButton;
	protected LocalizedButton verticalButton;

	JToolBar weeToolbar = new JToolBar();

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if (src == horizontalButton) {
				flipHorizontal();
			} else if (src == verticalButton) {
				flipVertical();
			}
		}
	};

	/**
	 * This constructor for this class takes an ApplicationFrame as a parameter.
	 * Uses the flipHIcon and flipVIcon member variables for its buttons' icons;
	 * the GUI is set up in the constructor.
	 * 
	 * @param f
	 *            the ApplicationFrame associated with this flip functionality
	 */
	public BasicFlipEditor(ApplicationFrame f) {
		// The icon field initializers run before the constructor body, so flipHIcon and flipVIcon
		// are already loaded when setUpGUI uses them.
		super(f, true);
		setUpGUI(flipHIcon, flipVIcon);
	}

	/**
	 * This constructor for this class takes an ApplicationFrame as a parameter
	 * and two customs icons that it uses for the 'flip horizontal' and 'flip
	 * vertical' buttons; the GUI is set up in the constructor.
	 * 
	 * @param f
	 *            the ApplicationFrame associated with this flip functionality
	 * @param newFlipHIcon
	 *            the ImageIcon to be used with the 'flip horizontal' button
	 * @param newFlipVIcon
	 *            the ImageIcon to be used with the 'flip vertical' button
	 */
	public BasicFlipEditor(ApplicationFrame f, ImageIcon newFlipHIcon, ImageIcon newFlipVIcon) {
		super(f, true);
		setUpGUI(newFlipHIcon, newFlipVIcon);
	}

	/**
	 * Sets the enviroment up for the two buttons
	 */
	private void setUpGUI(ImageIcon theFlipHIcon, ImageIcon theFlipVIcon) {
		// The buttons are created here, not where the fields are declared, so that each
		// constructor can supply its own icons.
		horizontalButton = new LocalizedButton(theFlipHIcon);
		verticalButton = new LocalizedButton(theFlipVIcon);
		horizontalButton.setOpaque(false);
		verticalButton.setOpaque(false);

		horizontalButton.setContentAreaFilled(false);
		verticalButton.setContentAreaFilled(false);

		// A non-floatable toolbar cannot be dragged out of the Inspector.
		weeToolbar.setFloatable(false);
		weeToolbar.add(horizontalButton);
		weeToolbar.add(verticalButton);

		horizontalButton.setToolTipText(new LocalizedString.Basic("FLIP_HORIZONTAL_TIP"));
		verticalButton.setToolTipText(new LocalizedString.Basic("FLIP_VERTICAL_TIP"));

		horizontalButton.addActionListener(actionListener);
		verticalButton.addActionListener(actionListener);

		horizontalButton.setBorderPainted(false);
		verticalButton.setBorderPainted(false);
	}

	/**
	 * Returns a JToolbar with the vertical and horizontal flip buttons.
	 * 
	 * @return a JToolbar with the vertical and horizontal flip buttons
	 */
	public JToolBar getWeeToolbar() {
		return weeToolbar;
	}

	public LocalizedButton getFlipHorizontalButton() {
		return horizontalButton;
	}

	public LocalizedButton getFlipVerticalButton() {
		return verticalButton;
	}

	/**
	 * Returns true if the flip buttons can be enabled for the given object.
	 * 
	 * @param obj
	 *            the object to check
	 * @return true if the flip buttons can be enabled for the given object otherwise
	 *         false
	 */
	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualMember) {
			if (obj instanceof VisualGroup) {
				// A group is accepted only if every expanded member can be flipped; an empty group
				// is accepted.
				DocumentNode[] groupMembers = VisualGroup.expandNonClipArt(obj, true);
				for (DocumentNode groupMember : groupMembers) {
					// This cast assumes expandNonClipArt returns only VisualMember nodes; any
					// other node type throws a ClassCastException.
					if (!acceptsVisualMember((VisualMember) groupMember)) {
						return false;
					}
				}
				return true;
			}
			return acceptsVisualMember((VisualMember) obj);
		}
		return false;
	}

	private boolean acceptsVisualMember(VisualMember obj) {
		if (obj instanceof VisualScrollPane) {
			// A scroll pane is judged by its first child, so a scroll pane wrapping a table is
			// rejected just as the table would be.
			obj = (VisualMember) ((VisualScrollPane) obj).getChildAt(0);
		}
		if (obj instanceof VisualTable) {
			return false;
		} else if (obj instanceof VisualNetcast || obj instanceof VisualNetcastChannel || obj instanceof VisualNetcastEpisode) {
			return false;
		} else if (obj instanceof VisualAnimationMember) {
			return false;
		} else if (VisualMemberUtils.isTextOrTextBubble(obj)) {
			return false;
		} else if (!(obj instanceof CanTransform)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the components of this editor: the flip label and the toolbar
	 * with the flip buttons.
	 * 
	 * @return a JComponent array with its components formatted by row and
	 *         column index
	 */
	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { flipLabel, weeToolbar } };
	}

	@Override
	public boolean isIncludingContextualMenuSeparator() {
		return true;
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		// No flip items are offered while a text box is being edited.
		if (appFrame.isTextBoxInEditingMode()) {
			return;
		}

		// A non-VisualMember node skips this check and is passed straight to the superclass.
		if (clickedObject instanceof VisualMember) {
			if (!acceptsVisualMember((VisualMember) clickedObject)) {
				return;
			}
		}

		super.updateContextualMenu(menu, clickedObject, p);
	}
}
