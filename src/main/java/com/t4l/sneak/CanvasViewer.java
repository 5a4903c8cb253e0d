/*
 * Shows the canvases of one entry in the current Sneak archive so their image layers can be
 * edited, then writes the changes back as Sneak text. handleImages parses the entry into the
 * shared DOM in doc, wraps each canvas element in a SimpleCanvas and opens a window with one
 * CanvasPanel per canvas. Each panel reads its image files from the archive and records edits only
 * in its buttons. Commit pushes every panel's edits into doc, serializes doc and hands the XML to
 * Sneak, so doc must be loaded by handleImages first.
 */
package com.t4l.sneak;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.ScaledIcon;
import com.t4l.xml.XMLZipInputStream;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CanvasViewer {
	/**
	 * The parsed entry; loadDocument fills it and commitDocument serializes it after the panels
	 * have edited it in place.
	 */
	private Document doc;

	/**
	 * The archive that both loadDocument and loadImage reopen on every call.
	 */
	private File currentFile;

	private Sneak sneak;

	public void handleImages(Sneak sneak) {
		this.sneak = sneak;
		// Copied before loading, because loadDocument and loadImage read currentFile rather than
		// asking Sneak each time.
		this.currentFile = sneak.currentFile;

		ArrayList<SimpleCanvas> canvases = loadDocument(sneak.currentZipEntryName);
		displayCanvases(canvases);
	}

	@SuppressWarnings("serial")
	private void displayCanvases(ArrayList<SimpleCanvas> canvases) {
		final CardLayout cards = new CardLayout();
		final JPanel canvasesPanel = new JPanel(cards);

		final ArrayList<CanvasPanel> canvasPanels = new ArrayList<CanvasPanel>();

		for (int i = 0; i < canvases.size(); i++) {
			final CanvasPanel canvasPanel = new CanvasPanel(canvases.get(i));
			canvasesPanel.add(canvasPanel, String.valueOf(i));
			canvasPanels.add(canvasPanel);
		}

		final JButton nextButton = new JButton("Next");
		final JButton prevButton = new JButton("Previous");
		final JButton commitButton = new JButton("Commit");

		commitButton.setToolTipText("Commit all canvas changes to Sneak text (you still need to save the document).");

		ActionListener buttonHandler = new ActionListener() {
			// Shared by the next and previous clicks; the buttons are disabled at each end, so it
			// stays between 0 and size - 1. With 3 canvases, two clicks on next go 0 to 1 to 2 and
			// then disable next.
			private int currentIndex = 0;

			@Override
			public void actionPerformed(ActionEvent e) {
				JButton source = (JButton) e.getSource();

				if (source == commitButton) {
					// Commit leaves the card and the index as they are.
					commitDocument(canvasPanels);
					return;
				} else if (source == nextButton) {
					currentIndex++;
				} else if (source == prevButton) {
					currentIndex--;
				}

				cards.show(canvasesPanel, String.valueOf(currentIndex));
				nextButton.setEnabled(currentIndex < (canvases.size() - 1));
				prevButton.setEnabled(currentIndex > 0);
			}
		};

		nextButton.addActionListener(buttonHandler);
		prevButton.addActionListener(buttonHandler);
		commitButton.addActionListener(buttonHandler);

		prevButton.setEnabled(false);
		// With zero or one canvas there is nothing to page to, so both buttons start disabled.
		nextButton.setEnabled(canvases.size() > 1);

		JFrame frame = new JFrame("Examine Canvases");
		frame.getContentPane().setLayout(new GridBagLayout());
		// Row 0 holds the three buttons side by side; row 1 holds the cards across the full width
		// and takes all extra space.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);

		frame.getContentPane().add(commitButton, c);
		c.gridx++;
		frame.getContentPane().add(prevButton, c);
		c.gridx++;
		frame.getContentPane().add(nextButton, c);
		c.gridx = 0;
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;

		frame.getContentPane().add(canvasesPanel, c);
		frame.setPreferredSize(new Dimension(600, 700));
		frame.pack();
		frame.setVisible(true);
	}

	private void commitDocument(ArrayList<CanvasPanel> canvasPanels) {
		try {
			// Every panel applies its edits to doc before it is serialized, so the text reflects
			// all canvases, not only the one on screen.
			for (CanvasPanel panel : canvasPanels) {
				panel.commit();
			}

			doc.setXmlStandalone(true);
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Indent amount is an Apache-specific output property; without it, indent yes may add
			// line breaks but no spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			DOMSource source = new DOMSource(doc);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);

			transformer.transform(source, result);

			// Only the Sneak text is replaced; the file itself is written only when the user
			// saves. Sneak keeps one character for each byte, so the XML goes in as its UTF-8 bytes.
			sneak.setText(new String(writer.getBuffer().toString().getBytes("UTF-8"), "ISO-8859-1"));
			System.out.println("Committed!");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The type of a child element: its type attribute, as the programs write documents, or else
	 * the text of its first "type" descendant, which may belong to a nested child.
	 */
	static String getType(Element child) {
		if (child.hasAttribute("type")) return child.getAttribute("type");
		NodeList typeNodes = child.getElementsByTagName("type");
		return typeNodes.getLength() > 0 ? typeNodes.item(0).getTextContent() : null;
	}

	private ArrayList<SimpleCanvas> loadDocument(String currentZipEntryName) {
		// Stays empty if the entry is missing or fails to parse, which leaves the window with no
		// cards.
		ArrayList<SimpleCanvas> canvases = new ArrayList<SimpleCanvas>();

		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			// The file is opened through XMLZipInputStream and then read as a zip, entry by entry.
			InputStream fileIn = new FileInputStream(currentFile);
			XMLZipInputStream xmlIn = new XMLZipInputStream(fileIn);

			ZipInputStream in = new ZipInputStream(xmlIn);
			ZipEntry entry = in.getNextEntry();
			StringBuilder data = new StringBuilder();
			boolean stop = false;

			while (entry != null && !stop) {
				String name = entry.getName();

				// Matches by case-insensitive suffix and stops at the first match, so "Canvas.XML"
				// matches "pages/canvas.xml".
				if (name.toLowerCase().endsWith(currentZipEntryName.toLowerCase())) {
					// getSize is -1 when the entry size is unknown, so the capacity is then 1 and
					// the buffer grows as it is read.
					ByteArrayOutputStream out = new ByteArrayOutputStream((int) (entry.getSize() + 2));

					Sneak.readInputStream(out, in);
					// Decoded as UTF-8, then re-encoded the same way below before being parsed.
					data.append(new String(out.toByteArray(), "UTF-8"));
					stop = true;
				}

				in.closeEntry();
				entry = in.getNextEntry();
			}

			xmlIn.close();
			in.close();
			fileIn.close();

			// drop DOCTYPE lines before parsing
			BufferedReader stringReader = new BufferedReader(new StringReader(data.toString()));
			String s = stringReader.readLine();
			StringBuilder newData = new StringBuilder();

			while (s != null) {
				if (s.startsWith("<!DOCTYPE") == false) {
					newData.append(s + "\n");
				}

				s = stringReader.readLine();
			}

			ByteArrayInputStream inStream = new ByteArrayInputStream(newData.toString().getBytes("UTF-8"));

			doc = dBuilder.parse(new InputSource(new InputStreamReader(inStream, "UTF-8")));

			// Takes the first "document" element; if there is none, reading its type throws and an empty
			// list is returned.
			Node docNode = doc.getElementsByTagName("document").item(0);
			// A page is its own entry (canvas.xml), whose root document is the canvas itself.
			if ("canvas".equals(getType((Element) docNode))) {
				canvases.add(new SimpleCanvas(docNode));
			}
			// getElementsByTagName returns all descendants, so canvases nested at any depth are
			// listed, in document order.
			NodeList allChildren = ((Element) docNode).getElementsByTagName("child");

			for (int i = 0; i < allChildren.getLength(); i++) {
				Node child = allChildren.item(i);

				if (child.getNodeType() == Node.ELEMENT_NODE) {
					if ("canvas".equals(getType((Element) child))) {
						canvases.add(new SimpleCanvas(child));
					}
				}
			}
		} catch (Throwable t) {
			System.err.println(ErrorManager.getStackTrace(t));
		}

		return canvases;
	}

	private Image loadImage(String currentZipEntryName) {
		// Stays null when no entry matches, the name is not an image type, or reading fails.
		Image image = null;

		try {
			InputStream fileIn = new FileInputStream(currentFile);
			XMLZipInputStream xmlIn = new XMLZipInputStream(fileIn);
			ZipInputStream in = new ZipInputStream(xmlIn);
			ZipEntry entry = in.getNextEntry();
			boolean stop = false;

			while (entry != null && !stop) {
				String name = entry.getName();

				if (name.toLowerCase().endsWith(currentZipEntryName.toLowerCase())) {
					// A matching entry that is not an image still ends the scan, and null is
					// returned.
					if (ImageUtilities.getFilenameFilter().acceptsPath(currentZipEntryName)) {
						String suffix = MiscIO.getSuffix(currentZipEntryName);
						// The entry is copied to a temporary file with the same suffix, so the
						// image loader can pick the format from the file name.
						File tempFile = FileManager.createTempFile(-1, null, "image", suffix, true);

						MiscIO.readFileFromInputStream(tempFile, in, -1, suffix);
						image = ImageUtilities.createImage(tempFile);
					}
					stop = true;
				}

				in.closeEntry();
				entry = in.getNextEntry();
			}

			xmlIn.close();
			in.close();
			fileIn.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return image;
	}

	@SuppressWarnings("serial")
	private class CanvasPanel extends JPanel {
		private SimpleCanvas canvas;

		/**
		 * Holds two entries per image, background then main, tagged with KEY_NODE and
		 * KEY_NODE_PROPERTY.
		 */
		private ArrayList<JRadioButton> propertyButtons = new ArrayList<JRadioButton>();
		/**
		 * Holds one delete box per image, tagged with KEY_NODE and KEY_NODE_ACTION.
		 */
		private ArrayList<JCheckBox> actionButtons = new ArrayList<JCheckBox>();

		private static final String KEY_NODE = "node";
		private static final String KEY_NODE_PROPERTY = "node.property";
		private static final String KEY_NODE_ACTION = "node.action";

		private static final String ACTION_DELETE = "action.delete";

		CanvasPanel(SimpleCanvas canvas) {
			this.canvas = canvas;

			ArrayList<JPanel> imagePanels = new ArrayList<JPanel>();

			for (Node imageNode : canvas.imageChildren) {
				imagePanels.add(createImagePanel(imageNode));
			}

			JPanel imagesPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0);

			for (JPanel panel : imagePanels) {
				imagesPanel.add(panel, c);
				c.gridy++;
			}

			JScrollPane scrollPane = new JScrollPane(imagesPanel);

			setLayout(new BorderLayout());
			add(scrollPane, BorderLayout.CENTER);
		}

		public void commit() {
			// Deletions run first, and property writes are skipped for the node last marked for
			// deletion.
			Node nodeToDelete = null;

			for (JCheckBox cb : actionButtons) {
				Node node = (Node) cb.getClientProperty(KEY_NODE);
				String property = (String) cb.getClientProperty(KEY_NODE_ACTION);

				if (cb.isSelected() && ACTION_DELETE.equals(property)) {
					nodeToDelete = node;
					canvas.deleteNode(node);
				}
			}

			for (JRadioButton b : propertyButtons) {
				Node node = (Node) b.getClientProperty(KEY_NODE);
				String property = (String) b.getClientProperty(KEY_NODE_PROPERTY);

				if (node != nodeToDelete) {
					if (SimpleCanvas.PROPERTY_BACKGROUND.equals(property)) {
						canvas.setImageBackground(node, b.isSelected());
					} else if (SimpleCanvas.PROPERTY_MAIN.equals(property)) {
						canvas.setImageMain(node, b.isSelected());
					}
				}
			}

			// Runs after deletes and property changes, so a newly set background image can be
			// moved ahead of the other images.
			canvas.validateImageLayerOrder();
		}

		private JPanel createImagePanel(Node imageNode) {
			JRadioButton backgroundRB = new JRadioButton("Background");
			backgroundRB.putClientProperty(KEY_NODE, imageNode);
			backgroundRB.putClientProperty(KEY_NODE_PROPERTY, SimpleCanvas.PROPERTY_BACKGROUND);
			backgroundRB.setSelected(canvas.isImageBackground(imageNode));
			propertyButtons.add(backgroundRB);

			JRadioButton mainImageRB = new JRadioButton("Main");
			mainImageRB.putClientProperty(KEY_NODE, imageNode);
			mainImageRB.putClientProperty(KEY_NODE_PROPERTY, SimpleCanvas.PROPERTY_MAIN);
			mainImageRB.setSelected(canvas.isImageMain(imageNode));
			propertyButtons.add(mainImageRB);

			// This add bypasses ButtonGroup's own add, which would clear a second button that
			// starts selected, so both values read from the file are shown. Selecting one button
			// then clears the other.
			ButtonGroup buttonGroup = new ButtonGroup() {
				@Override
				public void add(AbstractButton b) {
					buttons.addElement(b);
					b.getModel().setGroup(this);
				}

				@Override
				public void setSelected(ButtonModel m, boolean b) {
					super.setSelected(m, b);
					if (b) {
						Enumeration<AbstractButton> buttons = getElements();
						while (buttons.hasMoreElements()) {
							ButtonModel otherModel = buttons.nextElement().getModel();
							if (otherModel != m) {
								otherModel.setSelected(false);
							}
						}
					}
				}
			};

			buttonGroup.add(backgroundRB);
			buttonGroup.add(mainImageRB);

			JPanel propertyButtonPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0);
			propertyButtonPanel.setBorder(BorderFactory.createTitledBorder("Properties"));
			propertyButtonPanel.add(backgroundRB, c);
			c.gridy++;
			propertyButtonPanel.add(mainImageRB, c);

			JCheckBox deleteCB = new JCheckBox("Delete (upon commit)");
			deleteCB.putClientProperty(KEY_NODE, imageNode);
			deleteCB.putClientProperty(KEY_NODE_ACTION, ACTION_DELETE);
			actionButtons.add(deleteCB);

			JLabel nameLabel = new JLabel(canvas.getNodeProperty(imageNode, "name"));
			JLabel imageLabel = new JLabel("image");

			String resource = canvas.getNodeProperty(imageNode, "image");
			// Each image row reopens and rescans the archive; when no image is found, the plain
			// "image" label is shown instead.
			Image image = loadImage(resource);

			if (image != null) {
				// Scaled to 400 pixels.
				Icon icon = new ScaledIcon(new ImageIcon(image), 400);
				imageLabel = new JLabel(icon);
				imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			}

			JPanel panel = new JPanel(new GridBagLayout());
			// The image spans every row of column 0; name, properties and delete box stack in
			// column 1 from the top.
			c = new GridBagConstraints(0, 0, 1, GridBagConstraints.REMAINDER, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);

			panel.add(imageLabel, c);
			c.gridx++;
			c.anchor = GridBagConstraints.NORTH;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weighty = 0;
			c.gridheight = 1;

			panel.add(nameLabel, c);
			c.gridy++;
			panel.add(propertyButtonPanel, c);
			c.gridy++;
			panel.add(deleteCB, c);

			return panel;
		}
	}

	/**
	 * Wraps one canvas element; properties are stored as property elements named by their key
	 * attribute, as the programs write documents, or plist-style as a key element followed by its
	 * value element.
	 */
	private class SimpleCanvas {
		private static final String PROPERTY_BACKGROUND = "background image";
		private static final String PROPERTY_MAIN = "main image";

		private Node canvasNode;
		/**
		 * Only image elements that are direct children of this canvas, in document order;
		 * deleteNode removes entries from this list.
		 */
		private ArrayList<Node> imageChildren = new ArrayList<Node>();
		private String name;

		SimpleCanvas(Node canvasNode) {
			this.canvasNode = canvasNode;
			NodeList canvasChildDescendants = ((Element) canvasNode).getElementsByTagName("child");

			for (int i = 0; i < canvasChildDescendants.getLength(); i++) {
				Node child = canvasChildDescendants.item(i);

				// Skips child elements nested deeper, which getElementsByTagName also returns.
				if ((child.getParentNode() == canvasNode) && child.getNodeType() == Node.ELEMENT_NODE) {
					if ("image".equals(getType((Element) child))) {
						imageChildren.add(child);
					}
				}
			}

			this.name = getNodeProperty(canvasNode, "name");
		}

		/**
		 * Returns the text of the child whose key attribute is the name, as the programs write
		 * documents, or else of the first non-text sibling after the child whose text equals the
		 * name, or null if no child matches. A matching key that is last throws, because the
		 * sibling walk reaches null.
		 */
		String getNodeProperty(Node node, String property) {
			NodeList nodeChildren = node.getChildNodes();

			for (int i = 0; i < nodeChildren.getLength(); i++) {
				Node imageNodeChild = nodeChildren.item(i);

				if (imageNodeChild instanceof Element && property.equals(((Element) imageNodeChild).getAttribute("key"))) {
					return imageNodeChild.getTextContent();
				}

				if (imageNodeChild.getTextContent().equals(property)) {
					Node nextNode = imageNodeChild.getNextSibling();

					while (nextNode.getNodeType() == Node.TEXT_NODE) {
						nextNode = nextNode.getNextSibling();
					}

					return nextNode.getTextContent();
				}
			}

			return null;
		}

		boolean isImageBackground(Node imageNode) {
			String backgroundProperty = getNodeProperty(imageNode, PROPERTY_BACKGROUND);
			Boolean isBackground = Boolean.parseBoolean(backgroundProperty);

			if (isBackground != null) {
				return isBackground;
			}

			return false;
		}

		boolean isImageMain(Node imageNode) {
			String mainProperty = getNodeProperty(imageNode, PROPERTY_MAIN);
			Boolean isMain = Boolean.parseBoolean(mainProperty);

			if (isMain != null) {
				return isMain;
			}

			return false;
		}

		void setImageBackground(Node imageNode, boolean isBackground) {
			// Finds the value in the same two layouts as getNodeProperty and overwrites the first
			// match.
			NodeList imageNodeChildren = imageNode.getChildNodes();

			for (int i = 0; i < imageNodeChildren.getLength(); i++) {
				Node imageNodeChild = imageNodeChildren.item(i);

				if (imageNodeChild instanceof Element && PROPERTY_BACKGROUND.equals(((Element) imageNodeChild).getAttribute("key"))) {
					imageNodeChild.setTextContent(Boolean.toString(isBackground));
					return;
				}

				if (imageNodeChild.getTextContent().equals(PROPERTY_BACKGROUND)) {
					Node nextNode = imageNodeChild.getNextSibling();

					while (nextNode.getNodeType() == Node.TEXT_NODE) {
						nextNode = nextNode.getNextSibling();
					}

					nextNode.setTextContent(Boolean.toString(isBackground));
					return;
				}
			}

			// No key was present, so a property element, as the programs write documents, or else a
			// key/boolean pair is appended to the end of the image node.
			if (((Element) imageNode).hasAttribute("type")) {
				appendBooleanProperty(imageNode, PROPERTY_BACKGROUND, isBackground);
				return;
			}

			Node node = imageNode.getOwnerDocument().createElement("key");
			node.setTextContent(PROPERTY_BACKGROUND);
			imageNode.appendChild(node);

			node = imageNode.getOwnerDocument().createElement("boolean");
			node.setTextContent(Boolean.toString(isBackground));
			imageNode.appendChild(node);
		}

		void setImageMain(Node imageNode, boolean isMain) {
			NodeList imageNodeChildren = imageNode.getChildNodes();

			for (int i = 0; i < imageNodeChildren.getLength(); i++) {
				Node imageNodeChild = imageNodeChildren.item(i);

				if (imageNodeChild instanceof Element && PROPERTY_MAIN.equals(((Element) imageNodeChild).getAttribute("key"))) {
					imageNodeChild.setTextContent(Boolean.toString(isMain));
					return;
				}

				if (imageNodeChild.getTextContent().equals(PROPERTY_MAIN)) {
					Node nextNode = imageNodeChild.getNextSibling();

					while (nextNode.getNodeType() == Node.TEXT_NODE) {
						nextNode = nextNode.getNextSibling();
					}

					nextNode.setTextContent(Boolean.toString(isMain));
					return;
				}
			}

			// As with the background property, an image element with a type attribute gets a
			// property element; otherwise it gets a key/boolean pair.
			if (((Element) imageNode).hasAttribute("type")) {
				appendBooleanProperty(imageNode, PROPERTY_MAIN, isMain);
				return;
			}

			Node node = imageNode.getOwnerDocument().createElement("key");
			node.setTextContent(PROPERTY_MAIN);
			imageNode.appendChild(node);

			node = imageNode.getOwnerDocument().createElement("boolean");
			node.setTextContent(Boolean.toString(isMain));
			imageNode.appendChild(node);
		}

		/** Appends a property element, as the programs write documents, to the image node. */
		private void appendBooleanProperty(Node imageNode, String key, boolean value) {
			// For example, key "main image" with false gives a property element with key "main
			// image", type "boolean" and text "false".
			Element property = (Element) imageNode.appendChild(imageNode.getOwnerDocument().createElement("property"));
			property.setAttribute("key", key);
			property.setAttribute("type", "boolean");
			property.setTextContent(Boolean.toString(value));
		}

		/**
		 * Moves at most one image per call: the first image after index 0 whose background value
		 * is true. It goes before the first "child" element under the canvas. For images [A, B]
		 * with B a background, B ends up before A in the DOM, while imageChildren keeps its order.
		 */
		void validateImageLayerOrder() {
			Node outOfOrderBGNode = null;

			for (int i = 0; i < imageChildren.size() && outOfOrderBGNode == null; i++) {
				Node node = imageChildren.get(i);

				if (i > 0 && isImageBackground(node)) {
					outOfOrderBGNode = node;
					break;
				}
			}

			if (outOfOrderBGNode != null) {
				canvasNode.removeChild(outOfOrderBGNode);
				NodeList canvasChildren = ((Element) canvasNode).getElementsByTagName("child");

				if (canvasChildren.getLength() > 0) {
					Node firstChild = canvasChildren.item(0);
					canvasNode.insertBefore(outOfOrderBGNode, firstChild);
				} else {
					canvasNode.appendChild(outOfOrderBGNode);
				}
			}
		}

		/**
		 * Only a direct child of the canvas is removed from it; a node already removed is skipped.
		 */
		void deleteNode(Node node) {
			if (node.getParentNode() == canvasNode) {
				canvasNode.removeChild(node);
			}
			imageChildren.remove(node);
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
