/*
 * Builds the export dialog body: a list of available exporters on the left and, on the right, the
 * option controls of whichever exporter is selected. Subclasses fill the exporter list in
 * populateExporterControls. They also decide, in selectDefaultExporterControls, what shows when
 * nothing is selected. Selecting a list entry clears the control area and lets that exporter
 * install its own widgets into the shared layout. The save listener hands the selected exporter to
 * a background thread, and the list column hides whenever there is at most one exporter.
 */
package com.t4l.export;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.util.ObservableList;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class ExportDocPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Backing store for the list, which sees it only through the event-thread mirror model; every
	 * change here re-runs the visibility check registered in the constructor.
	 */
	protected ObservableList<Exporter> exporters = new ObservableList<Exporter>();

	protected JList<Exporter> list = new JList<Exporter>(exporters.getListModelEDTMirror());
	
	protected JScrollPane listScrollPane = new JScrollPane(list);

	protected ApplicationFrame appFrame;

	protected boolean hideStudentName;
    
	JPanel exporterControlContainer = new JPanel(new GridBagLayout());
	InspectorGridBagLayout controlLayout = new InspectorGridBagLayout(exporterControlContainer);
	
    /**
     * A null selection, from a cleared or emptied list, falls back to the subclass default;
     * otherwise the chosen exporter's controls replace the current ones.
     */
    ListSelectionListener listSelectionListener  = new ListSelectionListener(){

        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            Exporter exporter = list.getSelectedValue();
            if (exporter == null)
            {
            	selectDefaultExporterControls();
            } else
            {
            	setExporterControls(exporter);            	
            }
        }                    	
            
    };
    
    protected ActionListener saveActionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e)
        {

            // Export runs off the event thread so the dialog stays responsive; the selection is
            // read here on the event thread, and nothing is exported if nothing is selected.
            final Exporter controls = list.getSelectedValue();
            if (controls == null)
            {
                return;
            }
            // The exporter's returned location is discarded; appFrame is passed as the export's
            // parent component.
            Thread thread = new Thread("export thread") {

                @Override
                public void run()
                {
                    controls.export(appFrame);
                }
            };
            
            thread.start();            
        }
    };

    ActionListener cancelActionListener = new ActionListener() {

    	@Override
    	public void actionPerformed(ActionEvent e)
    	{
    		doCancelAction();
    	}
    };
    
    protected ExportDocPanel(ApplicationFrame frame, Exportable doc, boolean hideStudentName)
    {
        appFrame = frame;
        this.hideStudentName = hideStudentName;
        
        // intervalAdded and intervalRemoved both forward to contentsChanged, so any edit to the
        // exporter list re-evaluates whether the list column is shown.
        exporters.addUnsynchronizedListener(
        		new ListDataListener()
        		{
					public void contentsChanged(ListDataEvent e)
					{
						updateListScrollPaneVisibility();
					}
					
					public void intervalAdded(ListDataEvent e)
					{
						contentsChanged(e);
					}
					
					public void intervalRemoved(ListDataEvent e)
					{
						contentsChanged(e);
					}
				}
				,false
				,false
        	 );
        
        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // run yet; it must fill exporters before the list width is measured below.
        populateExporterControls(doc);
        
        updateListScrollPaneVisibility();
        
        setLayout(new GridBagLayout());

        // Column 0 holds the list, spanning all rows and stretching vertically but not
        // horizontally. Column 1 holds the controls, 15 pixels to the right; they take all extra
        // width, get no extra height and sit at the top.
        GridBagConstraints c = new GridBagConstraints();        
        c.gridx = 0;
        c.gridy= 0;
        c.weighty = 1.0;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = GridBagConstraints.REMAINDER;
        add(listScrollPane, c);
        c.gridheight = 1;        
        c.insets.left = 15;
        c.gridx++;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.NORTH;
        add(exporterControlContainer, c);
        
                      
        // set ui
        controlLayout.setBorderInsets(0,0,0,0);
        // Section headers use the look-and-feel label font enlarged by 2 points, with 10 pixels of
        // padding on the left and below.
        controlLayout.setHeaderFactory(new HeaderLabelFactory()
        {
        	public LocalizedLabel createHeader(LocalizedString text)
        	{
        		LocalizedLabel label = new LocalizedLabel(text);
        		Font biggerFont = UIManager.getFont("Label.font");
        		biggerFont = biggerFont.deriveFont(biggerFont.getSize2D() + 2);

        		label.setFont(biggerFont);
        		label.setOpaque(false);
        		label.setBorder(new EmptyBorder(0,10,10,0));
        		return label;
        	}
        });
        
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);    	
        list.addListSelectionListener(listSelectionListener);
        list.setCellRenderer(new LabelCellRenderer()
        {
        	private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        	{
        		setOpaque(true);
        		
                // render type
                Exporter exporter = (Exporter) value;
                value = " " + exporter.getType(); // leading space fakes a left margin
                
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        
        exporterControlContainer.setPreferredSize(new Dimension(280, 280));    	
        
        // Measured after the exporters are populated and the renderer is set, so the width follows
        // the rendered type names; 50 pixels are added on top.
        Dimension d = list.getPreferredSize();
        d.width += 50;
        list.setPreferredSize(d);

        selectDefaultExporterControls();
    }
    
    private void updateListScrollPaneVisibility()
    {        
    	boolean show = exporters.size() > 1; // don't make the scrollpane a second in-out parent of the list; 
    	// instead make the existing scrollpane appear/disappear via setVisible to make sure
    	// the correct layout manager is consulted to make the free space available to others,
    	// in particular to exportercontrolcontainer
    	
		if (show != listScrollPane.isVisible())
		{
			listScrollPane.setVisible(show);
		}
	}

	public Exporter getSelectedExporter()
	{		
		return list.getSelectedValue();
	}

    public ObservableList<Exporter> getExporters()
	{
		return exporters;
	}

	/**
	 * The header and the exporter's widgets go into a freshly cleared layout. updateControls runs
	 * only after install so the newly added widgets receive the exporter's current property
	 * values.
	 */
	private void setExporterControls(Exporter exporter)
    {
		controlLayout.clear();
		controlLayout.addLabel(new LocalizedString.Basic("PixieExportDialog.headerLabel", exporter.getType()));

    	exporter.install(controlLayout);
    	controlLayout.addGap(); // make sure the control listed last isn't jammed against our scrollpane 
    	exporterControlContainer.repaint();
    	exporter.updateControls();
    }

    public ActionListener getSaveActionListener()
    {
        return saveActionListener;
    }


    public ActionListener getCancelActionListener()
    {
        return cancelActionListener;
    }

    protected abstract void selectDefaultExporterControls();
	
	protected abstract void populateExporterControls(Exportable doc);

    /**
     * Empty by default; the cancel listener calls it, so subclasses override it to react to
     * cancel.
     */
    protected void doCancelAction() {}
    
}
