/*
 * Edits the object animation settings of the visual members in the current selection. Selected
 * nodes are filtered by acceptsObject2, and reads come from the lead member's
 * ObjectAnimationSequence, with fixed fallback values when it has none. Writes are packed into a
 * Hashtable of string keys and performed as a SetObjectAnimationValuesAction through the document
 * editor's action manager. The static setValue and getValue map those same keys onto sequence
 * setters and getters. The constructor's listener then calls updateComponents whenever such an
 * action is performed, so the controls reflect the new values.
 */
package com.t4l.editor;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.ShapeUtils;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.geom.ShapeStringUtils;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.obj.animation.ObjectAnimationMgr;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetObjectAnimationValuesAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Timer;

/**
 * Abstract editor; most accessors work from the selection model, so results change whenever the
 * selection changes.
 */
public abstract class ObjectAnimationSequenceEditor
	extends Editor
	implements ObjAnimationPropertiesConstants
{
	
	/* registers an action listener so that all UI elements
	 * get updated appropriately */
	public
	ObjectAnimationSequenceEditor(ApplicationFrame<?> appFrame)
	{
		// The base editor is constructed first, then the listener is added, so refreshes start
		// only once the editor exists.
		super(appFrame);
		
		/* ensure that updates occur when needed */
		appFrame.getDocumentManager().addActionListener(
			new ActionManagerListener()
			{
				public void
				actionPerformed(ActionManagerEvent e)
				{
					/* if the event isn't a SetObjectAnimationValuesAction,
					 * ignore the call */
					if (!(e.getSourceAction() instanceof SetObjectAnimationValuesAction))
					{
						// Actions of any other type return here, so unrelated edits do not trigger
						// a refresh of these controls.
						return;
					}
					
					// This also runs after the actions this editor performs itself in setValues,
					// which is how the controls pick up their own edits.
					updateComponents();
				}
			});
	}

	public UpdateModel
	createUpdateModel()
	{
		// The update model watches the same action class that the constructor's listener filters
		// on.
		return new DefaultUpdateModel(
			this,
			new Class[] { SetObjectAnimationValuesAction.class });
	}
	
	/* sets up a localizedcombobox with the passed data */
	public static void
	initLocalizedComboBox(LocalizedComboBox jcbControl,
						  String tooltipText,
						  String[] textItems,
						  int defaultItemIdx)
	{
		/* clear out any existing entries */
		jcbControl.setModel(new DefaultComboBoxModel<LocalizedString>());

		/* default tooltip */
		jcbControl.setToolTipText(new LocalizedString.Basic(
			tooltipText));
		/* fill in the itemized list from the passed text items */
		for (int i = 0; i < textItems.length; i++)
		{
			// Each raw text item is wrapped as a LocalizedString.Basic. The model was replaced
			// just above, so repeated calls do not accumulate entries.
			jcbControl.addItem(new LocalizedString.Basic(textItems[i]));
		}
		
		/* sanity check to ensure a valid default index, then select it */
		if (
				(defaultItemIdx < jcbControl.getModel().getSize())
			&&
				(defaultItemIdx >= 0))
		{
			/* select the default */
			jcbControl.setSelectedIndex(defaultItemIdx);
		}
		else
		{
			// The check runs after the list is filled, so the valid range is 0 to textItems.length
			// - 1. With three items, index 3 throws; with an empty array every index throws. The
			// new model and tooltip are already installed when this throws.
			throw new IllegalArgumentException(
				"The default index = " + defaultItemIdx
					+ " is outside the range of the "
					+ "timingComboBox ComboModel size");
		}		
	}//initLocalizedComboBox

	public static int
	getIndexFromString(String[] array, Object value)
	{
		for (int i = 0; i < array.length; i++)
		{
			// The first match wins if the array has duplicates. A null array element causes a
			// NullPointerException, while a null value simply never matches.
			if (array[i].equals(value))
			{
				return i;
			}
		}

		// A return of -1 means no element equals the value.
		return -1;
	}

	protected static String
	checkForUninitializedDouble(double n)
	{
		// Double.MIN_VALUE is the smallest positive double, not the most negative one, so only
		// that exact value gets the marker; for example 0.0 yields "0.0".
		if (Double.MIN_VALUE == n)
		{
			return "UNINITIALIZED_DOUBLE";
		}
		return new Double(n).toString();
	}
	
	public VisualPathControls
	getVisualPathControls()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
		{
			// Without a canvas panel there are no controls to look up.
			return null;
		}
		return VisualPathControls.get(vcp);
	}
	
	public VisualTransformControls
	getVisualTransformControls()
	{
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null)
		{
			return null;
		}
		
		VisualTransformControls vtc =
			VisualComponentControls.get(
				vcp, 
				VisualTransformControls.class);

		return vtc;
	}

	public boolean
	acceptsObject(DocumentNode obj)
	{
		// Delegates to the static check so that the static getObjectAnimationMembers applies
		// exactly the same rules without an instance.
		return acceptsObject2(obj);
	}

	private static boolean
	acceptsObject2(DocumentNode obj)
	{
		/* must be a visualmember */
		if (!(obj instanceof VisualMember))
		{
			// A null node fails this instanceof test, so null entries are rejected here.
			return false;
		}

		/* members of button groups are always accepted */
		VisualMember vm = (VisualMember)obj;
		// The button-group test comes before the table test and the support test. A member of a
		// button group is therefore accepted even inside a table, and even when it does not
		// support object animation.
		VisualGroup g = vm.getParentGroup(vm);
		if (g != null)
		{
			if (g.isButton())
			{
				return true;
			}
		}
		
		/* ignore all children of tables */
		if (vm.isDescendantOf(VisualTable.class))
		{
			return false;
		}
		
		/* return true if the object animation is supported */
		return vm.isObjectAnimationSupported();
	}

	public boolean
	acceptsSelection()
	{
		return acceptsAllInSelection(true);
	}

	public VisualMember
	getLeadObjectAnimationMember()
	{
		// When there is no leading selection, acceptsObject sees null and returns false, so this
		// method returns null.
		DocumentNode leading = getSelectionModel().getLeadingSelection();
		if (this.acceptsObject(leading))
		{
			return (VisualMember)leading;
		}
		
		
		return null;
	}
	
	public VisualMember[]
	getObjectAnimationMembers()
	{
		return getObjectAnimationMembers(getSelectionModel().getSelection());
	}

	/**
	 * Rejected entries, including existing nulls, are set to null in the caller's array itself.
	 * The second pass copies the survivors in their original order. For example, [A, B, C] with
	 * only B rejected leaves the array as [A, null, C] and returns [A, C].
	 */
	public static VisualMember[]
	getObjectAnimationMembers(DocumentNode[] nodes)
	{
		/* count accepted members, clearing the rest */
		int ctr = 0;
		for (int i = 0; i < nodes.length; i++)
		{
			if (acceptsObject2(nodes[i]))
			{
				ctr++;
			}
			else
			{
				nodes[i] = null;
			}
		}

		VisualMember[] array = new VisualMember[ctr];
		ctr = 0;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i] != null)
			{
				array[ctr++] = (VisualMember)nodes[i];
			}
		}

		return array;
	}

	public ObjectAnimationMgr
	getObjectAnimationMgr()
	{
		VisualCanvas c = getVisualCanvas();
		
		if (c == null)
		{
			return null;
		}
		
		// The manager is created lazily, on the first call for a canvas that has none, with the
		// canvas, 30, the panel, the path controls and the selection model.
		ObjectAnimationMgr animMgr = c.getObjectAnimationMgr();
		if (null == animMgr)
		{
			try
			{
				animMgr = new ObjectAnimationMgr(
					c,
					30,
					getVisualCanvasPanel(),
					getVisualPathControls(),
					getSelectionModel());
			}
			catch (Exception e)
			{
				// Any exception from construction is rethrown unchecked, so callers do not have to
				// handle checked exceptions.
				throw
					new RuntimeException(
						"Failed to create a new ObjectAnimationMgr",
						e);
			}
		}
		// The manager is attached on every call, whether it was just created or already present.
		// The result is then read back from the canvas rather than taken from the local variable.
		c.attachObjectAnimationMgr(
			animMgr);
		
		return c.getObjectAnimationMgr();
	}
	
	public boolean
	isLooping()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			// Each getter from here on returns a fixed fallback when the lead member has no
			// sequence: false for flags, 0 for counts and delays, 1.0 for opacities.
			return false;
		}
		

		return seq.isLooping();
		
	}

	public boolean
	isOscillating()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return false;
		}

		return seq.isOscillating();

	}
	public int
	getLoopCycleIdx()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return 0;
		}
		
		// The value returned is the sequence's loop cycle count.
		return seq.getLoopCycles();
	}
	
	public int
	getTimingIdx()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return 0;
		}

		return seq.getTimingIdx();
	}

	public double
	getInitialDelay()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return 0;
		}

		return seq.getInitialDelay();
	}
	
	public boolean
	isFading()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return false;
		}
		
		return seq.isFading();
	}

	public double
	getInitialOpacity()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return 1.0;
		}

		return seq.getInitialOpacity();
	}

	public double
	getFinalOpacity()
	{
		ObjectAnimationSequence seq = this.getObjectAnimationSequence();
		if (seq == null)
		{
			return 1.0;
		}

		return seq.getFinalOpacity();
	}

	public Timer
	getTimer()
	{
		// Going through getObjectAnimationMgr, this may create and attach a manager to the canvas
		// as a side effect.
		return getObjectAnimationMgr().getMasterAnimClock();
	}
	
	public static void
	setValue(VisualMember member, String keyName, Object value)
	{
		// Every branch calls member.getObjectAnimationSequence() without a null check, so the
		// member must already have a sequence. Flag keys expect a Boolean. Numeric keys accept any
		// Number, for example the Float built by setValue(String, float, Object).
		if (keyName.equals("looping"))
		{
			member.getObjectAnimationSequence().setLooping(
				((Boolean)value).booleanValue());
		}
		else if (keyName.equals("relativeTime"))
		{
			member.getObjectAnimationSequence().setRelativeTime(
				((Boolean)value).booleanValue());
		}
		else if (keyName.equals("triggerType"))
		{
			member.getObjectAnimationSequence().setTriggerType(
				((Number)value).intValue());
		}
		else if (keyName.equals("oscillating"))
		{
			member.getObjectAnimationSequence().setOscillating(
				((Boolean)value).booleanValue());
		}
		else if (keyName.equals("duration"))
		{
			member.getObjectAnimationSequence().setDuration(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("loopCycles"))
		{
			member.getObjectAnimationSequence().setLoopCycles(
				((Number)value).intValue());
		}
		else if (keyName.equals("initialDelay"))
		{
			member.getObjectAnimationSequence().setInitialDelay(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("fading"))
		{
			member.getObjectAnimationSequence().setFading(
				((Boolean)value).booleanValue());
		}
		else if (keyName.equals("initialOpacity"))
		{
			member.getObjectAnimationSequence().setInitialOpacity(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("finalOpacity"))
		{
			member.getObjectAnimationSequence().setFinalOpacity(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("timingIdx"))
		{
			member.getObjectAnimationSequence().setTimingIdx(
				((Number)value).intValue());
		}
		else if (keyName.equals("scaleX"))
		{
			member.getObjectAnimationSequence().setScaleX(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("scaleY"))
		{
			member.getObjectAnimationSequence().setScaleY(
				((Number)value).doubleValue());
		}
		else if (keyName.equals("pathType"))
		{
			member.getObjectAnimationSequence().setPathType((String)value);
		}
		else if (keyName.equals("shape"))
		{
			// A Number whose intValue is 0 clears the path. A Double 0.5 also truncates to 0 and
			// clears it. Any other value is cast to Shape.
			if ((value instanceof Number)
					&& ((Number)value).intValue() == 0)
			{
				member.getObjectAnimationSequence().setPathShape(null);
			}
			else
			{
				member.getObjectAnimationSequence().setPathShape((Shape)value);
			}
		}
		else if (keyName.equals("active"))
		{
			member.getObjectAnimationSequence().setEnabled(
				((Boolean)value).booleanValue());
		}
		else if (keyName.equals("trigger"))
		{
			// the trigger may be given as an object ID or as the component
			if (value == null)
			{
				member.getObjectAnimationSequence().setTrigger(null);
			}
			else if (value instanceof Number)
			{
				// A numeric trigger is treated as an object ID and resolved through the member's
				// document. Values that are neither null, a Number nor a VisualComponent leave the
				// trigger unchanged.
				DomDocument doc = member.getDocument();
				long v = new Long(((Number)value).longValue());
				VisualComponent trigger =
					(VisualComponent)doc.getObjectByID(v);
				member.getObjectAnimationSequence().setTrigger(
					trigger);
			}
			else if (value instanceof VisualComponent)
			{
				member.getObjectAnimationSequence().setTrigger(
					(VisualComponent)value);
			}
		}
		else
		{
			// An unknown key throws, so callers must use exactly the key strings listed here.
			throw new IllegalArgumentException(
				"unrecognized key \"" + keyName + "\"");
		}
	}

	public static Object
	getValue(VisualMember member, String keyName)
	{
		// Unlike setValue, this tolerates a member with no sequence and returns a per-key fallback
		// instead.
		ObjectAnimationSequence seq = member.getObjectAnimationSequence();

		if (keyName.equals("looping"))
		{
			if (seq == null)
			{
				return Boolean.FALSE;
			}
			return new Boolean(seq.isLooping());
		}
		else if (keyName.equals("relativeTime"))
		{
			if (seq == null)
			{
				return Boolean.FALSE;
			}
			return new Boolean(seq.isRelativeTime());
		}
		else if (keyName.equals("oscillating"))
		{
			if (seq == null)
			{
				return Boolean.FALSE;
			}
			return new Boolean(seq.isOscillating());
		}
		else if (keyName.equals("duration"))
		{
			if (seq == null)
			{
				return new Double(0.0);
			}
			return new Double(seq.getDuration());
		}
		else if (keyName.equals("initialDelay"))
		{
			if (seq == null)
			{
				return new Double(0.0);
			}
			return new Double(seq.getInitialDelay());
		}
		else if (keyName.equals("triggerType"))
		{
			if (seq == null)
			{
				// With no sequence, triggerType is reported as 2.
				return new Integer(2);
			}
			return new Integer(seq.getTriggerType());
		}
		else if (keyName.equals("loopCycles"))
		{
			if (seq == null)
			{
				return new Integer(0);
			}
			return new Integer(seq.getLoopCycles());
		}
		else if (keyName.equals("fading"))
		{
			if (seq == null)
			{
				return Boolean.FALSE;
			}
			return new Boolean(seq.isFading());
		}
		else if (keyName.equals("initialOpacity"))
		{
			if (seq == null)
			{
				return new Double(1.0);
			}
			return new Double(seq.getInitialOpacity());
		}
		else if (keyName.equals("finalOpacity"))
		{
			if (seq == null)
			{
				// With no sequence, finalOpacity is reported as 0.0 here, while getFinalOpacity on
				// the editor falls back to 1.0.
				return new Double(0.0);
			}
			return new Double(seq.getFinalOpacity());
		}
		else if (keyName.equals("timingIdx"))
		{
			if (seq == null)
			{
				return new Integer(0);
			}
			return new Integer(seq.getTimingIdx());
		}
		else if (keyName.equals("scaleX"))
		{
			if (seq == null)
			{
				return new Double(1.0);
			}
			return new Double(seq.getScaleX());
		}
		else if (keyName.equals("scaleY"))
		{
			if (seq == null)
			{
				return new Double(1.0);
			}
			return new Double(seq.getScaleY());
		}
		else if (keyName.equals("pathType"))
		{
			if (seq == null)
			{
				return "objAnimProps.path.none";
			}
			return seq.getPathType();
		}
		else if (keyName.equals("active"))
		{
			if (seq == null)
			{
				return Boolean.FALSE;
			}
			return new Boolean(seq.isEnabled());
		}
		else if (keyName.equals("shape"))
		{
			// return empty shape if seq
			// is null
			if (seq == null)
			{
				// With no sequence, the result is a new, empty path rather than null, so callers
				// can treat it as a Shape.
				return new GeneralPath();
			}
			return seq.getPath();
		}
		else if (keyName.equals("trigger"))
		{
			if (seq == null)
			{
				return null;
			}
			DomDocument doc = member.getDocument();
			VisualComponent vc = seq.getTriggerComponent(doc);
			// The trigger is returned as its Long ID, which setValue's Number branch turns back
			// into a component, so a value read here can be written back.
			return vc == null ? null : Long.valueOf(vc.getID());
		}
		else
		{
			throw new IllegalArgumentException(
				"unrecognized key \"" + keyName + "\"");
		}
	}
	
	/* turns the animation on or off; turning it on also supplies
	 * a default path shape when one can be computed */
	public void
	setAnimationActive(boolean b)
	{
		Hashtable<String,Object> values = new Hashtable<String,Object>();
		
		if (b)
		{
			values.put("active", Boolean.TRUE);
			// A shape is sent only when enabling. A null default path means no "shape" key is
			// sent, so existing paths are kept.
			Shape shape = getDefaultPathShape();
			if (shape != null)
			{
				values.put("shape", shape);
			}
		}
		else
		{
			values.put("active", Boolean.FALSE);
		}
		
		// This goes through the non-replacing setValues, so only "active" and possibly "shape" are
		// sent; the other properties are not reset.
		setValues(values, null);
	}
	
	private Shape
	getDefaultPathShape()
	{
		DocumentNode[] selection = getSelection();
		if (selection == null
			|| selection.length == 0
			|| !(selection[0] instanceof VisualMember))
		{
			return null;
		}
		
		// The canvas is taken from the first selected node, so that node must be a VisualMember
		// with a canvas, or no default path is produced.
		VisualMember member = (VisualMember)selection[0];
		VisualCanvas canvas = member.getCanvas();
		if (canvas == null)
		{
			return null;
		}
		
		// The end point starts at (300, 300) and can only shrink. If no selected member has a line
		// path, the result is "m 0 0 l 300.0 300.0".
		double dx = 300;
		double dy = 300;
		for (int i = 0; i < selection.length; i++)
		{
			if (!(selection[i] instanceof VisualMember))
			{
				continue;
			}
			
			VisualMember m = (VisualMember)selection[i];
			ObjectAnimationSequence s = getObjectAnimationSequence(m);
			// Members without a sequence, or whose path type is not a line, are skipped. They take
			// no part in how the end point is clipped.
			if (s == null || !"objAnimProps.path.line".equals(s.getPathType()))
			{
				continue;
			}
			
			Shape shape = s.getPath();
			// A line path that differs from the default path makes the whole method return null,
			// so a customised path is never replaced.
			if (!ShapeUtils.shapesEqual(shape, ObjectAnimationSequence.defaultPath))
			{
				return null;
			}
			
			Rectangle2D bounds = m.getBounds();
			Point2D center =
				new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
			Point2D originalEndpoint =
				new Point2D.Double(bounds.getCenterX() + 300, bounds.getCenterY() + 300);
			
			// The diagonal from the member's center is tested against the canvas's right edge and
			// then its bottom edge. The offset only grows in +x and +y, so these are the only
			// edges it can cross.
			Point2D intersection1 =
				ShapeUtils.getIntersection(
					bounds.getCenterX(),
					bounds.getCenterY(),
					bounds.getCenterX() + 300,
					bounds.getCenterY() + 300,
					canvas.getWidth(),
					0,
					canvas.getWidth(),
					canvas.getHeight());
			
			Point2D intersection2 =
				ShapeUtils.getIntersection(
					bounds.getCenterX(),
					bounds.getCenterY(),
					bounds.getCenterX() + 300,
					bounds.getCenterY() + 300,
					0,
					canvas.getHeight(),
					canvas.getWidth(),
					canvas.getHeight());
			
			double originalDistance = originalEndpoint.distance(center);
			double distance1 = intersection1.distance(center);
			double distance2 = intersection2.distance(center);
			
			// The nearest of the three candidate points wins, and a tie falls through to the
			// bottom-edge branch. For example, with a center of (400, 450) on an 800x600 canvas,
			// the bottom crossing (550, 600) is about 212 away against 424 for (700, 750), so dx
			// and dy become 150.
			if (originalDistance < distance1 && originalDistance < distance2)
			{
				dx = Math.min(dx, 300);
				dy = Math.min(dy, 300);
			}
			else if (distance1 < originalDistance && distance1 < distance2)
			{
				// dx and dy are each reduced separately across members, so the shared offset fits
				// the most constrained member and the two limits may come from different members.
				dx = Math.min(dx, intersection1.getX() - center.getX());
				dy = Math.min(dy, intersection1.getY() - center.getY());
			}
			else
			{
				dx = Math.min(dx, intersection2.getX() - center.getX());
				dy = Math.min(dy, intersection2.getY() - center.getY());
			}
		}
		
		return ShapeStringUtils.createGeneralPath(
			"m 0 0 l " + dx + " " + dy);
	}
	
	protected boolean
	isAnimationActive()
	{
		// Reads from the lead accepted member; with none, the result is false.
		return isAnimationActive(getLeadObjectAnimationMember());
	}
	
	public static boolean
	isAnimationActive(VisualMember vm)
	{
		ObjectAnimationSequence seq = getObjectAnimationSequence(vm);
		if (seq == null)
		{
			return false;
		}
		
		return seq.isEnabled();
	}

	public void
	setValue(String key, float value, Object eventKey)
	{
		// The float is boxed as a Float, which the Number casts in the static setValue accept.
		setValue(key, new Float(value), eventKey);
	}

	public void
	setValue(String key, boolean value)
	{
		setValue(key, new Boolean(value), null);
	}

	public void
	setValues(Hashtable<String,Object> values, Object eventKey)
	{
		// Non-replacing: only the keys present in values are sent in the action.
		setValues(values, false, eventKey);
	}
	
	public void
	setValues(Hashtable<String,Object> values,
			  boolean replace,
			  Object eventKey)
	{
		DocumentEditor docEditor = getDocumentEditor();
		try
		{
			if (replace)
			{
				// When replacing, the passed values are laid over a fresh map of defaults via
				// putAll, so each caller key overrides its default.
				Hashtable<String,Object> newValues = getDefaultValues();
				if (values.containsKey("pathType"))
				{
					// if pathType is being set, do not set the path shape
					newValues.remove("shape");
				}
				newValues.putAll(values);
				values = newValues;
			}
			
			VisualMember[] animationMembers = getObjectAnimationMembers();
			// With no accepted member in the selection, no action is created or performed.
			if (animationMembers == null
				|| animationMembers.length <= 0
				|| animationMembers[0] == null)
			{
				// no animation members to set values on
				return;
			}
			
			SetObjectAnimationValuesAction action =
				new SetObjectAnimationValuesAction(
					docEditor.getActionManager().newActionContext(),
					animationMembers,
					values,
					eventKey);
			// Performing the action through the action manager is what fires the constructor's
			// listener. A LockedException is only printed, and the call returns normally.
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
	}
	
	public static void
	setValue(DocumentEditor docEditor,
			 VisualMember theMember,
			 String key,
			 Object value,
			 Object eventKey,
			 boolean buffer)
	{
		// Wraps the single member in a one-element array and uses the array form.
		setValue(
			docEditor,
			new VisualMember[] {
				theMember
			},
			key,
			value,
			eventKey,
			buffer);
	}
	
	public static void
	setValue(DocumentEditor docEditor,
			 String key,
			 Object value,
			 Object eventKey,
			 boolean buffer)
	{
		// The members are taken from the editor's current selection, filtered by the static
		// getObjectAnimationMembers.
		setValue(
			docEditor,
			getObjectAnimationMembers(docEditor.getSelectionModel().getSelection()),
			key,
			value,
			eventKey,
			buffer);
	}
	
	public static void
	setValue(DocumentEditor docEditor,
			 VisualMember[] members,
			 String key,
			 Object value,
			 Object eventKey,
			 boolean buffer)
	{
		try
		{
			Hashtable<String,Object> values = new Hashtable<String,Object>();
			
			if (value != null)
			{
				values.put(key, value);
			}
			else
			{
				// Hashtable rejects null values with a NullPointerException, so a null value is
				// sent as NULL_VALUE instead.
				values.put(key, SetObjectAnimationValuesAction.NULL_VALUE);
			}

			SetObjectAnimationValuesAction action =
				new SetObjectAnimationValuesAction(
					docEditor.getActionManager().newActionContext(),
					members,
					values,
					eventKey);
			if (buffer)
			{
				// Local buffering is only switched on, never off; when buffer is false the action
				// keeps its own setting.
				action.setBufferedLocally(true);
			}
			docEditor.getActionManager().perform(action);
		}
		catch (LockedException e)
		{
			e.printStackTrace();
		}
	}
	
	public Hashtable<String,Object>
	getDefaultValues()
	{
		// These defaults omit "active", "shape", "trigger" and "triggerType", so those keys are
		// not part of what they send. Duration 5 matches the fallback used by getDuration.
		Hashtable<String,Object> values =
			new Hashtable<String,Object>();
		
		/* default values for the objects */
		values.put("duration", new Double(5));
		values.put("initialDelay", new Double(0));
		values.put(
			"pathType",
			"objAnimProps.path.line");
		values.put("looping", Boolean.FALSE);
		values.put("relativeTime", Boolean.FALSE);
		values.put("oscillating", Boolean.FALSE);
		values.put("loopCycles", new Integer(1));
		values.put("timingIdx", new Integer(0));
		values.put("fading", Boolean.FALSE);
		values.put(
			"initialOpacity",
			new Double(1.0));
		values.put(
			"finalOpacity",
			new Double(1.0));
		values.put("scaleX", new Double(1.0));
		values.put("scaleY", new Double(1.0));
		
		return values;
	}
	
	public void
	resetAllPropertiesToDefaults()
	{
		setValues(getDefaultValues(), null);
	}
	
	public void
	setValue(String key, Object value, Object eventKey)
	{
		Hashtable<String,Object> values = new Hashtable<String,Object>();
		// The value must not be null here, because Hashtable.put throws NullPointerException on
		// it. The static setValue substitutes NULL_VALUE instead.
		values.put(key, value);
		setValues(values, eventKey);
	}
	
	public double
	getDuration()
	{
		ObjectAnimationSequence seq = getObjectAnimationSequence();
		if (seq == null)
		{
			return 5; /* default duration */
		}
		return seq.getDuration();
	}
	
	protected ObjectAnimationSequence
	getObjectAnimationSequence()
	{
		// Null when there is no accepted lead member.
		VisualMember vm = getLeadObjectAnimationMember();
		return getObjectAnimationSequence(vm);
	}
	
	public static ObjectAnimationSequence
	getObjectAnimationSequence(VisualMember vm)
	{
		/* if the member is null, return null */
		if (vm == null)
		{
			return null;
		}
		
		/* if the member does not support animation, return null */
		if (!vm.isObjectAnimationSupported())
		{
			// A button-group member that acceptsObject2 admitted without animation support still
			// yields null here, so the editor's getters fall back to their defaults for it.
			return null;
		}
		
		return vm.getObjectAnimationSequence();
	}
}
