/*
 * Shows a wrapping, scrollable list of the snippet files in the Cool Edges media directory and
 * hands the chosen entry's file, or its URL when it has no file, to a CoolEdge filter as its
 * source. The panel constructor builds the list, then populateList fills it from the directory and
 * starts a background thread that loads each entry's icon in turn. A selection listener and
 * updatePanel both call filter.setSrc and fireChangeListener. They share listIndex and
 * adjustingControls to skip repeat selections, events caused by code, and changes while the filter
 * runs. A custom renderer draws each entry's text and icon with a selection colour.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.UserFriendlyException;
import com.t4l.awt.MiscAWT;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.SuffixFileFilter;
import com.t4l.raster.filters.CoolEdge;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FixedJList;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CoolEdgeEditor extends ImageFilterEditor
{
	
	/**
	 * Localization key that LocalizedLabel uses for the heading above the list.
	 */
	String SHAPE_KEY = "CoolEdge.Shape";
	
	CoolEdge filter;
	SimplePanel simplePanel;
	JList list;
	JScrollPane scrollingList;
	DefaultListModel model;
	/**
	 * Labels whose icons the background thread loads, kept in the same order as the list model.
	 */
	Vector updateIconVector = new Vector();
	/**
	 * Side length in pixels of the square list icons. setListIconSize overwrites it.
	 */
	int DEFAULT_ICON_SIZE = 41;
	/**
	 * Loop flag for updateIconRunnable. populateList sets it true before starting a thread, and
	 * the runnable clears it once its index passes the end of updateIconVector.
	 */
	boolean continueToUpdate  = true;
	
	// Loads the icons of the listed labels one by one in the background
	Runnable updateIconRunnable =
		new Runnable()
		{
			public void run()
			{
				// Each pass updates the label at index c and repaints the list. With 3 labels,
				// passes c=0, 1 and 2 load icons, and c=3 clears the flag so the loop ends after
				// one last repaint.
				int c = 0;
				
				while (continueToUpdate)
				{
					if (c < updateIconVector.size())
					{
						FileLabel f = (FileLabel)updateIconVector.get(c);
						f.updateIcon();
					}
					else
					{
						continueToUpdate = false;
					}
					list.repaint();
					c++;
				}
			}
		};

	
	public CoolEdgeEditor(CoolEdge filter)
	{
		super(filter);
		this.filter = filter;
		
		// The SimplePanel constructor also fills the outer list, model and updateIconVector
		// fields, so those are usable only after this line.
		if (simplePanel == null)
			simplePanel = new SimplePanel();
	}
	
	boolean adjustingControls = false;
	
	class SimplePanel extends JPanel
	{
		/**
		 * Acts only when nothing is selected: it selects the first entry and makes it the filter's
		 * source. With an empty list, setSelectedIndex(0) selects nothing, getSelectedValue is
		 * null, and nothing is set. The flag keeps the selection listener from handling this
		 * change too.
		 */
		public void updatePanel()
		{
			adjustingControls = true;
			if (list.getSelectedIndex() == -1)
			{
				list.setSelectedIndex(0);
				Object obj = list.getSelectedValue();
				if (obj instanceof FileLabel)
				{
					FileLabel fl = (FileLabel)obj;
					Object str = null;
					if (fl.getFile() != null)
					{
						str = fl.getFile();
					}
					else if (fl.getURL() != null)
					{
						str = fl.getURL();
					}
					listIndex = list.getSelectedIndex();
					filter.setSrc(str);
	
					fireChangeListener(new ChangeEvent(this));
	
				}				
			}
			adjustingControls = false;
		}

		/**
		 * Index of the entry whose source the filter holds, or -1 before any has been chosen.
		 */
		int listIndex = -1;
		public SimplePanel()
		{
			super(new GridBagLayout());
			
			model = new DefaultListModel();
			list =  new FixedJList(model);
			list.setBackground(Color.white);
			list.setCellRenderer(new ListCellRendererUI());
			// A visible row count of 0 with HORIZONTAL_WRAP makes the list wrap cells to the
			// available width, so only vertical scrolling is needed.
			list.setVisibleRowCount(0);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		    list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			
			list.addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					if (adjustingControls)
						return;

					// Reselecting the current entry does nothing, which also stops the revert
					// below from re-entering this logic.
					if (list.getSelectedIndex() == listIndex)
						return;
					
					// While the filter runs, the selection is put back to listIndex. That change
					// re-enters this listener but returns at the equality check above.
					if (filter.isFilterRunning() && listIndex != -1)
					{
						list.setSelectedIndex(listIndex);
						return;
					}
					
					// Only the final event of a selection gesture sets the source, not the
					// intermediate ones.
					if (!e.getValueIsAdjusting())
					{
						JList list = (JList)e.getSource();
						int i = list.getSelectedIndex();
						if (i < 0)
							return;
						Object obj = list.getSelectedValue();
						if (obj instanceof FileLabel)
						{
							FileLabel fl = (FileLabel)obj;
							
							Object str = null;
							if (fl.getFile() != null)
							{
								str = fl.getFile();
							}
							else if (fl.getURL() != null)
							{
								str = fl.getURL();
							}
							
							listIndex = list.getSelectedIndex();
							filter.setSrc(str);
		
							fireChangeListener(new ChangeEvent(this));
		
						}
					}
				}
			});

			JScrollPane scrollingList = new JScrollPane(list,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			
			scrollingList.validate();
			scrollingList.setBackground(Color.white);
			// Keeps the width the scroll pane prefers but fixes its minimum, preferred and maximum
			// height at 180 pixels.
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setMinimumSize(new Dimension(d.width, 180));
			scrollingList.setPreferredSize(new Dimension(d.width, 180));
			scrollingList.setMaximumSize(new Dimension(d.width, 180));
			scrollingList.validate();
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.insets = ImageFilterEditor.normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			
			
			LocalizedLabel label = new LocalizedLabel(SHAPE_KEY);
			label.setFont(Editor.defaultFont);
			add(label, c);

			c.fill = GridBagConstraints.BOTH;
			c.insets = ImageFilterEditor.normalInsets;
			c.gridy++;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);
			
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);
			
			// Without the directory, the error is logged and the panel stays with an empty list.
			File dir = findDefaultDirectory();
			if (dir == null)
			{
				Exception e = new Exception("Could not find default directory.");
				ErrorManager.println(e);
				return;
			}
			populateList(dir);
		}
	}
	
	/**
	 * Returns the first non-hidden file, other than FileLabel.INDEX_ICON, that a SuffixFileFilter
	 * for snippet accepts. Files are taken in listFiles order, unsorted, unlike populateList.
	 * Returns null when none qualifies and throws UserFriendlyException when the directory cannot
	 * be found.
	 */
	public static Object getDefaultEdge()
	{
		File dir = findDefaultDirectory();
		if (dir == null)
		{
			UserFriendlyException e =
				new UserFriendlyException(
					Strings.Get("MissingRequiredDirectoryError",
						Application.getApplicationName(),
						"Cool Edges"));
			throw e;
		}
		File[] dlist = dir.listFiles();
		
		for (int i = 0; i < dlist.length; i++)
		{
			File file = dlist[i];
			String name = file.getName();
			if (file.isHidden() || name.equals(FileLabel.INDEX_ICON))
				continue;

			FilenameFilter f = new SuffixFileFilter(new String[] {"snippet"});

			if (!f.accept(file.getParentFile(), file.getName()))
				continue;
			
			return file;
		}
		
		return null;
	}

	public JPanel getPanel()
	{
		return simplePanel;
	}
	
	public void updatePanel()
	{
		simplePanel.updatePanel();
		
	}

	public void setImageFilter(ImageFilter filter)
	{
		if ((filter instanceof CoolEdge))
		{
			this.filter = ((CoolEdge)filter);
		}
		else
		{
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
		}
	}

	/**
	 * The callers treat a null result as a missing directory.
	 */
	public static File findDefaultDirectory()
	{
		return MiscIO.getMediaDirectory("Cool Edges");
	}


	File currentDir = null;
	/**
	 * Always returns null. The model and icon vector are cleared before the checks, so an early
	 * return leaves the list empty.
	 */
	private String populateList(File dir)
	{
		int p = 0;
		model.removeAllElements();
		updateIconVector.clear();
		
		// currentDir is recorded before the existence checks, so a repeat call with the same
		// directory, even a missing one, returns at once.
		if (dir == null || dir.equals(currentDir))
			return null;
		
		currentDir = dir;
		
		File[] dlist = null;
		
		if (!dir.exists())
		{
			return null;
		}
		if (!dir.isDirectory())
		{
			return null;
		}
		else
		{
			dlist = dir.listFiles();
			if (dlist == null)
				return null;
			// Entries are listed in the order given by NaturalFileComparator, and p appends each
			// accepted label at the end.
			Arrays.sort(dlist, new NaturalFileComparator(true));
			
		}
		
		for (int i = 0; i < dlist.length; i++)
		{
			File file = dlist[i];
			String name = file.getName();
				
			if (file.isHidden() || name.equals(FileLabel.INDEX_ICON))
				continue;

				FilenameFilter f = new SuffixFileFilter(new String[] {"snippet"});

				if (!f.accept(file.getParentFile(), file.getName()))
					continue;
				
				FileLabel label = new FileLabel(file, null, false, DEFAULT_ICON_SIZE);
				model.add(p++, label);
				updateIconVector.add(label);
				
		}
			
			
		// Runs before the icon thread starts, and any entry still lacking an icon gets one loaded
		// here on the calling thread.
		setListIconSize(DEFAULT_ICON_SIZE);
		list.updateUI();
		// Scrolling to the top is queued through MiscAWT.invokeLater, so it happens after the list
		// has been updated.
		MiscAWT.invokeLater(new Runnable()
		{
			public void run()
			{
				list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
			}
		});
		
		continueToUpdate = true;
		Thread t = new Thread(updateIconRunnable, "hi");
		t.start();

		return null;
	}
	
	/**
	 * Stores s and, when it is positive, rescales every entry's icon to s by s with SCALE_FAST, so
	 * a wide image is squashed to a square such as 41 by 41. An entry with no icon first gets
	 * ImageUtilities.getPreviewIcon of its file, or failing that an ImageIcon of
	 * createBufferedImage. Each model element must be a FileLabel whose icon is an ImageIcon, or
	 * the casts throw ClassCastException.
	 */
	public void setListIconSize(int s)
	{
		DEFAULT_ICON_SIZE = s;
		
		if (DEFAULT_ICON_SIZE > 0)
		{
			int size = list.getModel().getSize();
			for (int i = 0; i < size; i++)
			{
				FileLabel item = (FileLabel)list.getModel().getElementAt(i);
				
				ImageIcon originalIcon = (ImageIcon)item.getIcon();
				if (originalIcon == null)
				{
					File file = item.getFile();
					originalIcon = ImageUtilities.getPreviewIcon(file);
					
					if (originalIcon == null)
					{
						BufferedImage image = ImageUtilities.createBufferedImage(file);
						
						originalIcon = new ImageIcon(image);
					}
				}
				
				if (originalIcon != null)
				{
					Image image = originalIcon.getImage();
						
					ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
					item.setIcon(icon);
				}
			}
		}
	}
	
	/**
	 * Renders JLabel values with their icon, optionally their text, an empty border of inset
	 * pixels and selection colours. Any other value keeps the plain DefaultListCellRenderer look.
	 */
	class ListCellRendererUI extends DefaultListCellRenderer
	  {
	    int inset = 5;
	    boolean showText;
	    protected Color selectedColor = SystemColor.textHighlight;
	    protected Color lightSelectedColor = new Color(211, 243, 255);

	    public ListCellRendererUI()
	    {
	      this(true);
	    }

	    public ListCellRendererUI(boolean showText)
	    {
	      this.showText = showText;
	      // On Windows a fixed light blue replaces the system highlight colour for selected cells.
	      if (OSTricks.usingWindows)
	        selectedColor = new Color(152, 184, 254);
	    }

	    public ListCellRendererUI(boolean showText, int inset)
	    {
	      this(showText);
	      this.inset = inset;
	    }

	    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
	    {
	      // A disabled list draws every cell as unselected.
	      if (!list.isEnabled())
	      {
	        isSelected = false;
	      }
	      
	      JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);


	      if (value instanceof JLabel)
	      {
	        JLabel t = (JLabel) value;
	        if (showText)
	        {
	          label.setText(t.getText());
	        }
	        else
	        {
	          label.setText("");
	        }
	        label.setIcon(t.getIcon());
	        label.setDisabledIcon(t.getDisabledIcon());

	        Border emptyBdr = BorderFactory.createEmptyBorder(inset, inset, inset, inset);
	        	label.setBorder(emptyBdr);

	        label.setBackground(isSelected ? selectedColor : SystemColor.text);
	        label.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
	      }
	      return label;
	    }
	  }

}
