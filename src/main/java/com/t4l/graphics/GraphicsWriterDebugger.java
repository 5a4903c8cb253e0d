/*
 * Builds a window from the instructions a GraphicsWriter hands over. A list sits on the left, a
 * panel on the right replays them, and a text area below prints where the selected one came from.
 * Selecting in the list drives the rest: the listener rewrites the text area and repaints the
 * panel, and the panel's paint reads the list selection to decide how many instructions to replay.
 * The instruction array is read once in the constructor and shared by the list, the panel and the
 * listener, so their indexes refer to the same entries.
 */
package com.t4l.graphics;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A window that shows what a {@link GraphicsWriter} recorded: the list of
 * instructions, the picture they make up to the selected one (which is
 * outlined in red), and where the selected one was drawn from.
 */
public class GraphicsWriterDebugger extends JFrame {
	private static final long serialVersionUID = 1L;

	final GraphicInstruction[] instructions;
	final JList<GraphicInstruction> list;
	final JTextArea origin = new JTextArea(8, 60);

	final JPanel preview = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int selected = list.getSelectedIndex();
			// With nothing selected, last is the final index and the whole recording is replayed.
			// With index 3 selected, instructions 0 through 3 are painted. An empty array gives
			// last = -1, and the loop paints nothing.
			int last = (selected < 0) ? instructions.length - 1 : selected;
			Graphics2D g2 = (Graphics2D) g;
			for (int i = 0; i <= last; i++) {
				instructions[i].paint(g2);
			}
			if (selected >= 0) {
				GraphicInstruction i = instructions[selected];
				g2.setColor(Color.red);
				g2.setStroke(new BasicStroke(1));
				// The outline is the instruction's bounds mapped through its own transform, so it
				// sits where the instruction drew rather than in raw user space.
				g2.draw(i.getTransform().createTransformedShape(i.getBounds()));
			}
		}
	};

	public GraphicsWriterDebugger(GraphicsWriter writer) {
		super("Painting Instructions");
		// The array is kept for the window's life; the list, the preview and the selection
		// listener all index into it.
		instructions = writer.getInstructions(false);
		list = new JList<GraphicInstruction>(instructions);
		origin.setEditable(false);

		// This starts as an empty rectangle at the origin and grows by union with each transformed
		// bounds, so getMaxX and getMaxY give the far edge of everything drawn.
		Rectangle2D bounds = new Rectangle2D.Double();
		for (GraphicInstruction i : instructions) {
			bounds.add(i.getTransform().createTransformedShape(i.getBounds()).getBounds2D());
		}
		preview.setBackground(Color.white);
		// The far corner is clamped to 100–1000 wide and 100–800 tall. For example, a drawing
		// reaching x=1500, y=40 gets a 1000×100 preview inside its scroll pane.
		preview.setPreferredSize(new Dimension((int) Math.min(1000, Math.max(100, bounds.getMaxX())),
				(int) Math.min(800, Math.max(100, bounds.getMaxY()))));

		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int selected = list.getSelectedIndex();
				StringBuffer text = new StringBuffer();
				if (selected >= 0) {
					GraphicInstruction i = instructions[selected];
					text.append(i).append('\n');
					StackTraceElement[] trace = i.getOrigin();
					if (trace != null) {
						for (StackTraceElement element : trace) {
							text.append("\tat ").append(element).append('\n');
						}
					}
				}
				origin.setText(text.toString());
				// Moving the caret to the start scrolls the text area to the instruction line
				// rather than to the end of a long trace.
				origin.setCaretPosition(0);
				// Repainting makes the preview replay up to the new selection and outline it.
				preview.repaint();
			}
		});

		JSplitPane top = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(list),
				new JScrollPane(preview));
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, new JScrollPane(origin));
		getContentPane().add(split, BorderLayout.CENTER);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}
}
