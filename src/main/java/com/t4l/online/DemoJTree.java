/*
 * Shows a Swing tree whose cells get their own text and tooltips when a node wraps a Category.
 * Each constructor forwards to the matching JTree constructor and then installs MyRenderer as the
 * cell renderer. The renderer first lets DefaultTreeCellRenderer set up the label. For leaf
 * Category nodes it then replaces the text with the category name and uses the description as the
 * tooltip.
 */
package com.t4l.online;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * An extension of javax.swing.JTree to demonstrate one way to use the 
 * Category hierarchy.
 */
public class DemoJTree extends JTree {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by the class-taking constructor; it stays null for any class other than Category,
     * File or Comment.
     */
    private Class objClass = null;


    public DemoJTree() {
        super();
        this.initializeCellRenderer();
    }
    public DemoJTree(Object[] value) {
        super(value);
        this.initializeCellRenderer();
    }
    public DemoJTree(Vector<?> value) {
        super(value);
        this.initializeCellRenderer();
    }
    public DemoJTree(Hashtable<?, ?> value) {
        super(value);
        this.initializeCellRenderer();
    }
    public DemoJTree(TreeNode root) {
        super(root);
        this.initializeCellRenderer();
    }
    public DemoJTree(TreeModel newModel) {
        super(newModel);
        this.initializeCellRenderer();
    }
    public DemoJTree(TreeNode root, boolean asksAllowsChildren) {
        super(root, asksAllowsChildren);
        this.initializeCellRenderer();
    }
    public DemoJTree(TreeNode rootNode, Class objClass) {
        super(rootNode);
        if(  objClass == Category.class ||
            objClass == File.class ||
            objClass == Comment.class   )
            this.objClass = objClass;
        this.initializeCellRenderer();
    }

    private void initializeCellRenderer() {
        // Each tree gets its own renderer instance, an inner class bound to this tree.
        setCellRenderer( new MyRenderer() );
    }

    class MyRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;
        public MyRenderer() { super(); }
        public Component getTreeCellRendererComponent(
                            JTree tree, 
                            Object value, 
                            boolean sel, 
                            boolean expanded, 
                            boolean leaf, 
                            int row, 
                            boolean hasFocus) {

            // The superclass call must come first: it sets the default text, icon and colours,
            // which the code below then overrides for Category leaves.
            super.getTreeCellRendererComponent( 
                    tree, value, sel, expanded, leaf, row, hasFocus );
            
            // Nodes that are not a DefaultMutableTreeNode holding a Category keep the superclass
            // rendering, whatever objClass is.
            if( !(value instanceof DefaultMutableTreeNode)
                    || !(((DefaultMutableTreeNode) value).getUserObject() instanceof Category) ) {
                // Clearing the tooltip matters because one renderer component is reused for every
                // cell and would otherwise keep the last Category's description.
                setToolTipText( null );
                return this;
            }
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
            Category objInstance = (Category) node.getUserObject();
            // This trace line goes to standard output each time a Category cell is rendered.
            System.out.println(
                "In DemoJTree.DefaultTreeCellRenderer.getTreeCellRendererComponent...\n"
                        + "   name = \"" + objInstance.getName() + "\"" );
            // Only leaves show the bare name; a branch keeps the superclass text, which for a
            // DefaultMutableTreeNode is its user object's toString, such as Category[Math,id=12].
            if( leaf ) {
                setText( objInstance.getName() );
                setToolTipText( objInstance.getDesc() );
            } else {
                setToolTipText( null );
            }
            return this;
        }
    }


}
