/*
 * Modal K12Share browser: the static showDialog methods put a pane in a dialog, bind Escape (and
 * Command-Period on Mac) to hide it, block until it closes, then read the chosen location from the
 * pane's MyK12ShareLocationPaneUI. That UI receives the filter, mode, editor and failure handler.
 * The isInitialized flag keeps updateUI from installing a UI until a constructor sets it. main
 * shows the listing dialog as a demo.
 */
package com.t4l.export;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.location.GraphicCache;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOSelectionModel;
import com.t4l.io.location.LocationHistory;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.MockWebBlender;
import com.t4l.plaf.LocationPaneUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.location.LocationPane;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class MyK12ShareLocationPane extends LocationPane {
	
	public enum Mode { SAVE, SAVEAS, OPEN, LIST, LIST_PANEL }
	
	private static final String uiClassID = "MyK12ShareLocationPaneUI";
	
	private boolean isInitialized = false;
	
	public static void showDialog(Frame parent) {
		// Hides K12Share project entries whose extension matches the "native" suffix, and defers
		// every other location to the plain suffix filter.
		IOLocationFilter nonNativeFilter = new SuffixIOLocationFilter(new String[] { "native" }, true, false) {
			public IOLocation filter(IOLocation loc) {
				if(loc instanceof K12ShareProjectLocation) {
					String extension = ((K12ShareProjectLocation)loc).getExtension();
					if(!suffixMatches(extension))
						return loc;
					return null;
				}
				else return super.filter(loc);
			}
		};
		// LIST mode makes showDialog return null, so nothing is kept; the non-null filter makes it
		// use the filtered constructor.
		showDialog(parent, nonNativeFilter, Mode.LIST, null, null, null, null, null);
	}
	
	public static IOLocation showDialog(Frame parent, IOLocationFilter filter, Mode mode, ApplicationFrame<?> appFrame, DocumentEditor docWriter, String previouslySavedFileName, String defaultSuffix, ActionListener failureHandler) {
		final JDialog d = new JDialog(parent);
		d.setTitle(Strings.DEFAULT.get("WebBlender.myK12ShareMenuItem"));
		d.setModal(true);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		AbstractAction escapeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				d.setVisible(false);
			}
		};
		d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escapeKey, escapeKey);
		d.getRootPane().getActionMap().put(escapeKey, escapeAction);
		if(OSTricks.usingMac)
			d.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(commandPeriodKey, escapeKey);
		MyK12ShareLocationPane pane = null;
		// Without a filter the default pane is built, and the mode, editor, file name and suffix
		// never reach it.
		if(filter != null)
			pane = new MyK12ShareLocationPane(filter, mode, appFrame, docWriter, previouslySavedFileName, defaultSuffix);
		else pane = new MyK12ShareLocationPane();
		if(mode == Mode.SAVE || mode == Mode.SAVEAS) {
			// For saving, the commit button's dismiss-window property is set false. A given
			// failure handler is wrapped so that it hides the dialog first, letting the blocked
			// modal call return, and then runs the caller's handler.
			pane.putClientProperty("saveLocation.commitButton.dismissWindow", Boolean.valueOf(false));
			if(failureHandler != null) {
				final ActionListener originalFailureHandler = failureHandler;
				failureHandler = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						d.setVisible(false);
						originalFailureHandler.actionPerformed(e);
					}
				};
			}
		}
		pane.getUI().setFailureHandler(failureHandler);
		d.getContentPane().add(pane);
		d.pack();
		d.setLocationRelativeTo(parent);
		// Being modal, this call blocks until the dialog is hidden or disposed, which is why the
		// UI's result can be read straight after it.
		d.setVisible(true);
		// SAVE and SAVEAS return the save target, OPEN returns the location to open, and LIST or
		// LIST_PANEL return null.
		if(mode == Mode.SAVE || mode == Mode.SAVEAS)
			return pane.getUI().getUserSelection();
		else if(mode == Mode.OPEN)
			return pane.getUI().getLocationToOpen();
		else return null;
	}
	
	public MyK12ShareLocationPane() { this(true); }
	/**
	 * Chains to the three-argument constructor and sets the flag only afterwards, so a UI is
	 * installed here only when initUI is true.
	 */
	public MyK12ShareLocationPane(boolean initUI) {
		this(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
		isInitialized = true;
		if(initUI)
			updateUI();
	}
	/**
	 * Leaves isInitialized false, so updateUI does nothing and this constructor alone installs no
	 * UI.
	 */
	public MyK12ShareLocationPane(LocationHistory directoryStack, IOSelectionModel selectionModel, GraphicCache graphicCache) {
		super(directoryStack, selectionModel, graphicCache);
	}
	public MyK12ShareLocationPane(IOLocationFilter filter, Mode mode,ApplicationFrame<?> appFrame, DocumentEditor docWriter, String previouslySavedFileName, String defaultSuffix) {
		super(new LocationHistory(), new IOSelectionModel(false), new GraphicCache());
		// The flag is set only after this UI is installed. A later updateUI call would replace it
		// with a UI built from the pane alone, without the filter and mode.
		MyK12ShareLocationPaneUI paneUI = new MyK12ShareLocationPaneUI(this, filter, mode, appFrame, docWriter, previouslySavedFileName, defaultSuffix);
		setUI(paneUI);
		isInitialized = true;
	}
	
	public String getUIClassID() { return uiClassID; }
	public void updateUI() {
		if(!isInitialized)
			return;
		try {
			setUI(new MyK12ShareLocationPaneUI(this));
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Throwable t) {
			RuntimeException e = new RuntimeException();
			e.initCause(t);
			throw e;
		}
	}
	
	public void setUI(MyK12ShareLocationPaneUI ui) { super.setUI(ui); }
	public MyK12ShareLocationPaneUI getUI() { return (MyK12ShareLocationPaneUI)ui; }
	
	/**
	 * Here for ease in calling in some contexts.
	 * @return the object typically used when calling getUI()
	 */
	public LocationPaneUI getLocationPaneUI() { return getUI(); }
	
	public static void main(String[] args) throws IOException {
		PreferenceManager.initialize("DemoGUI", "DemoGUIHidden");
		Application.runtimeInstance = new MockWebBlender();
		Application.setLookAndFeel();
		// Shows the dialog on the event dispatch thread and exits once the modal dialog closes.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				showDialog(frame);
				System.exit(0);
			}
		});
	}
}
