package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * This class invokes dialog boxes to display a message to the user,
 * until the user dismisses the message by clicking on a button.
 */
public class MessageDialog {
    static final public String OK_TEXT_KEY = "MessageDialog.OK";
    static final public String CANCEL_TEXT_KEY = "MessageDialog.Cancel";
    static final public String NO_TEXT_KEY = "MessageDialog.No";
    static final public String YES_TEXT_KEY = "MessageDialog.Yes";
    
    
    /** Buttons will say 'Yes' & 'No'. */
    public static final int YES_NO_OPTIONS = 567;
    /** Buttons will say 'Cancel', 'No', & 'Yes'. */
    public static final int CANCEL_NO_YES_OPTIONS = 568;
    /** Buttons will say 'No' & 'Yes'. */    
    public static final int NO_YES_OPTIONS = 569;
    /** Buttons will say 'Cancel' & 'OK'. */    
    public static final int CANCEL_OK_OPTIONS = 570;
    /** Buttons will say 'Cancel', 'Choose Again',  & 'Continue'. */
    public static final int CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS = 571;

    /**
     * Shows a warning dialog with the given text and an OK button.
     * 
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param preferenceKey the key used to remember that the user chose not
     * to see this dialog again.  If null, this choice is not offered.
     * @return the index of the chosen button, or -1.
     */
    public static int showWarningDialog(Component component, String msg,
            String preferenceKey) {
    	// Marks a dialog as being built, so isMessageShowing reports true right away.
    	contructingDialog = true;
        return showDialog(component,
                Strings.Get("MessageDialog.WarningTitle"),
                WARNING_ICON,
                msg, null, null, null, null, preferenceKey, true);
    }
    
    /**
     * Shows a warning dialog with the given text.
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @return the index of the chosen button in the order given by
     * {@link #interpretOptions(int)}, or -1.
     */
    public static int showWarningDialog(Component component, String msg,
            int optionSet) {
    	String[] options = interpretOptions(optionSet);
        return showDialog(component,
                Strings.Get("MessageDialog.WarningTitle"),
                WARNING_ICON,
                msg, null, options, null, null, null, true);
    }
    
    /**
     * Shows a warning dialog with the given text and title.
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param title the title to use for the dialog.
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @return the index of the chosen button in the order given by
     * {@link #interpretOptions(int)}, or -1.
     */
    public static int showWarningDialog(Component component, String msg,
            String title, int optionSet) {
    	String[] options = interpretOptions(optionSet);
        return showDialog(component,
                title,
                WARNING_ICON,
                msg, null, options, null, null, null, true);
    }
    
    /**
     * Shows a question dialog with the given text.
     * 
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @return the index of the chosen button, or -1.
     */
    static public int showQuestionDialog(Component component, String msg, int optionSet) {
    	return showQuestionDialog(component, msg, optionSet, null);
    }
    
    /**
     * Shows a question dialog with the given text.
     * 
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @param title the title to use for the dialog.  If this is <code>null</code>,
     * the default title will be used.
     * @return the index of the chosen button, or -1.
     */
    public static int showQuestionDialog(Component component, String msg, int optionSet, String title) {
        if (title == null) {
            title = Strings.Get("MessageDialog.QuestionTitle");
        }
        String[] options = interpretOptions(optionSet);
        return showDialog(component,
                title, QUESTION_ICON, msg, null, options, null, null, null, true);
    }
    

    /**
     * Shows a question dialog with the given text.
     * 
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @param title the title to use for the dialog.  If this is <code>null</code>,
     * the default title will be used.
     * @param dontAskAgainKey the key used to remember that the user chose not
     * to see this dialog again.
     * @return the index of the chosen button, or -1.
     */
    static public int showQuestionDialog(Component component, String msg, int optionSet, String title,
            String dontAskAgainKey) {
        if (title == null) {
            title = Strings.Get("MessageDialog.QuestionTitle");
        }
        String[] options = interpretOptions(optionSet);
        return showDialog(component,
                title, QUESTION_ICON, msg, null, options, null, null, dontAskAgainKey, true);
    }

    /**
     * Shows a question dialog with the given text, allowing flexible buttons.
     * 
     * @param component component on top of which this dialog will show.
     * @param msg message to show in the dialog
     * @param options the names to use on the buttons.
     * @param title the title to use for the dialog.  If this is <code>null</code>,
     * the default title will be used.
     * @return the index of the chosen button in <code>options</code>, or -1.
     */
    static public int showQuestionDialog(Component component, String msg, String[] options, String title) {
        if (title == null) {
            title = Strings.Get("MessageDialog.QuestionTitle");
        }
        return showDialog(component,
                title, QUESTION_ICON, msg, null, options, null, null, null, true);
    }

    static public String getWarningTitleText() {
    	return Strings.Get("MessageDialog.WarningTitle");
    }
    
    static public String getErrorTitleText() {
    	return Strings.Get("MessageDialog.ErrorTitle");
    }
    
    static public String getYesText() {
    	return Strings.Get("MessageDialog.Yes");
    }
    
    static public String getNoText() {
    	return Strings.Get("MessageDialog.No");
    }
    
    static public String getOkText() {
    	return Strings.Get("MessageDialog.OK");
    }
    
    static public String getCancelText() {
    	return Strings.Get("MessageDialog.Cancel");
    }
    
    /**
     * Converts the given constant, such as {@link #CANCEL_NO_YES_OPTIONS},
     * to a list of button names in the current language.
     * @param optionSet one of the option constants of this
     * class, such as {@link #CANCEL_NO_YES_OPTIONS}.
     * @return the names of the buttons
     */
    static public String[] interpretOptions(int optionSet) {
    	// The button order here fixes which index each showDialog result stands for; for example,
    	// CANCEL_NO_YES_OPTIONS returns 2 for Yes.
    	switch (optionSet) {
    	    case (JOptionPane.OK_OPTION):
    	    	return new String[] {getOkText()};
    	    case (JOptionPane.CANCEL_OPTION):
    	    	return new String[] {getCancelText()};
    	    case (YES_NO_OPTIONS):
    	    	return new String[] {getYesText(), getNoText()};
    	    case (CANCEL_NO_YES_OPTIONS):
    	    	return new String[] {getCancelText(), getNoText(), getYesText()};
    	    case (NO_YES_OPTIONS):
    	    	return new String[] {getNoText(), getYesText()};
    	    case (CANCEL_OK_OPTIONS):
    	    	return new String[] {getCancelText(), getOkText()};
    	    case (CANCEL_CHOOSEAGAIN_CONTINUE_OPTIONS):
    	    	return new String[] {getCancelText(), Strings.Get("MessageDialog.ChooseAgain"), Strings.Get("MessageDialog.Continue")};    	    
    	    // Any other int, including unknown JOptionPane values, is rejected instead of falling
    	    // back to a default.
    	    default:
    	    	throw(new IllegalArgumentException("Unrecognized options value: "+
    	    			optionSet+".  This should be one of the static members of " +
    	    			"MessageDialog, such as YES_NO_OPTIONS."));
    	}
    }
    
    static public void updateLocale(Locale l) {
    	Strings.getDefaultStrings().updateLocale(l);
    }
    
    /**
     * Shows an error dialog with the given text.
     * 
     * @param component
     * @param msg
     */
    static public void showErrorDialog(Component component, String msg) {
    	showDialog(component,
                Strings.Get("MessageDialog.ErrorTitle"),
                ERROR_ICON, msg, null, null, null, null, null, true);
    }
    
    /**
     * Shows an error dialog with the given text.
     * 
     * @param component
     * @param msg message content to show at the top of the dialog box.
     * @param scrollingPanel additional text that might be large
     */
    static public void showErrorDialog(Component component, String msg, String scrollingPanel) {
    	showDialog(component, getErrorTitleText(),
                ERROR_ICON, msg, scrollingPanel, null, null, null, null, true);
    }

    /**
     * Shows a warning dialog with the given text.  The user is only given the option
     * to OK.
     * 
     * @param component
     * @param msg
     */
    static public void showWarningDialog(Component component, String msg) {
        showWarningDialog(component, msg, false);
    }

    /**
     * Shows a warning dialog with the given text.
     * 
     * @param offerCancel if set to <code>true</code>, a cancel button is also
     * presented to the user.
     * 
     * @param component
     * @param msg
     * @return the user's response: <code>true</code> if OK is chosen or
     * <code>offerCancel</code> is <code>false</code>; otherwise <code>false</code>.
     */
    static public boolean showWarningDialog(Component component, String msg,
            boolean offerCancel) {
        return showWarningDialog(component, msg, null, null, offerCancel);
    }
    
    /**
     * Shows a warning dialog with the given text.
     * 
     * @param msg message content to show at the top of the dialog box.
     * @param scrollingPanel additional text that might be large
     * @param preferenceKey the key used to remember that the user chose not
     * to see this dialog again; may be <code>null</code>.
     * @param offerCancel if set to <code>true</code>, a cancel button is also
     * presented to the user.
     * 
     * @param component
     * @return the user's response: <code>true</code> if OK is chosen or
     * <code>offerCancel</code> is <code>false</code>; otherwise <code>false</code>.
     */
    static public boolean showWarningDialog(Component component, String msg,
            String scrollingPanel, String preferenceKey, boolean offerCancel) {
        if (offerCancel) {
            int r = showDialog(component,
                    Strings.Get("MessageDialog.WarningTitle"),
                    WARNING_ICON,
                    msg,
                    scrollingPanel,
                    new String[] {Strings.Get("MessageDialog.Cancel"), Strings.Get("MessageDialog.OK")},
                    null, null, preferenceKey, true);
            // Index 1 is OK because the buttons are ordered Cancel, OK; -1 with a stored
            // "don't show again" answer means OK was chosen earlier.
            if (r == 1 || (r == -1 && preferenceKey != null && PreferenceManager.roaming != null
                    && PreferenceManager.roaming.isDefined("messageDialog." + preferenceKey))) {
                return true;
            } else {
                // cancel is chosen; let's not remember this choice
                if (preferenceKey != null) {
                    // Erases any "don't show again" setting just stored, so choosing Cancel does
                    // not suppress the warning next time.
                    PreferenceManager.roaming.setString("messageDialog." + preferenceKey, null);
                }
                return false;
            }
        } else {
            showDialog(component,
                    Strings.Get("MessageDialog.WarningTitle"),
                    WARNING_ICON,
                    msg,
                    scrollingPanel,
                    new String[] {Strings.Get("MessageDialog.OK")},
                    null, null, preferenceKey, true);
            return true;
        }
    }
    
    /**
     * Shows a message dialog with the given text.  The user is only given the option
     * to OK.
     * 
     * @param component
     * @param msg text to show in the dialog
     */
    static public void showMessageDialog(Component component, String msg) {
        showMessageDialog(component, msg, Strings.Get("MessageDialog.MessageTitle"));
    }
    
    /**
     * Shows a message dialog with the given text.  The user is only given the option
     * to OK.
     * 
     * @param component
     * @param msg text to show in the dialog
     * @param title title for the dialog
     */
    static public void showMessageDialog(Component component, String msg, String title) {
        showMessageDialog(component, msg, title, INFORMATION_ICON);
    }
    
    /**
     * Shows a message dialog with the given text.  The user is only given the option
     * to OK.
     * 
     * @param component
     * @param msg text to show in the dialog
     * @param title title for the dialog
     * @param icon icon to place in the dialog
     */
    static public void showMessageDialog(Component component, String msg, String title, Icon icon) {
        showDialog(component, title,
                icon, msg, null, new String[] {Strings.Get("MessageDialog.OK")}, null, null, null, true);
    }
    
    /** Removes all automatic responses made by the user */
    static public void clearAutomaticResponses() {
        Properties p = PreferenceManager.roaming.getFamily("messageDialog");
        // Each key returned by the family is removed from the roaming preferences individually.
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
            String s = e.nextElement().toString();
            PreferenceManager.roaming.remove(s);
        }
    }
    
    /** Returns <code>true</code> if any automatic responses exist for the user */
    static public boolean areAutomaticResponsesDefined() {
        Properties p = PreferenceManager.roaming.getFamily("messageDialog");
        if (p.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    
    static public Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");
    static public Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
    static public Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
    static public Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");
    
    /**
     * Shows a dialog with the given text and buttons.
     * 
     * @param component
     * @param dialogTitle title for the dialog
     * @param icon
     * @param msg message content to show at the top of the dialog box.
     * @param scrollingPanel additional text that might be large
     * @param buttons optional names of the buttons.
     * @param font font to set for the buttons and any other text
     * @param preCancelKey the key used to remember the chosen button when the
     * user asks for the choice to always apply; the remembered value is then
     * returned without showing the dialog.
     * @param preferenceKey the key used to remember that the user chose not
     * to see this dialog again.  If null, this is not remembered.
     * @return the index of the chosen button in the <code>buttons</code> array,
     * starting at 0, or -1.
     */
    static public int showDialog(Component component, String dialogTitle,
            Icon icon, String msg, String scrollingPanel, 
            String[] buttons, Font font, String preCancelKey, String preferenceKey,
            boolean requireOK) {
    	// Set before the call in case the call is handed off to another thread, so the message
    	// counts as showing in the meantime.
    	contructingDialog = true;
        return showDialog(component, dialogTitle, icon, msg, scrollingPanel, 
            buttons, font, preCancelKey, preferenceKey, requireOK, true);
    }
    
    private static class ShowDialogTimer extends Timer implements ActionListener {
		private static final long serialVersionUID = 1L;
		final Component component;
    	final String dialogTitle;
    	final Icon icon;
    	final String msg;
    	final String scrollingPanel;
    	final String[] buttons;
    	final boolean[] buttonDismissalPolicies;
    	final ActionListener[] buttonActions;
    	final Font font;
    	final String preCancelKey;
    	final String preferenceKey;
        final boolean requireOK;
        final boolean equalize;
        final boolean keepForUpdating;
        final Thread threadToNotify;
    	Integer returnValue = null;
    	
    	ShowDialogTimer(final Component component, final String dialogTitle,
                Icon icon, final String msg, final String scrollingPanel, 
                final String[] buttons, final boolean[] buttonDismissalPolicies, 
                final ActionListener[] buttonActions, Font font, 
                final String preCancelKey, final String preferenceKey,
                final boolean requireOK, final boolean equalize, final boolean keepForUpdating,
                final Thread threadToNotify) {
    		// Fires every 50 ms; the empty listener only satisfies the Timer constructor, and the
    		// real work is in this class's own actionPerformed.
    		super(50, new ActionListener() {
                public void actionPerformed(ActionEvent e) {}
            });
    		// The component may be null; the timer then does not wait for a modal dialog on it.
    		this.component = component;
    		this.dialogTitle = dialogTitle;
    		this.icon = icon;
    		this.msg = msg;
    		this.scrollingPanel = scrollingPanel;
    		this.buttons = buttons;
    		this.buttonDismissalPolicies = buttonDismissalPolicies;
    		this.buttonActions = buttonActions;
    		this.font = font;
    		this.preCancelKey = preCancelKey;
    		this.preferenceKey = preferenceKey;
            this.requireOK = requireOK;
            this.equalize = equalize;
            this.keepForUpdating = keepForUpdating;
            this.threadToNotify = threadToNotify;
            addActionListener(this);
    	}
    	
    	/** Returns the returnValue, or <code>null</code> if the dialog has not finished yet */
    	public Integer getReturnValue() {
    		return returnValue;
    	}
    	
        public void actionPerformed(ActionEvent e) {
            // Once a result exists, later ticks do nothing.
            if (returnValue != null) return;
    		if (component != null) {
    			// While another modal dialog is showing on this component, the tick is skipped and
    			// the timer fires again 50 ms later.
    			if (WindowManager.isModalDialogShowing(component)) return;
    		}
    		// Stopped before showing, because the dialog blocks and further ticks would otherwise
    		// queue behind it.
    		stop();
            try {
        		try {
        			int result = showDialog(component, dialogTitle, icon, msg, scrollingPanel, 
        	                buttons, buttonDismissalPolicies, buttonActions, font, 
        	                preCancelKey, preferenceKey, requireOK, equalize, keepForUpdating);
        			returnValue = new Integer(result);
        		} catch (RuntimeException e2) {
        		    System.err.println("MessageDialog:message:: " + msg);
        		    throw e2;
        		} 
            } finally {
                // Guarantees a non-null result even when showDialog throws, so the waiting
                // thread's loop always ends.
                if (returnValue == null) returnValue = new Integer(-1);
        		// Notify requires holding the monitor of the thread object the caller is waiting
        		// on.
        		synchronized(threadToNotify) {
        		    threadToNotify.notify();
        		}
            }
        }
    }
    
    static private JDialog currentDialog = null;
    static private boolean contructingDialog = false;
    static private JDialog dialogToUpdate = null;
    
    /**
     * Works only on a dialog shown with keepForUpdating; it relies on the MessageDialogPanel being
     * the first child of the content pane.
     */
    static public void updateDialogText(String msg) {
    	if (dialogToUpdate != null) {
        	MessageDialogPanel panel = (MessageDialogPanel)dialogToUpdate.getContentPane().getComponent(0);
        	panel.setText(msg);
    	}
    }
    
    static public void closeCurrentDialog() {
    	if (currentDialog != null) {
            // Visibility and dispose are changed on the event dispatch thread; a null check is
            // made before that work runs.
            MiscAWT.runInEventDispatchThread(false, new Runnable() {
    			public void run() {
    		    	currentDialog.setVisible(false);
                	currentDialog.dispose();
                	currentDialog = null;
    			}
            });
    	}
    }
    
    /**
     * Shows a dialog with the given text and buttons.
     * 
     * @param component
     * @param dialogTitle title for the dialog
     * @param icon
     * @param msg message content to show at the top of the dialog box.
     * @param scrollingPanel additional text that might be large
     * @param buttons optional names of the buttons.
     * @param font font to set for the buttons and any other text
     * @param preferenceKey the key used to remember that the user chose not
     * to see this dialog again.  If null, this is not remembered.
     * @return the index of the chosen button in the <code>buttons</code> array,
     * starting at 0, or -1.
     */
    static public int showDialog(Component component, String dialogTitle,
            Icon icon, String msg, String scrollingPanel, 
            String[] buttons, Font font, String preCancelKey, String preferenceKey,
            boolean requireOK, boolean equalize) {
    	// With no buttons given, only an OK button is shown.
    	if (buttons == null) {
    		buttons = new String[] {getOkText()};
    	}
        boolean[] buttonDismissalPolicies = new boolean[buttons.length];
        for (int i=0; i < buttonDismissalPolicies.length; i++) {
            // By default every button closes the dialog and has no extra action.
            buttonDismissalPolicies[i] = true;
        }
        ActionListener[] buttonActions = new ActionListener[buttons.length];
        for (int i=0; i < buttonActions.length; i++) {
            buttonActions[i] = null;
        }
        return showDialog(component, dialogTitle, icon, msg, scrollingPanel, 
                buttons, buttonDismissalPolicies, buttonActions, font, 
                preCancelKey, preferenceKey, requireOK, equalize, false);
    }
    static public int showDialog(Component component, String dialogTitle,
            Icon icon, String msg, String scrollingPanel, 
            String[] buttons, boolean[] buttonDismissalPolicies, 
            ActionListener[] buttonActions, Font font, String preCancelKey, String preferenceKey,
            boolean requireOK, boolean equalize, boolean keepForUpdating) { 

    	// Off the event dispatch thread the dialog is handed to a Swing timer and this thread
    	// polls until a result exists; the timed wait means a missed notify costs at most 50 ms.
    	if (!SwingUtilities.isEventDispatchThread()) {
    		// delegate this asynchronously to the event dispatch thread, but
    		// wait for the dialog to be accepted or canceled.
    		Thread currentThread = Thread.currentThread();
    		ShowDialogTimer showTimer = new ShowDialogTimer(component, dialogTitle,
                    icon, msg, scrollingPanel, buttons, buttonDismissalPolicies, 
                    buttonActions, font, preCancelKey, preferenceKey, requireOK, equalize, 
                    keepForUpdating, currentThread);
    		showTimer.start();
    		// Interrupts are swallowed here, so the calling thread keeps waiting until the dialog
    		// has been answered.
    		while (showTimer.getReturnValue() == null) {
    			try {
    				synchronized(currentThread) {
        				currentThread.wait(50);
    				}
    			} catch (InterruptedException e) {}
    		}

    		return showTimer.getReturnValue().intValue();
    	}

        // Stored preference keys share the "messageDialog." prefix, which is what
        // clearAutomaticResponses and areAutomaticResponsesDefined look up as a family.
        if (preferenceKey != null) {
            preferenceKey = "messageDialog." + preferenceKey;
        }

        if (preCancelKey != null) {
            preCancelKey = "messageDialog." + preCancelKey;
        }

        contructingDialog = true;


        // has user already said never mind to this query?
        if ((preferenceKey != null) && 
                (PreferenceManager.roaming != null) && 
                PreferenceManager.roaming.isDefined(preferenceKey)) {
            // A stored "don't show again" answer is returned without building any dialog; that
            // stored value is -1.
            contructingDialog = false;
            return PreferenceManager.roaming.getInt(preferenceKey, -1);
        }
        if ((preCancelKey != null) && 
                (PreferenceManager.roaming != null) && 
                PreferenceManager.roaming.isDefined(preCancelKey)) {
            // A stored "always apply" answer returns the button index remembered earlier.
            contructingDialog = false;
            return PreferenceManager.roaming.getInt(preCancelKey, -1);
        }

        // A one-element array, so the anonymous button listener can write the result back to this
        // method.
        final int returnValue[] = new int[1];

        // If a currentDialog is still showing and is modal,
        // then we use it as the parent component for the new dialog.
        final AbstractDialog d;
        // A modal message that is still open becomes the parent, so the new dialog is not hidden
        // behind it.
        if (currentDialog != null && currentDialog.isModal()) {
            d = AbstractDialogFactory.getGlobal().createDialog(currentDialog);
            if (Debugger.isDebugging()) {
                System.err.println("Showing a message while another message is showing.");
                Thread.dumpStack();
            }
        } else {
            d = AbstractDialogFactory.getGlobal().createDialog(component);
        }
        d.setTitle(dialogTitle);

        // Remember the previous current dialog so it can be restored once this one closes
        final AbstractDialog dialog = d;
        // Saved here and restored after the blocking setVisible call, so nested messages unwind to
        // the outer dialog.
        final JDialog existingCurrentDialog;
        if (currentDialog == null) {
        	existingCurrentDialog = null;
        } else {
        	existingCurrentDialog = currentDialog; 
        }
        
        if (dialog instanceof JDialog) {
        	currentDialog = (JDialog)dialog;
        } else {
        	currentDialog = null;
        }
        if (keepForUpdating) {
            dialogToUpdate = currentDialog;
        }
        // From here on, isMessageShowing depends on currentDialog instead of this flag.
        contructingDialog = false;
        // Stays -1 if the dialog is closed without pressing a button.
        returnValue[0] = -1;

        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The index counts only JButtons among the parent's children, in their order, so
                // it matches the buttons array only if the panel adds the buttons in array order.
                JButton b = (JButton)e.getSource();
                Container c = b.getParent();
                int i = 0;
                for (int index=0; index < c.getComponentCount(); index++) {
                    Component c2 = c.getComponent(index);
                    if (c2 instanceof JButton) {
                        if (c2 == b) {
                            returnValue[0] = i;
                        } else {
                            i++;
                        }
                    }
                }
                // The per-button action runs before the dialog hides; a button whose dismissal
                // policy is false keeps the dialog open.
                if (buttonActions[returnValue[0]] != null) {
                    buttonActions[returnValue[0]].actionPerformed(e);
                }
                if (buttonDismissalPolicies[returnValue[0]]) {
                    dialog.setVisible(false);
                }
            }
        };

        // Built after the prefixed keys are set, so the panel receives the same keys that are
        // later written to preferences.
        final MessageDialogPanel mp = new MessageDialogPanel(icon, msg, scrollingPanel, 
        		font, preCancelKey, preferenceKey, buttons, requireOK, buttonListener, equalize);
        dialog.getContentPane().add(mp);
        mp.updateDefaultButton(dialog.getRootPane());
        dialog.pack();
        dialog.setLocationRelativeTo(component);
        dialog.setResizable(false);
        dialog.getContentPane().invalidate();
        dialog.getContentPane().validate();
        dialog.getContentPane().repaint();

        // short delay before the dialog shows up
        try {
            // Waits 100 ms on the event dispatch thread before the dialog appears.
            Thread.sleep(100);
        } catch (InterruptedException e) {}
        // Blocks here until the dialog is hidden.
        dialog.setVisible(true);
        // Restored as soon as the modal dialog closes, whatever button was pressed.
        currentDialog = existingCurrentDialog;

        // Choices are only remembered when a button was actually pressed, not when the window was
        // closed.
        if (returnValue[0] != -1) {
            // if the dont show again option was selected, remember not to show this dialog
            if ((preferenceKey != null) && mp.isDontShowAgainSelected()) {
                // Stored as -1, so later calls return -1 rather than a button index.
                PreferenceManager.roaming.setInt(preferenceKey, -1);
            }        

            // if the always apply option was selected, remember the chosen button for this key
            if ((preCancelKey != null) && mp.isAlwaysApplySelected()) {
                PreferenceManager.roaming.setInt(preCancelKey, returnValue[0]);
            }
        }
        return returnValue[0];
    }    

    /**
     * True while a dialog is being built as well as while one is open.
     */
    static public boolean isMessageShowing() {
        return (contructingDialog || currentDialog != null);
    }
}
