/*
 * Provides the shared editing logic for audio entries in the selection: getters read the lead or
 * first selected AudioEntry, and setters wrap each change in an action performed through the
 * current document editor's action manager. Every instance is kept in a static registry so that
 * stopAll can halt playback in all open editors. An instance joins the registry in its constructor
 * and leaves it when its window starts closing. Any change of selection also stops that editor's
 * playback.
 */
package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.SetDuckingAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.JTimeline;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

public abstract class AudioEntryEditor extends Editor {

    /**
     * Registry of live editors used by stopAll; entries are added in the constructor and removed
     * when the owning window starts closing.
     */
    private static Vector<AudioEntryEditor> audioEntryEditors = new Vector<>();

    /**
     * Calls stopPlaying on each registered editor in registration order.
     */
    public static void stopAll ( ) {
        for ( int i = 0; i < audioEntryEditors.size(); i++ ) {
            AudioEntryEditor aee = audioEntryEditors.get( i );
            aee.stopPlaying();
        }
    }

    public AudioEntryEditor( ApplicationFrame<?> frame ) {
        super( frame );
        audioEntryEditors.add( this );
        // Playback is tied to the selection, so any selection change stops this editor's playback.
        frame.getSelectionModel().addChangeListener( new SelectionListener() {
            public void selectionChanged( SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection ) {
                stopPlaying();
            }

        });
        WindowAdapter closeWindowAdapter = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                super.windowClosed(e);
                // The listener removes itself and unregisters the editor so the static registry no
                // longer holds it once its window is closing.
                appFrame.removeWindowListener(this);
                audioEntryEditors.remove(AudioEntryEditor.this);
            }
        };
        frame.addWindowListener( closeWindowAdapter );
    }

    /** Create the set of events we intend to handle */
    public UpdateModel createUpdateModel() {
        // Registers the action classes that concern audio entries: clip, fade, volume and looping
        // changes, ducking changes, and timeline entry translation.
        return new DefaultUpdateModel( this, new Class[] { ChangeAudioEntryAction.class, SetDuckingAction.class, JTimeline.TranslateEntryAction.class } );
    }

    public abstract void stopPlaying();

    /** Get the entry corresponding to the lead selection
     *  @return the AudioEntry corresponding to the lead selection
     */
    public AudioEntry getAudioEntry() {
        // The lead wins if it is audio; otherwise the first AudioEntry in selection order is used,
        // e.g. for a selection of an image, entry A and entry B with the image as lead, A is
        // returned; null when no entry is selected.
        Object lead = selectionModel.getLeadingSelection();
        if ( lead instanceof AudioEntry ) {
            return (AudioEntry) lead;
        }
        Object[] selection = selectionModel.getSelection();
        for ( int i = 0; i < selection.length; i++ ) {
            if ( selection[ i ] instanceof AudioEntry ) {
                return (AudioEntry) selection[ i ];
            }
        }
        return null;
    }

    /**
     * Returns 0 when no audio entry is selected, so callers need no null check.
     */
    public float getDuration() {
        AudioEntry entry = getAudioEntry();
        if ( entry == null ) {
            return 0;
        }
        return (float) entry.getDuration();
    }

    public float getNaturalDuration() {
        AudioEntry entry = getAudioEntry();
        if ( entry == null ) {
            return 0;
        }
        return (float) entry.getNaturalDuration();
    }

    /** Get all audio entries in the selection.
     *  @return the set of AudioEntries in the selection
     */
    public AudioEntry[] getAudioEntries() {
        // Runs two passes, counting and then filling, so the array is exactly sized and keeps
        // selection order, e.g. five selected nodes including two entries give a length-2 array;
        // an empty selection gives an empty array.
        Object[] selection = selectionModel.getSelection();
        int ctr = 0;
        for ( int i = 0; i < selection.length; i++ ) {
            if ( selection[ i ] instanceof AudioEntry ) ctr++;
        }
        AudioEntry[] result = new AudioEntry[ ctr ];
        ctr = 0;
        for ( int i = 0; i < selection.length; i++ ) {
            if ( selection[ i ] instanceof AudioEntry ) {
                result[ ctr++ ] = (AudioEntry) selection[ i ];
            }
        }
        return result;
    }

    /** Set the start/stop points of the lead audio entry.
     */
    public void setStartStopPoints( double startTime, double endTime ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry audioEntry = getAudioEntry();
        try {
            // The action carries the CLIP change type, so startTime and endTime are read as clip
            // bounds; a LockedException is printed and the change is dropped.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction( docEditor.getActionManager().newActionContext(),
                                                                        audioEntry,
                                                                        startTime, endTime,
                                                                        ChangeAudioEntryAction.ChangeType.CLIP,
                                                                        (Long) getEventKey() );
            action.setBufferedLocally( true );
            docEditor.getActionManager().perform( action );
        } catch ( LockedException le ) {
            le.printStackTrace();
        }
    }

    /** Set the fade-in/out points of the lead audio entry.
     */
    public void setFadeInOutPoints( double fadeInTime, double fadeOutTime ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry audioEntry = getAudioEntry();
        try {
            // The same constructor as the clip edit, but with the FADE type, so the two times are
            // read as fade-in and fade-out points.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction( docEditor.getActionManager().newActionContext(),
                                                                        audioEntry,
                                                                        fadeInTime, fadeOutTime,
                                                                        ChangeAudioEntryAction.ChangeType.FADE,
                                                                        (Long) getEventKey() );
            action.setBufferedLocally( true );
            docEditor.getActionManager().perform( action );
        } catch ( LockedException le ) {
            le.printStackTrace();
        }
    }

    /** Set the start/stop and fade-in/fade-out points for the entry in a single action
     */
    public void setClipAndFadePoints( double startTime, double stopTime, double fadeInTime, double fadeOutTime ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry audioEntry = getAudioEntry();
        try {
            // The six-argument constructor carries both clip bounds and fade points.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(
                    docEditor.getActionManager().newActionContext(),
                    audioEntry,
                    startTime,
                    stopTime,
                    fadeInTime,
                    fadeOutTime,
                    (Long) getEventKey());
            action.setBufferedLocally( true );
            docEditor.getActionManager().perform( action );
        } catch ( LockedException le ) {
            le.printStackTrace();
        }
    }

    /** Set the duration
     *
     *  @param duration the duration to set to
     *  @param eventKey the originating event key
     */
    public void setDuration( float duration, Object eventKey ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry[] entries = getAudioEntries();
        // Returns without acting when nothing audio is selected, so the plan is never built for an
        // empty array.
        if ( entries == null || entries.length == 0 ) return;
        try {
            // Duration changes go through a plan from AnimationRules for all selected entries, not
            // a single ChangeAudioEntryAction.
            Plan plan = AnimationRules.get().createChangeDurationPlan( entries, duration );
            plan.execute( docEditor, eventKey );
        } catch ( Exception ex ) {
            ex.printStackTrace();
            // After a failure the components are refreshed so they show the model's values again,
            // not the rejected duration.
            updateComponents();
        }
    }

    /** Get the volume for the lead selection
     *  @return the volume of the lead selection
     */
    public float getVolume() {
        AudioEntry entry = getAudioEntry();
        if ( entry == null ) {
            // With no audio entry selected, the reported volume is 1.0.
            return 1.0f; // default
        }
        return entry.getVolume();
    }

    /** Set the volume to all selected audio object(s)
     *  @param newVolume the new volume
     */
    public void setVolume( float newVolume ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry[] entries = getAudioEntries();
        try {
            // Applies one action to every selected entry, not just the lead.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction(
                    docEditor.getActionManager().newActionContext(),
                    entries,
                    newVolume,
                    eventKey
            );
            action.setBufferedLocally( true );
            docEditor.getActionManager().perform( action );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /** Change the "looping" property.
     *  @param looping is the state, true or false
     */
    public void setLooping( boolean looping ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry[] entries = getAudioEntries();
        try {
            // Unlike the clip, fade and volume edits, this action is performed without
            // setBufferedLocally.
            ChangeAudioEntryAction action = new ChangeAudioEntryAction( docEditor.getActionManager().newActionContext(), entries, looping );
            docEditor.getActionManager().perform( action );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /** Change the "ducking" property.
     *  @param ducking is whether it should duck the other volumes as this is played on top of them
     */
    public void setDucking( boolean ducking ) {
        DocumentEditor docEditor = appFrame.getDocumentEditor();
        if ( docEditor == null ) return;
        AudioEntry[] entries = getAudioEntries();
        try {
            SetDuckingAction action = new SetDuckingAction( docEditor.getActionManager().newActionContext(), entries, ducking );
            docEditor.getActionManager().perform( action );
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }

    /** Determine the "looping" property.
     *  @return whether the lead selection is set to loop
     *
     */
    public boolean isLooping() {
        AudioEntry entry = getAudioEntry();
        // With no audio entry selected this reports true.
        if ( entry == null ) return true;
        return entry.isLooping();
    }

    /** Does it accept this audio entry?
     */
    public boolean acceptsObject( DocumentNode obj ) {
        return obj instanceof AudioEntry;
    }

    /** Does it accept this selection?
     */
    public boolean acceptsSelection() {
        return acceptsAllObjects( getSelectionModel().getSelection(), false );
    }

}
