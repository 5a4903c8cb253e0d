/*
 * Shows one closable tab per document editor held by a MutableDocumentManager and keeps tab
 * selection and manager selection in step. The constructor subscribes to the manager and syncs
 * once. After that, list changes schedule syncWithDocManager and selection changes schedule
 * selectTabRunnable, both through MiscAWT.invokeLater. Each editor and its tab point at each
 * other: the tab is stored on the editor under TAB_KEY, and the editor is stored on the tab as a
 * client property. Closing a DocumentTab asks the manager to drop the editor, after a confirmation
 * when the editor is dirty.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.swing.TabbedComponentPanel;
import com.t4l.swing.tabs.ClosableJTab;
import com.t4l.swing.tabs.JTab;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A tabbed panel showing one tab for each document editor of a
 * <code>MutableDocumentManager</code>.
 */
public class TabbedDocumentPanel extends TabbedComponentPanel {
    public static final String TAB_KEY = "tabbedPanel.tabKey";

    MutableDocumentManager docManager;
    /**
     * Brings the tab of the manager's selected editor to the front; nothing happens when no editor
     * is selected.
     */
    Runnable selectTabRunnable = new Runnable() {
		long threshold = 300;
        public void run() {
            DocumentEditor docEditor=docManager.getSelectedDocumentEditor();
            if (docEditor==null) return;//do nothing
            JTab tab=(JTab)docEditor.get(TAB_KEY, null);
            // Polls for up to threshold milliseconds, 300, yielding each pass, and gives up
            // silently if the editor still has no tab.
            if (tab==null) {
                //the tab may not have been created yet, so wait briefly for it
                long startTime = System.currentTimeMillis();
                while (tab == null && System.currentTimeMillis() - startTime < threshold) {
                	Thread.yield();
                	tab=(JTab)docEditor.get(TAB_KEY, null);
                }
                if (tab == null) return;
            }//make the existing tab the active tab.
            selectTab(tab);
        }
    };
    ChangeListener selectionListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            MiscAWT.invokeLater(selectTabRunnable);
        }
    };
    @Override
    public void selectTab(JTab tab) {
    	DocumentEditor d=(DocumentEditor)tab.getClientProperty(DOCUMENT_EDITOR_KEY);
        // Selecting a tab first moves the manager's selection, and the tab is shown only when the
        // manager already has this editor. If the manager reports the change to its change
        // listeners, selectTabRunnable later calls this method again and reaches super.selectTab.
        if (docManager.getSelectedDocumentEditor()!=d) {
        	docManager.setSelectedDocumentEditor(d);
        } else {	
        	super.selectTab( tab );
        }
    }
    ListDataListener listListener = new ListDataListener() {
        // One runnable reused for every list event, so any add, remove or content change leads to
        // a full resync.
        private final Runnable syncRunnable=new Runnable() {
            public void run() {
                TabbedDocumentPanel.this.syncWithDocManager();
            }

        };
        public void intervalAdded(ListDataEvent e) {
            contentsChanged( e );
        }
        public void intervalRemoved(ListDataEvent e) {
            contentsChanged( e );
        }
        public void contentsChanged(ListDataEvent e) {
            MiscAWT.invokeLater( syncRunnable );
        }
    };
    public TabbedDocumentPanel(MutableDocumentManager docManager) {
        this(docManager,null);
    }
    public TabbedDocumentPanel(MutableDocumentManager docManager,JComponent emptyPanel) {
    	super( emptyPanel );
        this.docManager=docManager;
		docManager.addChangeListener( selectionListener );
		docManager.addListDataListener( listListener );
        syncWithDocManager();
    }
    private void syncWithDocManager() {
        // Rebuilds the tab array in the manager's editor order, creating a tab for each editor
        // that has a canvas panel but no tab yet. Slots stay null for a null editor or one without
        // a panel. Only the selected editor's tab is marked selected before setTabs.
        DocumentEditor[] docEditor=new DocumentEditor[ docManager.getDocumentEditorCount()];
        JTab[] tabs=new JTab[ docEditor.length ];
        DocumentEditor selectedEditor=docManager.getSelectedDocumentEditor();
        for ( int a=0; a<docEditor.length; a++ ) {
            docEditor[a]=docManager.getDocumentEditor( a );
            if (docEditor[a] != null) {
                tabs[a] = (JTab) docEditor[a].get(TAB_KEY, null);
                if (tabs[a] == null && docEditor[a].getVisualCanvasPanel() != null) {
                    tabs[a] = addDocument(docEditor[a], docEditor[a].getVisualCanvasPanel());
                }
                if (tabs[a] != null) {
                    if (selectedEditor == docEditor[a]) {
                        tabs[a].setSelected(true);
                    } else {
                        tabs[a].setSelected( false );
                    }
                }
            }
        }
        setTabs(tabs);
    }
    public JTab getTab(DocumentEditor docEditor) {
        // Linear search by identity over the DocumentTab instances; returns null when the editor
        // has no tab here.
        JTab[] tabs=getTabs();
        for ( int a=0; a<tabs.length; a++ ) {
            if ( tabs[a] instanceof DocumentTab ) {
                if ( ( (DocumentTab)tabs[a] ).getDocumentEditor()==docEditor ) {
                    return tabs[a];
                }
            }
        }
        return null; 
    }
	private final static String DOCUMENT_EDITOR_KEY="document editor key";
    /**
     * Creates the tab, records the two-way link, refreshes the title of an MDIApplicationFrame
     * root, and adds through the superclass add, since this class's add(String, Component) throws.
     */
    private JTab addDocument(DocumentEditor doc,Component component) {
		String chosenName=doc.getName();
		JTab tab=new DocumentTab(this,chosenName,doc);
		setTabName( tab, chosenName );
        doc.set(TAB_KEY,tab);
        if (doc.getRootFrame() instanceof MDIApplicationFrame) {
            ((MDIApplicationFrame) doc.getRootFrame()).updateTabTitle();
        }
		tab.putClientProperty(DOCUMENT_EDITOR_KEY,doc);
		super.add( tab,component );
        return tab;
    }

    /**
     * Applies the desired name to the tab and returns it unchanged.
     */
    public String setTabName(JTab tab,String desiredName) {
		String chosenName=desiredName;
		tab.setName(chosenName);
        return chosenName;
    }
	/**
	 * @see #addDocument( DocumentEditor,Component)
	 */
	@Override
	public Component add(String title,Component component) {
		throw new UnsupportedOperationException( "Use the addDocument() method with a TabbedDocumentPanel." );
	}
	/**
	 * Closes by removing the tab only, without involving the document manager.
	 */
	class SimpleClosableJTab extends ClosableJTab {
		public SimpleClosableJTab(TabbedComponentPanel panel,String title) {
			super( panel,title);
		}
		@Override
		public void close() {
			TabbedDocumentPanel.this.removeTab( this );
		}
	}
    class DocumentTab extends ClosableJTab {
        DocumentEditor docEditor;
        public DocumentTab(TabbedComponentPanel panel,String chosenName,DocumentEditor docEditor ) {
            super( panel,chosenName);
            this.docEditor=docEditor;
        }
        public DocumentEditor getDocumentEditor() {
            return docEditor;
        }
        protected Runnable closeRunnable=new Runnable() {
            public void run() {
                docManager.removeDocumentEditor( docEditor );
            }
        };

        protected Runnable askToCloseRunnable=new Runnable() {
            public void run() {
                try {
                    boolean close=false;
                    // A clean editor closes without asking; a dirty one closes only if
                    // WindowManager.askToClose returns true.
                    if (docEditor.isDirty()) {
                        Frame host=MiscAWT.getFrameAncestor( DocumentTab.this );
                        boolean confirmed=WindowManager.askToClose( docEditor,true,host);
                        if (confirmed) {
                            close=true;
                        }
                    } else {
                        close=true;
                    }
                    if (close) {
                        MiscAWT.invokeLater( closeRunnable );
                    }
                } finally {
                    // Decremented in finally, so a declined or failed close still lets a later
                    // close request run.
                    closingRequest--;
                }
            }

        };
        private int closingRequest=0;//to prevent the askToCloseRunnable from running twice.
        /**
         * Asks to close the document off the event dispatch thread, asking the user first if it is dirty.
         */
        @Override
        public synchronized void close() {
            // A close requested while an earlier one is still pending is ignored; the counter is
            // read and incremented under the tab's monitor.
            if (closingRequest>0) {
                return;
            }
            closingRequest++;
            MiscAWT.runOffEventDispatchThread( false, true, askToCloseRunnable );
        }
    }

}
