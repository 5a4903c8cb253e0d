/*
 * Builds the options panel where the user picks an output image type and a resize mode, and saves
 * each choice to roaming preferences as soon as it changes. The size-mode combo box drives a
 * CardLayout whose cards are named "0", "1" and "2" to match the combo indices, so choosing an
 * index shows the matching sub-panel. resize() takes the mode from the combo box but reads its
 * sizes from the saved preferences, then redraws the image at the new size. For JPG and GIF, a
 * modal dialog holds the editor that was passed in: OK saves its settings, while Cancel or Escape
 * restores them.
 */
package com.t4l.image;

import com.t4l.OSTricks;
import com.t4l.i18n.Localizable;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.JpegImageToolkitEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;

import java.awt.CardLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements Localizable so that updateLocale can re-label every widget, including the size combo
 * items, which only updateLocale creates.
 */
class OptionsPanel extends JPanel implements Localizable
{
	
	// Image Type Panel
	
	// Widgets
	
	JLabel typeLabel = new MinimumWidthLabel();
	JLabel sizeLabel = new MinimumWidthLabel();
	JComboBox typeOptions = new JComboBox();
	JComboBox sizeOptions = new JComboBox();
	
	/**
	 * This JPG text is replaced during construction, when the constructor calls imageTypeListener
	 * directly.
	 */
	JButton imageOptionsButton = new JButton( Strings.Get( "editOptionsButton", "JPG" ) );
	
	// Listeners
	
	String imageTypePrefKey = "com.t4l.ba.imageType";
	
	/**
	 * Saves the chosen type under imageTypePrefKey and re-labels and enables or disables the
	 * options button. The constructor and setEnabled call it with a null event, which is why it
	 * never reads its argument.
	 */
	ActionListener imageTypeListener = new ActionListener()
	{
		public void actionPerformed( ActionEvent e )
		{
			// After construction this selection is never null, because adding the first item to an
			// empty JComboBox selects it, even when the saved type matches none of the four.
			String s = typeOptions.getSelectedItem().toString();
			
			PreferenceManager.roaming.setString( imageTypePrefKey, s );
			
			// The JPEG and GIF image editors are the only ones with available settings,
			// so option changes are only possible when those file types are selected.
			
			boolean hasSettings = s.equalsIgnoreCase( "jpg" ) || s.equalsIgnoreCase( "gif" );
			
			if ( hasSettings )
			{
				imageOptionsButton.setText( Strings.Get( "editOptionsButton", s ) );
			}
			else
			{
				imageOptionsButton.setText( Strings.Get( "editOptionsButtonNoSettings" ) );
			}
			
			imageOptionsButton.setEnabled( hasSettings );
		}
	};
	
	ActionListener changeImageOptionsListener = new ActionListener()
	{
		public void actionPerformed( ActionEvent e )
		{
			changeImageOptions();
		}
	};
	
	/**
	 * Shared by the OK button, the Cancel button and the Escape key binding, and tells them apart
	 * only by the event source.
	 */
	AbstractAction imageOptionAction = new AbstractAction()
	{
		public void actionPerformed( ActionEvent e )
		{
			String s = "JPG";
			
			if ( typeOptions.getSelectedItem() != null )
			{
				s = typeOptions.getSelectedItem().toString();
			}
			
			ImageToolkitEditor editor = null;
			
			if ( s.equalsIgnoreCase( "jpg" ) )
			{
				editor = jpegEditor;
			}
			else if ( s.equalsIgnoreCase( "gif" ) )
			{
				editor = gifEditor;
			}
			
			// Cancel and Escape both reach the else branch, because only the OK button is checked
			// as the source; Escape's source is the root pane.
			if ( e.getSource() == dialogOKButton )
			{
				editor.saveSettings();
			}
			else
			{
				editor.restoreSavedSettings();
			}
			
			dialog.setVisible( false );
		}
	};
	
	// Image Size Panel
	
	// Preferences
	
	String sizeOptionPrefKey = "com.t4l.ba.sizeOptionChoice";
	
	// Listeners
	
	ActionListener sizeOptionsListener = new ActionListener()
	{
		// The combo index doubles as the card name, so index 2 becomes "2" and shows
		// scaleToFitPanel. updateCurrentOptions calls this with a null event to re-sync the card
		// and the stored index.
		public void actionPerformed( ActionEvent e )
		{
			int i = sizeOptions.getSelectedIndex();
			cardLayout.show( sizeOptionsPanel, i + "" );
			PreferenceManager.roaming.setInt( sizeOptionPrefKey, i );
		}
	};
	
	// Widgets
	
	CardLayout cardLayout = new CardLayout();
	JPanel sizeOptionsPanel = new JPanel( cardLayout );

	// Preferences: Scale By Percent Panel
	
	String percentPrefKey = "com.t4l.ba.percentScale";
	
	// Widgets: Scale By Percent Panel
	
	JLabel percentLabel = new JLabel();
	/**
	 * The preference stores a fraction and the spinner shows a percent, so a stored 0.5 appears as
	 * 50.0. A stored value outside 0.01 to 100 makes the SpinnerNumberModel constructor throw
	 * IllegalArgumentException.
	 */
	JSpinner percentSpinner = new JSpinner( new SpinnerNumberModel(PreferenceManager.roaming.getDouble( percentPrefKey, 1.0 ) * 100.0, 1.0, 10000.0, 5.0 ) );
	
	// Preferences: Scale To Fit Panel
	
	String widthPrefKey = "com.t4l.ba.widthKey";
	String heightPrefKey = "com.t4l.ba.heightKey";
	
	// Text: Scale To Fit Panel
	
	private final String autoText = Strings.Get( "autoText" );
		
	// Widgets: Scale To Fit Panel
	
	JLabel widthLabel = new JLabel();
	/**
	 * autoText means "derive this side from the other one"; the box becomes editable in the
	 * constructor, so users can also type any value.
	 */
	JComboBox widthOptions = new JComboBox( new Object[] { "160", "320", "640", "800", "1024", autoText } );
	
	JLabel heightLabel = new JLabel();
	JComboBox heightOptions = new JComboBox( new Object[] { "160", "320", "640", "800", "1024", autoText } );
	
	// Listeners: Scale By Percent Panel
	
	ChangeListener percentListener = new ChangeListener()
	{
		// Converts back to a fraction, so 150 in the spinner is stored as 1.5, the form that
		// resize multiplies by.
		public void stateChanged( ChangeEvent e )
		{
			Number number = ( Number ) percentSpinner.getValue();
			double percent = number.doubleValue() / 100.0;

			PreferenceManager.roaming.setDouble( percentPrefKey, percent );
		}
	};
	
	// Listeners: Scale To Fit Panel
	
	ActionListener comboBoxListener = new ActionListener()
	{
		public void actionPerformed( ActionEvent e )
		{
			Object src = e.getSource();
			
			if ( src == widthOptions )
			{				
				// These defaults, "160" for width and autoText for height, match the ones used by
				// resize and by the constructor's restore.
				fieldChanged( widthOptions, widthPrefKey, "160" );
			}
			else if ( src == heightOptions )
			{
				fieldChanged( heightOptions, heightPrefKey, autoText );
			}
		}
		
		// Example: "640" parses as an int and is stored. "12.7" fails the int parse, passes the
		// double parse and is stored as the text "12.7". "-1" parses but equals the failure
		// marker, so it is rejected. Any text that contains autoText, ignoring case, is stored as
		// autoText itself. Anything else is reverted.
		private void fieldChanged( JComboBox comboBox, String prefKey, String defaultValue )
		{
			String s = comboBox.getSelectedItem().toString();
			
			int i = -1;
			
			try
			{
				i = Integer.parseInt( s );
			}
			catch ( Exception x )
			{
			}
			
			if ( i == -1 )
			{
				try
				{
					double d = Double.parseDouble( s );
					i = ( int ) d;
				}
				catch ( Exception x )
				{
				}
			}
			
			if ( i != -1 )
			{
				PreferenceManager.roaming.setString( prefKey, s );
			}
			else if ( s.toLowerCase().indexOf( autoText.toLowerCase() ) != -1 )
			{
				PreferenceManager.roaming.setString( prefKey, autoText );
			}
			else
			{
				// Setting the item fires this listener again, this time with the stored value, so
				// the box snaps back to the last accepted entry.
				comboBox.setSelectedItem( PreferenceManager.roaming.getString( prefKey, defaultValue ) );
			}
		}
	};

	// Settings Dialog
	
	JDialog dialog;
	JPanel buttons;
	/**
	 * Both buttons share imageOptionAction, which has no name, so their visible text comes only
	 * from updateLocale.
	 */
	JButton dialogOKButton = new JButton( imageOptionAction );
	JButton dialogCancelButton = new JButton( imageOptionAction );
	
	/**
	 * Builds the dialog only once and reuses it. Every call then swaps in the editor for the
	 * current type and re-titles the dialog before showing it.
	 */
	public void changeImageOptions()
	{
		if ( dialog == null )
		{
			// The dialog is owned by whichever Frame or Dialog holds this panel, so it stays modal
			// over that window; with neither, it is created without an owner.
			Window window = SwingUtilities.getWindowAncestor( this );
			
			if ( window instanceof Frame )
			{
				dialog = new JDialog( ( Frame ) window, true );
			}
			else if ( window instanceof Dialog )
			{
				dialog = new JDialog( ( Dialog ) window, true );
			}
			else
			{
				dialog = new JDialog( ( Frame ) null, true );
			}
			
			dialog.getContentPane().setLayout( new GridBagLayout() );
			buttons = new JPanel( new GridBagLayout() );
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.gridheight = 1;
			c.gridwidth = 1;
			c.insets = new Insets( 5, 5, 5, 5 );
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0.0;
			buttons.add( dialogCancelButton, c );
			c.gridx++;
			// This sets weightx back to 0 for OK. The Cancel cell then takes all the extra width
			// and, anchored EAST, pushes both buttons to the right edge.
			c.weightx -= 1.0;
			buttons.add( dialogOKButton, c );
			dialogOKButton.setDefaultCapable( true );
			dialog.getRootPane().setDefaultButton( dialogOKButton );
		}
		
		if ( typeOptions == null )
		{
			throw new NullPointerException();
		}
		
		String s = "JPG";
		
		if ( typeOptions.getSelectedItem() != null )
		{
			s = typeOptions.getSelectedItem().toString();
		}
		
		// Clears the content pane on every call, because the chosen type may have changed since
		// the dialog was last shown; the button row is then added again below the editor.
		dialog.getContentPane().removeAll();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets( 10, 10, 10, 10 );
		
		if ( s.equalsIgnoreCase( "jpg" ) )
		{
			dialog.getContentPane().add( jpegEditor, c );
		}
		else if ( s.equalsIgnoreCase( "gif" ) )
		{
			dialog.getContentPane().add( gifEditor, c );
		}
		
		c.gridy++;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0.0;
		dialog.getContentPane().add( buttons, c );
		dialog.pack();
		dialog.getRootPane().setDefaultButton( dialogOKButton );
		dialog.setTitle( s + " " + Strings.Get( "settingsLabel" ) );
		// Escape runs imageOptionAction with the root pane as its source, so it takes the restore
		// path, just like Cancel.
		dialog.getRootPane().getInputMap( JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( KeyStroke.getKeyStroke( "ESCAPE" ), "usercancelled" );
		dialog.getRootPane().getActionMap().put( "usercancelled", imageOptionAction );
		
		SimpleBatchConverter.show( dialog );
	}
	
	// Core Image Stuff
	
	public BufferedImage resize( BufferedImage bi )
	{
		// Index 0 returns the caller's own image, not a copy. Index 1 scales both sides by the
		// saved fraction. Any other index scales to fit the saved width and height.
		int i = sizeOptions.getSelectedIndex();
		
		if ( i == 0 )	// Original Size
		{
			return bi;
		}
		
		int newW;
		int newH;
		
		if ( i == 1 )	// Scale By Percent
		{
			double percent = PreferenceManager.roaming.getDouble( percentPrefKey, 1.0 );

			// Example: 0.5 on an 801x600 image gives 400x300. Math.max keeps tiny results at 1, so
			// 1% of a 50 px side gives 1 rather than 0.
			newW = Math.max( 1, ( int ) ( bi.getWidth() * percent ) );
			newH = Math.max( 1, ( int ) ( bi.getHeight() * percent ) );
		}
		else	// Scale To Fit
		{
			// A value that fails to parse, such as autoText, stays -1. If both values are numbers,
			// the image is stretched to exactly that size, and its aspect ratio may change.
			String s1 = PreferenceManager.roaming.getString( widthPrefKey, "160" );
			String s2 = PreferenceManager.roaming.getString( heightPrefKey, autoText );
			
			newW = -1;
			newH = -1;
			
			try
			{
				newW = Integer.parseInt( s1 );
			}
			catch ( Exception x )
			{
			}
			
			try
			{
				newH = Integer.parseInt( s2 );
			}
			catch ( Exception x )
			{
			}
			
			// The width check runs first. Example: a width of auto and a height of 320 on an
			// 800x600 image gives a ratio of 0.5333, so newW = 426. If both sides are auto, the
			// size stays the original, and the check below returns bi itself.
			if ( s1.toLowerCase().indexOf( autoText.toLowerCase() ) != -1 )
			{
				if ( newH == -1 )
				{
					newW = bi.getWidth();
					newH = bi.getHeight();
				}
				else
				{
					double ratio = ( double ) newH / ( double ) bi.getHeight();
					newW = ( int ) ( ratio * bi.getWidth() );
				}
			}
			else if ( s2.toLowerCase().indexOf( autoText.toLowerCase() ) != -1 )
			{
				if ( newW == -1 )
				{
					newW = bi.getWidth();
					newH = bi.getHeight();
				}
				else
				{
					double ratio = ( double ) newW / ( double ) bi.getWidth();
					newH = ( int ) ( ratio * bi.getHeight() );
				}
			}
		}
		
		// The caller can get back the same object it passed in, so it cannot assume it owns a
		// fresh buffer.
		if ( newW == bi.getWidth() && newH == bi.getHeight() )
		{
			return bi;
		}

		// A side of 0 or less (rounded down by a ratio, or left unparsed) cannot be allocated, so
		// the caller gets null instead.
		if ( newW <= 0 || newH <= 0 )
		{
			return null;
		}
		
		// Always ARGB, whatever the source type, so the result can keep transparency.
		BufferedImage bi2 = ImageUtilities.checkoutImage( newW, newH, BufferedImage.TYPE_INT_ARGB, true );
		Graphics2D g = bi2.createGraphics();
		g.setRenderingHints( VisualComponent.qualityHints );
		Rectangle imageRect = new Rectangle( 0, 0, bi.getWidth(), bi.getHeight() );
		Rectangle newRect = new Rectangle( 0, 0, newW, newH );
		VisualComponent.drawImage( g, bi, newRect, imageRect );
		g.dispose();
		
		return bi2;
	}
	
	// Constructor
	
	JpegImageToolkitEditor jpegEditor;
	GifImageToolkitEditor gifEditor;
	
	/**
	 * The two editors are passed in rather than built here; the dialog only displays them and
	 * calls their save and restore methods.
	 */
	public OptionsPanel( JpegImageToolkitEditor jpegEditor, GifImageToolkitEditor gifEditor )
	{
		super( new GridBagLayout() );
		
		this.jpegEditor = jpegEditor;
		this.gifEditor = gifEditor;
		
		// The Big Panel
		
		{
			// Column 1
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.WEST;
			add( typeLabel, c );
			c.gridy++;
			add( sizeLabel, c );
			
			// Column 2
			
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets( 5, 5, 5, 5 );
			c.fill = GridBagConstraints.HORIZONTAL;
			add( typeOptions, c );
			c.fill = GridBagConstraints.NONE;
			c.gridy++;
			// The size combo spans columns 1 and 2, beneath both the type combo and the options
			// button.
			c.gridwidth = 2;
			add( sizeOptions, c );
			
			// Column 3
			
			c.gridx = 2;
			c.gridy = 0;
			c.weightx = 1.0;
			c.gridwidth = 1;
			
			c.gridx = 2;
			c.gridy = 0;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			c.anchor = GridBagConstraints.EAST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add( imageOptionsButton, c );
					
			// Rest
			
			c.gridx = 0;
			c.gridy = 2;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			c.gridwidth = GridBagConstraints.REMAINDER;
			// Row 2 holds the card panel across every column, so the visible sub-panel sits under
			// the combo boxes.
			add( sizeOptionsPanel, c );
			
			c.gridwidth = 1;
			
			// Listeners
			
			imageOptionsButton.addActionListener( changeImageOptionsListener );
			
			if ( OSTricks.usingMac )
			{
				imageOptionsButton.setUI( new PadButtonUI() );
			}
		}
		
		// Image Type Panel

		{
		
			// Widgets

			String[] types = { "BMP", "GIF", "JPG", "PNG" };
			String s2 = PreferenceManager.roaming.getString( imageTypePrefKey, "JPG" );
			
			// Matches the saved type ignoring case. The listener is only attached after this loop,
			// so filling the list never writes the preference.
			for ( int i = 0; i < types.length; i++ )
			{
				typeOptions.addItem( types[ i ] );
				
				if ( s2.equalsIgnoreCase( types[ i ] ) )
				{
					typeOptions.setSelectedIndex( i );
				}
			}
			
			// Adds 10 px and pins the minimum and maximum size, so GridBagLayout never shrinks the
			// combo below this width.
			Dimension d = typeOptions.getPreferredSize();
			d = new Dimension( d.width + 10, d.height );
			typeOptions.setPreferredSize( d );
			typeOptions.setMinimumSize( d );
			typeOptions.setMaximumSize( d );

			// Listeners
			
			typeOptions.addActionListener( imageTypeListener );
		}
		
		// Image Size Panel

		{			
			// Widgets

			Dimension sd = sizeOptions.getPreferredSize();
			
			// sizeOptions is still empty at this point, because its items come from updateLocale.
			// Its width is therefore floored at 140 and then widened to at least 150.
			if ( sd.width < 140 )
			{
				sd.width = 140;
			}
			
			sd = new Dimension( sd.width + 10, sd.height );
			sizeOptions.setPreferredSize( sd );
			sizeOptions.setMinimumSize( sd );
			sizeOptions.setMaximumSize( sd );
			
			// Listeners
			
			sizeOptions.addActionListener( sizeOptionsListener );
			
			// More Stuff
			
			cardLayout.addLayoutComponent( new JPanel(), "0" );
			
			JPanel percentPanel = new JPanel( new GridBagLayout() );
			cardLayout.addLayoutComponent( percentPanel, "1" );
	
			JPanel scaleToFitPanel = new JPanel( new GridBagLayout() );
			cardLayout.addLayoutComponent( scaleToFitPanel, "2" );
			
			// Shared Visuals
			
			Insets leftIndent = new Insets( 4, 8 + typeLabel.getPreferredSize().width, 4, 4 );
			Insets normalInsets = new Insets( 4, 4, 4, 4 );
			
			// Scale By Percent Panel
			
			{
				// Widgets
				
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.NONE;
				// leftIndent uses typeLabel's preferred width as measured here, before
				// updateLocale gives that label its text; later changes to the label do not affect
				// this inset.
				c.insets = leftIndent;
				c.anchor = GridBagConstraints.CENTER;
				percentPanel.add( percentLabel, c );
				c.gridx++;
				c.insets = normalInsets;
				percentPanel.add( percentSpinner, c );
				c.gridx++;
				c.weightx = 1.0;
				// The filler with weightx 1 takes up the spare width, keeping the label and
				// spinner packed to the left.
				percentPanel.add( new JPanel(), c );

				// Listeners
				
				percentSpinner.addChangeListener( percentListener );
			}
			
			// Scale To Fit Panel
			
			{
				// Widgets
				
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 0.0;
				c.weighty = 1.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = leftIndent;
				c.anchor = GridBagConstraints.EAST;
				scaleToFitPanel.add( widthLabel, c );
				c.gridy++;
				scaleToFitPanel.add( heightLabel, c );
				c.gridx = 1;
				c.gridy = 0;
				c.anchor = GridBagConstraints.WEST;
				c.insets = normalInsets;
				scaleToFitPanel.add( widthOptions, c );
				c.gridy++;
				scaleToFitPanel.add( heightOptions, c );
				c.gridx = 2;
				c.gridy = 0;
				c.gridheight = 2;
				c.weightx = 1.0;
				scaleToFitPanel.add( new JPanel(), c );
				
				// Listeners
				
				widthOptions.setEditable( true );
				heightOptions.setEditable( true );
				// The saved values are restored before comboBoxListener is attached, so restoring
				// them does not run the validation or rewrite the preferences.
				widthOptions.setSelectedItem( PreferenceManager.roaming.getString( widthPrefKey, "160" ) );
				heightOptions.setSelectedItem( PreferenceManager.roaming.getString( heightPrefKey, autoText ) );
				widthOptions.addActionListener( comboBoxListener );
				heightOptions.addActionListener( comboBoxListener );
			}			
			
			// Adding each card with its name registers it with cardLayout. The names match the
			// size combo indices that sizeOptionsListener uses, and card "0" is an empty panel for
			// Original Size.
			sizeOptionsPanel.add( scaleToFitPanel, "2" );
			sizeOptionsPanel.add( percentPanel, "1" );
			sizeOptionsPanel.add( new JPanel(), "0" );
		}
		
		// Finishing Touches
		
		int savedSizeOption = PreferenceManager.roaming.getInt( sizeOptionPrefKey, 0 );
		imageTypeListener.actionPerformed( null );	// Sync the options button with the selected image type
		updateLocale( null );
		// The saved index is read before updateLocale because filling the combo fires
		// sizeOptionsListener, which stores whatever index the combo lands on and would overwrite
		// the saved choice.
		sizeOptions.setSelectedIndex( savedSizeOption );
	}
	
	// Goodies
	
	public void setEnabled( boolean b )
	{
		// Container.setEnabled does not pass the change on to child components, so each widget is
		// switched explicitly below.
		super.setEnabled( b );
		
		heightLabel.setEnabled( b );
		heightOptions.setEnabled( b );

		if ( b )
		{
			// When enabling, the options button comes back only for JPG or GIF. This call also
			// writes the current type back to preferences, which leaves the stored value
			// unchanged.
			imageTypeListener.actionPerformed( null );
		}
		else
		{
			imageOptionsButton.setEnabled( b );
		}
		
		percentLabel.setEnabled( b );
		percentSpinner.setEnabled( b );
		sizeLabel.setEnabled( b );
		sizeOptions.setEnabled( b );
		typeLabel.setEnabled( b );
		typeOptions.setEnabled( b );
		
		widthLabel.setEnabled( b );
		widthOptions.setEnabled( b );
	}
	
	public void updateCurrentOptions()
	{
		sizeOptionsListener.actionPerformed( null );
	}
	
	public String getFileType()
	{
		// Returns the display string, one of "BMP", "GIF", "JPG" or "PNG".
		return typeOptions.getSelectedItem().toString();
	}
	
	/**
	 * The locale argument is ignored, so the constructor passes null; the text comes from
	 * Strings.Get.
	 */
	public void updateLocale( Locale locale )
	{
		String typeText = Strings.Get( "imageTypeLabel" );
		String sizeText = Strings.Get( "imageSizeLabel" );
		
		typeLabel.setText( typeText );
		sizeLabel.setText( sizeText );
		
		String sizeOptionNone = Strings.Get( "originalSizeOption" );
		String sizeOptionPercent = Strings.Get( "scaleByPercentOption" );
		String sizeOptionFit = Strings.Get( "scaleToFitOption" );

		// Remembers the index because removeAllItems clears the selection. On the first call the
		// combo is empty, giving -1, which is treated as 0.
		int selectedIndex = sizeOptions.getSelectedIndex();
		
		if ( selectedIndex < 0 )
		{
			selectedIndex = 0;
		}
		
		sizeOptions.removeAllItems();
		sizeOptions.addItem( sizeOptionNone );
		sizeOptions.addItem( sizeOptionPercent );
		sizeOptions.addItem( sizeOptionFit );
		sizeOptions.setSelectedIndex( selectedIndex );
		
		dialogOKButton.setText( Strings.Get( "okButton" ) );
		dialogCancelButton.setText( Strings.Get( "cancelButton" ) );
		
		String wText = Strings.Get( "widthLabel" );
		String hText = Strings.Get( "heightLabel" );
		String pText = Strings.Get( "percentLabel" );
		
		percentLabel.setText( pText );
		heightLabel.setText( hText );
		widthLabel.setText( wText );
		
		if ( dialog != null )
		{
			// Packs the dialog again so it resizes to fit the button text in the new language.
			dialog.pack();
		}
	}
}
