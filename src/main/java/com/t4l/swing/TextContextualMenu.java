/*
 * Gives text components a cut, copy, paste and select-all popup menu. install walks a component
 * tree recursively. Each JTextComponent it finds gets one menu when the roaming preference
 * "installContextualMenu" is true, which is its default. A client-property flag stops repeated
 * installs from stacking menus. The menu reaches its component only through a weak reference, and
 * it opens on the platform popup trigger. Each time it opens it refreshes its labels and enables
 * items from the current selection and text.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.i18n.Localizable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class TextContextualMenu extends JPopupMenu implements Localizable
{
	/**
	 * Each use reads this reference and does nothing once it returns null.
	 */
	WeakReference<JTextComponent> textReference;
	static public void install(JComponent jc)
	{
		if(jc instanceof JTextComponent)
		{
			JTextComponent jtc = (JTextComponent) jc;
			if(PreferenceManager.roaming.getBoolean("installContextualMenu", true))
			{
				Boolean installed = (Boolean) jtc.getClientProperty("t4l.clipboardContextualMenusInstalled");
				// A missing property means the component never got a menu.
				if(installed == null || !installed)
				{
					jtc.putClientProperty("t4l.clipboardContextualMenusInstalled", Boolean.TRUE);
					new TextContextualMenu(jtc);
				}
			}
		}
		// Recursion reaches children even when the preference is off or the parent is a text
		// component, so nested text fields are still found.
		for(int i=0; i<jc.getComponentCount(); i++)
		{
			if(jc.getComponent(i) instanceof JComponent)
				install((JComponent) jc.getComponent(i));
		}
	}
	
	JMenuItem cutItem = new JMenuItem();
	JMenuItem copyItem = new JMenuItem();
	JMenuItem pasteItem = new JMenuItem();
	JMenuItem selectAllItem = new JMenuItem();
	
	/**
	 * One listener serves all four items and tells them apart by comparing the event source by
	 * identity; select-all spans from 0 to the text length.
	 */
	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			JTextComponent text = textReference.get();
			if(text == null)
				return;
			Object src = e.getSource();
			if(src == cutItem)
				text.cut();
			else if(src == copyItem)
				text.copy();
			else if(src == pasteItem)
				text.paste();
			else if(src == selectAllItem)
				text.select(0, text.getText().length());
		}
	};
	public TextContextualMenu(JTextComponent textComponent)
	{
		textReference = new WeakReference<JTextComponent>(textComponent);
		textComponent.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// The popup trigger comes on press on Mac and on release elsewhere, so each
				// handler checks only for its own platform.
				if(OSTricks.usingMac)
				{
					if(e.isPopupTrigger())
						showPopup(e);
				}
			}
			private void showPopup(MouseEvent e)
			{
				JTextComponent text = textReference.get();
				if(text == null)
					return;
				if(!text.isEnabled())
					return;
				updateLocale(null);
				String s = text.getSelectedText();
				// An empty selection string counts as no selection, which disables copy and cut.
				if(s != null && s.length() == 0)
					s = null;
				boolean hasSelection = s != null;
				copyItem.setEnabled(hasSelection);
				cutItem.setEnabled(hasSelection);
				boolean hasText = text.getText().length() > 0;
				selectAllItem.setEnabled(hasText);
				if(!text.hasFocus())
					text.requestFocus();
				show(text, e.getX(), e.getY());
			}
			public void mouseReleased(MouseEvent e)
			{
				if(!OSTricks.usingMac)
				{
					if(e.isPopupTrigger())
						showPopup(e);
				}
			}
		});
		add(cutItem);
		add(copyItem);
		add(pasteItem);
		add(selectAllItem);
		copyItem.addActionListener(actionListener);
		cutItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
		
		// Paste is enabled here from editability only and is not rechecked when the popup opens.
		pasteItem.setEnabled(textComponent.isEditable());
		cutItem.setEnabled(textComponent.isEditable());
		updateLocale(null);
		
	}
	public void updateLocale(Locale locale)
	{
		if(locale == null)
			locale = Locale.getDefault();
		copyItem.setText(Strings.Get("MessageDialog.CopyContextualMenu"));
		cutItem.setText(Strings.Get("MessageDialog.CutContextualMenu"));
		pasteItem.setText(Strings.Get("MessageDialog.PasteContextualMenu"));
		selectAllItem.setText(Strings.Get("MessageDialog.SelectAllContextualMenu"));
	}
}
