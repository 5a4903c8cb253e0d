/*
 * Edits the page background by reading the background image of the current canvas. When that image
 * is one solid color, the color is shown in a color well. Otherwise a 50 by 50 thumbnail is shown
 * next to a button that opens the well's dialog. Picking a color in the well builds a canvas-sized
 * image filled with that color and applies it as the background through one combined action. The
 * adjusting counter links the two directions: updateComponents raises it while it writes into the
 * well, and the well's listener returns early while it is raised.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.ReplaceAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixieFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.image.pixel.BufferedImageIterator;
import com.t4l.image.pixel.IntPixelIterator;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.location.FileLocation;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
	An editor for the background of a page
*/
public class PixiePageFillEditor extends Editor
{
	protected LocalizedLabel wellLabel =
		new LocalizedLabel("PixiePageFillEditor.label");
   protected LocalizedLabel previewLabel =
		new LocalizedLabel("PixiePageFillEditor.label");
	protected LocalizedButton setColorButton =
		new LocalizedButton("PixiePageFillEditor.setColorButton");

	protected JLabel                preview = new JLabel();
	protected ColorWell    colorWell = new ColorWell(Color.white);

	/**
	 * A counter rather than a flag, so nested updates keep the guard until the outermost one
	 * finishes.
	 */
	private int adjusting = 0;

	public PixiePageFillEditor(PixieFrame frame)
	{
		super(frame);

		colorWell.setToolTipText(
				new LocalizedString.Basic("PixiePageFillEditor.colorTip"));

		colorWell.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					if(adjusting > 0)
						return;

					setBackgroundColor(
						colorWell.getColor(),
						(eventKey));
				}
			});

		setColorButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				colorWell.showDialog();
				}});

		installListeners(colorWell,
				EnumSet.of(
					ComponentListenerType.ACTION_BUFFERING,
					ComponentListenerType.EVENT_KEY,
					ComponentListenerType.BACKGROUND_JOB));
	}

	public boolean acceptsSelection()
	{
		return acceptsAllInSelection(true);
	}

	public void updateComponents()
	{
		adjusting++;

		try
		{
			VisualImage vi = getImage();
			boolean showColorRow;

			if(vi != null)
			{
				Color c = null;
				/*
					scale the image down and check whether it is
					a single solid color.
				*/
				BufferedImage bi = vi.getBufferedImage();
				// Solid-color detection runs on a reduced copy, sized from the original against a
				// 50 by 50 target, so the pixel scan stays small for large pages.
				Dimension destSize =
					Scaling.scaleDimensionsProportionally(
						new Dimension(bi.getWidth(), bi.getHeight()),
						new Dimension(50,50));
				BufferedImage scaledImage =
					ImageUtilities.checkoutImage(
							destSize.width, destSize.height);
				Scaling.scale(bi, scaledImage);
				IntPixelIterator iter =
					(IntPixelIterator) BufferedImageIterator.get(scaledImage);
					//for BufferedImageIterator.get,
					//the iter iterates over int-packed type
				int [] array = new int[iter.getMinimumArrayLength()];
				// The start value is replaced by the first pixel of row 0 before any comparison is
				// made.
				int argb = 0xffffffff;
				boolean singleColor = true;

				// Every pixel of every row is compared with that first pixel; the labelled break
				// leaves both loops at the first mismatch.
				rows:
				for(int y = 0; y < iter.getHeight(); y++)
				{
                                        //get a pixel row in the int-packed format
					iter.next(array);
					if(y == 0) //record the color of the first pixel
						argb = array[0];

					for(int x = 0; x < iter.getWidth(); x++)
					{
						if(array[x] != argb)
						{
							singleColor = false;
							break rows;
						}
					}
				}
				//if we hit all the pixels, then we have a single color
				if(singleColor)
					c = new Color(argb);

				// new Color(int) keeps only the RGB bits, so a solid color is shown as opaque; the
				// color row appears only for a solid color, and a mixed image shows the thumbnail
				// row with the well reset to white.
				showColorRow = c != null;
				if(c == null)
				{
					BufferedImage frameThumbnail =
						FileLocation.Border.create(
							scaledImage, new Dimension(50, 50));

					//create an icon from the image
					preview.setIcon(
						new ImageIcon(frameThumbnail));

					// The scaled copy is returned to ImageUtilities only after the border
					// thumbnail has been built from it.
					ImageUtilities.checkinImage(scaledImage);
					colorWell.setColor(Color.white);
				}
				else
					colorWell.setColor(c);
			}
			else
			{
				// With no background image the well shows white and the color row stays visible.
				colorWell.setColor(Color.white);
				showColorRow = true;
			}

			// Row indexes follow getComponents: row 0 holds the well, row 1 the thumbnail and the
			// set-color button.
			setRowVisible(0, showColorRow);
			setRowVisible(1, !showColorRow);
		}
		finally
		{
			adjusting--;
		}
	}

	public JComponent[][] getComponents()
	{
		return  new JComponent[][]
			{
				{wellLabel, colorWell, null},
				{previewLabel, preview, setColorButton}
			};
	}

	public void setBackgroundColor(Color color, Object eventKey)
	{
		DocumentEditor docEditor = getDocumentEditor();
		VisualCanvasPanel vcp =
			docEditor == null ? null : docEditor.getVisualCanvasPanel();
		VisualCanvas canvas = vcp == null ? null : vcp.getCanvas();
		// The fill image matches the canvas size in pixels; for example, a 640 by 480 canvas
		// yields a 640 by 480 ARGB image of one color.
		Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
		BufferedImage bi = ImageUtilities.createBufferedImage(
				d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = bi.createGraphics();
		g.setPaint(color);
		g.fillRect(0,0,bi.getWidth(), bi.getHeight());
		g.dispose();

		try
		{
			Vector<Action> actionsToPerform = new Vector<Action>();

			// PxMakeBackgroundImage fills the list with the actions that install the new image,
			// and they are then performed together as one CombinedAction.
			PxMakeBackgroundImage.getSetBackgroundActions(
					docEditor, canvas, bi,
					null, actionsToPerform);

			CombinedAction action =
				new CombinedAction(
					docEditor.getActionManager().newActionContext(),
					actionsToPerform);

			// The current selection is stored on the action so it is set again once the action has
			// run.
			action.setSelectionAfterAction(
				docEditor.getSelectionModel().getSelection());

			docEditor.getActionManager().perform(
					action);
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
		}
	}

	public Editor.UpdateModel createUpdateModel()
	{
		// Refreshes are tied to AddAction and ReplaceAction types.
		return new Editor.DefaultUpdateModel(this,
			new Class[]{AddAction.class, ReplaceAction.class});
	}

	protected VisualImage getImage()
	{
		DocumentEditor docEditor = getDocumentEditor();
		VisualCanvas canvas = null;
		SelectionModel selectionModel =
			docEditor == null ? null : docEditor.getSelectionModel();
		DocumentNode [] n =
			selectionModel == null ? new DocumentNode[0] :
				selectionModel.getRootObjects();

		// Root objects are scanned in order and the last canvas found, directly or through a
		// VisualMember, wins; if none is found, the canvas panel's canvas is used.
		for(DocumentNode t : n)
		{
			if(t instanceof VisualCanvas)
			{
				canvas = (VisualCanvas) t;
			}
			else if(t instanceof VisualMember)
			{
				VisualMember v = (VisualMember) t;
				canvas = v.getCanvas();
			}
		}
		if(canvas == null)
		{
			VisualCanvasPanel vcp =
				docEditor == null ? null : docEditor.getVisualCanvasPanel();
			canvas = vcp == null ? null : vcp.getCanvas();
		}
		return (VisualImage) Pixie.getBackgroundImage(canvas);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// Only the main image and the background image count, so selecting either one brings up
		// the page fill controls.
		return Pixie.isMainImage(obj) ||
			Pixie.isBackgroundImage(obj);
	}
}
