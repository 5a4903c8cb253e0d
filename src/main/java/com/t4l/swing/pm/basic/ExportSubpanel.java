/*
 * Builds a panel with one row per export type, each showing an icon, a header, a description, an
 * optional accessory and three destination buttons: computer, K12 share and FTP. Pressing a button
 * builds an options map from the row's accessory and the global accessory. It then adds "type",
 * "dialog.title", "file.extension", "is.directory" and "dest" to that map and passes it to the
 * executor. AbstractExportExecutor reads the map, obtains a save location from an FTP dialog, a
 * file dialog or a save pane, and dispatches to a per-format export method. The grid row counter
 * gridy is advanced by addRow, so the constructor must add every row before it places the global
 * accessory and the filler.
 */
package com.t4l.swing.pm.basic;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.Accessory;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * Content controller for dialogs which export content to various destinations.
 */
public class ExportSubpanel extends JPanel implements ExportOptions {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set only through setExecutor, which rejects null, so after construction this is never null;
	 * every destination button's listener hands its options map to it.
	 */
	SubpanelExecutor<ExportSubpanel> executor;
	
	/**
	 * Export types.
	 */
	public static enum Type {

		/**
		 * An export operation intended to produce HTML for a browser.
		 */
		HTML("html",EXPORT_HTML_ICON,
			new LocalizedString.Basic("ExportSubpanel.exportHTML.headerLabel"),
			new LocalizedString.Basic("SaveAsDialogTitle", "HTML"),
			"html"),
		
		/**
		 * An export operation intended to produce ePub for distribution.
		 */
		EPUB("epub",EXPORT_EPUB_ICON,
			new LocalizedString.Basic("ExportSubpanel.exportEPUB.headerLabel"),
			new LocalizedString.Basic("SaveAsDialogTitle", "ePub"),
			"epub"),

		/**
		 * An export operation intended to produce PDF for distribution.
		 */
		PDF("pdf",EXPORT_PDF_ICON,
			new LocalizedString.Basic("ExportSubpanel.exportPDF.headerLabel"),
			new LocalizedString.Basic("SaveAsDialogTitle", "PDF"),
			"pdf"),

		/**
		 * An export operation intended to produce images.
		 */
		IMAGE("image",EXPORT_IMAGES_ICON,
			new LocalizedString.Basic("ExportSubpanel.exportImages.headerLabel"),
			new LocalizedString.Basic("SaveAsDialogTitle", Strings.Get("ExportSubpanel.Images")),
			null),

		/**
		 * An export operation intended to produce video.
		 */
		MOVIE("movie",EXPORT_MOVIE_ICON,
			new LocalizedString.Basic("ExportSubpanel.exportVideo.headerLabel"),
			null,
			null);
		
		/**
		 * Shown in the icon label at the left of the type's row.
		 */
		final Icon icon;
		
		final LocalizedString headerText;
		
		/**
		 * Copied into the options as "dialog.title" when non-null; MOVIE has none, so showDialog
		 * falls back to a title built from the extension.
		 */
		final LocalizedString dialogTitle;
		
		/**
		 * Null for IMAGE and MOVIE; getOptions still stores the null under "file.extension", and
		 * showDialog turns a null extension into "".
		 */
		final String fileExtension;

		/**
		 * Written to the "type" option and compared by ExportRunnable.run to choose the export
		 * method, so these strings must match the ones tested there.
		 */
		final String type;
		
		/**
		 * Arguments are positional in the order type, icon, header, title, extension, which
		 * differs from the order the fields are assigned.
		 */
		Type(String type, Icon icon, LocalizedString headerText, LocalizedString dialogTitle, String fileExtension) {
			this.icon = icon;
			this.type = type;
			this.headerText = headerText;
			this.fileExtension = fileExtension;
			this.dialogTitle = dialogTitle;
		}
		
		public final Icon getIcon() {
			return icon;
		}
		
		public final LocalizedString getHeaderText() {
			return headerText;
		}
	}
	
	/**
	 * Base class for all executors of export operations
	 */
	abstract public static class AbstractExportExecutor extends SubpanelExecutor<ExportSubpanel> {
		/** {@inheritDoc} */
		protected void doExecute(ExportSubpanel subpanel, java.util.Map<String,Object> options) throws Exception {
			// Both "type" and "dest" are required; if either is missing, a NullPointerException is
			// thrown before any dialog appears.
			String type = (String)options.get("type");
			String dest = (String)options.get("dest");

			if (type==null) throw new java.lang.NullPointerException();
			if (dest==null) throw new java.lang.NullPointerException();
			
			boolean isHTML = "html".equals(type);
			// Falls back to false when the map has no "is.directory" entry.
			boolean isDirectory = Accessory.getBoolean(options, "is.directory", false);
			boolean isFTP = "ftp".equals(dest);

			ApplicationFrame<?> appFrame = getApplicationFrame();
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			String docName = docEditor.getName();

			// determine file extension
			String ext = (String)options.get("file.extension");
			
			// Stays null unless the FTP branch picks a location; the null check below then opens
			// the ordinary dialog.
			IOLocation saveLoc = null;

			// For HTML, the zip option selects a single file named after the document, such as
			// "Report.zip"; otherwise the dialog picks a folder. Any other type saves one file
			// such as "Report.pdf".
			if (isFTP) {
				FTPFileDialog fd = new FTPFileDialog(appFrame);
				if (isHTML) {
					if (Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false)) {
						fd.setDirectory(false);
						fd.setSaveName(docName + ".zip");
					} else {
						fd.setDirectory(true);
					}
				} else {
					fd.setDirectory(false);
					fd.setSaveName(docName + "." + ext);
				}
				fd.pack();
				fd.setVisible(true);

				FTPCommons remote = (FTPCommons)fd.getResult();
				// A null result means the FTP dialog was dismissed, and this is reported as a user
				// cancellation.
				if (remote==null) {
					throw new UserCancelledException();
				}
				// The dialog's final directory flag, not the requested one, decides between a
				// folder location and a named file.
				if (fd.isDirectory()) {
					saveLoc = new FTPLocation(remote);
				} else {
					saveLoc = new FTPLocation(remote, fd.getSaveName());
				}
			}	

			// Only reached for destinations other than ftp, because the FTP branch above either
			// sets saveLoc or throws.
			if (saveLoc==null) {			
				com.t4l.window.WindowManager.preparingDialog();
				saveLoc = showDialog(options, type, isDirectory, dest);

				if (saveLoc==null) {
					throw new UserCancelledException();
				}
			}

			// Holds its inputs in fields so it can run on another thread; failure keeps any error
			// other than a cancellation so that the inline caller can rethrow it.
			class ExportRunnable implements Runnable {
				String type;
				IOLocation saveLoc;
				ExportSubpanel subpanel;
				java.util.Map<String, Object> options;

				ApplicationFrame<?> appFrame;

				Throwable failure;

				public ExportRunnable(ApplicationFrame<?> appFrame, String type, IOLocation saveLoc, ExportSubpanel subpanel, java.util.Map<String, Object> options) {
					this.type = type;
					this.saveLoc = saveLoc;
					this.subpanel = subpanel;
					this.options = options;
					this.appFrame = appFrame;
				}
				
				public void run() {
					// Runs outside the try block, so a failure while loading canvases does not
					// reach the error dialog below.
					appFrame.loadCanvasesFully(null);
					try {
						boolean isHTML = "html".equals(type);
						boolean isEPUB = "epub".equals(type);
						boolean isPDF = "pdf".equals(type);
						boolean isImage = "image".equals(type);
						boolean isMovie = "movie".equals(type);

						// An unrecognised type string raises IllegalStateException, which the
						// catch below reports like any other export failure.
						if (isHTML) {
							exportHTML(saveLoc, subpanel, options);
						} else if (isEPUB) {
							exportEPUB(saveLoc, subpanel, options);
						} else if (isPDF) {
							exportPDF(saveLoc, subpanel, options);
						} else if (isMovie) {
							exportMovie(saveLoc, subpanel, options);
						} else if (isImage) {
							exportImage(saveLoc, subpanel, options);
						} else {
							throw new IllegalStateException();
						}
					} catch (Throwable t) {
						t.printStackTrace();
						// A cancellation is printed but neither stored nor shown. Other errors are
						// stored and then shown through invokeLater, because this code may run on
						// a worker thread. The message is the localized message, or toString()
						// when that is null.
						if (!(t instanceof UserCancelledException)) {
							failure = t;
							final String message = t.getLocalizedMessage()!=null ? t.getLocalizedMessage() : t.toString();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									MessageDialog.showErrorDialog(appFrame, message);
								}
							});
						}
					}
				}
			}

			ExportRunnable exportRunnable = new ExportRunnable(appFrame, type, saveLoc, subpanel, options);
			// On the event dispatch thread the export runs on a new thread, and doExecute returns
			// at once; failures then appear only in the error dialog. Off that thread the export
			// runs inline, an Exception is rethrown as is, and any other Throwable is wrapped in
			// an Exception.
			if (SwingUtilities.isEventDispatchThread()) {
				Thread exportThread = new Thread(exportRunnable, "ExportSubpanel.doExecute");
				exportThread.start();
			} else {
				exportRunnable.run();
				if (exportRunnable.failure instanceof Exception) throw (Exception)exportRunnable.failure;
				if (exportRunnable.failure != null) throw new Exception(exportRunnable.failure);
			}
		}
		
		/**
		 * Returns null when the user cancels. A local destination uses a file or folder dialog;
		 * any other destination uses a save pane whose sidebar is limited to K12 share or FTP
		 * locations.
		 */
		private IOLocation showDialog(java.util.Map<String,Object> options, String type, boolean isDirectory, String dest) {
			boolean isHTML = "html".equals(type);
			boolean isFTP = "ftp".equals(dest);
			boolean isK12Share = "k12share".equals(dest);
			boolean isLocal = "local".equals(dest);

			ApplicationFrame<?> appFrame = getApplicationFrame();
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			String name = docEditor.getName();
			
			// setup default save name
			if (name==null || name.length()==0) {
				// A null or empty document name is replaced by a localized default name.
				name = Strings.Get("HTMLWriter.DefaultPublishName");
			}

			// determine file extension and dialog title
			String ext = (String)options.get("file.extension");
			if (ext==null) ext = "";
			
			// Built from the extension, for example "share.pdf"; HTML replaces it with
			// "share.html".
			String projectType = "share." + ext;

			String dialogTitle = null;

			if (options.get("dialog.title")!=null) {
				dialogTitle = (String)options.get("dialog.title");
			}

			// ext can no longer be null, so a missing title becomes SaveAsDialogTitle with the
			// extension; for MOVIE that extension is "".
			if (dialogTitle==null && ext!=null) {
				dialogTitle = Strings.Get("SaveAsDialogTitle", ext);
			} else if (dialogTitle==null) {
				dialogTitle = "";
			}

			T4LSaveLocationPane savePane = null;

			// For HTML on a local destination, the zip option selects the "zip" extension and
			// otherwise an empty one; every non-local HTML export gets an empty one. Other types
			// get a plain pane with a NovelSavePaneUI, which the casts below depend on.
			if (isHTML) {
				if (isLocal) {
					ext = Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false) ? "zip" : "";
				} else {
					ext = "";
				}
				projectType = "share.html";
				savePane = new HTMLSavePane(appFrame, docEditor, ext, projectType);
			} else {
				savePane = new T4LSaveLocationPane(appFrame, ext);
				savePane.setUI(new NovelSavePaneUI(savePane));
			}

			savePane.setSaveName(name);
			savePane.setDirectory(isDirectory);

			IOLocation loc = null;

			if (isLocal) {
				if (savePane != null) {
					savePane.putClientProperty("sidebarPreferenceKey", "default.sidebar.loc");
				}
				File file = null;
				// Defaults to the novel dialog when no roaming preferences exist; otherwise the
				// "export.useNovelDialog" preference decides, with false as its default.
				boolean useNovelDialog = (PreferenceManager.roaming == null) ? true : PreferenceManager.roaming.getBoolean("export.useNovelDialog", false);
				// The novel browse dialog is used only outside the sandbox. Single-file exports
				// other than HTML get a save dialog with the extension. HTML and folder exports
				// get a folder dialog, except on a Mac, where a save dialog without an extension
				// is used.
				if (!Sandbox.isActive() && useNovelDialog) {
					file = ((NovelSavePaneUI)savePane.getUI()).getBrowsedFile(appFrame, dialogTitle);
				} else if (!isHTML && !isDirectory) {
					file = com.t4l.io.MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, ext);
				} else {
					if (OSTricks.usingMac) {
						file = com.t4l.io.MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, null);
					} else {
						file = com.t4l.io.MiscFileDialog.saveFolderDialog(null, appFrame, dialogTitle, name);
					}
				}
				// loc is still null at this point, so a null file from the dialog means the user
				// cancelled.
				if (file==null && loc==null) {
					return null;
				}

				if (file!=null) {
					loc = new FileLocation(file);
				}
			} else {
				// The pane may still report that K12 share is not shown after this request, and
				// that case is treated as a cancellation.
				savePane.setShowsK12Share(true);
				if (!savePane.getShowsK12Share()) {
					return null;
				}
				NovelSavePaneUI novelUI = (NovelSavePaneUI)savePane.getUI();
				novelUI.setBrowseButtonVisible(false);

				NovelSidebar sidebar = novelUI.getSidebar();
				// The sidebar is limited to the single location type that matches the chosen
				// destination.
				if (isK12Share) {
					sidebar.setSidebarLocationTypes(new Class<?>[] { K12ShareSidebarLocation.class });
				} else if (isFTP) {
					sidebar.setSidebarLocationTypes(new Class<?>[] { FTPSidebarLocation.class });
				}

				novelUI.setNavigationRowVisible(false);

				// The pane returns null on cancel, and that null is passed straight to the caller.
				loc = savePane.showDialog("publishDialog.type", appFrame, dialogTitle);
			}
			
			return loc;
		}
		
		/**
		 * Supplies the frame that is used for dialogs, for the document name and for loading
		 * canvases.
		 */
		public abstract ApplicationFrame<?> getApplicationFrame();
		
		/**
		 * This method and the other abstract export methods below are called from ExportRunnable,
		 * possibly off the event dispatch thread; a UserCancelledException thrown from them is
		 * treated as a quiet cancellation.
		 */
		public abstract void exportHTML(IOLocation dest, ExportSubpanel subpanel, java.util.Map<String,Object> options);
		
		public abstract void exportEPUB(IOLocation dest, ExportSubpanel subpanel, java.util.Map<String,Object> options);
		
		public abstract void exportPDF(IOLocation dest, ExportSubpanel subpanel, java.util.Map<String,Object> options);

		public abstract void exportMovie(IOLocation dest, ExportSubpanel subpanel, java.util.Map<String,Object> options);

		/**
		 * The location comes from the dialogs here and dest is not read. Inside the sandbox a
		 * folder dialog chooses where the pane saves; otherwise the pane shows its own dialog. A
		 * null result in either case throws UserCancelledException.
		 */
		public void exportImage(IOLocation dest, ExportSubpanel subpanel, java.util.Map<String,Object> options) {
			ApplicationFrame<?> appFrame = getApplicationFrame();
			// show dialog
			com.t4l.window.WindowManager.preparingDialog();
			ImageSaveLocationPane d = new ImageSaveLocationPane(appFrame, appFrame.getDocumentEditor(), false);
			d.setDirectory(true);
			if (Sandbox.isActive()) {
				File file = com.t4l.io.MiscFileDialog.saveFolderDialog(null, appFrame, Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"), appFrame.getDocumentEditor().getName());
				if (file==null) throw new com.t4l.UserCancelledException();
				d.save(new FileLocation(file), "publishDialog.type");
			} else {
				if (d.showDialog("publishDialog.type")==null) throw new com.t4l.UserCancelledException();
			}
		}
	}

	/**
	 * Filled by addRow for each type whose createAccessory result is non-null; with the default
	 * createAccessory that is only HTML.
	 */
	Map<Type,Accessory> accessories = new java.util.HashMap<Type,Accessory>();
	
	/**
	 * Holds only the global accessory, and the constructor styles it at the end.
	 */
	protected DecoratedPanel accessoryPanel = new DecoratedPanel();
	
	Accessory globalAccessory;
	
	/**
	 * Next free grid row: addRow advances it by 4 for each type and by 1 more for a separator.
	 */
	private int gridy = 0;

	/**
	 * With three types, rows start at 0, 5 and 10, and gridy ends at 14. The global accessory, if
	 * present, then goes at row 15 and the filler at 16; without the accessory the filler goes at
	 * 15.
	 */
	public ExportSubpanel(SubpanelExecutor<ExportSubpanel> executor, Type[] exportTypes) {
		setLayout(new GridBagLayout());
		
		for (int i=0;i<exportTypes.length;i++) {
			// Places a separator between rows but not after the last one.
			addRow(exportTypes[i], i<exportTypes.length-1);
		}
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = gridy;
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		
		// createAccessory is called with null to get the shared accessory; the default returns
		// null, so accessoryPanel is added only when an override supplies one.
		globalAccessory = createAccessory(null);
		if (globalAccessory != null) {
			Inspector.standardize(globalAccessory);
			
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(10, 10, 10, 10);
			
			accessoryPanel.add(globalAccessory);
			
			add(accessoryPanel, c);
		}
		
		// The filler has weighty 1, so it takes up the extra height and keeps the rows at the top.
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		
		add(fluff, c);
		
		setOpaque(true);
		
		// Throws NullPointerException for a null executor, after all components have already been
		// added.
		setExecutor(executor);
		
		// Runs only after every button exists, because it sets button visibility from client
		// properties.
		updateControls();
		
		accessoryPanel.setShadowAngle((float)Math.PI*.5f);
		accessoryPanel.setShadowMaxBlend(.08f);
		accessoryPanel.setHighlightMaxBlend(.08f);
		accessoryPanel.setShadowStrokeCount(2);
		accessoryPanel.setHighlightStrokeCount(2);
		accessoryPanel.setCornerSize(4);
		accessoryPanel.setBorderPaint(new Color(0x33000000, true));
		accessoryPanel.setBackground(DecoratedPanel.blendColors(javax.swing.UIManager.getColor("Panel.background"),Color.black,.05f));
	}
	
	/**
	 * Resets every accessory by reading an empty map. It then shows each destination button only
	 * when its type supports that destination and, for ftp and k12share, the matching preference
	 * is enabled. Only the buttons carry a "type" client property, so the loop skips labels,
	 * separators and accessories.
	 */
	public void updateControls() {
		Map<String,Object> emptyMap = new HashMap<String,Object>();
		
		if (globalAccessory != null) {
			globalAccessory.read(emptyMap);
		}
		
		Iterator<Type> iter = accessories.keySet().iterator();
		while (iter.hasNext()) {
			Type key = iter.next();
			Accessory accessory = accessories.get(key);

			accessory.read(emptyMap);
		}
		
		for (int i=0;i<getComponentCount();i++) {
			Component c = getComponent(i);
			if (c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Type exportType = (Type)jc.getClientProperty("type");
				
				if (exportType != null) {
					Set<String> supportedDestinations = getDestinationOptions(exportType);
					if (isButtonType(c, "ftp")) {
						c.setVisible(
							com.t4l.prefs.general.FTPPreference.isEnabled()
							&& supportedDestinations.contains("ftp")
						);
					} else if (isButtonType(c, "k12share")) {
						c.setVisible(
							com.t4l.prefs.general.K12SharePreference.isEnabled()
							&& supportedDestinations.contains("k12share")
						);
					} else if (isButtonType(c, "local")) {
						c.setVisible(
							supportedDestinations.contains("local")
						);
					}
				}
			}
		}
	}
	
	/**
	 * Sets the executor used when user presses one of the buttons in the row for this pane.
	 * 
	 * @param e the executor used when user presses one of the buttons in the row for this pane
	 */
	public void setExecutor(SubpanelExecutor<ExportSubpanel> e) {
		if (e == null) {
			throw new NullPointerException();
		}
		executor = e;
	}
	
	/**
	 * Returns the executor used when user presses one of the buttons in the row for this pane.
	 * 
	 * 
	 * @return the executor used when user presses one of the buttons in the row for this pane
	 */
	public SubpanelExecutor<ExportSubpanel> getExecutor() {
		return executor;
	}

	public Accessory getGlobalAccessory() {
		return globalAccessory;
	}
	
	/**
	 * Creates an accessory for the specified export type.
	 *
	 * @param exportType an export type
	 * @return an Accessory or null
	 */
	protected Accessory createAccessory(Type exportType) {
		if (Type.HTML.equals(exportType)) {
			return new HTMLSavePane.HTMLAccessory(false, HTMLSavePane.HTMLAccessory.Options.ZIP_AVAILABLE);
		}
		
		return null;
	}
	
	/**
	 * Add a row to this dialog for a specified type of export.
	 *
	 * @param exportType type of export
	 * @param addSeparator add a row divider if true
	 */
	void addRow(final Type exportType, boolean addSeparator) {
		JLabel iconLabel = new JLabel();
		LocalizedLabel headerLabel = new LocalizedLabel();
		LocalizedTextArea descriptionTextArea = new LocalizedTextArea();
		
		LocalizedButton computerButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.computerButton");
		LocalizedButton k12ShareButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.k12ShareButton");
		LocalizedButton ftpButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.ftpButton");
		
		computerButton.putClientProperty("dest", "local");
		k12ShareButton.putClientProperty("dest", "k12share");
		ftpButton.putClientProperty("dest", "ftp");

		computerButton.putClientProperty("type", exportType);
		k12ShareButton.putClientProperty("type", exportType);
		ftpButton.putClientProperty("type", exportType);
		
		if (OSTricks.usingMac) {
			computerButton.setUI(new GradientButtonUI());
			k12ShareButton.setUI(new GradientButtonUI());
			ftpButton.setUI(new GradientButtonUI());
		}
		
		iconLabel.setIcon(exportType.getIcon());
		headerLabel.setText(exportType.getHeaderText());
		descriptionTextArea.setText(getDescription(exportType));
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = gridy;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(12,12,12,12);
		c.gridheight = 4;
		c.anchor = GridBagConstraints.CENTER;
		add(iconLabel, c);
		
		c.insets = new Insets(5,5,5,5);
		c.gridx++;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		add(headerLabel, c);
		
		c.gridy++;
		c.insets = new Insets(0,5,5,5);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(descriptionTextArea, c);
		
		// The accessory takes the row's third grid row; without one, that row stays empty.
		Accessory accessory = createAccessory(exportType);
		if (accessory != null) {
			accessories.put(exportType, accessory);
			
			c.gridy++;
			add(accessory, c);
		}
		
		c.insets = new Insets(5,5,5,5);
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 4;
		c.insets.right = 15;
		c.gridx++;
		c.gridy = gridy;
		c.weightx = 0;
		add(computerButton, c);
		
		c.gridx++;
		add(k12ShareButton, c);

		c.gridx++;
		c.insets.right = 30;
		add(ftpButton, c);

		// Each type uses four grid rows whether or not it has an accessory.
		gridy += 4;
		
		if (addSeparator) {
			c.weightx = 1;
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0,0,0,0);
			c.gridheight = 1;
			
			add(new JSeparator(), c);
			
			gridy++;
		}
		
		descriptionTextArea.setFont(headerLabel.getFont());
		headerLabel.setHorizontalTextPosition(JLabel.LEFT);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
		descriptionTextArea.setWrapStyleWord(true);
		descriptionTextArea.setOpaque(false);
		descriptionTextArea.setEditable(false);
		
		computerButton.setIcon(EXPORT_COMPUTER_ICON);
		k12ShareButton.setIcon(EXPORT_K12SHARE_ICON);
		ftpButton.setIcon(EXPORT_FTP_ICON);
		
		computerButton.setHorizontalTextPosition(JButton.CENTER);
		k12ShareButton.setHorizontalTextPosition(JButton.CENTER);
		ftpButton.setHorizontalTextPosition(JButton.CENTER);

		computerButton.setVerticalTextPosition(JButton.BOTTOM);
		k12ShareButton.setVerticalTextPosition(JButton.BOTTOM);
		ftpButton.setVerticalTextPosition(JButton.BOTTOM);

		// One listener serves all three buttons. It builds a new options map on every press and
		// sets "dest" from the pressed button's client property, overriding any "dest" an
		// accessory saved. Exceptions, including ones from the executor, are only printed.
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					java.util.Map<String,Object> options = getOptions(exportType);

					// determine destination
					Component src = (Component)e.getSource();
					if (isButtonType(src, "local")) {
						options.put(
							  "dest"
							, "local"
						);
					} else if (isButtonType(src, "k12share")) {
						options.put(
							  "dest"
							, "k12share"
						);
					} else if (isButtonType(src, "ftp")) {
						options.put(
							  "dest"
							, "ftp"
						);
					} else {
						throw new RuntimeException("unrecognized source: " + e.getSource());
					}

					getExecutor().execute(ExportSubpanel.this, options);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		};
		
		computerButton.addActionListener(actionListener);
		k12ShareButton.addActionListener(actionListener);
		ftpButton.addActionListener(actionListener);
		
		DialogFooter.normalizeButtons(new javax.swing.JButton[] {computerButton, k12ShareButton, ftpButton});
	}
	
	/**
	 * Returns true only for a JComponent whose "dest" client property equals destType; a
	 * non-JComponent always gives false.
	 */
	protected boolean isButtonType(Component component, String destType) {
		if (!(component instanceof JComponent)) return false;

		JComponent jc = (JComponent)component;

		Object type = jc.getClientProperty("dest");
		return destType.equals(type);
	}
	
	/**
	 * The row accessory saves first and the global accessory second, so the global value wins for
	 * a shared key; the type entries are written last. For PDF the map gets type "pdf", its dialog
	 * title, file.extension "pdf" and is.directory false. is.directory is true only for IMAGE and
	 * HTML.
	 */
	public java.util.Map<String,Object> getOptions(Type exportType) {
		java.util.Map<String,Object> options = new java.util.HashMap<String,Object>();

		Accessory accessory = accessories.get(exportType);
		if (accessory != null) {
			accessory.save(options);
		}
		if (globalAccessory != null) {
			globalAccessory.save(options);
		}

		if (exportType != null) {
			options.put("type", exportType.type);
			
			if (exportType.dialogTitle != null) {
				options.put("dialog.title", exportType.dialogTitle.getLocalizedText());
			}
			
			options.put("file.extension", exportType.fileExtension);
		}

		boolean isDirectory = exportType==Type.IMAGE || exportType==Type.HTML;
		options.put("is.directory", isDirectory);

		return options;
	}
	
	/**
	 * Returns a Set of supported destination Strings that can be used with data
	 * produced by the executor of this instance.
	 * 
	 * @return a Set of supported destination Strings
	 */
	protected Set<String> getDestinationOptions(Type exportType) {
		Set<String> s = new HashSet<String>();

		s.add("k12share"); 
		s.add("local");
		s.add("ftp");

		if (!com.t4l.prefs.general.K12SharePreference.isSupported()) {
			s.remove("k12share");
		}

		if (!com.t4l.prefs.general.FTPPreference.isSupported()) {
			s.remove("ftp");
		}
		
		if (Type.IMAGE.equals(exportType) || Type.EPUB == exportType) {
			s.remove("k12share");
			s.remove("ftp");
		}

		return s;
	}
	
	/**
	 * A null or unknown type gets a description with an empty key.
	 */
	protected LocalizedString getDescription(Type exportType) {
		if (Type.HTML.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportHTML.descriptionText");
		}

		if (Type.EPUB == exportType) {
			return new LocalizedString.Basic("ExportSubpanel.exportEPUB.descriptionText");
		}

		if (Type.PDF.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportPDF.descriptionText");
		}
		
		if (Type.IMAGE.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportImages.descriptionText");
		}
		
		if (Type.MOVIE.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportVideo.descriptionText");
		}
		
		return new LocalizedString.Basic("");
	}
}
