/*
 * Shows the other members of the frame's collaboration group as a sorted list of rows, each with a
 * button that blocks that member. Any change to the users list schedules a full rebuild of the
 * rows on the event thread, so code that fills or trims the list on a worker thread updates the
 * view indirectly. refreshUserList fetches the members again off the event thread while a spinning
 * progress bar is visible. Blocking also runs on its own thread and removes the member from the
 * list once the group accepts the block.
 */
package com.t4l.doc.swing;

import com.google.common.collect.Lists;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.Collaborator;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.plaf.RoundRectButtonUI;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class CollaborationShowTeamPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	ApplicationFrame frame;
	
	/**
	 * One row: the member's name and a block button that acts on this member only.
	 */
	class UserPanel extends JComponent {
		
		private static final long serialVersionUID = 1L;
		Collaborator user;
		JLabel label = new JLabel();
		LocalizedButton blockButton = new LocalizedButton("Pixie.showTeam.blockButton");
		
		UserPanel(Collaborator user) {
			super();
			this.user = user;
			
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;	c.gridy = 0;	c.weightx = 1.0;	c.weighty = 0.0;	c.insets = new Insets(5,5,5,5);
				c.fill = GridBagConstraints.HORIZONTAL;
				add(label, c);
			c.weightx = 0.0;  	c.gridx++;		c.fill = GridBagConstraints.NONE;	c.anchor = GridBagConstraints.EAST;
				add(blockButton, c);
			label.setText(user.toString());

			if (OSTricks.usingMac) {
				blockButton.setUI(new RoundRectButtonUI());
			}

			blockButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Blocking runs on a new thread so any wait inside the group call does not
					// freeze the event thread.
					Thread thread = new Thread() {
						@Override
						public void run() {
							blockUsers(new Collaborator[] { UserPanel.this.user });
						}
					};
					thread.start();
				}
			});
		}
		
	}
	
	/**
	 * Written from worker threads and read on the event thread; the view reads it only through the
	 * snapshot taken in updateGUIList.
	 */
	ObservableList<Collaborator> users = new ObservableList<Collaborator>();
	JProgressBar progressBar = SpinningProgressBarUI.create();
	
	Runnable updateUserListRunnable = new Runnable() {
		public void run() {
			updateGUIList();
		}
	};
	
	public CollaborationShowTeamPanel(ApplicationFrame appFrame) {
		super();
		this.frame = appFrame;
		
		// Every add, remove or change posts the same rebuild, so several quick changes can cause
		// several full rebuilds.
		users.addSynchronizedListener(new ListDataListener() {
			public void contentsChanged(ListDataEvent e) {
				MiscAWT.invokeLater(updateUserListRunnable);
			}
			public void intervalAdded(ListDataEvent e) {
				contentsChanged(e);
			}
			public void intervalRemoved(ListDataEvent e) {
				contentsChanged(e);
			}
		}, false);
		
		installUI();
	}
	
	/**
	 * Field initializers run before the constructor body, so installUI can use these even though
	 * they are declared after the constructor.
	 */
	JPanel userList = new JPanel(new GridBagLayout());
	JScrollPane scrollPane = new JScrollPane(userList);
	JTextArea description = new LocalizedTextArea("Pixie.showTeam.description");

	protected void installUI() {
		
		setLayout(new GridBagLayout());
		
		description.setEditable(false);
		description.setWrapStyleWord(true);
		description.setLineWrap(true);
		description.setOpaque(false);
		description.setFont(UIManager.getFont("Label.font"));

		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;	c.gridy = 0;	c.weightx = 1.0;	c.weighty = 1.0;
			c.insets = new Insets(10, 10, 10, 10);	c.fill = GridBagConstraints.HORIZONTAL;
			add(description, c);
		c.gridx++;		c.fill = GridBagConstraints.NONE;
			add(progressBar, c);
		c.gridx = 0;	c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridy++;  c.weighty = 1.0;	c.fill = GridBagConstraints.BOTH;
			add(scrollPane, c);

		scrollPane.setPreferredSize(new Dimension(300,200));
		scrollPane.setMinimumSize(new Dimension(300,200));
		userList.setBackground(Color.white);
	}

	/**
	 * Rebuilds every row from a copy of users, leaving out the local member, then adds a filler
	 * that takes the spare height so the rows stay at the top.
	 */
	protected void updateGUIList() {
		userList.removeAll();
		
		List<Collaborator> snapshot = Lists.newArrayList();
		snapshot.addAll(users);
		
		// sort alphabetically
		
		Collections.sort(snapshot, Collaborator.BY_USER_NAME );
		
		// put names on screen
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;	c.gridy = 0;	c.weightx = 1.0;	c.weighty = 0.0;	c.fill = GridBagConstraints.BOTH;	c.insets = new Insets(0,0,0,0);
		for(Collaborator user : snapshot) {
			// Comparing against the group's self member means the user is never offered a block of
			// themselves.
			if (user.equals( frame.getCollaborationGroup().getSelf() )) {
				continue;
			}
			userList.add(getPanel(user),c);
			c.gridy++;
		}
		
		c.weighty = 1.0;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		userList.add(fluff,c);
		
		userList.revalidate();
		revalidate();
	}
	
	protected JComponent getPanel(Collaborator user) {
		return new UserPanel(user);
	}
	
	/**
	 * Each member blocked without error is removed from users, which triggers a rebuild; a member
	 * whose block throws stays listed and the exception is only printed.
	 */
	protected void blockUsers(Collaborator[] users) {
		for(Collaborator user : users) {
			try {
				frame.getDocumentEditor().getCollaborationGroup().block(user);
				this.users.remove(user);
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * May be called from any thread: on the event thread it calls itself again on a new thread, so
	 * the member fetch never runs on the event thread.
	 */
	public void refreshUserList() {
		if(SwingUtilities.isEventDispatchThread()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					refreshUserList();
				}
			};
			thread.start();
		} else {
			MiscAWT.invokeLater(new Runnable() {
				public void run() {
					progressBar.setVisible(true);
				}
			});
			try {
				// Cleared first so getCollaborators fills an empty list; each change made here
				// also schedules a rebuild.
				users.clear();
				CollaborationGroup collaborationGroup = frame.getDocumentEditor().getCollaborationGroup();
				collaborationGroup.getCollaborators(users);
			} catch (CollaborationException e) {
				e.printStackTrace();
			} finally {
				// Running this in finally hides the progress bar even when the fetch throws.
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						progressBar.setVisible(false);
					}
				});
			}
		}
	}
}
