/*
 * Adds drop-shadow controls to the editor: a toolbar row with an on/off check box and an edit
 * button, a detailed panel of opacity, blur and offset controls, and an object-menu item that
 * opens the same panel as a dialog. Shadow targets come from the current selection. Text boxes and
 * scroll panes are redirected to an enclosing button group, and other excluded types are refused.
 * updateComponents pulls the current shadow state into the controls, and the adjusting counters
 * keep those programmatic updates from being written back as user edits. The embedded panel
 * applies edits as they happen, while the dialog's panel applies them only on save.
 */
package com.t4l.editor.gui;

import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ShadowEditor;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BasicShadowEditor extends ShadowEditor
{
	/**
	 * Embedded panel built with live interaction on, so each control change is applied at once
	 * rather than waiting for save.
	 */
	DetailedPanel detailedPanel = new DetailedPanel(true);
	public BasicShadowEditor(ApplicationFrame app)
	{
		super(app);
		shadowButton.setToolTipText(new LocalizedString.Basic("SHADOW_BUTTON_TIP"));
		editButton.setToolTipText(new LocalizedString.Basic("SHADOW_EDIT_BUTTON_TIP"));		
		// The check box toggles the shadow directly; the button only opens the detailed panel.
		shadowButton.addItemListener(itemListener);
		editButton.addActionListener(actionListener);
}
	public void showDetailedPanel()
	{
		showSubpanel(detailedPanel,"SHADOW_DISPLAY_NAME");
	}
	LocalizedCheckBox shadowButton = new LocalizedCheckBox("SHADOW_BUTTON");
	LocalizedButton editButton = new LocalizedButton("SHADOW_EDIT_BUTTON");
	/**
	 * Nonzero while updateComponents sets the check box itself, so itemListener ignores the
	 * resulting event instead of writing the same state back.
	 */
	int adjustingSimpleControls = 0;
	ItemListener itemListener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent e)
		{
			if(adjustingSimpleControls>0) return;
			setShadowActive(shadowButton.isSelected(),null);
		}
	};
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			showDetailedPanel();
		}
	};
	@Override
	public void updateComponents()
	{
		// Nothing is refreshed unless the lead selection is a visual member and a shadow target
		// can be resolved from it or from the other selected leaves.
		Object sel = getSelectionModel().getLeadingSelection();
		if(!(sel instanceof VisualMember)) return;
		VisualMember m = (VisualMember)getShadowObject();
		if (m==null) return;
		recordShadow(m);
		detailedPanel.load();
		// The counter is raised around the check box update with a try/finally, so an exception
		// cannot leave the guard raised and silence later user clicks.
		adjustingSimpleControls++;
		try
		{
			shadowButton.setSelected(isShadowActive());
		}
		finally
		{
			adjustingSimpleControls--;
		}
	}
	/**
	 * Maps a member to the node that carries the shadow. It returns null when acceptsObject
	 * refuses the member. A text box or scroll pane inside a button group maps to that group, and
	 * one outside a button maps to null. Any other member maps to itself. The else binds to the
	 * inner if, so a refused member falls through to null.
	 */
	protected VisualMember getButtonGroup(VisualMember m)
	{
		// text boxes and scroll panes only carry a shadow through an enclosing button group
		if(acceptsObject(m))
		if(m instanceof VisualTextBox||m instanceof VisualScrollPane)
		{
			VisualGroup g = m.getParentGroup(m);
			if(g!=null&&g.isButton()) return g;
		}
		else return m;
		return null;
	}
	@Override
	public DocumentNode getShadowObject()
	{
		DocumentNode lead = getSelectionModel().getLeadingSelection();
		if(lead instanceof VisualMember)
		{
			// The lead is used only if its mapped target supports drop shadows; otherwise the
			// first target collected from all leaves is used, passed through
			// getParentBubbleOrSelf.
			VisualMember obj = getButtonGroup((VisualMember)lead);
			if(obj instanceof HasDropShadow)
			return obj;
		}
		DocumentNode [] s = getShadowObjects();
		if(s!=null&&s.length>0)
			return VisualMemberUtils.getParentBubbleOrSelf(s[0]);
		return null;
	}
	@Override
	public DocumentNode[] getShadowObjects()
	{
		// Walks every selected leaf, maps each through getButtonGroup, keeps those that support
		// drop shadows and stores getParentBubbleOrSelf of each; an empty result yields null
		// rather than an empty array, so callers must check.
		Vector v = new Vector();
		DocumentNode [] s = selectionModel.getLeafObjects();
		for(int i=0;i<s.length;i++)
		{
			if(s[i] instanceof VisualMember)
			{
				VisualMember obj = getButtonGroup((VisualMember)s[i]);
				if(obj instanceof HasDropShadow)
					if(!v.contains(obj))
					v.add(VisualMemberUtils.getParentBubbleOrSelf(obj));		
			}
		}
		if(v.size()==0) return null;
		return DocumentNodeUtils.toDocumentNodeArray(v);
	}
	@Override
	public JComponent [][] getComponents()
	{
		// One toolbar row: the check box, an empty cell, then the edit button.
		return new JComponent [][]
		{
			{shadowButton,null,editButton}
		};
	}
	class DetailedPanel extends SaveablePanel implements Localizable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Raised by load so the listeners skip events caused by loading state into the controls.
		 */
		int adjustingControls = 0;
		JCheckBox globalCheckbox = new JCheckBox(Strings.Get("SHADOW_GLOBAL_CHECKBOX"));
		JLabel onLabel = new JLabel(Strings.Get("SHADOW_LABEL"));
		JRadioButton onButton = new JRadioButton(Strings.Get("SHADOW_ON_BUTTON"));
		JRadioButton offButton = new JRadioButton(Strings.Get("SHADOW_OFF_BUTTON"));
		JLabel transparencyLabel = new JLabel(Strings.Get("SHADOW_OPACITY_LABEL"));
		/**
		 * Both sliders run 0 to 100; the change listener, load and save scale these to the real
		 * alpha and blur values.
		 */
		JSlider transparencySlider = new BetterSlider(0,100);
		JLabel diffusionLabel = new JLabel(Strings.Get("SHADOW_BLUR_LABEL"));
		JSlider diffusionSlider = new BetterSlider(0,100);
		JLabel angleLabel = new JLabel(Strings.Get("SHADOW_DISPLACEMENT_LABEL"));
		AnglePanel anglePanel = new AnglePanel(true);
		ItemListener itemListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Enabling follows the on button before the guard check, so the controls also
				// update while load is setting the buttons.
				boolean enabled = onButton.isSelected();
				transparencyLabel.setEnabled(enabled);
				transparencySlider.setEnabled(enabled);
				diffusionLabel.setEnabled(enabled);
				diffusionSlider.setEnabled(enabled);
				anglePanel.setEnabled(enabled);
				angleLabel.setEnabled(enabled);
				globalCheckbox.setEnabled(enabled);
				// Only the live panel writes through here; the dialog panel defers everything to
				// save.
				if(adjustingControls>0||!liveInteraction) return;
				if(e.getSource()==onButton)
				{
					setShadowActive(enabled,null);
				}
				else if(e.getSource()==globalCheckbox)
				{
					// Toggling global resends every current shadow value with active forced to
					// true, so only the global flag changes.
					setShadow(globalCheckbox.isSelected(),true,getShadowAlpha(),getShadowDiffusion(),getShadowColor(),getShadowTheta(),getShadowOffset(),null);

				}
			}
		};
		public void updateLocale(Locale l) 
		{
			// Changes the locale on the shared default strings, not just this panel, before
			// rereading each label and tooltip; the menu item is refreshed too once it exists.
			Strings.getDefaultStrings().setLocale(l);
			globalCheckbox.setText(Strings.Get("SHADOW_GLOBAL_CHECKBOX"));
			onLabel.setText(Strings.Get("SHADOW_LABEL"));
			onButton.setText(Strings.Get("SHADOW_ON_BUTTON"));
			offButton.setText(Strings.Get("SHADOW_OFF_BUTTON"));
			transparencyLabel.setText(Strings.Get("SHADOW_OPACITY_LABEL"));
			diffusionLabel.setText(Strings.Get("SHADOW_BLUR_LABEL"));
			angleLabel.setText(Strings.Get("SHADOW_DISPLACEMENT_LABEL"));
			onButton.setToolTipText(Strings.Get("SHADOW_ON_BUTTON_TIP"));
			offButton.setToolTipText(Strings.Get("SHADOW_OFF_BUTTON_TIP"));
			transparencySlider.setToolTipText(Strings.Get("SHADOW_OPACITY_TIP"));
			diffusionSlider.setToolTipText(Strings.Get("SHADOW_BLUR_TIP"));
			anglePanel.setToolTipText(Strings.Get("ROTATE_ANGLEPANEL_TIP"));
			globalCheckbox.setToolTipText(Strings.Get("SHADOW_GLOBAL_TIP"));
			if(shadowItem!=null)
				shadowItem.setText(Strings.Get("SHADOW_MENU_ITEM"));

		}
		/**
		 * Two passes over the selection: the first counts drop-shadow objects so the array has the
		 * exact size, the second fills it in order; with none selected the result is an empty
		 * array, not null.
		 */
		private HasDropShadow [] getSelectedShadowedObjects()
		{
			Object [] obj = selectionModel.getSelection();
			int ctr = 0;
			for(int i=0;i<obj.length;i++)
			{
				if(obj[i] instanceof HasDropShadow) ctr++;
			}
			HasDropShadow [] h = new HasDropShadow[ctr];
			ctr = 0;
			for(int i=0;i<obj.length;i++)
			{
				if(obj[i] instanceof HasDropShadow) h[ctr++] = (HasDropShadow)obj[i];
			}
			return h;
		}
		ChangeListener changeListener = new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				if(adjustingControls>0||!liveInteraction) return;
				// The work is queued through MiscAWT.invokeLater rather than run inside the change
				// callback; the source is compared by identity to pick which property to set.
				Runnable r = new Runnable()
				{
					public void run()
					{
						Object src = e.getSource();
						if(src==diffusionSlider)
						{
							// slider range maps onto a blur of 0 to 25
							float d = 25.0f*(diffusionSlider.getValue()-diffusionSlider.getMinimum())/(diffusionSlider.getMaximum()-diffusionSlider.getMinimum());
							// For example a slider value of 40 gives 25*40/100 = 10; load reverses
							// this with 4*10+0.5 truncated to 40.
							setShadowDiffusion(d,eventKey);
						}
						else if(src ==anglePanel)
						{
							float theta = anglePanel.getAngle();
							// Displacement is scaled by 50 to get the offset, so 0.4 becomes 20;
							// load divides by 50 to restore it.
							float offset = 50*anglePanel.getDisplacement();
							setShadowPosition(offset,theta,eventKey);

						}
						else if(src == transparencySlider)
						{
							// The float cast keeps the division from truncating: a value of 75
							// gives 0.75 rather than 0.
							float t = (transparencySlider.getValue()-transparencySlider.getMinimum())/((float)(transparencySlider.getMaximum()-transparencySlider.getMinimum()));
							setShadowAlpha(t,eventKey);

						}					
					}
				};
				MiscAWT.invokeLater(r);
			}
		};
		/**
		 * True for the toolbar panel, false for the menu dialog; when false, the listeners only
		 * update enablement and nothing is applied until save.
		 */
		boolean liveInteraction;
		public DetailedPanel(boolean liveInteraction)
		{
			this.liveInteraction = liveInteraction;
			BufferedImage grayGradient = new BufferedImage(200,25,BufferedImage.TYPE_INT_RGB);
			Graphics2D g = grayGradient.createGraphics();
			g.setPaint(new GradientPaint(0,0,Color.lightGray,grayGradient.getWidth(),0,Color.black));
			g.fillRect(0,0,grayGradient.getWidth(),grayGradient.getHeight());

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = c.gridy = 0;
			c.weightx = c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(1,3,1,3);
			// Grouping makes on and off mutually exclusive, so a single selection decides the
			// shadow state.
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);
			JComponent row1 = new JPanel(new GridBagLayout());
			c.weightx = 0.0;
			row1.add(onLabel,c); 
			c.gridx++; 
			row1.add(onButton,c); 
			c.gridx++; 
			row1.add(offButton,c); 
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL ;
			c.weightx = 1.0;
			// Empty filler with all the horizontal weight, pushing the label and radio buttons to
			// the left.
			row1.add(new JPanel(),c); 
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE ;
			JComponent row2 = new JPanel(new GridBagLayout());
			c.weightx = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			row2.add(transparencyLabel,c);
			// gridy advances while gridx stays 0, so the opacity slider sits below its label.
			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			// Both sliders share a preferred width of 100 so the opacity and blur sliders line up.
			Dimension d = transparencySlider.getPreferredSize();
			d.width = 100;
			c.weightx = 1.0;
			transparencySlider.setPreferredSize(d);
			diffusionSlider.setPreferredSize(d);
			row2.add(transparencySlider,c);
			c.gridx = 0;
			c.fill = GridBagConstraints.NONE;

			JComponent row5 = angleLabel;
			JComponent row6 = anglePanel;
			anglePanel.setPreferredSize(new Dimension(100,100));
			JComponent row7 = diffusionLabel;
			JComponent row8 = diffusionSlider;
			
			// Rows are stacked top to bottom in one column of this panel: on/off, opacity, offset
			// label and angle panel, blur label and slider, then the global check box.
			JPanel contents = this;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(3,3,3,3);
			contents.add(row1,c);
			c.gridy++;
			contents.add(row2,c);
			c.gridy++;
			contents.add(row5,c);
			c.gridy++;
			contents.add(row6,c);
			c.gridy++;
			contents.add(row7,c);
			c.gridy++;
			contents.add(row8,c);
			c.gridy++;
			contents.add(globalCheckbox,c);
			
			installEventKeyListeners(transparencySlider);
			installEventKeyListeners(diffusionSlider);
			installEventKeyListeners(anglePanel);
			
			// One shared change listener serves all three controls and tells them apart by event
			// source.
			transparencySlider.addChangeListener(changeListener);
			diffusionSlider.addChangeListener(changeListener);
			anglePanel.addChangeListener(changeListener);

			onButton.addItemListener(itemListener);
			offButton.addItemListener(itemListener);
			globalCheckbox.addItemListener(itemListener);
			onButton.setToolTipText(Strings.Get("SHADOW_ON_BUTTON_TIP"));
			offButton.setToolTipText(Strings.Get("SHADOW_OFF_BUTTON_TIP"));
			transparencySlider.setToolTipText(Strings.Get("SHADOW_OPACITY_TIP"));
			diffusionSlider.setToolTipText(Strings.Get("SHADOW_BLUR_TIP"));
			anglePanel.setToolTipText(Strings.Get("ROTATE_ANGLEPANEL_TIP"));
			globalCheckbox.setToolTipText(Strings.Get("SHADOW_GLOBAL_TIP"));
		}
		@Override
		public void load()
		{
			// Raised while the controls are set from the current shadow state, so neither listener
			// writes those values back.
			adjustingControls++;
			boolean active = isShadowActive();
			onButton.setSelected(active);
			offButton.setSelected(!active);
			MiscAWT.setEnabled(this,active,new Component [] {onButton,offButton,onLabel});
			// Values are scaled back to slider units and rounded by adding 0.5 before truncation:
			// blur 10 gives 40, alpha 0.75 gives 75.
			diffusionSlider.setValue((int)(4.0f*getShadowDiffusion()+0.5f));
			transparencySlider.setValue((int)(100.0f*getShadowAlpha()+0.5f));
			
			globalCheckbox.setSelected(isGlobal());
			anglePanel.setAngle(getShadowTheta());
			anglePanel.setDisplacement(getShadowOffset()/50.0f);
			adjustingControls--;
		}
		public boolean save()
		{
			// Applies every field at once with the colour fixed to black, using the same scales as
			// the live listeners: slider 75 gives alpha 0.75, slider 40 gives blur 10,
			// displacement 0.4 gives offset 20.
			setShadow(globalCheckbox.isSelected(),onButton.isSelected(),
					transparencySlider.getValue()/100.0f, diffusionSlider.getValue()*25.0f/100.0f, Color.black,anglePanel.getAngle(),anglePanel.getDisplacement()*50.0f,null);
			return true;
		}
		/**
		 * Always true, so any caller that checks dirtiness treats the panel as changed.
		 */
		public boolean isDirty()
		{
			return true;
		}
	}
	/**
	 * Created on the first updateObjectMenu call and reused afterwards; updateLocale and
	 * updateEditorLocale test it for null.
	 */
	JMenuItem shadowItem;
	public void updateObjectMenu(JMenu objectMenu)
	{
		// A separator is added only when other items already precede this one.
		if(objectMenu.getItemCount()>0)
			objectMenu.addSeparator();
		if(shadowItem==null)
		{
			shadowItem = new LocalizedMenuItem("SHADOW_MENU_ITEM");
			shadowItem.addActionListener(new ActionListener()
					{
						// Dialog panel built without live interaction on first use and kept for
						// later openings; load runs before each showDialog so it reflects the
						// current shadow state.
						DetailedPanel dp;
						public void actionPerformed(ActionEvent e)
						{
							if(dp==null)
								dp = new DetailedPanel(false);
							dp.load();
							dp.showDialog(appFrame, Strings.Get("SHADOW_DIALOG_TITLE"));
						}
					});
		}
		objectMenu.add(shadowItem);
	}
	public void updateEditorLocale(Locale l)
	{
		if(shadowItem!=null)
			((LocalizedMenuItem) shadowItem).updateLocale(l);
	}
	@Override
	public boolean acceptsObject(DocumentNode obj)
	{
		// Membership in a button group is checked first, so even a text box or table inside a
		// button is accepted before the exclusions below apply.
		if(obj instanceof VisualMember)
		{
			VisualGroup g = ((VisualMember)obj).getParentGroup(obj);
			if(g!=null&&g.isButton()) return true;
		}
		if(obj instanceof VisualTable) return false;
		if(obj instanceof VisualTextBox) return false;
		if(obj instanceof VisualScrollPane)
		{
			// A scroll pane is refused only when its first child is a text box.
			if(((VisualScrollPane)obj).getChildAt(0) instanceof VisualTextBox) return false;
		}
		if(obj instanceof VisualGIFAnimationMember) return false;
		if(obj instanceof VisualNetcast) return false;
		if(obj instanceof VisualNetcastChannel) return false;
		if(obj instanceof VisualNetcastEpisode) return false;
				
		// Anything not excluded above is decided by the base editor.
		return super.acceptsObject(obj);
	}
	
	
}
