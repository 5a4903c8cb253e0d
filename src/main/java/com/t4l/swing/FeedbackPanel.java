package com.t4l.swing;

import com.t4l.awt.MiscAWT;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Shows one TaskDescription as note text, optional subtext, an idler and a progress bar, and
 * refreshes them whenever the task changes.
 */
public class FeedbackPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    
	//--------------- members ---------------
    protected TaskDescription taskDescription;
    protected JIdler idler=new JIdler();
    protected JProgressBar progressBar=new JProgressBar();
    protected JLabel textLabel=new JLabel();
    protected JLabel subtextLabel=new JLabel();

    //--------------- constructors ----------
    public FeedbackPanel(TaskDescription taskDescription)
    {
        this.taskDescription=taskDescription;
        // The listener is registered before the components exist, but updates are posted through
        // invokeLater, so they run after the constructor has finished on the EDT.
        taskDescription.addPropertyChangeListener(propertyChangeListener);
        installGUI();
        // Applied after installGUI, so the label widths follow the progress bar width instead of
        // the text.
        textLabel.setUI(new StableLabelUI());
        subtextLabel.setUI(new StableLabelUI());
        updateComponents();
    }

    protected void installGUI()
    {
        // Configure the layout.
        setLayout(new GridBagLayout());

        // Install components according to the our layout scheme:
        // Line 1: Text Field   []pinwheel[] (hidden when not processing)
        //   Line 2: SubText Field - aligned on the left.
        // Line 3: |--- progress bar -----------------------|

        // Init the GridBagConstraints used to
        // add items to our panel.
        GridBagConstraints c=new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.weightx=1;
        c.weighty=1;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.insets=new Insets(5,5,5,5);

        // Install our note text label at position 0x0.
        add(textLabel,c);

        // Install our idler to the right of
        // the note text label.
        // Configure to right as a way to keep the
        // idler visibility from affecting the note text size.
        c.gridx++;
        // Weight 0 and anchor EAST keep the idler from taking space when it is hidden or shown.
        c.anchor=GridBagConstraints.EAST;
        c.fill=GridBagConstraints.NONE;
        c.weightx=0;
        add(idler,c);

        // Install the subtext label roughly below the note text.
        c.gridy++;
        c.gridx=0;
        c.fill=GridBagConstraints.HORIZONTAL;
        c.weightx=1;
        c.anchor=GridBagConstraints.WEST;
        add(subtextLabel,c);

        // Install the progress bar below the subtext.
        c.weightx=1;
        c.gridx=0;
        c.anchor=GridBagConstraints.CENTER;
        c.fill=GridBagConstraints.BOTH;
        // REMAINDER spans both columns, so the bar sets the overall width.
        c.gridwidth=GridBagConstraints.REMAINDER;c.gridy++;
        add(progressBar,c);
    }

    //--------------- property update methods -------------
    protected void updateComponents()
    {
        //----- apply transitions -----
        // Update the idler view
        boolean indeterminate=taskDescription.isIndeterminate();
        // The idler is shown only for indeterminate tasks.
        idler.setVisible(indeterminate);
        progressBar.setIndeterminate(indeterminate);

        // Update the notes label
        textLabel.setText(taskDescription.getNote());
        String subtext=taskDescription.getValue("subtext");
        // Old subtext is kept but hidden when the value is null, so no stale text is visible.
        if (subtext!=null) subtextLabel.setText(subtext);
        subtextLabel.setVisible(subtext!=null);
        // Extent 0 with minimum 0. For example progress 3 and maximum 10 gives value 3 in range 0
        // to 10.
        progressBar.getModel().setRangeProperties(taskDescription.getProgress(), 0,0,taskDescription.getMaximum(),false);
    }

    // Refreshes the components from the task description.
    protected Runnable updateComponentsRunnable=new Runnable()
    {
        public void run()
        {updateComponents(); }
    };


    private PropertyChangeListener propertyChangeListener=new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            // Task changes may arrive on any thread; the Swing update is always posted to the EDT.
            MiscAWT.invokeLater(updateComponentsRunnable);
        }
    };

    //--------------------- UI overrides ------------------------
    class StableLabelUI extends BasicLabelUI
    {
        /**
         * Ensures that the width returned does not grow or shrink with
         * visibility changes in the pinwheel or with changes
         * in the label text.
         */
        public Dimension getPreferredSize(JComponent c)
        {
            Dimension d=super.getPreferredSize(c);

            // Estimate the width based on the width implied
            // by the progress bar (everything else can be limited
            // to the width of the progress bar).
            int k=progressBar.getWidth();
            // Before the first layout the width is 0, so the preferred width minus 5 is used
            // instead.
            if (k==0)
            {
                k=progressBar.getPreferredSize().width-5;
            }

            // Reduce the width by the width of the idler and gaps
            // around it.
            if (idler.isVisible()) k=k-idler.getWidth()-10;

            // If the width of the note is large than this size, limit it...
            if (d.width>k)
            {
                // Only shrinks the width, never grows it; the height is left as computed.
                d.width=k;
            }

            return d;
        }
    }

	public TaskDescription getTaskDescription() {
		return taskDescription;
	}
	
}
