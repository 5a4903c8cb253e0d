/*
 * Runs the host side of a collaboration group. It publishes an "initial" resource that joiners
 * fetch: a snapshot of the saved document bytes and the current locks, tied to a loopback message
 * ID. Incoming messages are dispatched to one of two paths. Save requests run on a background
 * thread once the last received action has completed. Join and read requests are queued in
 * pendingJoinRequests. Each change to that queue marks it dirty and schedules a refresh on the
 * event dispatch thread, which opens, rebuilds or disposes an approval dialog. The dialog's
 * buttons send approval or denial messages back to each requester.
 */
package com.t4l.doc.collaboration;

import com.google.common.base.Objects;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.t4l.TechnicalException;
import com.t4l.action.ActionHandler;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.collaboration.CollaborationActionMessage;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.Collaborator;
import com.t4l.collaboration.jms.JMSCollaborationNetwork;
import com.t4l.collaboration.locking.HeldLock;
import com.t4l.collaboration.resource.CollaborationResourceGenerator;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.swing.AbstractDialog;
import com.t4l.swing.AbstractDialogFactory;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.QDialog;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CollaborationHost extends CollaborationService {

	/**
	 * Icons for the per-row approve and deny buttons built in formatApprovalRows; they are loaded
	 * once for the class and shared by every row.
	 */
	private static ImageIcon approveIcon = new ImageIcon(
			CollaborationHost.class
					.getResource("resources/pixieJoinTeam24.png"));
	private static ImageIcon denyIcon = new ImageIcon(CollaborationHost.class
			.getResource("resources/pixieLeaveTeam24.png"));

	/**
	 * Action ID from the most recent do-action message. doSave waits for the action manager to
	 * reach this ID, so a requested save includes every action received before the request.
	 */
	private String lastActionID;

	/**
	 * Separate monitor for building snapshots, so a slow snapshot does not hold the instance
	 * monitor that guards the pending-request methods.
	 */
	private final Object resourceLock = new Object();

	/**
	 * A requester paired with what it asked for. equals and hashCode cover both fields, so a
	 * cancel message rebuilds an equal instance that List.remove can match by value. One user with
	 * both a JOIN and a READ request has two distinct entries.
	 */
	public static class UserRequest {
		Collaborator user;
		UserRequestType requestType;

		public UserRequest(Collaborator user, UserRequestType requestType) {
			this.user = user;
			this.requestType = requestType;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this).add("user", user)
					.add("type", requestType).toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof UserRequest) {
				UserRequest rhs = (UserRequest) obj;
				return (Objects.equal(user, rhs.user) && Objects.equal(
						requestType, rhs.requestType));
			}
			return false;
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(user, requestType);
		}
	}

	/**
	 * Each constant carries the message types sent back to the requester when its request is
	 * approved or denied.
	 */
	enum UserRequestType {
		JOIN("USER_APPROVED_TO_JOIN", "USER_NOT_APPROVED_TO_JOIN"), READ(
				"USER_APPROVED_TO_READ", "USER_NOT_APPROVED_TO_READ");

		private final String approvalMessage, denialMessage;

		UserRequestType(String approvalMessage, String denialMessage) {
			this.approvalMessage = approvalMessage;
			this.denialMessage = denialMessage;
		}

		public String getApprovalMessage() {
			return approvalMessage;
		}

		public String getDenialMessage() {
			return denialMessage;
		}
	}

	/**
	 * Snapshot returned by the "initial" resource. The locks and document bytes reflect the state
	 * once every message up to and including the loopback message startingMessageID had been
	 * handled.
	 */
	@SuppressWarnings("serial")
	public static class GroupStartupInfo implements Serializable {
		public final String startingMessageID;
		public final Set<HeldLock> locks;
		public final byte[] documentBytes;

		public GroupStartupInfo(String messageID, Set<HeldLock> locks,
				byte[] bytes) {
			startingMessageID = messageID;
			this.locks = locks;
			documentBytes = bytes;
		}
	}

	/**
	 * The resource is published in the constructor, so joiners can request a snapshot as soon as
	 * the host exists.
	 */
	public CollaborationHost(final ApplicationFrame appFrame,
			final CollaborationGroup group) {
		super(appFrame, group);

		// Publish the resource required to join the collaboration
		group.publishResource("initial", "initial",
				new CollaborationResourceGenerator() {
					// Synchronized on a lock of its own so two joiners cannot build snapshots at the same
					// time. The steps must run in this order: drain earlier messages, pause, save,
					// read the locks, resume, then read the file. Without the pause, messages
					// arriving during the save could change the document or locks, and the
					// snapshot would no longer match startingMessageID.
					public Serializable getResource() throws Exception {
						synchronized (resourceLock) {

							// Pause the network until we have obtained the
							// document data

							// First, we must block until all previous messages
							// have been processed
							// We wait for a loopback, so that we don't resume
							// the network until all previous messages have been
							// handled
							final CollaborationMessage message = new CollaborationMessage(
									group.getSelf(), "foo", "");
							// Sends the message to the group and waits, with a limit of 1000, for
							// it to loop back. Seeing our own message return means every earlier
							// message has been handled. onTimeout throws, so getResource fails
							// before the network is ever paused.
							new JMSCollaborationNetwork.Handshake(group, message, null, 1000) {
								@Override
								public boolean handleResponse(
										CollaborationMessage m) {
									// Other messages that arrive during the wait return false and
									// are not treated as the loopback.
									if (m.getMessageID().equals(
											message.getMessageID())) {
										// Pause the network to stop the message
										// flow
										group.pause();
										return true;
									}
									return false;
								}

								@Override
								public boolean onTimeout()
										throws CollaborationException {
									throw new CollaborationException(
											"Did not receive loopback message");
								}
							}.doHandshake();

							DocumentEditor docEditor = appFrame
									.getDocumentEditor();
							DocumentEditor.AbstractSaveModel saveModel = docEditor
									.getSaveModel();

							Set<HeldLock> locks;
							// The finally block resumes the network even if the save or the lock
							// read throws, so a failed snapshot cannot leave the group paused.
							try {
							// Now, prepare a save
							boolean requireSave = appFrame.getDocumentEditor()
									.isDirty();

							// For the share save model, a save is forced when no file exists even
							// after requireFile, because bytes are read from that file below.
							if (saveModel instanceof DocumentEditor.K12ShareSaveModel) {
								DocumentEditor.K12ShareSaveModel shareSaveModel = (DocumentEditor.K12ShareSaveModel) saveModel;
								shareSaveModel.requireFile();
								if (shareSaveModel.getFile() == null) {
									requireSave = true;
								}
							}

							if (requireSave) {
								TaskDescription taskDescription = new TaskDescription();
								taskDescription.setValue("statusBarOnly",
										"true");
								docEditor.requestSave(true, null);
							}

							// Locks are read while still paused, so they match the document state
							// the save captured.
							locks = docEditor
									.getCollaborationGroup().getCurrentLocks();
							} finally {

							// Resumes once the document and locks are captured. Reading the saved
							// file afterwards does not need the message flow stopped.
							group.resume();
							}

							File saved;
							// Only these two save models expose a file. Any other model throws
							// TechnicalException, which makes the resource request fail.
							if (saveModel instanceof DocumentEditor.FileSaveModel) {
								saved = ((DocumentEditor.FileSaveModel) saveModel).getFile();
							} else if (saveModel instanceof DocumentEditor.K12ShareSaveModel) {
								saved = ((DocumentEditor.K12ShareSaveModel) saveModel)
										.getFile();
							} else {
								throw new TechnicalException(
										"unexpected condition: "
												+ saveModel.getClass()
														.getName());
							}

							byte[] bytes = MiscIO.getBytesFromFile(saved);

							// The loopback message's ID marks where in the message stream this
							// snapshot was taken.
							return new GroupStartupInfo(
									message.getMessageID(), locks, bytes);
						}
					}

					public boolean isUniversal() {
						return true;
					}

					public boolean isPersistent() {
						return false;
					}
				});
	}

	/**
	 * Dispatches by message class first, then by type string. Among save messages, only DO_SAVE
	 * triggers a save. The four request and cancel types add or remove a queued request and mark
	 * the queue dirty. A cancel for a request that was never queued still triggers a refresh.
	 * Do-action messages only record their ID, and any other message is ignored.
	 */
	public void messageReceived(CollaborationMessage m) {

		if (m instanceof CollaborationMessage.CollaborationSaveMessage) {
			CollaborationMessage.CollaborationSaveMessage saveMsg = (CollaborationMessage.CollaborationSaveMessage) m;
			String type = saveMsg.getMessageType();
			if ("DO_SAVE".equals(type)) {
				doSave(saveMsg);
			}
		} else if (m.getMessageType().equals("USER_REQUESTING_TO_JOIN")) {
			addPendingJoinRequest(new UserRequest(m.getSource(),
					UserRequestType.JOIN));
		} else if (m.getMessageType().equals("USER_REQUEST_TO_JOIN_CANCELLED")) {
			removePendingJoinRequest(new UserRequest(m.getSource(),
					UserRequestType.JOIN), true);
		} else if (m.getMessageType().equals("USER_REQUESTING_TO_READ")) {
			addPendingJoinRequest(new UserRequest(m.getSource(),
					UserRequestType.READ));
		} else if (m.getMessageType().equals("USER_REQUEST_TO_READ_CANCELLED")) {
			removePendingJoinRequest(new UserRequest(m.getSource(),
					UserRequestType.READ), true);
		} else if (m instanceof CollaborationActionMessage.CollaborationDoActionMessage) {
			CollaborationActionMessage.CollaborationDoActionMessage doActionMessage = (CollaborationActionMessage.CollaborationDoActionMessage) m;
			lastActionID = doActionMessage.getActionID();
		}
	}

	/**
	 * Captures lastActionID on the receiving thread, so actions arriving after the request do not
	 * delay this save. The wait runs on a new thread so message delivery is not blocked.
	 */
	private void doSave(final CollaborationMessage.CollaborationSaveMessage saveMsg) {

		final String lastReceivedAction = lastActionID;

		final TaskDescription saveTask = saveMsg.getTaskDescription();
		Thread thread = new Thread("Save Request From "
				+ saveTask.getValue("collaboratorID")) {
			@Override
			public void run() {
				try {
					// If the wait fails, the error is printed and the save still goes ahead.
					appFrame.getActionManager().waitForAction(lastReceivedAction);
				} catch (ActionHandler.ActionErrorException e) {
					e.printStackTrace();
				}

				String type = saveMsg.getMessageType();

				if ("DO_SAVE".equals(type)) {
					final DocumentEditor docEditor = appFrame
							.getDocumentEditor();
					// Passes the requester's task description to the save, which carries its
					// collaboratorID and other values.
					docEditor.requestSave(true, saveTask, null, null, false);
				}
			}
		};
		thread.start();
	}

	/**
	 * Queued requests in arrival order. They are changed only inside synchronized methods and read
	 * by the dialog code on the event dispatch thread. A repeated request adds a second equal
	 * entry, and remove drops only the first match.
	 */
	List<UserRequest> pendingJoinRequests = Lists.newArrayList();

	synchronized private void addPendingJoinRequest(UserRequest request) {
		pendingJoinRequests.add(request);
		markPendingJoinRequestsDirty();
	}

	synchronized private void removePendingJoinRequest(UserRequest request,
			boolean markDirty) {
		pendingJoinRequests.remove(request);
		if (markDirty) {
			markPendingJoinRequestsDirty();
		}
	}

	/**
	 * Sends the approval message directly to the requester. If sending fails, the error is printed
	 * and the request is still removed, so it is not offered again. Passing markDirty false lets
	 * approveAll batch its removals into a single refresh.
	 */
	synchronized private void approve(UserRequest request, boolean markDirty) {
		System.out.println("CollaborationHost: Approving: " + request);

		try {
			group.sendMessage(request.user,
					new CollaborationMessage.CollaborationUserMessage(group
							.getSelf(), request.requestType
							.getApprovalMessage(), null));
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
		removePendingJoinRequest(request, markDirty);
	}

	synchronized private void approveAll() {
		// Iterates over a copy because approve removes entries from pendingJoinRequests. Looping
		// over the live list would throw ConcurrentModificationException.
		for (UserRequest r : Lists.newArrayList(pendingJoinRequests)) {
			approve(r, false);
		}
		markPendingJoinRequestsDirty();
	}

	/**
	 * Mirrors approve: sends the denial message for the request's type, then removes the request
	 * even if sending failed.
	 */
	synchronized private void deny(UserRequest request, boolean markDirty) {
		System.out.println("CollaborationHost: Denying: " + request);
		try {
			String message = (request.requestType == UserRequestType.JOIN) ? "USER_NOT_APPROVED_TO_JOIN"
					: "USER_NOT_APPROVED_TO_READ";
			group
					.sendMessage(request.user,
							new CollaborationMessage.CollaborationUserMessage(
									group.getSelf(), message, null));
		} catch (CollaborationException e) {
			e.printStackTrace();
		}
		removePendingJoinRequest(request, markDirty);
	}

	synchronized private void denyAll() {
		// Iterates over a copy for the same reason as approveAll.
		for (UserRequest r : Lists.newArrayList(pendingJoinRequests)) {
			deny(r, false);
		}
		markPendingJoinRequestsDirty();
	}

	/**
	 * Set by every change to the queue. The refresh runnable does nothing while it is false.
	 */
	boolean pendingJoinRequestsDirty = false;
	AbstractDialog approvalDialog = null;

	/**
	 * Only schedules the refresh. The dialog itself is always built or changed inside
	 * updateOrShowApprovalDialog on the event dispatch thread.
	 */
	synchronized private void markPendingJoinRequestsDirty() {
		pendingJoinRequestsDirty = true;
		System.out.println("marked dirty");
		MiscAWT.runInEventDispatchThread(false, updateOrShowApprovalDialog);
	}

	/**
	 * While a modal FileDialog is showing, reposts itself with invokeLater and retries, so the
	 * approval dialog never opens over a file chooser. With requests pending, it creates the
	 * dialog or rebuilds the existing one. With none pending, it disposes the dialog and clears
	 * the reference, so the next request creates a fresh dialog.
	 */
	private Runnable updateOrShowApprovalDialog = new Runnable() {
		public void run() {
			System.out.println("entered update or show");
			if (!pendingJoinRequestsDirty) {
				return;
			}
			if (WindowManager.isModalDialogShowing(FileDialog.class)) {
				MiscAWT.invokeLater(this);
				return;
			}

			if (pendingJoinRequests.size() > 0) {
				if (approvalDialog == null) {
					showDialog();
				} else {
					updateDialog();
				}
			} else {
				if (approvalDialog != null) {
					approvalDialog.dispose();
					approvalDialog = null;
				}
			}
		}
	};

	JPanel approvalPanel;

	/**
	 * Footer buttons shared by every approval dialog. updateDialog switches their text between the
	 * singular and plural labels, and their font is reused for all header text boxes.
	 */
	JButton denyAll = new JButton(Strings.Get("PixieCollaborationHost.DenyAll"));
	JButton approveAll = new JButton(Strings
			.Get("PixieCollaborationHost.ApproveAll"));

	/**
	 * Builds the dialog, borrowing the title and content pane from a QDialog that is then
	 * disposed. Both footer buttons just hide the dialog. When setVisible returns, the last
	 * selected footer component decides the outcome: the approve-all button approves every pending
	 * request, and any other outcome, including closing the window, denies them all.
	 */
	private void showDialog() {
		approvalPanel = new JPanel();
		approvalPanel.setLayout(new GridBagLayout());

		approvalDialog = AbstractDialogFactory.getGlobal().createDialog(
				appFrame);
		approvalDialog.setResizable(false);

		ActionListener hideListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				approvalDialog.setVisible(false);
			}
		};

		DialogFooter footer = new DialogFooter(null, new JComponent[] {
				approveAll, denyAll }, false, approveAll);

		approveAll.addActionListener(hideListener);
		denyAll.addActionListener(hideListener);

		QDialog qd = new QDialog(appFrame,
				Strings.Get("PixieCollaborationHost.RequestToJoinTitle"),
				QDialog.getIcon(QDialog.PLAIN_MESSAGE), approvalPanel, footer,
				true);
		approvalDialog.setTitle(qd.getTitle());
		approvalDialog.getContentPane().add(qd.getContentPane());
		qd.dispose();

		// Content is filled in before pack, so the first size fits the rows.
		updateDialog();

		approvalDialog.pack();
		approvalDialog.setLocationRelativeTo(appFrame);
		approvalDialog.setVisible(true);

		if (approveAll == footer.getLastSelectedComponent()) {
			approveAll();
		} else {
			denyAll();
		}
	}

	/**
	 * Rebuilds the panel from scratch each time. Requests are grouped by type, keeping arrival
	 * order within each type. A single request shows one sentence with singular button labels.
	 * Otherwise each type shows up to 3 rows, or 2 rows each when both types are present. For
	 * example, 4 joins and 1 read gives numToShow 2: two join rows plus a remainder line for 2
	 * more, and one read row.
	 */
	synchronized public void updateDialog() {
		approvalPanel.removeAll();

		Multimap<UserRequestType, UserRequest> requestsByType = ArrayListMultimap
				.create();
		for (UserRequest r : pendingJoinRequests) {
			requestsByType.put(r.requestType, r);
		}

		Collection<UserRequest> joinRequests = requestsByType
				.get(UserRequestType.JOIN);
		Collection<UserRequest> readRequests = requestsByType
				.get(UserRequestType.READ);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;

		if (pendingJoinRequests.size() == 1) {
			UserRequest request = pendingJoinRequests.get(0);
			String key = (request.requestType == UserRequestType.JOIN) ? "PixieCollaborationHost.SingleRequest_Join"
					: "PixieCollaborationHost.SingleRequest_Read";
			String text = Strings.Get(key, request.user.getUserName());

			c.insets = new Insets(5, 5, 5, 5);
			approvalPanel.add(createTextComponent(text), c);

			approveAll.setText(Strings.Get("PixieCollaborationHost.Approve"));
			denyAll.setText(Strings.Get("PixieCollaborationHost.Deny"));

		} else {
			approveAll.setText(Strings
					.Get("PixieCollaborationHost.ApproveAll"));
			denyAll.setText(Strings.Get("PixieCollaborationHost.DenyAll"));
			int numToShow = 3;
			if (joinRequests.size() > 0 && readRequests.size() > 0) {
				numToShow = 2;
			}

			JPanel joinPanel = formatApprovalRows(
					joinRequests,
					numToShow,
					"PixieCollaborationHost.MultipleRequests_MultipleJoin",
					"PixieCollaborationHost.MultipleRequests_SingleJoin",
					"PixieCollaborationHost.ApproveTip_Join",
					"PixieCollaborationHost.DenyTip_Join");
			JPanel readPanel = formatApprovalRows(
					readRequests,
					numToShow,
					"PixieCollaborationHost.MultipleRequests_MultipleRead",
					"PixieCollaborationHost.MultipleRequests_SingleRead",
					"PixieCollaborationHost.ApproveTip_Read",
					"PixieCollaborationHost.DenyTip_Read");

			// An empty type panel is skipped, so no gap is left for it.
			if (joinPanel.getComponentCount() > 0) {
				approvalPanel.add(joinPanel, c);
				c.gridy++;
			}
			if (readPanel.getComponentCount() > 0) {
				// Adds a top gap before the read panel only when the join panel was added above
				// it.
				if (approvalPanel.getComponentCount() > 0) {
					c.insets = new Insets(10, 0, 0, 0);
				}
				approvalPanel.add(readPanel, c);
				c.gridy++;
			}
		}
		DialogFooter.normalizeButtons(new JButton[] { approveAll, denyAll });

		// Repacks because the rows and button texts may have changed size.
		approvalDialog.pack();
	}

	/**
	 * Returns an empty panel when requests is empty. Otherwise it adds a header chosen by whether
	 * there is more than one request, then up to numToShow rows of name, approve and deny, then a
	 * remainder line if any requests are hidden. Row buttons pass markDirty true, so each click
	 * refreshes the dialog.
	 */
	private JPanel formatApprovalRows(Collection<UserRequest> requests,
			int numToShow, String singleRequestHeaderKey,
			String multipleRequestHeaderKey, String approvalTip,
			String denialTip) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;

		if (requests.size() > 1) {
			panel.add(createTextComponent(Strings.Get(singleRequestHeaderKey)),
					c);
			c.gridy++;
		} else if (requests.size() == 1) {
			panel.add(createTextComponent(Strings
					.Get(multipleRequestHeaderKey)), c);
			c.gridy++;
		}

		Iterator<UserRequest> iter = requests.iterator();
		// Stops at numToShow or when the requests run out, whichever comes first.
		for (int i = 0; iter.hasNext() && i < numToShow; i++) {
			final UserRequest request = iter.next();

			JLabel label = new JLabel(request.user.getUserName());
			JButton approveButton = new ToolbarButton(approveIcon, null);
			approveButton.setToolTipText(Strings.Get(approvalTip));
			approveButton.setPreferredSize(new Dimension(30, 30));
			approveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					approve(request, true);
				}
			});

			JButton denyButton = new ToolbarButton(denyIcon, null);
			denyButton.setToolTipText(Strings.Get(denialTip));
			denyButton.setPreferredSize(new Dimension(30, 30));
			denyButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					deny(request, true);
				}
			});

			// Every constraint is reset on each row because the previous row's deny cell left them
			// changed.
			c.gridx = 0;
			c.gridwidth = 1;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(5, 15, 0, 5);
			panel.add(label, c);
			c.gridx = 1;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(5, 5, 0, 5);
			panel.add(approveButton, c);
			c.gridx = 2;
			c.insets = new Insets(5, 5, 0, 15);
			panel.add(denyButton, c);
			c.gridy++;
		}

		// For example, 5 requests with numToShow 3 gives remainder 2 and the plural line formatted
		// with 2. Exactly 1 hidden request uses the singular line, which takes no count.
		if (requests.size() > numToShow) {
			int remainder = requests.size() - numToShow;
			String remainderText;
			if (remainder == 1) {
				remainderText = Strings
						.Get("PixieCollaborationHost.RemainderLineSingular");
			} else {
				remainderText = Strings.Get(
						"PixieCollaborationHost.RemainderLineMultiple",
						remainder);
			}
			SimpleTextBox remainderTextBox = new SimpleTextBox(approveAll
					.getFont(), remainderText, Color.black, true);
			remainderTextBox.setAlignment(0);
			c.gridx = 0;
			c.anchor = GridBagConstraints.WEST;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.insets = new Insets(5, 15, 0, 5);
			panel.add(new SimpleTextBoxComponent(remainderTextBox, 200), c);
			c.gridy++;
		}

		return panel;
	}

	/**
	 * Wraps header text in a text box that uses the footer button's font.
	 */
	private SimpleTextBoxComponent createTextComponent(String text) {
		SimpleTextBox headerText = new SimpleTextBox(approveAll.getFont(), "",
				Color.black, true);
		headerText.setAlignment(0);
		headerText.setText(text);
		return new SimpleTextBoxComponent(
				headerText, 200);
	}

	/**
	 * Listens to a save task and reports its progress to the group as SAVE_UPDATE messages that
	 * carry the task itself. The first event stores the action manager's queue state ID in the
	 * task under "queueID".
	 */
	public static final class CollaborationSaveTaskListener implements
			PropertyChangeListener {
		final ApplicationFrame hostFrame;
		String queueID = null;
		long lastMessage = -1;

		public CollaborationSaveTaskListener(ApplicationFrame hostFrame) {
			this.hostFrame = hostFrame;
		}

		public void propertyChange(PropertyChangeEvent e) {
			TaskDescription saveTask = (TaskDescription) e.getSource();
			if (queueID == null) {
				queueID = hostFrame.getActionManager().getQueueStateID();
				saveTask.setValue("queueID", queueID);
			}
			// Always send the final state; otherwise send at most one update
			// every 250 ms
			if (saveTask.isFinished() || saveTask.isCancelled()
					|| (System.currentTimeMillis() - lastMessage) > 250) {
				lastMessage = System.currentTimeMillis();
				CollaborationMessage.CollaborationSaveMessage saveMsg = new CollaborationMessage.CollaborationSaveMessage(
						hostFrame.getCollaborationGroup().getSelf(), null,
						"SAVE_UPDATE",
						null, saveTask);
				try {
					hostFrame.getCollaborationGroup().sendMessage(saveMsg);
				} catch (CollaborationException e1) {
					// A failed send is printed and dropped, but lastMessage has already been
					// updated, so the next progress update waits for the 250 ms window.
					e1.printStackTrace();
				}
			}
		}
	}

}
