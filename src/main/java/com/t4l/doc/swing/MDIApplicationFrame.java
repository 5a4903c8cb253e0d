package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.TabbedDocumentPanel;
import com.t4l.swing.tabs.JTab;
import com.t4l.tree.DocumentNode;

/**
 * An application frame for use with multiple document interface applications.
 *
 */
public abstract class MDIApplicationFrame<T extends DocumentNode> extends ApplicationFrame<T>
{
    private static final long   serialVersionUID = 1L;


    public MDIApplicationFrame(String title)
    {
        super(title);
    }
    

    public MDIApplicationFrame()
    {
        super();
    }


    /**
     * Tabbed documents are supported.
     * @return true
     */
    @Override
    public boolean supportsTabbedDocuments()
    {
        return true;
    }


    /** Updates the frame title and the tab title. */
    @Override
    public String updateFrameTitle()
    {
        // The base title is pushed to the current tab as well, and the same string is returned to
        // the caller.
        String title = super.updateFrameTitle();

        updateTabTitle(title);

        return title;
    }


    /** Updates the current tab title. May be called manually if an object other than this class causes it to change. */
    public void updateTabTitle()
    {
        updateTabTitle(getOpenDocumentName());
    }


    /**
     * {@inheritDoc}
     * 
     * <p>
     * If we are in a slide show, the document name is set to null.
     */
    @Override
    public String getOpenDocumentName()
    {
        // While a slide show runs there is no document name, so callers get null rather than the
        // name of the open document.
        if (isInSlideShow())
            return null;

        return super.getOpenDocumentName();
    }


    /**
     * Updates the current tab to have the given as the document name, if there is a document editor active. May be called manually if
     * an object other than this class causes it to change.
     */
    public void updateTabTitle(String docName)
    {
        // Tab titles are left untouched during a slide show. The editor's tab is found under the
        // "tabbedPanel.tabKey" property, and nothing changes if the editor or its tab is missing.
        if (isInSlideShow())
            return;

        DocumentEditor docEditor = getDocumentEditor();

        if (docEditor != null)
        {
            JTab tab = docEditor.get("tabbedPanel.tabKey", null);
            if (tab != null)
                getTabbedDocumentPanel().setTabName(tab, docName);
        }
    }
    
    
    /** Returns null by default. */
    public EditingPanel getSlideEditingPanel()
    {
        return null;
    }
    
    
    private TabbedDocumentPanel tabs;
    
    
    /** Gets and creates (if necessary) the tabbed document panel. */
    public TabbedDocumentPanel getTabbedDocumentPanel()
    {
        // The panel is created lazily on first request and reused after that. It is built from
        // documentManager and emptyWorkspacePanel, so those must be ready before the first call.
        if (tabs == null)
            tabs = new TabbedDocumentPanel(documentManager, emptyWorkspacePanel);
        
        return tabs;
    }


} // public abstract class MDIApplicationFrame extends ApplicationFrame
