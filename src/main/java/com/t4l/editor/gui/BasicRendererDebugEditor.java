/*
 * Shows a read-only text report on the renderer snapshots of the selected visual members. The
 * report is rebuilt from scratch each time updateComponents runs, including when Refresh is
 * pressed. The editor takes a selection only while the debug mask is on and every selected node is
 * a VisualMember. It creates no update model of its own.
 */
package com.t4l.editor.gui;

import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.renderer.RendererSnapshot;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;

/**
 * A developer's section of the inspector, shown while the debug mask
 * SHOW_RENDERER_IN_INSPECTOR is on: it lists the renderer snapshots of the selected members,
 * with their variation, view, subscribers and cache state.
 */
public class BasicRendererDebugEditor extends Editor {

	/**
	 * The text is read-only, wrapped and monospaced at 10 points, so the indented snapshot lines
	 * stay aligned.
	 */
	JTextArea textArea = new JTextArea(8, 24);
	JButton refreshButton = new JButton("Refresh");

	public BasicRendererDebugEditor(ApplicationFrame appFrame) {
		super(appFrame);
		textArea.setEditable(false);
		textArea.setLineWrap(true);
		textArea.setFont(new Font("Monospaced", Font.PLAIN, 10));
		// Pressing Refresh rebuilds the report from the current snapshots; nothing else in this
		// class schedules a rebuild.
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateComponents();
			}
		});
	}

	@Override
	public boolean acceptsSelection() {
		// The mask is tested first, so while it is off the selection is never examined.
		return Debugger.Mask.SHOW_RENDERER_IN_INSPECTOR.isActive() && acceptsAllInSelection(true);
	}

	@Override
	public boolean acceptsObject(DocumentNode o) {
		return o instanceof VisualMember;
	}

	@Override
	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public JComponent[][] getComponents() {
		return new JComponent[][] { { textArea }, { refreshButton } };
	}

	@Override
	public void updateComponents() {
		StringBuffer sb = new StringBuffer();
		sb.append("All snapshots: " + RendererSnapshot.getAllSnapshots().size());
		DocumentNode[] selection = getSelection();
		// A null selection leaves only the total count line, and nodes that are not VisualMembers
		// add nothing.
		for (int a = 0; selection != null && a < selection.length; a++) {
			if (!(selection[a] instanceof VisualMember)) continue;
			VisualMember m = (VisualMember) selection[a];
			Set<RendererSnapshot> snapshots = RendererSnapshot.getCurrentSnapshots(m, false);
			sb.append("\n\n" + m.getClass().getSimpleName() + " " + m.getUniqueID() + ": "
					+ (snapshots == null ? 0 : snapshots.size()) + " snapshot(s)");
			// A member without snapshots still gets its header line, reading "0 snapshot(s)".
			if (snapshots == null) continue;
			for (Iterator<RendererSnapshot> i = snapshots.iterator(); i.hasNext();) {
				RendererSnapshot s = i.next();
				BufferedImage image = s.getImage();
				sb.append("\n- " + s.getMasterID() + " " + s.getVariation());
				sb.append("\n  view " + s.getView());
				sb.append("\n  members " + s.getSubscribedMemberCount() + ", cached " + s.isCached());
				// Size and file name are added only when present; a 200 by 100 image adds ", image
				// 200x100".
				if (image != null)
					sb.append(", image " + image.getWidth() + "x" + image.getHeight());
				if (s.getFile() != null)
					sb.append(", file " + s.getFile().getName());
			}
		}
		// The whole text is replaced, so the report never keeps lines from an earlier run.
		textArea.setText(sb.toString());
	}
}
