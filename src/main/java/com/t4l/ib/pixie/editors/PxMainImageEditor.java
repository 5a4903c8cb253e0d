/*
 * Rotates the canvas that holds the main image by a quarter turn, or mirrors it, as one undoable
 * combined action. transform finds the main image in the selection and passes its canvas to
 * transformCanvas. transformCanvas builds an affine transform by mapping three corners of the
 * canvas bounds to their new places, then queues actions that transform the chosen children,
 * resize a non-square canvas, reposition name text boxes and shift untransformed children by their
 * centers' displacement. The editor instance is shared through the document manager under a
 * private key, and the combined action is waited on before transformCanvas returns.
 */
package com.t4l.ib.pixie.editors;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.RemoveAction;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.ib.pixie.Pixie;
import com.t4l.math.UnitConversion;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextGroup;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetIdentityTransformAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PxMainImageEditor extends Editor {

	public static final String APPLY_ROTATE_OR_FLIP_TO_EVERYTHING = "apply_rotate_or_flip_to_everything";

	/**
	 * Key under which the constructor stores this editor in the frame's document manager;
	 * transformCanvas reads it back through the DocumentEditor.
	 */
	private static final String PX_MAIN_IMAGE_EDITOR_KEY = "PxMainImageEditor key";

	public PxMainImageEditor(ApplicationFrame<?> frame) {
		super(frame);
		// Registering here lets transformCanvas reuse any instance already built for this frame
		// instead of creating its own.
		frame.getDocumentManager().set(PX_MAIN_IMAGE_EDITOR_KEY, this);
	}

	/**
	 * Text, text bubbles and text groups return false so they keep their upright orientation;
	 * transformCanvas moves them by their center's displacement instead. Every other object
	 * returns true.
	 */
	protected boolean isTransformed(Object obj) {
		if (VisualMemberUtils.isTextOrTextBubble(obj)) {
			return false;
		}
		if (obj instanceof VisualTextGroup) {
			return false;
		}
		return true;
	}

	/**
	 * Returns true here, so transformCanvas creates the garbage list on every call.
	 */
	public boolean deleteObjectsOffCanvas() {
		return true;
	}

	/**
	 * Codes passed as the type argument; any other value makes transformCanvas throw
	 * IllegalArgumentException, which its own catch prints.
	 */
	public static final int TRANSFORM_FLIP_HORIZONTAL = 0;
	public static final int TRANSFORM_FLIP_VERTICAL = 1;
	public static final int TRANSFORM_ROTATE_COUNTER_CLOCKWISE = 2;
	public static final int TRANSFORM_ROTATE_CLOCKWISE = 3;

	/**
	 * Returns false with no change when the selection holds no main image, and otherwise true,
	 * even if transformCanvas later fails, since it only prints its errors.
	 */
	public static boolean transform(int type, ApplicationFrame frame) {
		DocumentNode selection[] = frame.getSelectionModel().getLeafObjects();
		VisualImage mainImage = Pixie.getMainImage(selection);
		if (mainImage == null) {
			return false;
		}
		VisualCanvas canvas = mainImage.getCanvas();
		DocumentEditor docEditor = frame.getDocumentEditor();
		// With children included, every child that isTransformed accepts gets the canvas
		// transform; name boxes are repositioned and the rest are translated.
		boolean includeChildren = true;
		transformCanvas(type, new VisualCanvas[] { canvas }, frame, docEditor, includeChildren, selection);
		return true;
	}

	/**
	 * Transforms each canvas in turn and performs everything as one CombinedAction.
	 * selectionBeforeAndAfter is restored on both undo and redo; with includeChildren false only
	 * the main and background images are transformed, and children outside the new area are
	 * removed.
	 */
	public static void transformCanvas(int type, VisualCanvas[] canvases, ApplicationFrame frame,
			DocumentEditor docEditor, boolean includeChildren, DocumentNode[] selectionBeforeAndAfter) {
		Vector<Action> actions = new Vector<Action>();
		try {
			for (VisualCanvas canvas : canvases) {

				Rectangle2D bounds = canvas.getBounds();
				Point2D p1, p2, p3, np1, np2, np3;
				// p1, p2 and p3 are the top-left, top-right and bottom-left corners; np1 to np3
				// are where they land, measured from 0,0 whatever the bounds' origin.
				p1 = new Point2D.Double(bounds.getX(), bounds.getY());
				p2 = new Point2D.Double(bounds.getX() + bounds.getWidth(), bounds.getY());
				p3 = new Point2D.Double(bounds.getX(), bounds.getY() + bounds.getHeight());
				// Example for a 200 wide, 100 high canvas: top-left goes to (100,0), top-right to
				// (100,200) and bottom-left to (0,0), giving a 100 by 200 canvas with x' = 100 - y
				// and y' = x.
				if (type == TRANSFORM_ROTATE_CLOCKWISE) {
					np1 = new Point2D.Double(bounds.getHeight(), 0);
					np2 = new Point2D.Double(bounds.getHeight(), bounds.getWidth());
					np3 = new Point2D.Double(0, 0);
				} else if (type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
					np1 = new Point2D.Double(0, bounds.getWidth());
					np2 = new Point2D.Double(0, 0);
					np3 = new Point2D.Double(bounds.getHeight(), bounds.getWidth());
				} else if (type == TRANSFORM_FLIP_HORIZONTAL) {
					np1 = new Point2D.Double(bounds.getWidth(), 0);
					np2 = new Point2D.Double(0, 0);
					np3 = new Point2D.Double(bounds.getWidth(), bounds.getHeight());
				} else if (type == TRANSFORM_FLIP_VERTICAL) {
					np1 = new Point2D.Double(0, bounds.getHeight());
					np2 = new Point2D.Double(bounds.getWidth(), bounds.getHeight());
					np3 = new Point2D.Double(0, 0);
				} else {
					throw new IllegalArgumentException(
							"Unrecognized transform type: " + type + ".  Use one of the constants in PxMainImageEditor.");
				}
				// The resulting transform sends p1, p2 and p3 exactly onto np1, np2 and np3.
				AffineTransform transform = AffineTransformUtils.createTransform(p1, p2, p3, np1, np2, np3);

				DocumentNode[] children = canvas.getChildArray();

				// Looked up again for each canvas; when none is stored, a new editor is built and
				// stored, so later canvases reuse it.
				PxMainImageEditor editor = (PxMainImageEditor) docEditor.get(PX_MAIN_IMAGE_EDITOR_KEY, null);
				if (editor == null) {
					editor = new PxMainImageEditor(frame);
					docEditor.getDocumentManager().set(PX_MAIN_IMAGE_EDITOR_KEY, editor);
				}

				// collects objects to remove after the transform
				Vector<DocumentNode> garbage = null;
				if (editor.deleteObjectsOffCanvas()) {
					garbage = new Vector<DocumentNode>();
				}

				// Despite its name, nonRotateList gets the full canvas transform through
				// SetTransformAction, while images in identityList go through
				// SetIdentityTransformAction.
				Vector<VisualComponent> nonRotateList = new Vector<VisualComponent>();
				Vector<VisualComponent> identityList = new Vector<VisualComponent>();

				// sort the transformed objects: images get an identity transform, the rest a regular one
				if (includeChildren) {
					for (int i = 0; i < children.length; i++) {
						if (!editor.isTransformed(children[i])) {
							continue; // ignore this item, it should not be
										// transformed
						}

						VisualMember member = (VisualMember) children[i];
						if (member instanceof VisualImage) {
							identityList.add(member);
						} else {
							nonRotateList.add(member);
						}
					}
				} else {
					// Only the main image and, if present, the background image are transformed in
					// this mode.
					VisualImage mainImage = Pixie.getMainImage(canvas);
					VisualComponent backgroundComponent = Pixie.getBackgroundImage(canvas);
					if (backgroundComponent != null) {
						identityList.add(mainImage);
						identityList.add(backgroundComponent);
					} else {
						identityList.add(mainImage);
					}

					// objects that don't intersect the new canvas area are removed
					Rectangle2D newCanvasSize = new Rectangle2D.Double(np1.getX(), np1.getY(), 0, 0);
					newCanvasSize.add(np2);
					newCanvasSize.add(np3);

					for (int i = 0; i < children.length; i++) {
						if (garbage != null) {
							if (children[i] instanceof VisualMember) {
								Shape shape = ((VisualMember) children[i]).getOutline(true);
								// The child's current outline is tested against the new area;
								// non-intersecting children are queued for removal.
								if (!shape.intersects(newCanvasSize)) {
									garbage.add(children[i]);
								}
							}
						}
					}
				}
				// Added unconditionally, whereas the regular transform action below is added only
				// when its list is non-empty.
				actions.add(new SetIdentityTransformAction.IgnoreLock(docEditor.getActionManager().newActionContext(),
						DocumentNodeUtils.toDocumentNodeArray(identityList), transform));

				if (nonRotateList.size() > 0) {
					actions.add(new SetTransformAction.IgnoreLock(docEditor, DocumentNodeUtils.toDocumentNodeArray(nonRotateList),
							transform, false, null));
				}

				// resize the canvas if it's not a square
				if (type == TRANSFORM_ROTATE_CLOCKWISE || type == TRANSFORM_ROTATE_COUNTER_CLOCKWISE) {
					MeasuredDimension2D size = new MeasuredDimension2D(bounds.getHeight(), bounds.getWidth(),
							UnitConversion.Unit.PIXELS);
					if (size.getWidth() != size.getHeight()) {
						actions.add(new ResizeCanvasAction(docEditor.getActionManager().newActionContext(), canvas, size,
								ResizeCanvasAction.Type.ANCHOR, null));
					}
				}

				// Second pass over the same children; with includeChildren false neither branch
				// adds anything.
				for (int i = 0; i < children.length; i++) {
					VisualMember[] members = { (VisualMember) children[i] };
					if (includeChildren && (VisualTextBox.isNameTextBox(children[i]))) {
						// modify the position so that the text box appears on
						// the matching side after the transform
						VisualTextBox nameBox = (VisualTextBox) children[i];
						int oldPos = PixieStudentNameEditor.getPosition(nameBox);
						// transformPosition throws for an unsupported code, which aborts the whole
						// combined action through the catch below.
						int newPos = transformPosition(oldPos, type);
						PixieStudentNameEditor.SetTextPositionAction action = new PixieStudentNameEditor.SetTextPositionAction(
								docEditor.getActionManager().newActionContext(), nameBox, newPos);
						actions.add(action);
					} else {
						// objects that aren't transformed are moved so their center follows the transform
						if (includeChildren && !editor.isTransformed(children[i])) {

							// Reuses the bounds variable; the canvas bounds are not needed after
							// this point.
							bounds = ((VisualMember) children[i]).getBoundsWithoutEffects();
							Point2D center = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
							Point2D ncenter = new Point2D.Double();
							// The bounds already include the child's own transform, so the center is
							// mapped through the canvas transform only. Only the resulting
							// displacement is applied, so the child moves without rotating.
							transform.transform(center, ncenter);

							// In the clockwise 200 by 100 example a child centered at (50,20) maps
							// to (80,50), giving dx = 30 and dy = 30.
							double dx = ncenter.getX() - center.getX();
							double dy = ncenter.getY() - center.getY();
							actions.add(new TranslateAction(docEditor.getActionManager().newActionContext(), members, dx, dy, null));
						}
					}
				}

				// Removal is queued last, after every transform and translation for this canvas.
				if (garbage != null && garbage.size() > 0) {
					DocumentNode[] array = garbage.toArray(new DocumentNode[garbage.size()]);
					actions.add(new RemoveAction(docEditor.getActionManager().newActionContext(), array));
				}
			}
			// All canvases' actions become a single undo step.
			CombinedAction action = new CombinedAction(docEditor.getActionManager().newActionContext(), actions);
			action.setSelectionAfterAction(selectionBeforeAndAfter);
			action.setSelectionBeforeAction(selectionBeforeAndAfter);
			docEditor.getActionManager().perform(action);
			// block until the action has completed
			docEditor.getActionManager().waitForAction(action.getActionID());
		} catch (Exception e) {
			// Any exception, including an unknown type, is printed; if it occurs before perform,
			// nothing is applied.
			e.printStackTrace();
		}

	}

	@Override
	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { ResizeCanvasAction.class,
				PixieStudentNameEditor.SetTextPositionAction.class, RemoveAction.class, TranslateAction.class });
	}

	/**
	 * Maps a name box position code to its position after the given transform.
	 * Only the position codes 2, 4, 6 and 8 are supported.
	 */
	protected static int transformPosition(int oldPos, int type) {
		// Clockwise cycles 2, 4, 6, 8 back to 2 and counter-clockwise runs the same cycle
		// backwards; each flip swaps two pairs and undoes itself. Unlisted codes or types fall
		// through to the throw.
		switch (type) {
		case TRANSFORM_FLIP_HORIZONTAL:
			switch (oldPos) {
			case 2:
				return 8;
			case 4:
				return 6;
			case 6:
				return 4;
			case 8:
				return 2;
			}
			break;
		case TRANSFORM_FLIP_VERTICAL:
			switch (oldPos) {
			case 2:
				return 4;
			case 4:
				return 2;
			case 6:
				return 8;
			case 8:
				return 6;
			}
			break;
		case TRANSFORM_ROTATE_COUNTER_CLOCKWISE:
			switch (oldPos) {
			case 2:
				return 8;
			case 4:
				return 2;
			case 6:
				return 4;
			case 8:
				return 6;
			}
			break;
		case TRANSFORM_ROTATE_CLOCKWISE:
			switch (oldPos) {
			case 2:
				return 4;
			case 4:
				return 6;
			case 6:
				return 8;
			case 8:
				return 2;
			}
			break;
		}
		throw new IllegalArgumentException("oldPosition = " + oldPos + ", type = " + type);
	}

	/**
	 * Accepts only in the default workspace mode, and only a selection of exactly one item that is
	 * the main image, or exactly two items that include both a main image and a background image.
	 */
	@Override
	public boolean acceptsSelection() {
		VisualCanvasPanel visualCanvasPanel = appFrame.getVisualCanvasPanel();
		if (visualCanvasPanel != null) {
			if (visualCanvasPanel.getMode() == ScrollablePreview.DEFAULT_MODE) {
				Object selection[] = getSelectionModel().getSelection();
				if (selection.length == 2) {
					if (Pixie.getMainImage(selection) == null || Pixie.getBackgroundImage(selection) == null) {
						return false;
					}
				} else if (selection.length == 1) {
					if (Pixie.getMainImage(selection) == null) {
						return false;
					}
				} else {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		return Pixie.isMainImage(obj);
	}

	/**
	 * Empty placeholder panel; it is the only component and updateComponents leaves it untouched.
	 */
	JPanel panel = new JPanel();

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { panel } };
	}

	@Override
	public void updateComponents() {

	}

}
