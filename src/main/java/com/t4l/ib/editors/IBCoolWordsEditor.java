/*
 * Turns the selected text boxes into cool words: the image layer directly below the leading
 * selection is painted into a canvas-sized texture, which becomes the fill of every selected text
 * box. A text box may be selected directly or through the scroll pane that wraps it, in which case
 * the pane's first child is used. The fill changes, plus removal of the source image when the
 * clearing preference is on, go through the document's action manager, combined into one action
 * when there is more than one. The panel offers a single toolbar button that runs makeCoolWords,
 * and the editor shows only in the default workspace mode.
 */
package com.t4l.ib.editors;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.CoolWordsEditor;
import com.t4l.editor.Editor;
import com.t4l.ib.ImageBlender;
import com.t4l.ib.ImageBlenderFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

public class IBCoolWordsEditor extends CoolWordsEditor {
    
    /**
     * A non-floating toolbar tinted light orange, holding one button whose action listener calls
     * makeCoolWords.
     */
    class SimplePanel extends JPanel {     

        private static final long serialVersionUID = 1L;
        JButton button;
        ActionListener  actionListener =  new ActionListener() {
            public void actionPerformed(ActionEvent e) { makeCoolWords(); }
        };

        
        public SimplePanel() 
        { 
            super(new GridBagLayout());
            
            ImageIcon coolwordIcon
                    = ImageUtilities.getIcon(ImageBlender.class.getResource("resources/panelCoolWords.png"));
            button = new ToolbarButton(coolwordIcon, "IBCoolWordsEditor.CoolWord");

            button.setVerticalAlignment(AbstractButton.CENTER);
            button.setVerticalTextPosition(AbstractButton.CENTER);
            button.setHorizontalAlignment(SwingConstants.LEADING);
            button.setHorizontalTextPosition(SwingConstants.TRAILING);
            button.setOpaque(false);
            
            JToolBar weeToolbar = new JToolBar();
            weeToolbar.setFloatable(false);
            weeToolbar.setBackground(ImageBlender.LIGHT_ORANGE);
            weeToolbar.add(button);
            MiscAWT.tintPanel(weeToolbar, ImageBlender.LIGHT_ORANGE);

            button.addActionListener(actionListener);
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 1;
            c.fill = GridBagConstraints.NONE;
            c.insets = normalInsets;
            c.anchor = GridBagConstraints.WEST;
            add(weeToolbar, c);
            button.setBorderPainted(false);
            
        }        
    }

    SimplePanel simplePanel = new  SimplePanel();
    /**
     * Keeps its own reference to the frame, which the methods below use to reach the canvas, the
     * selection model and the document editor.
     */
    public IBCoolWordsEditor(ApplicationFrame frame)  { super(frame); this.frame = frame; }
        
    public JComponent[][] getComponents() { return new JComponent[][] { { simplePanel } }; }
    
    ApplicationFrame frame;
    
    /**
     * Collects, in selection order, each selected object that is a VisualScrollPane or a
     * VisualTextBox and skips everything else. It returns an empty array when nothing matches.
     */
    public VisualMember[] getTextBoxes()
    {
        Vector<VisualMember> result = new Vector<VisualMember>();
        Object[] selection = getSelectionModel().getSelection();
        for (int idx=0;idx<selection.length;idx++)
        {
            if (selection[idx] instanceof VisualScrollPane) {
                result.add((VisualMember)selection[idx]);                    
            }
            if (selection[idx] instanceof VisualTextBox) {
                result.add((VisualMember)selection[idx]);                    
            }
        }
        return result.toArray(new VisualMember[result.size()]);
    }
    
    /**
     * Finds the top-level node one position beneath the leading selection by subtracting one from
     * the first index of its tree position: a leading selection at [3] gives the object at [2].
     * Returns null when the position is null or empty, when nothing is found or the canvas itself
     * is found, and when any exception occurs, including a leading selection that is not a
     * DocumentNode or a result that is not a VisualMember.
     */
    public VisualMember getMemberBelowSelected()
    {
        VisualCanvas canvas = frame.getCanvas();
        SelectionModel selectionModel = frame.getSelectionModel();
        Object leading = selectionModel.getLeadingSelection();
        
        try {
            int pos[] = ((DocumentNode)leading).getTreePosition();
            if (pos == null || pos.length == 0) return null;
            Object below = canvas.getDocument().getObjectAtPosition(new int[] { pos[0] - 1 });
            
            if (below == null) return null;
            if (below == canvas) return null;
            return (VisualMember) below;
        } 
        catch (Exception e) { return null; }
    }
    
    public void makeCoolWords()
    {
        VisualCanvas canvas = frame.getCanvas();
        VisualMember vm = getMemberBelowSelected();
        // Both an image below and at least one text box are needed; otherwise nothing changes.
        if (vm == null) return;
        if (!(vm instanceof VisualImage)) return;

        VisualMember[] textboxes = getTextBoxes();
        if (textboxes == null || textboxes.length == 0) return;
        
        // Done before painting, so the texture is drawn from the image as rasterizeAndExpand
        // leaves it.
        if (frame instanceof ImageBlenderFrame)
        {
            ImageBlenderFrame ibf = (ImageBlenderFrame) frame;
            ibf.rasterizeAndExpand(frame.getDocumentEditor(), (VisualImage) vm);
        }
        
        // The scratch image matches the canvas size, so pixel positions in the texture line up
        // with canvas coordinates.
        BufferedImage bi = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        VisualImage vi = (VisualImage) vm;
        Graphics2D g = bi.createGraphics();
        g.setRenderingHints(VisualComponent.qualityHints);
        vi.paint(g, true);
        g.dispose();
        bi.flush();
        // Copies the pixel data into an image of its own before the scratch buffer is handed back
        // by checkinImage on the next line.
        BufferedImage texture = new BufferedImage(bi.getColorModel(), bi.copyData(null), bi.isAlphaPremultiplied(), null);
        ImageUtilities.checkinImage(bi);
        
        for (int idx=0;idx<textboxes.length;idx++) {
            VisualTextBox textBox;
            // A scroll pane is unwrapped to its first child, which is cast to VisualTextBox; any
            // other type throws a RuntimeException naming its class.
            if (textboxes[idx] instanceof VisualTextBox) 
                textBox = (VisualTextBox) textboxes[idx];
            else if (textboxes[idx] instanceof VisualScrollPane)
                textBox = (VisualTextBox) ((VisualScrollPane) textboxes[idx]).getChildAt(0);
            else 
                throw new RuntimeException("Unrecognized text box type: " + textboxes[idx].getClass().getName());
            // A text box that is being edited leaves editing when the second element of its
            // selection is -1; otherwise editing continues.
            if (textBox.isEditing())
            {
                int[] selection = textBox.getSelection();
                if (selection[1] == -1) 
                    textBox.setEditing(false,false);
            }
        }
        
        DocumentEditor docEditor = frame.getDocumentEditor();
        Vector actions =  new Vector();
        
        try {
            // Also replaces each scroll pane in textboxes with its inner text box. The fill is
            // then set on the text box itself, and the selection applied after the combined action
            // names text boxes.
            for (int idx=0;idx<textboxes.length;idx++) {
                float x = (float)textboxes[idx].getBounds().getX(); 
                float y = (float)textboxes[idx].getBounds().getY();
                if (textboxes[idx] instanceof VisualScrollPane) {
                    x += (float)((VisualScrollPane) textboxes[idx]).getInsets().left;
                    y += (float)((VisualScrollPane) textboxes[idx]).getInsets().top;
                    textboxes[idx] = (VisualMember) ((VisualScrollPane) textboxes[idx]).getChildAt(0);
                }
                // The texture is anchored to the whole canvas rectangle at the origin, matching
                // how the texture image was painted.
                Rectangle2D r = new Rectangle2D.Float(0,0,canvas.getWidth(), canvas.getHeight());
                CachingTexturePaint tp = new CachingTexturePaint(texture, r);
                SetFillAction action = new SetFillAction(docEditor.getActionManager().newActionContext(), 
                                            new DocumentNode[] { textboxes[idx] },  tp,null);
                actions.add(action);
            }
        } catch (LockedException e) {
        }
        
        
        
        try {
            // The remove action is added last, after every fill action.
            if (isClearingImage())
            {
                RemoveAction action = new RemoveAction(
                        docEditor.getActionManager().newActionContext(),
                        new DocumentNode[] { vm }
                        );

                actions.add(action);            
            }
            // A single action is performed on its own. With more, for example two text boxes plus
            // the removal giving three, they go into one CombinedAction that also selects the text
            // boxes afterwards.
            if (actions.size() == 1)
                docEditor.getActionManager().perform((Action) actions.get(0));
            else {
                CombinedAction action = new CombinedAction(
                        docEditor.getActionManager().newActionContext(),
                        actions
                        );
                action.setSelectionAfterAction(textboxes);
                docEditor.getActionManager().perform(action);
            }            
        } catch (LockedException e) {
        }
    }
    
    
        
    public boolean isClearingImage()
    {
        // Defaults to true, so the source image is removed unless the roaming preference turns
        // this off.
        return PreferenceManager.roaming.getBoolean("imageblender.clearImageAfterMakingCoolWord", true);
    }
    
    public void updateComponents() {}

    /**
     * Shows only when a canvas panel exists, it is in the default mode and an object lies below
     * the leading selection; in that case the superclass makes the final decision.
     */
    public boolean shouldShow() {
        if (frame.getVisualCanvasPanel() == null) return false;
        if (frame.getVisualCanvasPanel().getMode() == ScrollablePreview.DEFAULT_MODE)
        {
            if (getMemberBelowSelected() == null) return false;
            return super.shouldShow();
        }
        return false;
    }

    
}
