package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.Saveable;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Extend SaveablePanel to create panels with a load method, which sets the
 *panel's components to reflect the current model, and a save method, which
 *reads the current state of components into the model. showDialog hosts the
 *panel in a dialog with OK, Cancel and Revert buttons.
 */

public abstract class SaveablePanel extends JPanel implements Saveable
{
	public static String cancel = Strings.Get("cancel");
	public static String ok = Strings.Get("ok");
	public static String revert = Strings.Get("revert");
	public static String error = Strings.Get("error");

	/** The return codes from showDialog:
	 */
public final static int SAVED = 1;
public final static int CANCELLED = 2;
public final static int ERROR_WHILE_SAVING = 3;

	/**
	 * Sets the components from the model; revert calls it by default.
	 */
	public abstract void load() throws Exception;
	
	protected String getOKText()
	{	return ok;
	}
	
	protected String getOKTipText()
	{	return null;
	}
	
	protected String getCancelTipText()
	{	return null;
	}
	
	protected String getRevertTipText()
	{	return null;
	}
	
	protected String getCancelText()
	{	return cancel;
	}
	
	protected String getRevertText()
	{	return revert;
	}

	protected boolean isCachingDialog()
	{ return true;
	}

/** Shows this panel in a modal, resizable dialog.
 */
public int showDialog(Window host, String name)
{	return showDialog(host,name,true, true);
}


private boolean done = false;
protected int returnValue = 0;
protected Hashtable dialogTable = new Hashtable();
	private final Object nullObjectKey = new Object();
	private JPanel contents;
	private GridBagConstraints mainConstraints;
	private RoundedBorder roundedBorder;
	private Color bkgnd;
	JFrame host;
	private final boolean addedListener = false;
	
	// Added to this panel in showDialog.
	// Re-packs the enclosing dialog when the panel's size changes,
	// unless that dialog is resizable.
	
	private final ComponentListener packingListener = new ComponentListener(){
		public void componentMoved(ComponentEvent e){}
		Dimension lastSize = null;
		public void componentResized(ComponentEvent e)
		{
			// Only a real change of size re-packs; repeated resize events at the same size are
			// ignored.
			if(lastSize == null || !lastSize.equals(getSize()))
			{	lastSize = getSize();
				Container p = SaveablePanel.this.getParent();
				// Walks up to the nearest enclosing JDialog; if there is none, nothing is packed.
				while(!(p instanceof JDialog) && p != null)
				{	p = p.getParent();
					}
				if(p == null) return;
				JDialog d = (JDialog)p;
				// A resizable dialog keeps the size the user chose, so only fixed-size dialogs
				// shrink or grow with the panel.
				if(!d.isResizable()) d.pack();
				}
			}
		public void componentShown(ComponentEvent e){}
		public void componentHidden(ComponentEvent e){}
		};	

		private JComponent [] buttonArray;
		private Hashtable originalButtonSizes;
		
/** Returns false; subclasses may override this.
 */
public boolean handleCloseRequest()
{	return false;
	}


/* revert can be overridden by any means, but the default implementation just reloads the component.
*/

protected void revert()
{	 try
	 {	load();
	 } catch(Exception ex)
		{
		Window w = null;
		Component c = this;
		// Hides the enclosing window while the error dialog shows, then shows it again; without a
		// window the load error goes unreported.
		while(c != null && w == null)
			{	if(c instanceof Window) w = (Window)c;
				c = c.getParent();
				};
		if(w != null) {
			w.setVisible(false);
			System.err.println("SaveablePanel: " + ex);
			ErrorDialog.show(ex,error,false);
			w.setVisible(true);
			}
		  }  	

	}

boolean buttonListenersAdded = false;

final JButton okButton = new JButton();
final JButton cancelButton = new JButton();
final JButton revertButton = new JButton();

/** The button listeners are added the first time showDialog is called.
 */
public int showDialog(Window host, String name, boolean modal, boolean resizable)
{	addComponentListener(packingListener);
	// A null host is stored under a private sentinel key, so all hostless calls share one cached
	// dialog.
	Object hashKey = host;
	if(hashKey == null) hashKey = nullObjectKey;

		
	JDialog d = (JDialog)dialogTable.get(hashKey);
	if(d == null)
	{	
	if(borderIsVisible);

	if(host instanceof JDialog)
			d= new JDialog((JDialog)host, name, modal);
			else if (host instanceof JFrame)
			d = new JDialog((JFrame)host, name, modal);
			else d = new JDialog(new JFrame(name), name, modal);
			if(isCachingDialog()) dialogTable.put(hashKey,d);

		final JDialog dialog = d;
		
		String okText = getOKText();
		String cancelText =  getCancelText();
		String revertText = getRevertText();
		//create the listener
		
		
		ActionListener actionListener = new ActionListener()
		{	public void actionPerformed(ActionEvent e)
			{ Window w = SwingUtilities.getWindowAncestor((Component)e.getSource());
			// Ignores button presses after the dialog has already finished or been closed.
			if(done) return; //race prophylaxis

			if (e.getSource() == okButton)
			{	try
				{	
					// When save() returns false the dialog stays open and nothing is returned yet.
					if (!save()) return;
					w.setVisible(false);
					returnValue = SAVED;
				} catch(Exception ex)
					{	 w.setVisible(false);
						ErrorManager.println(ex);
						ErrorDialog.show(ex,error,false);
						returnValue = ERROR_WHILE_SAVING;
					}
					// Set after OK in both the success and the error case, which ends the polling
					// loop for non-modal dialogs.
					done = true;
				}
				else if (e.getSource() == cancelButton)	
				{	returnValue = CANCELLED;
					w.setVisible(false);
					done = true;
					} else if (e.getSource() == revertButton)
					{	revert();
						}
				
			} //action
		};

		//end listener creation
			
		if(contents == null) contents = new JPanel(new GridBagLayout());
		else contents.removeAll();
		if(mainConstraints == null)
		{	mainConstraints = new GridBagConstraints();
			mainConstraints.anchor = GridBagConstraints.CENTER;
			mainConstraints.fill = GridBagConstraints.BOTH;
			mainConstraints.gridheight = 1;
			mainConstraints.gridwidth = GridBagConstraints.REMAINDER;
			mainConstraints.gridx = 0;
			mainConstraints.gridy = 0;
			mainConstraints.insets = new Insets(5,5,5,5);
			mainConstraints.ipadx = 0;
			mainConstraints.ipady = 0;
			mainConstraints.weightx = 1.0;
			mainConstraints.weighty = 1.0;
		}
		
		contents.add(this,mainConstraints);
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 1;
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		gbc.weightx = 1.0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
			//add the buttons left to right: revert, cancel, ok
			if(revertText != null)
		{	contents.add(revertButton, gbc);
			// Only the leftmost added button has horizontal weight, so it takes the spare width
			// and pushes the others to the right.
			gbc.gridx++;
			gbc.weightx = 0.0;
		}
		
		if(cancelText != null)
		{	contents.add(cancelButton, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
		}
		
			if(okText!=null) contents.add(okButton, gbc);
		

			buttonArray = new JComponent[] {okButton, cancelButton, revertButton};
					
		//add the listeners
			if(!buttonListenersAdded) {
				buttonListenersAdded = true;
				okButton.addActionListener(actionListener);
				cancelButton.addActionListener(actionListener);
				revertButton.addActionListener(actionListener);
			}
					
		okButton.setDefaultCapable(true);
		dialog.getRootPane().setDefaultButton(okButton);
		dialog.setContentPane(contents);
		
		if(borderIsVisible)
		{	
				MiscAWT.tintPanel(this, bkgnd);
		}
		
	} else
	{	if(this.getParent() != contents) this.getParent().remove(this);
		contents.add(this,mainConstraints);
			 d.setContentPane(contents);
		}

	okButton.setText(getOKText());
	cancelButton.setText(getCancelText());
	revertButton.setText(getRevertText());
	okButton.setToolTipText(getOKTipText());
	cancelButton.setToolTipText(getCancelTipText());
	revertButton.setToolTipText(getRevertTipText());

	// Sizes are recorded before equalizeButtons runs and reapplied on every showing, so equalizing
	// never stacks on already enlarged sizes.
	if(originalButtonSizes == null)
	{	originalButtonSizes = new Hashtable();
		originalButtonSizes.put(okButton, okButton.getPreferredSize());
		originalButtonSizes.put(cancelButton, cancelButton.getPreferredSize());
		originalButtonSizes.put(revertButton, revertButton.getPreferredSize());
		
		}
	
	d.setResizable(resizable);
	d.setTitle(name);

//restore original button sizes

	Enumeration e = originalButtonSizes.keys();
	while(e.hasMoreElements())
	{	JButton b = (JButton)e.nextElement();
		b.setPreferredSize((Dimension)(originalButtonSizes.get(b)));
		}
	// Dialog font size is set only while showing; afterwards it is set with -1f.
	MiscAWT.setFontSize(contents, MiscAWT.getDialogFontSize(), true);
	MiscAWT.equalizeButtons(buttonArray);
	d.pack(); //minimum size to fit.
	WindowManager.centerWindow(d);
	
	
	// Cleared before showing; OK, Cancel or closing the window sets it again.
	done = false; //re-entrant flag
	d.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e)
			{ returnValue = CANCELLED;
				done = true;
			}
			});

	d.setVisible(true);
	MiscAWT.setFontSize(contents,-1f, true);
	
	// A modal setVisible blocks until closed; for non-modal dialogs this thread polls every 250 ms
	// until done is set. On the event thread a secondary loop polls instead, so that button presses
	// and closing are still dispatched meanwhile.
	if(!d.isModal())
	{	if(SwingUtilities.isEventDispatchThread())
		{	final SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			Timer poll = new Timer(250, new ActionListener(){
				public void actionPerformed(ActionEvent e)
				{	if(done) loop.exit();
				}
				});
			poll.start();
			loop.enter();
			poll.stop();
		} else while(!done)
		{	try
				{ Thread.sleep(250);
				} catch(InterruptedException ie)
				{	Thread.yield();
				}
			}
	}
	// Non-cached dialogs are disposed after each showing, so a new one is built next time.
	if(!(isCachingDialog())) d.dispose();
		return returnValue;
	}



	/**
	 * Changes the locale of the shared default strings and reloads the static button labels,
	 * affecting every panel.
	 */
	public static void updateStaticLocale(Locale locale)
	{	Strings.getDefaultStrings().setLocale(locale);
		cancel = Strings.Get("cancel");
		ok = Strings.Get("ok");
		revert = Strings.Get("revert");
		error = Strings.Get("error");
	}
	
	public void updateLocale(Locale locale)
	{	updateStaticLocale(locale);
		okButton.setText(getOKText());
			cancelButton.setText(getCancelText());
			revertButton.setText(getRevertText());
			okButton.setToolTipText(getOKTipText());
			cancelButton.setToolTipText(getCancelTipText());
			revertButton.setToolTipText(getRevertTipText());
			
			// Dropping the stored sizes makes the next showDialog measure the buttons again with
			// the new text.
			originalButtonSizes = null; //force size ref to be replaced
			okButton.setPreferredSize(null);
			cancelButton.setPreferredSize(null);
			revertButton.setPreferredSize(null);
	}

	public boolean borderIsVisible = false;
	
	public void setBorderVisible(boolean b)
	{	borderIsVisible = b;
		}
		
}
