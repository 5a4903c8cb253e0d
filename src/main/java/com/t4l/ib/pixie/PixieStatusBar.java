/*
 * Builds the application's status toolbar from the frame's shared actions: view-mode buttons, page
 * label and previous/next buttons, a feedback component, plus debug, talk and team buttons.
 * updateControls is the single refresh point. It sets visibility, selection and enabled state from
 * roaming preferences, the frame's mode, the document's page group and the collaboration group. It
 * runs on talk-preference changes, through a listener that holds the bar only weakly, and on the
 * frame's visual-canvas property events. installFloating hosts the bar in a container using a
 * floating border layout.
 */
package com.t4l.ib.pixie;

import com.t4l.border.PartialLineBorder;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.FloatingBorderLayout;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class PixieStatusBar extends AbstractT4LToolbar
{

	private static final long serialVersionUID = 1L;

	public static final String FORCE_VISIBLE = "FloatingBarLayout.forceVisible";

	protected LocalizedLabel viewLabel;
	protected LocalizedButton showTeamButton;
	
	protected LocalizedButton viewPageButton;
	protected LocalizedButton viewStoryboardButton;
	protected LocalizedButton viewShowButton;
	
	
	protected JLabel pageLabel;
	protected LocalizedButton  nextPageButton;
	protected LocalizedButton  previousPageButton;
	protected LocalizedButton talkButton;
	protected LocalizedButton bugButton;
	protected JComponent feedbackManagerComponent;
	
	protected PixieFrame frame;
	protected VisualCanvasPanel vcp;
	
	/** Holds the status bar weakly and unregisters itself once the bar is gone. */
	static class UpdateControlsPropertyListener implements PropertyChangeListener {
		/**
		 * A weak reference keeps the global preference manager from holding the status bar alive.
		 */
		final WeakReference<PixieStatusBar> ref;
		UpdateControlsPropertyListener(PixieStatusBar statusBar) {
			ref = new WeakReference<PixieStatusBar>(statusBar);
		}
		public void propertyChange(PropertyChangeEvent e) {
			PixieStatusBar statusBar = ref.get();
			// Clean-up is lazy: the listener removes itself on the first event after the bar has
			// been collected.
			if(statusBar == null) {
				PreferenceManager.roaming.removePropertyChangeListener(this);
				return;
			}
			
			// Only the two talk preferences trigger a refresh; other preference changes are
			// ignored.
			if(e.getPropertyName().equals("application.talking") ||
					e.getPropertyName().equals("application.talk.toolbar")){
				statusBar.updateControls();
			}
		}
	}
	
	public PixieStatusBar(PixieFrame frame, VisualCanvasPanel vcp)
	{
		super(true);
		this.frame = frame;
		this.vcp = vcp;
		feedbackManagerComponent = frame.getDefaultFeedbackManager().getStatusBarComponent();

		viewLabel = new LocalizedLabel("PixieStatusBar.viewLabel");
		
		viewPageButton = frame.actions.makeToolbarButton(frame.actions.viewPage, false, true);
		viewStoryboardButton = frame.actions.makeToolbarButton(frame.actions.viewStoryboard, false, true);
		viewShowButton = frame.actions.makeToolbarButton(frame.actions.viewShow, false, false);
		showTeamButton = frame.actions.makeToolbarButton(frame.actions.showTeam, false, false);
		
		
		pageLabel = new JLabel();
		nextPageButton = frame.actions.makeToolbarButton(frame.actions.nextPage, false, false);
		previousPageButton = frame.actions.makeToolbarButton(frame.actions.prevPage, false, false);
		talkButton = frame.actions.makeToolbarButton(frame.actions.talk, false, false);
		bugButton = frame.actions.makeToolbarButton(frame.actions.createBug, false, false);
			
		// Runs only after every component has been created, because installUI adds each of them.
		installUI();
		
		PreferenceManager.roaming.addPropertyChangeListener(new UpdateControlsPropertyListener(this));
		
		// Refreshes whenever the frame reports a visual-canvas property change.
		frame.addVCPPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt)  {
				if("VisualCanvas Property".equals(evt.getPropertyName())) {
					updateControls();
				}
			}
		});
	}

	protected void updateControls()
	{
		bugButton.setVisible(Debugger.Mask.CREATE_BUG.isActive());
		
		// With no stored values, the talk button is shown and not selected.
		boolean talkButtonVisible = PreferenceManager.roaming.getBoolean("application.talk.toolbar", true);
		boolean talkingInterfaceActive = PreferenceManager.roaming.getBoolean("application.talking", false);
		talkButton.setVisible(talkButtonVisible);
		talkButton.setSelected(talkingInterfaceActive);

		// The mode strings pick which view button looks selected; any other mode leaves both
		// unselected.
		viewPageButton.setSelected("DEFAULT_APPLICATION_FRAME_MODE".equals(frame.getMode()));
		viewStoryboardButton.setSelected("APPLICATION_FRAME_SLIDE_MODE".equals(frame.getMode()));
		// The page label shows only in page view or when the show button is selected.
		pageLabel.setVisible(viewPageButton.isSelected() || viewShowButton.isSelected());
		
		
		Pixie3Document doc = frame.getDocumentNodeRoot();
		viewShowButton.setEnabled(doc != null);

		// Uses the panel given to the constructor if there is one, otherwise the frame's current
		// panel.
		VisualCanvasPanel immediateVCP = vcp == null ? frame.getVisualCanvasPanel() : vcp;
		VisualCanvas canvas = immediateVCP == null ? null : immediateVCP.getCanvas();
		
		VisualCanvasGroup pages = doc == null ? null : doc.getPixiePageGroup();
		boolean isNextPageEnabled = false;
		boolean isPreviousPageEnabled = false;
		if(pageLabel.isVisible()) {
			// Index is -1 when there is no canvas, no page group, or the canvas is not a direct
			// child of the page group.
			int index = canvas == null ? -1 : (pages == null ? -1 : 
					(canvas.getParent() == pages ? pages.getIndexOfCanvas(canvas) : -1 ));
			if(index == -1) pageLabel.setText("");
			else pageLabel.setText(Strings.Get("PixieStatusBar.pageLabel", index+1, pages.getChildCount()));
			
			// For 4 pages, index 0 disables previous and enables next, and index 3 disables next.
			isNextPageEnabled = pages == null ? false : (index != (pages.getCanvasCount() - 1));
			isPreviousPageEnabled = pages == null ? false : (index != 0);
		}
		// Enabling the shared actions also updates any other control built from them, not just
		// these buttons.
		frame.actions.prevPage.setEnabled(pageLabel.isVisible() && isPreviousPageEnabled);
		frame.actions.nextPage.setEnabled(pageLabel.isVisible() && isNextPageEnabled);
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		CollaborationGroup collabGroup = frame.getCollaborationGroup();
		boolean allowsCollab = CollaborationPreference.isEnabled();
		// A local group needs an open document editor and a LocalCollaborationGroup.
		boolean isLocal = docEditor != null && ((collabGroup instanceof LocalCollaborationGroup));
		// A networked group counts only when the local user is its owner.
		boolean isNetworkedAndMine = 
			docEditor != null && collabGroup != null && !isLocal &&
			collabGroup.getOwner().equals(collabGroup.getSelf());
		
		// The team button appears only when collaboration is allowed and the user owns a networked
		// group.
		showTeamButton.setVisible(allowsCollab && isNetworkedAndMine);
	}
	
	protected void installUI()
	{	
		setLayout(new GridBagLayout());
		add(viewLabel, 16, 24, false);
		
		add(viewPageButton, 4, 4, false);
		add(viewStoryboardButton, 4, 4, false);
		add(viewShowButton, 4, 0, false);

		addSeparator();

		add(pageLabel, 16, 4, false);
		add(previousPageButton, 4, 4, false);
		add(nextPageButton, 4, 4, false);

		// The feedback component goes between the page controls and the gap, before the right-hand
		// buttons.
		add(feedbackManagerComponent);
		
		addGap();
		
		add(bugButton, 4, 4, false);
		add(talkButton, 4, 4, false);
		add(showTeamButton, 4, 0, false);
		addSeparator();
		
		setBorder(new PartialLineBorder(
				new Color(0x577dae), 
				true,false,false,false));
	}
	
	public void installFloating(JComponent jc, String anchor)
	{
		// Replaces the host's layout. The float duration comes from the "floating.duration"
		// preference, defaulting to 3.5 × 1000 = 3500.
		jc.setLayout(new FloatingBorderLayout(jc, true,
				PreferenceManager.roaming.getInt("floating.duration", (int)(3.5f * 1000f))));
		jc.add(this, anchor);
	}
}
