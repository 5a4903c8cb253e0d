/*
 * Provides flip controls for canvas objects through two paths: two menu items added to the object
 * menu, and two icon buttons in a small toolbar panel. Both paths call the inherited
 * flipHorizontal or flipVertical, and each listener tells the controls apart by comparing the
 * event source by identity. Whether a selection is accepted depends on the workspace mode of the
 * frame's canvas panel. Objects are accepted only if they implement CanTransform and are neither
 * text boxes nor scroll panes whose first child is a text box.
 */
package com.t4l.ib.editors;

import com.t4l.awt.CanTransform;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FlippableEditor;
import com.t4l.ib.ImageBlender;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class IBFlipEditor extends FlippableEditor
{

	String FLIP = Strings.Get("IBFlipEditor.Flip");
	JMenuItem horizontalItem = new JMenuItem(Strings.Get("IBFlipEditor.FlipHorizontal"));
	JMenuItem verticalItem = new JMenuItem(Strings.Get("IBFlipEditor.FlipVertical"));
	/**
	 * One listener serves both menu items; a source that is neither item is ignored.
	 */
	ActionListener menuListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
			if (src == horizontalItem)
				flipHorizontal();
			else if (src == verticalItem)
				flipVertical();
		}
	};
	/**
	 * Kept so acceptsSelection can reach the canvas panel and its current mode.
	 */
	ApplicationFrame frame;

	/**
	 * Centers a non-floating toolbar that holds the two borderless, non-opaque icon buttons on the
	 * light orange background.
	 */
	class SimplePanel extends JPanel
	{
		JButton horizontalButton, verticalButton;
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Object src = e.getSource();
				if (src == horizontalButton)
					flipHorizontal();
				else if (src == verticalButton)
					flipVertical();
			}
		};

		public SimplePanel()
		{
			super(new GridBagLayout());
			ImageIcon flipHIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_horizontal.png"));
			ImageIcon flipVIcon = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/flip_vertical.png"));

			horizontalButton = new JButton(flipHIcon);
			verticalButton = new JButton(flipVIcon);

			horizontalButton.setOpaque(false);
			verticalButton.setOpaque(false);

			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
			weeToolbar.add(horizontalButton);
			weeToolbar.add(verticalButton);

			MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			// Full weights with fill NONE and CENTER anchor keep the toolbar at its preferred size
			// and center it in any extra space.
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			add(weeToolbar, c);
			horizontalButton.addActionListener(actionListener);
			verticalButton.addActionListener(actionListener);
			horizontalButton.setBorderPainted(false);
			verticalButton.setBorderPainted(false);
		}
	}

	/**
	 * Built during field initialization, before the constructor body runs, so getComponents can
	 * always return it.
	 */
	SimplePanel simplePanel = new SimplePanel();
	public IBFlipEditor(ApplicationFrame f)
	{
		super(f,false);
		frame = f;
		// Listeners are attached once here, so the same items keep working each time
		// updateObjectMenu adds them to a menu.
		horizontalItem.addActionListener(menuListener);
		verticalItem.addActionListener(menuListener);
	}

	public void updateObjectMenu(JMenu menu)
	{
		// A separator goes in only when the menu already has entries, so an empty menu does not
		// start with one.
		if (menu.getItemCount() > 0)
			menu.addSeparator();
		// The same two item instances are reused; adding a Swing component to a new menu detaches
		// it from its previous parent.
		menu.add(horizontalItem);
		menu.add(verticalItem);
	}

	/**
	 * In marquee mode, a selection counts only if the marquee listener has one; in default mode
	 * the superclass acceptsSelection decides. Other modes and a missing canvas panel return false.
	 */
	public boolean acceptsSelection()
	{
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
		{
			ScrollablePreview.WorkspaceMode mode = vcp.getMode();
			if (mode == VisualCanvasPanel.MARQUEE_MODE)
			{
				MarqueeListener marqueeListener = VisualComponentControls.get(vcp, MarqueeListener.class);
				if (marqueeListener.hasSelection())
					return true;
				else
					return false;
			}
			else if (mode == ScrollablePreview.DEFAULT_MODE)
			{
				return super.acceptsSelection();
			}
		}
		return false;
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// Text boxes are rejected directly; a scroll pane is rejected when its first child is a
		// text box, and only that first child is checked.
		if(obj instanceof VisualTextBox)
			return false;
		if(obj instanceof VisualScrollPane && ((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox)
			return false;
		return obj instanceof CanTransform;
	}

	public JComponent[][] getComponents()
	{
		// A single row with a single cell holding the shared panel.
		return new JComponent[][] { { simplePanel } };
	}

	public boolean isIncludingContextualMenuSeparator()
	{
		return true;
	}
}
