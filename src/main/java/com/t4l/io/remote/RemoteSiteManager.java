/*
 * Shows a modal dialog listing stored remote accounts in a table and editing the selected one's
 * host, user, password, port, timeout and start folder on two tabs. Subclasses supply the strings
 * and key prefix, the stored account properties, and account lookup and creation. updateSitesList
 * rebuilds the sites vector and the table rows in the same sorted order, so a selected row index
 * picks its account from sites. Picking another row saves the form into the previous account and
 * loads the new one. The adjustingControls flag marks changes made by the code itself so the
 * listeners can skip or limit their reactions.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FileLabel;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Handles site management.
 */
public abstract class RemoteSiteManager extends JDialog
{
	/**
	 * Source of every label, tip and message in the dialog; each text is looked up under
	 * getStringsPrefix() plus a fixed key.
	 */
	public abstract Strings getStrings();
	public abstract String getSimpleName();
	/**
	 * Account store read by updateSitesList, which only uses keys ending in ".id" and parses their
	 * values as decimal long ids for getAccount.
	 */
	public abstract Properties getStoredAccounts();	// All accounts
	public abstract String getStringsPrefix();

	/**
	 * Localized texts, all filled by init before any control is built, since the panel builders
	 * read them.
	 */
	String title;
	String hostTitle;
	String userTitle;
	String passTitle;
	String rememberPassTitle;
	protected String portTitle;
	protected String timeoutTitle;
	protected String initialDirTitle;
	String newButtonTitle;
	String copyButtonTitle;
	String deleteButtonTitle;
	String tabsLabelGeneral;
	String tabsLabelAdvanced;
	String okButtonTitle;
	String cancelButtonTitle;

	String defaultSiteName;
	String defaultCopySiteSuffix;
	String errorPortNotANumber;
	String errorTimeoutNotANumber;

	JFrame frame;
	/**
	 * Accounts in the same order as the table rows; updateSitesList clears, refills and sorts it,
	 * so a row index from sitesTable indexes it directly.
	 */
	Vector sites = new Vector();				// Vector<RemoteAccount>
	JTable sitesTable;
	JTextField hostField;
	JTextField userField;
	JPasswordField passField;
	JCheckBox rememberPasswordCheckbox;
	JTabbedPane tabs;
	protected IntegerPanel portField;
	protected IntegerPanel timeoutField;
	protected JTextField initialDirField;
	JButton newButton;
	JButton copyButton;
	JButton deleteButton;
	JButton okButton;
	JButton cancelButton;

	/**
	 * Account whose values the form currently shows and that saveSite writes back into when
	 * another row is picked or OK is pressed; null before any load and right after a delete.
	 */
	RemoteAccount currentSite;
	/**
	 * True while the code itself changes the table or its selection; the mouse and model listeners
	 * then do nothing, and the selection listener loads the new row without saving the old one.
	 */
	boolean adjustingControls;
	/**
	 * Name value from the last single click, compared by identity so a second single click on a
	 * row holding the same object starts editing.
	 */
	Object cacheObject;		// Used in mouseClicked

	// -------------------------------------------------------------------------

	private static BufferedImage FOLDER_IMAGE =
		           ImageUtilities.createScaledImage(FileLabel.getDirectoryImage(null),
		                                         14, 14, true, false);

	// -------------------------------------------------------------------------

	/**
	 * Constructor.
	 * @param frame The owner frame
	 */
	public RemoteSiteManager(JFrame frame) throws HeadlessException
	{
		super(frame);
		this.frame = frame;
		title = getStrings().getString(getStringsPrefix() + "DialogTitle");
		setTitle(title);
		// Being modal, setVisible(true) blocks the caller until OK or Cancel hides the dialog
		// again.
		setModal(true);
		setResizable(false);
		// init builds every control and already calls refresh, so the table holds the sites before
		// pack sizes the window.
		init();
		pack();
		pack();
		setLocationRelativeTo(null);
		// This runs after init, so the form starts disabled even when refresh has loaded the first
		// site; a later loadSite enables it.
		setEditable(false);
	}

	// -------------------------------------------------------------------------

	public JFrame getFrame()
	{
		return frame;
	}

	// -------------------------------------------------------------------------

	/**
	 * Refresh the sites list and select the first one.
	 */
	public void refresh()
	{
		// The flag keeps the selection listener from saving the form into the old currentSite
		// while rows are rebuilt and the first row is selected.
		adjustingControls = true;
		updateSitesList();
		// The General tab is shown first and the three text fields are cleared, so an empty
		// account list leaves a blank form.
		tabs.setSelectedIndex(0);
		hostField.setText("");
		userField.setText("");
		passField.setText("");
		// With no sites, nothing is selected and currentSite keeps whatever it held.
		if (sites.size() > 0)
		{
			// Selecting the row may already load the site through the listener; setting
			// currentSite and calling loadSite here also covers the case where that account was
			// already currentSite and the listener skipped it.
			sitesTable.setRowSelectionInterval(0, 0);
			currentSite = (RemoteAccount)sites.get(0);
			loadSite(currentSite);
		}
		adjustingControls = false;
	}

	// -------------------------------------------------------------------------

	protected void init()
	{
		// All texts are read first because listPanel, generalPanel, advancedPanel and buttonsPanel
		// use these fields when they build the controls.
		title = getStrings().getString(getStringsPrefix() + "DialogTitle");
		hostTitle = getStrings().getString(getStringsPrefix() + "HostLabel");
		userTitle = getStrings().getString(getStringsPrefix() + "UsernameLabel");
		passTitle = getStrings().getString(getStringsPrefix() + "PasswordLabel");
		rememberPassTitle = getStrings().getString(getStringsPrefix() + "RemeberPasswordLabel");
		portTitle = getStrings().getString(getStringsPrefix() + "PortLabel");
		timeoutTitle = getStrings().getString(getStringsPrefix() + "TimeoutLabel");
		initialDirTitle = getStrings().getString(getStringsPrefix() + "InitialDirectoryLabel");
		newButtonTitle = getStrings().getString(getStringsPrefix() + "NewSiteLabel");
		copyButtonTitle = getStrings().getString(getStringsPrefix() + "CopySiteLabel");
		deleteButtonTitle = getStrings().getString(getStringsPrefix() + "DeleteSiteLabel");
		tabsLabelGeneral = getStrings().getString(getStringsPrefix() + "GeneralTabLabel");
		tabsLabelAdvanced = getStrings().getString(getStringsPrefix() + "AdvancedTabLabel");
		okButtonTitle = getStrings().getString(getStringsPrefix() + "OKLabel");
		cancelButtonTitle = getStrings().getString(getStringsPrefix() + "CancelLabel");
		defaultSiteName = getStrings().getString(getStringsPrefix() + "NewSiteDefaultName");
		defaultCopySiteSuffix = getStrings().getString(getStringsPrefix() + "CopiedSiteDefaultSuffix");
		errorPortNotANumber = getStrings().getString(getStringsPrefix() + "PortInputNotANumber");
		errorTimeoutNotANumber = getStrings().getString(getStringsPrefix() + "TimeoutInputNotANumber");

		// The form fields are created here, before the panels, because generalPanel and
		// advancedPanel only add tips to existing fields and lay them out, and loadSite, saveSite
		// and setEditable reach them through these fields.
		hostField = new LocalizedTextField();
		userField = new LocalizedTextField();
		passField = new JPasswordField();
		// The password field takes the host field's font so the text rows look alike.
		passField.setFont(hostField.getFont());
		rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);
		// When OSTricks.usingMac is set, the checkbox text drops to 10 points.
		if (OSTricks.usingMac) rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont().deriveFont(10.0F));
		portField = new IntegerPanel(0, 50000, 21, 1);
		timeoutField = new IntegerPanel(0, 60, 30, 1);
		initialDirField = new LocalizedTextField();

		JPanel lPanel = listPanel();
		JTabbedPane aPanel = accountPanel();
		// The tab pane takes the list panel's preferred size, so the two side-by-side columns come
		// out the same size.
		aPanel.setPreferredSize(lPanel.getPreferredSize());

		GridBagLayout gbl = new GridBagLayout();
		Container container = getContentPane();
		container.setLayout(gbl);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor     = GridBagConstraints.CENTER;
		gbc.fill       = GridBagConstraints.BOTH;
		gbc.gridwidth  = 1;
		gbc.gridheight = 1;
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		gbc.insets     = new Insets(5, 5, 5, 5);
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
		gbc.weightx    = 0.0;
		gbc.weighty    = 0.0;
		// Row 0 holds the list panel in column 0 and the tabs in column 1.
		container.add(lPanel, gbc);
		gbc.gridx++;
		container.add(aPanel, gbc);

		// Row 1 holds the OK and Cancel panel, spanning both columns and kept at its own size
		// against the right edge.
		gbc.gridy++; gbc.gridx = 0;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.gridwidth  = 2;
 		gbc.anchor     = GridBagConstraints.EAST;
		container.add(buttonsPanel(), gbc);

		// refresh needs sitesTable, tabs and all fields to exist, so it runs last.
		refresh();
	}

	// -------------------------------------------------------------------------

	private JPanel listPanel()
	{
		// Column 0, the folder icon, is read-only; column 1, the site name, can be edited.
		DefaultTableModel model = new DefaultTableModel()
		{
		    public boolean isCellEditable(int rowIndex, int mColIndex)
		    {
			    if (mColIndex == 0) return false;
			    return true;
	        }
		};

		sitesTable = new JTable(model)
		             {
		                 // Unlike JTable's own version, this override does not install the table
		                 // header as the scroll pane's column header, so no title row appears
		                 // above the list; it only sets up the viewport and border.
		                 protected void configureEnclosingScrollPane()
		                 {
		                     Container p = getParent();
		                     if (p instanceof JViewport)
		                     {
		                         Container gp = p.getParent();
		                         if (gp instanceof JScrollPane)
		                         {
		                             JScrollPane scrollPane = (JScrollPane)gp;
		                             JViewport viewport = scrollPane.getViewport();
		                             // Nothing is changed unless this table is the viewport's
		                             // view.
		                             if (viewport == null || viewport.getView() != this)
		                             {
		                                 return;
		                             }
		                             scrollPane.getViewport().setBackingStoreEnabled(true);
		                             scrollPane.setBorder(UIManager.getBorder("Table.scrollPaneBorder"));
		                         }
		                     }
		                 }
		             };

		sitesTable.setToolTipText(getStrings().getString(getStringsPrefix() + "ListTip"));
		sitesTable.setCellSelectionEnabled(false);
		sitesTable.setRowSelectionAllowed(true);
	 	Icon ico = new ImageIcon(FOLDER_IMAGE);
		// addColumn with a one-element array makes the model one row long; updateSitesList removes
		// that placeholder row before adding the real ones.
		model.addColumn("Icon", new Object[] { ico });
		model.addColumn("Name", new String[] { "" });
		sitesTable.setShowGrid(false);
		sitesTable.setIntercellSpacing(new Dimension(0, 0));
		sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		sitesTable.getTableHeader().setResizingAllowed(false);
		sitesTable.getTableHeader().setVisible(false);
		sitesTable.getTableHeader().setEnabled(false);
		sitesTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

		// The icon column is fixed at 20 pixels and gets the Icon renderer, since
		// DefaultTableModel reports Object as every column's class and would otherwise render the
		// icon as text.
		TableColumn col = sitesTable.getColumnModel().getColumn(0);
		col.setPreferredWidth(20);
		col.setMinWidth(20);
		col.setMaxWidth(20);
		col.setCellRenderer(sitesTable.getDefaultRenderer(Icon.class));

		col = sitesTable.getColumnModel().getColumn(1);
		DefaultCellEditor editor = new DefaultCellEditor(new LocalizedTextField());
		// With a click count of 99, mouse clicks in effect never start editing; mouseAdapter
		// starts it with editCellAt on a second single click instead.
		editor.setClickCountToStart(99);
		col.setCellEditor(editor);

		Dimension dim = new Dimension(200, 150);
		sitesTable.setPreferredScrollableViewportSize(dim);
		// These listeners turn name edits into renames, start editing on clicks and switch the
		// form between sites.
		sitesTable.getModel().addTableModelListener(tableModelListener);
		sitesTable.addMouseListener(mouseAdapter);
		sitesTable.getSelectionModel().addListSelectionListener(listSelectionListener);

		JScrollPane scroll = new JScrollPane(sitesTable);
		scroll.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_ALWAYS  );
		scroll.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// Both the scroll pane and its viewport are painted white so the space below the last row
		// matches the table.
		scroll.setBackground(Color.white);
		scroll.getViewport().setBackground(Color.white);

		newButton = new JButton(newButtonTitle);
		copyButton = new JButton(copyButtonTitle);
		deleteButton = new JButton(deleteButtonTitle);
		newButton.setToolTipText(getStrings().getString(getStringsPrefix() + "NewButtonTip"));
		copyButton.setToolTipText(getStrings().getString(getStringsPrefix() + "CopyButtonTip"));
		deleteButton.setToolTipText(getStrings().getString(getStringsPrefix() + "DeleteButtonTip"));
		// One shared actionListener handles every button, telling them apart by event source.
		newButton.addActionListener(actionListener);
		copyButton.addActionListener(actionListener);
		deleteButton.addActionListener(actionListener);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor     = GridBagConstraints.CENTER;
		gbc.fill       = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		// The scroll pane spans the three button columns and takes all extra space; the buttons
		// below sit one per column at their own size.
		gbc.gridwidth  = 3;
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		gbc.insets     = new Insets(5, 5, 5, 5);
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
		gbc.weightx    = 1.0;
		gbc.weighty    = 1.0;
		p.add(scroll, gbc);
		gbc.gridy++;

		gbc.gridwidth  = 1;
		gbc.anchor     = GridBagConstraints.CENTER;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.weightx    = 0;
		gbc.weighty    = 0;
		p.add(newButton, gbc);
		gbc.gridx++;
		p.add(copyButton, gbc);
		gbc.gridx++;
		p.add(deleteButton, gbc);

		MiscAWT.equalizeButtons(new JComponent[]{newButton, copyButton, deleteButton});
		return p;
	}

	// -------------------------------------------------------------------------

	private JTabbedPane accountPanel()
	{
		tabs = new JTabbedPane();
		tabs.add(tabsLabelGeneral, generalPanel());
		tabs.add(tabsLabelAdvanced, advancedPanel());
		return tabs;
	}

	// -------------------------------------------------------------------------

	private JPanel generalPanel()
	{
		hostField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.HostFieldTip"));
		userField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.UsernameFieldTip"));
		passField.setToolTipText(getStrings().getString(getStringsPrefix() + "FTPFileDialog.PasswordFieldTip"));
		rememberPasswordCheckbox.setToolTipText(getStrings().getString(getStringsPrefix() + "RemeberPasswordCheckboxTip"));

 		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		// Labels go right-aligned in column 0 and the fields stretch across column 1.
		gbc.anchor     = GridBagConstraints.EAST;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth  = 1;
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		gbc.insets     = new Insets(5, 5, 5, 5);
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
		gbc.weightx    = 0.0;
		gbc.weighty    = 0.0;

		// Column 1
		p.add(new JLabel(hostTitle), gbc); gbc.gridy++;
		p.add(new JLabel(userTitle), gbc); gbc.gridy++;
		p.add(new JLabel(passTitle), gbc);

		// Column 2
		gbc.anchor     = GridBagConstraints.WEST;
		gbc.fill       = GridBagConstraints.BOTH;
		gbc.weightx    = 1.0;
		gbc.gridy      = 0;
		gbc.gridx++;
		p.add(hostField, gbc); gbc.gridy++;
		p.add(userField, gbc); gbc.gridy++;
		// After the password row gridy is 3, so the checkbox lands in row 3, spanning both columns
		// at the right.
		p.add(passField, gbc); gbc.gridy++;

		// Checkbox
		gbc.gridx      = 0;
		gbc.anchor     = GridBagConstraints.EAST;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.gridwidth  = 2;
		p.add(rememberPasswordCheckbox, gbc);

		// An empty panel in row 4 with weighty 1 takes the spare height, keeping the rows at the
		// top of the tab.
		gbc.fill = GridBagConstraints.BOTH; gbc.weighty = 1.0; gbc.gridy++;
		p.add(new JPanel(), gbc);

		return p;
	}

	// -------------------------------------------------------------------------

	protected JPanel advancedPanel()
	{
		portField.setToolTipText(getStrings().getString(getStringsPrefix() + "PortTip"));
		timeoutField.setToolTipText(getStrings().getString(getStringsPrefix() + "TimeoutTip"));
		initialDirField.setToolTipText(getStrings().getString(getStringsPrefix() + "DefaultDirectoryTip"));

 		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor     = GridBagConstraints.EAST;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth  = 1;
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		gbc.insets     = new Insets(5, 5, 5, 5);
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
		gbc.weightx    = 0.0;
		gbc.weighty    = 0.0;

		// Column 1
		p.add(new JLabel(portTitle), gbc); gbc.gridy++;
		p.add(new JLabel(timeoutTitle), gbc); gbc.gridy++;
		p.add(new JLabel(initialDirTitle), gbc);

		// Column 2
		gbc.anchor     = GridBagConstraints.WEST;
		// Port and timeout keep their own width; only the start folder field below stretches.
		gbc.fill       = GridBagConstraints.NONE;
		gbc.weightx    = 1.0;
		gbc.gridy      = 0;
		gbc.gridx++;
		p.add(portField, gbc); gbc.gridy++;
		p.add(timeoutField, gbc); gbc.gridy++;

		gbc.fill = GridBagConstraints.BOTH;
		p.add(initialDirField, gbc);

		// Filler row takes the spare height so the controls stay at the top.
		gbc.weighty = 1.0; gbc.gridy++;
		p.add(new JPanel(), gbc);

		return p;
	}

	// -------------------------------------------------------------------------

	private JPanel buttonsPanel()
	{
		okButton = new JButton(okButtonTitle);
		cancelButton = new JButton(cancelButtonTitle);
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor     = GridBagConstraints.EAST;
		gbc.fill       = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth  = 1;
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		// Insets here are horizontal only, since init's outer constraints already add 5-pixel
		// margins around the panel.
		gbc.insets     = new Insets(0, 5, 0, 5);
		gbc.ipadx      = 0;
		gbc.ipady      = 0;
		gbc.weightx    = 1.0;
		gbc.weighty    = 0.0;
		// Cancel is placed to the left of OK.
		p.add(cancelButton, gbc); gbc.gridx++;
		p.add(okButton, gbc);
		MiscAWT.equalizeButtons(new JComponent[]{cancelButton, okButton});
		return p;
	}

	// -------------------------------------------------------------------------

	private void updateSitesList()
	{
		// An open name editor is stopped first so its text reaches the model before the rows go
		// away.
		if (sitesTable.getCellEditor() != null)
		{
			sitesTable.getCellEditor().stopCellEditing();
		}
		DefaultTableModel model = (DefaultTableModel)sitesTable.getModel();
		// Detaching the model listener keeps the row removals and additions below from reaching
		// tableChanged; it is added back at the end.
		model.removeTableModelListener(tableModelListener);
		int rowcount = model.getRowCount();
		if (rowcount > 0)
		{
			// Removing from the last row down keeps each remaining index valid as rows shift.
			for (int i = rowcount-1; i >= 0; i--)
			{
				model.removeRow(i);
			}
		}

		// Create objects
		sites.clear();
		Properties prefs = getStoredAccounts();
		Enumeration e = prefs.keys();
		while (e.hasMoreElements())
		{
			String s = (String)e.nextElement();
			// Only keys ending in ".id" are read; their values must be decimal longs or
			// Long.parseLong throws NumberFormatException, and ids for which getAccount returns
			// null are left out.
			if (s.endsWith(".id"))
			{
				String n = (String)prefs.get(s);
				long id = Long.parseLong(n);
				RemoteAccount acco = getAccount(id);
				if (acco != null)
				{
					sites.add(acco);
				}
			}
		}

		// Sorting uses RemoteAccount's natural order, and the rows below are added in that same
		// order, which keeps row i matched to sites element i.
		Collections.sort(sites);

		for (int i = 0; i < sites.size(); i++)
		{
			RemoteAccount a = (RemoteAccount)sites.get(i);
			model.addRow(new Object[] { new ImageIcon(FOLDER_IMAGE), a.getName() });
		}

		model.addTableModelListener(tableModelListener);
	}

	// -------------------------------------------------------------------------

	public abstract RemoteAccount getAccount(long id);

	// -------------------------------------------------------------------------

	public abstract RemoteAccount createAccount(String n);

	// -------------------------------------------------------------------------

	public void newSite(String defaultName)
	{
		// Null uses the localized default name. The loop picks the first free name: with a default
		// of "Site" and existing sites "Site" and "Site 1", it tries "Site", then "Site 1" with c
		// now 2, then "Site 2", which is free.
		if (defaultName == null) defaultName = defaultSiteName;
		int c = 1;
		String defname = defaultName;
		boolean okName = false;
		while (okName == false)
		{
			boolean goodname = true;
			for (int i = 0; i < sites.size(); i++)
			{
				RemoteAccount a = (RemoteAccount)sites.get(i);
				if (a.getName().equals(defname)) goodname = false;
			}
			if (goodname)
			{
				okName = true;
			}
			else
			{
				defname = defaultName + " " + c++;
			}
		}
		// Clearing the selection disables the form, and it makes the later setSelectionInterval
		// count as a change, so the listener saves the previous site and loads the new one.
		sitesTable.getSelectionModel().clearSelection();
		setEditable(false);

		// The new account is looked up again by name in the rebuilt, sorted list to find its row.
		RemoteAccount n = createAccount(defname);
		updateSitesList();
		int idx = -1;
		for (int i = 0; i < sites.size(); i++)
		{
			RemoteAccount z = (RemoteAccount)sites.get(i);
			if (z.getName().equals(n.getName()))
			{
				idx = i;
			}
		}
		sitesTable.getSelectionModel().setSelectionInterval(idx, idx);
	}

	// -------------------------------------------------------------------------

    public void scrollToVisible(JTable table, int rowIndex, int vColIndex)
    {
        // Returns at once when the whole cell is already in view, so the table does not scroll.
        if (isCellVisible(table, rowIndex, vColIndex))
        {
        	return;
        }
 
        // Without an enclosing viewport there is nothing to scroll.
        if (! (table.getParent() instanceof JViewport))
        {
            return;
        }
        JViewport viewport = (JViewport)table.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative to the
        // view, assuming the northwest corner of the view is (0,0)
        rect.setLocation(rect.x-pt.x, rect.y-pt.y);

        // Scroll the area into view
        viewport.scrollRectToVisible(rect);
    }
 
    /**
     * Returns false outside a viewport; otherwise true only when the whole cell rectangle, spacing
     * included, fits in the visible extent.
     */
    public boolean isCellVisible(JTable table, int rowIndex, int vColIndex)
    {
        if (! (table.getParent() instanceof JViewport))
        {
            return false;
        }
        JViewport viewport = (JViewport)table.getParent();

        // This rectangle is relative to the table where the
        // northwest corner of cell (0,0) is always (0,0).
        Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

        // The location of the viewport relative to the table
        Point pt = viewport.getViewPosition();

        // Translate the cell location so that it is relative to the
        // view, assuming the northwest corner of the view is (0,0)
        rect.setLocation(rect.x-pt.x, rect.y-pt.y);

        // For example, with a 200 by 150 extent scrolled to y 40, a 16-pixel row at y 170 moves to
        // 130 and ends at 146, so it fits; at y 180 it would end at 156 and not fit.
        return new Rectangle(viewport.getExtentSize()).contains(rect);
    }
 
	// =========================================================================

	MouseAdapter mouseAdapter = new MouseAdapter()
	{
		public void mouseClicked (MouseEvent event)
		{
			// A click arriving while the code is adjusting the controls is consumed and ignored.
			if (adjustingControls)
			{
				event.consume();
				return;
			}

			adjustingControls = true;
			int r = sitesTable.getSelectedRow();
			Object o = sitesTable.getValueAt(r, 1);
			if (event.getClickCount() == 2)
			{
				if (o instanceof String)
				{
				}
			}
			else
			{
				// A second single click on the same row starts editing its name
				if (cacheObject == o)
				{
					// The cell is scrolled fully into view before editing starts, so the editor
					// opens where it can be seen.
					scrollToVisible(sitesTable, r, 1);
					sitesTable.editCellAt(r, 1);
				}
				else
				{
					// The first click on a row only remembers its value.
					cacheObject = o;
				}
			}
			adjustingControls = false;
		}
	};

	// =========================================================================

	TableModelListener tableModelListener = new TableModelListener()
	{
		public void tableChanged(TableModelEvent e)
		{
			// Changes made while adjustingControls is set are ignored, and setting it here stops
			// this handler from reacting to its own list rebuild.
			if (adjustingControls) return;
			adjustingControls = true;

			int r = e.getFirstRow();
			// Only updates to a row that has an account are handled, such as the name editor
			// committing its text.
			if (r < sites.size() && e.getType() == TableModelEvent.UPDATE)
			{
				RemoteAccount a = (RemoteAccount)sites.get(r);
				Object o = sitesTable.getValueAt(r, 1);
				String newval = a.getName();
				// The cell value becomes the candidate name: a JLabel's text or the value's
				// toString.
				if (o instanceof JLabel)
				{
					newval = ((JLabel)o).getText();
				}
				else
				{
					newval = o.toString();
				}

				// A blank name such as three spaces trims to length 0 and is refused; the account
				// keeps its old name and the rebuild writes that old name back into the cell.
				boolean validName = newval != null && newval.trim().length() > 0;
				if (validName && ! a.getName().equals(newval))
				{
					a.setName(newval);
				}
				// The list is rebuilt after every handled update, which re-sorts it so a renamed
				// site moves to its new place.
				updateSitesList();
			}

			adjustingControls = false;
		}
	};

	// =========================================================================

	ListSelectionListener listSelectionListener = new ListSelectionListener()
	{
		public void valueChanged(ListSelectionEvent e)
		{
			Object obj = e.getSource();
			// Only events from the table's own selection model are handled.
			if (obj == sitesTable.getSelectionModel())
			{
				int r = sitesTable.getSelectedRow();
				// A row of -1 means nothing is selected, which disables the form.
				if (r >= 0)
				{
					RemoteAccount a = (RemoteAccount)sites.get(r);
					// Reselecting the account already shown does nothing, so the form's unsaved
					// values are not reloaded over.
					if (! a.equals(currentSite))
					{
						// Save the previous site unless the controls are being adjusted.
						if (!adjustingControls)
						{
							if (currentSite != null)
							{
								saveSite(currentSite);
							}
						}
						// The new account becomes currentSite before loading so the next switch
						// saves into it.
						currentSite = a;
						loadSite(a);
					}
				}
				else
				{
					setEditable(false);
				}
			}
		}
	};

	// =========================================================================

	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			Object obj = e.getSource();
			// OK commits any name edit, saves the form into currentSite and hides the dialog.
			if (obj == okButton)
			{
				// Stop editing what we may be editing
				if (sitesTable.getCellEditor() != null)
				{
					// The selected row is noted before stopping the editor, because committing a
					// name goes through tableModelListener, which rebuilds the list and drops the
					// selection; the selection is then restored by index.
					int r = sitesTable.getSelectedRow();
					sitesTable.getCellEditor().stopCellEditing();
					sitesTable.setRowSelectionInterval(r,r);
				}
				// saveSite returns without doing anything when no site is loaded.
				saveSite(currentSite);
				setVisible(false);
			}
			else if (obj == cancelButton)
			{
				// Cancel only hides the dialog; values saveSite already wrote into accounts on
				// earlier row switches stay in them.
				setVisible(false);
			}
			else if (obj == newButton)
			{
				newSite(null);
			}
			else if (obj == deleteButton)
			{
				// Delete acts only on a selected row.
				int r = sitesTable.getSelectedRow();
				if (r >= 0)
				{
					RemoteAccount a = (RemoteAccount)sites.get(r);
					a.delete();
					// currentSite is cleared so it no longer refers to the deleted account;
					// refresh then rebuilds the list and loads its first site.
					currentSite = null;
					refresh();
				}
			}
			else if (obj == copyButton)
			{
				int r = sitesTable.getSelectedRow();
				if (r >= 0)
				{
					RemoteAccount a = (RemoteAccount)sites.get(r);
					a.getName();
					RemoteAccount n = (RemoteAccount)a.clone();
					updateSitesList();
				}
			}
		}
	};

	// =========================================================================

	FocusListener listFocusListener = new FocusListener()
	{
		public void focusGained(FocusEvent e)	// Gains focus
		{
		}

		public void focusLost(FocusEvent e)		// Loses focus. Stops cell editor when the table or editor loses focus.
		{
			if (sitesTable.getCellEditor() != null)
			{
				int r = sitesTable.getSelectedRow();
				sitesTable.getCellEditor().stopCellEditing();
				sitesTable.setRowSelectionInterval(r,r);
			}
		}
	};

	// =========================================================================

	protected void saveSite(RemoteAccount s)
	{
		// A null site, as when OK is pressed before any site was loaded, is ignored.
		if (s == null) return;

		s.setHost(hostField.getText());
		s.setUser(userField.getText());
		// getPassword returns a char array, turned into a String for the account.
		String p = new String(passField.getPassword());
		s.setRememberPass(rememberPasswordCheckbox.isSelected());
		s.setPassword(p);

		s.setPort(portField.getInt());
		// The timeout field holds seconds and the account milliseconds: 30 in the field is saved
		// as 30000.
		s.setTimeout(timeoutField.getInt() * 1000);
		s.setDefaultDir(initialDirField.getText());
	}

	// -------------------------------------------------------------------------

	protected void loadSite(RemoteAccount s)
	{
		hostField.setText(s.getHost());
		userField.setText(s.getUser());
		String p = s.getPassword();
		passField.setText(p);
		rememberPasswordCheckbox.setSelected(s.getRememberPass());

		portField.setInt(s.getPort());
		// Integer division scales back to seconds, so 2500 ms shows as 2.
		timeoutField.setInt(s.getTimeout() / 1000);
		initialDirField.setText(s.getDefaultDir());

		// Enabling here is what makes the form editable once a site is shown.
		setEditable(true);
	}

	// -------------------------------------------------------------------------

	protected void setEditable(boolean b)
	{
		// Only the account form is switched; the sites table and all five buttons stay as they
		// are.
		hostField.setEnabled(b);
		userField.setEnabled(b);
		passField.setEnabled(b);
		rememberPasswordCheckbox.setEnabled(b);
		portField.setEnabled(b);
		timeoutField.setEnabled(b);
		initialDirField.setEnabled(b);
		tabs.setEnabled(b);
	}
}
