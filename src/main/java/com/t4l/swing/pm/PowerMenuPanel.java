/*
 * Presents the power menu as a panel laid over the application frame rather than as a separate
 * window. A transparent glass-pane component covers the frame's content area, and its layout puts
 * the menu panel just below the trigger button, filling the rest of that area. The glass pane's
 * mouse listener consumes events, closes the menu when the user presses outside the panel and, if
 * the press hit another enabled button, clicks that button after the menu closes. Showing the menu
 * resizes the glass pane and follows later resizes of the content pane until it is hidden; Escape
 * on the frame also hides it.
 */
package com.t4l.swing.pm;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ProjectEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

public class PowerMenuPanel extends PowerMenu {

    JPanel glassPane = new JPanel();
    JPanel panel = new JPanel();
    MouseInputAdapter mouseListener = new MouseInputAdapter() {

        // Tri-state: null before a press is seen or after a release has been handled, otherwise
        // whether the last press fell outside panel.
        Boolean clickedOutsidePanel = null;
        // The button to click once the menu closes; it stays null when the press hit the trigger
        // button itself, so pressing the trigger only closes the menu.
        AbstractButton externalButtonToClick = null;

        @Override
        public void mouseClicked(MouseEvent e) {
            process(e);
        }

        private void process(MouseEvent e) {
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                Point p = e.getPoint();
                // Converting to panel coordinates lets contains decide whether the press landed on
                // the menu panel.
                p = SwingUtilities.convertPoint(e.getComponent(), p, panel);
                clickedOutsidePanel = !panel.contains(p);
                if (clickedOutsidePanel) {
                    // use the content pane to find the component clicked
                    // since the menu bar is not a child of the content pane
                    Window w = SwingUtilities.getWindowAncestor(e.getComponent());
                    Component contentPane = ((JFrame) w).getContentPane();
                    p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), contentPane);
                    Component t;
                    // Walks up from the deepest component under the point until it reaches a
                    // button or runs out of parents, so a press on a button's inner child still
                    // finds the button.
                    for (t = SwingUtilities.getDeepestComponentAt(contentPane, p.x, p.y); t != null
                            && !(t instanceof AbstractButton); t = t.getParent()) {
                        ;
                    }
                    if (t instanceof AbstractButton) {
                        AbstractButton button = (AbstractButton) t;
                        // A press on a disabled button, or on no button, is consumed below and the
                        // menu closes on the following release instead.
                        if (button.isEnabled()) {
                            if (button != triggerButton) {
                                externalButtonToClick = button;
                            }
                            // Returning here skips the consume below, leaving this press
                            // unconsumed.
                            setVisible(false);
                            return;
                        }
                    }
                }
            }
            e.consume();
            // Only a release that follows a press outside the panel closes the menu;
            // clickedOutsidePanel is reset so later releases do nothing until the next press.
            if (e.getID() == MouseEvent.MOUSE_RELEASED && clickedOutsidePanel != null && clickedOutsidePanel) {
                setVisible(false);
                clickedOutsidePanel = null;
                if (externalButtonToClick != null) {
                    // The remembered button is clicked only after setVisible(false), so it acts
                    // with the menu already closed.
                    externalButtonToClick.doClick();
                    externalButtonToClick = null;
                }
            }
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            process(e);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
            process(e);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            process(e);
        }

        @Override
        public void mouseMoved(MouseEvent e) {
            process(e);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            process(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            process(e);
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            process(e);
        }

    };

    class MyLayoutManager implements LayoutManager {

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void layoutContainer(Container container) {
            // This manager lays out glassPane alone; panel is the only component it places, and
            // add and remove notifications are ignored.
            if (container != glassPane)
                throw new IllegalArgumentException();
            // Example: a trigger 24 pixels tall whose top sits at y 10 in glass-pane coordinates
            // gives y 34, so panel gets bounds (0, 34, width, height minus 34).
            Rectangle r = new Rectangle(0, 0, triggerButton.getWidth(), triggerButton.getHeight());
            r = SwingUtilities.convertRectangle(triggerButton, r, glassPane);
            int y = r.y + r.height;
            panel.setBounds(0, y, container.getWidth(), container.getHeight() - y);
            panel.validate();
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            return new Dimension(10, 10);
        }

        @Override
        public Dimension preferredLayoutSize(Container container) {
            return new Dimension(100, 100);
        }

        @Override
        public void removeLayoutComponent(Component c) {
        }

    }

    protected final ApplicationFrame<?> appFrame;

    protected PowerMenuPanel(ApplicationFrame<?> appFrame, AbstractButton trigger) {
        super(trigger);
        this.appFrame = appFrame;
        glassPane.setVisible(false);
        glassPane.setOpaque(false);

        // The inherited install fills panel with the menu contents before it goes onto the glass
        // pane.
        install(panel);
        panel.setOpaque(true);

        // Registered for both ordinary and motion events so that presses, releases, moves and
        // drags over the glass pane all reach process.
        glassPane.addMouseListener(mouseListener);
        glassPane.addMouseMotionListener(mouseListener);
        glassPane.setLayout(new MyLayoutManager());
        glassPane.add(panel);

        AbstractAction escapeAction = new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (isVisible()) {
                    setVisible(false);
                }
            }
        };
        // Bound on the frame's root pane with WHEN_IN_FOCUSED_WINDOW, so Escape closes the menu
        // whichever component in the frame has focus; SubpanelExecutor looks this action up by the
        // same "escape" name.
        appFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                "escape");
        appFrame.getRootPane().getActionMap().put("escape", escapeAction);

        // The header is hidden in a PowerMenuPanel
        header.setVisible(false);
    }

    @Override
    protected int getHorizontalPadding() {
        // There is no header here, so no padding
        return 0;
    }

    @Override
    public Component getComponent() {
        return glassPane;
    }

    /**
     * Keeps the glass pane matching the frame while the menu is open; setVisible adds it on show
     * and removes it on hide.
     */
    private ComponentListener componentListener = new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
            resizeGlasspane();
        }
    };

    @Override
    public void setVisible(boolean b) {
        if (b) {
            resizeGlasspane();
            appFrame.getContentPane().addComponentListener(componentListener);
        } else {
            appFrame.getContentPane().removeComponentListener(componentListener);
        }

        if (indicatedButton != null) {
            // The indicated button may name a card through a client property; with no name, or
            // when the button is disabled, the "empty" card is shown.
            Object key = indicatedButton.getClientProperty("menu.subpanel.cardLayout.id");
            if (key == null || !indicatedButton.isEnabled()) {
                key = "empty";
            }
            cardLayout.show(cardPanel, key.toString());
        }

        glassPane.setVisible(b);

        // Called on both show and hide, so the frame's controls can follow the menu's state.
        appFrame.updateControls();
    }

    public void resizeGlasspane() {
        Window w = SwingUtilities.getWindowAncestor(triggerButton);
        Insets i = w.getInsets();
        // Example: an 800 by 600 window with a 22 pixel top inset and no others gives a glass pane
        // of 800 by 578 at the origin.
        glassPane.setBounds(new Rectangle(0, 0, w.getWidth() - i.left - i.right, w.getHeight() - i.top - i.bottom));
        glassPane.revalidate();
    }

    @Override
    protected void updateControls() {
    }

    public class CurrentProjectOptions extends JPanel {
        private static final long serialVersionUID = 1L;

        private ProjectEditor projectEditor;
        private JPanel overviewPanel;
        private JPanel optionsPanel;

        public CurrentProjectOptions(ProjectEditor projectEditor) {
            super(new GridBagLayout());
            this.projectEditor = projectEditor;
            overviewPanel = new JPanel(new GridBagLayout());
            optionsPanel = new JPanel(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            // The overview and options columns take no extra width; the transparent filler in
            // column 2 has weightx 1 and absorbs the rest, keeping both columns at the left.
            gbc.weightx = 0;
            gbc.weighty = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridx = 0;
            gbc.gridy = 0;
            add(overviewPanel, gbc);
            gbc.gridx++;
            add(optionsPanel, gbc);
            gbc.gridx++;
            gbc.weightx = 1;
            JPanel fluff = new JPanel();
            fluff.setOpaque(false);
            add(fluff, gbc);

            projectEditor.addOverviewToInspector(new InspectorGridBagLayout(overviewPanel));
            projectEditor.addOptionsToInspector(new InspectorGridBagLayout(optionsPanel));

            // Refreshes the editor's components only when the panel goes from hidden to showing,
            // not on every hierarchy event; wasShowing carries the previous state between events.
            addHierarchyListener(new HierarchyListener() {
                boolean wasShowing = false;

                @Override
                public void hierarchyChanged(HierarchyEvent e) {
                    boolean isShowing = CurrentProjectOptions.this.isShowing();
                    if (!wasShowing && isShowing) {
                        CurrentProjectOptions.this.projectEditor.updateComponents();
                    }
                    wasShowing = CurrentProjectOptions.this.isShowing();
                }
            });

            // Fixes each column's preferred width at 400 pixels; their heights are stretched by
            // weighty 1 and fill BOTH.
            optionsPanel.setPreferredSize(new Dimension(400, 10));
            overviewPanel.setPreferredSize(new Dimension(400, 10));
            optionsPanel.setOpaque(false);
            overviewPanel.setOpaque(false);
        }
    }

}
