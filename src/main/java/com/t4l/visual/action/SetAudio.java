package com.t4l.visual.action;

import com.google.common.collect.Maps;
import com.t4l.action.Action;
import com.t4l.action.AsynchronousAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.collaboration.locking.Lock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.collaboration.resource.FileCollaborationResource;
import com.t4l.io.SerializableFile;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This is used to change the audio for an array of objects.
 */
public class SetAudio extends AsynchronousAction {
    private static final long serialVersionUID = -6554240185484281048L;
    private static final String SET_AUDIO_FILE = "SetAudio.File";
    public static final String SOUND_LOCK = "Canvas.Sound";
    /**
     * Taken from newValue at construction, so removing audio publishes no resource and requires
     * none.
     */
    final boolean hasNewValue; // false when the audio is being removed, in
                               // which case no audio file is published
    AudioEntry newValue;
    AudioEntry[] oldValues;

    /*
     * Sets the audio to be the value of <code>newValue</code> for the all the
     * valid objects in the current selection.
     * 
     * @param context
     * @param newValue
     *            the new audio object
     * @param eventKey
     *            the event key for the action
     * @throws LockedException
     */
    public SetAudio(InitiatingActionContext context, AudioEntry newValue, Object eventKey) throws LockedException {
        this(context, context.getSelectionModel().getSelection(), newValue, eventKey);
    }

    /*
     * Sets the audio to be the value of <code>newValue</code> for all the
     * objects in the given array that are compatible with audio.
     * 
     * @param context
     * @param m
     *            an array of components
     * @param newValue
     *            the new audio object
     * @param eventKey
     *            the event key for the action
     * @throws LockedException
     * @see isolateVisualComponentObjects
     */
    public SetAudio(InitiatingActionContext context, Object[] m, AudioEntry newValue, Object eventKey)
            throws LockedException {
        // Only VisualComponent objects are kept; everything else in the array is dropped.
        super(context, isolateVisualComponentObjects(m), eventKey);
        this.hasNewValue = newValue != null; 
        this.newValue = newValue;
        // throw an exception if the there are not valid objects to be changed
        if (getChangedObjects(context).length == 0) {
            throw new IllegalArgumentException("Illegal attempt to change the " +
                    "audio when there supported members provided.");
        }
    }

    @Override
    public Collection<? extends Lock> getRequiredLocks(ActionContext context) {
        return DocumentNodeLock.lockProperties(SOUND_LOCK, getChangedObjects(context, false));
    }
    
    @Override 
    public Map<String, CollaborationResourceGenerator> getPublishedResources(ActionContext context) {
        Map<String, CollaborationResourceGenerator> resources = Maps.newHashMap();
        if (hasNewValue) {
            // The audio file is published so collaborators can receive it along with the action.
            resources.put(SET_AUDIO_FILE, new FileCollaborationResource(this.newValue.getFile(), 
                                                                        true,
                                                                        true));
        }
        return resources;
    }
    
    @Override
    public List<String> getRequiredResources() {
        if (hasNewValue) { 
            return Arrays.asList(SET_AUDIO_FILE);
        } else {
            return super.getRequiredResources();
        }
    }

    @Override 
    public void attachPublishedResources(Map<String, Serializable> resources) throws Exception {
        super.attachPublishedResources(resources);
        // A received file replaces the local file of the new entry, so the entry then points at
        // the copy attached here.
        SerializableFile resource = (SerializableFile) resources.get(SET_AUDIO_FILE);
        if (resource != null) {
            File file = resource.getFile();
            newValue.setFile(file);
        }
    }
    
    /**
     * This is used to isolate the visual component objects from an array of
     * random objects passed in.
     * 
     * @param obj
     *            the components to isolate
     * @return an array of VisualComponents
     */
    public static VisualComponent[] isolateVisualComponentObjects(Object[] obj) {
        // determine how many objects are valid first
        int ctr = 0;
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                ctr++;
            }
        }
        VisualComponent[] vm = new VisualComponent[ctr];
        ctr = 0;
        // populate the valid objects array with the visual component objects
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
                vm[ctr++] = (VisualComponent) obj[i];
            }
        }
        return vm;
    }

    @Override
    protected void doWork(ActionContext context, TaskDescription taskDescription) throws Exception {
        DocumentNode[] m = getChangedObjects(context);

        // store old values
        if (oldValues == null) {
            oldValues = new AudioEntry[m.length];
            for (int i = 0; i < m.length; i++) {
                // oldValues is indexed by position, so undo needs the changed objects in the same
                // order.
                oldValues[i] = (AudioEntry) m[i].getValue(AudioUtilities.KEY_AUDIO);
            }
        }
        for (int i = 0; i < m.length; i++) {
            ((VisualComponent) m[i]).setValue(AudioUtilities.KEY_AUDIO, newValue);
        }
    }

    @Override
    protected void undoWork(ActionContext context, TaskDescription taskDescription) throws Exception {
        Object[] vm = getChangedObjects(context);
        // restore from old values
        for (int i = 0; i < vm.length; i++) {
            ((VisualComponent) vm[i]).setValue(AudioUtilities.KEY_AUDIO, oldValues[i]);
        }
    }

    @Override
    protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
        // copy the old values stored by the earlier action
        SetAudio earlier = (SetAudio) earlierAction;
        this.oldValues = earlier.oldValues;
        return true;// these can be combined together
    }

}
