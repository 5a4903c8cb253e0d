/*
 * Builds the export panel for a Pixie document and carries out each export kind the panel offers.
 * PixieExportPanel picks a per-type accessory (hide-name, movie size, or image layout and format)
 * and a description, while the anonymous executor turns the saved options map into calls on
 * SitePublisher, AnimationExportHandler or ImageSaveLocationPane. The hide-student-name choice,
 * read back through the panel's options for a null type, feeds both the slide show settings and
 * the exportable filter that every publishing method uses. The constructor stores appFrame before
 * it builds the panel, and the executor and the movie accessory cast that frame to PixieFrame.
 */
package com.t4l.ib.pixie;

import com.t4l.SystemConfiguration;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.animation.export.BricAnimationExporter;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.export.ImageSaveLocationPane.Format;
import com.t4l.export.SitePublisher;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.slideshow.SlideShowAnimation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.Accessory;
import com.t4l.swing.LabelCellRenderer;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;
import com.t4l.visual.Pixie3Document;
import com.t4l.visual.VisualCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

public class PixieExportOptions {

	/**
	 * Read by the executor, the movie accessory and both settings helpers, each of which casts it
	 * to PixieFrame; the constructor only ever assigns a PixieFrame.
	 */
	ApplicationFrame<?> appFrame;

	/**
	 * A single check box whose state is kept in the options map under "hideStudentName".
	 */
	static class HideNameAccessory extends Accessory {
		
		private static final long serialVersionUID = 1L;

		LocalizedCheckBox hideNameCheckBox = new LocalizedCheckBox("ExportSubpanel.hideNameCheckBox");
		/**
		 * Passed as the fallback to Accessory.getBoolean in read and updated on every save, so a
		 * later read with no entry in the map can show the last saved choice; it starts as false.
		 */
		Boolean defaultValue = Boolean.FALSE;

		public HideNameAccessory() {
			add(hideNameCheckBox);
		}

		@Override
		public void read(Map<String, Object> values) {
			boolean b = Accessory.getBoolean(values, "hideStudentName", defaultValue);
			hideNameCheckBox.setSelected(b);
		}

		@Override
		public void save(Map<String, Object> dest) {
			dest.put("hideStudentName", new Boolean(hideNameCheckBox.isSelected()));
			defaultValue = new Boolean(hideNameCheckBox.isSelected());
		}

	}

	/**
	 * Offers podcast, web and full movie sizes, all derived from the document's preferred export
	 * size; on a home edition only the full size is listed.
	 */
	static class MovieAccessory extends Accessory {

		private static final long serialVersionUID = 1L;
		
		LocalizedLabel sizeLabel = new LocalizedLabel("ExportSubpanel.sizeLabel");
		LocalizedComboBox sizeComboBox = new LocalizedComboBox("ExportSubpanel.sizeTip");
		LocalizedLabel podcastLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.podcast");
		LocalizedLabel webLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.web");
		LocalizedLabel fullLabel = new LocalizedLabel("ExportSubpanel.sizeComboBox.full");

		ApplicationFrame<?> appFrame;
		
		public MovieAccessory(ApplicationFrame<?> appFrame) {
			this.appFrame = appFrame;

			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(3, 3, 3, 3);
			c.weightx = 0;
			add(sizeLabel, c);
			c.gridx++;
			add(sizeComboBox, c);

			JPanel fluff = new JPanel();
			fluff.setOpaque(false);
			c.gridx++;
			c.weightx = 1;
			add(fluff, c);

			sizeComboBox.setRenderer(new LabelCellRenderer());
			// Fills the list at construction. With null values and nothing selected yet, the
			// selection falls through to index 1 (web), or to index 0 (the only entry, full) when
			// Pixie.isHE().
			read(null);
		}
		
		/**
		 * Returns null when the frame has no document root; both read and save replace that null
		 * with 1024x768 when they build the size presets.
		 */
		private Dimension getCurrentSize() {
			Pixie3Document doc = ((PixieFrame) appFrame).getDocumentNodeRoot();
			if (doc != null) {
				return doc.getPreferredExportSize();
			}
			return null;
		}

		@Override
		public void read(Map<String, Object> values) {
			
			Dimension currentSize = getCurrentSize();
			Dimension fullSize = currentSize == null ? new Dimension(1024, 768) : currentSize;
			Dimension podcastSize = Scaling.scaleDimensionsProportionally(fullSize,new Dimension(320, 320));
			
			Dimension webSize  = Scaling.scaleDimensionsProportionally(fullSize, new Dimension(480, 480));

			// Update sizes in the presentation size list
			int prevSelectedIndex = sizeComboBox.getSelectedIndex();
			sizeComboBox.removeAllItems();
			// The home edition lists only the full size, so full sits at index 0 there and at
			// index 2 otherwise; the selection indexes below rely on this order.
			if (!Pixie.isHE()) {
				sizeComboBox.addItem(podcastLabel);
				sizeComboBox.addItem(webLabel);
			}
			sizeComboBox.addItem(fullLabel);

			// Each label's text is a localized template filled in with the width and height as
			// strings, so the labels change whenever the document size changes.
			podcastLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.podcast", 
					new String[] { podcastSize.width + "", podcastSize.height + "" }));
			webLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.web", 
					new String[] { webSize.width + "", webSize.height + "" }));
			fullLabel.setText(new LocalizedString.Basic("ExportSubpanel.sizeComboBox.full", 
					new String[] { fullSize.width + "", fullSize.height + "" }));

			// Widen the combo box to fit the longest label, keeping its height.
			int maxWidth = 0;
			for (int i = 0; i < sizeComboBox.getItemCount(); i++) {
				maxWidth = Math.max(maxWidth, ((JLabel) sizeComboBox.getItemAt(i)).getPreferredSize().width);
			}

			// Adds 30 pixels beyond the widest label. The box is only ever widened here and never
			// narrowed.
			int width = maxWidth + 30;
			if (sizeComboBox.getPreferredSize().width < width) {
				sizeComboBox.setPreferredSize(new Dimension(width, sizeComboBox.getPreferredSize().height));
			}

			// A previous selection index always wins over values, so the stored "size" only
			// decides the choice when the list had no selection before this call.
			if (Pixie.isHE()) {
				sizeComboBox.setSelectedIndex(0);
			} else if (prevSelectedIndex != -1) {
				sizeComboBox.setSelectedIndex( prevSelectedIndex);
			} else {
				// A size equal to the podcast size picks 0; any other non-null size that differs
				// from the web size picks 2 (full); a missing size or one equal to the web size
				// picks 1. Example: full 1024x768 with a stored size of 1024x768 matches neither
				// preset, so index 2 is chosen.
				Dimension size = values == null ? null : (Dimension) values.get("size");
				if (size != null && size.width == podcastSize.width && size.height == podcastSize.height) {
					sizeComboBox.setSelectedIndex(0);
				} else if (size != null && (size.width != webSize.width || size.height != webSize.height)) {
					sizeComboBox.setSelectedIndex(2);
				} else {
					sizeComboBox.setSelectedIndex(1);
				}
			}
		}

		@Override
		public void save(final Map<String, Object> dest) {
			// Presets are saved as the proportional sizes shown in the labels, built from the
			// same full size that read() uses.
			Dimension docSize = getCurrentSize();
			Dimension presetBase = docSize == null ? new Dimension(1024, 768) : docSize;
			// Matches the selected item against the label objects themselves and recomputes the
			// preset size rather than parsing the label text.
			if (podcastLabel.equals(sizeComboBox.getSelectedItem())) {
				dest.put("size", Scaling.scaleDimensionsProportionally(presetBase, new Dimension(320, 320)));
			} else if (webLabel.equals(sizeComboBox.getSelectedItem())) {
				dest.put("size", Scaling.scaleDimensionsProportionally(presetBase, new Dimension(480, 480)));
			} else {
				// Full stores the document size directly, which is null when there is no document;
				// exportMovie then uses the document's width and height instead.
				Dimension currentSize = getCurrentSize();
				dest.put("size", currentSize);
			}
		}
	}

	/**
	 * Holds the page layout, JPG or PNG output, and a transparency check box that is shown only
	 * while PNG is selected.
	 */
	static class ImageAccessory extends Accessory {
		private static final long serialVersionUID = 1L;

		LocalizedLabel layoutLabel = new LocalizedLabel("PixieImageExport.layoutLabel");
		LocalizedLabel fileTypeLabel = new LocalizedLabel("PixieImageExport.formatLabel");
		LocalizedComboBox layoutComboBox = new LocalizedComboBox("PixieImageExport.layoutTip");
		LocalizedComboBox fileTypeComboBox = new LocalizedComboBox("PixieImageExport.formatTip");
		LocalizedCheckBox transparentBackgroundCheckBox = new LocalizedCheckBox("PixieImageExport.transparentBackground");

		public ImageAccessory() {
			InspectorGridBagLayout layout = new InspectorGridBagLayout(this);
			layout.addRow(layoutLabel, layoutComboBox, false);
			
			JPanel groupedControls = new JPanel(new FlowLayout());
			groupedControls.add(fileTypeComboBox);
			groupedControls.add(transparentBackgroundCheckBox);
			groupedControls.setOpaque(false);

			layout.addRow(fileTypeLabel, groupedControls, false);
			
			transparentBackgroundCheckBox.setOpaque(false);
			
			// The order matters: read, save and updateControls treat index 0 as JPG and index 1 as
			// PNG.
			fileTypeComboBox.addItem("JPG");
			fileTypeComboBox.addItem("PNG");

			layoutComboBox.addItem(Format.NORMAL);
			layoutComboBox.addItem(Format.BOOKLET);
			layoutComboBox.addItem(Format.POSTCARD);
			layoutComboBox.addItem(Format.COMICBOOK6);
			layoutComboBox.addItem(Format.TABLETENT);
			layoutComboBox.addItem(Format.TRADINGCARDS);

			// The renderer takes the icon, name and tooltip from each Format, so every item in
			// this list must be a Format.
			layoutComboBox.setRenderer(new LabelCellRenderer() {
				private static final long serialVersionUID = 1L;
				@Override
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					Format format = (Format) value;
					label.setIcon(format.icon);
					label.setText(format.name.getLocalizedText());
					label.setToolTipText(format.tooltip.getLocalizedText());
					return label;
				}
			});

			// Keeps the check box's visibility in step with the file type whenever the user
			// changes it.
			fileTypeComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateControls();
				}
			});
		}

		@Override
		public void read(Map<String, Object> source) {
			// Unlike MovieAccessory.read, this method dereferences source directly, so it needs a
			// non-null map. A suffix other than PNG or JPG keeps the current choice, or selects
			// JPG if nothing is selected yet.
			String ext = (String) source.get(ImageSaveLocationPane.KEY_IMAGE_SUFFIX);
			if ("PNG".equalsIgnoreCase(ext)) {
				fileTypeComboBox.setSelectedIndex(1);
			} else if ("JPG".equalsIgnoreCase(ext)) {
				fileTypeComboBox.setSelectedIndex(0);
			} else if (fileTypeComboBox.getSelectedIndex() == -1) {
				fileTypeComboBox.setSelectedIndex(0);
			}

			Format layout = (Format) source.get(ImageSaveLocationPane.KEY_FORMAT);
			// A missing layout or transparency entry leaves that control as it was.
			if (layout != null) {
				layoutComboBox.setSelectedItem(layout);
			}

			Boolean b = (Boolean) source.get(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND);
			if (b != null) {
				transparentBackgroundCheckBox.setSelected(b);
			}
			
			updateControls();
		}
		
		private void updateControls() {
			// The check box's state survives while it is hidden, and save still stores it.
			boolean offerTransparency = fileTypeComboBox.getSelectedIndex() == 1;
			transparentBackgroundCheckBox.setVisible(offerTransparency);
		}

		@Override
		public void save(Map<String, Object> dest) {
			// Stores "JPG" or "PNG", the same strings that read matches without regard to case.
			dest.put(ImageSaveLocationPane.KEY_IMAGE_SUFFIX, fileTypeComboBox.getSelectedItem().toString());
			dest.put(ImageSaveLocationPane.KEY_FORMAT, layoutComboBox.getSelectedItem());
			dest.put(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND, transparentBackgroundCheckBox.isSelected());
		}
	}

	/**
	 * An inner class, so createAccessory can hand the outer appFrame to MovieAccessory.
	 */
	class PixieExportPanel extends ExportSubpanel {

		private static final long serialVersionUID = 1L;

		public PixieExportPanel(SubpanelExecutor<ExportSubpanel> executor, Type[] exportTypes) {
			super(executor, exportTypes);
			accessoryPanel.setVisible(false);
		}

		@Override
		public Map<String, Object> getOptions(Type exportType) {
			Map<String, Object> options = super.getOptions(exportType);

			// Movies use BricAnimationExporter.compressedFileType when a converter is present and
			// "mov" otherwise.
			if (Type.MOVIE.equals(exportType)) {
				if (BricAnimationExporter.converter != null) {
					options.put("file.extension", BricAnimationExporter.compressedFileType);
				} else {
					options.put("file.extension", "mov");
				}
				options.put("dialog.title", Strings.getDefaultStrings().get("SaveMovieAs"));
				// Seeds the movie dialog's folder from the system videos folder only when none has
				// been set yet, so a folder the user chose earlier stays in place.
				if (MiscFileDialog.getDefaultDirectory("SaveMovieAs") == null && SystemConfiguration.myvideos != null) {
					MiscFileDialog.setDefaultDirectory("SaveMovieAs", new File(SystemConfiguration.myvideos));
				}
			}

			return options;
		}
		@Override
		protected Accessory createAccessory(Type exportType) {
			// A null type asks for the accessory shared by every export, which holds the hide-name
			// box; the home edition gets none. Export types without an accessory of their own also
			// return null.
			if (exportType == null) {
				if (!Pixie.isHE()) {
					return new HideNameAccessory();
				}
			} else {
				if (Type.MOVIE.equals(exportType)) {
					return new MovieAccessory(appFrame);
				} else if (Type.IMAGE.equals(exportType)) {
					return new ImageAccessory();
				}
			}
			return null;
		}

		@Override
		protected LocalizedString getDescription(Type exportType) {
			if (Type.HTML.equals(exportType)) {
				return new LocalizedString.Basic("PixieExportSubpanel.exportHTML.descriptionText");
			}
			if (Type.EPUB.equals(exportType)) {
				return new LocalizedString.Basic("PixieExportSubpanel.exportEPUB.descriptionText");
			}
			if (Type.PDF.equals(exportType)) {
				return new LocalizedString.Basic("PixieExportSubpanel.exportPDF.descriptionText");
			}
			return super.getDescription(exportType);
		}
	}

	/**
	 * Each export method rebuilds its settings and filter at the moment of the call, so the
	 * current hide-name choice always applies.
	 */
	SubpanelExecutor<ExportSubpanel> exportExecutor = new ExportSubpanel.AbstractExportExecutor() {
		@Override
		public ApplicationFrame<?> getApplicationFrame() {
			return appFrame;
		}

		@Override
		public void exportHTML(IOLocation loc, ExportSubpanel subpanel, Map<String, Object> options) {
			PixieFrame pixieFrame = (PixieFrame) appFrame;
			Pixie3Document doc = pixieFrame.getDocumentNodeRoot();
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = getSlideShowSettings();
			// HTML uses the full document name as the title page text, while EPUB removes the file
			// suffix first.
			settings.setHtmlTitlePageText(doc.getName());
			publisher.publishHTMLFlattenedSlideshow(null, null, pixieFrame.getCanvases(), loc, getExportableFilter(), settings);
		}

		@Override
		public void exportEPUB(IOLocation loc, ExportSubpanel subpanel, Map<String, Object> options) {
			PixieFrame pixieFrame = (PixieFrame) appFrame;
			Pixie3Document doc = pixieFrame.getDocumentNodeRoot();
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = getSlideShowSettings();
			settings.setHtmlTitlePageText(MiscIO.getFileNameWithoutSuffix(doc.getName()));
			publisher.publishEPUB(null, null, pixieFrame.getCanvases(), loc, getExportableFilter(), settings);
		}

		@Override
		public void exportPDF(IOLocation loc, ExportSubpanel subpanel, Map<String, Object> options) {
			PixieFrame pixieFrame = (PixieFrame) appFrame;
			Pixie3Document doc = pixieFrame.getDocumentNodeRoot();
			SitePublisher publisher = new SitePublisher(pixieFrame, "pixie");
			VisualCanvasSlideShowSettings settings = getSlideShowSettings();
			// PDF takes its canvases from the document, while HTML and EPUB take them from the
			// frame.
			publisher.publishPDF(null, null, doc.getCanvases(), loc, getExportableFilter(), settings);
		}

		@Override
		public void exportMovie(IOLocation loc, ExportSubpanel subpanel, Map<String, Object> options) {
			PixieFrame pixieFrame = (PixieFrame) appFrame;
			Pixie3Document doc = pixieFrame.getDocumentNodeRoot();
			VisualCanvas[] canvases = doc.getPixiePages();

			// The animation is built at the document's preferred size, while the output width and
			// height come from the options and fall back to the document's own width and height.
			Dimension size = doc.getPreferredExportSize();
			TaskDescription td = null;
			try {
				VisualCanvasSlideShowSettings settings = getSlideShowSettings();

				boolean includeNotes = false;
				SlideShowAnimation animation = new SlideShowAnimation(size, canvases, settings, null, includeNotes);
				AnimationExportHandler exportHandler = new AnimationExportHandler(pixieFrame, animation, doc.getDocument().getDocumentLock(), 10);
				String formatOption = "presentation";

				Dimension s = (Dimension) options.get("size");
				if (s == null) {
					s = new Dimension(doc.getWidth(), doc.getHeight());
				}
				// filePrefix carries the value that getOptions stored under "file.extension".
				String filePrefix = (String) options.get("file.extension");

				int newWidth = s.width;
				int newHeight = s.height;

				// The task runs from 0 to 100. The finally block finishes it only if it was
				// created, so an exception thrown before this line skips finish.
				td = appFrame.createTaskDescription(0, 100, Strings.Get("Exporting..."), Strings.Get("Exporting"));
				exportHandler.export(td, loc, filePrefix, formatOption, true, newWidth, newHeight);
			} catch (Exception e2) {
				ErrorManager.println(e2);
			} finally {
				if (null != td) {
					td.finish();
				}
			}

		}

		@Override
		public void exportImage(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options) {
			PixieFrame pixieFrame = (PixieFrame) appFrame;

			ImageSaveLocationPane d = new ImageSaveLocationPane(pixieFrame, pixieFrame.getDocumentEditor(), !Pixie.isHE());
			// Sets the roaming preference read under the same key that save is given below.
			PreferenceManager.roaming.setString("imageExport.type", "os");

			Format format = (Format) options.get(ImageSaveLocationPane.KEY_FORMAT);
			// A missing layout falls back to NORMAL, and NORMAL also turns off sequential page
			// names.
			if (format == null) {
				format = Format.NORMAL;
			}
			d.setFormat(format);
			d.setDirectory(true);
			String ext = (String) options.get(ImageSaveLocationPane.KEY_IMAGE_SUFFIX);
			if (ext != null) {
				d.setImageSuffix(ext);
			}

			if (Format.NORMAL.equals(format)) {
				d.setSequencePageNames(false);
			}

			Boolean transparent = (Boolean)options.get(ImageSaveLocationPane.KEY_TRANSPARENT_BACKGROUND);
			// A missing transparency entry counts as opaque.
			if (transparent == null) {
				transparent = Boolean.FALSE;
			}
			d.setTransparent(transparent);
			
			if (!Pixie.isHE()) {
				d.setHideNames((Boolean) options.get("hideStudentName"));
			}
			d.save(dest, "imageExport.type");
		}

	};

	/**
	 * The home edition leaves out PDF and EPUB. This initializer runs before the constructor, so
	 * Pixie.isHE() must already be settled when the object is created.
	 */
	ExportSubpanel.Type[] exportedTypes = !Pixie.isHE() ? new ExportSubpanel.Type[] {
			ExportSubpanel.Type.MOVIE, ExportSubpanel.Type.PDF, ExportSubpanel.Type.HTML, ExportSubpanel.Type.EPUB, ExportSubpanel.Type.IMAGE
	} : new ExportSubpanel.Type[] {
			ExportSubpanel.Type.MOVIE, ExportSubpanel.Type.HTML, ExportSubpanel.Type.IMAGE
	};
	
	ExportSubpanel exportSubpanel;

	/**
	 * The field initializers have already created exportExecutor and exportedTypes; appFrame is
	 * set first because the executor and the accessories read it later.
	 */
	public PixieExportOptions(PixieFrame pixieFrame) {
		this.appFrame = pixieFrame;
		exportSubpanel = new PixieExportPanel(exportExecutor, exportedTypes);
	}

	/**
	 * Starts from the result of cloneSettings on the editor's slide show settings, then sets
	 * hide-name from the options for a null type, which defaults to false.
	 */
	public VisualCanvasSlideShowSettings getSlideShowSettings() {
		PixieFrame pixieFrame = (PixieFrame) appFrame;
		VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(pixieFrame.getDocumentEditor());
		settings = settings.cloneSettings();
		boolean hideName = Accessory.getBoolean(exportSubpanel.getOptions(null), "hideStudentName", false);
		settings.setHideStudentName(hideName);
		return settings;
	}

	/**
	 * Returns HideStudentNameFilter when hide-name is set and null otherwise; the publishing
	 * methods pass the value on unchanged.
	 */
	public ExportableFilter getExportableFilter() {
		boolean hideName = Accessory.getBoolean(exportSubpanel.getOptions(null), "hideStudentName", false);
		if (hideName) {
			return new HideStudentNameFilter();
		} else {
			return null;
		}
	}

}
