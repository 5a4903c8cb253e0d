/*
 * Builds a Swing window for browsing, filtering, annotating and charting stored log reports that
 * LogReport reads from a working directory. main initializes the shared managers and opens the
 * frame on the event dispatch thread, and the constructor wires the load panel, menus, sidebar and
 * content panel. Every change to a filter restarts a background RefreshFilteredLogThread, which
 * tests each index from the smallest to the largest log against all filters and fills
 * filteredLogs. The sidebar list shows filteredLogs, and a selected row is handed to the content
 * panel. Import, regeneration, tree and chart work runs on a worker thread behind a modal progress
 * dialog, and any task still unfinished when that dialog closes is cancelled.
 */
package com.t4l.debug.logs;

import com.t4l.UserCancelledException;
import com.t4l.about.AboutDialogManager;
import com.t4l.awt.MiscAWT;
import com.t4l.border.PartialLineBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.Debugger;
import com.t4l.debug.gui.OccurrenceTree;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFilenameFilter;
import com.t4l.plaf.ButtonCluster;
import com.t4l.plaf.RoundRectButtonUI;
import com.t4l.plaf.SpinningProgressBarUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.DialogManager;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.TextFieldPrompt;
import com.t4l.swing.resources.MinusIcon;
import com.t4l.swing.resources.PlusIcon;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.UnknownKeyException;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * This class models a debug log analyzing tool.
 */
public class LogApp extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * The same two literals also appear in BasicLogFilter.acceptDate and in the comparator combo
	 * box items, which compare and add the strings directly rather than these constants, so all
	 * three places must stay in step.
	 */
	public static final String IS_BEFORE = "is before";
	public static final String IS_NOT_BEFORE = "is not before";

	public static void main(String[] args) {
		FileManager.initialize("Log Analyzer");
		PreferenceManager.initialize("Log Analyzer", "sysclock.cfg");
		Debugger.setDebugging(true);
		SessionManager.initialize("log-analyzer", VERSION, true);

		// The stored directory is applied to LogReport before any UI exists, so the constructor,
		// which reads the same key again, already sees LogReport.logDirectory pointing at it.
		String lastSpecifiedWorkingDir = PreferenceManager.roaming.getString("working directory", null);
		if (lastSpecifiedWorkingDir != null) {
			LogReport.setWorkingDirectory(new File(lastSpecifiedWorkingDir));
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// The look and feel is installed before the frame is built so its components
					// pick it up; a failure is only printed, and the frame opens with the default
					// look.
					String lf = UIManager.getSystemLookAndFeelClassName();
					UIManager.setLookAndFeel(lf);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				LogApp app = new LogApp();
				app.pack();
				app.setVisible(true);
				app.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		});
	}

	/**
	 * A log is listed only when every filter in LogApp.filters accepts it; getUI supplies the row
	 * that SidebarPanel.refreshFilterUI stacks in the filter container.
	 */
	public static abstract class LogFilter {
		public abstract boolean accept(LogReport l);

		public abstract JComponent getUI();
	}

	/**
	 * Parses a month-first phrase of three numeric parts into local midnight of that day. Any
	 * RuntimeException, such as a NumberFormatException from a non-numeric part, is turned into a
	 * ParseException with the original as its cause, so callers handle a single checked type.
	 */
	public static Date parseDate(String datePhrase) throws ParseException {
		try {
			GregorianCalendar calendar = new GregorianCalendar();
			// The regex splits on ':', '/', a literal '|' (the escaped bar) or '-'. A phrase with
			// fewer or more than three parts is rejected.
			String[] parts = datePhrase.split(":|/|\\|-");
			if (parts.length != 3) {
				throw new ParseException(datePhrase, 0);
			}
			int year = Integer.parseInt(parts[2]);
			int dayOfMonth = Integer.parseInt(parts[1]);
			// Calendar months are zero-based, so a first part of 12 becomes calendar month 11.
			// GregorianCalendar is lenient by default, so an out-of-range day or month rolls over
			// into the next period instead of failing.
			int month = Integer.parseInt(parts[0]) - 1;
			// Two-digit years such as 10 are rejected here instead of being read as a year in the
			// first century.
			if (year < 2000) {
				throw new ParseException(datePhrase, 0);
			}
			calendar.set(year, month, dayOfMonth, 0, 0, 0);
			return calendar.getTime();
		} catch (RuntimeException e) {
			ParseException parseException = new ParseException(datePhrase, 0);
			parseException.initCause(e);
			throw parseException;
		}
	}

	/**
	 * Filters all logs by a key.
	 */
	class BasicLogFilter extends LogFilter {
		/**
		 * phrase is the text the user typed. pattern is compiled from it for every type except
		 * Date, and the checks use matches(), so it must match a whole line. approvedLogs and
		 * rejectedLogs cache decisions per log index; every setter replaces both sets, so cached
		 * results always belong to the current phrase, type and comparator.
		 */
		String phrase = "";
		Pattern pattern = Pattern.compile("");
		Set<Long> approvedLogs = new TreeSet<Long>();
		Set<Long> rejectedLogs = new TreeSet<Long>();
		/**
		 * type is a header key chosen in the KeyComboBox, or one of the special values Body,
		 * Index, Date, Comment and Comment-Author, each of which gets its own branch in accept.
		 */
		String type = "";
		JComponent panel;
		/**
		 * The default matches the first item added to the comparator combo box, so the box and the
		 * filter agree before the user touches it.
		 */
		String dateComparator = "is before";

		/**
		 * The panel is built through MiscAWT.runInEventDispatchThread, and any checked failure is
		 * rethrown unchecked, so the filter is never left without a UI. The listener is added only
		 * after the panel exists, so the setType call made by the panel's own constructor reaches
		 * no listener and starts no refresh.
		 */
		BasicLogFilter() {
			try {
				MiscAWT.runInEventDispatchThread(true, true, new Runnable() {
					public void run() {
						panel = new BasicLogFilterPanel(BasicLogFilter.this);
					}
				});
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Each phrase, type or comparator change recomputes the sidebar's rendered
					// columns and restarts filtering. Because sidebarPanel is dereferenced here,
					// filters can only be created after the sidebar exists.
					sidebarPanel.resetList();
					refreshFilteredLogs();
				}
			});
		}

		/**
		 * An invalid regular expression throws PatternSyntaxException from Pattern.compile before
		 * any field changes, so the filter keeps its old phrase; the panel uses that failure to
		 * paint the text red. For the Date type the phrase is only checked by parseDate, and
		 * pattern is left as it was.
		 */
		public void setPhrase(String phrase) throws ParseException {
			String oldPhrase = this.phrase;
			if ("Date".equals(type)) {
				Date date = parseDate(phrase);
				if (date == null) {
					throw new IllegalArgumentException("unparsed date \"" + phrase + "\"");
				}
			} else {
				this.pattern = Pattern.compile(phrase);
			}
			this.phrase = phrase;
			// Results cached under the old phrase would be wrong for the new one, so both caches
			// are replaced before listeners run their refresh.
			this.approvedLogs = new TreeSet<Long>();
			this.rejectedLogs = new TreeSet<Long>();
			firePropertyChangeEvent("phrase", oldPhrase, phrase);
		}

		/**
		 * The phrase is not re-checked against the new type. acceptDate parses this.phrase on
		 * every call, so a non-date phrase under the Date type makes every log fail.
		 */
		public void setType(String type) {
			String oldType = this.type;
			this.type = type;
			this.approvedLogs = new TreeSet<Long>();
			this.rejectedLogs = new TreeSet<Long>();
			firePropertyChangeEvent("type", oldType, type);
		}

		/**
		 * Listeners run synchronously on whichever thread calls a setter, which is normally the
		 * event dispatch thread for the panel's widgets. Adding the same listener twice is
		 * ignored.
		 */
		List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();

		private void firePropertyChangeEvent(String property, String oldValue, String newValue) {
			Iterator<PropertyChangeListener> iterator = this.listeners.iterator();
			while (iterator.hasNext()) {
				PropertyChangeListener l = iterator.next();
				l.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
			}
		}

		public void addPropertyChangeListener(PropertyChangeListener l) {
			if (!listeners.contains(l)) {
				this.listeners.add(l);
			}
		}

		public void removePropertyChangeListener(PropertyChangeListener l) {
			this.listeners.remove(l);
		}

		/**
		 * Keyed by the exact phrase text, so two spellings of the same day are searched
		 * separately. Entries are only added by getLogIndexForDate; nothing in this class removes
		 * them.
		 */
		Map<String, Long> dateToLogIndexMap = new HashMap<String, Long>();

		/**
		 * @return the first log after the specified date.
		 */
		protected long getLogIndexForDate(String datePhrase) throws ParseException {
			// Binary search over log indices for the first log dated after the phrase's day,
			// relying on dates rising with the index. For example, with min 0, max 10 and the
			// target between the dates of logs 6 and 7: mid 5 is before the target, so min becomes
			// 5; mid (10+5)/2 = 7 is after it while log 6 is before it, so the result is 7. The
			// result is stored under the phrase.
			long min = -1;
			long max = -1;
			try {
				Date date = parseDate(datePhrase);
				Long l = this.dateToLogIndexMap.get(datePhrase);
				if (l == null) {
					min = LogReport.getMinLogIndex();
					max = LogReport.getMaxLogIndex();
					while (l == null) {
						long mid = (max + min) / 2;
						LogReport current = LogReport.get(mid, false);
						LogReport previous = LogReport.get(mid - 1, false);

						Date currentDate = current == null ? null : current.getDate();
						Date previousDate = null;
						// When mid lies below the smallest index, the previous date is taken as
						// one millisecond before the current one, so the bracketing test can
						// succeed at the first log.
						if (mid < LogReport.getMinLogIndex()) {
							previousDate = new Date(currentDate.getTime() - 1);
						} else {
							previousDate = previous == null ? null : previous.getDate();
						}

						if (currentDate.after(date) && previousDate.before(date)) {
							l = current.index;
							continue;
						} else if (currentDate.before(date)) {
							// If the lower bound already equals the current index, the search can
							// narrow no further, and that index becomes the answer, which ends the
							// loop.
							if (min == current.index) {
								l = min;
							}

							min = current.index;
							continue;
						} else {
							max = current.index;
							continue;
						}
					}
					this.dateToLogIndexMap.put(datePhrase, l);
				}
				return l;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * For "is before", logs whose index is below the first log after the date pass; for any
		 * other comparator, logs from that index on pass. A phrase that does not parse as a date
		 * rejects every log. Date results skip approvedLogs and rejectedLogs because
		 * dateToLogIndexMap already holds the expensive search.
		 */
		protected boolean acceptDate(LogReport report) {
			try {
				long queryLogIndex = getLogIndexForDate(this.phrase);
				if ("is before".equals(this.dateComparator)) { return report.index < queryLogIndex; }
				return report.index >= queryLogIndex;
			} catch (ParseException e) {
				return false;
			}
		}

		public boolean accept(LogReport report) {
			// Date filtering is handled first so it never touches the per-index caches.
			if ("Date".equals(this.type)) { return acceptDate(report); }

			if (this.approvedLogs.contains(report.index)) { return true; }
			if (this.rejectedLogs.contains(report.index)) { return false; }

			Boolean returnValue = null;

			if ("Comment".equals(this.type)) {
				LogComment comments[] = report.getComments();
				// An empty phrase means "has no comments", and that answer bypasses the caches.
				// Otherwise a log passes when any line of any comment body fully matches the
				// pattern.
				if (this.phrase.length() == 0) { return comments.length == 0; }

				returnValue = Boolean.FALSE;
				for (int i = 0; i < comments.length && !returnValue; i++) {
					if (searchText(comments[i].getContent())) {
						returnValue = true;
					}
				}

			} else if ("Comment-Author".equals(this.type)) {
				LogComment comments[] = report.getComments();
				// Same rule as the Comment branch, applied to each comment's author.
				if (this.phrase.length() == 0) { return comments.length == 0; }

				returnValue = Boolean.FALSE;
				for (int i = 0; i < comments.length && !returnValue; i++) {
					if (searchText(comments[i].getAuthor())) {
						returnValue = true;
					}
				}
			} else if (!"Body".equals(this.type)) {
				String value;
				if ("Index".equals(this.type)) {
					value = report.index + "";
				} else {
					value = report.getValue(this.type);
				}

				// With an empty phrase, the filter keeps only logs where the key is missing or
				// blank, and that answer is not cached.
				if (this.phrase.length() == 0) { return value == null || value.length() == 0; }

				if (value == null) {
					value = "";
				}
				String[] lines = value.split("\n");
				for (int i = 0; i < lines.length; i++) {
					// matches() needs the whole line: the pattern Error.* accepts a line "Error:
					// x" but not "An Error". If no line matches, returnValue stays null and is
					// treated as a rejection below.
					if (this.pattern.matcher(lines[i]).matches()) {
						returnValue = true;
						break;
					}
				}
			} else {
				// An empty phrase on Body accepts every log without reading any body from disk.
				if (this.phrase.length() == 0) { return true; }
				try {
					String body = report.getBody();
					returnValue = searchText(body);
				} catch (java.io.IOException e) {
					System.err.println("report.index = " + report.index);
					// The read failure is rethrown as LogReport.ReadException carrying the index,
					// which RefreshFilteredLogThread catches to offer deleting or ignoring that
					// log.
					throw new LogReport.ReadException(report.index, e);
				}
			}

			// A null or false result is normalized to false and cached as rejected, so the next
			// refresh with the same settings answers from the caches.
			if (returnValue != null && returnValue.booleanValue()) {
				this.approvedLogs.add(report.index);
			} else {
				returnValue = false;
				this.rejectedLogs.add(report.index);
			}
			return returnValue;
		}

		/**
		 * Splits on "\n" and tests each line with matches(), so a pattern must cover an entire
		 * line, not just a piece of it.
		 */
		private boolean searchText(String text) {
			String[] lines = text.split("\n");
			for (int i = 0; i < lines.length; i++) {
				if (this.pattern.matcher(lines[i]).matches()) { return true; }
			}
			return false;
		}

		public JComponent getUI() {
			return this.panel;
		}

		public void setDateComparator(String dateComparator) {
			String oldComparator = this.dateComparator;
			// Re-selecting the current item fires the combo's action listener again; returning
			// early keeps the caches and avoids a needless refresh.
			if (dateComparator.equals(oldComparator)) { return; }

			this.dateComparator = dateComparator;
			this.approvedLogs = new TreeSet<Long>();
			this.rejectedLogs = new TreeSet<Long>();
			firePropertyChangeEvent("dateComparator", oldComparator, dateComparator);
		}
	}

	/**
	 * One editable row per BasicLogFilter: key chooser, date comparator (shown only for Date),
	 * phrase field, and buttons that add a new filter or remove this one.
	 */
	class BasicLogFilterPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		BasicLogFilter filter;
		JComboBox<String> dateComparatorComboBox = new JComboBox<String>();
		/**
		 * Both flags are true, so filters can target Stack-trace and the special Body entry, which
		 * chart option boxes leave out.
		 */
		KeyComboBox comboBox = new KeyComboBox(true, true);
		JTextField textField = new JTextField(5);
		JButton addButton = new JButton(new PlusIcon(8, 8));
		JButton removeButton = new JButton(new MinusIcon(8, 8));
		TextFieldPrompt prompt;

		/**
		 * Changes to the filter list are deferred with invokeLater so they run after the button's
		 * own event handling. Adding appends a fresh BasicLogFilter; removing drops this row's
		 * filter, and the list's change listeners rebuild the sidebar.
		 */
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (e.getSource() == addButton) {
							LogApp.this.filters.add(new BasicLogFilter());
						} else if (e.getSource() == removeButton) {
							LogApp.this.filters.remove(filter);
						}
					}
				});
			}
		};

		BasicLogFilterPanel(BasicLogFilter f) {
			// The prompt starts empty; refreshType sets a sample date as the prompt when the Date
			// type is chosen.
			this.prompt = new TextFieldPrompt(this.textField, "");
			filter = f;
			this.dateComparatorComboBox.addItem("is before");
			this.dateComparatorComboBox.addItem("is not before");

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = new Insets(4, 4, 4, 4);

			add(comboBox, c);
			++c.gridx;
			add(this.dateComparatorComboBox, c);
			++c.gridx;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(textField, c);
			++c.gridx;
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.insets = new Insets(4, 4, 4, 0);
			add(addButton, c);
			++c.gridx;
			c.insets = new Insets(4, 0, 4, 4);
			add(removeButton, c);

			// The two buttons are drawn as one joined rounded control.
			ButtonCluster.install(new AbstractButton[] { addButton, removeButton }, new RoundRectButtonUI(), false);

			addButton.addActionListener(actionListener);
			removeButton.addActionListener(actionListener);

			this.dateComparatorComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					filter.setDateComparator((String) dateComparatorComboBox.getSelectedItem());
				}
			});

			// KeyComboBox.refreshComboBox fires action events while it removes and re-adds items.
			// isAdjusting filters those out, so only a user's choice changes the filter type.
			this.comboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (comboBox.isAdjusting()) { return; }
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshType();
						}
					});
				}
			});

			// Inserts and removals both go to changedUpdate, which defers the check to the event
			// dispatch thread and then reads the field's current text, not the event's.
			this.textField.getDocument().addDocumentListener(new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				public void removeUpdate(DocumentEvent e) {
					changedUpdate(e);
				}

				// Validating and applying are one step: setPhrase stores the text when it is
				// valid. Any ParseException or RuntimeException, such as a bad regular expression,
				// is logged and the filter keeps its last valid phrase. The argument is not used;
				// the field's text is read again.
				protected boolean isValidPhrase(String phrase) {
					try {
						filter.setPhrase(textField.getText());
						return true;
					} catch (ParseException e) {
						ErrorManager.println(e);
						return false;
					} catch (RuntimeException e) {
						ErrorManager.println(e);
						return false;
					}
				}

				public void changedUpdate(DocumentEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							textField.setForeground(isValidPhrase(textField.getText()) ? Color.black : Color.red);
						}
					});
				}
			});

			// The remove button is enabled only while more than one filter exists, so the last
			// filter can never be removed.
			LogApp.this.filters.addUnsynchronizedChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							updateRemoveButton();
						}
					});
				}
			}, false);

			// Both initial calls run in the constructor. refreshType sets the type from the
			// combo's first selected key before the user has chosen one.
			updateRemoveButton();

			refreshType();
		}

		/**
		 * Shows the comparator only for Date and sets the prompt before calling setType, which
		 * clears the filter's caches and fires "type".
		 */
		private void refreshType() {
			String type = (String) comboBox.getSelectedItem();
			this.prompt.setText("Date".equals(type) ? "12/31/2010" : "");
			this.dateComparatorComboBox.setVisible("Date".equals(type));
			this.filter.setType(type);
		}

		private void updateRemoveButton() {
			removeButton.setEnabled(LogApp.this.filters.size() > 1);
		}
	}

	/**
	 * Static and shared by every KeyComboBox; each box rebuilds its items when this list changes.
	 */
	static ObservableList<String> allHeaderKeys = new ObservableList<String>();

	/**
	 * filters holds the active filters in display order. filteredLogs holds the indices that
	 * passed every filter. filteredLogs also serves as the lock guarding lastRefreshThread and the
	 * progress label update.
	 */
	ObservableList<LogFilter> filters;
	ObservableList<Long> filteredLogs;

	LoadLogsThread loadThread;
	LoadPanel loadPanel;
	ContentPanel contentPanel;
	SidebarPanel sidebarPanel;
	JMenuBar menuBar;
	public static final float VERSION = 1.0f;

	/**
	 * The observable lists are created before the panels because SidebarPanel and
	 * BasicLogFilterPanel register listeners on them, and the sidebar's JList is built over
	 * filteredLogs.
	 */
	public LogApp() {
		// These keys fill every KeyComboBox; Body and Stack-trace are added or withheld per box.
		allHeaderKeys.add("Domain");
		allHeaderKeys.add("Message");
		allHeaderKeys.add("Date");
		allHeaderKeys.add("Type");
		allHeaderKeys.add("IP");
		allHeaderKeys.add("Application");
		allHeaderKeys.add("Version");
		allHeaderKeys.add("Version-Major");
		allHeaderKeys.add("JRE");
		allHeaderKeys.add("Platform");
		allHeaderKeys.add("Throwable");
		allHeaderKeys.add("Collaboration");
		allHeaderKeys.add("Index");
		allHeaderKeys.add("Recursion");
		allHeaderKeys.add("Stack-trace");
		allHeaderKeys.add("Comment");
		allHeaderKeys.add("Comment-Author");

		this.filters = new ObservableList<LogFilter>();
		this.filteredLogs = new ObservableList<Long>();
		this.loadThread = new LoadLogsThread();
		this.loadPanel = new LoadPanel(this.loadThread);
		this.contentPanel = new ContentPanel();
		this.sidebarPanel = new SidebarPanel();
		this.menuBar = new JMenuBar();

		// Coalesces bursts of index changes into at most one pending update of the title and the
		// filtered list (logs downloaded or found in the folder) on the event dispatch thread.
		// pending is cleared inside the runnable under the same lock, so a change that arrives
		// during the update schedules another one.
		LogReport.addIndexChangeListener(new ChangeListener() {
			boolean pending = false;
			Runnable updateRunnable = new Runnable() {
				public void run() {
					synchronized (updateRunnable) {
						updateFrameTitle();
						refreshFilteredLogs();
						pending = false;
					}
				}
			};

			public void stateChanged(ChangeEvent e) {
				synchronized (updateRunnable) {
					if (pending) { return; }
					pending = true;
				}
				SwingUtilities.invokeLater(updateRunnable);
			}
		});
		// Sets the initial title from the current index range before any index change arrives.
		updateFrameTitle();

		// A stored directory other than the default is imported in place with merge off, and the
		// loader's task is marked finished, which makes LoadPanel hide itself. Otherwise the
		// background loader starts. importLogs shows its modal progress dialog before this frame
		// is visible.
		String workingDir = PreferenceManager.roaming.getString("working directory", null);
		if (workingDir != null && !workingDir.equals(LogReport.DEFAULT_LOG_DIR.getAbsolutePath())) {
			this.loadThread.taskDescription.finish();
			importLogs(new File(workingDir), false);
		} else {
			this.loadThread.start();
		}

		// The sidebar label shows whichever directory LogReport now uses, which may come from the
		// preference applied in main.
		this.sidebarPanel.setWorkingDirectory(LogReport.logDirectory.getAbsolutePath());
		installUI();

		JMenu fileMenu = new JMenu("File");
		// The about text adds the build number and date from BuildInfo to the displayed version.
		LocalizedString text = new LocalizedString.Basic("Log Analyzer Dev Tool\nVersion 1.0." + BuildInfo.buildNumber + " (" + BuildInfo.buildDate + ")\n");
		JMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(LogApp.this, null, null, "About Log-Analyzer", "About Log-Analyzer", text);
		JMenuItem invalidateItem = new JMenuItem("Invalidate Metadata...");
		JMenuItem importItem = new JMenuItem("Import Logs from Zip Archive...");
		JMenuItem exportItem = new JMenuItem("Export Logs to Zip Archive...");
		JMenuItem regenerateMissingItem = new JMenuItem("Regenerate Missing Logs...");
		JMenuItem changeWorkingDirectoryItem = new JMenuItem("Change Working Directory...");

		if (aboutItem != null) {
			fileMenu.add(aboutItem);
		}
		fileMenu.add(invalidateItem);
		fileMenu.add(regenerateMissingItem);
		fileMenu.addSeparator();
		fileMenu.add(importItem);
		fileMenu.add(exportItem);
		fileMenu.addSeparator();
		fileMenu.add(changeWorkingDirectoryItem);

		// ExitManager may return null, and then no exit item or separator is added.
		Action exitAction = ExitManager.addExitHandler();
		if (exitAction != null) {
			fileMenu.addSeparator();
			fileMenu.add(new JMenuItem(exitAction));
		}

		this.menuBar.add(fileMenu);
		setJMenuBar(this.menuBar);

		invalidateItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				invalidateMetaData();
			}
		});

		regenerateMissingItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				regenerateMissingLogs();
			}
		});

		// A null file from the dialog means it was cancelled, and the UserCancelledException ends
		// the handler. Closing the question dialog without pressing Merge or Replace leaves merge
		// null, and nothing is imported.
		importItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				FileDialog fd = new FileDialog(LogApp.this, "Import");
				fd.setMode(FileDialog.LOAD);
				fd.setFilenameFilter(new SuffixFilenameFilter("zip"));
				fd.pack();
				fd.setLocationRelativeTo(null);
				fd.setVisible(true);

				if (fd.getFile() == null) { throw new UserCancelledException(); }

				File source = new File(fd.getDirectory() + fd.getFile());
				JButton mergeButton = new JButton("Merge");
				JButton replaceButton = new JButton("Replace");
				JButton[] buttons = { mergeButton, replaceButton };
				DialogFooter footer = new DialogFooter(null, buttons, true, null);

				QDialog.showDialog(LogApp.this, "Import", QDialog.getIcon(QDialog.QUESTION_MESSAGE),
						QDialog.createContentPanel("How would you like to import these logs?", "Would you like to replace or merge these logs with existing logs?", null, false), footer, true, (Component) null, null);

				Boolean merge = null;

				// Replace passes merge false to importLogs, which writes only entries whose files
				// do not exist yet and skips the rest; Merge folds incoming data into existing
				// files.
				if (footer.getLastSelectedComponent() == mergeButton) {
					merge = true;
				} else if (footer.getLastSelectedComponent() == replaceButton) {
					merge = false;
				}

				if (merge != null) {
					importLogs(source, merge);
				}
			}
		});

		exportItem.setToolTipText("Export logs to a zip archive.");
		exportItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Export.showDialog(LogApp.this);
			}
		});

		changeWorkingDirectoryItem.setToolTipText("Change the working log directory.");
		// The chooser accepts a folder or a zip file. A zip file selects a sibling folder named
		// after it without the suffix, such as logs.zip giving a folder logs next to it, and the
		// zip is then imported into that folder.
		changeWorkingDirectoryItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setDialogTitle("Change Working Directory");
				fc.setFileFilter(new SuffixFilenameFilter("zip", 1));
				fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				fc.showOpenDialog(LogApp.this);
				File dest = fc.getSelectedFile();

				if (dest == null) { throw new UserCancelledException(); }

				File logDirectory = null;
				if (dest.isDirectory()) {
					logDirectory = dest;
				} else {
					String dir = MiscIO.getFileNameWithoutSuffix(dest);
					logDirectory = new File(dest.getParent(), dir);
				}
				LogReport.setWorkingDirectory(logDirectory);

				LogApp.this.sidebarPanel.setWorkingDirectory(logDirectory.getAbsolutePath());

				// The old results are cleared right away so the list shows nothing from the
				// previous directory while the new one is scanned or imported.
				LogApp.this.filteredLogs.clear();

				if (dest.isDirectory()) {
					LogReport.validateCachedLogIndicesForNonSequentialness();
					// The finished listener runs on the refresh thread once scanning completes.
					// The title then counts the files in the folder instead of the index span.
					refreshFilteredLogs(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							LogApp.this.sidebarPanel.resetList();
							updateFrameTitle(true);
						}
					});
				} else {
					importLogs(dest, false);
				}

				// Only the default directory gets a new loader thread; the load panel is moved to
				// it and shown again. For any other directory, the current loader's task is marked
				// finished so the panel hides.
				if (dest.equals(LogReport.DEFAULT_LOG_DIR)) {
					LogApp.this.loadThread = new LoadLogsThread();
					LogApp.this.loadPanel.setDownloadThread(LogApp.this.loadThread);
					LogApp.this.loadPanel.pauseButton.setVisible(true);
					LogApp.this.loadPanel.resumeButton.setVisible(false);
					LogApp.this.loadPanel.setVisible(true);
					LogApp.this.loadThread.start();
				} else {
					LogApp.this.loadThread.taskDescription.finish();
				}

			}
		});

		// The first filter is added only after the sidebar exists, because its property listener
		// calls sidebarPanel. Adding it fires the filter list listeners that build the filter row.
		this.filters.add(new BasicLogFilter());
		refreshFilteredLogs();
	}

	/**
	 * Merging is supported only for zip archives. The worker is started before the modal dialog
	 * opens; setVisible(true) returns once the worker hides the dialog or the user cancels. An
	 * unfinished task is then cancelled, and the worker polls checkCancellation once per zip
	 * entry.
	 */
	protected void importLogs(final File file, final boolean merge) {
		if (file.isDirectory() && merge) { throw new UnsupportedOperationException(); }

		final TaskDescription taskDescription = new TaskDescription();
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final QDialog d = new QDialog(LogApp.this, "Importing Logs", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
		d.pack();
		d.setLocationRelativeTo(null);
		Thread thread = new Thread("LogApp: import logs") {

			// The incoming file is read with the destination's index, so both describe the same
			// log. The destination gains the incoming comments. Collaboration, Stack-trace and
			// Recursion are dropped from the destination, so they survive only if the incoming log
			// supplies them. For every other key the incoming value wins.
			private void merge(File destination, File incoming) throws IOException {
				LogReport destLog = new LogReport(destination, null);
				LogReport incomingLog = new LogReport(incoming, destLog.index);
				destLog.addComments(incomingLog.getComments());
				Map<String, String> values = destLog.getValues();
				values.remove("Collaboration");
				values.remove("Stack-trace");
				values.remove("Recursion");
				values.putAll(incomingLog.getValues());
				destLog.setValues(values);
			}

			// Runs only when merging. A zip without LogReport.LOG_ENTRY_NAME is renamed aside to a
			// unique name. A failed rename is detected by the original still existing, since
			// renameTo's result is not checked. LogReport.get(id, true) supplies the report whose
			// file the moved copy is merged into, and the moved copy is then deleted.
			private void validateLogData(long id, File zippedFile, TaskDescription td) throws IOException {
				Set<String> entries = getZipEntries(zippedFile);

				if (!entries.contains(LogReport.LOG_ENTRY_NAME)) {
					taskDescription.setNote("Downloading \"" + zippedFile.getName() + "\"");
					File movedLoc = MiscIO.getUniqueFile(zippedFile);
					zippedFile.renameTo(movedLoc);
					if (zippedFile.exists()) { throw new RuntimeException("failed to rename \"" + zippedFile.getName() + "\" to \"" + movedLoc.getName() + "\""); }
					LogReport fullReport = LogReport.get(id, true);
					merge(fullReport.file, movedLoc);
					if (!movedLoc.delete()) { throw new RuntimeException("failed to delete \"" + movedLoc.getName() + "\""); }
				}
			}

			// Compares canonical paths with a trailing separator, so "..", symlinked or sibling
			// paths are caught: with base /logs, /logs2/a resolves outside and fails, while
			// /logs/a passes.
			private boolean isWithinDirectory(File directory, File file) throws IOException {
				String base = directory.getCanonicalPath();
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				return file.getCanonicalPath().startsWith(base);
			}

			// Returns the entry names of a zip. A read error is printed and the names collected so
			// far are returned, so a damaged archive looks like one missing entries.
			private Set<String> getZipEntries(File zippedFile) {
				FileInputStream fileIn = null;
				ZipInputStream zipIn = null;
				Set<String> returnValue = new HashSet<String>();
				try {
					fileIn = new FileInputStream(zippedFile);
					zipIn = new ZipInputStream(fileIn);

					for (ZipEntry e = zipIn.getNextEntry(); e != null; e = zipIn.getNextEntry()) {
						returnValue.add(e.getName());
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (zipIn != null) {
						try {
							zipIn.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				return returnValue;
			}

			public void run() {
				FileInputStream fileIn = null;
				ZipInputStream zipIn = null;
				MeasuredInputStream measuredIn = null;

				try {
					// In a folder, each file's id is every digit in its name joined in order:
					// log-0042.zip gives 42, and v2-17.zip gives 217. A name without digits makes
					// Long.parseLong throw, which stops the loop through the catch below.
					if (file.isDirectory()) {
						File list[] = file.listFiles();
						for (File f : list) {
							String fileName = f.getName();
							StringBuffer digits = new StringBuffer();
							for (int i = 0; i < fileName.length(); i++) {
								char ch = fileName.charAt(i);
								if (Character.isDigit(ch)) {
									digits.append(ch);
								}
							}
							long id = Long.parseLong(digits.toString());
							LogReport r = LogReport.get(id, false);
							if (r == null) { throw new RuntimeException("error parsing \"" + fileName + "\""); }
						}
					} else {
						fileIn = new FileInputStream(file);
						measuredIn = new MeasuredInputStream(fileIn);
						zipIn = new ZipInputStream(measuredIn);
						// Progress is the compressed bytes read so far over the file length, in
						// thousandths: 250 KB read of 1000 KB reports 250 of 1000. An empty file
						// yields no entries, so the division is never reached.
						long fileSize = file.length();

						if (!LogReport.logDirectory.exists() && !LogReport.logDirectory.mkdirs()) { throw new IOException("failed to create \"" + LogReport.logDirectory.getAbsolutePath() + "\""); }

						for (ZipEntry e = zipIn.getNextEntry(); e != null; e = zipIn.getNextEntry()) {
							taskDescription.checkCancellation();
							taskDescription.setNote("Importing \"" + e.getName() + "\"");
							taskDescription.setProgress((int) (measuredIn.getBytesRead() * 1000 / fileSize), 1000);

							String fileName = e.getName();
							File unzippedFile = new File(LogReport.logDirectory, fileName);
							// An entry whose name resolves outside the log directory, such as
							// ../x.zip, aborts the whole import before anything is written for it.
							if (!isWithinDirectory(LogReport.logDirectory, unzippedFile)) { throw new IOException("invalid entry name \"" + fileName + "\""); }
							// An existing file is never overwritten. With merge on, the entry is
							// copied to a temp file and merged into it; in both cases the skip is
							// printed. New entries are written directly.
							if (unzippedFile.exists()) {
								if (merge) {
									File temp = FileManager.createTempFile();
									temp.createNewFile();
									MiscIO.write(zipIn, temp);
									merge(unzippedFile, temp);
								}
								System.err.println("skipping \"" + fileName + "\"");
							} else {
								unzippedFile.createNewFile();
								MiscIO.write(zipIn, unzippedFile);
							}

							StringBuffer digits = new StringBuffer();
							for (int i = 0; i < fileName.length(); i++) {
								char ch = fileName.charAt(i);
								if (Character.isDigit(ch)) {
									digits.append(ch);
								}
							}

							// The id again comes from all digits in the entry name. A null
							// LogReport for that id ends the import with an error.
							long id = Long.parseLong(digits.toString());
							if (merge) {
								validateLogData(id, unzippedFile, taskDescription);
							}
							LogReport r = LogReport.get(id, false);
							if (r == null) { throw new RuntimeException("error parsing \"" + fileName + "\""); }
						}
					}
					// The task is finished only when every entry has been handled. Any exception
					// is printed, and the finally block still closes the streams, hides the dialog
					// and refreshes the view, so the list shows whatever was written before the
					// failure.
					taskDescription.finish();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (zipIn != null) {
						try {
							zipIn.close();
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}
					}
					if (fileIn != null) {
						try {
							fileIn.close();
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}
					}

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							d.setVisible(false);
						}
					});

					LogApp.this.sidebarPanel.resetList();

					refreshFilteredLogs();

					updateFrameTitle();
				}
			}
		};
		thread.start();
		d.setVisible(true);
		if (!taskDescription.isFinished()) {
			taskDescription.cancel();
		}
	}

	private void updateFrameTitle() {
		updateFrameTitle(false);
	}

	/**
	 * Without any logs the title has no count. Otherwise the count is the index span: min 3 and
	 * max 12 give "10 Logs" even when some indices have no file. With useFileCount, every entry in
	 * the log directory is counted instead.
	 */
	private void updateFrameTitle(boolean useFileCount) {
		if (LogReport.getMaxLogIndex() == null) {
			setTitle("Log Analyzer");
			return;
		}
		long span = 0;
		if (useFileCount) {
			span = LogReport.logDirectory.list().length;
		} else {
			span = LogReport.getMaxLogIndex() - LogReport.getMinLogIndex() + 1;
		}
		setTitle("Log Analyzer - " + span + " Logs");
	}

	/**
	 * Queued through DialogManager.showLater when filtering hits a ReadException. Ignore is the
	 * default button; Delete loads the report again and deletes it, and an IOException there is
	 * only printed.
	 */
	class RestoreLogRunnable extends DialogManager.DialogRunnable {
		long logIndex;

		public RestoreLogRunnable(long logIndex) {
			this.logIndex = logIndex;
		}

		public void run(Frame frame) {
			JComponent content = QDialog.createContentPanel("There was an error reading log " + this.logIndex + ".", "What would you like to do?", null, false);
			JButton cancelButton = DialogFooter.createCancelButton(true);
			cancelButton.setText("Ignore");
			JButton deleteButton = new JButton("Delete");
			DialogFooter footer = new DialogFooter(null, new JComponent[] { deleteButton, cancelButton }, true, cancelButton);
			QDialog.showDialog(frame, "Error", QDialog.getIcon(QDialog.ERROR_MESSAGE), content, footer, true, (Component) null, null);
			try {
				if (footer.getLastSelectedComponent() == deleteButton) {
					LogReport r;
					r = LogReport.get(this.logIndex, false);
					r.delete();
				} else {
					// ignore
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class RefreshFilteredLogThread extends Thread {
		/**
		 * cancelled is set by refreshFilteredLogs when a newer refresh starts, and run checks it
		 * once per index after the filters, so a superseded thread stops before adding another
		 * result. currentFraction is read on the event dispatch thread, and 1.0 marks completion.
		 */
		boolean cancelled = false;
		float currentFraction = 0.0f;
		private ActionListener finishedListener;

		/**
		 * Only the thread named in lastRefreshThread may update the label, so a late runnable from
		 * a cancelled thread cannot overwrite newer counts. A fraction of 0.4567 gives (int)456.7
		 * = 456, shown as 45%. The spinner stays visible until the fraction reaches 1.
		 */
		Runnable updateProgressFeedback = new Runnable() {
			public void run() {
				synchronized (LogApp.this.filteredLogs) {
					if (RefreshFilteredLogThread.this == LogApp.this.lastRefreshThread) {
						String text = null;
						if (RefreshFilteredLogThread.this.currentFraction != 1.0f) {
							int percent = (int) (RefreshFilteredLogThread.this.currentFraction * 1000);
							text = LogApp.this.filteredLogs.size() + " Logs (" + percent / 10 + "%)";
							if (!LogApp.this.sidebarPanel.progressBar.isVisible()) {
								LogApp.this.sidebarPanel.progressBar.setVisible(true);
							}
						} else {
							text = LogApp.this.filteredLogs.size() + " Logs";
							if (LogApp.this.sidebarPanel.progressBar.isVisible()) {
								LogApp.this.sidebarPanel.progressBar.setVisible(false);
							}
						}

						if (!text.equals(LogApp.this.sidebarPanel.logCountLabel.getText())) {
							LogApp.this.sidebarPanel.logCountLabel.setText(text);
						}
					}
				}
			}
		};

		RefreshFilteredLogThread() {
			this(null);
		}

		RefreshFilteredLogThread(ActionListener finishedListener) {
			super("Filter Logs");
			this.finishedListener = finishedListener;
		}

		long span = 1;

		/**
		 * Results are cleared first, and the filters are copied to an array, so filters added or
		 * removed during the scan do not affect this pass. With no logs the thread returns without
		 * marking completion or calling the finished listener.
		 */
		public void run() {
			try {
				LogApp.this.filteredLogs.clear();

				Object[] currentFilters = LogApp.this.filters.toArray();

				float lastFraction = -1;
				Long min = LogReport.getMinLogIndex();
				Long max = LogReport.getMaxLogIndex();

				if (min == null || max == null) { return; }

				// span is at least 1, so a single log does not divide by zero. A progress update
				// is posted only when the fraction has grown by more than 0.0005: with indices 0
				// to 10000 each step is 0.0001, so an update goes out about every sixth index.
				span = Math.max(1, max - min);

				final int MAX_RESULT_SIZE = 100000;
				// Every log from min to max is tested. Scanning stops after 100000 matches.
				for (long index = min; index <= max; index++) {
					float fraction = (float) (index - min) / span;

					if (fraction - lastFraction > 0.0005) {
						this.currentFraction = fraction;
						SwingUtilities.invokeLater(this.updateProgressFeedback);

						lastFraction = fraction;
					}

					// An index without a report fails at once, and no filter runs on a null log.
					LogReport l = LogReport.get(index, false);
					boolean passed = l != null;

					try {
						// Filters run in list order, and the first rejection stops the rest.
						for (int j = 0; j < currentFilters.length && passed; j++) {
							if (!((LogFilter) currentFilters[j]).accept(l)) {
								passed = false;
							}
						}
					} catch (LogReport.ReadException e) {
						ErrorManager.println(e);
						DialogManager.showLater(new RestoreLogRunnable(e.getIndex()));
					} catch (Exception e) {
						e.printStackTrace();
						passed = false;
					}
					if (this.cancelled) { return; }
					if (passed) {
						LogApp.this.filteredLogs.add(l.index);
					}

					if (LogApp.this.filteredLogs.size() == MAX_RESULT_SIZE)
						break;
				}

				// The finished listener runs on this worker thread, before the final label update
				// is queued to the event dispatch thread.
				this.currentFraction = 1.0f;
				if (this.finishedListener != null) {
					this.finishedListener.actionPerformed(new ActionEvent(RefreshFilteredLogThread.this, ActionEvent.ACTION_PERFORMED, "finished"));
				}
				SwingUtilities.invokeLater(this.updateProgressFeedback);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		void cancel() {
			this.cancelled = true;
		}
	}

	/**
	 * Written only under the filteredLogs lock in refreshFilteredLogs, and compared under the same
	 * lock by the progress runnable.
	 */
	RefreshFilteredLogThread lastRefreshThread;

	private void refreshFilteredLogs() {
		refreshFilteredLogs(null);
	}

	/**
	 * The previous thread is only flagged, not stopped; it exits at its next per-log check, while
	 * the new thread starts right away.
	 */
	private void refreshFilteredLogs(ActionListener finishedListener) {
		synchronized (this.filteredLogs) {
			if (this.lastRefreshThread != null) {
				this.lastRefreshThread.cancel();
			}
			RefreshFilteredLogThread t = new RefreshFilteredLogThread(finishedListener);
			t.start();
			this.lastRefreshThread = t;
		}
	}

	/**
	 * Calls LogReport.get(index, true) for every index in range. An IOException for one index is
	 * printed and the loop moves on. max is read again each pass, so logs added meanwhile extend
	 * the loop. Progress is (index-min)/(max-min) in thousandths: min 100, max 300, index 150
	 * gives 250. When max equals min the ratio is NaN, which the int cast turns into 0.
	 */
	protected void regenerateMissingLogs() {
		final TaskDescription taskDescription = new TaskDescription();
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final QDialog d = new QDialog(LogApp.this, "Regenerating Logs", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
		d.pack();
		d.setLocationRelativeTo(null);
		Thread thread = new Thread("regenerate logs") {
			public void run() {

				try {
					long min = LogReport.getMinLogIndex();
					long max = LogReport.getMaxLogIndex();
					for (long index = min; index <= max; index++) {
						taskDescription.checkCancellation();
						taskDescription.setNote("Processing " + index + "...");
						try {
							LogReport.get(index, true);
						} catch (IOException e) {
							e.printStackTrace();
						}
						max = LogReport.getMaxLogIndex();
						int t = (int) (((double) (index - min) / (max - min)) * 1000);
						taskDescription.setProgress(t, 1000);
					}
					taskDescription.finish();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							d.setVisible(false);
						}
					});
				}
			}
		};
		thread.start();
		d.setVisible(true);
		if (!taskDescription.isFinished()) {
			taskDescription.cancel();
		}
	}

	/**
	 * Walks the same index range but only for logs that exist, asking each to regenerate its
	 * metadata. Missing indices are skipped, and per-log IOExceptions are printed and skipped.
	 */
	protected void invalidateMetaData() {
		final TaskDescription taskDescription = new TaskDescription();
		DialogFooter footer = DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		final QDialog d = new QDialog(LogApp.this, "Regenerating Metadata", QDialog.getIcon(QDialog.PLAIN_MESSAGE), new FeedbackPanel(taskDescription), footer, true);
		d.pack();
		d.setLocationRelativeTo(null);
		Thread thread = new Thread("regenerate metadata") {
			public void run() {

				try {
					long min = LogReport.getMinLogIndex();
					long max = LogReport.getMaxLogIndex();
					for (long index = min; index <= max; index++) {
						taskDescription.checkCancellation();
						taskDescription.setNote("Processing " + index + "...");
						try {
							LogReport r = LogReport.get(index, false);
							if (r != null) {
								r.regenerateMetadata();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						max = LogReport.getMaxLogIndex();
						int t = (int) (((double) (index - min) / (max - min)) * 1000);
						taskDescription.setProgress(t, 1000);
					}
					taskDescription.finish();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							d.setVisible(false);
						}
					});
				}
			}
		};
		thread.start();
		d.setVisible(true);
		if (!taskDescription.isFinished()) {
			taskDescription.cancel();
		}
	}

	/**
	 * The load panel takes the top row at its preferred height, and the split pane below it gets
	 * all the extra vertical space.
	 */
	protected void installUI() {
		getContentPane().setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.BOTH;
		getContentPane().add(this.loadPanel, c);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.sidebarPanel, this.contentPanel);

		++c.gridy;
		c.weighty = 1.0;
		getContentPane().add(splitPane, c);
	}

	/**
	 * Items are allHeaderKeys in natural String order, so Comment sorts before Comment-Author.
	 * Stack-trace appears only when includeStackTrace is set, and Body is appended last when
	 * includeBody is set. adjusting counts nested rebuilds, so isAdjusting stays true through each
	 * one.
	 */
	static class KeyComboBox extends JComboBox<String> {
		private static final long serialVersionUID = 1L;
		boolean includeBody;
		boolean includeStackTrace;
		int adjusting = 0;

		public KeyComboBox(boolean includeStackTrace, boolean includeBody) {
			this.includeBody = includeBody;
			this.includeStackTrace = includeStackTrace;
			allHeaderKeys.addUnsynchronizedChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshComboBox();
						}
					});
				}
			}, false);
			refreshComboBox();
		}

		private void refreshComboBox() {
			this.adjusting++;
			try {
				String value = (String) getSelectedItem();
				removeAllItems();
				Object[] s = allHeaderKeys.toArray();
				Arrays.sort(s);
				for (int i = 0; i < s.length; i++) {
					boolean include = true;
					if ("Stack-trace".equals(s[i].toString())) {
						include = this.includeStackTrace;
					}
					if (include) {
						addItem(s[i].toString());
					}
				}

				if (this.includeBody) {
					addItem("Body");
				}
				// The old selection is restored by value. If it is gone, the first sorted key
				// stays selected, because the model selects the first item added to an empty box.
				if (value != null) {
					setSelectedItem(value);
				}
			} finally {
				this.adjusting--;
			}
		}

		public boolean isAdjusting() {
			return this.adjusting > 0;
		}
	}

	/**
	 * Column key for the line chart. compareTo orders by id, the partition position, so columns
	 * follow time rather than label text. equals and hashCode are not overridden, so dataset
	 * lookups match by identity, which is why classify hands back the stored instances.
	 */
	static class DateClassification implements Comparable<DateClassification> {
		final String text;
		final boolean showText;
		final int id;//orderid

		DateClassification(int id, String text, boolean show) {
			this.id = id;
			this.text = text;
			this.showText = show;
		}

		public String toString() {
			// With showText false the label is blank, while the object still separates its own
			// column.
			if (this.showText) { return this.text; }
			return "";
		}

		public int compareTo(DateClassification o) {
			if (this.id < o.id) { return -1; }
			if (this.id > o.id) { return 1; }
			return 0;
		}
	}

	/**
	 * Left side of the split pane: working directory, filter rows, match count with spinner, the
	 * filtered log list with extra value columns, and buttons for tree and chart views.
	 */
	class SidebarPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JPanel filterContainer = new JPanel(new GridBagLayout());
		JList<Long> logList = new JList<Long>(LogApp.this.filteredLogs.getListModelEDTMirror());

		JScrollPane logScrollPane = new JScrollPane(this.logList);
		/**
		 * Header keys drawn as columns to the right of each log index; resetList rebuilds them.
		 */
		List<String> keysToRender = new ArrayList<String>();
		JLabel logCountLabel = new JLabel();
		JProgressBar progressBar = SpinningProgressBarUI.create();
		JLabel workingDirLabel = new JLabel("Working directory: " + LogReport.logDirectory.getAbsolutePath());
		JLabel headerLabel = new JLabel("Filter(s):");
		JButton createTreeButton = new JButton("Create Tree");
		JButton createChartButton = new JButton("Create Chart");
		/**
		 * When checked, values repeated from the rows above fade; toggling repaints the list so
		 * every row is drawn again.
		 */
		JCheckBox fadeRepetitions = new JCheckBox("Fade Repetitions", true);

		ActionListener buttonListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (e.getSource() == SidebarPanel.this.createTreeButton) {
					createTree();
				} else if (e.getSource() == SidebarPanel.this.createChartButton) {
					createChart();
				} else if (e.getSource() == SidebarPanel.this.fadeRepetitions) {
					SidebarPanel.this.logScrollPane.repaint();
				}
			}
		};

		JMenuItem addCommentItem = new JMenuItem("Add Comment...");
		JMenuItem addValueItem = new JMenuItem("Add Value...");
		JMenuItem deleteLogItem = new JMenuItem("Delete Log(s)");

		/**
		 * The popup trigger is tested on click, press and release because platforms raise it on
		 * different events. The menu appears only over a row, and its actions use the current
		 * selection, not the row that was clicked.
		 */
		MouseListener listMouseListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {
					showPopup(e);
				}
			}

			private void showPopup(MouseEvent e) {
				int i = SidebarPanel.this.logList.getUI().locationToIndex(SidebarPanel.this.logList, e.getPoint());
				if (i != -1) {
					JPopupMenu popup = new JPopupMenu();
					popup.add(SidebarPanel.this.addCommentItem);
					popup.add(SidebarPanel.this.addValueItem);
					popup.add(SidebarPanel.this.deleteLogItem);

					popup.show(SidebarPanel.this.logList, e.getX(), e.getY());
				}
			}
		};

		class ListCellRendererData {
			Map<String, String> data = new HashMap<String, String>();
		}

		/**
		 * Row data cached by list position, not by log index. resetList clears it. Past 5000
		 * entries, one entry is dropped in HashMap iteration order, which is not the oldest.
		 */
		Map<Integer, ListCellRendererData> cachedRendererTable = new HashMap<Integer, ListCellRendererData>();

		public SidebarPanel() {
			super(new GridBagLayout());
			// The filter rows are rebuilt on the event dispatch thread, since filter list changes
			// can come from other threads.
			LogApp.this.filters.addUnsynchronizedChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshFilterUI();
						}
					});
				}
			}, false);
			refreshFilterUI();

			this.logList.addMouseListener(this.listMouseListener);

			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(5, 5, 5, 5);
			c.anchor = GridBagConstraints.WEST;
			c.weightx = 0.0;

			c.gridwidth = 1;
			add(this.workingDirLabel, c);

			++c.gridy;
			add(this.headerLabel, c);

			c.weightx = 1.0;
			++c.gridx;
			c.anchor = GridBagConstraints.EAST;
			add(this.logCountLabel, c);
			++c.gridx;
			c.weightx = 0.0;
			add(this.progressBar, c);

			this.progressBar.setVisible(false);

			c.gridx = 0;
			c.gridy++;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1.0;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);
			add(this.filterContainer, c);

			++c.gridy;
			c.weighty = 1.0;
			c.fill = GridBagConstraints.BOTH;
			add(this.logScrollPane, c);

			++c.gridy;
			c.weighty = 0.0;
			c.fill = GridBagConstraints.BOTH;

			JPanel buttonRow = new JPanel(new FlowLayout());
			add(buttonRow, c);

			buttonRow.add(this.createTreeButton);
			buttonRow.add(this.createChartButton);
			buttonRow.add(this.fadeRepetitions);

			// Fixed cell sizes let the list size itself without calling the renderer for every
			// row, which would read each log from disk.
			this.logList.setFixedCellHeight(14);
			this.logList.setFixedCellWidth(450);
			// Contiguous multi-selection feeds the popup actions. getSelectedValue returns the
			// first selected row, and that log goes to the content panel.
			this.logList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			this.logList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {

					Long logIndex = (SidebarPanel.this.logList.getSelectedValue());
					if (logIndex == null) { return; }
					LogReport report = null;
					try {
						report = LogReport.get(logIndex, false);
						LogApp.this.contentPanel.setReport(report);
					} catch (IOException e2) {
						e2.printStackTrace();
					}

				}
			});

			this.createTreeButton.addActionListener(this.buttonListener);
			this.createChartButton.addActionListener(this.buttonListener);
			this.fadeRepetitions.addActionListener(this.buttonListener);

			// Unlike the listener above, this one resets the key list at once on the thread that
			// changed the filters.
			LogApp.this.filters.addUnsynchronizedChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					SidebarPanel.this.resetList();
				}
			}, false);

			resetList();

			// Each row paints the index as text, then places one reused JLabel per rendered key at
			// fixed positions. Starting at x 60, each column is 140 wide except Application at 60,
			// and Type fills the rest of the viewport. For Application, Version, Platform and
			// Type, the columns begin at 60, 120, 260 and 400.
			LabelCellRenderer renderer = new LabelCellRenderer() {
				Map<String, JLabel> otherLabels = new HashMap<String, JLabel>();
				Color lightGray = new Color(0xf0f0f0);

				private ListCellRendererData getData(Long logIndex, int lineIndex) {
					// check cached rows first
					ListCellRendererData cachedData = SidebarPanel.this.cachedRendererTable.get(lineIndex);
					// A report that is null is shown as missing, and any exception while reading
					// is shown as error. Only keys the log actually has are stored, so blank
					// columns later show "-".
					if (cachedData == null) {
						cachedData = new ListCellRendererData();
						try {
							LogReport r = LogReport.get(logIndex, false);
							if (r == null) {
								cachedData.data.put("index", "missing");
							} else {
								cachedData.data.put("index", logIndex + "");
								for (String key : SidebarPanel.this.keysToRender) {
									String v = r.getValue(key);
									if (v != null) {
										cachedData.data.put(key, v);
									}
								}
							}
						} catch (Exception e) {
							cachedData.data.put("index", "error");
						}

						if (SidebarPanel.this.cachedRendererTable.size() > 5000) {
							Iterator<Integer> keyIter = SidebarPanel.this.cachedRendererTable.keySet().iterator();
							keyIter.next();
							keyIter.remove();
						}

						SidebarPanel.this.cachedRendererTable.put(lineIndex, cachedData);
					}

					return cachedData;
				}

				// Walks up from the row, stopping at the first differing value or at max steps,
				// and counts every row read, including the differing one. With rows 3 and 4 equal,
				// row 2 different and the current row 4, the result is 2. Rows 0 and 1 never look
				// upward, so they return 0.
				private int countRepetitions(JList list, ListCellRendererData data, String key, int listIndex, int max) {
					String value = data.data.get(key);
					if (value == null) {
						value = "";
					}
					String currentValue = value;

					int repetitions = 0;

					while (--listIndex > 0 && currentValue.equals(value) && repetitions < max) {
						ListCellRendererData otherData = getData((Long) list.getModel().getElementAt(listIndex), listIndex);
						currentValue = otherData.data.get(key);
						if (currentValue == null) {
							currentValue = "";
						}
						repetitions++;
					}

					return repetitions;
				}

				public Component getListCellRendererComponent(JList list, Object value, int lineIndex, boolean isSelected, boolean cellHasFocus) {
					Long logIndex = (Long) value;
					ListCellRendererData cachedData = getData(logIndex, lineIndex);

					Component returnValue = super.getListCellRendererComponent(list, " " + cachedData.data.get("index"), lineIndex, isSelected, cellHasFocus);

					Set<JLabel> labelsUsed = new HashSet<JLabel>();

					int x = 60;
					int ctr = 0;
					for (String key : SidebarPanel.this.keysToRender) {
						JLabel label = this.otherLabels.get(key);
						if (label == null) {
							label = new JLabel();
							label.setHorizontalAlignment(JLabel.LEFT);
							label.setOpaque(true);
							this.otherLabels.put(key, label);
						}

						if (isSelected) {
							// Selected rows copy the selection colors that the superclass call
							// just set on the renderer.
							label.setBackground(getBackground());
							label.setForeground(getForeground());
						} else {
							// Backgrounds alternate by column, not by row. The alpha is 255 minus
							// 20 per repetition: 255 at the top rows, 235 for a value that differs
							// from the row above, and 55 at the cap of 10.
							label.setBackground(ctr % 2 == 0 ? this.lightGray : Color.white);
							if (SidebarPanel.this.fadeRepetitions.isSelected()) {
								int repetitions = countRepetitions(list, cachedData, key, lineIndex, 10);
								label.setForeground(new Color(20, 20, 20, 255 - repetitions * 20));
							} else {
								label.setForeground(Color.darkGray);
							}
						}
						++ctr;

						String text = cachedData.data.get(key);
						if (text == null) {
							text = "-";
						}
						label.setText(" " + text);

						int width = 140;
						if ("Application".equals(key)) {
							width = 60;
						} else if ("Type".equals(key)) {
							width = LogApp.this.sidebarPanel.logScrollPane.getViewport().getWidth() - x;
						}

						if (label.getParent() != this) {
							add(label);
						}
						Dimension size = label.getPreferredSize();
						label.setBounds(x, 0, width, size.height);
						x += width;

						labelsUsed.add(label);
					}

					Iterator labels = this.otherLabels.values().iterator();
					while (labels.hasNext()) {
						JLabel l = (JLabel) labels.next();
						// Labels for keys that are no longer rendered, such as a column a filter
						// now uses, are detached so they do not paint stale text.
						if (!labelsUsed.contains(l)) {
							if (l.getParent() == this) {
								remove(l);
							}
						}
					}

					return returnValue;
				}
			};

			this.logList.setCellRenderer(renderer);

			setPreferredSize(new Dimension(450, 300));

			ActionListener menuItemListener = new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					if (e.getSource() == SidebarPanel.this.addCommentItem) {
						addComment();
					} else if (e.getSource() == SidebarPanel.this.deleteLogItem) {
						deleteSelection();
					} else if (e.getSource() == SidebarPanel.this.addValueItem) {
						addValue();
					}
				}
			};

			this.addValueItem.addActionListener(menuItemListener);
			this.addCommentItem.addActionListener(menuItemListener);
			this.deleteLogItem.addActionListener(menuItemListener);
		}

		protected void addComment() {
			LogReport reports[] = getSelectedLogs();
			LogApp.addComment(LogApp.this, reports);
		}

		protected void addValue() {
			LogReport reports[] = getSelectedLogs();
			LogApp.addValue(LogApp.this, reports);
		}

		/**
		 * Deletes each selected report's file and drops its index from the results without running
		 * a refresh.
		 */
		protected void deleteSelection() {
			LogReport reports[] = getSelectedLogs();
			for (LogReport r : reports) {
				r.file.delete();
				LogApp.this.filteredLogs.remove(Long.valueOf(r.index));
			}
		}

		/**
		 * Any failure while loading the selection returns an empty array, so the calling action
		 * does nothing.
		 */
		protected LogReport[] getSelectedLogs() {
			List<Long> selection = this.logList.getSelectedValuesList();
			try {
				LogReport reports[] = new LogReport[selection.size()];
				for (int i = 0; i < selection.size(); i++) {
					reports[i] = LogReport.get(selection.get(i), false);
				}
				return reports;
			} catch (Exception e) {
				e.printStackTrace();
				return new LogReport[0];
			}
		}

		public void setWorkingDirectory(String directoryPath) {
			this.workingDirLabel.setText("Working directory: " + directoryPath);
		}

		/**
		 * The worker reads the stack trace of each filtered log, trims its lines and queues them.
		 * A batch runnable is posted only when the queue was empty, so one runnable drains
		 * everything queued so far. Because invokeLater runs tasks in order, every batch is in the
		 * tree before the tree is installed and the dialog closes.
		 */
		protected void createTree() {
			final TaskDescription taskDescription = new TaskDescription();
			final OccurrenceTree tree = new OccurrenceTree();
			JComponent content = QDialog.createContentPanel("Creating tree...", "Please wait while the stack traces are added to the tree.", new FeedbackPanel(taskDescription), false);
			final QDialog dialog = new QDialog(LogApp.this, "Creating Tree", QDialog.getIcon(QDialog.PLAIN_MESSAGE), content, DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION,
					(DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL)), true);

			Thread work = new Thread("Create tree") {
				List<String[]> pendingLines = new LinkedList<String[]>();

				public void run() {

					Runnable processPendingLines = new Runnable() {
						public void run() {
							String[][] linesArray;
							synchronized (pendingLines) {
								linesArray = pendingLines.toArray(new String[pendingLines.size()][]);
								pendingLines.clear();
							}
							for (String[] lines : linesArray) {
								tree.add(lines);
							}
						}
					};

					// A snapshot of filteredLogs, so a refresh running at the same time cannot
					// change which logs are walked.
					Long[] array = LogApp.this.filteredLogs.toArray(new Long[LogApp.this.filteredLogs.size()]);

					for (int i = 0; i < array.length; i++) {
						taskDescription.checkCancellation();
						taskDescription.setProgress(i, array.length);
						if (array[i] == null) {
							continue;
						}

						LogReport log = null;

						try {
							log = LogReport.get(array[i], false);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}

						// Logs without a Stack-trace value add nothing to the tree.
						String stackTrace = log.getValue("Stack-trace");
						if (stackTrace == null) {
							continue;
						}
						String lines[] = stackTrace.split("\n");

						for (int j = 0; j < lines.length; j++) {
							lines[j] = lines[j].trim();
						}

						synchronized (this.pendingLines) {
							if (this.pendingLines.size() == 0) {
								SwingUtilities.invokeLater(processPendingLines);
							}
							this.pendingLines.add(lines);
						}
					}
					taskDescription.finish();

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							LogApp.this.contentPanel.install(tree);
							dialog.setVisible(false);
						}
					});
				}
			};
			work.start();
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
			if (!taskDescription.isFinished()) {
				taskDescription.cancel();
			}
		}

		/**
		 * Created once per sidebar, so the chart choices persist between createChart calls.
		 */
		class ChartOptions {
			JComboBox<String> primaryComboBox = new KeyComboBox(false, false);
			JComboBox<String> secondaryComboBox = new KeyComboBox(false, false);
			JCheckBox secondaryCheckbox = new JCheckBox("Secondary Chart Field:");
			JComponent content = new JPanel(new GridBagLayout());
			JComboBox<String> typeOptions = new JComboBox<String>();

			ChartOptions() {
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = 0;
				c.weightx = 1.0;
				c.weighty = 1.0;
				c.anchor = GridBagConstraints.EAST;
				c.insets = new Insets(4, 4, 4, 4);

				this.content.add(new JLabel("Chart Type:"), c);
				++c.gridy;
				this.content.add(new JLabel("Primary Chart Field:"), c);
				++c.gridy;
				this.content.add(this.secondaryCheckbox, c);

				c.gridy = 0;
				++c.gridx;
				c.anchor = GridBagConstraints.WEST;
				this.content.add(this.typeOptions, c);
				++c.gridy;
				this.content.add(this.primaryComboBox, c);
				++c.gridy;
				this.content.add(this.secondaryComboBox, c);

				this.typeOptions.addItem("Bar");
				this.typeOptions.addItem("Line");
				this.typeOptions.addItem("Pie");

				ActionListener refreshListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						refresh();
					}
				};

				this.typeOptions.addActionListener(refreshListener);
				this.primaryComboBox.addActionListener(refreshListener);
				this.secondaryComboBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ChartOptions.this.secondaryCheckbox.setSelected(true);
					}
				});

				refresh();
			}

			/**
			 * Pie uses only the primary field. Line forces Date as the primary field and locks it,
			 * since its columns are time periods. Bar enables everything. Choosing a secondary
			 * item ticks the checkbox, and the enclosing window is repacked when the options are
			 * showing.
			 */
			private void refresh() {
				if ("Pie".equals(this.typeOptions.getSelectedItem())) {
					this.primaryComboBox.setEnabled(true);
					this.secondaryComboBox.setEnabled(false);
					this.secondaryCheckbox.setEnabled(false);
				} else if ("Line".equals(this.typeOptions.getSelectedItem())) {
					if (!"Date".equals(this.primaryComboBox.getSelectedItem())) {
						this.primaryComboBox.setSelectedItem("Date");
					}
					this.primaryComboBox.setEnabled(false);
					this.secondaryComboBox.setEnabled(true);
					this.secondaryCheckbox.setEnabled(true);
				} else {
					this.primaryComboBox.setEnabled(true);
					this.secondaryComboBox.setEnabled(true);
					this.secondaryCheckbox.setEnabled(true);
				}

				Window w = SwingUtilities.getWindowAncestor(this.content);
				if (w != null) {
					w.pack();
				}
			}
		}

		ChartOptions chartOptions = new ChartOptions();

		protected void createChart() {

			// The options dialog returns first; anything but OK throws UserCancelledException
			// before any worker starts. The keys and chart type are captured as finals for the
			// worker, and secondaryKey is null when the checkbox is clear.
			final TaskDescription taskDescription = new TaskDescription();

			// this code waits before showing the progress dialog.
			int i = QDialog.showDialog(LogApp.this, "Configure Chart", QDialog.PLAIN_MESSAGE, "Chart Options", "What data would you like this chart to represent?", this.chartOptions.content, null,
					DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, (Component) null, null, DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
			if (i != DialogFooter.OK_OPTION) { throw new UserCancelledException(); }

			final String primaryKey = this.chartOptions.primaryComboBox.getSelectedItem().toString();
			final String secondaryKey = this.chartOptions.secondaryCheckbox.isSelected() ? this.chartOptions.secondaryComboBox.getSelectedItem().toString() : null;

			JComponent content = QDialog.createContentPanel("Creating chart...", "Please wait while fields are added to the chart.", new FeedbackPanel(taskDescription), false);
			final QDialog dialog = new QDialog(LogApp.this, "Creating Chart", QDialog.getIcon(QDialog.PLAIN_MESSAGE), content, DialogFooter.createDialogFooter(DialogFooter.CANCEL_OPTION,
					(DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL)), true);

			final String chartType = this.chartOptions.typeOptions.getSelectedItem().toString();

			Thread work = new Thread("Create chart") {
				public void run() {

					// Works on a snapshot of filteredLogs, taken when the worker starts.
					Long[] array = LogApp.this.filteredLogs.toArray(new Long[LogApp.this.filteredLogs.size()]);

					JFreeChart chart;
					if ("Line".equals(chartType)) {
						chart = createDateLineChart(array);
					} else if ("Pie".equals(chartType)){
						chart = createPieChart(array);
					}else {
						chart = createDefaultBarChart(array);
					}

					taskDescription.finish();

					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ChartPanel chartPanel = new ChartPanel(chart, false);
							LogApp.this.contentPanel.install(chartPanel);
							dialog.setVisible(false);
						}
					});
				}

				private JFreeChart createDateLineChart(Long[] array) {
					DefaultCategoryDataset dataset = new DefaultCategoryDataset();
					JFreeChart lineChart = ChartFactory.createLineChart("", // chart
							"Date", // domain axis label
							"Occurrences", // range axis label
							dataset, // data
							PlotOrientation.VERTICAL, // the plot orientation
							true, // legend
							false, // tooltips
							false); // urls
					lineChart.getLegend().setVisible(secondaryKey != null);

					// Sorting the indices puts the earliest and latest log at the ends, and their
					// Date values give the chart's range.
					Arrays.sort(array);
					try {
						Date min = LogReport.parseDate(LogReport.get(array[0], false).getValue("Date"));
						Date max = LogReport.parseDate(LogReport.get(array[array.length - 1], false).getValue("Date"));

						// get start date, final date, calculate the span
						// (should fall under some high maximum like 60), build
						// datasets for each date range

						class DateRange {
							/**
							 * minLong and maxLong bound the range in milliseconds. partitionLongs
							 * holds ascending period starts, and partitionNames holds the matching
							 * column keys.
							 */
							long minLong;
							long maxLong;
							long[] partitionLongs;
							DateClassification[] partitionNames;

							DateRange(Date min, Date max) {
								this.minLong = min.getTime();
								this.maxLong = max.getTime();

								GregorianCalendar calendar = new GregorianCalendar();
								calendar.setTime(min);

								long diff = this.maxLong - this.minLong;

								if (diff == 0) { throw new RuntimeException("no time elapsed between logs"); }

								// Whole days between the first and last log: a span of 10.5 days
								// gives 10.
								long days = diff / 1000 / 60 / 60 / 24;

								List<Long> partitionLongList = new ArrayList<Long>();
								DateFormat format;

								if (diff < 1) {
									// hour granularity
									format = DateFormat.getTimeInstance(DateFormat.SHORT);

									// One boundary per hour of the first log's day.
									for (int i = 0; i < 24; i++) {
										calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), i, 0, 0);
										partitionLongList.add(calendar.getTime().getTime());
									}
								} else if (days < 61) {
									// day granularity
									format = DateFormat.getDateInstance(DateFormat.SHORT);
									// Under 61 whole days there is one period per day, each
									// starting one minute after local midnight: a 10-day span
									// gives 10 columns. Logs from after the last boundary go into
									// the last column.
									this.partitionLongs = new long[(int) days];
									long day = 24 * 60 * 60 * 1000l;
									for (int i = 0; i < this.partitionLongs.length; i++) {
										calendar.setTimeInMillis(this.minLong + i * day);
										calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

										partitionLongList.add(calendar.getTime().getTime() + 60000);
									}
								} else {
									// month granularity
									format = DateFormat.getDateInstance(DateFormat.SHORT);
									// From 61 days up, there is one boundary per month. The
									// calendar is lenient, so day 0 resolves to the last day of
									// the month before, and each boundary falls at midnight on
									// that day. The loop stops once a boundary reaches the last
									// log's time.
									this.partitionLongs = new long[(int) days];

									int year = calendar.get(Calendar.YEAR);
									int month = calendar.get(Calendar.MONTH);
									while (calendar.getTime().getTime() < this.maxLong) {
										calendar.set(year, month, 0, 0, 0, 0);

										partitionLongList.add(calendar.getTime().getTime());
										month++;
										if (month > 11) {
											month = 0;
											year++;
										}
									}
								}

								this.partitionLongs = new long[partitionLongList.size()];
								for (int i = 0; i < this.partitionLongs.length; i++) {
									this.partitionLongs[i] = partitionLongList.get(i);
								}

								// Each label is the boundary formatted in the short local style,
								// with its position as id, so chart columns keep time order.
								this.partitionNames = new DateClassification[this.partitionLongs.length];
								for (int i = 0; i < this.partitionLongs.length; i++) {
									this.partitionNames[i] = new DateClassification(i, format.format(new Date(this.partitionLongs[i])), true);
								}
							}

							protected DateClassification classify(long date) {
								// the latest partition that starts at or before the date
								for (int i = this.partitionLongs.length - 1; i >= 0; i--) {
									// Scans from the latest boundary down. A date before every
									// boundary prints them all and throws, which ends the chart
									// worker.
									if (date >= this.partitionLongs[i]) { return this.partitionNames[i]; }
								}
								for (int i = 0; i < this.partitionLongs.length; i++) {
									System.err.println("partitionLongs[" + i + "]=" + new Date(this.partitionLongs[i]));
								}
								System.err.println(new Date(date));
								throw new IllegalArgumentException("this date appeared to fall outside the allowed range");
							}
						}

						DateRange dateRange = new DateRange(min, max);

						// Series are the secondary key's values. When secondaryKey is null every
						// log falls into one "(missing)" series.
						Set<String> rowSet = new HashSet<String>();

						for (int i = 0; i < array.length; i++) {
							taskDescription.checkCancellation();
							taskDescription.setProgress(i, array.length);
							if (array[i] == null) {
								continue;
							}
							LogReport log = LogReport.get(array[i], false);

							String dateValue = log.getValue("Date");
							Date date = LogReport.parseDate(dateValue);
							long dateLong = date.getTime();
							DateClassification dateClassification = dateRange.classify(dateLong);
							String textValue2 = secondaryKey == null ? null : log.getValue(secondaryKey);
							// suppress null text value
							if (textValue2 == null) {
								textValue2 = "(missing)";
							}
							// Once the set holds 50 values, every later log's value, whether seen
							// before or not, is counted under Other.
							if (rowSet.size() < 50) {
								rowSet.add(textValue2);
							} else {
								textValue2 = "Other";
							}

							Number k = null;
							try {
								// DefaultCategoryDataset throws UnknownKeyException for a row or
								// column it has not seen, and it can return null for an unset
								// cell; both cases start the count at 1.
								k = dataset.getValue(textValue2, dateClassification);
							} catch (UnknownKeyException e) {
								// this is thrown if the value has not yet
								// been assigned to
							}
							if (k == null) {
								k = new Integer(1);
							} else {
								k = new Integer(k.intValue() + 1);
							}
							dataset.setValue(k, textValue2, dateClassification);
						}

						// Each period is filled with 0 for every series in rowSet, so lines drop
						// to zero instead of breaking. Other is not in rowSet and is left
						// unfilled.
						for (DateClassification dateClassification : dateRange.partitionNames) {
							for (String textValue2 : rowSet) {
								Number k = null;
								try {
									k = dataset.getValue(textValue2, dateClassification);
								} catch (UnknownKeyException e) {
									// this is thrown if the value has not yet
									// been assigned to
								}
								if (k == null) {
									k = new Integer(0);
									dataset.setValue(k, textValue2, dateClassification);
								}
							}
						}

						CategoryPlot plot = (CategoryPlot) lineChart.getPlot();
						CategoryAxis xAxis = plot.getDomainAxis();
						xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
					} catch (RuntimeException e) {
						// Unchecked exceptions pass through unchanged, while checked ones such as
						// IOException and ParseException from reading dates are wrapped.
						throw e;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}

					return lineChart;
				}

				// Horizontal bars show counts per primary value in columns, split by secondary
				// value in rows, and the legend appears only when a secondary key is in use. Each
				// axis keeps at most 50 distinct values, and after that every log is counted under
				// Other.
				private JFreeChart createDefaultBarChart(Long[] array) {
					DefaultCategoryDataset dataset = new DefaultCategoryDataset();
					JFreeChart barChart = ChartFactory.createBarChart("", // chart
							"Value", // domain axis label
							"Occurrences", // range axis label
							dataset, // data
							PlotOrientation.HORIZONTAL, // the plot orientation
							true, // legend
							false, // tooltips
							false); // urls
					barChart.setTitle(primaryKey + " Distribution");
					barChart.getLegend().setVisible(secondaryKey != null);

					Set<String> rowSet = new HashSet<String>();
					Set<String> columnSet = new HashSet<String>();

					for (int i = 0; i < array.length; i++) {
						taskDescription.checkCancellation();
						taskDescription.setProgress(i, array.length);

						if (array[i] == null) {
							continue;
						}
						LogReport log = null;

						try {
							log = LogReport.get(array[i], false);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}

						String textValue1 = log.getValue(primaryKey);

						if (textValue1 == null) {
							textValue1 = "(missing)";
						}
						if (columnSet.size() < 50) {
							columnSet.add(textValue1);
						} else {
							textValue1 = "Other";
						}

						String textValue2 = secondaryKey == null ? null : log.getValue(secondaryKey);
						if (textValue2 == null) {
							textValue2 = "(missing)";
						}
						if (rowSet.size() < 50) {
							rowSet.add(textValue2);
						} else {
							textValue2 = "Other";
						}

						Number k = null;
						try {
							k = dataset.getValue(textValue2, textValue1);
						} catch (UnknownKeyException e) {
							// this is thrown if the value has not yet been
							// assigned to
						}
						if (k == null) {
							k = new Integer(1);
						} else {
							k = new Integer(k.intValue() + 1);
						}
						dataset.setValue(k, textValue2, textValue1);
					}
					return barChart;
				}
				
				// One slice per primary value, with the same cap of 50 values before Other.
				// DefaultPieDataset.getValue throws UnknownKeyException for an unseen key, and
				// that starts the count at 1.
				private JFreeChart createPieChart(Long[] array){
					DefaultPieDataset dataset = new DefaultPieDataset();
					JFreeChart pieChart = ChartFactory.createPieChart(	
						primaryKey + " Distribution", // chart title
						dataset, // data
						false, // include legend
						true,
						false
					);
					
					Set<String> columnSet = new HashSet<String>();
					
					for (int i = 0; i < array.length; i++) {
						taskDescription.checkCancellation();
						taskDescription.setProgress(i, array.length);
						if (array[i] == null) {
							continue;
						}
						LogReport log = null;
						try {
							log = LogReport.get(array[i], false);
						} catch (IOException e) {
							throw new RuntimeException(e);
						}
						String textValue1 = log.getValue(primaryKey);
						if (textValue1 == null)
							textValue1 = "(missing)";
						if (columnSet.size() < 50) {
							columnSet.add(textValue1);
						} else {
							textValue1 = "Other";
						}
						Number k = null;
						try {
							k = dataset.getValue(textValue1);
						} catch (UnknownKeyException e) {						
						}
						if (k == null) {
							k = new Integer(1);
						} else {
							k = new Integer(k.intValue() + 1);
						}
						dataset.setValue(textValue1, k);
					}
					return pieChart;
				}
			};
			work.start();
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);// shows waitDialog until work is finished as per above.
			
			// A task still unfinished when the blocking dialog returns was cancelled by the user,
			// and the worker stops at its next checkCancellation.
			if (!taskDescription.isFinished()) {
				// cancelled
				taskDescription.cancel();
			}
		}

		/**
		 * Registered on each BasicLogFilter by resetList. addPropertyChangeListener ignores
		 * duplicates, so repeated resets do not stack listeners.
		 */
		PropertyChangeListener refreshKeyListPropertyListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				resetList();
			}
		};

		/**
		 * Starts from four default columns and drops each key a BasicLogFilter is using, such as
		 * Platform for a filter on Platform. Row data depends on these columns, so the row cache
		 * is cleared.
		 */
		private void resetList() {
			this.keysToRender.clear();
			this.keysToRender.add("Application");
			this.keysToRender.add("Version");
			this.keysToRender.add("Platform");
			this.keysToRender.add("Type");
			for (int i = 0; i < LogApp.this.filters.size(); i++) {
				LogFilter f = LogApp.this.filters.get(i);
				if (f instanceof BasicLogFilter) {
					BasicLogFilter blf = (BasicLogFilter) f;
					blf.addPropertyChangeListener(this.refreshKeyListPropertyListener);
					this.keysToRender.remove(blf.type);
				}
			}
			this.cachedRendererTable.clear();
		}

		/**
		 * One row per filter in list order; rows are removed and added again on each change, and
		 * revalidate lays the container out afresh.
		 */
		private void refreshFilterUI() {
			this.filterContainer.removeAll();

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(10, 0, 3, 0);

			for (int i = 0; i < LogApp.this.filters.size(); i++) {
				LogFilter f = LogApp.this.filters.get(i);
				JComponent jc = f.getUI();
				c.gridy = i;
				this.filterContainer.add(jc, c);
			}
			this.filterContainer.revalidate();
		}
	}

	/**
	 * Top banner for the background loader: its note, a spinner, and pause or resume buttons. It
	 * hides itself when the loader's task finishes.
	 */
	class LoadPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		JLabel label = new JLabel();
		JProgressBar progress = SpinningProgressBarUI.create();
		JButton pauseButton = new JButton("Pause");
		JButton resumeButton = new JButton("Resume");
		ActionListener actionListener = new ActionListener() {
			// Pause and resume act on LogApp.this.loadThread, the current loader, while the label
			// follows downloadThread; setDownloadThread keeps the two the same. Resuming leaves
			// the paused text in place until the next note arrives.
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == LoadPanel.this.pauseButton) {
					LoadPanel.this.label.setText("Loading is paused. Click \"Resume\"...");
					LoadPanel.this.progress.setVisible(false);
					LoadPanel.this.pauseButton.setVisible(false);
					LoadPanel.this.resumeButton.setVisible(true);
					LogApp.this.loadThread.taskDescription.setPaused(true);
				} else {
					LoadPanel.this.progress.setVisible(true);
					LoadPanel.this.pauseButton.setVisible(true);
					LoadPanel.this.resumeButton.setVisible(false);
					LogApp.this.loadThread.taskDescription.setPaused(false);
				}
			}
		};

		LoadLogsThread downloadThread;

		public LoadPanel(LoadLogsThread downloadThread) {
			super(new GridBagLayout());
			setOpaque(true);
			setBackground(new Color(0xdddddd));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 5);
			add(this.label, c);

			c.weightx = 0;
			++c.gridx;
			add(this.progress, c);
			++c.gridx;
			add(this.pauseButton, c);
			++c.gridx;
			add(this.resumeButton, c);

			this.pauseButton.setUI(new RoundRectButtonUI());
			this.resumeButton.setUI(new RoundRectButtonUI());

			setBorder(new PartialLineBorder(Color.gray, false, false, true, false));
			this.resumeButton.setVisible(false);
			setDownloadThread(downloadThread);
			this.pauseButton.addActionListener(this.actionListener);
			this.resumeButton.addActionListener(this.actionListener);
		}

		/**
		 * Note changes are shown on the event dispatch thread, and the runnable reads the latest
		 * note, so several queued updates all show the newest text. Any other property change
		 * hides the panel once the task reports it is finished.
		 */
		private PropertyChangeListener progressListener = new PropertyChangeListener() {
			Runnable updateLabelRunnable = new Runnable() {
				public void run() {
					String s = LoadPanel.this.downloadThread.taskDescription.getNote();
					if (!LoadPanel.this.label.getText().equals(s)) {
						LoadPanel.this.label.setText(s);
					}
				}
			};

			public void propertyChange(PropertyChangeEvent evt) {
				if ("note".equals(evt.getPropertyName())) {
					SwingUtilities.invokeLater(this.updateLabelRunnable);
				} else {
					if (LoadPanel.this.downloadThread.taskDescription.isFinished()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								setVisible(false);
							}
						});
					}
				}
			}
		};

		/**
		 * The listener is moved from the old task to the new one, so events from a replaced loader
		 * no longer touch this panel.
		 */
		public void setDownloadThread(LoadLogsThread downloadThread) {
			if (this.downloadThread != null) {
				this.downloadThread.taskDescription.removePropertyChangeListener(this.progressListener);
			}
			this.downloadThread = downloadThread;
			this.downloadThread.taskDescription.addPropertyChangeListener(this.progressListener);
		}
	}

	/**
	 * Sets a named value on each report. A key that already holds a value is extended with "; ",
	 * so an existing "a" plus "b" becomes "a; b". The first failure stops the loop and returns
	 * false, and reports already changed stay changed. The window is cast to Frame.
	 */
	public static boolean addValue(Window window, LogReport... r) {
		JTextField nameField = new JTextField(15);
		JTextField valueField = new JTextField(30);
		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.EAST;
		content.add(new JLabel("Name:"), c);
		++c.gridy;
		content.add(new JLabel("Value:"), c);
		++c.gridx;
		c.weightx = 1.0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		content.add(nameField, c);
		++c.gridy;
		content.add(valueField, c);

		++c.gridy;
		c.gridx = 0;
		c.gridwidth = 2;

		JTextArea blurb = new JTextArea("If this key is already defined then this value will be appended to the existing value.");
		blurb.setOpaque(false);
		blurb.setEditable(false);
		blurb.setFont(nameField.getFont());
		blurb.setWrapStyleWord(true);
		blurb.setLineWrap(true);

		int i = QDialog.showDialog((Frame) window, "Add Value", QDialog.PLAIN_MESSAGE, content, (JComponent[]) null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, (Component) null, (JComponent) null,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		if (i != DialogFooter.OK_OPTION) { return false; }
		try {
			for (LogReport report : r) {
				String existingValue = report.getValue(nameField.getText());
				if (existingValue == null) {
					report.setValue(nameField.getText(), valueField.getText());
				} else {
					report.setValue(nameField.getText(), existingValue + "; " + valueField.getText());
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Adds one comment with the given author and text to each report. Any Throwable stops the loop
	 * and returns false, and comments already added remain.
	 */
	public static boolean addComment(Window window, LogReport... r) {
		JTextField authorField = new JTextField(15);
		JTextArea contentField = new JTextArea(2, 30);
		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 0;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.EAST;
		content.add(new JLabel("Author:"), c);
		++c.gridy;
		content.add(new JLabel("Content:"), c);
		++c.gridx;
		c.weightx = 1.0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		content.add(authorField, c);
		++c.gridy;
		content.add(new JScrollPane(contentField), c);

		contentField.setFont(authorField.getFont());

		int i = QDialog.showDialog((Frame) window, "Add Comment", QDialog.PLAIN_MESSAGE, content, (JComponent[]) null, DialogFooter.OK_CANCEL_OPTION, DialogFooter.OK_OPTION, (Component) null, (JComponent) null,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		if (i != DialogFooter.OK_OPTION) { return false; }
		try {
			for (LogReport e : r) {
				e.addComments(new LogComment(contentField.getText(), authorField.getText()));
			}
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}
}
