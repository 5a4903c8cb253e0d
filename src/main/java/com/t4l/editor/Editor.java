package com.t4l.editor;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.CombinedAction;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.job.JobManager;
import com.t4l.plaf.ColorableSeparatorUI;
import com.t4l.swing.ColorWell;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.controls.EyedropperListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class Editor implements Localizable {

	/***
	 * A pair consisting of a LocalizedCheckBox and LocalizedLabel that behaves as one button when the label is clicked.
	 */
	public static class SplitCheckBox {
		public final LocalizedCheckBox checkBox;   // this is never null
		public final LocalizedLabel label;         // this is never null
		public final LocalizedString labelText;
		
		/** If tooltipKey is null the check box's and label's tooltips will be set to labelKey+"Tip". */
		public SplitCheckBox(LocalizedCheckBox checkBox, LocalizedLabel label, String labelKey, String tooltipKey) {
			// A null labelKey is rejected at once, because both the label text and the default
			// tooltip key are built from it.
			if(labelKey == null) {
				throw new NullPointerException();
			}
			if(tooltipKey == null) {
				tooltipKey = labelKey+"Tip";
			}

			this.checkBox = (checkBox == null ? new LocalizedCheckBox("") : checkBox);
			this.label = (label == null ? new LocalizedLabel() : label);

			// The check box itself carries no text; the separate label shows the caption and
			// toggles the box when clicked.
			this.checkBox.setText(new LocalizedString.Trivial(""));
			labelText = new LocalizedString.Basic(labelKey);
			this.label.setText(labelText);

			this.label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					SplitCheckBox.this.checkBox.doClick();
				}
			});
			
			this.label.setToolTipText(new LocalizedString.Basic(tooltipKey));
			this.checkBox.setToolTipText(new LocalizedString.Basic(tooltipKey));
		}
	}
	
	protected static final String COMPONENT_BUFFERING = "componentBuffering";
	
	public final void updateLocale(Locale l) {
		updateEditorLocale(l);
	}
	
	public static Font defaultFont = UIManager.getFont("Label.font").deriveFont(11f);
	
	public static int shortcutKeyMask;
	
	public static final Insets normalInsets = new Insets(3, 3, 2, 3);
	public static final Insets indentInsets = new Insets(3, 13, 2, 3);

	/** Localizes every non-null component returned by getComponents(). */
	public void updateEditorLocale(Locale l) {
		if(l == null) {
			return;
		}
		
		JComponent[][] components = getComponents();

		if(components == null || components.length == 0) {
			return;
		}

		for(int row=0; row<components.length; ++row) {
			for(int comp=0; comp<components[row].length; ++comp) {
				if(components[row][comp] != null) {
					Localization.update(components[row][comp], l);
				}
			}
		}
	}
	
	/** Keeps the list's selection visible when the scrollpane is shown or resized.
	 * @throws IllegalArgumentException if the scrollpane's view is not a list. */
	public static void scrollListSelectionToVisible(JScrollPane c) {
		if(c.getViewport().getView() instanceof JList == false) {
			throw new IllegalArgumentException("This can only be applied to lists.");
		}
		c.addComponentListener(new ComponentListener() {
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {
				scrollRectToVisible(e);
			}
			public void componentShown(ComponentEvent e) {
				scrollRectToVisible(e);
			}
			private void scrollRectToVisible(ComponentEvent e) {
				JScrollPane c = (JScrollPane)e.getSource();
				JViewport v = c.getViewport();
				JList list = (JList)v.getView();
				// getCellBounds returns null when nothing is selected, because the min index is
				// then -1.
				Rectangle r = list.getCellBounds(list.getMinSelectionIndex(), list.getMaxSelectionIndex());
				if(r == null) {
					return; // nothing selected
				}
				Rectangle r2 = v.getViewRect();
				if(r2.contains(r)) {
					return;
				}
				// If the selection ends below the view, the view scrolls down just far enough to
				// show its bottom. Example: a view from y=0 to 100 and a cell ending at 130 moves
				// to y=30. Otherwise the top of the selection is scrolled to the top.
				if(r.y+r.height > r2.y+r2.height) {
					int offset = (r.y+r.height)-r2.y-r2.height;
					v.setViewPosition(new Point(r.x, r2.y+offset));
				}
				else {
					v.setViewPosition(new Point(r.x, r.y));
				}
			}
		});
	}
	
	private final SelectionListener selectionChangeListener = new SelectionListener() {
		Runnable updateRunnable = new Runnable() {
			public void run() {
				updateComponents();
			}
		};
		public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
			// The update is sent to the event thread only while this editor should be shown.
			if(shouldShow()) {
				MiscAWT.runInEventDispatchThread(true, false, updateRunnable);
			}
		}
	};
	
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString) {
		return makeMenuItem(name, shortcutString, false);
	}
	
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString, String key) {
		return makeMenuItem(name, shortcutString, false, key);
	}
	
	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString, boolean opensDialog) {
		return makeMenuItem(name, shortcutString, opensDialog, null);
	}
	
	public static JPanel createPanel(JComponent c1, JComponent c2, JComponent c3, JComponent c4) {
		return createPanel(new JComponent[] {c1, c2, c3, c4});
	}
	
	public static JPanel createPanel(JComponent c1, JComponent c2, JComponent c3) {
		return createPanel(new JComponent[] {c1, c2, c3});
	}
	
	public static JPanel createPanel(JComponent c1, JComponent c2) {
		return createPanel(new JComponent[] {c1, c2});
	}
	
	public static JPanel createAlignedPanel(JComponent c1, JComponent[] c2s) {
		JPanel fluff = new JPanel(); // some fluff to absorb the slack
		fluff.setOpaque(false);

		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		c.anchor = GridBagConstraints.WEST;
		panel.add(c1, c);
		
		c.gridx++;
		c.weightx = 1;
		panel.add(fluff, c);
		
		c.weightx = 0;
		c.gridx++;
		c.anchor = GridBagConstraints.EAST;
		// All trailing components share the same grid cell, so they overlap instead of lining up
		// in a row.
		for(int i=0; i<c2s.length; ++i) {
			panel.add(c2s[i], c);
		}
		
		panel.setOpaque(false);
		// The preferred width is capped at 50 while the height is kept. The panel then does not
		// widen its container, and the fluff column takes up the extra space.
		Dimension d = panel.getPreferredSize();
		d.width = 50;
		panel.setPreferredSize(d);
		
		return panel;
	}
	
	public static JPanel createAlignedPanel(JComponent c1, JComponent c2) {
		return createAlignedPanel(c1, new JComponent[] {c2});
	}
	
	public static JPanel createPanel(JComponent[] array) {
		JPanel panel = new JPanel(new GridBagLayout());
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 0;
		if(array.length == 1) {
			panel.add(array[0], c);
		}
		else if(array.length > 1) {
			// The first component has only a right gap, the last only a left gap, and middle ones
			// both, so neighbours end up 6 pixels apart.
			for(int i=0; i<array.length; ++i) {
				if(i == 0) {
					c.insets.right = 3;
					c.insets.left = 0;
				}
				else if(i == array.length-1) {
					c.insets.right = 0;
					c.insets.left = 3;
				}
				else {
					c.insets.left = 3;
					c.insets.right = 3;
				}
				c.gridx = i;
				panel.add(array[i], c);
			}
		}
		panel.setOpaque(false);
		return panel;
	}

	public static LocalizedMenuItem makeMenuItem(String name, String shortcutString, boolean opensDialog, String key) {
		// A leading "*" is dropped before the key is read. Any further characters after the key
		// character add Shift to the accelerator.
		if(shortcutString != null && shortcutString.startsWith("*")) {
			shortcutString = shortcutString.substring(1);
		}
		
		String suffix="";
		if(opensDialog) {
			suffix="...";
		}

		LocalizedMenuItem item = new LocalizedMenuItem(key == null ? name : key,  suffix);

		if(shortcutString != null) {
			char shortcutKey = shortcutString.charAt(0);
			KeyStroke ks;
			// Brackets are mapped to their key codes directly instead of being parsed from a
			// string.
			if(shortcutKey == '[') {
				ks = KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0);
			}
			else if(shortcutKey == ']') {
				ks = KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0);
			}
			else {
				ks = KeyStroke.getKeyStroke(shortcutKey+"");
			}
			// On Windows the shortcut's key code also serves as the menu mnemonic.
			if(OSTricks.usingWindows && ks != null) {
				int i = ks.getKeyCode();
				item.setMnemonic(i);
			}

			int extraMask = 0;		
			if(shortcutString.length() > 1) {
				extraMask = Event.SHIFT_MASK;
			}

			item.setAccelerator(KeyStroke.getKeyStroke(shortcutKey, shortcutKeyMask + extraMask));
		}
		return item;
	}

	protected final SelectionModel selectionModel;

	protected final ApplicationFrame appFrame;

	protected final Inspector inspector;

	protected ScrollablePreview.WorkspaceMode[] workspaceModes;

	public Editor(ApplicationFrame appFrame) {
		this(appFrame, null, null);
	}

	public Editor(ApplicationFrame<?> appFrame, Inspector inspector, ScrollablePreview.WorkspaceMode[] workspaceModes) {
		this.appFrame = appFrame;

		this.inspector = inspector;
		// By default the editor shows in the default, cropping and move modes. The array is
		// copied, so later changes to the caller's array have no effect.
		if(workspaceModes == null) {
			workspaceModes = new ScrollablePreview.WorkspaceMode[] {
				ScrollablePreview.DEFAULT_MODE,	VisualCanvasPanel.CROPPING_MODE, VisualCanvasPanel.MOVE_MODE
			};
		}
		this.workspaceModes = new ScrollablePreview.WorkspaceMode[workspaceModes.length];
		System.arraycopy(workspaceModes, 0, this.workspaceModes, 0, workspaceModes.length);

		this.selectionModel = appFrame.getSelectionModel();
		this.selectionModel.addChangeListener(selectionChangeListener);
		UpdateModel updateModel = createUpdateModel();
		if(updateModel != null) {
			appFrame.getDocumentManager().addActionListener(new EditorActionListener(updateModel));
		}

		// Fields are named later, after the subclass constructor has assigned them; here in the
		// base constructor they are still null.
		MiscAWT.invokeLater(new Runnable() {
			public void run() {
				nameFields();
			}
		});
	}

	/** Unnamed JComponent fields are named according to their variable name in the class. This method
	 * covers the fields of this class and all of its superclasses. */
	protected void nameFields() {
		Class<?> t = getClass();
		while(t != null) {
			Field[] fields = t.getDeclaredFields();
			for(Field f : fields) {
				// Private fields of every class up to Object are read, so each named JComponent
				// field gets its field name unless it already has a name.
				f.setAccessible(true);
				try {
					Object obj = f.get(this);
					if(JComponent.class.isInstance(obj)) {
						JComponent jc = (JComponent)obj;
						if(jc.getName() == null) {
							jc.setName(f.getName());
						}
					}
				}
				catch(IllegalArgumentException e) {
					e.printStackTrace();
				}
				catch(IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			t = t.getSuperclass(); // pull the next superclass
		}
	}

	/** Shows or hides all components of a row.
	 * @param row the row for which to set visibility; this should be 0 or greater */
	protected void setRowVisible(int row, boolean visible) {
		JComponent[][] comps = getComponents();
		// A negative row, or one past the end of the array, throws an index exception.
		for(int column=0; column<comps[row].length; ++column) {
			if(comps[row][column] != null) {
				comps[row][column].setVisible(visible);
			}
		}
	}

	protected void showSubpanel(JComponent component, String nameKey) {
		showSubpanel(component, nameKey, null, false);
	}
	
	protected void showSubpanel(JComponent component, String nameKey, boolean stretchComponentToFillVertically) {
		showSubpanel(component, nameKey, null, stretchComponentToFillVertically);
	}

	/** @param bottomComponent a component to be anchored at the bottom of the sheet regardless of whether 
	 * <code>stretchComponentToFillVertically</code> is <code>true</code>.
	 * @param nameKey the key under which the panel is listed */
	protected void showSubpanel(JComponent component, String nameKey, JComponent bottomComponent, boolean stretchComponentToFillVertically) {
		getInspector().showSubpanel(this, component, nameKey, bottomComponent, stretchComponentToFillVertically);
	}

	protected void hideSubpanel() {
		Inspector inspector = getInspector();
		InspectorSheet[] sheets = inspector.getSheets();
		// Every sheet opened by this editor is removed; sheets belonging to other editors stay.
		for(int i=0; i<sheets.length; ++i) {
			if(sheets[i] instanceof EditorSubpanel) {
				EditorSubpanel es = (EditorSubpanel)sheets[i];
				if(es.getEditor() == this) {
					inspector.removeSheet(es);
				}
			}
		}
	}

	public Inspector getInspector() {
		if(inspector != null) {
			return inspector;
		}
		return appFrame.getInspector();
	}

	/**
	 * The value is truncated toward zero, not rounded. Example: round(2.468, 2) multiplies to
	 * 246.8, keeps 246 and gives "2.46". Results outside the int range are clamped.
	 */
	public static String round(double d, int places) {
		for(int i=0; i<places; ++i) {
			d *= 10;
		}
		int x = (int)d;
		d = x;
		for(int i=0; i<places; ++i) {
			d /= 10;
		}
		return Double.toString(d);
	}
	
	protected Long eventKey = null;
	protected Collection<? extends Lock> eventLocks = null;
	
	private static KeyListener keyEventKeyListener;
	private static FocusListener focusEventKeyListener;
	
	private static class MouseEventKeyListener extends MouseAdapter {
		Editor editor;
		MouseEventKeyListener(Editor e) {
			editor = e;
		}
		@Override
		public void mousePressed(MouseEvent e) {
			editor.eventKey = new Long(e.getWhen());
		}
		
	}
	
	/** @deprecated Use installListeners()
	 * This method needs to be called before calling installActionBufferingListeners(). */
	@Deprecated
	public void installEventKeyListeners(JComponent jc) {
		// Event-key listeners must come before the buffering listener on the same component. The
		// mouse press then records eventKey first, and the lock request made on that same press
		// uses the new key.
		MouseListener[] listeners = jc.getMouseListeners();
		for(MouseListener l : listeners) {
			if(l instanceof ActionBufferingListener) {
				throw new IllegalStateException("This method needs to be called before installActionBufferingListeners()");
			}
		}
		
		/* we call this before setting the listeners because a listener might fire instantly, before we set the property */
		jc.putClientProperty("editorOwner", this);

		jc.addMouseListener(new MouseEventKeyListener(this));
		
		if(jc instanceof JSpinner) {
			JSpinner spinner = (JSpinner)jc;
			// This assumes the spinner's editor is a JSpinner.DefaultEditor; any other editor type
			// throws a ClassCastException.
			JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor)spinner.getEditor();

			editor.getTextField().putClientProperty("editorOwner", this);

			editor.getTextField().addFocusListener(focusEventKeyListener);

			// The spinner's other children, such as its arrow buttons, are handled recursively.
			// Each of them also gets the mouse listener and the key listener.
			for(int i=0; i<spinner.getComponentCount(); ++i) {
				JComponent jc2 = (JComponent)spinner.getComponent(i);
				if(jc2 != editor) {
					installEventKeyListeners(jc2);
				}
			}
		}
		else if(jc instanceof JTextField) {
			jc.addFocusListener(focusEventKeyListener);
		}
		else {
			jc.addKeyListener(keyEventKeyListener);
		}
	}
	
	static {
		// default to the control key unless the toolkit reports its own menu shortcut mask
		shortcutKeyMask = 2;
		try {
			if(!GraphicsEnvironment.isHeadless()) {
				// The toolkit is not queried in headless mode, so the default mask is used there.
				shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		keyEventKeyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				JComponent jc = (JComponent)e.getSource();
				Editor editor = (Editor)jc.getClientProperty("editorOwner");
				if(editor != null) {
					editor.eventKey = new Long(e.getWhen());
					System.out.println("eventKey: keys : "+editor.eventKey);
				}
			}
		};
		
		focusEventKeyListener = new FocusListener() {
	        public void focusGained(FocusEvent e) {
	        	JComponent jc = (JComponent)e.getSource();
				Object obj = jc.getClientProperty("editorOwner");
				if(obj != null) {
					Editor editor = (Editor)obj;
					editor.eventKey = new Long(System.currentTimeMillis());
					System.out.println("eventKey: focus: "+editor.eventKey);
				}
	        }
	        public void focusLost(FocusEvent e) {
	        }
		};
		
		labelCellRenderer = new ListCellRenderer() {
			JLabel spareLabel;
			Border iconBorder, emptyBorder;
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus) {
				JLabel label=null; // using JLabel (and not just Object's toString()) will retain the icon
				if(value instanceof JLabel) {
					label = (JLabel)value;
					if(list != null) {
						label.setFont(list.getFont());
					}
				}
				else {
					// One shared label is reused for every non-label value, so the component
					// returned is only good until the next call.
					if(spareLabel == null) {
						spareLabel = new JLabel();
					}
					label = spareLabel;
					
					String s = "empty";
					if(value != null) {
						s = value.toString();
					}
					label.setText(s);
					
					if(list != null) {
						label.setFont(list.getFont());
					}
				}
				
				if(iconBorder == null) {
					iconBorder = new EmptyBorder(1, 3, 1, 1);
				}
				if(emptyBorder == null) {
					emptyBorder = new EmptyBorder(1, 1, 1, 1);
				}
				
				if(label.getIcon() == null) {
					label.setBorder(emptyBorder);
				}
				else {
					label.setBorder(iconBorder);
				}
				label.setOpaque(true);
				
				if(isSelected) {
					label.setForeground(OSTricks.usingLinux ? Color.black : SystemColor.textHighlightText);
					label.setBackground(OSTricks.usingLinux ? UIManager.getColor("List.selectionBackground") : SystemColor.textHighlight);
				}
				else {
					label.setBackground(Color.white);
					label.setForeground(SystemColor.textText);
					// On Mac with a Java version above 1.39, unselected rows use an opaque light
					// grey in place of the white set just above.
					if(OSTricks.usingMac && SystemConfiguration.getJavaVersion() > 1.39) {
						label.setOpaque(true);
						label.setBackground(new Color(244, 244, 244));
					}
					else {
						label.setOpaque(false);
					}
				}
				
				return label;
			}
		};
	}
	
	/** Returns the eventKey, a time in milliseconds. */
	public Object getEventKey() {
		return eventKey;
	}
	
	public static enum ComponentListenerType {
		ACTION_BUFFERING, EVENT_KEY, BACKGROUND_JOB
	}
	
	/** This can install multiple listeners, so such a thing is preferred over individual calls to the separate methods. */
	public void installListeners(JComponent jc, Set<ComponentListenerType> listenerTypes) {
		if(listenerTypes.contains(ComponentListenerType.EVENT_KEY)) {
			installEventKeyListeners(jc);
		}
		
		if(listenerTypes.contains(ComponentListenerType.ACTION_BUFFERING)) {
			installActionBufferingListeners(jc);
		}
		
		if(listenerTypes.contains(ComponentListenerType.BACKGROUND_JOB)) {
			installBackgroundJobSuppresionListeners(jc);
		}
	}
	
	/** @deprecated Use installListeners()
	 * While buffering, the component carries the client property COMPONENT_BUFFERING. */
	@Deprecated
	public void installActionBufferingListeners(JComponent jc) {
		/* we call this before setting the listeners because a listener might fire instantly, before we set the property */
		jc.putClientProperty("editorOwner", this);
		
		ActionBufferingListener m = new ActionBufferingListener(this, jc);
		jc.addMouseListener(m);
		
		/* the paintwell's color grid buffers on mouse presses too */
		if(jc instanceof PaintWell) {
			PaintWell p = (PaintWell)jc;
			p.getColorGrid().addMouseListener(m);
		}
		
		/* buffering lasts while the color well's dialog is active */
		if(jc instanceof ColorWell) {
			ColorWell cw = (ColorWell)jc;
			cw.addDialogListener(m);
		}
	}
	
	private static class ActionBufferingListener extends MouseAdapter implements ColorWell.DialogListener {
		Editor editor;
		JComponent jc;

		ActionBufferingListener(Editor editor, JComponent jc) {
			this.editor = editor;
			this.jc = jc;
		}
		
		protected long getEventKey() {
			// The eventKey field is unboxed here only after it has been checked for null.
			if(editor.getEventKey() == null) {
				return -1l;
			}
			return editor.eventKey;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			acquireLocksAndBuffer();
		}

		private void acquireLocksAndBuffer() {
			// Buffering locks are taken from the editor at press time, so they cover the selection
			// as it stood then.
			editor.eventLocks = editor.getBufferingLocks();
			long eventKey = getEventKey();

			/* locking start */
			if(editor.getDocumentEditor().getActionManager().acquireLocks(eventKey, editor.eventLocks)) {
				jc.putClientProperty(COMPONENT_BUFFERING, Boolean.TRUE);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			releaseLocksAndResume();
		}

		private void releaseLocksAndResume() {
			try {
				// A release without a matching acquire, for example a release that started outside
				// the component, does nothing but clear the state.
				if(editor.eventLocks != null) {
					long eventKey = getEventKey();
					/* locking end */
					editor.getDocumentEditor().getActionManager().releaseLocks(eventKey, editor.eventLocks);
					try {
						editor.getDocumentEditor().getActionManager().flushBufferedAction();
					}
					catch(Exception e1) {
						e1.printStackTrace();
					}
				}
			}
			finally {
				// The locks and the buffering mark are cleared even if releasing the locks throws.
				// A failure while flushing is only printed, so the release still completes.
				editor.eventLocks = null;
				jc.putClientProperty(COMPONENT_BUFFERING, null);
			}
		}
		
		public void dialogActivated() {
			acquireLocksAndBuffer();
		}

		public void dialogDeactivated() {
			releaseLocksAndResume();
		}
	}

	/** @deprecated Use installListeners()
	 * Disables background jobs while a mouse button or key is held down on the component. */
	@Deprecated
	protected void installBackgroundJobSuppresionListeners(JComponent jc) {
		MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Background jobs stay disabled until the matching release. A release that never
				// arrives leaves them disabled.
				JobManager.background.setEnabled(false);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				JobManager.background.setEnabled(true);
			}
		};
		KeyListener keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				JobManager.background.setEnabled(false);
			}
			@Override
			public void keyReleased(KeyEvent e) {
				JobManager.background.setEnabled(true);
			}
		};
		jc.addMouseListener(mouseListener);
		jc.addKeyListener(keyListener);
	}

	// ************* ACTIONS ************

	public void select(DocumentNode[] objects, boolean replaceSelection) {
		// When adding to the selection, nothing happens if every node is already selected.
		if(!replaceSelection && selectionModel.contains(objects)) {
			return;
		}
		
		/* nodes contained by a VisualScrollPane are replaced by the scroll pane itself */
		for(int i=0; i<objects.length; ++i) {
			// The array passed in is changed in place: the caller's entries are swapped for their
			// scroll-pane parents.
			if(objects[i].getParent() instanceof VisualScrollPane) {
				objects[i] = objects[i].getParent();
			}
		}
		
		selectionModel.setSelection(objects);
	}
	
	public SelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	public static boolean hasFocus(JComponent c) {
		if(c.hasFocus()) {
			return true;
		}
		
		for(int i=0; i<c.getComponentCount(); ++i) {
			Object t = c.getComponent(i);
			if(t instanceof JComponent && hasFocus((JComponent)t)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Rectangle2D getSelectionRectangle() {
		if(selectionModel == null) {
			throw new NullPointerException("This editor needs an established SelectionModel to get the bounds of the selection.");
		}
		
		Rectangle2D r = null;
		Object[] selection = selectionModel.getSelection();
		for(int i=0; i<selection.length; ++i) {
			if(selection[i] instanceof VisualComponent) {
				VisualComponent v = (VisualComponent)selection[i];
				if(r == null) {
					r = v.getBounds();
				}
				else {
					r.add(v.getBounds());
				}
			}
		}
		return r;
	}
	
	/** A list cell renderer that shows JLabel values as they are, other values by their toString(),
	 * and <code>"empty"</code> for <code>null</code>. */
	private static ListCellRenderer labelCellRenderer;
	
	public static ListCellRenderer getLabelCellRenderer() {
		return labelCellRenderer;
	}

	public boolean shouldShow() {
		if(appFrame.isCaptureMode() || appFrame.getVisualCanvasPanel() == null) {
			return false;
		}
		
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		boolean modePassed = false;
		
		/* the canvas must be in (or about to revert to) one of this editor's workspace modes */
		for(int i=0; i<workspaceModes.length && !modePassed; ++i) {
			// The canvas also passes if the eyedropper will return it to one of these modes.
			// Otherwise a brief eyedropper use would hide the editor.
			if(vcp.getMode() == workspaceModes[i] || EyedropperListener.getModeToRevertTo(vcp) == workspaceModes[i]) {
				modePassed = true;
			}
		}
		
		if(!modePassed) {
			return false;
		}
		
		return acceptsSelection();
	}
	
	/** When this behavior doesn't depend on the current selection in the model this will simply return <code>true</code>. */
	public abstract boolean acceptsSelection();
	
	public abstract boolean acceptsObject(DocumentNode o);
	
	public final boolean acceptsAllObjects(DocumentNode[] objects, boolean mustNotBeEmpty) {
		return this.acceptsAllObjects(Arrays.asList(objects), mustNotBeEmpty);
	}
	
	public final DocumentManager getDocumentManager() {
		return appFrame.getDocumentManager();
	}
	
	/** Returns the document edited by the current selected tab in the document manager. */
	public final DocumentEditor getDocumentEditor() {
		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		
		return docEditor;
	}
	
	/** Returns the canvas of the visual canvas panel, or <code>null</code> if there is no visual canvas panel. */
	public final VisualCanvas getVisualCanvas() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if(vcp == null) {
			return null;
		}
		return vcp.getCanvas();
	}
	
	/** Returns the application frame's visual canvas panel, which may be null. */
	public final VisualCanvasPanel getVisualCanvasPanel() {
		return appFrame.getVisualCanvasPanel();
	}
	
	/** @param mustNotBeEmpty if collection.size() is 0, this returns false */
	public final boolean acceptsAllObjects(Collection<DocumentNode> objects, boolean mustNotBeEmpty) {
		// An empty collection is accepted unless mustNotBeEmpty is set.
		if(mustNotBeEmpty && objects.size() == 0) {
			return false;
		}
		
		Iterator<DocumentNode> iter = objects.iterator();
		while(iter.hasNext()) {
			DocumentNode o = iter.next();
			if(acceptsObject(o) == false) {
				return false;
			}
		}
		return true;
	}
	
	/** Returns <code>true</code> only if the editor accepts the leading selection object in the selection model. */
	public final boolean acceptsLeadingSelection() {
		DocumentNode leading = getLeadingSelection();
		return acceptsObject(leading);
	}
	
	/** Returns true if all leaf nodes of the selection are accepted. */
	public final boolean acceptsLeafNodesInSelection(boolean mustBeNonEmpty) {
		DocumentNode[] selectionLeafNodes = getSelectionModel().getLeafObjects();
		return acceptsAllObjects(selectionLeafNodes, mustBeNonEmpty);
	}
	
	/** Returns <code>true</code> only if the editor accepts all nodes in the selection. */
	public final boolean acceptsAllInSelection(boolean mustNotBeEmpty) {
		DocumentNode[] selection = getSelection();	
		return acceptsAllObjects(selection, mustNotBeEmpty);
	}
	
	public DocumentNode getLeadingSelection() {
		return getSelectionModel().getLeadingSelection();
	}

	public DocumentNode[] getSelection() {
		return getSelectionModel().getSelection();
	}

	// ************* INSPECTOR *****************************************************

	public abstract void updateComponents();
	
	public abstract JComponent[][] getComponents(); // 1st included array: rows, 2nd array includes the components to place in each row

	/** Updates the contextual menu. By default this does nothing.
	 * @param menu the menu, containing items already, to update
	 * @param clickedObject the object that was clicked to summon this menu
	 * @param p the actual point that was clicked */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		return;
	}

	/** By default this does nothing. Direct manipulation of the menu may be employed. */
	public void updateObjectMenu(JMenu objectMenu) {}

	/** @return <code>true</code> if the leading selected component (or the first child of a selected scroll pane) is a
	 * visual text box that is in the act of editing. */
	public boolean isEditingTextBox() {
		DocumentNode obj = selectionModel.getLeadingSelection();
		
		if(obj instanceof VisualScrollPane) {
			// Only the scroll pane's first child is checked.
			obj = ((VisualScrollPane)obj).getChildAt(0);
		}
		
		if(obj instanceof VisualTextBox) {
			VisualTextBox t = (VisualTextBox)obj;
			if(t.isEditing()) {
				return true;
			}
		}
		
		return false;
	}
	
	/** Lets every editor that accepts the target object update the contextual menu. */
	public static void updateContextualMenuFromEditors(Editor[] editors, JPopupMenu contextMenu, DocumentNode targetObject, Point2D targetPoint) {
		// A null editor array does nothing. The editors inside the array must not be null.
		if(editors == null) {
			return;
		}
			
		for(int i=0; i<editors.length; ++i) {
			if(editors[i].acceptsObject(targetObject)) {
				editors[i].updateContextualMenu(contextMenu, targetObject, targetPoint);
			}
		}
	}
	
	/** The locks used by action buffering. By default this returns locks for all objects in the selection. */
	protected Collection<? extends DocumentNodeLock.LockProperties> getBufferingLocks() {
		return DocumentNodeLock.lockProperties(getSelection());
	}
	
	public int getEditingPanelAlignment() {
		return 1;
	}
	
	/** Convenience for: appFrame.getRepaintableDelegate().repaint(getSelection()); */
	public void repaintSelection() {
		Repaintable r = appFrame.getRepaintableDelegate(); 
		r.repaint(this.getSelection());
	}
	
	ColorableSeparatorUI separatorUI = new ColorableSeparatorUI();
	
	public JSeparator getJSeparator(int orientation) {
		JSeparator s = new JSeparator(orientation);
		s.setUI(separatorUI);
		return s;
	}
	
	public boolean addToInspector(InspectorLayout layout) {
		JComponent[][] components = getComponents();
		return addToInspector(components, layout);
	}
	
	public static boolean addToInspector(JComponent[][] components, InspectorLayout layout) {
		boolean returnValue = false;
		if(components != null) {
			for(int row=0; row<components.length; ++row) {
				// Rows with no components are skipped. A row with more than three components
				// throws.
				if(components[row].length == 0) {
					continue;
				}

				// A single component takes the whole row. Two or three components are laid out as
				// a label, a control and an optional extra item.
				if(components[row].length == 1) {
					layout.addRow(components[row][0], 0, false);
					returnValue = true;
				}
				else if(components[row].length == 2) {
					layout.addRow(components[row][0], components[row][1], true);
					returnValue = true;
				}
				else if(components[row].length == 3) {
					layout.addRow(components[row][0], components[row][1], true, components[row][2]);
					returnValue = true;
				}
				else {
					throw new RuntimeException("Unexpected number of items in this row ("+components[row].length+")");
				}
			}
		}
		return returnValue;
	}
	
	protected boolean areLocksAvailable(DocumentNode[] nodes) {
		DocumentEditor docEditor = getDocumentEditor();
		
		if(docEditor == null) {
			return false;
		}
		else {
			ActionManager actionManager = docEditor.getActionManager();
			if(actionManager == null) {
				return false;
			}
			
			/* text boxes inside scroll panes or bubbles are replaced by their parent, and scroll panes and bubbles
			 * are listed together with their children */
			List<DocumentNode> revisedList = new ArrayList<DocumentNode>();
			// Any other node, including a text box whose parent is neither a scroll pane nor a
			// bubble, is added to the list by itself.
			for(DocumentNode node : nodes) {
				if(node instanceof VisualTextBox && (node.getParent() instanceof VisualScrollPane || node.getParent() instanceof VisualBubble)) {
					node = node.getParent();
				}
				if(node instanceof VisualScrollPane || node instanceof VisualBubble) {
					if(!revisedList.contains(node)) {
						revisedList.add(node);
					}
					DocumentNode[] children = node.getChildArray();
					for(DocumentNode child : children) {
						if(!revisedList.contains(child)) {
							revisedList.add(child);
						}
					}
				}
				else if(!revisedList.contains(node)) {
					revisedList.add(node);
				}
			}
			DocumentNode[] revisedArray = revisedList.toArray(new DocumentNode[revisedList.size()]);
			
			// Without a collaboration group there is nobody else to hold locks, so they are always
			// available.
			if(actionManager.getCollaborationGroup() == null) {
				return true;
			}
			
			return actionManager.areLocksAvailable(revisedArray);
		}
	}
	
	protected boolean areLocksAvailable(DocumentNode node) {
		// A null node means no locks are available.
		if(node == null) {
			return false;
		}
		else {
			return areLocksAvailable(new DocumentNode[] {node});
		}
	}
	
	public abstract static class UpdateModel {
		public abstract void updateFor(Action action);
	}
	
	/** An update model that updates when an action is an instance of one of the given classes, or when a given property is
	 * set (for a SetValueAction). It then calls updateComponents() on the Editor, or updateSheet() on its inspector.
	 * 
	 * This uses a weak reference so that an Editor that isn't explicitly cleaned up (i.e. by removing its action listener)
	 * can still be garbage collected. */
	public static class DefaultUpdateModel extends UpdateModel {
		private final Class<?>[] classesForEditorUpdate, classesForInspectorUpdate;
		private final String[] propertyNames;
		private final WeakReference<Editor> reference;
		
		private boolean dirtyComponents=false, dirtyInspector=false;
		
		public DefaultUpdateModel(Editor editor, Class<?>[] editorUpdate) {
			this(editor, editorUpdate, null, null);
		}
		public DefaultUpdateModel(Editor editor, Class<?>[] editorUpdate, String[] propertyNames) {
			this(editor, editorUpdate, null, propertyNames);
		}
		public DefaultUpdateModel(Editor editor, String[] propertyNames) {
			this(editor, null, null, propertyNames);
		}
		public DefaultUpdateModel(Editor editor, Class<?>[] classesForEditorUpdate, Class<?>[] classesForInspectorUpdate) {
			this(editor, classesForEditorUpdate, classesForInspectorUpdate, null);
		}
		public DefaultUpdateModel(Editor editor, Class<?>[] classesForEditorUpdate, Class<?>[] classesForInspectorUpdate, String[] propertyNames) {
			if(editor == null) {
				throw new NullPointerException();
			}
			this.classesForEditorUpdate = classesForEditorUpdate;
			this.classesForInspectorUpdate = classesForInspectorUpdate;
			this.propertyNames = propertyNames;
			reference = new WeakReference<Editor>(editor);
		}

		public DefaultUpdateModel clone(Editor e) {
			return new DefaultUpdateModel(e, classesForEditorUpdate, classesForInspectorUpdate, propertyNames);
		}
		
		private static boolean contains(Class<?>[] types, Object obj) {
			if(types == null) {
				return false;
			}
			
			for(Class<?> t : types) {
				if(t.isInstance(obj)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public void updateFor(Action action) {
			// The editor is held weakly. Once it has been collected, actions arriving at this
			// still-registered model are ignored.
			Editor editor = reference.get();
			if(editor == null) {
				return;
			}
			
			boolean updateEditor = false, updateInspector = false;
			// A SetValueAction is checked only against the property names, so its class never
			// triggers an inspector update here. The class lists are used only for other actions,
			// or when no property names are given.
			if(action instanceof SetValueAction && propertyNames != null) {
				SetValueAction setValueAction = (SetValueAction)action; 
				for(String key : propertyNames) {
					if(setValueAction.containsKey(key)) {
						updateEditor = true;
					}
				}
			}
			else {
				updateEditor = contains(classesForEditorUpdate, action);
				updateInspector = contains(classesForInspectorUpdate, action);
			}

			if(updateInspector) {
				Inspector i = editor.getInspector();
				if(i != null) {
					// The inspector sheet is refreshed right away and once more later; the later
					// refresh runs only if the dirty flag is still set when the event thread
					// reaches it.
					synchronized(this) {
						dirtyInspector = true;
						MiscAWT.invokeLater(new UpdateInspectorRunnable(i));
					}
					i.updateSheet();
					// Once the inspector handles the update, the editor's components are not
					// updated for this action.
					return;
				}
			}
			
			if(updateInspector || updateEditor) {
				synchronized(this) {
					dirtyComponents = true;
					MiscAWT.invokeLater(new UpdateComponentsRunnable(editor));
				}
			}
		}

		private class UpdateComponentsRunnable implements Runnable {
			Editor editor;
			UpdateComponentsRunnable(Editor e) {
				editor = e;
			}
			public void run() {
				// The dirty flag folds many queued runnables into one updateComponents() call. The
				// first one to run clears the flag, so the rest return without work.
				synchronized(DefaultUpdateModel.this) {
					if(dirtyComponents == false) {
						return;
					}
					dirtyComponents = false;
					editor.updateComponents();
				}
			}
		}
		
		private class UpdateInspectorRunnable implements Runnable {
			Inspector inspector;
			UpdateInspectorRunnable(Inspector i) {
				inspector = i;
			}
			public void run() {
				synchronized(DefaultUpdateModel.this) {
					if(dirtyInspector == false) {
						return;
					}
					dirtyInspector = false;
					inspector.updateSheet();
				}
			}
		}
	}

	public abstract UpdateModel createUpdateModel();
	
	static class EditorActionListener implements ActionManagerListener {
		UpdateModel updateModel;
		EditorActionListener(UpdateModel updateModel) {
			if(updateModel == null) {
				throw new NullPointerException();
			}
			this.updateModel = updateModel;
		}
		
		public void actionPerformed(ActionManagerEvent event) {
			// A CombinedAction is split into its parts so that each one is matched on its own. Any
			// other action is passed on by itself.
			Action triggeringAction = event.getSourceAction();
			Action[] actions = new Action[] {triggeringAction};
			if(triggeringAction instanceof CombinedAction) {
				actions = ((CombinedAction)triggeringAction).getActions();
			}
			
			for(Action action : actions) {
				updateModel.updateFor(action);
			}
		}
	}
}
