package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.spell.SpellCheckSummary;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.text.AttributedString;
import java.util.Collection;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.text.AttributeSet;

/**
 * Editor which checks the spelling of the selected text boxes, or of the text on all pages.
 * 
 * Text bubbles and scroll panes in the selection are resolved to the <code>VisualTextBox</code> they contain.
 * The contextual menu also offers suggestions, learn and ignore items for a misspelled word.
 */
public class SpellCheckEditor extends Editor {
	static final int SUGGESTION_LIMIT = 8;
	
	LocalizedMenuItem menuItem = new LocalizedMenuItem( "SpellCheckEditor.SpellCheckMenu");
	LocalizedMenuItem menuItemAll = new LocalizedMenuItem( "SpellCheckEditor.SpellCheckAllMenu");	
	LocalizedMenuItem contextualMenuItem;
	
	SpellCheck spellCheck;

	boolean showPanel = false;
	boolean includeContextualSeparator = false;

	LocalizedMenuItem noSuggestionsItem = new LocalizedMenuItem("SpellCheckEditor.NoSuggestions");
	LocalizedMenuItem learnItem = new LocalizedMenuItem("SpellCheckEditor.Learn");
	LocalizedMenuItem ignoreItem = new LocalizedMenuItem("SpellCheckEditor.Ignore");
	JMenuItem[] suggestionItems = new JMenuItem[SUGGESTION_LIMIT];
	
	public SpellCheckEditor(ApplicationFrame appFrame) {
		this(appFrame, false, true);
	}
	
	/**
	 * @param includeContextualSeparator when this is set to true, contextual menus are appended to existing items with a separator. Else they are appended directly. 
	 */
	public SpellCheckEditor(ApplicationFrame appFrame, boolean showPanel, boolean includeContextualSeparator) {
		super(appFrame);
		this.includeContextualSeparator = includeContextualSeparator;
		this.showPanel = showPanel;
		
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == menuItem) {
					spellCheck(false);
				} else if (e.getSource() == menuItemAll) {
					spellCheck(true);
				}
			}
		};
		
		menuItem.addActionListener(actionListener);
		menuItemAll.addActionListener(actionListener);

		learnItem.addActionListener(suggestionListener);
		ignoreItem.addActionListener(suggestionListener);
		noSuggestionsItem.setEnabled(false);
		for (int i=0; i < suggestionItems.length; i++) {
			suggestionItems[i] = new JMenuItem();
			suggestionItems[i].addActionListener(suggestionListener);
		}
	}

	public boolean acceptsSelection() {
		return acceptsLeadingSelection();
	}
	
	/**
	 * Scroll panes are judged by their first child, the content they wrap.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		return (obj instanceof VisualTextBox) || (VisualMemberUtils.isTextBubble(obj));
	}

	public JComponent[][] getComponents() {
		if (showPanel) {
			return new JComponent[][]{{simplePanel}};
		} else {
			return new JComponent[][]{new JComponent[]{}};
		}
	}
	
	SimplePanel simplePanel = new SimplePanel();
	
	class SimplePanel extends JPanel {
		JButton checkSpelling = new JButton(Strings.Get("SpellCheckEditor.SpellCheckMenu"));

		public SimplePanel() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();

			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 1;

			c.gridwidth = 1;

			add(checkSpelling, c);
			checkSpelling.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					spellCheck(false);
				}
			});
			learnItem.addActionListener(suggestionListener);
			ignoreItem.addActionListener(suggestionListener);
		}
	}

	/**
	 * This method will discover recursively all text boxes in <code>c</code> and give them to the <code>dest</code> collection.
	 */
	private void identifyText(VisualComponent c, Vector<VisualTextBox> dest) {
		// Name text boxes are skipped together with all of their children.
		if (VisualTextBox.isNameTextBox(c)) {
			// skip the name
			return;
		} else {
			if (c instanceof VisualTextBox) {
				// Keeps each box once, even when reached along several paths.
				if (!dest.contains(c)) {
					dest.add((VisualTextBox)c);
				}
			} else {
				if (c instanceof VisualGroup) {
					VisualGroup g = (VisualGroup)c;
					// Clip art groups are not searched, so text inside them is never checked.
					if (g.isClipArt()) {
						// no need to dig in clip art
						return;
					}
				}
			}
		}
		for (int i=0; i < c.getChildCount(); i++) {
			identifyText((VisualComponent)c.getChildAt(i), dest);
		}
	}
	
	/**
	 * Checks the spelling. If <code>allPages</code> is set, we will check all text on all pages
	 * of the principal document, otherwise the text boxes in the selection.
	 * 
	 * Text boxes locked by another user are skipped.
	 * 
	 * @see SpellCheck#check(VisualTextBox)
	 * 
	 * @param allPages
	 */
	public void spellCheck(boolean allPages) {
		if (spellCheck == null) {
			spellCheck = new SpellCheck(getDocumentManager());
		}
		
		Vector<VisualTextBox> textBoxes = new Vector<VisualTextBox>();
		VisualTextBox firstTextBox = null;
		if (allPages) {
			DocumentEditor docEditor = getDocumentEditor();
			for (int i=0; i < docEditor.getPageCount(); i++) {
				VisualComponent[] page = docEditor.getPage(i);
				for (int j=0; j < page.length; j++) {
					identifyText(page[j], textBoxes);
				}
			}
		} else {
			// The leaf array is modified in place to replace containers with their text boxes.
			Object[] selection = selectionModel.getLeafObjects();
			for (int i=0; i < selection.length; i++) {
				if (selection[i] instanceof VisualScrollPane) {
					// VisualScrollPane is just a container!
					selection[i] = ((VisualScrollPane)selection[i]).getChildAt(0);
				}
				if (VisualMemberUtils.isTextBubble(selection[i])) {
					// Yields null when the bubble holds no text box, so the instanceof test below
					// drops it.
					selection[i] = digInsideForText((VisualMember)selection[i], null);
				}
				if (selection[i] instanceof VisualTextBox) {
					// The last text box in the selection becomes the starting point of the check.
					firstTextBox = (VisualTextBox)selection[i];
					textBoxes.add((VisualTextBox)selection[i]);
				}
			}
		}
		// With no boxes there is nothing to check. With boxes but no start (the all-pages case),
		// the last one collected becomes the start, so it is checked before the wrap.
		if (textBoxes.size() == 0) {
			firstTextBox = null;
		} else if (firstTextBox == null) {
			firstTextBox = textBoxes.elementAt(textBoxes.size() - 1);
		}
		
		if (firstTextBox == null) {
			return; // nothing to check
		}
		
		DocumentNode[] originalSelection = getSelection();
		
		// Check the text boxes starting from the first one, wrapping around to the ones before it.
		int ctr = textBoxes.indexOf(firstTextBox);
		// Kept because textBoxes shrinks to empty during the loop; it is compared against the
		// count of locked boxes afterwards.
		int textBoxTotal = textBoxes.size(); // Record the original total.
		SpellCheckSummary overallSummary = new SpellCheckSummary();
		// Visits boxes from the start index to the end, then wraps to index 0 for those before it;
		// each pass removes the visited box, so the loop ends once the vector is empty. With 4
		// boxes and the start at index 2, the order is 2, 3, then 0, 1.
		while (ctr < textBoxes.size()) {
			// Removing leaves ctr pointing at the next box, so ctr is never incremented.
			VisualTextBox currentTextBox = textBoxes.remove(ctr);			
			long transactionID = Action.ActionIDGenerator.nextLong();
			// Locks are taken per text box under a fresh transaction ID and released in the
			// finally block, so a box is held only while it is being checked.
			Collection<? extends Lock> locks = DocumentNodeLock.lockProperties(currentTextBox);
			boolean acquired = getDocumentEditor().getActionManager().acquireLocks(transactionID, locks);
			if (!acquired) {
				overallSummary.incrementTextBoxesNotAvailable(1);
				System.out.println("spell check skipping text box currently locked by other user: " + currentTextBox);					
				// A locked box is already removed, so continue moves on; if it was the last one
				// before the wrap point, ctr wraps to the earlier boxes first.
				if (ctr == textBoxes.size()) {
					ctr = 0; // wrap around to the text boxes before the first one
				}
				continue;
			}
			try {
				// select the top, besides other canvases
				DocumentNode canvasChild = (DocumentNode) currentTextBox;
				// Walks up to the direct child of the canvas so the whole top-level object is
				// selected, not the nested text box. This assumes the box has a VisualCanvas
				// ancestor.
				while (!(canvasChild.getParent() instanceof VisualCanvas))
					canvasChild = canvasChild.getParent();
				getSelectionModel().setSelection(new DocumentNode[]{canvasChild});
				SpellCheckSummary summary = spellCheck.check(currentTextBox);
				overallSummary.addValues(summary);
								
				if (summary.getStatus() == SpellCheckSummary.STATUS_CANCELED) {
					// status 1 ends the overall spell check right away
					VisualCanvasPanel.checkCanvasesSpelling();
					return;
				}
				// Wraps after the last box; if the vector is empty, ctr is 0 and the loop ends.
				if(ctr == textBoxes.size()) {
					ctr = 0; // wrap around to the text boxes before the first one
				}
			} finally {
				getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
			}
			
			VisualCanvasPanel.checkCanvasesSpelling();
		}

		if (PreferenceManager.roaming.getBoolean("verbose", false)) {		    			
		    System.out.println(overallSummary);
		}

		// Restores the selection changed while visiting each box; a status-1 return skips this and
		// leaves the last checked object selected.
		getSelectionModel().setSelection(originalSelection);
		// When every box was locked, nothing was checked, so no result dialog is shown.
		if(overallSummary.getTextBoxesNotAvailable() == textBoxTotal)
			return; 
		String noSpellingErrorsMsg = Strings.Get("SpellCheck.NoErrorsFound");
		MessageDialog.showDialog(appFrame, Strings.Get("SpellCheck.DialogTitle"),
				MessageDialog.INFORMATION_ICON,
				noSpellingErrorsMsg,
				null, null, null, null,
				null, true);
	}
	
	public void updateComponents() {
		
	}
	
	public void updateObjectMenu(JMenu menu) {
		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}		

		menuItem.setEnabled(SpellCheck.isActive());
		menu.add(menuItem);

		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null) {
			// The all-pages item is offered only for documents with more than one page.
			if( docEditor.getPageCount() > 1) {
				menu.add(menuItemAll);
			}
		}
	}

	DocumentNode[] contextualArray = new DocumentNode[] {};
	
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (!acceptsObject(clickedObject)) {
			return;
		}
		
		contextualArray = new DocumentNode[] {clickedObject};
		SelectionModel s = getSelectionModel();
		// When the clicked object is part of the selection, the whole selection is checked, not
		// just that object.
		if (s.contains(contextualArray)) {
			contextualArray = s.getSelection();
		}
			
		// Created on first use and reused; its listener reads contextualArray when clicked, so it
		// uses the array from the latest popup.
		if (contextualMenuItem == null) {
			contextualMenuItem = new LocalizedMenuItem("SpellCheckEditor.SpellCheckMenu");
			contextualMenuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					select(contextualArray, true);
					spellCheck(false);
				}
			});
		}
		
		boolean enabled = false;
		for (int i=0; i < contextualArray.length; i++) {
			if (contextualArray[i] instanceof VisualScrollPane) {
				// VisualScrollPane is just a container!
				contextualArray[i] = ((VisualScrollPane)contextualArray[i]).getChildAt(0);
			}
			if (VisualMemberUtils.isTextOrTextBubble(contextualArray[i])) {
				boolean locksAvailable = areLocksAvailable(contextualArray);
				if (locksAvailable && !((VisualMember)contextualArray[i]).isLocked()) {
					enabled = true;
				}
			}
		}
		contextualMenuItem.setEnabled(enabled && SpellCheck.isActive());

		// If the menu hasn't been added to the popup menu then we add it.
		if (menu.getComponentIndex(contextualMenuItem) == -1) {
			// A separator is added only when the popup already has items, separators are enabled,
			// and the last item is not already a separator.
			if (menu.getComponentCount() > 0 
					&& includeContextualSeparator
					&& (!(menu.getComponent(menu.getComponentCount() - 1) instanceof JSeparator))) {
				menu.addSeparator(); 
			}
			menu.add(contextualMenuItem);
		}
	}
	
	public void updateEditorLocale(Locale locale) {
		menuItem.updateLocale(locale);
		noSuggestionsItem.updateLocale(locale);
		learnItem.updateLocale(locale);
		ignoreItem.updateLocale(locale);
		if(contextualMenuItem != null) {
			contextualMenuItem.updateLocale(locale);
		}
	}

	/**
	 * Check if given point is inside a text bubble, and return the text within. It will go inside nested bubbles if any.
	 * 
	 * When <code>p</code> is null, then it will return the top text bubble (text bubbles can be nested inside each other).
	 * 
	 * @param p point occurring in given member. If null, it will be ignored.
	 */
	protected VisualTextBox digInsideForText(VisualMember m, Point2D p) {
		if (m instanceof VisualBubble) {			
			// A bubble keeps its body at child index 1, possibly wrapped in a scroll pane; a
			// bubble whose body is text returns it without testing p.
			VisualMember bubbleBody = (VisualMember) m.getChildAt(1);
			if (bubbleBody instanceof VisualScrollPane) {
				bubbleBody = (VisualMember) bubbleBody.getChildAt(0);
			}
			if (bubbleBody instanceof VisualTextBox)
				return (VisualTextBox)bubbleBody;
		}
		// Once p misses this member, none of its children are searched.
		if ((p != null) && !m.contains(p)) {
			return null;
		}
		// Children are searched last to first so the topmost child under p wins.
		for (int i=m.getChildCount()-1; i >= 0; i--) {
			VisualMember child = (VisualMember)m.getChildAt(i);
			VisualTextBox childTextBox = digInsideForText(child, p);
			if (childTextBox != null) {
				return childTextBox;
			}
		}
		if (m instanceof VisualTextBox) {
			return (VisualTextBox)m;
		}
		return null;
	}
	
	public void updateContextualMenuSuggestions(JPopupMenu menu, Object clickedObject, java.awt.geom.Point2D p, MouseEvent e) {
		if (clickedObject instanceof VisualMember) {
			// Stays {0, 0} unless the attributes give a start and an end; suggestion, learn and
			// ignore items all share this one array.
			int[] location = new int[2]; // start and end of the misspelled word
			String[] suggestions = null;
			VisualMember vm = (VisualMember)clickedObject;
			VisualTextBox textBox = digInsideForText(vm, p);
			if (textBox != null) {
				vm = textBox;
				
				TextHitInfo hitInfo = textBox.getTextHitInfo(p); // <--- this can be null
				if (hitInfo != null) {
					// A hit can give a negative char index, which is clamped to the first
					// character.
					int index = Math.max(0, hitInfo.getCharIndex());
					AttributeSet attrs = textBox.getAttributes(index);
					
					Object obj = attrs.getAttribute(BasicElement.Misspelling);
					if (obj instanceof String[]) {
						suggestions = (String[])obj;
						
						obj = attrs.getAttribute(BasicElement.MisspellingStart);
						if (obj instanceof Integer) location[0] = ((Integer)obj).intValue();

						obj = attrs.getAttribute(BasicElement.MisspellingEnd);
						if (obj instanceof Integer) location[1] = ((Integer)obj).intValue();
					}
				}
			}
			if (suggestions != null) {
				if (suggestions.length > 0) {
					// At most SUGGESTION_LIMIT suggestions are shown; the rest are dropped. The
					// same menu item objects are reused and relabelled on each popup.
					int count = Math.min(SUGGESTION_LIMIT, suggestions.length);
					for (int i=0; i < count; i++) {
						suggestionItems[i].setText(suggestions[i]);
						// Client properties carry the text box and range to suggestionListener,
						// because the items are shared across popups.
						suggestionItems[i].putClientProperty("t4l.textbox", vm);
						suggestionItems[i].putClientProperty("t4l.textRange", location);
						menu.add(suggestionItems[i]);
					}
				} else if (suggestions.length == 0) {
					// Index 0 puts the disabled "no suggestions" item at the top of the popup.
					menu.add(noSuggestionsItem, 0);
				}
				
				menu.addSeparator();
				menu.add(learnItem);
				learnItem.putClientProperty("t4l.textbox", vm);
				learnItem.putClientProperty("t4l.textRange", location);
								
				menu.add(ignoreItem);
				ignoreItem.putClientProperty("t4l.textbox", vm);
				ignoreItem.putClientProperty("t4l.textRange", location);				
			}
		}
	}
	
	ActionListener suggestionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JMenuItem) {
				JMenuItem mi = (JMenuItem)obj;
				String label = mi.getText();
		
				DocumentEditor docEditor = getDocumentEditor();
				if (docEditor == null) {
					return;
				}
				
				VisualMember vm = (VisualMember) mi.getClientProperty("t4l.textbox");
				AttributedString newText = new AttributedString(label);
				int[] textRange = (int[]) mi.getClientProperty("t4l.textRange");
				VisualTextBox vtb = (VisualTextBox) mi.getClientProperty("t4l.textbox");
				
				if (obj == learnItem) {
					// The range is [start, end) from the misspelling attributes and is used as
					// given by substring.
					String newWord = vtb.getText().substring(textRange[0], textRange[1]);
					SpellCheck.learn(newWord);
					((VisualTextBox)vm).checkSpelling();
				} else if (obj == ignoreItem) {
					String newWord = vtb.getText().substring(textRange[0], textRange[1]);
					if (null == newWord && vm instanceof VisualTextBox) {
						Vector<VisualTextBox> v = new Vector<VisualTextBox>();
						identifyText(vm, v);
						int[] tr = (int[]) mi.getClientProperty("t4l.textRange");
						String text = v.get(0).toString();
						if (2 <= tr.length) {
							newWord = text.substring(tr[0], tr[1]);
						}
						
					}
					SpellCheck.ignore(newWord);
					((VisualTextBox)vm).checkSpelling();
				} else {
					try {						
						Paragraph p = SpellCheck.replaceText(vtb.getTextBox().getParagraph(), newText, textRange[0], textRange[1]);						
						// For example, replacing at start 5 with a 7-letter suggestion puts the
						// caret at 12.
						int newSelectionStart = textRange[0] + label.length();
						int newSelectionEnd = newSelectionStart; // caret right after the replacement

						if (vtb.isEditing()) {
							// we were editing already, so let's not select the whole text we just replaced
						} else {
							// -1 for both ends is passed when the box is not being edited.
							newSelectionStart = -1;
							newSelectionEnd = -1;
						}
						
						Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
						Action action = new ReplaceTextAction(actionContext, vtb, p, newSelectionStart, newSelectionEnd, null);
						// Selection after the replace is set to the selection from before it.
						action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
						docEditor.getActionManager().perform(action);	
					} catch (LockedException lockedException) {
						lockedException.printStackTrace();
					}				
				}
			}
		}
	};
	
	public UpdateModel createUpdateModel() {
		// Lists ReplaceTextAction as the action class for this editor's update model.
		return new DefaultUpdateModel(this, new Class[] {ReplaceTextAction.class});
	}
}
