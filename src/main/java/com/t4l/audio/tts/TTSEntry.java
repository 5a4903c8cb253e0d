/*
 * Audio entry that speaks text instead of playing a sound. Its text is a stored string, unless a
 * stored text box ID resolves in the linked Document to a text box or scroll pane, in which case
 * that box's current contents win. play waits until the start time, then hands the text to the
 * static TTS front end, and both stop methods end speech there. The Document is kept with
 * setTransientValue, while the text and the ID are kept with setValue.
 */
package com.t4l.audio.tts;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioToolkit;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

public class TTSEntry extends AudioEntry
{

    @Override
    public String toString()
    {
        return "TTSEntry[name=\"" + getName() + "\" looping=" + isLooping() + " string=\"" + getString() + "\" id=" + getTextBoxID() + "]";
    }

    // DocumentNodes and variations
    // ==========================================================================================

    public TTSEntry( Document root )
    {
        setTextBoxRoot( root );
    }

    public TTSEntry()
    {

    }

    /**
     * The copy constructor copies the stored text, the text box ID and the linked document.
     */
    public TTSEntry( TTSEntry entry )
    {
        // The copy gets the same Document reference, and both values are copied as stored,
        // including null.
        setTextBoxRoot( entry.getTextBoxRoot() );
        setValue( TEXT_KEY, entry.getValue( TEXT_KEY ) );
        setValue( TEXT_BOX_ID_KEY, entry.getValue( TEXT_BOX_ID_KEY ) );
    }

    @Override
    public DocumentNode cloneNode()
    {
        return new TTSEntry( this );
    }

    // Keys
    // ==========================================================================================

    public static final String TEXT_BOX_DOCUMENT_KEY = "text box document";

    public static final String TEXT_KEY = "text";

    public static final String TEXT_BOX_ID_KEY = "text box id";

    @Override
    public String getName()
    {
        // When the ID resolves to a box, that box's name takes the place of the entry's own name.
        VisualMember vtb = getTextBox( getTextBoxRoot() );

        if( vtb != null )
        {
            return vtb.getName();
        }
        return super.getName();
    }

    // Properties
    // ==========================================================================================
    public Document getTextBoxRoot()
    {
        return (Document)getTransientValue( TEXT_BOX_DOCUMENT_KEY );
    }

    public void setTextBoxRoot( Document n )
    {
        setTransientValue( TEXT_BOX_DOCUMENT_KEY, n );
    }

    public String getTTS()
    {
        String s = (String)getValue( TEXT_KEY );
        VisualMember vtb = getTextBox( getTextBoxRoot() );

        // Walks down from the resolved member to the text area: a VisualBubble's child at index 1,
        // then a scroll pane's child at index 0. Text is read only if that walk ends at a
        // VisualTextBox; otherwise the stored string is kept.
        if( vtb != null )
        {
            if( vtb instanceof VisualBubble )
                vtb = (VisualMember)vtb.getChildAt( 1 );

            if( vtb instanceof VisualScrollPane )
                vtb = (VisualMember)vtb.getChildAt( 0 );

            if( vtb instanceof VisualTextBox )
                s = ( (VisualTextBox)vtb ).getTextBox().getText();
        }

        // The text that was read is written back, so the stored string follows the box and is
        // still there if the box later can't be found.
        setValue( TEXT_KEY, s );

        return s;
    }

    // this is just not knowable in this case!
    @Override
    public double getDuration()
    {
        // -1 marks the length as unknown, because the time speech takes is not measured.
        return -1;
    }

    /**
     * Blocks the calling thread, checking every 25 ms, until startTime has passed. Speech starts
     * asynchronously, so SUCCESSFUL is returned straight after TTS.start, even when speech is
     * unavailable.
     */
    @Override
    public AudioToolkit.Playback play( long startTime, boolean includeDucking )
    {
        // make sure that the audio is suppose to start right about now
        while( System.currentTimeMillis() < startTime )
        {
            try
            {
                Thread.sleep( 25 );
            }
            catch( InterruptedException e )
            {
                Thread.yield();
            }
        }

        String s = getTTS();

        // Null means neither the box nor the stored value gave any text, so nothing is spoken.
        if( s != null )
        {
            TTS.setText( s );
            TTS.start();
        }

        return AudioToolkit.GoodPlayback.SUCCESSFUL;
    }

    @Override
    public void stop()
    {
        TTS.stop();
    }

    @Override
    public void stopPlaying()
    {
        TTS.stop();
    }

    // Actions
    // ==========================================================================================
    public long getTextBoxID()
    {
        Number n = (Number)getValue( TEXT_BOX_ID_KEY );
        // An entry read with only a string has no ID: Long.MIN_VALUE means "no box".
        return n == null ? Long.MIN_VALUE : n.longValue();
    }

    public void setTextBoxID( long id )
    {
        setValue( TEXT_BOX_ID_KEY, new Long( id ) );
    }

    public String getString()
    {
        return (String)getValue( TEXT_KEY );
    }

    public void setString( String string )
    {
        setValue( TEXT_KEY, string );
    }

    // Lookup
    // ==========================================================================================
    public VisualMember getTextBox( Document doc )
    {
        long id = getTextBoxID();

        // Only a set ID is looked up; any other object, or none at all, yields null.
        if( id > Long.MIN_VALUE )
        {
            DocumentNode obj = doc.getObjectByID( id );
            if( obj instanceof VisualTextBox )
            {
                return (VisualTextBox)obj;
            }
            if( obj instanceof VisualScrollPane )
            {
                return (VisualScrollPane)obj;
            }
        }
        return null;
    }

}
