/*
 * Edits the fill of selected text boxes from a shared color control, and turns the rendered main
 * image into a texture fill for them. An observer on the paint observable sends each paint change
 * through an inner FillableEditor that works only on VisualTextBox nodes. It then waits for the
 * resulting action, and flushes buffered actions when the change has no event key. In the other
 * direction, the inner editor's updateComponents copies a recorded Color fill back into the
 * observable. It raises the adjusting counter while doing so, so the observer ignores that echo.
 * The cool-word button paints the main image and builds one SetFillAction per distinct text box.
 * It adds a ReplaceImageAction on the main image when the preference allows, and performs the
 * result as one action.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.NoChangeException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.gui.AbstractColorObservableEditor;
import com.t4l.error.ErrorManager;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.Pixie;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ReplaceImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class PxFontFillEditor extends AbstractColorObservableEditor {

	/**
	 * Inner editor that applies and reads text-box fills. It is assigned after the observer is
	 * registered, and the observer reads it on every update.
	 */
	FillableEditor fillEditor;

	private static final ImageIcon coolwordIcon = ImageUtilities
			.getIcon(ImageBlender.class
					.getResource("resources/panelCoolWords.png"));

	AbstractButton coolWordButton = new ToolbarButton(coolwordIcon,
			"PxCoolWordsEditor.CoolWord",
			3, false,
			false);

	/**
	 * Reentrancy counter. While it is above zero, the observer ignores paint changes, so a value
	 * copied from the selection into the observable is not written back as a new fill action.
	 */
	private int adjusting = 0;

	public PxFontFillEditor(ApplicationFrame<?> frame) {
		super(frame, null);
		getObservable().addObserver(new Observer() {

			public void update(Observable o, Object arg) {
				if (adjusting > 0) {
					return;
				}
				if (shouldShow()) {
					final Paint c = getObservable().getPaint();
					final Object eventKey = getObservable().getEventKey();
					// setFill may return null, in which case there is no action to wait for.
					SetFillAction action = fillEditor.setFill(c, eventKey);
					ActionManager actionManager = getDocumentEditor()
							.getActionManager();
					if (action != null) {
						try {
							// Blocks until the fill action is handled, so a flush below sees it.
							actionManager.waitForAction(action.getActionID());
						} catch (ActionHandler.ActionErrorException e) {
							e.printStackTrace();
						}
					}
					// A null event key makes the buffered action flush now. Changes that carry a
					// key stay in the buffer.
					if (eventKey == null){
						try {
							actionManager.flushBufferedAction();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		fillEditor = new FillableEditor(appFrame, false) {

			@Override
			public JComponent[][] getComponents() {
				return new JComponent[][] { new JComponent[0], };
			}

			@Override
			protected void processActionPerformed(ActionManagerEvent e) {
				super.processActionPerformed(e);
				// After each action the lead text box's paint is recorded for the canvas panel,
				// and updateComponents reads it back through getRecordedPaint.
				Fillable f = getLeadFillable();
				DocumentEditor docEditor = appFrame.getDocumentEditor();
				if (docEditor != null && (f instanceof VisualTextBox)) {
					recordPaint(f, getVisualCanvasPanel());
				}
			}

			@Override
			public DocumentNode[] getFillableSelection() {
				DocumentEditor docEditor = appFrame.getDocumentEditor();
				if (docEditor == null) {
					return new DocumentNode[0];
				}

				DocumentNode[] obj = docEditor.getSelectionModel()
						.getSelection();
				Vector<DocumentNode> v = new Vector<DocumentNode>();
				for (int a = 0; a < obj.length; a++) {
					if (obj[a] instanceof VisualTextBox) {
						VisualTextBox vtb = (VisualTextBox) obj[a];
						if (!v.contains(vtb)) {
							v.add(vtb);
						}
					} else {
						List<VisualTextBox> boxes = obj[a]
								.getDescendants(VisualTextBox.class);
						for (int b = 0; b < boxes.size(); b++) {
							if (!v.contains(boxes.get(b))) {
								v.add(boxes.get(b));
							}
						}
					}
				}

				return DocumentNodeUtils.toDocumentNodeArray(v);
			}

			@Override
			public Fillable getLeadFillable() {
				DocumentNode lead = appFrame.getSelectionModel()
						.getLeadingSelection();
				if (lead instanceof VisualTextBox) {
					return (Fillable) lead;
				}
				List<VisualTextBox> boxes = lead == null ? null : lead
						.getDescendants(VisualTextBox.class);
				if (boxes != null && boxes.size() > 0) {
					return boxes.get(0);
				}
				return null;
			}

			@Override
			public void updateComponents() {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null
						&& PxFontFillEditor.this.getTextBoxes().length > 0) {
					HasOptionalFill hof = getRecordedPaint(vcp);
					if (shouldShow() && hof != null && hof.isFillActive()
							&& (hof.getFill() instanceof Color)) {
						// The finally block keeps the counter balanced even if setPaint throws;
						// otherwise the observer would stay muted.
						PxFontFillEditor.this.adjusting++;
						try {
							PxFontFillEditor.this.getObservable().setPaint(hof.getFill());
						} finally {
							PxFontFillEditor.this.adjusting--;
						}
					}
				}
				PxFontFillEditor.this.updateComponents();
			}

			@Override
			protected boolean postEvent(Object[] sel) {
				return PxFontEditor.isActionRequired(sel);
			}
		};

		coolWordButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				makeCoolWords();
			}
		});
	}

	@Override
	public int getEditingPanelAlignment() {
		return 3;
	}

	@Override
	protected JComponent getCustomComponent() {
		return coolWordButton;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualGroup) {
			for (int a = 0; a < obj.getChildCount(); a++) {
				if (!acceptsObject(obj.getChildAt(a))) {
					return false;
				}
			}
			return true;
		}
		if (obj instanceof VisualScrollPane) {
			obj = ((VisualScrollPane) obj).getChildAt(0);
		}
		boolean b = obj instanceof VisualTextBox;
		if (!b) {
			b = VisualMemberUtils.isTextOrTextBubble(obj);
		}
		return b;
	}

	public void makeCoolWords() {
		// The main image is painted at canvas size into a pooled ARGB image.
		VisualCanvas canvas = appFrame.getCanvas();
		BufferedImage bi = ImageUtilities.checkoutImage(canvas.getWidth(),
				canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		VisualImage vi = Pixie.getMainImage(canvas);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(VisualComponent.qualityHints);
		vi.paint(g, true);
		g.dispose();
		// The image is copied into a texture owned by the fills, then checked back in.
		BufferedImage texture = new BufferedImage(bi.getWidth(),
				bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		texture.setData(bi.getRaster());
		bi.flush();
		ImageUtilities.checkinImage(bi);

		VisualMember[] c = getTextBoxes();
		for (int a = 0; a < c.length; a++) {
			VisualTextBox t;
			if (c[a] instanceof VisualTextBox) {
				t = (VisualTextBox) c[a];
			} else if (c[a] instanceof VisualScrollPane) {
				// A scroll pane's first child is taken as its text box.
				t = (VisualTextBox) (((VisualScrollPane) c[a]).getChildAt(0));
			} else {
				throw new RuntimeException("Unrecognized text box type: "
						+ c[a].getClass().getName());
			}
			// A text box still in editing mode whose selection end is -1 is taken out of editing
			// before its fill changes.
			if (t.isEditing()) {
				int[] i = t.getSelection();
				if (i[1] == -1) {
					t.setEditing(false, false);
				}
			}
		}
		DocumentEditor docEditor = appFrame.getDocumentEditor();
		Vector<Action> actions = new Vector<Action>();
		Action.InitiatingActionContext actionContext = docEditor
				.getActionManager().newActionContext();
		try {
			// A text box reached twice, such as directly and through its scroll pane, gets only
			// one fill action.
			Set<VisualMember> scheduledToFill = new HashSet<VisualMember>();
			for (int a = 0; a < c.length; a++) {
				float x = (float) c[a].getBounds().getX();
				float y = (float) c[a].getBounds().getY();
				VisualMember toFill = c[a];
				if (c[a] instanceof VisualScrollPane) {
					x += ((VisualScrollPane) c[a]).getInsets().left;
					y += ((VisualScrollPane) c[a]).getInsets().top;
					toFill = (VisualMember) ((VisualScrollPane) c[a])
							.getChildAt(0);
				}
				if (!scheduledToFill.contains(toFill)) {
					scheduledToFill.add(toFill);
					// The rectangle starts at the canvas origin and has the canvas size, the same
					// size as the texture.
					Rectangle2D r = new Rectangle2D.Float(0, 0, canvas
							.getWidth(), canvas.getHeight());

					CachingTexturePaint tp = new CachingTexturePaint(texture, r);
					SetFillAction action = new SetFillAction(actionContext,
							new DocumentNode[] { toFill }, tp, null);
					actions.add(action);
				}
			}
		} catch (LockedException e) {
		}
		BufferedImage clearImage = null;
		try {
			// The replacement image is a pooled image with the main image's width, height and
			// type. The finally block checks it back in even when performing fails.
			if (isClearingMainImage()) {
				BufferedImage originalImage = vi.getBufferedImage();
				clearImage = ImageUtilities.checkoutImage(originalImage
						.getWidth(), originalImage.getHeight(), originalImage
						.getType(), true);
				ReplaceImageAction action = new ReplaceImageAction(
						actionContext, vi, clearImage);
				actions.add(action);
			}
			// A single action is performed directly. Otherwise the actions are combined, and the
			// selection is set back to the same members afterward.
			if (actions.size() == 1) {
				docEditor.getActionManager().perform(actions.get(0));
			} else {
				CombinedAction action = new CombinedAction(actionContext,
						actions);
				action.setSelectionAfterAction(c);
				docEditor.getActionManager().perform(action);
			}
		} catch (LockedException e) {
		} catch (NoChangeException nce) {
			ErrorManager.println(nce);
		} finally {
			ImageUtilities.checkinImage(clearImage);
		}
	}

	/**
	 * A bubble contributes its child at index 1 when that child is a text box, scroll panes are
	 * added as themselves, and text boxes are added directly. No duplicates are removed here,
	 * which makeCoolWords handles with its set.
	 */
	public VisualMember[] getTextBoxes() {
		Vector<VisualMember> v = new Vector<VisualMember>();
		Object[] obj = getSelectionModel().getSelection();
		for (int a = 0; a < obj.length; a++) {
			if (obj[a] instanceof VisualBubble) {
				VisualBubble bubble = (VisualBubble) obj[a];
				VisualMember m = (VisualMember) bubble.getChildAt(1);
				if (m instanceof VisualTextBox) {
					v.add(m);
				}
			}
			if (obj[a] instanceof VisualScrollPane) {
				v.add((VisualScrollPane) obj[a]);
			}
			if (obj[a] instanceof VisualTextBox) {
				v.add((VisualTextBox) obj[a]);
			}
		}
		return v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * Read from the roaming preferences and defaults to true, so the main image is replaced unless
	 * the user turned this off.
	 */
	public boolean isClearingMainImage() {
		return PreferenceManager.roaming.getBoolean(
				"pixie.clearMainImageAfterMakingCoolWord", true);
	}
}
