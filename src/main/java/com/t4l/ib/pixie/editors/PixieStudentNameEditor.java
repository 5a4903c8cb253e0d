/*
 * Edits the student name text box on the current canvas from the inspector. Two single-line
 * fields, one per UI mode, edit only the name's first line; a subpanel edits the full text, font,
 * style, colour, corner placement and full-screen visibility. Every change becomes an Action
 * passed through execute, which sets the selection to the main image and adds a hook that selects
 * all text in the changed boxes. Listeners on the document manager and the canvas panel call
 * updateComponents, which raises adjustingDoc so that refreshing the fields does not write the
 * text back. Apply to All loads every canvas on a worker thread, then on the event thread combines
 * text, fill, full-screen, font and position actions for the other pages' name boxes into one
 * action.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.Fillable;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.plaf.SwitchButtonUI;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.ModalUIControls;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.TextFieldPrompt;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.SetVisibilityAction;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.text.TextRules;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * GUI support for controlling the student name.
 */
public class PixieStudentNameEditor extends Editor
{
	/**
	 * Icons for the four placement buttons, loaded once when the class is initialized and shared
	 * by all instances.
	 */
	public static final ImageIcon topLeftIcon =			Tech4Learning.getIcon("resources/namePlacementTopLeft.png");
	public static final ImageIcon topRightIcon =			Tech4Learning.getIcon("resources/namePlacementTopRight.png");
	public static final ImageIcon bottomLeftIcon = 		Tech4Learning.getIcon("resources/namePlacementBottomLeft.png");
	public static final ImageIcon bottomRightIcon = 		Tech4Learning.getIcon("resources/namePlacementBottomRight.png");
	
	/** Panel to adjust the student name. */
	class Subpanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Created in the constructor as anonymous subclasses whose targets are only the current
		 * canvas's name box, and whose execute delegates to the outer execute.
		 */
		BasicFontEditor fontEditor;
		BasicFillableEditor colorEditor;
		BasicTextStyleEditor textStyleEditor;
		
		LocalizedLabel placementLabel = new LocalizedLabel("PixieStudentNameEditor.placementLabel");
		JToolBar placementToolbar = new JToolBar();
		LocalizedButton topLeftButton = new LocalizedButton(new LocalizedString.Basic("PixieStudentNameEditor.topLeft"),
				topLeftIcon);
		LocalizedButton topRightButton = new LocalizedButton(
				new LocalizedString.Basic("PixieStudentNameEditor.topRight"), topRightIcon);
		LocalizedButton bottomLeftButton = new LocalizedButton(new LocalizedString.Basic(
				"PixieStudentNameEditor.bottomLeft"), bottomLeftIcon);
		LocalizedButton bottomRightButton = new LocalizedButton(new LocalizedString.Basic(
				"PixieStudentNameEditor.bottomRight"), bottomRightIcon);

		/**
		 * The checkbox's own text is blanked in installGUI, and clicking this label calls doClick
		 * on the checkbox, so the label serves as its caption.
		 */
		LocalizedCheckBox showFullScreenCheckBox = new LocalizedCheckBox("PixieStudentNameEditor.showInFullScreenCheckBox");
		LocalizedLabel showFullScreenLabel = new LocalizedLabel("PixieStudentNameEditor.showInFullScreenCheckBox");
		
		LocalizedLabel nameLabel = new LocalizedLabel("PixieStudentNameEditor.nameLabel");
		LocalizedButton applyToAllButton = new LocalizedButton("PixieStudentNameEditor.applyToAllButton");
		/**
		 * Edits the whole multi-line name, unlike nameField1 and nameField2. Its document shares
		 * documentListener, which for this document replaces the full text instead of only the
		 * first line.
		 */
		LocalizedTextArea nameTextArea = new LocalizedTextArea(3, 3);
		JScrollPane nameScrollPane = new JScrollPane(nameTextArea);		
		
		/**
		 * Ignores events while the outer editor is refreshing components. Each placement button
		 * passes the code that getPosition returns for its corner.
		 */
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (adjustingDoc > 0) {
					return;
				}
				if (e.getSource() == applyToAllButton) {
					applyToAll();
				} else if (e.getSource() == topLeftButton) {
					setPosition(8);
				} else if (e.getSource() == topRightButton) {
					setPosition(2);
				} else if (e.getSource() == bottomLeftButton) {
					setPosition(6);
				} else if (e.getSource() == bottomRightButton) {
					setPosition(4);
				} else if (e.getSource() == showFullScreenCheckBox) {
					setVisibleInFullScreen(showFullScreenCheckBox.isSelected());
				}
			}};
		
		public Subpanel(PixieFrame pixieFrame) {
			super(new GridBagLayout());
			// When the canvas has no name box, getHasTexts returns an empty array, so font changes
			// have no target.
			fontEditor = new BasicFontEditor(pixieFrame, true, true) {
				public HasText[] getHasTexts() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new HasText[0];
					}
					return new HasText[] { vtb };
				}
				
				protected String execute(DocumentEditor docEditor, Action action)
				throws LockedException {
					return PixieStudentNameEditor.this.execute(docEditor, action);
				}
			};
			textStyleEditor = new BasicTextStyleEditor(pixieFrame) {
				public HasText[] getHasTexts() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new HasText[0];
					}
					return new HasText[] { vtb };
				}
				
				protected String execute(DocumentEditor docEditor, Action action)
				throws LockedException {
					return PixieStudentNameEditor.this.execute(docEditor, action);
				}
			};
			// getLeadFillable returns null and the array methods return empty arrays when there is
			// no name box; isFillRequired returns true.
			colorEditor = new BasicFillableEditor(pixieFrame, false) {
				public Fillable[] getFillables() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new Fillable[0];
					}
					return new Fillable[] { vtb };
				}
				
				public Fillable getLeadFillable() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return null;
					}
					return vtb;
				}
				
				public String getFillLabelText() { return Strings.Get("PixieStudentNameEditor.colorLabel"); }
				public boolean isFillRequired() { return true; }
				
				protected void execute(DocumentEditor docEditor, Action action)
				throws LockedException {
					PixieStudentNameEditor.this.execute(docEditor, action);
				}
				
				public DocumentNode[] getFillableSelection() {
					VisualTextBox vtb = getStudentNameTextBox();
					if (vtb == null) {
						return new DocumentNode[0];
					}
					return new DocumentNode[] { vtb };
				}
				
			};
			// Components are laid out before any listener is attached.
			installGUI();
			nameTextArea.getDocument().addDocumentListener(documentListener);
			applyToAllButton.addActionListener(actionListener);
			topLeftButton.addActionListener(actionListener);
			topRightButton.addActionListener(actionListener);
			bottomLeftButton.addActionListener(actionListener);
			bottomRightButton.addActionListener(actionListener);
			showFullScreenCheckBox.addActionListener(actionListener);
		}

		protected void installGUI() {
			placementToolbar.setFloatable(false);
			placementToolbar.setRequestFocusEnabled(false);
			placementToolbar.add(topLeftButton);
			placementToolbar.add(topRightButton);
			placementToolbar.add(bottomLeftButton);
			placementToolbar.add(bottomRightButton);
			// Rows are added top to bottom in this order: name, font, style, colour, placement,
			// full screen, Apply to All.
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.addRow(nameLabel, nameScrollPane, true);
			fontEditor.addToInspector(layout);
			layout.addRow(textStyleEditor.getStyleLabel(), textStyleEditor.getStyleToolbar(), false);
			colorEditor.addToInspector(layout);
			layout.addRow(placementLabel, placementToolbar, false);
			layout.addRow(showFullScreenCheckBox, showFullScreenLabel, false);
			layout.addRow(applyToAllButton, 0, false);
			nameTextArea.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
			nameTextArea.setFont(nameLabel.getFont());
			nameTextArea.setLineWrap(true);
			nameTextArea.setWrapStyleWord(true);
			showFullScreenCheckBox.setText(new LocalizedString.Trivial(""));
			showFullScreenLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) { showFullScreenCheckBox.doClick(); }
			});
			setOpaque(false);
		}
		
		/**
		 * Called only from the outer updateComponents, which already holds adjustingDoc, so
		 * setText here does not trigger setStudentName.
		 */
		protected void updateComponents() {
			VisualTextBox vtb = getStudentNameTextBox();
			String nameText;
			if (vtb == null) {
				nameText = "";
			} else {
				nameText = vtb.getText();
			}
			// Comparing first avoids document events and caret resets when the text is already
			// current.
			if (!nameText.equals(nameTextArea.getText())) {
				nameTextArea.setText(nameText);
			}
			// With no name box the code defaults to 2, so only the top-right button shows as
			// selected.
			int pos = vtb == null ? 2 : getPosition(vtb);
			topLeftButton.setSelected(pos == 8);
			topRightButton.setSelected(pos == 2);
			bottomLeftButton.setSelected(pos == 6);
			bottomRightButton.setSelected(pos == 4);
			showFullScreenCheckBox.setSelected(isVisibleInFullScreen());
			fontEditor.updateComponents();
			colorEditor.updateComponents();
			textStyleEditor.updateComponents();
		}
	}
	
	/**
	 * Shared by nameField1, nameField2 and the subpanel text area; insertUpdate and removeUpdate
	 * both route to changedUpdate, so each edit produces one setStudentName call.
	 */
	DocumentListener documentListener = new DocumentListener() {

		public void changedUpdate(DocumentEvent e) {
			// Skips events caused by updateComponents setting the field text.
			if (adjustingDoc>0) {
				return;
			}
			Document doc = e.getDocument();
			try {
				String text = doc.getText(0, doc.getLength());
				// A single-line field holds only the first line, so everything from the existing
				// name's first line break is appended. For example, existing "Ann\nRoom 4" and
				// field text "Anna" give "Anna\nRoom 4".
				if (nameField1.getDocument() == doc || nameField2.getDocument() == doc) {
					VisualTextBox vtb = getStudentNameTextBox();
					String existingName = vtb==null ? "" : vtb.getText();
					// Append anything after the 1st line which is managed by a different panel.
					int i = existingName.indexOf('\n');
					// The 1st line also ends at a carriage return, whichever comes first.
					int r = existingName.indexOf('\r');
					// Takes the earlier of the two break characters. For "A\r\nB", r=1 and i=2, so
					// i becomes 1 and "\r\nB" is appended.
					if (r != -1 && (i == -1 || r < i)) {
						i = r;
					}
					if (i != -1) {
						text += existingName.substring(i);
					}
				}
				setStudentName(text);
			} catch (BadLocationException e1) {
				e1.printStackTrace();
			}
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);	
		}	};

	PixieFrame pixieFrame;
	/**
	 * Groups the rows for the inspector by UI mode; the touch-screen mode uses the switch button
	 * and a second row holding nameField2.
	 */
	ModalUIControls modalControls = new ModalUIControls();
	LocalizedLabel nameSwitchLabel = new LocalizedLabel("PixieStudentNameEditor.nameCheckbox");
	LocalizedCheckBox nameCheckBox = new LocalizedCheckBox("PixieStudentNameEditor.nameCheckbox");
	/**
	 * Each mode has its own field; updateComponents keeps both showing the same first line.
	 */
	LocalizedTextField nameField1 = new LocalizedTextField(2);
	LocalizedTextField nameField2 = new LocalizedTextField(2);
	LocalizedButton editButton = new LocalizedButton("PixieStudentNameEditor.editButton");
	LocalizedCheckBox nameSwitchButton = new LocalizedCheckBox("PixieStudentNameEditor.nameCheckbox");
	/** Greater than zero while the components are being updated, to guard against feedback loops. */
	int adjustingDoc = 0;
	/**
	 * Prompts attached to the two fields; their text is set in updateEditorLocale.
	 */
	TextFieldPrompt prompt1 = new TextFieldPrompt(nameField1,"");
	TextFieldPrompt prompt2 = new TextFieldPrompt(nameField2,"");
	Subpanel subpanel;
	
	/**
	 * Top-level controls. Unlike the subpanel listener, this one has no adjustingDoc guard.
	 */
	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == editButton) {
				showSubpanel(subpanel, "PixieStudentNameEditor.subpanelName");
			} else if (e.getSource() == nameCheckBox) {
				setVisible(nameCheckBox.isSelected());
			} else if (e.getSource() == nameSwitchButton) {
				setVisible(nameSwitchButton.isSelected());
			}
		}};

	public PixieStudentNameEditor(PixieFrame appFrame)
	{
		super(appFrame);
		this.pixieFrame = appFrame;
		this.subpanel = new Subpanel(appFrame);
		nameField1.putClientProperty("standardize", Boolean.FALSE);
		nameField2.putClientProperty("standardize", Boolean.FALSE);
		modalControls.addControls(nameCheckBox, nameField1, true, editButton, 0);
		modalControls.addControls(nameSwitchLabel, nameSwitchButton, false, editButton, UIPreference.Mode.touchScreen, 0);
		modalControls.addControls(null, nameField2, true, null, UIPreference.Mode.touchScreen, 1);
		nameSwitchButton.setUI(new SwitchButtonUI());
		editButton.addActionListener(actionListener);
		nameField1.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
		nameField1.getDocument().addDocumentListener(documentListener);
		nameField2.setToolTip(new LocalizedString.Basic("PixieStudentNameEditor.nameFieldTip"));
		nameField2.getDocument().addDocumentListener(documentListener);
		nameCheckBox.addActionListener(actionListener);
		nameSwitchButton.addActionListener(actionListener);
		// Passing null makes updateEditorLocale use the default locale. The prompts already exist
		// at this point, because field initializers run before the constructor body.
		updateEditorLocale(null);
		/** Listen for StudentNameEditor changes */
		appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				if (event.getSourceAction() instanceof SetTextPositionAction
				|| event.getSourceAction() instanceof VisualTextBoxKeyAction
				|| event.getSourceAction() instanceof SetValueAction
				|| event.getSourceAction() instanceof SetVisibilityAction) {
					updateComponents();
				}
			}});
		/** Listen for change to the editable canvas */
		MiscAWT.invokeLater(new Runnable() {
			@Override
			public void run() {
				appFrame.getVisualCanvasPanel().addPropertyChangeListener(new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						String propertyName = evt.getPropertyName();
						if (propertyName!=null && propertyName.equals("VisualCanvas Property")) {
							updateComponents();
						}
					}});
			}});
	}

	/** Update locale sensitive strings. */
	public void updateEditorLocale(Locale l) {
		// A null locale falls back to the default before the superclass and prompts are updated.
		if (l == null) {
			l = Locale.getDefault();
		}
		super.updateEditorLocale(l);
		prompt1.setText(Strings.Get("PixieStudentNameEditor.nameFieldPrompt"));
		prompt2.setText(Strings.Get("PixieStudentNameEditor.nameFieldPrompt"));
	}
	
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public boolean addToInspector(InspectorLayout layout) {
		return modalControls.addToInspector(layout);
	}
	
	/**
	 * Accepts the main image or any canvas.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return Pixie.isMainImage(obj) || (obj instanceof VisualCanvas);
	}
	
	/** Apply the text or formatting to all students. */
	protected void applyToAll() {

		// Runs on the event thread after all canvases are loaded. The colour, full-screen flag,
		// font attributes and position are read from the current name box once, and applied to the
		// boxes returned by getStudentNameTextBoxes.
		Runnable doWork = new Runnable() {
			public void run() {
				try {
					DocumentEditor docEditor = getDocumentEditor();
					VisualTextBox[] text = getStudentNameTextBoxes(false);
					Vector<Action> actions = new Vector<Action>();
					// Each target's whole paragraph is replaced; 0 to the lead name's length is the
					// selection set afterwards.
					String studentName = getStudentNameTextBox().getText();
					for (int i=0;i<text.length; i++) {
						VisualTextBox t = text[i];
						// Each target keeps a clone of its own paragraph and receives the lead
						// name's full text; the live paragraph is untouched until the action runs.
						Paragraph paragraph = t.getTextBox().getParagraph();
						paragraph = (Paragraph) paragraph.clone();
						paragraph.setText(studentName);
						Action replaceTextAction = new ReplaceTextAction(docEditor.getActionManager().newActionContext(), text[i],
								paragraph, 0, studentName.length(), null);
						actions.add(replaceTextAction);
					}
					Color color = (Color) getStudentNameTextBox().getFill();
					Boolean showInFSValue = new Boolean(isVisibleInFullScreen());
					AttributeSet attributes = getStudentNameTextBox().getAttributes();
					int position = getPosition(getStudentNameTextBox());
					Action action;
					// With no other pages, an action can throw EmptySelectionException; it is then
					// left out and only a message is printed.
					try {
						SetFillAction colorAction = new SetFillAction(docEditor
								.getActionManager().newActionContext(), text, color, true, null);
						actions.add(colorAction);
					} catch (Action.EmptySelectionException e) {
						System.err.println("PixieStudentNameEditor: disregarding SetFillAction");
					}
					try {
						action = new SetValueAction(docEditor
								.getActionManager().newActionContext(), text, "visible.fullscreen", showInFSValue, null);
						actions.add(action);
					} catch (Action.EmptySelectionException e) {
						System.err.println("PixieStudentNameEditor: disregarding SetValueAction");
					}
					try {
						SetFontAction fontAction = new SetFontAction(docEditor
								.getActionManager().newActionContext(), text, attributes, null);
						actions.add(fontAction);
					} catch (Action.EmptySelectionException e) {
						System.err.println("PixieStudentNameEditor: disregarding SetFontAction");
					}
					try {
						action = new SetTextPositionAction(docEditor
								.getActionManager().newActionContext(), text, position);
						actions.add(action);
					} catch (Action.EmptySelectionException e) {
						System.err.println("PixieStudentNameEditor: disregarding SetTextPositionAction");
					}
					// Returns without performing anything if every action was skipped.
					if (actions.size() == 0) {
						System.err.println("PixieStudentNameEditor: no action available for apply to all");
						return;
					}
					// All the replacements and formatting changes are performed as one combined
					// action through execute.
					CombinedAction action2 = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
					execute(docEditor, action2);
				} catch (LockedException e) {
					e.printStackTrace();
				}
			}};
		// Canvases are loaded fully on this worker thread. doWork is then queued on the event
		// thread, so the actions are built only after every page is loaded; applyToAll itself
		// returns at once.
		Thread applyThread = new Thread("Student Name: Apply To All") {
			public void run() {
				appFrame.loadCanvasesFully(null);
				SwingUtilities.invokeLater(doWork);
			}};
		applyThread.start();		
	}
	
	public void updateComponents() {
		// A counter rather than a flag, so nested calls stay guarded. The finally block restores
		// it even if a refresh throws.
		adjustingDoc++;
		try {
			boolean isVisible = isVisible();
			
			VisualTextBox vtb = getStudentNameTextBox();
			String nameText;
			if (vtb == null) {
				nameText = "";
			} else {
				nameText = vtb.getText();
				// Cuts at the first '\n', then at the first '\r'. For example, "Ann\r\nRoom"
				// becomes "Ann\r" and then "Ann".
				int i = nameText.indexOf('\n');
				if (i != -1) {
					nameText = nameText.substring(0, i);
				}
				i = nameText.indexOf('\r');
				if (i != -1) {
					nameText = nameText.substring(0, i);
				}
			}
			// Setting text only when it differs avoids needless document events and caret moves.
			if (!nameText.equals(nameField1.getText())) {
				nameField1.setText(nameText);
			}
			if (!nameText.equals(nameField2.getText())) {
				nameField2.setText(nameText);
			}
			nameSwitchButton.setSelected(isVisible);
			nameCheckBox.setSelected(isVisible);
			// The name controls are disabled while the name is hidden, and re-enabled when it is
			// shown.
			editButton.setEnabled(isVisible);
			nameField1.setEnabled(isVisible);
			nameField2.setEnabled(isVisible);
			subpanel.updateComponents();
		} finally {
			adjustingDoc--;
		}
	}

	public JComponent[][] getComponents() {
		return modalControls.getComponents();
	}
	
	/** Get name text box for current canvas. */
	protected VisualTextBox getStudentNameTextBox() {
		VisualCanvas canvas = appFrame.getCanvas();
		return VisualTextBox.getNameTextBox(canvas, true);
	}

	/** Get name text boxes for all canvases to which the text or formatting is applied by Apply to All.
	 * This does not include the text box in the current canvas.
	 */
	protected VisualTextBox[] getStudentNameTextBoxes(boolean includeLeadingNameBox) {
		VisualTextBox leading = getStudentNameTextBox();
		VisualCanvas[] pages = pixieFrame.getDocumentNodeRoot().getPixiePages();
		VisualTextBox[] textBoxes = new VisualTextBox[(leading==null ? pages.length : pages.length-1)];
		int ctr = 0;
		for (int i=0; i<pages.length; i++) {
			VisualTextBox tb = VisualTextBox.getNameTextBox(pages[i], true);
			if (tb != leading) {
				textBoxes[ctr++] = tb;
			}
		}
		return textBoxes;
	}
	
	/**
	 * Only the four corner codes are accepted; any other value throws IllegalArgumentException
	 * before an action is built.
	 */
	protected void setPosition(int position) {
		if (position != 2
		&& position != 8
		&& position != 4
		&& position != 6) {
			throw new IllegalArgumentException("unexpected position = " + position);
		}
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Action action = new SetTextPositionAction(docEditor.getActionManager().newActionContext(), t,
					position);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	protected VisualImage getMainImage()
	{
		VisualCanvas canvas = appFrame.getCanvas();
		return Pixie.getMainImage(canvas);
	}
	
	/**
	 * False when the current canvas has no name box.
	 */
	protected boolean isVisibleInFullScreen() {
		VisualTextBox vtb = getStudentNameTextBox();
		if (vtb == null) {
			return false;
		} else {
			return vtb.isVisibleInFullScreen();
		}
	}
	
	/**
	 * Stores the flag under the "visible.fullscreen" value key; the resulting SetValueAction
	 * triggers the refresh listener.
	 */
	protected void setVisibleInFullScreen(boolean b) {
		
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Boolean newValue = new Boolean(b);
			Action action = new SetValueAction(docEditor.getActionManager().newActionContext(), t,
					"visible.fullscreen", newValue, null);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/** True if the student name is visible. */
	protected boolean isVisible() {
		VisualTextBox vtb = getStudentNameTextBox();
		if (vtb == null) {
			return false;
		} else {
			return vtb.isVisible();
		}
	}

	/** Show or hide the student name. */
	protected void setVisible(boolean b) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		try {
			Action action = new SetVisibilityAction(docEditor.getActionManager().newActionContext(), t, b);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * All changes from this editor and the subpanel's font, style and colour editors go through
	 * here. After the action, the selection becomes the main image, and the hook selects all text
	 * in the changed name boxes. Returns the action's ID.
	 */
	protected String execute(DocumentEditor docEditor, Action action)
	throws LockedException {
		getStudentNameTextBox();
		action.setSelectionAfterAction(new DocumentNode[] { getMainImage() });
		action.addActionHook(new SelectAllActionHook());
		docEditor.getActionManager().perform(action);
		return action.getActionID();
	}

	/** Hook that selects all text in the changed student name text boxes. */
	static class SelectAllActionHook implements ActionHook {
		public void run(Action.ActionContext context, Action action) {
			DocumentNode[] n = action.getChangedObjects(context);
			for (DocumentNode node : n) {
				if (node instanceof VisualTextBox) {
					VisualTextBox vtb = (VisualTextBox) node;
					vtb.selectAll();
				}
			}
		}
	}
	
	/** Set the student name. */
	protected void setStudentName(String s)
	{
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox t = getStudentNameTextBox();
		Paragraph paragraph = t.getTextBox().getParagraph();
		paragraph = (Paragraph) paragraph.clone();
		paragraph.setText(s);
		AttributeSet attributes = paragraph.getAttributes(0);
		paragraph.setAttributes(attributes, 0, s.length());
		try {
			Action action = new ReplaceTextAction(docEditor.getActionManager().newActionContext(), t,
					paragraph, 0, t.getTextLength(), null);
			execute(docEditor, action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}
	
	/** Position of vtb - a VisualTextBox associated with a student name:
	 * 8 for top left, 6 for bottom left, 4 for bottom right and 2 (the default) for top right.
	 */
	public static int getPosition(VisualTextBox vtb) {
		// Reads the stored "name.position" string. A missing or unrecognized value yields 2, and
		// calling equals on the constant keeps a null value safe.
		String position = (String) vtb.getValue("name.position");
		if ("topleft".equals(position)) {
			return 8;
		} else if ("bottomleft".equals(position)) {
			return 6;
		} else if ("bottomright".equals(position)) {
			return 4;
		}
		return 2;
	}
	
	/** Set the position of vtb in canvas. */
	public static void setPosition(VisualTextBox vtb, int newPosition) {
		// Uses the box's own canvas for the page bounds.
		setPosition(vtb, vtb.getCanvas(), newPosition);
	}

	/** Set the position of vtb given its canvas. */
	public static void setPosition(VisualTextBox vtb, VisualCanvas canvas, int newPosition) {
		// Stores the position string, which getPosition reads back, sets the alignment and moves
		// the box to a corner at its preferred size for the page width. For example, an 800x600
		// page and a 120x40 text give x=680, y=560 for bottom right.
		String key = "name.position";
		
		// Compute bounds for the page and for the name text.
		Rectangle2D pageSize = canvas.getBounds();
		Rectangle2D textSize = TextRules.getPreferredBounds(vtb, pageSize.getWidth(), true,
				0).getBounds();

		double x;
		double y;
		// Place the text box in the requested corner of the page.
		if (newPosition == 2) {
			vtb.setValue(key, "topright");
			vtb.setAlignment(2);
			x = pageSize.getWidth() - textSize.getWidth();
			y = 0;
		} else if (newPosition == 8) {
			vtb.setValue(key, "topleft");
			vtb.setAlignment(0);
			x = 0;
			y = 0;
		} else if (newPosition == 4) {
			vtb.setValue(key, "bottomright");
			vtb.setAlignment(2);
			x = pageSize.getWidth() - textSize.getWidth();
			y = pageSize.getHeight() - textSize.getHeight();
		} else if (newPosition == 6) {
			vtb.setValue(key, "bottomleft");
			vtb.setAlignment(0);
			x = 0;
			y = pageSize.getHeight() - textSize.getHeight();
		} else {
			throw new IllegalArgumentException("position = " + newPosition);
		}
		
		// The box is resized to the preferred text size as well as moved.
		vtb.setBounds(new Rectangle2D.Double(x, y, textSize.getWidth(), textSize.getHeight()));
	}

	/**
	 * The update model lists the position, replace and replace-text action classes.
	 */
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetTextPositionAction.class,
				ReplaceAction.class, ReplaceTextAction.class});
	}

	/**
	 * Moves one or more name boxes to a corner and remembers each box's previous corner by box ID
	 * for undo.
	 */
	static class SetTextPositionAction extends AsynchronousAction
	{
		private static final long serialVersionUID = 1L;
		int newPosition;
		Hashtable<Long, Integer> oldPositions = new Hashtable<Long,Integer>();
		
		public SetTextPositionAction(InitiatingActionContext context, VisualTextBox t, int newPosition)
		throws LockedException {
			super(context, new DocumentNode[] { t});
			this.newPosition = newPosition;
		}
		
		public SetTextPositionAction(InitiatingActionContext context, VisualTextBox[] t, int newPosition)
		throws LockedException {
			super(context, t);
			this.newPosition = newPosition;
		}
		
		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object[] t = getChangedObjects(context);
			// Old positions are captured only on the first run, so a redo does not overwrite the
			// originals with the new position.
			if (oldPositions.size() == 0) {
				for (int i=0; i<t.length; i++) {
					VisualTextBox vtb = (VisualTextBox) t[i];
					int oldPosition = getPosition(vtb);
					oldPositions.put(new Long(vtb.getID()), new Integer(oldPosition));
				}
			}
			for (int i=0; i<t.length; i++) {
				VisualTextBox vtb = (VisualTextBox) t[i];
				setPosition(vtb, newPosition);
			}
		}
	
		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
			Object [] t = getChangedObjects(context);
			for (int i=0; i<t.length; i++) {
				VisualTextBox vtb = (VisualTextBox) t[i];
				// Restores each box to the corner recorded for its ID.
				Integer oldPosition = oldPositions.get(new Long(vtb.getID()));
				setPosition(vtb, oldPosition.intValue());
			}
		} 

		/**
		 * Returning false keeps each placement change separate from earlier actions.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}
	}

}
