package com.t4l.obj.animation;

import com.t4l.doc.SelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.Vector;

import javax.swing.Timer;

/**
 * Keeps the visual members to animate, the shared animation clock and the
 * current animation mode.
 */
public class ObjectAnimationMgr
{
    public static final short ANIMATION_UNDEFINED_MODE = -1;
    public static final short PROPERTY_EDITING_MODE = 0;
    public static final short ANIMATION_RUNTIME_MODE = 1;
    public static final short ANIMATION_PREVIEW_MODE = 2;
    /**
     * Upper bound used by setAnimationMode; a new last mode must update this.
     */
    protected static final short FINAL_ANIMATION_MODE = ANIMATION_PREVIEW_MODE;

    protected short m_objAnimationMode = ANIMATION_UNDEFINED_MODE;
    protected VisualCanvasPanel m_vcp = null;
    protected VisualCanvas m_canvas = null;
    protected SelectionModel m_selModel = null;
    protected VisualPathControls m_vpc = null;

    //the visual members to animate
    protected Vector m_VM_Vector = null;

    /**
     * Never set in this class, so it stays null.
     */
    protected Vector m_Controller_Vector = null;

    //frames per second of the master animation clock
    static int sm_fps = 30;

    //the clock shared by all object animations; always running
    public static Timer sm_masterAnimClock = new Timer(1000 / sm_fps, null);
    static {
        // Started once when the class loads, with no listeners attached.
        sm_masterAnimClock.start();
    }


    public ObjectAnimationMgr(VisualCanvas in_vc, int in_fps,
            VisualCanvasPanel in_vcp, VisualPathControls in_vpc,
            SelectionModel in_selModel) throws IllegalArgumentException
    {
        //error-check input params, throw exceptions if necessary:		
        if (null == in_vc)
            throw new IllegalArgumentException(
                    "Cannot initialize this Manager with a null VisualCanvas argument");
        m_canvas = in_vc;
        //set-up the timer clock delay again (regardless if it was set before) here:
        if (0 < in_fps) sm_fps = in_fps;
        // For example 30 fps gives 1000 / 30 = 33 ms; integer division means rates above 1000 give
        // a delay of 0.
        sm_masterAnimClock.setDelay(1000 / sm_fps);
        // Coalescing joins ticks that pile up into one event instead of delivering each late tick.
        sm_masterAnimClock.setCoalesce(true); //allow tick-skipping
        //commit all the other in-args to the save-members:
        if (null == in_vcp)
            throw new IllegalArgumentException(
                    "Cannot initialize this Manager with a null VisualCanvasPanel");
        m_vcp = in_vcp;
        if (null == in_vpc)
            throw new IllegalArgumentException(
                    "Cannot initialize this Manager with null VisualPathControls");
        m_vpc = in_vpc;

        if (null == in_selModel)
            throw new IllegalArgumentException(
                    "Cannot initialize this Manager with a null SelectionModel");
        m_selModel = in_selModel;
        m_VM_Vector = new Vector();
    } //end of ObjAnimMgr constructor


    /**
     * This constructor leaves the member list null, so the add, remove and count methods throw
     * NullPointerException on such an instance.
     */
    public ObjectAnimationMgr()
    {

    }


    public boolean addMemberToAnimate(VisualMember in_vm)
            throws IllegalArgumentException
    {
        if (null == in_vm)
            throw new IllegalArgumentException(
                    "Cannot add a null VisualMember to the ObjectAnimation list");
        //only add this VM if it is not already in the Vector:
        if (m_VM_Vector.contains(in_vm))
            return false;

        return m_VM_Vector.add(in_vm);
    }


    public boolean removeMemberToAnimate(VisualMember in_vm)
            throws IllegalArgumentException
    {
        boolean success = true;
        if (null == in_vm)
            throw new IllegalArgumentException(
                    "Cannot remove a null VisualMember from the ObjectAnimation list");
        success = m_VM_Vector.remove(in_vm);
        return success;
    }


    public int countMembersToAnimate()
    {
        return m_VM_Vector.size();
    }


    public Timer getMasterAnimClock()
    {
        return sm_masterAnimClock;
    }


    public int getFramesPerSecond()
    {
        return sm_fps;
    }


    //ignores values <= 0
    public boolean setFramesPerSecond(int in_fps)
    {
        // A new rate is stored but the timer delay is only recomputed by the full constructor.
        if (0 >= in_fps)
            return false;
        sm_fps = in_fps;
        return true;
    }


    public int getAnimationMode()
    {
        return m_objAnimationMode;
    }


    public boolean inEditOrPreviewMode()
    {
        if (PROPERTY_EDITING_MODE != m_objAnimationMode
                && ANIMATION_PREVIEW_MODE != m_objAnimationMode)
            return false;
        return true;
    }


    //returns true only if the mode is valid and differs from the current one
    public boolean setAnimationMode(short in_animationMode)
    {
        // Accepts only values from -1 up to the final mode.
        if (ANIMATION_UNDEFINED_MODE <= in_animationMode
                && FINAL_ANIMATION_MODE >= in_animationMode)
        {
            // Setting the current mode again returns false and changes nothing.
            if (m_objAnimationMode == in_animationMode)
                return false;
            m_objAnimationMode = in_animationMode;
            return true;
        }
        return false;
    }
}
