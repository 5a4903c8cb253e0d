/*
 * Adapts the shared inspector panel to the Pixie frame. It adds three lock sheets: one for
 * ordinary members, and two for the main image's paint layer, one for paint mode and one outside
 * it. Each sheet decides in shouldShow whether it appears, from the canvas mode, the frame's
 * inspector mode and whether locks on the main image are available. The class also sets Pixie's
 * text key, background, header text and gradient UI, and builds the list of editors. A "mode"
 * change on the canvas triggers a deferred refresh of the paint tools sheet.
 */
package com.t4l.ib.pixie;

import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.MemberCollaborationLockSheet;
import com.t4l.doc.swing.SimpleInspectorSheet;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.ConvertToGroupEditor;
import com.t4l.editor.EditMenuEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicRendererDebugEditor;
import com.t4l.editor.gui.BasicWritingLinesEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.pixie.editors.PixieEffectsEditor;
import com.t4l.ib.pixie.editors.PixieGroupingEditor;
import com.t4l.ib.pixie.editors.PixieInstructionEditor;
import com.t4l.ib.pixie.editors.PixiePageFillEditor;
import com.t4l.ib.pixie.editors.PixieProtectedEditor;
import com.t4l.ib.pixie.editors.PixieScalingEditor;
import com.t4l.ib.pixie.editors.PixieShadowEditor;
import com.t4l.ib.pixie.editors.PixieStudentNameEditor;
import com.t4l.ib.pixie.editors.PixieTextBoxEditor;
import com.t4l.ib.pixie.editors.PxAlignmentEditor;
import com.t4l.ib.pixie.editors.PxCloneableEditor;
import com.t4l.ib.pixie.editors.PxColorObservableEditor;
import com.t4l.ib.pixie.editors.PxFlipEditor;
import com.t4l.ib.pixie.editors.PxFontEditor;
import com.t4l.ib.pixie.editors.PxFontFillEditor;
import com.t4l.ib.pixie.editors.PxGlueEditor;
import com.t4l.ib.pixie.editors.PxGrowEditor;
import com.t4l.ib.pixie.editors.PxLockEditor;
import com.t4l.ib.pixie.editors.PxMakeBackgroundImage;
import com.t4l.ib.pixie.editors.PxNameEditor;
import com.t4l.ib.pixie.editors.PxOrderEditor;
import com.t4l.ib.pixie.editors.PxRotatableEditor;
import com.t4l.ib.pixie.editors.PxSoundEditor;
import com.t4l.ib.pixie.editors.PxTextAlignmentEditor;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Graphics;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

public class PixieInspector extends Inspector {

    private static final long serialVersionUID = 2L;

    /**
     * Lock notice used outside paint mode; PixieInspectorTabs reads the paint-mode counterpart
     * below to decide which view button is selected.
     */
    PaintLayerEditingModeCollaborationLockSheet paintLayerEditingModeCollaborationLockSheet;
    PaintLayerCollaborationLockSheet paintLayerCollaborationLockSheet;

    /**
     * Assigned only in createEditors, so getSoundEditor returns null until that method has run.
     */
    PxSoundEditor pxSoundEditor;
    
    /* (non-Javadoc)
     * @see com.t4l.doc.swing.Inspector#isSubpanelInsertedBefore(com.t4l.doc.swing.InspectorSheet)
     */
    protected boolean isSubpanelInsertedBefore(final InspectorSheet insertedSheet) {
        // A PixiePaintToolsSheet always answers true, whatever the superclass rule says; every
        // other sheet falls through to the inherited decision.
        if (insertedSheet instanceof PixiePaintToolsSheet) {
            return true;
        }
        return super.isSubpanelInsertedBefore(insertedSheet);
    }
    
    /* (non-Javadoc)
     * @see com.t4l.doc.swing.Inspector#insertSheet(com.t4l.doc.swing.InspectorSheet, int)
     */
    public void insertSheet(InspectorSheet sheet, int index) {
        // Separators are switched off before the superclass inserts the sheet, so the sheet is
        // already configured when it is placed.
        if (sheet instanceof EditorInspectorSheet) {
            ((EditorInspectorSheet) sheet).setUsingSeparators(false);
        }
        super.insertSheet(sheet, index);
    }
    
    /**
     * Both paint-layer sheets share one text key, so the same message appears whichever mode the
     * user is in. This one stays hidden in paint mode, which the other sheet covers, and in
     * library inspector mode. Otherwise it shows exactly when isPaintLayerLocked reports the main
     * image's lock as unavailable.
     */
    private final class PaintLayerEditingModeCollaborationLockSheet extends SimpleInspectorSheet {


        private PaintLayerEditingModeCollaborationLockSheet() {
            super("PixieInspector.PaintLayerCollaborationLock", null);
        }
        
        public boolean shouldShow() {
            if (PixiePreview.isPaintMode(PixieInspector.this.appFrame.getVisualCanvasPanel().getMode())) {
                return false;
            } else  if (PixieFrame.InspectorMode.LIBRARY.equals(pixieFrame.getInspectorMode())) {
                return false;
            }
            
            return isPaintLayerLocked();
        }
    }
    
    /**
     * Paint-mode counterpart of the sheet above. Outside paint mode it is hidden without checking
     * locks at all.
     */
    final class PaintLayerCollaborationLockSheet extends SimpleInspectorSheet {
        private PaintLayerCollaborationLockSheet() {
            super("PixieInspector.PaintLayerCollaborationLock", null);
        }

        public boolean shouldShow() {
            if (!PixiePreview.isPaintMode(PixieInspector.this.appFrame.getVisualCanvasPanel().getMode())) {
                return false;
            }
            
            return isPaintLayerLocked();
        }
    }
    
    
    /**
     * Typed reference to the same frame the superclass keeps as appFrame, so the inspector mode
     * and library panel can be reached without a cast.
     */
    PixieFrame pixieFrame;
    
    public PixieInspector(PixieFrame appFrame) {
        super(appFrame);
        pixieFrame = appFrame;
        
        // Covers ordinary selected members only, outside paint mode and never for the main image;
        // the main image's lock is reported by the two paint-layer sheets instead.
        MemberCollaborationLockSheet memberCollaborationLockSheet = new MemberCollaborationLockSheet(appFrame) {
            protected boolean appliesToCurrentMode() {
                return !PixiePreview.isPaintMode(PixieInspector.this.appFrame.getVisualCanvasPanel().getMode());
            }
            
            protected boolean appliesToObject(DocumentNode doc) {
                return !Pixie.isMainImage(doc);
            }
        };
        
        paintLayerEditingModeCollaborationLockSheet = new PaintLayerEditingModeCollaborationLockSheet();
        paintLayerCollaborationLockSheet = new PaintLayerCollaborationLockSheet();
        addSheet(memberCollaborationLockSheet);
        addSheet(paintLayerEditingModeCollaborationLockSheet);
        addSheet(paintLayerCollaborationLockSheet);
        
        // Text strings for Pixie.
        lockedSelectionSheet.setTextKey("PxLockEditor.SelectedObjectsAreLocked");
        
        // The background colour is painted only because the cards panel is also made opaque on the
        // next line.
        cards.setBackground(ImageBlender.LIGHT_ORANGE);
        cards.setOpaque(true);
        
        editorSheet.setHeaderText(new PixieHeaderText());
        
        // Replaces the panel's UI with a vertical gradient between two fixed colours.
        setUI(new VerticalGradientPanelUI(new Color(0xCADDEE), new Color(0x9DB9E1)));
    }
    
    protected int getDefaultMaximumWidth() {
        return 285;
    }
    
    /* (non-Javadoc)
     * @see com.t4l.doc.swing.Inspector#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
    }
    
    /**
     * Chooses the header from the selection. For example, three selected pages give three equal to
     * three, so the slideshow header is used. Two nodes that are both main images give the
     * page-options header. Any mix falls through to the superclass. An empty selection with zero
     * pages also matches the first test and gets the slideshow header.
     */
    static class PixieHeaderText extends EditorInspectorSheet.HeaderText {
        protected LocalizedString get(final Inspector inspector, final DocumentNode[] selection, final int numberOfSelectedPages,
                final int numberOfSelectedClipArts, final int numberOfSelectedButtons, final int numberOfSelectedTextBoxes,
                final int numberOfSelectedAudios, final int numberOfSelectedShapes, final int numberOfSelectedTransitions,
                final int numberOfSelectedImages) {
            
            if (selection.length == numberOfSelectedPages) {
                return new LocalizedString.Basic("PixieInspector.slideshowOptionsHeader");
            } else {
                // Despite its name, this counts how many selected nodes are main images.
                int isMainImage = 0;
                for (int i = 0; i < selection.length; i++) {
                    if (Pixie.isMainImage(selection[i])) {
                        isMainImage++;
                    }
                }
                if (isMainImage == selection.length) {
                    return new LocalizedString.Basic("WebBlenderInspector.pageOptionsHeader");
                } else {
                    return super.get(inspector, selection, numberOfSelectedPages, numberOfSelectedClipArts,
                            numberOfSelectedButtons, numberOfSelectedTextBoxes, numberOfSelectedAudios, numberOfSelectedShapes,
                            numberOfSelectedTransitions, numberOfSelectedImages);
                }
            }
        }
    }
    
    public LibraryPanel getLibrary() {
        return pixieFrame.getLibraryPanel();
    }
    
    /**
     * @return the concrete instance of the editor for sound objects.
     */
    public PxSoundEditor getSoundEditor() {
    	return pxSoundEditor;
    	}
    
    Editor[] growFlipRotate;
    
    /**
     * Builds the inspector's editors; the returned order is the order of the add calls, not the
     * order of construction. When Debugger.isDebugging() is true, each timed block resets t and
     * prints the elapsed milliseconds. Some blocks span several constructions. The one labelled
     * PxFontEditor also covers the grouping and page-fill editors. The one labelled
     * PxFlipRotateEditor runs from the text compound through the grow, rotate and flip compound.
     */
    public Editor[] createEditors() {
        boolean debug = false;
        debug = debug || Debugger.isDebugging();
        long t = 0;
        
        PixieFrame pixieFrame = (PixieFrame) appFrame;
        Vector<Editor> editors = new Vector<Editor>();
        t = System.currentTimeMillis();
        // The lock and order editors are created early but added much later, after the text
        // compound and alignment editor.
        PxLockEditor pxLockEditor = new PxLockEditor(pixieFrame);
        if (debug)
            System.out.println("PxLockEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        Editor pxOrderEditor = new PxOrderEditor(pixieFrame);
        if (debug)
            System.out.println("PxOrderEditor: " + (System.currentTimeMillis() - t));
        editors.add(new EditMenuEditor(pixieFrame, pixieFrame.actions.cut, pixieFrame.actions.copy, pixieFrame.actions.paste, null,
                null, null));
        t = System.currentTimeMillis();
        Editor pxAlignmentEditor = new PxAlignmentEditor(pixieFrame);
        if (debug)
            System.out.println("PxAlignmentEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        Editor pixieGroupingEditor = new PixieGroupingEditor(pixieFrame);
        editors.add(new PixiePageFillEditor(pixieFrame));
        Editor pxFontEditor = new PxFontEditor(pixieFrame);
        if (debug)
            System.out.println("PxFontEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        Editor pxTextAlignmentEditor = new PxTextAlignmentEditor(pixieFrame);
        if (debug)
            System.out.println("PxTextAlignmentEditor: " + (System.currentTimeMillis() - t));
        Editor pixieConvertToStickerEditor = new ConvertToGroupEditor(pixieFrame, "PixieEditingPanel.ConvertToSticker");
        
        t = System.currentTimeMillis();
        Editor pixieTextBoxEditor = new PixieTextBoxEditor(pixieFrame);
        if (debug)
            System.out.println("PixieTextBubbleEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        // This instance is added on its own here and again inside the text compound, so it appears
        // twice in the editor tree.
        Editor spellCheckEditor = new SpellCheckEditor(pixieFrame);
        if (debug)
            System.out.println("SpellCheckEditor: " + (System.currentTimeMillis() - t));
        editors.add(spellCheckEditor);
        
        t = System.currentTimeMillis();
        Editor pixieProtectedEditor = new PixieProtectedEditor(pixieFrame);
        if (debug)
            System.out.println("PixieProtectedEditor: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        // Font, text alignment, convert-to-sticker, text box and spell-check editing are combined
        // into a single compound entry.
        Editor textEditor = new CompoundObjectEditor(new Editor[] { pxFontEditor, pxTextAlignmentEditor,
                pixieConvertToStickerEditor, pixieTextBoxEditor, spellCheckEditor,  });
        editors.add(textEditor);
        
         editors.add(pxAlignmentEditor);
        editors.add(pxOrderEditor);
        editors.add(pxLockEditor);
        editors.add(new BasicWritingLinesEditor(pixieFrame));
        
        editors.add(new PxCloneableEditor(pixieFrame));
        editors.add(pixieProtectedEditor);
        editors.add(new PixieScalingEditor(pixieFrame));
        
        editors.add(pixieGroupingEditor);
        
        // Grow, rotate and flip are combined into one compound entry.
        editors.add(new CompoundObjectEditor(new PxGrowEditor(pixieFrame), 
                new PxRotatableEditor(pixieFrame) ,
                new PxFlipEditor(pixieFrame)));
        if (debug)
            System.out.println("PxFlipRotateEditor: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        editors.add(new PixieEffectsEditor(pixieFrame));
        if (debug)
            System.out.println("PixieEffectsEditor: " + (System.currentTimeMillis() - t));
        // The student name editor is included only when Pixie.isHE() is false.
        if (!Pixie.isHE()) {
        	editors.add(new PixieStudentNameEditor(pixieFrame));
        	}
        editors.add(new PixieInstructionEditor(pixieFrame));
        t = System.currentTimeMillis();
        // Stored in the field as well as the list so getSoundEditor can hand out this same
        // instance.
        pxSoundEditor = new PxSoundEditor(pixieFrame);
        editors.add(pxSoundEditor);
        if (debug)
            System.out.println("PxSoundEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        editors.add(new PixieShadowEditor(pixieFrame));
        if (debug)
            System.out.println("PixieShadowEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        Editor glue = new PxGlueEditor(pixieFrame);
        if (debug)
            System.out.println("PxGlueEditor: " + (System.currentTimeMillis() - t));
        t = System.currentTimeMillis();
        editors.add(glue);
        editors.add(new PxFontFillEditor(pixieFrame));
        if (debug)
            System.out.println("PxFontFillEditor: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        editors.add(new PxColorObservableEditor(pixieFrame));
        if (debug)
            System.out.println("PxColorObservableEditor: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        editors.add(new PxMakeBackgroundImage(pixieFrame, "PixieEditingPanel.AnchorAll"));
        if (debug)
            System.out.println("PxMakeBackgroundImage: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        editors.add(new PxNameEditor(pixieFrame));
        if (debug)
            System.out.println("PxNameEditor: " + (System.currentTimeMillis() - t));
        
        t = System.currentTimeMillis();
        editors.add(new BasicRendererDebugEditor(pixieFrame));
        
        // The splash text is cleared once every editor has been constructed.
        SplashScreen.setDisplayText("");
        
        return editors.toArray(new Editor[editors.size()]);
    }
    
    /**
     * Menu display keeps the superclass answer unchanged. Every other display type also requires
     * the DEFAULT inspector mode. For example, if the superclass says true but the mode is
     * LIBRARY, a non-menu display gets false.
     */
    protected boolean shouldDisplayLockedControls(final boolean allPagesSelected, final com.t4l.doc.swing.Inspector.DisplayType displayType) {
        boolean ret = super.shouldDisplayLockedControls(allPagesSelected, displayType);

        if (DisplayType.MENU.equals(displayType)) {
            return ret;
        }
        return ret && PixieFrame.InspectorMode.DEFAULT.equals(pixieFrame.getInspectorMode());
    }

    protected void doVisualCanvasPanelPropertyChange(final java.beans.PropertyChangeEvent evt) {
        super.doVisualCanvasPanelPropertyChange(evt);
        // Only "mode" changes refresh the paint tools. The refresh goes through
        // MiscAWT.invokeLater so it runs after the current event is handled. The cast assumes
        // getSheet returns a PixiePaintToolsSheet for that class.
        if ("mode".equals(evt.getPropertyName())) {
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    PixiePaintToolsSheet paintTools = (PixiePaintToolsSheet) getSheet(PixiePaintToolsSheet.class);
                    paintTools.updateControls();
                }
            });
        }
    }
    
    /**
     * Returns true only when the selection contains a main image and the action manager reports
     * its lock properties as unavailable. A selection without a main image always yields false.
     */
    private boolean isPaintLayerLocked() {
        DocumentNode[] selection = appFrame.getSelectionModel().getSelection();
        VisualImage mainImage = Pixie.getMainImage(selection);
        if (mainImage != null) {
            if (!appFrame.getActionManager().areLocksAvailable(-1L, DocumentNodeLock.lockProperties("lockSheetDummy",
                    mainImage))) {
                return true;
            }
        }
        return false;
    }

}
