/*
 * Builds a grid of one-click export buttons for an animation and turns a button press into an
 * export request sent to registered listeners. The constructor checks whether any supplied
 * exporter is a QTAnimationExporter, and that flag picks which buttons the grid holds and whether
 * a "more options" footer button appears. One shared action listener maps the clicked button to a
 * format, an option string and a target size, then calls each ExportListener unless an export is
 * marked in progress. Callers keep the state current through setters for audio presence, GIF size
 * support, save checking and the animation.
 */
package com.t4l.animation.export;

import com.t4l.Tech4Learning;
import com.t4l.animation.Animation;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ExportDocDialog;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.DecoratableIcon;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ButtonGrid;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class AnimationExportOptions extends ButtonGrid
{
	private final Icon warningIcon = Tech4Learning.getIcon("resources/warning24.png");
	private final Icon podcastIcon = Tech4Learning.getIcon("animation/export/ipod_button.png");
	private final Icon webIcon = Tech4Learning.getIcon("animation/export/web_button.png");
	private final Icon presentationIcon = Tech4Learning.getIcon("animation/export/presentation_button.png");
	private final Icon uncompressedIcon = Tech4Learning.getIcon("animation/export/presentation_button.png");
	
	/**
	 * Field initializers run in declaration order, so warningIcon must stay above the decorated
	 * icons and every icon above the buttons built from it.
	 */
	private final DecoratableIcon gifIcon = new DecoratableIcon(Tech4Learning.getIcon("animation/export/gif_button.png"), warningIcon);
	/**
	 * The disabled GIF image gets its own decoratable wrapper, so setGifSizeFine can show the
	 * warning badge on the greyed-out button apart from the audio badge on the enabled one.
	 */
	private final DecoratableIcon gifDisabledIcon = new DecoratableIcon(MiscAWT.getDisabledIcon(Tech4Learning.getIcon("animation/export/gif_button.png")), warningIcon);
	
	private final DecoratableIcon imageIcon = new DecoratableIcon(Tech4Learning.getIcon("animation/export/image_button.png"), warningIcon);
	
	public ToolbarButton podcastButton = new ToolbarButton(podcastIcon, "AnimationExport.Podcast", 5, false, false);
	public ToolbarButton webButton= new ToolbarButton(webIcon, "AnimationExport.Web", 5, false, false);
	public ToolbarButton presentationButton= new ToolbarButton(presentationIcon, "AnimationExport.Presentation", 5, false, false);
	public ToolbarButton gifButton= new ToolbarButton(gifIcon, "AnimationExport.Gif", 5, false, false);
	public ToolbarButton imageButton= new ToolbarButton(imageIcon, "AnimationExport.Image", 5, false, false);
		
	public ToolbarButton uncompressedButton= new ToolbarButton(uncompressedIcon, "AnimationExport.uncompressed", 5, false, false);

	private LocalizedButton moreOptionsButton;
	private ApplicationFrame<?> appFrame;
	Animation animation;
	/**
	 * While true, button clicks are ignored without any message; it is set only through
	 * setExportInProgress.
	 */
	private boolean exportInProgress= false;
	private boolean audioPresent = false;
	private boolean checkSave = false;
	
	ArrayList<ExportListener> exportListeners = new ArrayList<ExportListener>();
	/**
	 * Shared by every grid button; it tells the buttons apart by comparing the event source by
	 * identity.
	 */
	ActionListener exportListener = new ActionListener()
	{

		public void actionPerformed(ActionEvent e)
		{
			// Fixed at true here, so each branch below takes its first size pair.
			boolean big = true;
			
			String format = "";
			String options = "";
			// Width and height stay at -1 unless a branch sets them (the image button never does),
			// and they reach the listeners unchanged.
			int width = -1;
			int height = -1;
			
			if(e.getSource() == podcastButton)
			{
				format = "M4V";
				options = "podcast";
				if(big)
				{
					width = 320;
					height = 240;
				}
				else
				{
					width = 160;
					height = 120;
				}
			}
			else if(e.getSource() == webButton)
			{
				format = "M4V";
				options = "podcast";
				if(big)
				{
					width = 480;
					height = 360;
				}
				else
				{
					width = 320;
					height = 240;
				}
			}
			else if(e.getSource() == presentationButton)
			{
				// Only the presentation format comes from roaming preferences, falling back to M4V
				// when no value is stored.
				format = PreferenceManager.roaming.getString("Presentation.Format", "M4V");
				options = "podcast";
				if(big)
				{
					width = -1;
					height = -1;
				}
				else
				{
					width = 640;
					height = 480;
				}
			}else if(e.getSource() == uncompressedButton)

			{

				format = "mov";

				options = "uncompressed";

				if(big)

				{

					width = -1;

					height = -1;

				}

				else

				{

					width = 640;

					height = 480;

				}

			}
			else if(e.getSource() == gifButton)
			{
				format = "GIF";
				if(big)
				{
					width = -1;
					height = -1;
				}
				else
				{
					width = 640;
					height = 480;
				}
			}
			else if(e.getSource() == imageButton) {
				format = "image";
			}

			if(!exportInProgress)
			{
				// Exporting a GIF with audio present needs the user to confirm in a warning dialog
				// first, and declining ends the request here.
				if(audioPresent && format.equals("GIF"))
				{
					boolean b = MessageDialog.showWarningDialog(appFrame, Strings.Get("gif.export.audioInGifQuestion"), true);
					if(!b)
						return;
				}
				// The scale argument is always true at this call, and checkSave carries whatever
				// setCheckSaveBeforeExporting last stored.
				notifyExportListeners(format, options, true, width, height, checkSave);
			}
		}
		
	};
	boolean containsQT = false;
	int buttonsPerRow=10;
	public AnimationExportOptions(ApplicationFrame<?> appFrame, Animation animation, int buttonsPerRow, AnimationExporter[] exporters)
	{
		this.appFrame = appFrame;
		this.animation = animation;
		this.buttonsPerRow = buttonsPerRow;
		
		// The null check sits in the loop condition, so a null exporters array leaves containsQT
		// false and gives the non-QuickTime button set.
		for(int i=0; exporters != null && i < exporters.length; i++) {
			if(exporters[i] instanceof QTAnimationExporter)
				containsQT = true;
		}

		moreOptionsButton = new LocalizedButton("AnimationExport.MoreOptions");
		
		// containsQT must be settled before this point, because the styling loop below asks
		// getActionButtons for the current button set.
		installListeners();
		for(AbstractButton[] buttons : getActionButtons())
		{
			for(AbstractButton button : buttons)
			{
				// Grid cells past the last button hold null padding, so they are skipped.
				if(button != null)
					{
					button.setOpaque(false);
					button.setRolloverEnabled(true);
					}
			}
		}
		
		gifButton.setDisabledIcon(gifDisabledIcon);
	}
	
	private void installListeners()
	{
		addActionButtonActionListener(exportListener);
		moreOptionsButton.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e)
			{
				// Hides the window that holds this grid before opening the full export dialog on a
				// later event-queue pass.
				Window ancestor = SwingUtilities.getWindowAncestor(moreOptionsButton);
				ancestor.setVisible(false);
				
				MiscAWT.invokeLater(new Runnable(){
					public void run()
					{
						ExportAnimationPanel exportPanel = new ExportAnimationPanel(appFrame, animation);
						ExportDocDialog d = new ExportDocDialog(exportPanel);
				        d.pack();
				        d.setLocationRelativeTo(null);
				        d.setVisible(true);
					}
				});
				
			}});
	}

	public void setExportInProgress(boolean exportInProgress)
	{
		this.exportInProgress = exportInProgress;
	}
	
	public void setAudioPresent(boolean audioPresent) {
		this.audioPresent = audioPresent;
		// Only the enabled GIF icon shows the audio badge; the tooltip is shared with
		// setGifSizeFine, so whichever setter runs last sets the text.
		gifIcon.setShowDecoration(audioPresent);
		if(audioPresent)
			gifButton.setToolTipText(Strings.Get("gif.export.audioInGifTip"));
		else
			gifButton.setToolTipText(Strings.Get("AnimationExport.GifTip"));
	}
	
	public void setGifSizeFine(boolean gifSizeFine) {
		gifDisabledIcon.setShowDecoration(!gifSizeFine);
		// A disabled button shows gifDisabledIcon, which gets the badge only when the size is
		// unsupported.
		gifButton.setEnabled(gifSizeFine);
		if(!gifSizeFine)
			gifButton.setToolTipText(Strings.Get("gif.export.unsupportedGifTip"));
		else
			gifButton.setToolTipText(Strings.Get("AnimationExport.GifTip"));
	}
	
	public void addExportListener(ExportListener l)
	{
		exportListeners.add(l);
	}
	
	private void notifyExportListeners(String type, String typeOptions, boolean scale, int width, int height, boolean checkSave)
	{
		// Listeners are called in the order they were added, on the thread that fired the button
		// action.
		for(ExportListener l : exportListeners)
		{
			l.exportRequested(type, typeOptions, scale, width, height, checkSave);
		}
	}
	
	@Override
	public LocalizedString getHeader()
	{
		return new LocalizedString.Basic("ExportDialogPreferencesTitle");
	}

	@Override
	public AbstractButton[][] getActionButtons()
	{
		AbstractButton[] buttons;
		if(containsQT) {
			buttons = new AbstractButton[] {podcastButton, webButton, presentationButton, gifButton, imageButton};
		}else {
			buttons = new AbstractButton[] {uncompressedButton, gifButton, imageButton};
		}
		
		// This is a ceiling division, so buttonsPerRow must be positive. With 5 buttons and 2 per
		// row it gives 2 + 1 = 3 rows; with 5 and 10 it gives one row.
		int rows = buttons.length / buttonsPerRow + (buttons.length % buttonsPerRow > 0 ? 1 : 0);
		AbstractButton grid[][] = new AbstractButton[rows][buttonsPerRow];
		
		for(int row = 0; row < rows; row++)
		{
			for(int column = 0; column < buttonsPerRow; column++)
			{
				int i = row * buttonsPerRow + column;
				// Cells after the last button are filled with null. For example, 3 buttons at 10
				// per row leave columns 3 to 9 empty.
				AbstractButton b = (i < buttons.length) ? buttons[i] : null;
				grid[row][column] = b;
			}
		}
		return grid;
	}

	@Override
	public JComponent getControls()
	{
		return null;
	}
	
	
	public interface ExportListener
	{
		void exportRequested(String type, String typeOptions, boolean scale, int width, int height, boolean checkSave);
	}
	@Override
	public JComponent[] getFooterControls()
	{
		// The "more options" button is offered only when a QuickTime exporter was supplied.
		if(containsQT)
			return new JComponent[]{moreOptionsButton};
		else
			return new JComponent[]{};
	}

	@Override
	public void updateControls()
	{
	}
	public void setCheckSaveBeforeExporting(boolean checkSave) {
		this.checkSave = checkSave;	
	}
	
	public void setAnimation(Animation animation) {
		this.animation = animation;
	}
}
