/*
 * Shows and edits the instruction text that belongs to the selected canvas, inside an inspector
 * panel. updateComponents reads the instructions for the default locale and lays them into a
 * styled text box. It marks URL-like and email-like text as bold hyperlinks and caches the
 * resulting paragraph and size, keyed by language and text. editInstructions locks every canvas in
 * the document and shows a dialog with English, Spanish and French tabs. A background thread then
 * performs an undoable SetInstructionAction on either the selected canvases or all canvases, and
 * releases the locks when it ends. The play button stops any shared audio and speaks the
 * instructions through TTS.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.SimpleAudioPlayerManager;
import com.t4l.audio.tts.TTS;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.StyledTextBox;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.swing.StyledTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.AttributedString;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class BasicInstructionEditor extends Editor {
	/**
	 * Its visibility follows the text box in updateComponents, so it is hidden whenever there are
	 * no instructions to show.
	 */
	LocalizedLabel		instructionLabel	= new LocalizedLabel("InstructionEditor.instructionLabel");
	/**
	 * Created lazily by getTextBoxComponent, together with scrollPane, so neither exists until
	 * that method has run once.
	 */
	private StyledTextBoxComponent	instructionBox;
	/**
	 * Wraps instructionBox with a permanent vertical scrollbar and no horizontal one;
	 * getTextBoxComponent subtracts that scrollbar's width when it sizes the box.
	 */
	JScrollPane			scrollPane;
	/**
	 * Shown only when the text box is visible and holds at least one character, as
	 * updateComponents decides.
	 */
	LocalizedButton		playTTSButton		= new LocalizedButton("InstructionEditor.playTTS");

	/**
	 * Added to the object menu by updateObjectMenu only when allowsEditing returns true; choosing
	 * it opens the edit dialog.
	 */
	private LocalizedMenuItem editMenuItem=new LocalizedMenuItem("InstructionEditor.editMenu");

	public BasicInstructionEditor(ApplicationFrame<?> appFrame) {
		super(appFrame);
		editMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editInstructions();
			}});
		instructionLabel.setBorder(new EmptyBorder(2, 6, 2, 2));
		playTTSButton.setIcon(Tech4Learning.getIcon("resources/panelInstructionsPlay.png"));
		playTTSButton.setBorderPainted(false);
		playTTSButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				playTTS();
			}});
	}

	/**
	 * Returns quietly when there is no canvas or no text. The shared audio player is stopped
	 * before speech starts so the two don't play over each other.
	 */
	protected void playTTS() {
		VisualCanvas canvas = getCanvas();
		if(canvas==null)
			return;
		String text = canvas.getInstructions(null, true);
		if (text == null)
			return;
		SimpleAudioPlayerManager.commonManager.stop();
		TTS.setText(text);
		TTS.start();
	}

	@Override
	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Hook for subclasses; returning false keeps the edit item out of the object menu in
	 * updateObjectMenu.
	 */
	protected boolean allowsEditing(){
		return true;
	}
	/**
	 * Dialog body with one word-wrapping text area per language in a tabbed pane, and an
	 * apply-to-all check box underneath.
	 */
	static class EditInstructionPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;

		JTextArea englishTextArea=createTextArea();
		JTextArea frenchTextArea=createTextArea();
		JTextArea spanishTextArea=createTextArea();
		JScrollPane englishScrollPane=new JScrollPane(englishTextArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane frenchScrollPane=new JScrollPane(frenchTextArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane spanishScrollPane=new JScrollPane(spanishTextArea,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JTabbedPane tabs=new JTabbedPane();
		LocalizedCheckBox applyToAll=new LocalizedCheckBox("InstructionEditor.dialog.applyToAll");
		
		/**
		 * Loads the canvas's current text for each language, turning null into an empty string so
		 * every text area starts with a defined value. The tab order is English, Spanish, French,
		 * which differs from the field order.
		 */
		public EditInstructionPanel(VisualCanvas canvas) {
			String englishInstructions=canvas.getInstructions(Locale.ENGLISH, false);
			String frenchInstructions=canvas.getInstructions(Locale.FRENCH, false);
			String spanishInstructions=canvas.getInstructions(Localization.SPANISH, false);
			if(englishInstructions==null)
				englishInstructions="";
			if(frenchInstructions==null)
				frenchInstructions="";
			if(spanishInstructions==null)
				spanishInstructions="";
			englishTextArea.setText(englishInstructions);
			frenchTextArea.setText(frenchInstructions);
			spanishTextArea.setText(spanishInstructions);
			tabs.add(englishScrollPane,Strings.Get("InstructionEditor.tabTitle.en"));
			tabs.add(spanishScrollPane,Strings.Get("InstructionEditor.tabTitle.es"));
			tabs.add(frenchScrollPane,Strings.Get("InstructionEditor.tabTitle.fr"));
			// A single Dimension object is shared by all three scroll panes, so each one asks for
			// 300 by 300.
			Dimension preferredSize=new Dimension(300,300);
			englishScrollPane.setPreferredSize(preferredSize);
			frenchScrollPane.setPreferredSize(preferredSize);
			spanishScrollPane.setPreferredSize(preferredSize);
			
			setLayout(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=0;
			c.gridy=0;
			// The tab row takes all extra space (weight 1 in both directions); the check box row
			// below sets weighty to 0 so it keeps only its own height.
			c.weightx=1;
			c.weighty=1;
			c.fill=GridBagConstraints.BOTH;
			c.insets=new Insets(3,3,3,3);
			add(tabs,c);
			c.gridy++;
			c.weighty=0;
			add(applyToAll,c);
		}
		/**
		 * Line wrapping at word boundaries, combined with scroll panes that never scroll sideways,
		 * keeps long instructions inside the dialog's width.
		 */
		private JTextArea createTextArea()
		{
			JTextArea textArea=new JTextArea();
			textArea.setOpaque(false);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			return textArea;
		}
		public String getEnglishInstructions() {
			return englishTextArea.getText();
		}
		public String getSpanishInstructions() {
			return spanishTextArea.getText();
		}
		public String getFrenchInstructions() {
			return frenchTextArea.getText();
		}
	}

	/**
	 * Undoable action that writes all three language texts onto each canvas it was built with and
	 * keeps the previous texts so undo can restore them.
	 */
	static class SetInstructionAction extends Action
	{
		private static final long serialVersionUID = 1L;
		/**
		 * The old-text maps are keyed by node ID and stay null until the first doWork fills them.
		 */
		Map<Long, String> oldEnglish;
		Map<Long, String>	oldFrench,oldSpanish;
		final String		newEnglish,newFrench,newSpanish;

		public SetInstructionAction(InitiatingActionContext context, VisualCanvas[] objects, String englishText,String frenchText,String spanishText) throws LockedException
		{
			super(context, objects);
			this.newEnglish = englishText;
			this.newFrench=frenchText;
			this.newSpanish=spanishText;
		}

		@Override
		protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			DocumentNode nodes[] = getChangedObjects(context);
			// Only the first run captures old values. A redo reuses that snapshot, so undo always
			// goes back to the text from before the first perform, not to the text just written.
			if (oldEnglish == null)
			{
				oldEnglish = new HashMap<>();
				oldSpanish=new HashMap<>();
				oldFrench=new HashMap<>();
				for (int i = 0; i < nodes.length; i++)
				{
					// The casts rely on the changed objects being the VisualCanvas array given to
					// the constructor.
					oldEnglish.put(nodes[i].getID(), ((VisualCanvas) nodes[i]).getInstructions(Locale.ENGLISH, false));
					oldFrench.put(nodes[i].getID(), ((VisualCanvas) nodes[i]).getInstructions(Locale.FRENCH, false));
					oldSpanish.put(nodes[i].getID(), ((VisualCanvas) nodes[i]).getInstructions(Localization.SPANISH, false));
				}
			}
			// Every canvas gets the same three strings, which is how apply-to-all copies one
			// canvas's text to the rest.
			for (int i = 0; i < nodes.length; i++)
			{
				((VisualCanvas) nodes[i]).setInstructions(Locale.ENGLISH, newEnglish);
				((VisualCanvas) nodes[i]).setInstructions(Locale.FRENCH, newFrench);
				((VisualCanvas) nodes[i]).setInstructions(Localization.SPANISH, newSpanish);
			}
		}

		@Override
		protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception
		{
			// Restores each node by its ID. A language that had no text before gets null back from
			// the map, and that null is passed to setInstructions.
			DocumentNode nodes[] = getChangedObjects(context);
			for (int i = 0; i < nodes.length; i++)
			{
				((VisualCanvas) nodes[i]).setInstructions(Locale.ENGLISH,oldEnglish.get(nodes[i].getID()));
				((VisualCanvas) nodes[i]).setInstructions(Locale.FRENCH,oldFrench.get(nodes[i].getID()));
				((VisualCanvas) nodes[i]).setInstructions(Localization.SPANISH,oldSpanish.get(nodes[i].getID()));
			}
		}

		@Override
		protected boolean concatenateAfter(ActionContext context, Action earlierAction)
		{
			// Returns false so this action is never merged with an earlier action.
			return false;
		}
	}
	
	/**
	 * Locks are taken before the dialog opens, and if they can't be acquired the method returns
	 * false with no dialog. The returned value only tells whether OK was pressed, because the
	 * change itself runs later on another thread.
	 */
	public boolean editInstructions()
	{
		DocumentEditor docEditor=getDocumentEditor();
		VisualCanvas allCanvases[] = getAllCanvases();
		// All canvases are locked, not just the selected ones, because whether apply-to-all is
		// wanted is known only after the dialog closes.
		Collection<? extends DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(allCanvases);
		long transactionID = Action.ActionIDGenerator.nextLong();
		if (!docEditor.getActionManager().acquireLocks(transactionID, locks))
			return false;

		EditInstructionPanel panel=new EditInstructionPanel(getCanvas());
		panel.applyToAll.setVisible(docEditor.getPageCount()>1); // only display the apply to check box if there is more than one page

		DialogFooter footer=DialogFooter.createDialogFooter(DialogFooter.OK_CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		footer.getButton(DialogFooter.OK_OPTION).setText(Strings.Get("MessageDialog.OK"));
		footer.getButton(DialogFooter.CANCEL_OPTION).setText(Strings.Get("MessageDialog.Cancel"));
		QDialog.showDialog(appFrame, Strings.Get("InstructionEditor.editDialogTitle"), QDialog.getIcon(QDialog.PLAIN_MESSAGE), panel, footer, true, null,null);
		// OK counts only when the OK button was the last one selected; Cancel and the Escape key
		// both give false.
		boolean selectedOK = (footer.getButton(DialogFooter.OK_OPTION) == footer.getLastSelectedComponent());
		// The check box and text values are read here, before the thread starts, so the worker
		// uses plain captured strings instead of touching Swing components.
		boolean applyToAll=panel.applyToAll.isSelected();
		String instructionsEnglish=panel.getEnglishInstructions();
		String instructionsFrench=panel.getFrenchInstructions();
		String instructionsSpanish=panel.getSpanishInstructions();
		// prepare and perform the action on a separate thread; the locks are released when it finishes
		Thread otherThread = new Thread("Instruction Editor: Prepare Action")
		{
			@Override
			public void run()
			{
				try
				{
					// The cancel path still goes through the try, so the finally block releases
					// the locks in both cases.
					if(!selectedOK)
						return;
					// Apply-to-all reuses the array locked earlier; otherwise the selection is
					// read again through getCanvases.
					VisualCanvas[] canvases=applyToAll?allCanvases:getCanvases();
					Action action = new SetInstructionAction(docEditor.getActionManager().newActionContext(), canvases, instructionsEnglish,instructionsFrench,instructionsSpanish);
					if(applyToAll)
						appFrame.loadCanvasesFully(null);
					// The current selection is handed to the action before it is performed.
					action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
					docEditor.getActionManager().perform(action);
				}
				catch (LockedException e)
				{
					// A LockedException from the action's constructor is printed and the edit is
					// dropped; the finally block still releases the locks.
					e.printStackTrace();
					return;
				}
				finally
				{
					docEditor.getActionManager().releaseLocks(transactionID, locks);
				}
			}
		};
		otherThread.start();
		return selectedOK;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualCanvas;
	}

	@Override
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetInstructionAction.class });
	}

	/**
	 * Created once, but every call re-applies insets, width and background, so the box follows the
	 * inspector's current width.
	 */
	public StyledTextBoxComponent getTextBoxComponent()
	{
		if(instructionBox==null)
		{
			instructionBox=new StyledTextBoxComponent("", 200);		// start off with some reasonable width
			instructionBox.getStyledTextBox().setAlignment(0);
			scrollPane = new JScrollPane(instructionBox,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		}
		Inspector inspector=appFrame.getInspector();
		StyledTextBox stb=instructionBox.getStyledTextBox();
		// adjust the width so that it can line up with the other fields in the inspector area
		stb.setInsets(new Insets(4,4,4,4));
		if(inspector!=null)
		{
			// The box's maximum width is the inspector width minus the scroll pane's border,
			// scrollbar and text insets. For example, 300 minus a 1+1 border, a 15-pixel scrollbar
			// and 4+4 insets gives 275.
			int maxWidth=inspector.getMaximumWidth();
			Border b=scrollPane.getBorder();
			Insets i=b==null?null:b.getBorderInsets(scrollPane);
			// A scroll pane without a border, or whose border reports no insets, is treated as
			// having zero insets.
			if(i==null)
				i=new Insets(0,0,0,0);
			maxWidth=maxWidth-i.left-i.right;
			maxWidth-=scrollPane.getVerticalScrollBar().getPreferredSize().width;
			maxWidth=maxWidth-stb.getInsets().left-stb.getInsets().right;
			instructionBox.setMaxWidth(maxWidth);
			// The background is copied from a freshly made inspector header so the box uses the
			// header's colour.
			instructionBox.setBackground(inspector.getHeaderLabelFactory().createHeader(new LocalizedString.Basic("")).getBackground());
		}
		instructionBox.setOpaque(true);
		instructionBox.putClientProperty("standardize", Boolean.FALSE);
		return instructionBox;
	}

	/**
	 * Prefers the first selected canvas, then the canvas of the first selected member, and gives
	 * null when neither kind is selected.
	 */
	public VisualCanvas getCanvas()
	{
		SelectionModel model = getSelectionModel();
		VisualCanvas[] c = model.getSelection(VisualCanvas.class);
		if (c.length > 0)
			return c[0];
		VisualMember[] m = model.getSelection(VisualMember.class);
		if (m.length > 0)
			return m[0].getCanvas();
		return null;
	}

	/**
	 * Returns an array of all of the VisualCanvases existing on all of the pages of the document.  This is used for the "apply to all" option of the 
	 * instruction editor.
	 */
	public VisualCanvas[] getAllCanvases()
	{
		DocumentEditor docEditor=getDocumentEditor();
		// The set drops duplicates when several components on the pages share a canvas. Null
		// canvases are skipped, and the array comes out in hash-set order, not page order.
		Set<VisualCanvas> canvases=new HashSet<>();
		for(int page=0;page<docEditor.getPageCount();page++)
		{
			 VisualComponent[] components=docEditor.getPage(page);
			 for(int j=0;j<components.length;j++)
			 {
				VisualCanvas canvas=components[j].getCanvas();
				if(canvas!=null)
					canvases.add(canvas);
			 }
		}
		return canvases.toArray(new VisualCanvas[canvases.size()]);
	}
	
	public VisualCanvas[] getCanvases()
	{
		// Combines selected canvases with the canvases of selected members, and the set removes
		// duplicates when both point at the same canvas.
		Set<VisualCanvas> canvases = new HashSet<>();
		SelectionModel model = getSelectionModel();
		VisualCanvas[] c = model.getSelection(VisualCanvas.class);
		for (VisualCanvas m: c)
			canvases.add(m);
		VisualMember[] m = model.getSelection(VisualMember.class);
		for (VisualMember member : m)
		{
			VisualCanvas co = member.getCanvas();
			canvases.add(co);
		}
		return canvases.toArray(new VisualCanvas[canvases.size()]);
	}
	
	@Override
	public int getEditingPanelAlignment()
	{
		return 3;
	}
	
	/**
	 * Hyperlinks that are well formed (http, https or ftp).
	 */
	static Pattern wellFormedHyperlinkPattern = Pattern.compile("(http://\\S+)|(https://\\S+)|(ftp://\\S+)");

	/**
	 * Email addresses that are missing the mailto: protocol indicator. Only the .com, .edu and .net top-level domains are searched for.
	 */
	static Pattern missingProtocolMailToPattern = Pattern.compile("(\\S+@\\S+\\.com)|(\\S+@\\S+\\.edu)|(\\S+@\\S+\\.net)");

	/**
	 * Hyperlinks that are missing the http:// protocol indicator: text starting with "www." or text ending in a top-level domain of two to six
	 * letters, optionally followed by a path.
	 */
	static Pattern missingProtocolHyperlinkPattern = Pattern.compile("(www\\.\\S+)|(\\S+)\\.([a-zA-Z]{2,6})(\\/?\\S*)");

	@Override
	public void updateObjectMenu(JMenu objectMenu)
	{
		if(allowsEditing())
		{
			// A separator is added only when the menu already has items, so the menu never starts
			// with one.
			if (objectMenu.getItemCount() > 0)
				objectMenu.addSeparator();
			objectMenu.add(editMenuItem);
		}
	}

	/**
	 * Shows the default-locale instructions of the current canvas in an information dialog and
	 * does nothing when there are none.
	 */
	Runnable showInstructionsRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			VisualCanvas canvas = getCanvas();
			String instructions = canvas==null?null:canvas.getInstructions(Locale.getDefault(), false);
			if (instructions != null)
				QDialog.showDialog(appFrame, Strings.Get("InstructionEditor.seeMore.dialogTitle"), QDialog.INFORMATION_MESSAGE, null, instructions, null, null, DialogFooter.OK_OPTION, DialogFooter.OK_OPTION, null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_DEFAULT);
		}
	};

	/**
	 * This caches the preferred size of the styled text box component as well as the paragraph. The size of this widget depends on the
	 * paragraph, so it can only be known after the paragraph has been set and laid out.
	 * <p>
	 * By caching the paragraph and preferred size, and reloading these cached values, we avoid recalculating the size unless the
	 * instructions have changed.
	 */
	private static class CachedRecord
	{
		/**
		 * Stored as a clone, so later edits to the live text box leave the cached copy unchanged.
		 */
		final Paragraph paragraph;
		final Dimension preferredSize;

		public CachedRecord(StyledTextBoxComponent stbc, Dimension d)
		{
			// With no size passed in, the component's current preferred size is used. It is copied
			// into a new Dimension so that changes to the caller's object don't reach the cache.
			if (d == null)
				d = stbc.getPreferredSize();
			this.paragraph = (Paragraph) stbc.getStyledTextBox().getParagraph().clone();
			this.preferredSize = d == null ? null : new Dimension(d);
		}

		public void install(StyledTextBoxComponent stbc)
		{
			// clone so that later changes to the text box don't alter the cached value
			stbc.getStyledTextBox().setParagraph((Paragraph) paragraph.clone());
			if (preferredSize != null)
			{
				// Setting both preferred and minimum size to the cached value stops the layout
				// from shrinking the box below the size measured earlier.
				stbc.setPreferredSize(preferredSize);
				stbc.setMinimumSize(preferredSize);
			}
		}
	}

	/**
	 * Keyed by the default language, a space and the instruction text, so the same text under
	 * another language gets its own entry.
	 */
	Map<String, CachedRecord>	cachedParagraphs	= new HashMap<>();

	@Override
	public void updateComponents()
	{
		VisualCanvas canvas =getCanvas();
		// Null and empty instructions both hide the box, and the label, scroll pane and play
		// button are hidden with it.
		String instructions = canvas==null?null:canvas.getInstructions(Locale.getDefault(), true);
		if (instructions != null && instructions.length() != 0)
		{
			getTextBoxComponent().setVisible(true);
			StyledTextBox stb = getTextBoxComponent().getStyledTextBox();

			// For example, language "en" and text "Read page 2" give the key "en Read page 2".
			String cacheKey = Locale.getDefault().getLanguage() + " " + instructions;
			CachedRecord record = cachedParagraphs.get(cacheKey);

			// A cache hit installs the stored paragraph and size and skips the font setup, link
			// matching and layout below.
			if (record != null)
			{
				record.install(getTextBoxComponent());
			}
			else
			{
				// set the attributed string
				stb.setAttributedString(new AttributedString(instructions));

				// grab the current font and resize it.
				Font font = UIManager.getFont("Label.font");
				// The font size comes from the roaming preference, with -1 meaning unset. If it is
				// missing or negative, the label font size plus 4 is used, so a 12-point label
				// font gives 16.
				Float preferredSize = PreferenceManager.roaming==null?null:PreferenceManager.roaming.getFloat("instructions.fontSize", -1);
				if (preferredSize == null || preferredSize < 0)
					preferredSize = font.getSize2D() + 4;
				font = font.deriveFont(preferredSize);
				getTextBoxComponent().setFont(font);

				// The patterns run on a lowercase copy so that prefixes written in capitals still
				// match, while each link string is cut from the original text and keeps its case.
				String instructionsLC=instructions.toLowerCase();
				
				// find well formed hyperlinks
				Matcher matcher = wellFormedHyperlinkPattern.matcher(instructionsLC);
				while (matcher.find())
				{
					int start = matcher.start();
					int end = matcher.end();
					String link = instructions.substring(start, end);
					// set the text to appear bold.
					getTextBoxComponent().setAttributes(start, end, createLinkAttributes(link));
				}

				// find email that are missing the mailto: protocol
				matcher = missingProtocolMailToPattern.matcher(instructionsLC);
				// The email and bare-host passes skip any match whose first character already
				// carries a hyperlink with a non-null object. Because of that check, the
				// well-formed-link pass has to run first.
				while (matcher.find())
				{
					int start = matcher.start();
					int end = matcher.end();
					String link = instructions.substring(start, end);
					// get the attribute set so we can check if a hyperlink already even exists here.
					AttributeSet set = getTextBoxComponent().getStyledTextBox().getAttributes(start);
					Hyperlink existingLink = (Hyperlink) set.getAttribute(BasicElement.Hyperlink);
					// if a hyperlink exists with object data
					if (existingLink != null && existingLink.getObject() != null)
					{
						continue; // just go on to the next
					}
					link = "mailto:" + link;
					getTextBoxComponent().setAttributes(start, end, createLinkAttributes(link));
				}

				// find hyperlinks that are missing the http:// protocol
				matcher = missingProtocolHyperlinkPattern.matcher(instructionsLC);
				while (matcher.find())
				{
					int start = matcher.start();
					int end = matcher.end();
					String link = instructions.substring(start, end);
					// get the attribute set so we can check if a hyperlink already even exists here.
					AttributeSet set = getTextBoxComponent().getStyledTextBox().getAttributes(start);
					Hyperlink existingLink = (Hyperlink) set.getAttribute(BasicElement.Hyperlink);
					// if a hyperlink exists with object data
					if (existingLink != null && existingLink.getObject() != null)
					{
						continue; // just go on to the next
					}
					// Bare host text only gets an http prefix here; what the link really points to
					// is not checked.
					link = "http://" + link;
					getTextBoxComponent().setAttributes(start, end, createLinkAttributes(link));
				}

				// The size is measured after every attribute has been applied, so the cache stores
				// the final laid-out size.
				Dimension size = getTextBoxComponent().recalculatePreferredSize();
				cachedParagraphs.put(cacheKey, new CachedRecord(getTextBoxComponent(), size));
			}
		}
		else
		{
			getTextBoxComponent().setVisible(false);
		}
		// The label and scroll pane follow the box's visibility, and the play button also needs
		// non-empty text.
		instructionLabel.setVisible(getTextBoxComponent().isVisible());
		scrollPane.setVisible(getTextBoxComponent().isVisible());
		playTTSButton.setVisible(getTextBoxComponent().isVisible()&&getTextBoxComponent().getTextLength()>0);
	}

	/**
	 * Every detected link gets the same two attributes: a Hyperlink holding the link string, and
	 * bold.
	 */
	private AttributeSet createLinkAttributes(String link)
	{
		SimpleAttributeSet attributeSet = new SimpleAttributeSet();
		attributeSet.addAttribute(BasicElement.Hyperlink, new Hyperlink(link));
		attributeSet.addAttribute(BasicElement.Bold, Boolean.TRUE);
		return attributeSet;
	}

	@Override
	public JComponent[][] getComponents()
	{
		// Called first so that scrollPane exists and the returned array holds no null entry.
		getTextBoxComponent();
		return new JComponent[][] {{ instructionLabel, playTTSButton}, new JComponent[] { scrollPane } };
	}
		
	@Override
	public boolean addToInspector(InspectorLayout layout)
	{
		getTextBoxComponent(); // force component creation
		
		layout.addRow(instructionLabel,null,false,playTTSButton);
		// The second row holds the scrolling text box below the label row that contains the play
		// button.
		layout.addRow(scrollPane, 0, true, new Insets(4,4,4,4));
		return true;
	}
}
