/*
 * Merges selected canvas members into the main image. glue maps each selected node to its
 * top-level canvas child and drops locked ones. It reselects the rest and acquires locks on them
 * and on the main image under a random transaction ID. It paints them in canvas order into a
 * pooled ARGB image, then performs one combined action that removes them and layers the painting
 * onto the main image. A hook releases the locks after that action runs, and the finally block
 * releases them when it was not performed. The menu item and the button share one listener that
 * ignores repeat events within 500 ms.
 */
package com.t4l.ib.pixie.editors;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.Paintable;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.WeaklyReferencedActionListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.LayerImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

public class PxGlueEditor extends Editor {

	LocalizedMenuItem contextualMenuItem = new LocalizedMenuItem(
			"PxGlueEditor.Glue");

	LocalizedLabel label;

	LocalizedButton button;
	/**
	 * Shared by the menu item and the button, it throttles glue calls using the editor's last
	 * field.
	 */
	static class GlueActionListener extends WeaklyReferencedActionListener<PxGlueEditor>{

		public GlueActionListener(PxGlueEditor object) {
			super(object);
		}

		/**
		 * This method is called when an action is performed.
		 * 
		 * @param editor
		 *            the editor.
		 * @param e
		 *            the action event.
		 */
		@Override
		public void actionPerformed(PxGlueEditor editor, ActionEvent e) {
			// For example, with last at 1000 an event at 1400 gives -400, which is greater than
			// -500, so it is ignored. An event at 1600 gives -600, so glue runs and last becomes
			// 1600. Ignored events leave last unchanged.
			if (editor.last - e.getWhen() > -500){ // Need 500ms to elapse
				return;
			} else{
				editor.last = e.getWhen();
				try {
					editor.glue();
				} catch (LockedException e2) {
					e2.printStackTrace();
				}
			}
		}

		
	}
	
	/**
	 * Timestamp of the last accepted event. Starting at 0 lets the first real event through.
	 */
	long last = 0;
	
	ActionListener actionListener = new GlueActionListener(this);

	public PxGlueEditor(ApplicationFrame<?> f) {
		super(f);
		contextualMenuItem.addActionListener(actionListener);
		label = new LocalizedLabel(new LocalizedString.Basic("PxGlueEditor.GlueLabel"));
		button = new LocalizedButton(glueIcon);
		button.setOpaque(false);
		button.setToolTipText(new LocalizedString.Basic("PxGlueEditor.GlueTip"));
		button.addActionListener(actionListener);
		button.setBorderPainted(false);
		button.setBorder(new EmptyBorder(0,0,0,0));
	}
	
	public boolean acceptsSelection() {
		VisualCanvasPanel vcp = appFrame.getVisualCanvasPanel();
		// Glue is offered only in the panel's default mode, and only when the selection passes
		// acceptsObject.
		if (vcp == null || vcp.getMode() != ScrollablePreview.DEFAULT_MODE) {
			return false;
		}

		return acceptsAllInSelection(false);
	}

	public void glue() throws LockedException {
		DocumentNode[] obj = getSelectionModel().getSelection();
		
		if (obj.length < 1) {
            return;
        }

		// Text box editing is switched off before the members are painted.
		appFrame.setTextBoxEditing(obj, false);
		VisualCanvas vc = appFrame.getCanvas();
		
		// A set, so two selected nodes under the same top-level member add it once.
		Set<DocumentNode> gluedNodes = Sets.newHashSet();
		for(DocumentNode node : obj){
			DocumentNode member = DocumentNodeUtils.getChildInPath(vc,node);
			// A locked member cannot be re-edited, so it is neither painted nor removed.
			if (!member.isLocked()) {
				gluedNodes.add(member);
			}
		}
		obj = DocumentNodeUtils.toDocumentNodeArray(gluedNodes);
		// Returns without changes when every member was locked.
		if (obj.length < 1) {
			return;
		}
		// The selection now consists of the canvas's first-level children.
		
		getSelectionModel().setSelection(obj);
		VisualImage i = Pixie.getMainImage(appFrame.getCanvas());

		// The random ID identifies this transaction's locks, and it also names the main-image
		// lock.
		long transactionID = new Random().nextLong();

		ArrayList<DocumentNodeLock.LockProperties> locks = Lists.newArrayList(Iterables.concat(
			DocumentNodeLock.lockProperties(obj),
			DocumentNodeLock.lockProperties("glue" + transactionID, i)));

		boolean locksOK = appFrame.getActionManager().acquireLocks(
				transactionID, locks);
		// No image has been checked out yet, so returning here leaves nothing to release.
		if (!locksOK) {
			return;
		}

		BufferedImage bi = ImageUtilities.checkoutImage(i.getWidth(), i
				.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		ImageUtilities.prepImageForTiger(bi, true);

		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		// Members are sorted by the canvas before painting, so they are drawn in its order rather
		// than the selection's.
		obj = vc.sortChildren(obj);
		for (int a = 0; a < obj.length; a++) {
			// Every member in obj is drawn here, since all of them are passed to the remove action.
			if (obj[a] instanceof Paintable) {
				((Paintable) obj[a]).paint(g, false);
			}
		}
		g.dispose();
		ImageFactory.fixTigerImage(bi);
		
		// Tells the finally block whether perform completed. If it did, the hook owns the lock
		// release; if perform threw or raised NoChangeException, the locks are released here.
		boolean performed = false;
		try {
			Action.InitiatingActionContext actionContext = appFrame.getDocumentEditor()
					.getActionManager().newActionContext();
			
			// The painted members are composited onto the main image with SRC_OVER.
			LayerImageAction paintAction = new LayerImageAction(actionContext, i, bi, null, AlphaComposite.SRC_OVER);
			RemoveAction removeAction = new RemoveAction(actionContext,obj);
			
			// Removal and painting run as one action, so members never disappear without their
			// pixels landing on the image.
			CombinedAction glueAction = new CombinedAction(actionContext, removeAction, paintAction);
			
			// Release the locks once the action has run
			glueAction.addActionHook(new ActionHook() {
				public void run(Action.ActionContext context, Action action) {
					appFrame.getActionManager().releaseLocks(transactionID, locks);
				}				
			});
			
			appFrame.getDocumentEditor().getActionManager().perform(
					glueAction);
			performed = true;
		} catch (NoChangeException nce) {
			return;
		} finally {
			if (!performed) {
				appFrame.getActionManager().releaseLocks(transactionID, locks);
			}
		}
	}

	public static final ImageIcon glueIcon = ImageUtilities.getIcon(ImageBlender.class
			.getResource("resources/buttonGlue.png"));

	public UpdateModel createUpdateModel() {
		// Refreshes on the two action types that glue performs.
		return new DefaultUpdateModel(this, new Class[] {
				LayerImageAction.class, RemoveAction.class });
	}

	/**
	 * Rejects anything that is not a visual member, the main and background images, and locked
	 * members.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (!(obj instanceof VisualMember)) {
			return false;
		}
		if (Pixie.isMainImage(obj) || Pixie.isBackgroundImage(obj)) {
			return false;
		}
		if (obj instanceof VisualMember && ((VisualMember) obj).isLocked()) {
			return false;
		}
		return true;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { new JComponent[0], };
	}

	public void updateComponents() {
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject,
			Point2D p) {
		// A separator is added only when the menu already has entries. The item is enabled by lock
		// availability for the clicked object, and its text is refreshed for the current locale
		// each time.
		if (menu.getComponentCount() > 0){
			menu.addSeparator();
		}
		boolean locksAvailable = areLocksAvailable(clickedObject);
		contextualMenuItem.setEnabled(locksAvailable);

		contextualMenuItem.updateLocale(Locale.getDefault());
		menu.add(contextualMenuItem);
	}
}
