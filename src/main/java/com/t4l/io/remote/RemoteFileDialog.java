/*
 * A modal Swing dialog that first logs in to a remote server and then lets the user browse remote
 * directories, create, rename and delete entries, and choose where to save. A CardLayout holds two
 * cards, "login" and "browser". The login button runs loginRunnable on a background thread, which
 * connects, stores the last-used host, user and password, and then switches to the browser card.
 * Browser buttons, the path combo and table clicks all go through one actionListener, which hands
 * remote work to the shared actionThread. Most commands start a thread only when the previous
 * actionThread is no longer alive. The adjustingControls flag stops listeners from reacting to
 * changes the code makes itself, and the caller reads the outcome through getResult once
 * closeDialog has hidden the dialog.
 */
package com.t4l.io.remote;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Subclasses supply the localized strings, the Remote implementation, the stored accounts and the
 * site manager; the rest of the dialog depends only on those abstract methods.
 */
public abstract class RemoteFileDialog extends JDialog {

	/**
	 * True means the current remote directory as a whole is the save target, so the name field is
	 * hidden and the publish options are shown; false means a single file named in nameField.
	 */
	boolean isDirectory;

	/**
	 * Filled once in the constructor from getStrings() using getStringsPrefix() plus a fixed
	 * suffix, and then used as panel titles and labels.
	 */
	String favoritesTitle, connectionTitle, hostTitle, userTitle, passTitle,
			saveInTitle, saveButtonTitle, openButtonTitle;

	/**
	 * Created on the first Edit click and reused for later clicks, with refresh() called before
	 * each showing.
	 */
	RemoteSiteManager manager;

	JFrame frame;

	JPanel cards;

	CardLayout cardLayout;

	/**
	 * Holds one JLabel per favorite account, and its indexes match the indexes of the sites
	 * vector, so selected index i selects sites.get(i).
	 */
	JComboBox favorites;

	JTextField hostField, userField;

	JPasswordField passField;

	/**
	 * Created on the first login attempt and reused for later attempts in the same dialog;
	 * getResult sets it to null when the dialog closes without saving.
	 */
	Remote remote;

	/**
	 * The favorite most recently loaded into the fields; loginRunnable applies its settings only
	 * when the typed host still equals its host.
	 */
	RemoteAccount account;

	JButton editFavoriteButton, loginButton, saveButton, openButton,
			cancelLoginButton, cancelSaveButton;

	LocalizedLabel nameLabel;

	/**
	 * Every user-visible text is looked up as getStringsPrefix() plus a key suffix, for example
	 * prefix + "Title".
	 */
	public abstract Strings getStrings();

	public abstract String getStringsPrefix();

	/**
	 * Needs nameField, nameLabel and publishOptions to exist, which is why the constructor calls
	 * this only after both cards are built.
	 */
	public void setDirectory(boolean b) {
		isDirectory = b;
		nameField.setVisible(!b);
		nameLabel.setVisible(!b);
		publishOptions.setVisible(b);
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public String getSaveName() {
		return nameField.getText();
	}

	public void setSaveName(String text) {
		nameField.setText(text);
	}

	public abstract RemoteSiteManager getRemoteSiteManager(JFrame frame);

	public abstract Remote getNewRemote(JFrame frame);

	public abstract RemoteAccount getRemoteAccount(long id);

	public abstract String getSimpleName();

	public abstract Properties getStoredAccounts();

	/**
	 * The host argument does not change the text: the title is always the prefix + "Title" string.
	 */
	public void updateTitle(String host) {
		String title = getStrings().getString(getStringsPrefix() + "Title");
		this.setTitle(title);
	}

	JTextField nameField = new JTextField(3);

	JComponent publishOptions;

	/**
	 * Holds the RemoteFile chain leading to the current remote directory, with the current
	 * directory as the last item; updateSaveDirectoryList rebuilds it after every directory
	 * change.
	 */
	JComboBox saveDirectory;

	ToolbarButton upDirectory, newDirectory, deleteDirectory;

	/**
	 * Column 0 holds an icon and column 1 holds the RemoteFile itself; every handler reads the
	 * entry back with getValueAt(row, 1).
	 */
	JTable directories;

	/**
	 * Both labels receive the same protocol log lines and transfer counts from remoteListener.
	 */
	JLabel loginLabel = new JLabel(" "), statusLabel = new JLabel(" ");

	/**
	 * idler is the busy indicator on the login card, and statusIdler is the one on the browser
	 * card.
	 */
	JIdler idler = new JIdler(), statusIdler = new JIdler();

	JComboBox publishPages;
	/**
	 * Folder and file images are scaled to 14 by 14 pixels once, when the class loads, and are
	 * shared by every dialog instance.
	 */
	private static BufferedImage FOLDER_IMAGE = ImageUtilities
			.createScaledImage(FileLabel.getDirectoryImage(null), 14, 14,
					true, false);
	private static BufferedImage FILE_IMAGE = ImageUtilities
			.createScaledImage(FileLabel.getDefaultFileTypeImage("txt", null),
					14, 14, true, false);
	private static final Icon FOLDER_ICON = new ImageIcon(FOLDER_IMAGE);
	private static final Icon FILE_ICON = new ImageIcon(FILE_IMAGE);

	/**
	 * Set while a handler or background step is changing controls, so that the listener events
	 * those changes fire return at once instead of starting further actions.
	 */
	boolean adjustingControls = false;

	/**
	 * Listener for the publishPages combo only: it compares the selected item with the AllPages
	 * string and sets the remote's ignoreExistingFileCheck flag to match.
	 */
	ActionListener actionlistener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {
			String pages = (String) RemoteFileDialog.this.publishPages
					.getSelectedItem();
			if (pages == RemoteFileDialog.this.getStrings().getString(
					RemoteFileDialog.this.getStringsPrefix() + "AllPages")) {
				RemoteFileDialog.this.remote.ignoreExistingFileCheck(true);
			} else {
				RemoteFileDialog.this.remote.ignoreExistingFileCheck(false);
			}

		}

	};

	/**
	 * Single dispatcher for the buttons, the favorites combo and the path combo, with the event
	 * source deciding the branch.
	 */
	ActionListener actionListener = new ActionListener() {

		@Override
		public void actionPerformed(final ActionEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;

			// Ending any open edit first lets the cell editor commit a pending rename on the
			// remote before this action changes directory or the listing.
			if (directories.getCellEditor() != null)
				directories.getCellEditor().stopCellEditing();

			Object obj = e.getSource();
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
			} else if (obj == cancelLoginButton || obj == cancelSaveButton) {
				if (actionThread.isAlive()) {
					continueAction = false;
					loginLabel.setText("");
					loginButton.setEnabled(true);
					idler.stop();
					if (remote != null)
						remote.abort();
				} else {
					closeDialog(false);
				}
			} else if (obj == saveButton) {
				// The save checks may query the remote and wait for a question dialog, so they run
				// off the event thread.
				actionThread = new Thread(saveRunnable);
				actionThread.start();
			} else if (obj == openButton) {
				int r = directories.getSelectedRow();
				// A rename recorded in selectedFile and renameNewname is applied first, as the
				// current directory path plus "/" plus the new name; for example, pwd /www and the
				// name docs give /www/docs.
				if (r > -1 && selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}
				}

				// The row value is the RemoteFile to enter, and it is handed to chdirRunnable
				// through chdirPath.
				Object o = directories.getValueAt(r, 1);
				if (o instanceof RemoteFile) {
					chdirPath = (RemoteFile) o;
					if (!actionThread.isAlive()) {
						actionThread = new Thread(chdirRunnable);
						actionThread.start();
					}
				}
			} else if (obj == editFavoriteButton) {
				// sitesList runs after the manager is shown, so that the favorites combo is
				// rebuilt from the stored accounts and picks up any edits.
				if (manager == null) {
					manager = getRemoteSiteManager(frame);
				}
				manager.refresh();
				manager.setVisible(true);
				sitesList();

			} else if (obj == loginButton) {
				loginLabel.setText(getStrings().getString(
						getStringsPrefix() + "LoginStausMessage"));
				// The login button stays disabled until loginRunnable re-enables it at its end,
				// whether or not the connection succeeded.
				loginButton.setEnabled(false);
				actionThread = new Thread(loginRunnable);
				actionThread.start();
			} else if (obj == saveDirectory) {
				e.getActionCommand();
				// Choosing an entry in the path combo moves to that directory through the same
				// chdirRunnable path.
				chdirPath = (RemoteFile) saveDirectory.getSelectedItem();
				if (!actionThread.isAlive()) {
					actionThread = new Thread(chdirRunnable);
					actionThread.start();
				}
			} else if (obj == upDirectory) {
				// Each early return in this branch resets adjustingControls itself, because it
				// skips the reset at the end of the method.
				if (remote == null) {
					adjustingControls = false;
					return;
				}
				RemoteFile path = null;
				try {
					path = remote.pwd();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				if (path == null) {
					adjustingControls = false;
					return;
				}

				// At the root "/" there is no parent, so no cdup thread is started.
				if (path.getPath().equals("/")) {
					adjustingControls = false;
					return;
				}

				int r = directories.getSelectedRow();
				if (r > -1 && selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}
				}
				if (!actionThread.isAlive()) {
					actionThread = new Thread(cdupRunnable);
					actionThread.start();
				}
			} else if (obj == newDirectory) {
				// Picks the first free folder name, compared without regard to case. With rows
				// UntitledFolder and untitledfolder1, the candidates go UntitledFolder,
				// UntitledFolder1, UntitledFolder2, and the loop stops at UntitledFolder2. With n
				// rows at most n candidates can match, so n passes are enough.
				String defaultName = "UntitledFolder";
				int c = 1;
				String defname = defaultName;
				int i, r, rows = directories.getRowCount();
				for (i = 0; i < rows; i++) {
					boolean match = false;
					for (r = 0; r < rows; r++) {
						RemoteFile rf = (RemoteFile) directories.getValueAt(r,
								1);
						if (defname.equalsIgnoreCase(rf.getName())) {
							match = true;
						}
					}
					if (!match)
						break;
					defname = defaultName + (c++);
				}

				r = directories.getSelectedRow();
				if (r > -1 && selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e0) {
						e0.printStackTrace();
					}
				}

				// mkdirRunnable reads the chosen name from mkdirPath when it runs.
				mkdirPath = defname;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(mkdirRunnable);
					actionThread.start();
				}
			} else if (obj == deleteDirectory && selectedFile != null) {
				setModal(false);
				String title;
				String message;
				if (selectedFile.isDirectory()) {
					title = getStrings().getString(
							getStringsPrefix() + "DeleteDirectoryWarningTitle");
					message = Strings.Get(
							getStringsPrefix() + "DeleteDirectoryWarningMessage",
							selectedFile.getName());
				} else {
					title = getStrings().getString(
							getStringsPrefix() + "DeleteFileWarningTitle");
					message = Strings.Get(getStringsPrefix()
							+ "DeleteFileWarningMessage", selectedFile
							.getName());
				}

				int ans = MessageDialog.showQuestionDialog(frame, message,
						MessageDialog.NO_YES_OPTIONS, title);
				setModal(true);
				// Only answer index 1, the second of the NO_YES_OPTIONS, starts deletion, and it
				// does so only when no other action thread is alive.
				if (ans == 1 && !actionThread.isAlive()) {
					actionThread = new Thread(new DeleteFileRunnable(
							selectedFile));
					actionThread.start();
				}
			}
			adjustingControls = false;
		}

	};

	/**
	 * Checks for an existing target before closing with save set to true. In directory mode the
	 * target is index.html in the current directory; otherwise it is the typed save name. res
	 * stays 1 when nothing exists, so the dialog closes without a question.
	 */
	Runnable saveRunnable = new Runnable() {
		public void run() {
			int res = 1;
			if (isDirectory() && remote.exists(null, "index.html")) {
				final String msg = Strings.Get(getStringsPrefix()
						+ "OverwriteExistingSiteWarningMessage");
				final String title = Strings.Get(getStringsPrefix()
						+ "OverwriteExistingSiteWarningTitle");
				// The question dialog must be shown on the event thread; invokeAndWait blocks this
				// worker until the user answers and returns the chosen index.
				res = MiscAWT.invokeAndWait(
						new MiscAWT.Invocation<Integer>() {
							@Override
							public Integer invoke() {
								return MessageDialog.showQuestionDialog(
										RemoteFileDialog.this.frame, msg,
										MessageDialog.NO_YES_OPTIONS, title);
							}
						}).intValue();
			} else if (!isDirectory()
					&& remote.exists(null, getSaveName())) {
				final String msg = Strings.Get(getStringsPrefix()
						+ "OverwriteExistingFileWarningMessage", getSaveName());
				final String title = Strings.Get(getStringsPrefix()
						+ "OverwriteExistingFileWarningTitle");
				res = MiscAWT.invokeAndWait(
						new MiscAWT.Invocation<Integer>() {
							@Override
							public Integer invoke() {
								return MessageDialog.showQuestionDialog(
										RemoteFileDialog.this.frame, msg,
										MessageDialog.NO_YES_OPTIONS, title);
							}
						}).intValue();
			}
			// Any answer other than index 1 leaves the dialog open so the user can pick another
			// name or folder.
			if (res != 1) {
				return;
			}

			// On the Mac the worker waits 250 milliseconds before hiding the dialog.
			if (OSTricks.usingMac) {
				try {
					Thread.sleep(250);
				} catch (Exception e) {
				}
			}
			closeDialog(true);
		}
	};

	/**
	 * Handles the favorites combo in the same way as the matching branch of actionListener, under
	 * the same adjustingControls guard.
	 */
	ItemListener itemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;
			Object obj = e.getSource();
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					RemoteAccount account = (RemoteAccount) sites.get(i);
					loadSite(account);
				}
			}
			adjustingControls = false;
		}

	};

	RemoteListener remoteListener = new RemoteListener() {

		// Messages longer than 30 characters are cut to their first 27 characters plus "...", so a
		// 40-character command is shown as 30 characters after the "> " prefix.
		public void logCommand(String s) {
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText("> " + s);
			loginLabel.setText("> " + s);
		}

		public void logReply(String s) {
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText(s);
			loginLabel.setText(s);
		}

		public void bytesTransferred(long count) {
			// Shows the running byte count as the TransferredStatusLabel text, the count, and the
			// TransferredStatusBytes text.
			statusLabel
					.setText(getStrings().getString(
							getStringsPrefix() + "TransferredStatusLabel")
							+ count
							+ Strings.Get("TransferredStatusBytes",
									getStringsPrefix()));
			loginLabel
					.setText(getStrings().getString(
							getStringsPrefix() + "TransferredStatusLabel")
							+ count
							+ Strings.Get("TransferredStatusBytes",
									getStringsPrefix()));
		}

		// The variant that also receives a total leaves the labels unchanged.
		public void bytesTransferred(long count, long total) {
		}

	};

	/**
	 * The row value from the previous single click; a further single click on the same value opens
	 * the rename editor.
	 */
	Object cacheObject;

	/**
	 * A null account is stored but leaves the fields as they are. Otherwise all three fields are
	 * cleared first, so that a part the account lacks does not keep the previous site's value.
	 */
	private void loadSite(RemoteAccount account) {
		this.account = account;
		if (this.account == null)
			return;

		hostField.setText("");
		userField.setText("");
		passField.setText("");

		String s;

		s = account.getHost();
		if (s != null) {
			hostField.setText(s);
		}
		s = account.getUser();
		if (s != null) {
			userField.setText(s);
		}
		s = account.getPassword();
		if (s != null) {
			passField.setText(s);
		}
	}

	long lastMouseClick = -1;

	/**
	 * A double click enters the clicked directory. A single click on the value that was already
	 * remembered in cacheObject scrolls to that cell and starts the inline rename, so renaming
	 * takes two separate clicks.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent event) {

			if (adjustingControls) {
				event.consume();
				return;
			}
			adjustingControls = true;
			int r = directories.getSelectedRow();
			if (r >= 0) {
				Object o = directories.getValueAt(r, 1);
				// The double-click branch uses the row the table has already selected, read
				// through getSelectedRow rather than from the click point.
				if (event.getClickCount() == 2) {
					if (o instanceof RemoteFile) {
						chdirPath = (RemoteFile) o;
						if (!actionThread.isAlive()) {
							actionThread = new Thread(chdirRunnable);
							actionThread.start();
						}
					}
				} else {

					if (lastMouseClick > -1)
						if ((lastMouseClick - System.currentTimeMillis()) < 500)
							cacheObject = null;
					// editCellAt is the only way into editing here, because
					// RemoteFileTableCellEditor accepts only calls without an event.
					if (cacheObject == o) {
						scrollToVisible(directories, r, 1);
						directories.editCellAt(r, 1);
					} else {
						cacheObject = o;
					}
				}
				// After either kind of click the toolbar and the Open button are updated to match
				// the new selection.
				updateControls();
			}
			adjustingControls = false;
		}

	};

	KeyListener keylistener = new KeyListener() {
		public void keyTyped(KeyEvent arg0) {
		}

		public void keyPressed(KeyEvent e) {
			// Enter in the table acts like the Open button, entering the selected directory;
			// consuming the event keeps the table from also moving the selection.
			if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				openButton.doClick();
				e.consume();
			}
		}

		public void keyReleased(KeyEvent arg0) {
		}
	};

	/**
	 * Does nothing beyond toggling the guard; updateDirectoryList detaches it while rows are
	 * cleared and attaches it again after the reload.
	 */
	TableModelListener tableModelListener = new TableModelListener() {

		public void tableChanged(TableModelEvent e) {
			if (adjustingControls) {
				return;
			}

			adjustingControls = true;

			adjustingControls = false;
		}

	};

	/**
	 * Rebuilds the path combo from the current directory. Existing entries whose path is a prefix
	 * of pwd are kept, and pwd is appended and selected. For example, items "/" and "/www" with
	 * pwd "/www/img" become "/", "/www", "/www/img", with index 2 selected.
	 */
	private void updateSaveDirectoryList() {
		if (remote == null) {
			return;
		}

		RemoteFile remote_path = null;
		try {
			remote_path = remote.pwd();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// A failing or empty pwd leaves the combo untouched.
		if (remote_path == null)
			return;

		final RemoteFile path = remote_path;
		Runnable r = new Runnable() {

			public void run() {
				try {
					RemoteFile pwd = remote.pwd();

					Vector p = new Vector();
					RemoteFile rf;
					// The combo is read and rewritten in a Runnable handed to
					// MiscAWT.runInEventDispatchThread, because Swing components belong to the
					// event thread.
					int c = saveDirectory.getItemCount();
					for (int i = 0; i < c; i++) {
						rf = (RemoteFile) saveDirectory.getItemAt(i);
						if (pwd.getPath().startsWith(rf.getPath())) {
							p.add(rf);
						}
					}
					p.add(pwd);
					saveDirectory.removeAllItems();
					for (int i = 0; i < p.size(); i++) {
						saveDirectory.addItem(p.get(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Selecting the last item makes the current directory the visible choice even
				// after an exception during the rebuild.
				saveDirectory.setSelectedIndex(saveDirectory.getItemCount() - 1);
			}

		};

		try {
			MiscAWT.runInEventDispatchThread(true, r);
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		updateControls();
	}

	/**
	 * Recomputed by updateControls from remote.canWrite(null); it is false when there is no
	 * remote.
	 */
	boolean canWrite = true;

	boolean saveMode = true;

	/**
	 * Derives button states from the path combo, the table selection and write permission, and
	 * shows statusIdler while it does so.
	 */
	private void updateControls() {
		statusIdler.start();

		canWrite = false;
		if (remote != null) {
			canWrite = remote.canWrite(null);
		}
		// One path entry means the path combo knows of no parent directory, so Up is disabled.
		if (saveDirectory.getItemCount() == 1) {
			upDirectory.setEnabled(false);
		} else {
			upDirectory.setEnabled(true);
		}
		int r = directories.getSelectedRow();
		// Delete needs both a selected row and a writable remote; saveMode is true only when
		// Delete is unavailable.
		if (r >= 0 && canWrite) {
			deleteDirectory.setEnabled(true);
			saveMode = false;
		} else {
			deleteDirectory.setEnabled(false);
			saveMode = true;
		}
		openButton.setEnabled(r >= 0);
		newDirectory.setEnabled(canWrite);

		statusIdler.stop();
	}

	/**
	 * Enabling goes through updateControls, so Up, Delete, Open and New reflect the selection and
	 * permission instead of all turning on; Save and the table follow b directly.
	 */
	private void setAllButtonsEnabled(boolean b) {
		if (b) {
			updateControls();
		} else {
			upDirectory.setEnabled(b);
			deleteDirectory.setEnabled(b);
			openButton.setEnabled(b);
			newDirectory.setEnabled(b);
		}
		saveButton.setEnabled(b);

		directories.setEnabled(b);

	}

	/**
	 * Works in three phases: it clears the rows on the event thread with the model listener
	 * detached, fetches the listing on the calling thread, and then fills the rows on the event
	 * thread.
	 */
	private void updateDirectoryList() {

		Runnable r1 = new Runnable() {
			public void run() {
				if (directories.getCellEditor() != null)
					directories.getCellEditor().stopCellEditing();
				DefaultTableModel model = ((DefaultTableModel) directories
						.getModel());
				model.removeTableModelListener(tableModelListener);
				int rowcount = model.getRowCount();
				if (rowcount > 0) {
					// Rows are removed from last to first, so the indexes still to be removed stay
					// valid.
					for (int i = rowcount - 1; i >= 0; i--)
						model.removeRow(i);
				}
				directories.revalidate();
			}
		};

		try {
			MiscAWT.runInEventDispatchThread(true, r1);
		} catch (Exception e) {
			ErrorManager.println(e);
		}

		try {
			// remote.dir can block on the network, so it runs outside the event thread; a null
			// listing leaves the table empty.
			final RemoteFile[] listing = remote.dir(null);
			if (listing != null) {
				Runnable r2 = new Runnable() {
					public void run() {
						DefaultTableModel model = ((DefaultTableModel) directories
								.getModel());
						RemoteFile rf;
						for (int i = 0; i < listing.length; i++) {
							rf = listing[i];

							String name = rf.getName();

							if (name.endsWith("/")) {
								name = name.substring(0, name.length() - 1);
							}

							if (rf.isDirectory()) {
								// Directory rows get a folder icon and all other entries share
								// FILE_ICON; the RemoteFile goes into column 1 unchanged.
								model.addRow(new Object[] {
										new ImageIcon(FOLDER_IMAGE), rf });
							} else {
								model.addRow(new Object[] { FILE_ICON, rf });
							}
						}
						directories.revalidate();
					}
				};

				try {
					MiscAWT.runInEventDispatchThread(true, r2);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}

			DefaultTableModel model = (DefaultTableModel) directories
					.getModel();
			// The model listener is attached again only after the new rows are in place.
			model.addTableModelListener(tableModelListener);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Calls the abstract getStrings and getStringsPrefix while the object is still being built, so
	 * subclass fields assigned in the subclass constructor are not yet set when those methods
	 * first run.
	 */
	public RemoteFileDialog(JFrame frame) throws HeadlessException {
		super(frame);

		this.frame = frame;

		updateTitle(null);

		setModal(true);
		setResizable(false);

		nameLabel = new LocalizedLabel(getStringsPrefix() + "NameLabel");

		// The buttons must exist before the cards are built, because LoginPanel and Browser add
		// them to their layouts and make them default buttons.
		editFavoriteButton = new JButton(getStrings().getString(
				getStringsPrefix() + "EditLabel"));
		loginButton = new JButton(getStrings().getString(
				getStringsPrefix() + "LoginLabel"));
		saveButton = new JButton(getStrings().getString(
				getStringsPrefix() + "SaveLabel"));
		openButton = new JButton(getStrings().getString(
				getStringsPrefix() + "OpenLabel"));
		cancelLoginButton = new JButton(getStrings().getString(
				getStringsPrefix() + "CancelLabel"));
		cancelSaveButton = new JButton(getStrings().getString(
				getStringsPrefix() + "CancelLabel"));

		editFavoriteButton.addActionListener(actionListener);
		loginButton.addActionListener(actionListener);
		cancelLoginButton.addActionListener(actionListener);
		cancelSaveButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		openButton.addActionListener(actionListener);

		favoritesTitle = getStrings().getString(
				getStringsPrefix() + "FavoritesTitle");
		connectionTitle = getStrings().getString(
				getStringsPrefix() + "ConnectionTitle");
		hostTitle = getStrings().getString(getStringsPrefix() + "HostLabel");
		userTitle = getStrings().getString(
				getStringsPrefix() + "UsernameLabel");
		passTitle = getStrings().getString(
				getStringsPrefix() + "PasswordLabel");
		saveInTitle = getStrings().getString(
				getStringsPrefix() + "SaveInLabel");
		saveButtonTitle = getStrings().getString(
				getStringsPrefix() + "SaveLabel");
		openButtonTitle = getStrings().getString(
				getStringsPrefix() + "OpenLabel");

		// add tool tips
		editFavoriteButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "EditFavoritesButtonTip"));
		loginButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "LoginButtonTip"));
		cancelLoginButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "CancelLoginButtonTip"));
		saveButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "PublishButtonTip"));
		cancelSaveButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "CancelPublisingButtonTip"));
		openButton.setToolTipText(getStrings().getString(
				getStringsPrefix() + "OpenDirectoryButtonTip"));

		cards = new JPanel();
		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);
		// LoginPanel creates hostField, userField, passField and favorites, and Browser creates
		// the table, the path combo, publishOptions and publishPages, which later code uses
		// directly.
		cards.add("login", new LoginPanel(getRootPane()));
		cards.add("browser", new Browser(getRootPane()));
		cardLayout.show(cards, "login");

		setContentPane(cards);
		// Starts in directory mode, which needs nameField, nameLabel and publishOptions from the
		// Browser card.
		setDirectory(true);
		pack();
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Starts as a thread that was never started, so isAlive() is false before the first action and
	 * the first command can run.
	 */
	Thread actionThread = new Thread();

	boolean actionRunning = false;

	/**
	 * Set to true at the start of each login; Cancel and connection failures clear it, and
	 * loginRunnable shows the browser card only while it is still true.
	 */
	boolean continueAction = true;

	/**
	 * Runs the login on the actionThread: it disables the buttons, saves the last-used values,
	 * connects to the default directory and, if the connection was not cancelled, switches to the
	 * browser card and fills both directory views.
	 */
	Runnable loginRunnable = new Runnable() {

		public void run() {
			idler.start();
			setAllButtonsEnabled(false);

			continueAction = true;

			// The listener is registered only when a new Remote is created, so repeated logins
			// reuse it without adding it twice.
			if (remote == null) {
				remote = getNewRemote(frame);
				remote.addRemoteListener(remoteListener);
			}

			String h = hostField.getText();
			String u = userField.getText();
			String p = new String(passField.getPassword());

			// A trimmed host ending in "/" loses every slash, so "server/" becomes "server".
			if (h.trim().endsWith("/")) {
				h = h.trim().replaceAll("/", "");
			}

			// The favorites items are JLabels, and the text of the selected one is saved as the
			// last site so that sitesList can select it again.
			if (favorites.getSelectedIndex() != -1) {
				String fav = ((JLabel) favorites.getItemAt(favorites
						.getSelectedIndex())).getText();
				PreferenceManager.roaming.setString(getSimpleName()
						+ ".site.last", fav);
			}
			PreferenceManager.roaming.setString(getSimpleName() + ".host.last", h);
			PreferenceManager.roaming.setString(getSimpleName() + ".user.last", u);
			PreferenceManager.roaming.setEncryptedString(getSimpleName()
					+ ".pass.last", p);

			remote.setRemoteHost(h);

			String defaultDir = null;
			try {
				// Account settings and the default directory apply only when the typed host still
				// matches the favorite, so an edited host does not inherit another site's
				// settings; an empty default directory counts as none.
				if (account != null && h.equals(account.getHost())) {
					account.putSettings(remote);
					defaultDir = account.getDefaultDir();
					if (defaultDir.length() <= 0) {
						defaultDir = null;
					}
				}
			} catch (Exception e) {
			}

			remote.setLogin(u, p);

			try {

				// The start directory is built from the remote's own class, so its path type
				// matches the connection; connect and chdir both receive it.
				RemoteFile defDir = RemoteFileFactory.createRemoteFile(remote
						.getClass(), defaultDir);
				remote.connect(defDir);

				if (remote == null) {
					continueAction = false;
				} else {
					try {
						remote.chdir(defDir);
					} catch (Exception e2) {
						// A failed chdir after a good connect only prints a
						// RemoteConnectionException, and the login still goes on to the browser
						// card.
						new RemoteConnectionException(getStrings().get(
								getStringsPrefix() + "ConnectionError",
								e2.getMessage()), e2).printStackTrace();
					}
				}
			} catch (Exception e1) {
				// Aborts and quits the half-open connection before reporting, ignoring any error
				// from quit.
				if (remote != null) {
					remote.abort();
					try {
						remote.quit();
					} catch (Exception e) {
					}
				}

				// A message containing "530" gets the FTP connection error dialog, a
				// ConnectException gets the not-found dialog with its default texts, and any other
				// failure goes to ErrorManager.
				if (e1.getMessage() != null && e1.getMessage().contains("530")) {
					showNotFoundDialog(RemoteFileDialog.this, hostField
							.getText(), Strings
							.Get("NovelSavePaneUI.FTPConnectionErrorDialogTitle"),
							Strings.Get("NovelSavePaneUI.FTPConnectionError",
									hostField.getText()), e1.getMessage(), e1);

				} else if (e1 instanceof ConnectException) {
					showNotFoundDialog(RemoteFileDialog.this, hostField
							.getText(), null, null, null, e1);
				} else {
					ErrorManager.println(e1);
				}

				// Skipped after a cancel. Otherwise a RemoteConnectionException is built and
				// printed, not thrown. For an unknown host such as "server/site", the text after
				// the first slash, "site", is reported as the invalid path.
				if (continueAction) {
					if (e1 instanceof UnknownHostException) {
						if (h.indexOf("/") != -1) {
							String t = h.substring(h.indexOf("/") + 1);

							String msg = getStrings().get(
									getStringsPrefix() + "InvalidServer", h)
									+ "\n\n"
									+ getStrings().get(
											getStringsPrefix()
													+ "InvalidServerPath", t);
							new RemoteConnectionException(msg, e1)
									.printStackTrace();
						} else {
							new RemoteConnectionException(getStrings().get(
									getStringsPrefix() + "InvalidServer", h), e1)
									.printStackTrace();
						}
					} else {
						new RemoteConnectionException(getStrings().get(
								getStringsPrefix() + "ConnectionError",
								e1.getMessage()), e1).printStackTrace();
					}
				}

				// Clearing the flag here keeps the failed login on the login card.
				continueAction = false;

			}

			if (continueAction) {
				setAllButtonsEnabled(true);

				if (remote != null && remote.isConnected()) {
					// The guard keeps actionListener from treating the path-combo rebuild below as
					// a user choice.
					adjustingControls = true;
					statusIdler.start();
					try {
						// The card switch must finish before the lists are filled, hence
						// invokeAndWait; the default button change can be queued.
						MiscAWT
								.invokeAndWait(new Runnable() {
									public void run() {
										cardLayout.show(cards, "browser");
									}
								});
					} catch (Exception e) {
					}

					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							getRootPane().setDefaultButton(saveButton);
						}
					});

					updateTitle(h);

					updateSaveDirectoryList();
					updateDirectoryList();
					updateControls();

					// The combo index mirrors the remote's flag: 0 when it checks for existing
					// files and 1 when it ignores them.
					if (!remote.isIgnoringExistingFileCheck()) {
						publishPages.setSelectedIndex(0);
					} else if (remote.isIgnoringExistingFileCheck()) {
						publishPages.setSelectedIndex(1);
					}
					statusIdler.stop();
					adjustingControls = false;
				}
			}
			// Runs on every exit, so a failed or cancelled login leaves the login button usable
			// again.
			loginLabel.setText("");
			loginButton.setEnabled(true);
			idler.stop();
		}

	};

	/**
	 * Shows a modal error dialog owned by the window that contains c. Each null text is replaced
	 * by a default from Strings, so passing only the host gives a generic not-found message.
	 */
	private static void showNotFoundDialog(Component c, String nickname,
			String dialogTitle, String boldTextMessage, String plainTextMessage,
			Exception notFoundException) {
		Window parent = SwingUtilities.getWindowAncestor(c);

		if (dialogTitle == null) {
			dialogTitle = Strings.Get("MessageDialog.ErrorTitle");
		}

		if (boldTextMessage == null) {
			boldTextMessage = Strings.Get("NovelSavePaneUI.NotFound", nickname);
		}

		if (plainTextMessage == null) {
			plainTextMessage = Strings.Get("NovelSavePaneUI.NotFoundRemote");
		}

		LocalizedButton okButton = new LocalizedButton("MessageDialog.OK");
		DialogFooter footer = new DialogFooter(new JComponent[] {},
				new JComponent[] { okButton }, true, okButton);

		QDialog qd;
		// QDialog needs a typed owner, so the parent is used as a Frame when it is one and as a
		// Dialog otherwise.
		if (parent instanceof Frame) {
			qd = new QDialog((Frame) parent, dialogTitle, QDialog
					.getIcon(QDialog.ERROR_MESSAGE), QDialog
					.createContentPanel(boldTextMessage, plainTextMessage,
							null, false), footer, true);
		} else {
			qd = new QDialog((Dialog) parent, dialogTitle, QDialog
					.getIcon(QDialog.ERROR_MESSAGE), QDialog
					.createContentPanel(boldTextMessage, plainTextMessage,
							null, false), footer, true);
		}
		qd.pack();
		qd.setLocationRelativeTo(parent);
		qd.setVisible(true);

	}

	/**
	 * Moves one level up: a pending rename is applied and the listing is reloaded first, then cdup
	 * runs, both directory views are refreshed, and the rename state is cleared.
	 */
	Runnable cdupRunnable = new Runnable() {

		public void run() {

			statusIdler.start();
			setAllButtonsEnabled(false);

			if (remote.isConnected()) {

				if (selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateDirectoryList();
				}

				try {
					remote.cdup();
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateSaveDirectoryList();
				updateDirectoryList();
				updateControls();

				selectedFile = null;
				renameNewname = null;
			}

			setAllButtonsEnabled(true);
			statusIdler.stop();
		}

	};

	/**
	 * Set by the caller before chdirRunnable starts; the runnable reads it and does not clear it.
	 */
	RemoteFile chdirPath = null;

	/**
	 * Enters chdirPath. Any pending rename is applied first, because the rename path is built from
	 * the pwd that the chdir is about to change.
	 */
	Runnable chdirRunnable = new Runnable() {

		public void run() {
			if (remote.isConnected()) {

				statusIdler.start();
				setAllButtonsEnabled(false);

				if (directories.getCellEditor() != null)
					directories.getCellEditor().stopCellEditing();

				if (selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				try {
					remote.chdir(chdirPath);
				} catch (Exception e) {
					e.printStackTrace();
				}

				updateSaveDirectoryList();
				updateDirectoryList();

				setAllButtonsEnabled(true);
				updateControls();

				statusIdler.stop();

				// The old selection refers to the previous directory, so it is dropped after the
				// move.
				selectedFile = null;
				renameNewname = null;
			}
		}

	};

	String mkdirPath = null;

	/**
	 * Creates the folder named in mkdirPath, reloads the listing and opens the inline editor on
	 * the new row so that the user can rename it at once.
	 */
	Runnable mkdirRunnable = new Runnable() {

		public void run() {
			if (remote.isConnected()) {

				statusIdler.start();
				setAllButtonsEnabled(false);

				if (selectedFile != null && renameNewname != null) {
					RemoteFile pwd = null;
					try {
						pwd = remote.pwd();
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					try {
						remote.rename(selectedFile, pwd.getPath() + "/"
								+ renameNewname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				int r = directories.getSelectedRow();

				int c = directories.getRowCount();
				// Snapshotting the paths before the mkdir lets the new row be found afterwards by
				// the path that was not listed before; if none is found, r stays the previously
				// selected row.
				Vector oldPaths = new Vector(c);
				for (int i = 0; i < c; i++) {
					oldPaths.add(((RemoteFile) directories.getValueAt(i, 1))
							.getPath());
				}

				try {
					remote.mkdir(null, mkdirPath);

					updateDirectoryList();

					c = directories.getRowCount();

					// select the row that was not listed before the mkdir
					for (int i = 0; i < c; i++) {
						if (!oldPaths.contains(((RemoteFile) directories
								.getValueAt(i, 1)).getPath())) {
							r = i;
							break;
						}
					}

					Object o = directories.getValueAt(r, 1);
					// Setting cacheObject to the new folder means the next single click on it
					// opens the editor again.
					cacheObject = o;
					lastMouseClick = -1;

					scrollToVisible(directories, r, 1);
					directories.editCellAt(r, 1);

				} catch (Exception e) {
					e.printStackTrace();
				}

				setAllButtonsEnabled(true);
				updateControls();

				statusIdler.stop();
			}
		}

	};

	/**
	 * selectedFile follows the table selection through SelectionListener; a non-null renameNewname
	 * together with it marks a rename that navigation actions apply before they move.
	 */
	RemoteFile selectedFile;

	String renameNewname;

	Runnable renameDirRunnable = new Runnable() {

		public void run() {

			// Null, unchanged or empty names end the run before any remote call or button change.
			if (selectedFile == null || renameNewname == null) {
				return;
			}

			if (selectedFile.getName().equals(renameNewname)) {
				return;
			}

			if (renameNewname.length() == 0) {
				return;
			}

			if (remote.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);

				String pwd = null;
				try {
					remote.rename(selectedFile, pwd + "/" + renameNewname);
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			setAllButtonsEnabled(true);
			updateControls();

			statusIdler.stop();

			selectedFile = null;
			renameNewname = null;
		}

	};

	/**
	 * Holds the file given at creation, so later selection changes do not change what is deleted;
	 * directories go through rmdir and other entries through delete.
	 */
	class DeleteFileRunnable implements Runnable {

		RemoteFile file;

		DeleteFileRunnable(RemoteFile file) {
			this.file = file;
		}

		public void run() {

			if (remote.isConnected()) {
				statusIdler.start();

				setAllButtonsEnabled(false);

				try {
					if (file.isDirectory()) {
						remote.rmdir(file, true);
					} else {
						remote.delete(file);
					}
					updateDirectoryList();
				} catch (Exception e) {
					e.printStackTrace();
				}

				setAllButtonsEnabled(true);
				updateControls();

				statusIdler.stop();
			}
		}

	}

	/**
	 * RemoteAccount objects in sorted order; an index into this vector is the same index in the
	 * favorites combo.
	 */
	Vector sites = new Vector();

	@SuppressWarnings("unchecked")
	private void sitesList() {
		favorites.removeAllItems();
		sites.removeAllElements();
		sites.clear();

		Properties prefs = getStoredAccounts();
		for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (s.endsWith(".id")) {
				String n = (String) prefs.get(s);
				long id = Long.parseLong(n);
				RemoteAccount account = getRemoteAccount(id);
				if (account != null) {
					sites.add(account);
				}
			}
		}

		// Sorting before the combo is filled keeps the combo order and the sites order the same.
		Collections.sort(sites);

		if (!sites.isEmpty()) {
			for (int i = 0; i < sites.size(); i++) {
				RemoteAccount a = (RemoteAccount) sites.get(i);
				favorites.addItem(new JLabel(a.getName()));
			}
		}

		// The saved last-site name picks the initial favorite; without a match the first account,
		// index 0, is used.
		int index = 0;
		String lastUsed = PreferenceManager.roaming.getString(
				getSimpleName() + ".site.last", null);
		if (lastUsed != null && lastUsed != "" && sites.size() > 0) {
			for (int i = 0; i < sites.size(); i++) {
				RemoteAccount ra = (RemoteAccount) sites.get(i);
				if (ra.getName().equals(lastUsed)) {
					index = i;
					break;
				}
			}
		}

		if (index < 0)
			index = 0;

		// The guard keeps setSelectedIndex from firing actionListener, so loadSite is called once,
		// directly.
		adjustingControls = true;
		if (sites.size() > 0) {
			favorites.setEnabled(true);
			favorites.setSelectedIndex(index);
			loadSite((RemoteAccount) sites.get(index));
		} else {
			// With no accounts the combo is disabled, and the fields keep the last-used values
			// that LoginPanel loaded.
			favorites.setEnabled(false);
		}
		adjustingControls = false;
	}

	boolean save = false;

	/**
	 * Hiding the modal dialog returns control to the code that showed it, which then reads
	 * getResult.
	 */
	public void closeDialog(boolean save) {
		this.save = save;
		this.setVisible(false);
	}

	/**
	 * Without a save, the connection is quit and null is returned; after a save, the connected
	 * Remote is returned and the caller becomes responsible for it.
	 */
	public Remote getResult() {
		if (!save && remote != null) {
			try {
				remote.quit();
			} catch (Exception e) {
			}
			remote = null;
		}
		setVisible(false);
		return remote;
	}

	/**
	 * Runs later on the event thread, after pending table changes. It does nothing when the cell
	 * is already fully visible or the table is not inside a JViewport.
	 */
	public void scrollToVisible(final JTable table, final int rowIndex,
			final int vColIndex) {
		Runnable r = new Runnable() {

			public void run() {
				if (isCellVisible(table, rowIndex, vColIndex)) {
					return;
				}

				if (!(table.getParent() instanceof JViewport)) {
					return;
				}
				JViewport viewport = (JViewport) table.getParent();
				viewport.updateUI();

				// This rectangle is relative to the table where the
				// northwest corner of cell (0,0) is always (0,0).
				Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
				// The location of the view relative to the table
				Point pt = viewport.getViewPosition();
				// Translate the cell location so that it is relative
				// to the view, assuming the northwest corner of the
				// view is (0,0)
				rect.setLocation(rect.x - pt.x, rect.y - pt.y);

				// Scroll the area into view
				viewport.scrollRectToVisible(rect);
			}

		};
		MiscAWT.invokeLater(r);
	}

	/**
	 * Works in view coordinates. A cell at table y = 340, height 20, with view position y = 200
	 * becomes y = 140; against a 150-pixel-high extent its bottom at 160 lies outside, so the
	 * method returns false.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();
		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// viewport is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}

	/**
	 * The login card: favorites, host, user and password fields, a status row and the Cancel and
	 * Login buttons.
	 */
	private class LoginPanel extends JPanel {

		private LoginPanel(JRootPane pane) {
			super(new GridBagLayout());

			loginButton.setDefaultCapable(true);
			pane.setDefaultButton(loginButton);

			// The fields are created before favoritesPanel runs, because sitesList loads a
			// favorite into them. Values loaded from the preferences below are replaced when a
			// favorite is selected.
			hostField = new LocalizedTextField();
			userField = new LocalizedTextField();
			passField = new JPasswordField();
			passField.setFont(hostField.getFont());

			// add tool tips
			hostField.setToolTipText(getStrings().getString(
					getStringsPrefix() + "HostFieldTip"));
			userField.setToolTipText(getStrings().getString(
					getStringsPrefix() + "UsernameFieldTip"));
			passField.setToolTipText(getStrings().getString(
					getStringsPrefix() + "PasswordFieldTip"));

			// load values last used
			String s;

			s = PreferenceManager.roaming.getString(getSimpleName()
					+ ".host.last", null);
			if (s != null) {
				hostField.setText(s);
			}
			s = PreferenceManager.roaming.getString(getSimpleName()
					+ ".user.last", null);
			if (s != null) {
				userField.setText(s);
			}
			s = PreferenceManager.roaming.getEncryptedString(getSimpleName()
					+ ".pass.last", null);
			if (s != null) {
				passField.setText(s);
			}
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			add(favoritesPanel(), gbc);
			gbc.gridy++;
			add(connectionPanel(), gbc);
			gbc.gridy++;

			gbc.weighty = 0;
			add(statusPanel(), gbc);
			gbc.gridy++;
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;

			// The empty panel with weighty 1 takes any extra height, so the buttons stay at the
			// bottom.
			add(new JPanel(), gbc);

			gbc.weighty = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;

			add(buttonsPanel(), gbc);
		}

		private JPanel favoritesPanel() {
			favorites = new JComboBox();
			favorites.setRenderer(new ComboBoxRenderer());
			// add tool tips
			favorites.setToolTipText(getStrings().getString(
					getStringsPrefix() + "FavoritesListTip"));
			// The combo is filled before the listener is attached, so the initial fill does not
			// trigger loadSite through actionListener.
			sitesList();
			favorites.addActionListener(actionListener);

			if (OSTricks.usingMac) {
				editFavoriteButton.setUI(new PadButtonUI());
				editFavoriteButton.setBorder(null);
			}

			JPanel p = new JPanel(new GridBagLayout());

			p.setBorder(BorderFactory.createTitledBorder(favoritesTitle));

			p.setPreferredSize(new Dimension(300, 50));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(favorites, gbc);
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			p.add(editFavoriteButton, gbc);

			return p;
		}

		private JPanel connectionPanel() {

			JPanel p = new JPanel(new GridBagLayout());

			p.setBorder(BorderFactory.createTitledBorder(connectionTitle));

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			p.add(new JLabel(hostTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(userTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(passTitle), gbc);

			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.gridy = 0;
			gbc.gridx = 1;
			p.add(hostField, gbc);
			gbc.gridy++;
			p.add(userField, gbc);
			gbc.gridy++;
			p.add(passField, gbc);
			return p;
		}

		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(cancelLoginButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(loginButton, gbc);

			// Equalizes the login and browser buttons together, so both cards show buttons of the
			// same width.
			MiscAWT.equalizeButtons(new JComponent[] { loginButton,
					saveButton, cancelLoginButton, cancelSaveButton });

			return p;
		}

		/**
		 * The busy indicator starts stopped and is shown to the right of the status text.
		 */
		private JPanel statusPanel() {
			idler.setPreferredSize(new Dimension(20, 20));
			idler.stop();
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(loginLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(idler, gbc);
			return p;
		}

	}

	/**
	 * The browser card, stacked top to bottom: the path combo and toolbar, the file table, the
	 * name row, the busy indicator, the publish options and the buttons.
	 */
	private class Browser extends JPanel {

		private Browser(JRootPane pane) {
			super(new GridBagLayout());

			DefaultTableModel model = new DefaultTableModel() {

				// Only the name column can be edited; the icon column cannot.
				public boolean isCellEditable(int rowIndex, int mColIndex){
					if(mColIndex==0)
						return false;
					
					return true;
				}
				
			};

			directories = new JTable(model) {

				// Replaces JTable's own setup, which would install the column header in the scroll
				// pane; here only blit scrolling and the table border are set, so no header
				// appears.
				protected void configureEnclosingScrollPane() {
					Container p = getParent();
					if (p instanceof JViewport) {
						Container gp = p.getParent();
						if (gp instanceof JScrollPane) {
							JScrollPane scrollPane = (JScrollPane) gp;
							// Make certain we are the viewPort's view and not,
							// for example, the rowHeaderView of the scrollPane -
							// an implementor of fixed columns might do this.
							JViewport viewport = scrollPane.getViewport();
							if (viewport == null || viewport.getView() != this) {
								return;
							}
							scrollPane.getViewport().setScrollMode(
									JViewport.BLIT_SCROLL_MODE);

							scrollPane.setBorder(UIManager
									.getBorder("Table.scrollPaneBorder"));

						}
					}
				}

			};
			directories.setCellSelectionEnabled(false);
			directories.setRowSelectionAllowed(true);

			Icon ico;
			ico = new ImageIcon(FOLDER_IMAGE);
			// Each addColumn call with a one-element array leaves the model with one placeholder
			// row, a folder icon and an empty name, until the first updateDirectoryList clears it.
			model.addColumn("Icon", new Object[] { ico });
			model.addColumn("Name", new Object[] { "" });
			directories.setShowGrid(false);
			directories.setIntercellSpacing(new Dimension(0, 0));
			directories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			directories.getTableHeader().setResizingAllowed(false);
			directories.getTableHeader().setVisible(false);
			directories.getTableHeader().setEnabled(false);
			directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

			TableColumn col;

			// The icon column is fixed at 20 pixels, and the remaining width goes to the name
			// column.
			col = directories.getColumnModel().getColumn(0);
			col.setPreferredWidth(20);
			col.setMinWidth(20);
			col.setMaxWidth(20);

			col.setCellRenderer(directories
					.getDefaultRenderer(javax.swing.Icon.class));

			col = directories.getColumnModel().getColumn(1);
			col.setCellEditor(new RemoteFileTableCellEditor());
			col.setCellRenderer(new DefaultTableCellRenderer() {

				// Shows the full getName() of a RemoteFile, and the text of any other value, with
				// null shown as empty.
				protected void setValue(Object value) {
					if (value instanceof RemoteFile)
						setText(((RemoteFile) value).getName());
					else
						setText(value == null ? "" : value.toString());
				}

			});

			Dimension dim = new Dimension(200, 150);
			directories.setPreferredScrollableViewportSize(dim);

			directories.getModel().addTableModelListener(tableModelListener);
			directories.addMouseListener(mouseAdapter);
			directories.addKeyListener(keylistener);

			// The same listener watches both selection models, so selectedFile follows row and
			// column selection changes.
			SelectionListener listener = new SelectionListener(directories);
			directories.getSelectionModel().addListSelectionListener(listener);
			directories.getColumnModel().getSelectionModel()
					.addListSelectionListener(listener);

			JScrollPane scroll = new JScrollPane(directories);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBackground(Color.white);
			scroll.getViewport().setBackground(Color.white);

			saveButton.setDefaultCapable(true);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			add(controlsPanel(), gbc);
			gbc.gridy++;

			gbc.weighty = 1;
			add(scroll, gbc);

			gbc.gridy++;
			gbc.weighty = 0;
			gbc.weightx = 1;
			JPanel namePanel = new JPanel(new GridBagLayout());
			add(namePanel, gbc);

			gbc.gridy++;
			gbc.weightx = 0;
			add(statusPanel(), gbc);

			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.CENTER;
			// Kept in a field so that setDirectory can show or hide it.
			publishOptions = menuPanel();
			add(publishOptions, gbc);

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			add(buttonsPanel(), gbc);

			gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 0;
			gbc.weighty = 1;
			gbc.insets = new Insets(0, 0, 0, 5);
			// The name row is filled last; setDirectory hides it in directory mode.
			namePanel.add(nameLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0, 5, 0, 0);
			namePanel.add(nameField, gbc);
		}

		/**
		 * Keeps selectedFile equal to the RemoteFile in the selected row, or null when no row is
		 * selected.
		 */
		public class SelectionListener implements ListSelectionListener {

			JTable table;

			// It is necessary to keep the table since it is not possible
			// to determine the table from the event's source
			SelectionListener(JTable table) {
				this.table = table;
			}

			public void valueChanged(ListSelectionEvent e) {

				int row = table.getSelectedRow();
				if (row >= 0) {
					selectedFile = (RemoteFile) table.getValueAt(row, 1);
				} else
					selectedFile = null;

			}
		}

		public class RemoteFileTableCellEditor extends AbstractCellEditor
				implements TableCellEditor {

			private static final long serialVersionUID = 1L;
			LocalizedTextField textField = new LocalizedTextField();
			RemoteFile remoteFile;

			public Component getTableCellEditorComponent(JTable table,
					Object value, boolean isSelected, int row, int column) {

				remoteFile = (RemoteFile) value;
				// The editor shows only the last path segment, so the user edits the bare name.
				textField.setText(lastSegment(remoteFile.getName()));

				return textField;
			}

			/**
			 * Only the dialog's own rename click (editCellAt) starts an edit, so the table's
			 * clicks still select, open and double-click into folders.
			 */
			public boolean isCellEditable(java.util.EventObject e) {
				return e == null;
			}

			/**
			 * Committing a changed name renames on the remote at once, on the calling thread. The
			 * prefix is taken from getName up to its last "/", so a bare name is renamed within
			 * the current directory.
			 */
			public Object getCellEditorValue() {

				RemoteFile returnValue = remoteFile;
				String newName = textField.getText();
				if (!newName.equals(lastSegment(remoteFile.getName()))) {
					try {
						String parentPath = remoteFile.getName();
						// For getName "/www/old" the prefix is "/www/", so the new name "new"
						// gives "/www/new"; a name without "/" gives an empty prefix.
						parentPath = parentPath.substring(0, parentPath
								.lastIndexOf("/")
								+ 1);
						remote.rename(remoteFile, parentPath + newName);
						// The directory is listed again so that the cell holds the RemoteFile for
						// the new name. If no entry matches, or the rename fails, the original
						// object is returned.
						RemoteFile[] listing = remote.dir(null);
						if (listing != null) {
							for (int i = 0; i < listing.length; i++) {
								if (newName.equals(lastSegment(listing[i].getName()))) {
									returnValue = listing[i];
									break;
								}
							}
						}
					} catch (Exception e0) {
						e0.printStackTrace();
					}
				}

				// Clearing the reference leaves the editor with no file until the next edit
				// starts.
				remoteFile = null;
				return returnValue;
			}

			/**
			 * Returns the part after the last "/", ignoring a trailing slash, so "/www/img/" gives
			 * "img". A one-character name such as "/" or a name without "/" is returned unchanged.
			 */
			private String lastSegment(String name) {
				if (name.length() > 1 && name.indexOf("/") > -1) {
					if (name.endsWith("/")) {
						name = name.substring(0, name.length() - 1);
					}
					name = name.substring(name.lastIndexOf("/") + 1);
				}
				return name;
			}

		}

		/**
		 * Builds the row with the "save in" label, the path combo and the Up, New and Delete
		 * toolbar buttons, all routed to actionListener.
		 */
		private JPanel controlsPanel() {
			saveDirectory = new JComboBox();
			saveDirectory.addActionListener(actionListener);
			saveDirectory.setRenderer(new ComboBoxRenderer() {

				int alignment = SwingConstants.LEFT;

				Border border = BorderFactory
						.createEmptyBorder(2, 2, 2, 2);

				// RemoteFile items show a folder or file icon and their last path segment, in the
				// same way as lastSegment; JLabel items show their own icon and text.
				public Component getListCellRendererComponent(JList list,
						Object value, int index, boolean isSelected,
						boolean cellHasFocus) {

					setHorizontalAlignment(alignment);

					if (isSelected) {
						setBackground(list.getSelectionBackground());
						setForeground(list.getSelectionForeground());
					} else {
						setBackground(list.getBackground());
						setForeground(list.getForeground());
					}

					if (value instanceof JLabel) {
						setIcon(((JLabel) value).getIcon());
						setText(((JLabel) value).getText());
					} else if (value instanceof RemoteFile) {
						RemoteFile rf = (RemoteFile) value;
						if (rf.isDirectory()) {
							setIcon(FOLDER_ICON);
						} else {
							setIcon(FILE_ICON);
						}
						String name = rf.getName();
						if (name.length() > 1 && name.indexOf("/") > -1) {
							if (name.endsWith("/")) {
								name = name.substring(0, name.length() - 1);
							}
							name = name.substring(name.lastIndexOf("/") + 1);
						}
						setText(name);
					}

					setBorder(border);
					return this;
				}
			});
			// The toolbar icons are loaded as resources relative to RemoteFileDialog's package.
			ImageIcon upIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/upFolderIcon_win.png"));
			ImageIcon newIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/newFolderIcon_win.png"));
			ImageIcon delIcon = ImageUtilities.getIcon(RemoteFileDialog.class
					.getResource("resources/deleteFolderIcon_win.png"));
			upDirectory = new ToolbarButton(upIcon, "");
			newDirectory = new ToolbarButton(newIcon, "");
			deleteDirectory = new ToolbarButton(delIcon, "");

			upDirectory.addActionListener(actionListener);
			newDirectory.addActionListener(actionListener);
			deleteDirectory.addActionListener(actionListener);

			saveDirectory.setToolTipText(getStrings().getString(
					getStringsPrefix() + "DirectoryNavgationListTip"));
			upDirectory.setToolTipText(getStrings().getString(
					getStringsPrefix() + "UpDirectoryButtonTip"));
			newDirectory.setToolTipText(getStrings().getString(
					getStringsPrefix() + "CreateNewDirectoryButtonTip"));
			deleteDirectory.setToolTipText(getStrings().getString(
					getStringsPrefix() + "DeleteCurrentDirectoryButtonTip"));

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0;
			gbc.weighty = 0;
			p.add(new JLabel(saveInTitle), gbc);
			gbc.gridx++;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 3, 0, 3);
			p.add(saveDirectory, gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.NONE;

			Toolbar wee = new Toolbar(SwingConstants.HORIZONTAL);
			wee.add(upDirectory);
			wee.add(newDirectory);
			wee.add(deleteDirectory);
			p.add(wee, gbc);

			return p;
		}

		/**
		 * Cancel sits at the left, Open in the middle and Save at the right; the Open button is
		 * included when the buttons are equalized.
		 */
		private JPanel buttonsPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 5, 0, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(cancelSaveButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.CENTER;
			p.add(openButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(saveButton, gbc);

			MiscAWT.equalizeButtons(new JComponent[] { loginButton,
					saveButton, cancelLoginButton, cancelSaveButton,
					openButton });

			return p;
		}

		/**
		 * An empty filler panel pushes the busy indicator to the right edge.
		 */
		private JPanel statusPanel() {
			statusIdler.setPreferredSize(new Dimension(20, 20));
			statusIdler.stop();
			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(new JPanel(), gbc);
			gbc.gridx++;
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(statusIdler, gbc);
			return p;
		}

		/**
		 * Index 0 of publishPages is the changed-pages entry and index 1 the all-pages entry;
		 * loginRunnable relies on this order when it mirrors the remote's flag.
		 */
		private JPanel menuPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBackground(MiscAWT.getDarkenedBackgroundColor());
			p.setBorder(new RoundedBorder(MiscAWT
					.getDarkenedBackgroundColor()));

			String publishLabel = getStrings().getString(
					getStringsPrefix() + "PublishLabel");
			String changedPagesItem = getStrings().getString(
					getStringsPrefix() + "ChangedPages");
			String allPagesItem = getStrings().getString(
					getStringsPrefix() + "AllPages");
			JLabel l = new JLabel(publishLabel);
			l.setOpaque(false);
			publishPages = new JComboBox();
			publishPages.setOpaque(false);
			publishPages.addItem(changedPagesItem);
			publishPages.addItem(allPagesItem);
			publishPages.setSelectedIndex(0);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1;
			gbc.weighty = 0;
			p.add(l, gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridx++;
			p.add(publishPages, gbc);
			// The listener is attached after the initial selection, so building the menu does not
			// call the remote, which does not exist yet.
			publishPages.addActionListener(actionlistener);

			return p;
		}

	}

}
