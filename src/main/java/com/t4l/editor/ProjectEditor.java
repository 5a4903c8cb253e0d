/*
 * Builds the inspector content for a whole project: a thumbnail, name, modification date, folder
 * path, public URL with a copy button and an authentication key, followed by option rows from
 * subclasses. The static helpers read project-wide settings (library shown on open, fullscreen,
 * default library category) from the document root. They fall back to a ".default" roaming
 * preference, and a ".force" roaming preference overrides both. The update model lists the root
 * keys whose changes trigger a refresh, and updateOverviewComponents then re-reads the selected
 * document editor's save model to fill the labels. Subclasses supply the thumbnail click handler
 * and the option rows.
 */
package com.t4l.editor;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.thumbnail.BasicThumbnail;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.swing.library.ResourceObjectFactory;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetValueAction;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

abstract public class ProjectEditor 
extends Editor
{
	/**
	 * Root key listed in the update model, so changing the linked-page publishing setting
	 * refreshes this editor.
	 */
	public static final String PUBLISH_LINKED_PAGES = "PublishingPreference.publish";

	/**
	 * Resolution order is the value stored on the root, then the "showLibraryOnOpen.default"
	 * roaming preference, then false. A "showLibraryOnOpen.force" string wins over both; only
	 * "true" in any letter case yields true, so a forced "yes" yields false.
	 */
	public static boolean isShowLibrary(DocumentNode obj)
	{
		// The setting lives only on the root, so every node of a document gives the same answer.
		obj = obj.getDocument().getRoot();
		Boolean b = (Boolean)obj.getValue(SHOW_LIBRARY_KEY);
		if (b == null)
		{
			String key = SHOW_LIBRARY_KEY + ".default";
			b = (PreferenceManager.roaming == null) ? 
					false : PreferenceManager.roaming.getBoolean(key, false);					
		}

		// a ".force" preference overrides the document's own value
		if (PreferenceManager.roaming != null)
		{
			String key = SHOW_LIBRARY_KEY + ".force";
			String rem = PreferenceManager.roaming.getString(key, null);
			if (rem != null)
			{
				b = "true".equalsIgnoreCase(rem);
			}
		}

		return b;
	}

	/**
	 * Uses the same root, ".default", ".force" lookup as isShowLibrary, applied to the fullscreen
	 * key.
	 */
	public static boolean isOpenFullscreen(DocumentNode obj)
	{
		obj = obj.getDocument().getRoot();
		Boolean b = (Boolean)obj.getValue(OPEN_FULLSCREEN_KEY);
		if (b == null)
		{
			String key = OPEN_FULLSCREEN_KEY + ".default";
			b = (PreferenceManager.roaming == null) ? 
					false : PreferenceManager.roaming.getBoolean(key, false);					
		}

		if (PreferenceManager.roaming != null)
		{
			String key = OPEN_FULLSCREEN_KEY + ".force";
			String rem = PreferenceManager.roaming.getString(key, null);
			if (rem != null)
			{
				b = "true".equalsIgnoreCase(rem);
			}
		}

		return b;
	}

	/**
	 * Stores the category's string form on the root through the action manager and restores the
	 * current selection afterwards. An empty string is stored on its own. Any other category is
	 * combined with setting the show-library flag to true, so choosing a specific category also
	 * makes the library open with the project. If the document is locked, the stack trace is
	 * printed and nothing changes.
	 */
	public static void setDefaultLibraryCategory(ActionManager am, DocumentNode root, 
			ResourceObject defaultHomeObject) 
	{
		String defaultHomeStr = ResourceObjectFactory.
				getStringRepresentationOfResourceObject(defaultHomeObject);
		try
		{
			SetValueAction sva = new SetValueAction(am.newActionContext(), 
					root,
					DEFAULT_LIBRARY_CATEGORY_KEY,
					defaultHomeStr, null);
			boolean isRoot = "".equals(defaultHomeStr);
			if (isRoot)
			{
				sva.setSelectionAfterAction(am.getDocumentEditor().getSelectionModel().getSelection());
				am.perform(sva);				
			}
			else
			{
				SetValueAction sva2 = new SetValueAction(am.newActionContext(), 
						root,
						SHOW_LIBRARY_KEY,
						Boolean.TRUE, null);

				// Wrapping both changes in one combined action lets the action manager treat them
				// as a single step.
				Action actionTaken = new CombinedAction(am.newActionContext(), sva, sva2);
				actionTaken.setSelectionAfterAction(am.getDocumentEditor().getSelectionModel().getSelection());
				am.perform(actionTaken);
				
			}
		}
		catch (LockedException ex)
		{
			ex.printStackTrace();
		}        
	}

	/**
	 * Follows the same root, ".default", ".force" order as the boolean settings, but a forced
	 * string replaces the value verbatim. A null result is handed to the factory unchanged.
	 */
	public static ResourceObject getDefaultLibraryCategory(DocumentNode obj,
			LibraryPanel lp) 
	{
		obj = obj.getDocument().getRoot();
		String str = (String)obj.getValue(DEFAULT_LIBRARY_CATEGORY_KEY);
		if (str == null)
		{
			String key = DEFAULT_LIBRARY_CATEGORY_KEY + ".default";
			str = (PreferenceManager.roaming == null) ? 
					null : PreferenceManager.roaming.getString(key, null);
		}
		if (PreferenceManager.roaming != null)
		{
			String key = DEFAULT_LIBRARY_CATEGORY_KEY + ".force";
			String rem = PreferenceManager.roaming.getString(key, null);
			if (rem != null)
			{
				str = rem;
			}
		}

		return ResourceObjectFactory.
				getResourceObjectFromStringRepresentation(str, lp, true);
	}

	public static final String SHOW_LIBRARY_KEY = "showLibraryOnOpen";
	public static final String OPEN_FULLSCREEN_KEY = "openFullscreen";
	public static final String DEFAULT_LIBRARY_CATEGORY_KEY = "defaultLibraryCategory";

	/**
	 * Client-property key on the url label that holds the full URL, which can differ from the
	 * public text displayed.
	 */
	private final String FULL_URL_PROPERTY = "fullURL";

	public ProjectEditor(ApplicationFrame<?> docFrame)
	{
		super(docFrame);

		copyURLButton.setIcon(Tech4Learning.getIcon("resources/copy.png"));
		copyURLButton.setContentAreaFilled(false);
		copyURLButton.setBorderPainted(false);
		// Copies the stored full URL, or the displayed text when no property was stored.
		copyURLButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String fullURL = (String)url.getClientProperty(FULL_URL_PROPERTY);
				if (fullURL == null)
				{
					fullURL = url.getText();
				}
				ClipboardManager.postClipboardContents(fullURL);
			}
		});
		thumbnail.setContentAreaFilled(false);
		thumbnail.setBorderPainted(false);	
		thumbnail.addActionListener(getThumbnailActionListener());
	}

	@Override
	public boolean acceptsSelection()
	{
		return true;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj)
	{
		return true;
	}


	@Override
	public UpdateModel createUpdateModel()
	{
		// A change to any of these keys or to the canvas scale makes the editor refresh.
		return new DefaultUpdateModel(this,
				new String[] {
				SHOW_LIBRARY_KEY,
				OPEN_FULLSCREEN_KEY,
				DEFAULT_LIBRARY_CATEGORY_KEY,
				Links.HYPERLINK_COLOR_STATES,
				"html.canvas.scale",
				HTMLUtils.METATAG_TITLE_KEY,
				HTMLUtils.METATAG_CREATOR_KEY,
				HTMLUtils.METATAG_DESCRIPTION_KEY,
				HTMLUtils.METATAG_KEYWORDS_KEY,
				PUBLISH_LINKED_PAGES
				});
	}
	/**
	 * Fills the overview labels from the selected document, whose root is cast to a canvas group
	 * whose first child holds the pages. With no document editor every label is cleared. The date
	 * comes from the file's last-modified time for file saves or from the cloud project's
	 * modification date, with -1 meaning neither applies. The location, URL and key rows are shown
	 * only when their text is non-empty.
	 */
	protected void updateOverviewComponents()
	{
		DocumentEditor docEditor = this.getDocumentEditor();
		VisualCanvasGroup vcg = (docEditor == null) ? null : (VisualCanvasGroup)docEditor.getDocument().getRoot();
		VisualCanvasGroup pagesGroup = (vcg == null) ? null : (VisualCanvasGroup)vcg.getChildAt(0);
		if (pagesGroup != null)
		{
			name.setText(docEditor.getName());

			DocumentEditor.AbstractSaveModel saveModel = docEditor.getSaveModel();
			IOLocation k12ShareProject = (saveModel instanceof DocumentEditor.K12ShareSaveModel) ?
					((DocumentEditor.K12ShareSaveModel)saveModel).getK12ShareProject() : null;
					File file = (saveModel instanceof DocumentEditor.FileSaveModel) ?
							((DocumentEditor.FileSaveModel)saveModel).getFile() : null;

							long dateMillis = -1;
							if (file != null)
							{
								dateMillis = file.lastModified();
							}
							else if (k12ShareProject != null)
							{
								dateMillis = k12ShareProject.getModificationDate();
							}

							if (dateMillis == -1)
							{
								date.setText(Strings.Get("ProjectEditor.dateUnknownLabel"));
							}
							else
							{
								Date dateRef = new Date(dateMillis);
								String dateStr = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(dateRef);
								date.setText(dateStr);								
							}

							// Only file saves have a folder; an empty path hides both the location
							// value and its label.
							String path = file == null ? "" : file.getParent();
							location.setText(path);
							location.setVisible(path.length() > 0);
							locationLabel.setVisible(path.length() > 0);

							if (k12ShareProject instanceof K12ShareProjectLocation)
							{
								K12ShareProjectLocation k12ShareLocation= (K12ShareProjectLocation)k12ShareProject;
								String urlText = k12ShareLocation.getProject().getPublicURL();
								URL fullURL = k12ShareLocation.getURL(true);
								url.setText(urlText);								
								// An empty string is stored when no full URL exists. The copy
								// listener falls back to the displayed text only when the property
								// is null.
								url.putClientProperty(FULL_URL_PROPERTY, (fullURL == null) ? "" : fullURL.toString());

								String authText;
								try
								{
									authText = k12ShareLocation.getConnection().getUser().getPublicKey();
								}
								catch (IOException e)
								{
									ErrorManager.println(e);
									authText = Strings.Get("ProjectEditor.dateUnknownLabel");
								}
								authKey.setText(authText);
							}
							else
							{
								url.setText("");
								authKey.setText("");
							}
							// Every URL and key row depends on the URL text, so a cloud project
							// with an empty public URL also hides its key.
							url.setVisible(url.getText().length() > 0);
							urlLabel.setVisible(url.getText().length() > 0);							
							copyURLButton.setVisible(url.getText().length() > 0);							
							authKey.setVisible(url.getText().length() > 0);														
							authKeyLabel.setVisible(url.getText().length() > 0);							
		}
		else
		{
			name.setText("");
			date.setText("");
			location.setText("");
			url.setText("");				
			thumbnail.setIcon(null);
		}

		// The thumbnail is rendered only while the button is on screen. It comes from the first
		// page canvas with a 256×256 size hint and is then passed through the Aqua thumbnail
		// style.
		if (pagesGroup != null && thumbnail.isShowing())
		{
			BufferedImage bi = pagesGroup.getCanvas(0).getThumbnail(new Dimension(256, 256));
			bi = BasicThumbnail.Aqua.create(bi, null);
			Icon icon = new ImageIcon(bi);
			thumbnail.setIcon(icon);
		}
	}

	// -- Overview -------------------------------------------------------
	private JButton thumbnail = new JButton();

	private LocalizedLabel nameLabel = new LocalizedLabel("ProjectEditor.nameLabel");
	private JLabel name = new JLabel();

	private LocalizedLabel dateLabel = new LocalizedLabel("ProjectEditor.dateLabel");
	private JLabel date = new JLabel();

	private LocalizedLabel locationLabel = new LocalizedLabel("ProjectEditor.locationLabel");
	private JLabel location = new JLabel();

	private LocalizedLabel urlLabel = new LocalizedLabel("ProjectEditor.urlLabel");
	private JLabel url = new JLabel();

	private LocalizedLabel authKeyLabel = new LocalizedLabel("ProjectEditor.authenticationKeyLabel");
	private JLabel authKey = new JLabel();

	private LocalizedButton copyURLButton = new LocalizedButton("ProjectEditor.copyURL");

	/**
	 * Puts the URL label and its copy button in one component, so they share a single inspector
	 * row.
	 */
	private JComponent urlControls = createPanel(url, copyURLButton);

	/**
	 * One array per grid row: the thumbnail alone, then label/value pairs in the same order that
	 * addOverviewToInspector uses.
	 */
	protected JComponent[][] getOverviewComponents()
	{
		JComponent[][] components = 
			{
				{ thumbnail },
				{ nameLabel, name },
				{ dateLabel, date },
				{ locationLabel, location },
				{ urlLabel, urlControls },
				{ authKeyLabel, authKey },	
			};

		return components;
	}

	/**
	 * Adds the same six rows as getOverviewComponents to an inspector layout and ends with a gap.
	 */
	public void addOverviewToInspector(InspectorLayout layout)
	{
		layout.addRow(thumbnail, 0, false);
		layout.addRow(nameLabel, name, false);
		layout.addRow(dateLabel, date, false);
		layout.addRow(locationLabel, location, false);
		layout.addRow(urlLabel, urlControls, false);
		layout.addRow(authKeyLabel, authKey, false);
		layout.addGap();
	}
	/**
	 * Returns no option rows by default; subclasses override this to add them.
	 */
	public JComponent[][] getOptionsComponents()
	{
		return new JComponent[0][0];
	}
	public abstract void addOptionsToInspector(InspectorLayout layout);

	/**
	 * Concatenates the overview rows and then the option rows into a new outer array. Each row is
	 * a copy made by Arrays.copyOf, so editing a returned row leaves the source arrays intact.
	 */
	@Override
	public JComponent[][] getComponents()
	{
		JComponent[][] overview = this.getOverviewComponents();
		JComponent[][] options = this.getOptionsComponents();

		JComponent[][] returnValue = new JComponent[overview.length + options.length][];		

		for (int i = 0; i < overview.length; i++)
		{
			returnValue[i] = Arrays.copyOf(overview[i], overview.length);
		}
		for (int i = 0; i < options.length; i++)
		{
			returnValue[i + overview.length] = Arrays.copyOf(options[i], overview.length);
		}
		return returnValue	;
	}
	/**
	 * Called from the ProjectEditor constructor, so it runs before the subclass's own field
	 * initializers.
	 */
	protected abstract ActionListener getThumbnailActionListener();
}
