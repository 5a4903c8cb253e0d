/*
 * ImageBlenderInspector builds the editors for ImageBlender's inspector panel and sets the lock
 * notice shown when selected objects are locked. The constructor passes the frame to the
 * superclass, then gives the inherited locked-selection sheet its message and button keys.
 * createEditors builds each editor against the same appFrame and collects them in a Vector. It
 * merges four text editors into one compound entry and returns them as an array in the order they
 * were added. When Debugger reports debugging, it prints the time each editor took to build, in
 * milliseconds. getLibrary returns null.
 */
package com.t4l.ib;

import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicShapeCreationEditor;
import com.t4l.ib.editors.IBBlenderEditor;
import com.t4l.ib.editors.IBBrushPainterEditor;
import com.t4l.ib.editors.IBCloneEditor;
import com.t4l.ib.editors.IBCoolWordsEditor;
import com.t4l.ib.editors.IBEffectsPainterEditor;
import com.t4l.ib.editors.IBEraserPainterEditor;
import com.t4l.ib.editors.IBFillEditor;
import com.t4l.ib.editors.IBFillableEditor;
import com.t4l.ib.editors.IBFlipRotateEditor;
import com.t4l.ib.editors.IBFontEditor;
import com.t4l.ib.editors.IBGradientPainterEditor;
import com.t4l.ib.editors.IBHandleEditor;
import com.t4l.ib.editors.IBImageConverterEditor;
import com.t4l.ib.editors.IBLinesEditor;
import com.t4l.ib.editors.IBLiquifyEditor;
import com.t4l.ib.editors.IBLockEditor;
import com.t4l.ib.editors.IBMergeEditor;
import com.t4l.ib.editors.IBOrderEditor;
import com.t4l.ib.editors.IBSelectionEditor;
import com.t4l.ib.editors.IBTextAlignmentEditor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.library.LibraryPanel;

import java.util.Vector;

/**
 * This class manages the editors used in ImageBlender's
 * inspector panel.
 */
public class ImageBlenderInspector extends Inspector {

    /**
     * Fixed version number for this class's serialized form; changing it stops instances
     * serialized under the old number from being read back.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Creates the inspector and sets the texts of the locked selection sheet.
     *
     * @param frame the application frame
     */
    public ImageBlenderInspector(ApplicationFrame frame) {
        super(frame);

        // These are lookup keys, not literal text: the sheet's message and its button label are
        // both resolved from keys under the IBLockEditor prefix.
        lockedSelectionSheet.setTextKey("IBLockEditor.SelectedObjectsAreLocked");
        lockedSelectionSheet.setButtonKey("IBLockEditor.Unlock");
    }

    /**
     * Create the editors.
     *
     * @return Editor[]
     */
    public Editor[] createEditors() {
    	// Read once so every timing check in this call uses the same answer, even if the debugging
    	// state changes while the editors are being built.
    	boolean isDebugging = Debugger.isDebugging();
    	long endTime;

        // The returned array keeps the order in which editors are added here, so moving an add
        // call moves that editor's position in the result.
        Vector vector = new Vector();
        SelectionModel selectionModel = appFrame.getSelectionModel();
        DocumentManager documentManager = appFrame.getDocumentManager();
        
        // A missing document manager or selection model only prints a stack trace; construction
        // still goes on and every editor is built with the same appFrame.
        if (documentManager == null) {
            Thread.dumpStack();
        }

        if (selectionModel == null) {
            Thread.dumpStack();
        }
        
        // Each editor uses the same timing steps: reset startTime, build the editor, and, only
        // when debugging, print the elapsed milliseconds with a label. For example, a start of
        // 1000 and an end of 1012 prints "IBLockEditor: 12".
        long startTime = System.currentTimeMillis();
        new IBLockEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBLockEditor: "+(endTime-startTime));        		
        }        

        startTime = System.currentTimeMillis();
        // Kept in a local rather than added at once, because it must be added after the compound
        // text editor, at index 1 of the result.
        Editor orderEditor = new IBOrderEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBOrderEditor: "+(endTime-startTime));        		
        }        
        
        startTime = System.currentTimeMillis();
        // The font, alignment, spell-check and cool-words editors are built one at a time and only
        // grouped at the compound step, so each gets its own timing line.
        Editor font = new IBFontEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBFontEditor: "+(endTime-startTime));        		
        }

        startTime = System.currentTimeMillis();
        Editor alignEditor = new IBTextAlignmentEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBTextAlignmentEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        Editor spellChecker = new SpellCheckEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("SpellCheckEditor: "+(endTime-startTime));        		
        }
                
        startTime = System.currentTimeMillis();
        Editor coolWordsEditor = new IBCoolWordsEditor(appFrame);
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBCoolWordsEditor: "+(endTime-startTime));        		
        }
        
        // The time printed later under the label IBImageConverterEditor is measured from this
        // reset. It therefore also includes building the compound editor and adding it and the
        // order editor.
        startTime = System.currentTimeMillis();
        // The four text editors become a single inspector entry at index 0; none of them is added
        // to the Vector by itself.
        CompoundObjectEditor ibTypeEditor = new CompoundObjectEditor(font, alignEditor, spellChecker, coolWordsEditor);
        
        vector.add(ibTypeEditor);
        vector.add(orderEditor);
        
        vector.add(new IBImageConverterEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBImageConverterEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBSelectionEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBSelectionEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBFlipRotateEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBFlipRotateEditor: "+(endTime-startTime));        		
        }
               
        startTime = System.currentTimeMillis();
        vector.add(new IBBrushPainterEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBBrushPainterEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBEraserPainterEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBEraserPainterEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBLinesEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBLinesEditor: "+(endTime-startTime));        		
        }
                
        startTime = System.currentTimeMillis();
        vector.add(new IBBlenderEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBBlenderEditor: "+(endTime-startTime));        		
        }

        
        startTime = System.currentTimeMillis();
        vector.add(new IBGradientPainterEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBGradientPainterEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBEffectsPainterEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBEffectsPainterEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        // This editor gets a one-element mode array holding only ImageBlenderPreview.SHAPES_MODE,
        // and its timing line uses the label IBShapesEditor rather than the class name.
        vector.add(new BasicShapeCreationEditor(appFrame, new ScrollablePreview.WorkspaceMode[] {ImageBlenderPreview.SHAPES_MODE}));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBShapesEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBLiquifyEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBLiquifyEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBCloneEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBCloneEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBFillEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBFillEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBHandleEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBHandleEditor: "+(endTime-startTime));        		
        }
        
        startTime = System.currentTimeMillis();
        vector.add(new IBMergeEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBMergeEditor: "+(endTime-startTime));        		
        }
                
        startTime = System.currentTimeMillis();
        vector.add(new IBFillableEditor(appFrame));
        if (isDebugging) {
            endTime = System.currentTimeMillis();	
            System.out.println("IBFillableEditor: "+(endTime-startTime));        		
        }

        startTime = System.currentTimeMillis();
        // A raw Vector needs the cast. Passing an array sized to vector.size() lets toArray fill
        // and return that array; with the 18 entries added above, the result has length 18, with
        // the compound text editor first and IBFillableEditor last.
        Editor[] editors = (Editor[]) vector.toArray(new Editor[vector.size()]);
        
        return editors;
    }

    /**
     * Return the library.
     *
     * @return LibraryPanel
     */
    public LibraryPanel getLibrary() {
        // Always returns null, so this inspector supplies no library panel.
        return null;
    }
}
