/*
 * Swing window for trying out a TalkerInterface by hand: type text and press Speak, pick a voice
 * from the list, or move the volume, rate and pitch sliders. The constructor fills the voice list
 * from the talker, selects its current voice, and then stacks the widgets in a single
 * GridBagLayout column. A slider is added only when the talker reports 0 or more for that level.
 * Slider positions 0 to 100 map to levels 0.0 to 1.0 in both directions, and closing the window
 * disposes the talker and exits the JVM.
 */
package com.t4l.audio.tts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TalkerDialog
    extends JFrame
{
    TalkerInterface talker;

    JPanel contentPane;

    BorderLayout borderLayout1 = new BorderLayout();

    JPanel jPanel1 = new JPanel();

    JLabel textEntryLabel = new JLabel();

    JTextArea textEntryArea = new JTextArea();

    JButton speakButton = new JButton();

    JLabel voiceListLabel = new JLabel();

    JList voiceList = new JList();

    JScrollPane jScrollPane1 = new JScrollPane();

    JSlider volSlider;

    JSlider rateSlider;

    JSlider pitchSlider;

    JLabel volLabel = new JLabel( "Volume" );

    JLabel rateLabel = new JLabel( "Rate" );

    JLabel pitchLabel = new JLabel( "Pitch" );

    float volume = -1;

    float rate = -1;

    float pitch = -1;

    //Construct the frame
    public TalkerDialog( TalkerInterface talker )
    {
        this.talker = talker;

        contentPane = (JPanel)this.getContentPane();

        this.setSize( new Dimension( 360, 300 ) );
        this.setTitle( "T4L Talker" );
        textEntryLabel.setRequestFocusEnabled( false );
        textEntryLabel.setText( "Enter the text to synthesize and press the speak button." );
        textEntryArea.setText( "" );
        textEntryArea.setColumns( 55 );
        speakButton.setText( "Speak" );
        speakButton.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                speakButton_mouseClicked( e );
            }
        } );
        voiceListLabel.setText( "To change voice, select one from the list." );
        jPanel1.setLayout( null );
        voiceList.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                voiceList_mouseClicked( e );
            }
        } );
        voiceList.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        jScrollPane1.setBounds( 5, 142, 340, 64 );
        jScrollPane1.getViewport().add( voiceList, null );
        voiceList.setListData( talker.getVoices() );

        // set the default voice
        String currentVoice = talker.getVoice();
        // Passing true scrolls the list to the match; if the name is not in the list, nothing is
        // selected.
        voiceList.setSelectedValue( currentVoice, true );

        int gx = 0, gy = 0;
        GridBagLayout gbl = new GridBagLayout();
        contentPane.setLayout( gbl );
        GridBagConstraints gbc = new GridBagConstraints();

        // Every row uses column 0 with full fill and weightx 1, so widgets stretch across the
        // width. Only rows added while weighty is 1, the text area and the voice list, grow in
        // height when the window is resized.
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.insets = new Insets( 0, 0, 0, 0 );
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;

        gbc.gridx = gx;
        // gy++ gives each added widget the next row, so rows follow the order of the add calls and
        // skipped sliders leave no gaps.
        gbc.gridy = gy++;
        contentPane.add( textEntryLabel, gbc );

        gbc.gridx = gx;
        gbc.gridy = gy++;
        gbc.weighty = 1;
        contentPane.add( textEntryArea, gbc );

        gbc.gridx = gx;
        gbc.gridy = gy++;
        gbc.weighty = 0;
        contentPane.add( voiceListLabel, gbc );

        gbc.gridx = gx;
        gbc.gridy = gy++;
        gbc.weighty = 1;
        contentPane.add( jScrollPane1, gbc );

        // A negative level means the talker cannot report it, so the slider and its label are left
        // out. A volume of 0.75 starts the slider at 75.
        if( talker.getVolume() >= 0 )
        {
            volSlider = new JSlider( JSlider.HORIZONTAL, 0, 100, (int)( talker.getVolume() * 100.0f ) );
            volSlider.addChangeListener( new ChangeListener()
            {
                // This method is called whenever the slider's value is changed
                public void stateChanged( ChangeEvent event )
                {
                    slider_stateChanged( event );
                }
            } );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            // weighty is still 1 from the voice list row, so it is reset here; the slider row
            // below reuses this 0.
            gbc.weighty = 0;
            contentPane.add( volLabel, gbc );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            contentPane.add( volSlider, gbc );
        }

        if( talker.getRate() >= 0 )
        {
            rateSlider = new JSlider( JSlider.HORIZONTAL, 0, 100, (int)( talker.getRate() * 100.0f ) );
            rateSlider.addChangeListener( new ChangeListener()
            {
                // This method is called whenever the slider's value is changed
                public void stateChanged( ChangeEvent event )
                {
                    slider_stateChanged( event );
                }
            } );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            gbc.weighty = 0;
            contentPane.add( rateLabel, gbc );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            contentPane.add( rateSlider, gbc );
        }

        if( talker.getPitch() >= 0 )
        {
            pitchSlider = new JSlider( JSlider.HORIZONTAL, 0, 100, (int)( talker.getPitch() * 100.0f ) );
            pitchSlider.addChangeListener( new ChangeListener()
            {
                // This method is called whenever the slider's value is changed
                public void stateChanged( ChangeEvent event )
                {
                    slider_stateChanged( event );
                }
            } );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            gbc.weighty = 0;
            contentPane.add( pitchLabel, gbc );

            gbc.gridx = gx;
            gbc.gridy = gy++;
            contentPane.add( pitchSlider, gbc );
        }

        gbc.gridx = gx;
        gbc.gridy = gy++;
        // Reset again so the button row does not take extra height even when no slider rows were
        // added.
        gbc.weighty = 0;
        contentPane.add( speakButton, gbc );

        this.validate();
    }

    //Overridden so we can exit when window is closed
    @Override
    protected void processWindowEvent( WindowEvent e )
    {
        // super runs first so the frame's normal close handling happens before the exit.
        super.processWindowEvent( e );
        if( e.getID() == WindowEvent.WINDOW_CLOSING )
        {
            talker.dispose();
            // This ends the whole JVM, which fits standalone use such as Speech's main.
            System.exit( 0 );
        }
    }

    void speakButton_mouseClicked( MouseEvent e )
    {
        // Non-empty text is spoken as typed. Empty text falls back to a greeting with the selected
        // voice, for example "Hello! My name is kevin16. What's yours?", and with no voice
        // selected nothing is spoken.
        if( textEntryArea.getText().length() > 0 )
        {
            talker.setText( textEntryArea.getText() );
            talker.start();
        }
        else
        {
            String voice = (String)voiceList.getSelectedValue();
            if( voice != null )
            {
                String sText = "Hello! My name is " + voice + ". What's yours?";
                talker.setText( sText );
                talker.start();
            }
        }
    }

    /**
     * Only a mouse click applies the selection, so a selection changed by keyboard is not sent to
     * the talker.
     */
    void voiceList_mouseClicked( MouseEvent e )
    {
        String voice = (String)voiceList.getSelectedValue();
        if( voice != null )
        {
            talker.setVoice( voice );
        }
    }

    void slider_stateChanged( ChangeEvent e )
    {
        JSlider source = (JSlider)e.getSource();
        // Waits until the drag ends, so the talker gets one update per release rather than one per
        // step; position 60 is sent as 0.6.
        if( !source.getValueIsAdjusting() )
        {
            // All three sliders share this handler, and the event source picks which setting
            // changes.
            if( source == volSlider )
            {
                talker.setVolume( volSlider.getValue() * 0.01f );
            }
            else if( source == rateSlider )
            {
                talker.setRate( rateSlider.getValue() * 0.01f );
            }
            else if( source == pitchSlider )
            {
                talker.setPitch( pitchSlider.getValue() * 0.01f );
            }
        }
    }
}
