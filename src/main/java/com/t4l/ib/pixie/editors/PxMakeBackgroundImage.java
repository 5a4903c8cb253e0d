/*
 * Flattens a canvas's visible content into its background image. The menu item calls
 * makeIntoBackground, which locks all descendants, paints the main image, background and removable
 * objects into one canvas-sized image, removes those objects, installs the image as background and
 * blanks the main image, all in one combined action whose hook releases the locks.
 * getSetBackgroundActions chooses between adding a new background and replacing the old one.
 * groupIntoBackground instead clears both image flags, groups all children and adds a fresh blank
 * main image.
 */
package com.t4l.ib.pixie.editors;

import com.google.common.collect.Lists;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.ib.pixie.Pixie;
import com.t4l.ib.pixie.PixiePreview;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.GroupAction;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.action.SetValueAction;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class PxMakeBackgroundImage extends Editor {

	/**
	 * Built in the constructor, appended to the object menu by updateObjectMenu and relocalized by
	 * updateEditorLocale.
	 */
	LocalizedMenuItem moveItem;

	public PxMakeBackgroundImage(final ApplicationFrame<?> af, String menuItemNameKey) {
		super(af, null, new ScrollablePreview.WorkspaceMode[] { ImageBlenderPreview.DEFAULT_MODE,
				ImageBlenderPreview.BRUSH_MODE, ImageBlenderPreview.SHAPES_MODE, PixiePreview.STAMP_MODE,
				ImageBlenderPreview.FLOOD_MODE });
		moveItem = new LocalizedMenuItem(menuItemNameKey);
		moveItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Acts on whatever canvas the frame shows when the item is chosen.
				makeIntoBackground(appFrame.getCanvas());
			}

		});

	}

	public void makeIntoBackground(VisualCanvas canvas) {

		/*
		 * Paints the canvas contents into a new background image, removes the
		 * painted objects from the canvas and clears the main image.
		 */

		DocumentEditor docEditor = appFrame.getDocumentEditor();
		appFrame.setTextBoxEditing(canvas.getChildArray(), false);

		// acquire locks for all descendants:
		long transactionID = Action.ActionIDGenerator.nextLong();
		List<Lock> locks = Lists.newArrayList();
		locks.addAll(DocumentNodeLock.lockDescendants(canvas));
		boolean locked = docEditor.getActionManager().acquireLocks(transactionID, locks);
		if (!locked) {
			return;
		}
		try {

			DocumentNode[] children = canvas.getChildArray();
			Vector<Action> actionsToPerform = new Vector<Action>();
			boolean backgroundSelected = false;
			VisualImage paintLayer = null;

			List<DocumentNode> membersToRemove = Lists.newArrayList();
			List<DocumentNode> membersToPaint = Lists.newArrayList();
			// put objects to paint in a list and begin the list to remove

			for (int i = 0; i < children.length; i++) {
				DocumentNode obj = children[i];
				if (Pixie.isMainImage(obj)) {
					membersToPaint.add(obj);
					paintLayer = (VisualImage) obj;
				} else if (Pixie.isBackgroundImage(obj)) {
					membersToPaint.add(obj);
					backgroundSelected = true;
				} else if (!VisualTextBox.isNameTextBox(obj)) {
					boolean ok = true;
					if (obj instanceof VisualComponent) {
						// locked and cloneable components are left on the canvas
						VisualComponent vc = (VisualComponent) obj;
						ok = ok && !vc.isLocked() && !vc.isCloneable();
					}
					if (ok) {
						membersToPaint.add(obj);
						membersToRemove.add(obj);
					}
				}
			}

			DocumentNode[] listToRemove = membersToRemove.toArray(new DocumentNode[membersToRemove
					.size()]);
			if (listToRemove != null && listToRemove.length > 0) {
				actionsToPerform.add(new RemoveAction(docEditor.getActionManager().newActionContext(), listToRemove));
			}

			// When the background is not a direct child, the canvas's background is still painted
			// so its pixels survive in the new image.
			if (!backgroundSelected) {
				VisualComponent backgroundComponent = Pixie.getBackgroundImage(canvas);
				if (backgroundComponent != null) {
					membersToPaint.add(backgroundComponent);
				}
			}

			DocumentNode[] listToPaint = membersToPaint.toArray(new DocumentNode[0]);

			// The painted content is placed at the children's bounds origin, truncated to int,
			// e.g. (10.7, 5.2) draws at (10,5); with no children bounds it is drawn at 0,0.
			BufferedImage paintedImage = MiscAWT.paint(listToPaint, null, false, false, true);
			// draw the painted image at the children's position on a canvas-sized image
			BufferedImage canvasImage = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(),
					BufferedImage.TYPE_INT_ARGB, true);
			Rectangle2D childrenBounds = canvas.getChildrenBounds(true);
			Graphics2D graphics = canvasImage.createGraphics();
			if (childrenBounds != null) {
				graphics.drawImage(paintedImage, (int) childrenBounds.getX(), (int) childrenBounds.getY(), null);
			} else {
				graphics.drawImage(paintedImage, 0, 0, null);
			}
			graphics.dispose();

			// Appends an add or a replace action for the new background.
			getSetBackgroundActions(docEditor, canvas, canvasImage, null, actionsToPerform);

			// now clear the paint layer
			if (paintLayer != null) {
				// The blank image has the main image's own size, not the canvas size.
				VisualImage paintingLayer = Pixie.getMainImage(canvas);
				Dimension size = paintingLayer.getImageSize();
				BufferedImage blankImage = ImageUtilities.checkoutImage(size.width, size.height,
						BufferedImage.TYPE_INT_ARGB, true);
				try {
					ReplaceImageAction clearPaintLayer = new ReplaceImageAction(docEditor.getActionManager()
							.newActionContext(), paintLayer, blankImage);
					actionsToPerform.add(clearPaintLayer);
				} catch (NoChangeException noChange) {
				}
			}

			CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actionsToPerform);
			// After the action the main image is selected.
			action.setSelectionAfterAction(new DocumentNode[] { Pixie.getMainImage(canvas) });

			// Locks are released by a hook when the combined action runs, not in a finally block.
			// On the LockedException path this hook is never added, so the catch below releases
			// them.
			action.addActionHook(new ActionHook() {

				@Override
				public void run(Action.ActionContext context, Action action) {
					System.out.println("PMBI: releasing locks: " + transactionID);
					context.getDocumentEditor().getActionManager().releaseLocks(transactionID, locks);
				}
			});

			docEditor.getActionManager().perform(action);

		} catch (LockedException e) {
			e.printStackTrace();
			docEditor.getActionManager().releaseLocks(transactionID, locks);
		}

	}

	/**
	 * Adds to actionsToPerform the actions that set a new image as the
	 * background image, either adding it or replacing the existing one.
	 */
	public static void getSetBackgroundActions(DocumentEditor docEditor, VisualCanvas canvas, BufferedImage image,
			File imageFile, Vector<Action> actionsToPerform) throws LockedException {

		// With no background, the new one is added at child index 0; otherwise ReplaceAction swaps
		// the old node for the new one.
		VisualImage backgroundImage = (VisualImage) Pixie.getBackgroundImage(canvas);
		if (backgroundImage == null) {
			VisualImage newBackground = createBackgroundImage(image, imageFile, canvas);
			AddAction addBackground = new AddAction(docEditor.getActionManager().newActionContext(), canvas,
					new DocumentNode[] { newBackground }, 0, false, AddAction.AddType.NORMAL, null);
			actionsToPerform.add(addBackground);
		} else {
			VisualImage newBackground = createBackgroundImage(image, imageFile, canvas);
			ReplaceAction replace = new ReplaceAction(docEditor.getActionManager().newActionContext(), backgroundImage,
					newBackground);
			actionsToPerform.add(replace);
		}
	}

	/**
	 * The image covers the canvas bounds and carries the background image flag; the original file
	 * is recorded only when given, and makeIntoBackground passes null.
	 */
	private static VisualImage createBackgroundImage(BufferedImage image, File imageFile, VisualCanvas canvas) {
		VisualImage bg = new VisualImage(image);
		if (imageFile != null) {
			bg.setOriginalFile(imageFile);
		}
		bg.setBounds(canvas.getBounds());
		bg.setValue("background image", Boolean.TRUE);
		return bg;
	}

	@Override
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { AddAction.class, ReplaceAction.class, RemoveAction.class,
				ReplaceImageAction.class }, new String[] { "main image", "background image" });

	}

	public void groupIntoBackground() {
		try {
			Vector<Action> actions = new Vector<Action>();
			// One key shared by both SetValueActions in this group operation.
			Object eventKey = new Long(System.currentTimeMillis());
			VisualCanvas canvas = appFrame.getCanvas();
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			// Every child is collected in order and all of them are grouped, after the
			// flag-clearing actions queued earlier in the list.
			Object[] children = new Object[canvas.getChildCount()];
			for (int i = 0; i < canvas.getChildCount(); i++) {
				VisualMember obj = (VisualMember) canvas.getChildAt(i);
				if (Pixie.isMainImage(obj)) {
					SetValueAction setValueAction = new SetValueAction(docEditor.getActionManager().newActionContext(),
							new VisualMember[] { obj }, "main image", (String) null, eventKey);
					actions.add(setValueAction);
				} else if (Pixie.isBackgroundImage(obj)) {
					SetValueAction setValueAction = new SetValueAction(docEditor.getActionManager().newActionContext(),
							new VisualMember[] { obj }, "background image", (String) null, eventKey);
					actions.add(setValueAction);
				}
				children[i] = obj;
			}
			GroupAction groupAction = new GroupAction(docEditor.getActionManager().newActionContext(), children);
			actions.add(groupAction);
			// A canvas-sized blank image flagged as the main image replaces the one now inside the
			// group.
			VisualImage paintingCanvas = new VisualImage(ImageUtilities.checkoutImage(canvas.getWidth(), canvas
					.getHeight(), BufferedImage.TYPE_INT_ARGB, true));
			paintingCanvas.setName("Painting Canvas");
			paintingCanvas.setValue("main image", Boolean.TRUE);
			AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), canvas, paintingCanvas, true,
					AddAction.AddType.NORMAL);
			actions.add(addAction);
			CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actions
					.toArray(new Action[actions.size()]));
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean acceptsSelection() {
		return acceptsLeadingSelection();

	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		// Accepts any VisualMember.
		if (obj instanceof VisualMember) {
			return true;
		}
		return false;
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0] };
	}

	@Override
	public void updateComponents() {
	}

	@Override
	public void updateObjectMenu(JMenu menu) {
		// A separator is added only when the menu already has items, so the menu never starts with
		// one.
		if (!shouldShow()) {
			return;
		}

		if (menu.getItemCount() > 0) {
			menu.addSeparator();
		}

		menu.add(moveItem);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		moveItem.updateLocale(locale);
	}

}
