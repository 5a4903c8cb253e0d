package com.t4l.animation.export;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.export.ExportDocPanel;
import com.t4l.export.Exportable;
import com.t4l.export.Exporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Properties;

/**
 * An extension of {@link ExportDocPanel} for exporting animations.
 */
public class ExportAnimationPanel extends ExportDocPanel
{
	/**
	 * Key of the roaming preference that picks the initially selected exporter.
	 */
	public static final String DEFAULT_TYPE = "animationExportDialog.defaultType";

	protected ExportAnimationPanel (ApplicationFrame frame, Exportable doc)
	{
		super(frame, doc, false);
	}

	/**
	 * Checks the {@link #DEFAULT_TYPE} user preference (whose default value is "movie") and sets the
	 * default exporter accordingly:
	 * <blockquote>
	 * <table width="100%">
	 * 	<tr><th>"animationExportDialog.defaultType"</th><th>Default Exporter</th>
	 * 	<tr><td>"movie"</td><td>{@link QTAnimationExporter}</td>
	 * </table>
	 * </blockquote>
	 * @see com.t4l.export.ExportDocPanel#selectDefaultExporterControls()
	 */
	@Override
	protected void selectDefaultExporterControls ()
	{
		// Any value other than "movie" is reported on stderr and still falls back to
		// QTAnimationExporter, so a bad preference never leaves nothing selected.
		String defaultType = PreferenceManager.roaming.getString(DEFAULT_TYPE, "movie");
		Class<? extends Exporter> exporterClass;
		if (defaultType.equals("movie"))
			exporterClass = QTAnimationExporter.class;
		else
		{
			System.err.println("unrecognized \"" + DEFAULT_TYPE + "\": \"" + defaultType + "\"");
			exporterClass = QTAnimationExporter.class;
		}
		// The loop does not stop at the first match, so if several exporters match, the last one
		// ends up selected.
		for (int i = 0; i < exporters.size(); i++)
		{
			Exporter e = exporters.get(i);
			if (exporterClass.isInstance(e))
				list.setSelectedIndex(i);
		}
	}

	/**
	 * Populates the list of exporter controls with default settings.
	 * @param doc the document being exported.
	 * @see com.t4l.export.ExportDocPanel#populateExporterControls(com.t4l.export.Exportable)
	 */
	@Override
	protected void populateExporterControls (Exportable doc)
	{
		// Every exporter shares this single properties table, including a fresh, empty
		// PreferenceManager.
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put("document", doc);
		properties.put("preferences", new PreferenceManager(Strings.Get("ExportDialogPreferencesTitle"), new Properties()));
		properties.put("width", new Double(doc.getWidth()));
		properties.put("height", new Double(doc.getHeight()));
		properties.put("custom-size", new Boolean(true));
		properties.put("autohide-control-bar", new Boolean(true));
		properties.put("hide-student-name", new Boolean(hideStudentName));

		Exporter[] array = {
				new QTAnimationExporter(appFrame, properties)
		};
		Comparator<Exporter> comparator = new Comparator<Exporter>()
		{
			@Override
			public int compare (Exporter e1, Exporter e2) {
				return e1.getType().compareTo(e2.getType());
			}
		};
		// Sorting by getType() keeps the list in display-name order as more exporters are added.
		Arrays.sort(array, comparator);
		for (int i = 0; i < array.length; i++)
			exporters.add(array[i]);
	}
}
